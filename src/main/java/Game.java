/*
 * Runs one skater-on-a-swing trick round and keeps a small saved settings record. clock is the
 * per-tick driver: it reads buffered keys, moves the swing along an angle/height curve, advances
 * trick frames and effect timers, and counts down the round time, while drawGameplay renders the
 * same static state each frame. Scoring flows from finished tricks through updateScore and
 * addScore into pending points, which drawGameplay slides up and moves into score. init must run
 * first, because it loads the record, the strings and the commands. activate must run before
 * ticking, because it resets physics, lives and effects.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Game {
  /**
   * Action ids index the trick table; ids 3 to 6 form one step chain that superStep upgrades on
   * repeated presses, and 7 is the idle airborne action set in updateMovement.
   */
  static final int ACTION_LEFT = 1;
  static final int ACTION_STOP = 2;
  static final int ACTION_BREAKSTEPS = 3;
  static final int ACTION_JUMP = 8;
  static final int ACTION_KASKAD = 9;
  static final int ACTION_MISSBREAKSTEPS = 10;
  static final int ACTION_SWING = 11;

  public static int screenWidth;
  public static int groundY;
  public static int screenHeight;
  public static int keyPressed;
  public static int softKey;
  public static int rawKey;
  public static Font defaultFont = Font.getDefaultFont();
  public static Font mainFont = Font.getFont(0, 1, 16);
  public static Font tmpFont = Font.getFont(0, 1, 0);
  public static Font titleFont = Game.mainFont;
  public static Font textFont = Game.tmpFont;
  public static int mainFontHeight = Game.mainFont.getHeight();
  public static int titleFontHeight = Game.titleFont.getHeight();
  public static int tmpFontHeight = Game.tmpFont.getHeight();
  public static Random random = new Random();
  public static int screenMode;
  public static int nextScreen;
  public static byte[] appRecordArr;
  public static int reserved;
  public static Command playCommand;
  public static Command startCommand;
  public static Command nextCommand;
  public static Command saveCommand;
  public static Command menuOkCommand;
  public static Command backCommand;
  public static Command okCommand;
  public static Command selectCommand;
  public static Command closeCommand;
  public static Command exitCommand;
  public static Command menuCancelCommand;
  public static Command returnCommand;
  public static Command[] menuCommands;
  public static String[] strings;
  public static String[] keyChars;
  public static String netProperty;
  public static int langCount;
  public static boolean[] langAvailable;
  public static boolean netEnabled = true;
  public static String message;
  public static String title;
  public static String caption;
  /**
   * Written into byte 3 of the record by saveGame.
   */
  public static byte saveMarker = 69;
  public static boolean lost;
  public static boolean won;
  /**
   * Index into trick; 0 is idle, and its frame count of 0 makes updateAnimations end it on every
   * advancing tick.
   */
  public static int currentAction;
  // the last scored trick, used for combos
  public static int curtrickId;
  /**
   * Frames played in the current action; reaching trick[currentAction][0] ends the action through
   * superStep.
   */
  public static int stepPhase;
  /**
   * Signed swing position; magnitudes past 60 are clamped back to 59, and resetPhysics parks it at
   * -70.
   */
  public static int swingAngle;
  /**
   * Height above the centre; it counts as airborne only when it exceeds the surface height that
   * isAirborne derives from the angle.
   */
  public static int swingHeight;
  /**
   * Signed angle change per tick; its sign gives the direction, and 0 means standing still.
   */
  public static int velocity;
  /**
   * Upward speed while airborne; updateMovement adds it to swingHeight and lowers it by 2 each
   * tick.
   */
  public static int damping;
  /**
   * Cycles 0 to 7 during step and jump tricks; values 0 and 4 pick the pose sets in drawGameplay.
   */
  public static int animPhase;
  /**
   * While positive, movement is frozen and stepPhase advances only on the pause's last tick.
   */
  public static int pauseTime;
  public static int pendingAction; // next action, buffered by key for very short period
  public static int levelnum;
  public static int score;
  public static int pointsLeft;
  /**
   * Round time in ticks, set to 1210 by activate; drawTimer reads ten ticks as one second.
   */
  public static int gtime;
  public static int nlives;
  public static boolean comboActive;

  // frame count, points and message string id per action
  public static int[][] trick = {{0, 0, 0},
      {2, 0, 0},
      {6, 0, 60},
      {4, 10, 61},
      {8, 30, 62},
      {12, 70, 63},
      {16, 180, 64},
      {4, 0, 0},
      {4, 20, 65},
      {4, 20, 66},
      {3, 10, 67},
      {5, 50, 68}};

  // height and step speed for each angle from 20 to 60
  public static int[][] powerTable = {
      {0, 15},
      {0, 15},
      {0, 15},
      {0, 15},
      {0, 15},
      {1, 15},
      {1, 15},
      {1, 14},
      {2, 14},
      {2, 14},
      {3, 13},
      {3, 13},
      {4, 13},
      {4, 12},
      {5, 12},
      {6, 11},
      {6, 11},
      {7, 11},
      {8, 10},
      {9, 10},
      {10, 9},
      {11, 9},
      {12, 9},
      {13, 8},
      {14, 8},
      {16, 8},
      {17, 7},
      {18, 7},
      {20, 6},
      {21, 6},
      {23, 6},
      {24, 5},
      {26, 5},
      {27, 5},
      {29, 4},
      {31, 4},
      {32, 3},
      {34, 3},
      {36, 2},
      {38, 2},
      {40, 1}};

  // groups of four: string id (or negative points), x, y, remaining time
  public static int[] curEffectId = new int[40];
  /**
   * Upward boost that the next outward push in startJump will use; it grows with height and
   * returns to 10 on STOP or reset.
   */
  public static int crsh_delay;
  /**
   * Captured each movement tick so a swing can snap back to its pose at stepPhase 2.
   */
  public static int savedSwingAngle;
  public static int savedSwingHeight;
  /**
   * Combo-weighted points collected since the last landing; settleDrop reads it for the crowd and
   * then clears it.
   */
  public static int scoreGain;
  /**
   * Y of the pending-points popup; 44 marks a fresh, unmoving popup whose points
   * flushPendingPoints discards.
   */
  public static int popupOffset;
  /**
   * Multiplier for the next scored trick; resetScore sets it to 0 so the first trick gets 1.
   */
  public static int scoreCombo;

  public Game() {
  }

  /**
   * Reads the JAD properties, then the saved record, then finds each language whose string
   * resource exists. The code string holds ten two-letter codes, so langAvailable has ten entries.
   * The language index comes from record byte 2, so a missing record leaves it 0 and selects the
   * first code. The strings are loaded before the engine so that the commands get their labels.
   */
  public static void init() {
    GameCanvas canvas = App.canvas;
    netProperty = ((MIDlet) App.midlet).getAppProperty("G4RT-Net");
    if (netProperty != null && netProperty.equals("0")) {
      netEnabled = false;
    }
    String locale = ((MIDlet) App.midlet).getAppProperty("Locale");
    if (locale != null) {
      if (locale.substring(0, 2).equals("ru")) {
        Lang.russian = true;
      } else {
        Lang.russian = false;
      }
    }
    appRecordArr = new byte[292];
    readAppRecord();
    if (langAvailable == null) {
      langAvailable = new boolean["frendeitnlplroskesru".length() / 2];
      langCount = 0;
      for (int i = 0; i < langAvailable.length; i++) {
        if (Engine.getResource("/" + langCode(i) + ".str") != null) {
          langAvailable[i] = true;
          langCount++;
        }
      }
    }
    LoadLang(appRecordArr[2]);
    Engine.load();
    Engine.init();
    // Each line lists the characters that one key cycles through, split into one array entry per
    // key.
    keyChars = Engine.splitLines(" 0\n.,-_'@:!?/1\nabcABC2\ndefDEF3\nghiGHI4\njklJKL5\nmnoMNO6\npqrsPQRS7\ntuvTUV8\nwxyzWXYZ9\n*+\n#",
        null, 0);
  }

  /**
   * Stamps the marker byte before writing, so a written record carries it in byte 3.
   */
  public static void saveGame() {
    appRecordArr[3] = saveMarker;
    writeAppRecord();
  }

  /**
   * Rebuilds the commands after loading, because their labels are fixed when they are created.
   */
  public static void LoadLang(int lang) {
    strings = Engine.loadStrings(langCode(lang));
    createMainCommands();
  }

  /**
   * Slices the two letters for an index; for example, index 2 gives characters 4 and 5, "de".
   * Indexes above 9 run past the string and throw.
   */
  public static String langCode(int lang) {
    return "frendeitnlplroskesru".substring(lang * 2, lang * 2 + 2);
  }

  /**
   * MIDP command types 2 and 4 are BACK and OK; the labels come from the current strings, so this
   * runs again on every language change.
   */
  public static void createMainCommands() {
    backCommand = new Command(getText(3), 2, 1);
    returnCommand = new Command(getText(27), 2, 1);
    menuCancelCommand = new Command(getText(6), 2, 1);
    closeCommand = new Command(getText(8), 2, 1);
    exitCommand = new Command(getText(2), 2, 1);
    selectCommand = new Command(getText(13), 4, 0);
    new Command(getText(12), 2, 1);
    okCommand = new Command(getText(7), 4, 0);
    startCommand = new Command(getText(4), 4, 0);
    playCommand = new Command(getText(1), 4, 0);
    nextCommand = new Command(getText(9), 4, 0);
    menuOkCommand = new Command(getText(28), 4, 0);
    saveCommand = new Command(getText(11), 4, 0);
  }

  public final void onStart() {
  }

  /**
   * Reuses one two-slot array; null in a slot leaves that soft key without a command.
   */
  public static void setMenuCommands(Command left, Command right) {
    if (menuCommands == null) {
      menuCommands = new Command[2];
    }
    menuCommands[0] = left;
    menuCommands[1] = right;
  }

  public static void writeAppRecord() {
    saveRecordStore();
  }

  /**
   * Overwrites the record with the highest issued id, or adds the first one. On any failure the
   * inner catch also absorbs a failing close, including the case where opening failed and store is
   * still null.
   */
  public static void saveRecordStore() {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("NoName", true);
      if (store.getNumRecords() > 0) {
        store.setRecord(store.getNextRecordID() - 1, appRecordArr, 0, appRecordArr.length);
      } else {
        store.addRecord(appRecordArr, 0, appRecordArr.length);
      }
      store.closeRecordStore();
    } catch (Exception ex) {
      try {
        store.closeRecordStore();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Opening without create throws when no store exists, so appRecordArr stays all zero. Only as
   * many bytes as both arrays hold are copied.
   */
  public static void readAppRecord() {
    try {
      RecordStore store = RecordStore.openRecordStore("NoName", false);
      byte[] record = store.getRecord(store.getNextRecordID() - 1);
      System.arraycopy(record, 0, appRecordArr, 0, Math.min(appRecordArr.length, record.length));
      store.closeRecordStore();
    } catch (Exception ex) {
    }
  }

  /**
   * DataOutputStream writes 4 big-endian bytes, so min(4, 6) copies 4 bytes. A write running past
   * the end of the array throws and is swallowed, leaving nothing written.
   */
  public static void putInt(int value, int offset) {
    try {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      new DataOutputStream(stream).writeInt(value);
      byte[] bs = stream.toByteArray();
      System.arraycopy(bs, 0, appRecordArr, offset, Math.min(bs.length, 6));
    } catch (Exception ex) {
    }
  }

  /**
   * Reads 4 bytes from a 6-byte window; a window cut short by the array end gives fewer bytes, an
   * exception and 0.
   */
  public static int getInt(int offset) {
    try {
      return new DataInputStream(new ByteArrayInputStream(appRecordArr, offset, 6)).readInt();
    } catch (Exception ex) {
      return 0;
    }
  }

  /**
   * writeUTF puts a 2-byte length before the modified UTF-8 bytes, and at most 26 bytes of the
   * result are copied.
   */
  public static void putString(String s, int offset) {
    try {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      new DataOutputStream(stream).writeUTF(s);
      byte[] bs = stream.toByteArray();
      System.arraycopy(bs, 0, appRecordArr, offset, Math.min(bs.length, 26));
    } catch (Exception ex) {
    }
  }

  /**
   * readUTF trusts the stored length; if it exceeds the 24 bytes after it in the window, the read
   * fails and "" is returned.
   */
  public static String getString(int offset) {
    try {
      return new DataInputStream(new ByteArrayInputStream(appRecordArr, offset, 26)).readUTF();
    } catch (Exception ex) {
      return "";
    }
  }

  /**
   * Returns null for negative or too-large ids, and also before any language has been loaded.
   */
  public static String getText(int id) {
    if (id >= 0 && strings != null && id < strings.length) {
      return strings[id];
    }
    return null;
  }

  /**
   * Gives a value in 0 to max-1; zero or a negative max is returned unchanged.
   */
  public static int rnd(int max) {
    if (max <= 0) {
      return max;
    }
    return Math.abs(random.nextInt()) % max;
  }

  /**
   * While time remains, moving the popup off 44 starts the slide in drawGameplay, which then banks
   * the points. Once time is up, the points are flushed directly.
   */
  public final void onMiss() {
    if (gtime > 0) {
      popupOffset--;
      Engine.playSound(2);
    } else {
      flushPendingPoints();
    }
  }

  public final void onStop() {
  }

  /**
   * Slot 0 holds the text message and the other slots hold score popups. Popups rise 2 pixels per
   * tick unless slot 0 shows message 60. Each slot lives 15 ticks from eff_add, and the expiry of
   * slot 0 ends comboActive.
   */
  public final void eff_upd() {
    boolean playAnimation = curEffectId[0] != 60;
    for (int i = 0; i < curEffectId.length; i += 4) {
      if (curEffectId[i] != 0) {
        if (curEffectId[i + 0] < 0 && playAnimation)
          curEffectId[i + 2] -= 2;
        curEffectId[i + 3]--;
        if (curEffectId[i + 3] <= 0) {
          curEffectId[i] = 0;
          if (comboActive && i == 0)
            comboActive = false;
        }
      }
    }
  }

  /**
   * Positive entries are string ids, drawn centred with anchor 17 (HCENTER | TOP), with message 60
   * in its own colours. Negative entries are score popups shifted by the camera offset ma.
   */
  public final void eff_draw(Graphics g, int ma) {
    for (int i = 0; i < curEffectId.length; i += 4) {
      if (curEffectId[i + 0] == 0)
        continue;
      if (curEffectId[i + 0] > 0) {
        Font savefont = g.getFont();
        g.setFont(tmpFont);
        boolean ismain = curEffectId[i + 0] == 60;
        Engine.drawStr(g, getText(curEffectId[i + 0]), curEffectId[i + 1],
            curEffectId[i + 2], 17, ismain ? 16561223 : 6618189,
            ismain ? 16193291 : 15719175);
        g.setFont(savefont);
      } else {
        // negative entries hold points plus the combo multiplier in the last digit
        int num = -curEffectId[0 + i];
        int post = num % 10;
        String str = "" + (num - post);
        if (post > 1) {
          str += "x" + post;
        }
        Engine.drawDig(g, str, curEffectId[i + 1] - ma, curEffectId[i + 2],
            17, false, 1);
      }
    }
  }

  /**
   * A positive id always takes slot 0 and replaces any message already there. A negative popup
   * takes the first free slot and is dropped when all ten slots are busy.
   */
  public final void eff_add(int str_id, int x, int y) {
    int i = 0;
    for (; i < curEffectId.length; i += 4) {
      if (str_id > 0 && i == 0
          || (str_id < 0 && curEffectId[i] == 0))
        break;
    }
    if (i < curEffectId.length) {
      curEffectId[i + 0] = str_id;
      curEffectId[i + 1] = x;
      curEffectId[i + 2] = y;
      curEffectId[i + 3] = 15;
    }
  }

  /**
   * The combo grows on each call and restarts at 1 when the same trick repeats. For example, a
   * 10-point trick then a 30-point trick give 10*1 + 30*2 = 70. Any popup already sliding is
   * banked first, and then the popup restarts at 44 showing the running total for this airtime.
   */
  public final void addScore(int points, int frameId, boolean sameTrick) {
    scoreCombo++;
    if (sameTrick) {
      scoreCombo = 1;
    }
    scoreGain += points * scoreCombo;
    if (frameId > 0) {
      eff_add(frameId, screenWidth / 2, 53);
    }
    if (points > 0) {
      // Places the popup near the skater from the current angle and height, clamped to at least 20
      // on each axis.
      int newExcellentY = screenHeight - 16 - swingHeight - 5;
      int newExcellentX = 80 + swingAngle - 5;
      eff_add(-(points + scoreCombo), newExcellentX < 20 ? 20 : newExcellentX, newExcellentY > 20 ? newExcellentY
          : 20);
    }
    flushPendingPoints();
    pointsLeft = scoreGain;
    popupOffset = 44;
  }

  /**
   * Ends the combo chain; called on every landing and on activate.
   */
  public final void resetScore() {
    scoreGain = 0;
    scoreCombo = 0;
  }

  public final int abs(int a) {
    return a < 0 ? (-a) : a;
  }

  public final boolean isStill() {
    return velocity == 0;
  }

  /**
   * Draws one icon per spare life (nlives - 1), each overlapping the next by a quarter, right to
   * left from x. Above 4 lives it draws one icon and a count; for example, 6 lives show one icon
   * and "5x".
   */
  public final void drawLives(Graphics g, int x,
                                   int y, int anchor) {
    if (nlives > 1) {
      int m = Engine.frameWidth(116);
      int count = nlives <= 4 ? (nlives - 1) : 1;
      x -= m;
      while (count > 0) {
        Engine.drawFrame(g, 116, x, y - 6, 20, false, false);
        if (count != 1) {
          x -= 3 * m / 4;
        }
        count--;
      }
      if (nlives <= 4) return;
      x -= 4;
      Engine.drawDig(g, "" + (nlives - 1) + "x", x, y, anchor, false, 2);
    }
  }

  /**
   * For example, 754 ticks make 75 s, which shows "01:15". Values from 1 to 9 show "00:01", so a
   * running clock never reads zero. Under 60 ticks it switches to digit style 1.
   */
  public final void drawTimer(Graphics g, int timer, int x, int y,
                                   int anchor) {
    int seconds = timer / 10;
    String str;
    if (timer < 0)
      str = "00:00";
    else if (timer >= 1200)
      str = "02:00";
    else if (timer < 10 && timer > 0)
      str = "00:01";
    else {
      str = "0" + (seconds / 60) + ":";
      int sd = seconds % 60;
      if (sd < 10)
        str += "0";
      str += sd;
    }
    Engine.drawDig(g, str, x, y, anchor, false, timer < 60 ? 1 : 2);
  }

  public final void drawPower(Graphics g, int x,
                                   int y, boolean attn, int anchor, int n, int m) {
    Engine.drawDig(g, "" + n, x, y, anchor, attn, m);
  }

  /**
   * The layout assumes a 160-pixel-wide screen. shkOffsetX shifts the scene for other widths, and
   * shkOffsetY pushes it down when the skater would rise above y 10.
   */
  public final void drawGameplay(Graphics g) {
    int x0 = 80 + 1 * (swingAngle - 16);
    int y0 = screenHeight - 1 * (32 + swingHeight + 5);
    int shkOffsetY = 0;
    int shkOffsetX = 0;
    if (screenWidth < 160) {
      // On narrow screens the view follows the swing by a share of the extra width scaled by
      // |angle|/140. For example, width 128 and angle 70 give xPers 16 and an offset of 16 + 16 +
      // 6 = 38.
      int xPers = (160 - screenWidth) * abs(swingAngle)
          / (2 * abs(-70));
      if (swingAngle > 0)
        shkOffsetX = (160 - screenWidth) / 2 + xPers + 6;
      else
        shkOffsetX = (160 - screenWidth) / 2 - xPers + 6;
    } else if (screenWidth > 160) {
      shkOffsetX = -(screenWidth - 160) / 2 + 8;
    }
    if (y0 < 10) {
      shkOffsetY = (10 - y0) * 1;
    }
    y0 += shkOffsetY;
    Engine.drawFrame(g, 117, -shkOffsetX, 0, 20, false, false);
    // The backdrop changes every three levels: levels 0 to 2 use frame 47, 3 to 5 use 48, and
    // later levels use 49.
    Engine.drawFrame(g, 47 + (levelnum < 3 ? 0 : (levelnum < 6 ? 1 : 2)), -shkOffsetX,
        shkOffsetY + groundY, 36, false, false);
    Engine.drawCrowd(g, shkOffsetX, -shkOffsetY);
    Engine.drawFrame(g, 46, -shkOffsetX, groundY
        + shkOffsetY, 36, false, false);
    boolean reverseFrames = false;
    int n_anim;
    if (!isAirborne()) {
      if (currentAction == ACTION_LEFT) {
        if (velocity < 0)
          reverseFrames = true;
        n_anim = 18 + stepPhase;
      } else if (currentAction == ACTION_STOP) {
        if (velocity > 0)
          reverseFrames = true;
        n_anim = 24 + stepPhase;
      } else if (currentAction == ACTION_SWING) {
        // Maps stepPhase 0 to 4 onto poses 0, 1, 2, 1, 0, so the swing pose rises and falls back.
        int ma = stepPhase;
        if (ma > 2)
          ma = 4 - ma;
        if (swingAngle < -20) {
          n_anim = 35 + ma;
        } else if (swingAngle > 20) {
          n_anim = 35 + ma;
          reverseFrames = true;
        } else if (velocity >= 0)
          n_anim = 35 + ma;
        else {
          n_anim = 35 + ma;
          reverseFrames = true;
        }
      } else {
        // Five poses by angle band, in reversed order and mirrored when moving backwards;
        // animPhase 4 switches to the second set at frame 5.
        int zal = 0;
        if (animPhase == 4) {
          zal = 5;
        }
        if (velocity > 0) {
          if (swingAngle < -50)
            n_anim = zal + 0;
          else if (swingAngle < -30)
            n_anim = zal + 1;
          else if (swingAngle <= 30)
            n_anim = zal + 2;
          else if (swingAngle <= 50)
            n_anim = zal + 3;
          else
            n_anim = zal + 4;
        } else if (velocity < 0) {
          if (swingAngle < -50)
            n_anim = zal + 4;
          else if (swingAngle < -30)
            n_anim = zal + 3;
          else if (swingAngle <= 30)
            n_anim = zal + 2;
          else if (swingAngle <= 50)
            n_anim = zal + 1;
          else
            n_anim = zal + 0;
          reverseFrames = true;
        } else
          n_anim = zal + 2;
      }
    } else {
      if (currentAction == ACTION_LEFT) {
        n_anim = 18 + stepPhase;
      } else if (currentAction == ACTION_KASKAD) {
        if (swingAngle < -20) {
          n_anim = 30 + stepPhase;
        } else if (swingAngle > 20) {
          n_anim = 30 + stepPhase;
          reverseFrames = true;
        } else if (velocity >= 0)
          n_anim = 30 + stepPhase;
        else {
          n_anim = 30 + stepPhase;
          reverseFrames = true;
        }
      } else if (currentAction == ACTION_SWING) {
        int ma = stepPhase;
        if (ma > 2)
          ma = 4 - ma;
        if (swingAngle < -20) {
          n_anim = 35 + ma;
        } else if (swingAngle > 20) {
          n_anim = 35 + ma;
          reverseFrames = true;
        } else if (velocity >= 0)
          n_anim = 35 + ma;
        else {
          n_anim = 35 + ma;
          reverseFrames = true;
        }
      } else if (currentAction == ACTION_MISSBREAKSTEPS) {
        // Maps stepPhase 0 to 2 onto 0, 1, 0, and animPhase 4 switches to the next pair of frames.
        int ma = stepPhase;
        if (ma > 1)
          ma = 2 - ma;
        int zal = 0;
        if (animPhase == 4) {
          zal = 2;
        }
        if (swingAngle < -20) {
          n_anim = 20 + zal + ma;
        } else if (swingAngle > 20) {
          n_anim = 20 + zal + ma;
          reverseFrames = true;
        } else if (velocity >= 0)
          n_anim = 20 + zal + ma;
        else {
          n_anim = 20 + zal + ma;
          reverseFrames = true;
        }
      } else if (currentAction == 0) {
        int zal = 0;
        if (animPhase == 4) {
          zal = 5;
        }
        if (velocity >= 0)
          n_anim = zal + 2;
        else {
          n_anim = zal + 2;
          reverseFrames = true;
        }
      } else if (currentAction == ACTION_JUMP) {
        n_anim = 38 + animPhase;
      } else {
        n_anim = 10 + animPhase;
      }
    }
    // A still skater is drawn 2 pixels higher.
    Engine.drawFrame(g, n_anim, x0 - shkOffsetX, y0
        - (velocity == 0 ? 2 : 0) - 4, 20, reverseFrames, true);
    Engine.drawCrowdFront(g, shkOffsetX, -shkOffsetY);
    boolean scoreFlash = false;
    if (pointsLeft > 0) {
      // A fresh popup stays at 44 until onMiss nudges it; after that it climbs 5 pixels per frame
      // down to 8 and then drains into the score.
      if (popupOffset > 8) {
        if (popupOffset != 44) {
          popupOffset -= 5;
        }
        if (popupOffset < 8) {
          popupOffset = 8;
        }
        if (!scoreFlash) {
          drawPower(g, screenWidth / 2,
              popupOffset, popupOffset == 44, 3, pointsLeft > 1 ? pointsLeft : 0, 1);
        }
      } else {
        // move pending points into the score in halves
        int ch = pointsLeft > 5 ? pointsLeft / 2 : pointsLeft;
        score += ch;
        pointsLeft -= ch;
        scoreFlash = true;
      }
    }
    drawPower(g, screenWidth / 2 - 0, 8,
        scoreFlash, 3, score, 0);
    drawTimer(g, gtime, 2, 8, 6);
    drawLives(g, screenWidth - 2, 8, 10);
    if (gtime > 0) {
      eff_draw(g, shkOffsetX);
    }
    if (lost || won) {
      g.setFont(mainFont);
      // Message 51 for a win, 47 for a loss on level 8, and 31 for other losses.
      Engine.drawStr(g, getText(won ? 51 : (levelnum == 8 ? 47 : 31)), screenWidth / 2,
          (screenHeight - Engine.frameHeight(46)) / 2 + 0, 17,
          lost ? 16711680 : 6618189, lost ? 16744576 : 15719175);
    }
  }

  /**
   * Soft key 8 leaves the end screens, and a win also advances the level. Key 8 jumps unless the
   * raw code is ±6. Trick keys are buffered only during basic actions or in the last 2 frames of a
   * trick, so a press mid-trick is lost.
   */
  public final void updateInput() {
    if (lost) {
      if (softKey == 8) {
        nextScreen = 16;
      }
    } else if (won) {
      if (softKey == 8) {
        levelnum++;
        nextScreen = 17;
      }
    } else {
      if (keyPressed == 8 && rawKey != -6 && rawKey != 6) {
        startJump();
      } else if (currentAction <= 7 || trick[currentAction][0] - stepPhase <= 2) {
        if (keyPressed == 1)
          pendingAction = ACTION_BREAKSTEPS;
        else if (keyPressed == 2)
          pendingAction = ACTION_MISSBREAKSTEPS;
        else if (keyPressed == 6)
          pendingAction = ACTION_JUMP;
        else if (keyPressed == 5)
          pendingAction = ACTION_KASKAD;
        else if (keyPressed == 48)
          pendingAction = ACTION_SWING;
      }
    }
    keyPressed = 0;
    // STOP discards any buffered trick, so no press carries over a fall.
    if (currentAction == ACTION_STOP) {
      pendingAction = 0;
    }
  }

  /**
   * Runs once: pending points are banked, and then only the OK command remains.
   */
  public final void setWon() {
    if (!won) {
      flushPendingPoints();
      won = true;
      setMenuCommands(menuOkCommand, null);
    }
  }

  /**
   * Points of a popup still at 44 have not started sliding and are dropped; those already sliding
   * are added whole.
   */
  public static void flushPendingPoints() {
    if (pointsLeft > 0 && popupOffset < 44) {
      score += pointsLeft;
    }
    pointsLeft = 0;
  }

  public final void setLost() {
    if (!lost) {
      flushPendingPoints();
      lost = true;
      setMenuCommands(menuOkCommand, null);
    }
  }

  /**
   * Called when a drop ends. Speed becomes ±8 in the same direction, and the height snaps to the
   * surface for the angle. An unfinished trick counts as a fall: other tricks turn into STOP,
   * which later costs a life, and a swing is ended. A finished landing cheers more for bigger
   * combos: over 50 gives 7, over 100 gives 10, and over 150 gives 12.
   */
  public final void settleDrop(boolean n_hit) {
    damping = 0;
    if (velocity != 0)
      velocity = velocity / abs(velocity) * 8;
    // if on edge
    if (isInRange())
      swingHeight = powerTable[abs(swingAngle) - 20][0];
    else if (abs(swingAngle) < 20)
      swingHeight = 0;
    else if (abs(swingAngle) >= 60)
      swingHeight = 40;
    // if not finished trick and did not stand up, stop it
    if (currentAction > 2 && stepPhase < trick[currentAction][0]) {
      pendingAction = 0;
      if (currentAction != ACTION_SWING) {
        setAction(ACTION_STOP);
        Engine.setCrowdTimer(0);
      } else {
        superStep();
        onMiss();
      }
    } else {
      int gain = scoreGain;
      if (gain > 0) {
        onMiss();
        int ma = 0;
        if (gain > 50)
          ma = 7;
        if (gain > 100)
          ma = 10;
        if (gain > 150)
          ma = 12;
        Engine.setCrowdTimer(ma);
      }
    }
    resetScore();
  }

  // starts a swing when standing still, or lifts the swing higher while moving outwards
  public final void startJump() {
    if (isAirborne())
      return;
    else if (isStill()) {
      velocity = -2 * swingAngle / abs(swingAngle);
      damping = 0;
      swingAngle = (59 * swingAngle) / abs(swingAngle);
      swingHeight = 40;
      setAction(ACTION_LEFT);
    } else {
      if (abs(swingAngle) > 20
          && ((swingAngle > 0 && velocity > 0) || (swingAngle < 0 && velocity < 0))) {
        damping = crsh_delay;
        swingHeight = swingHeight + 1;
        if (swingHeight > 37)
          crsh_delay = 18;
        else if (swingHeight > 35)
          crsh_delay = 14;
        else
          crsh_delay = 10;
      }
    }
  }

  /**
   * The surface is the table height inside 20 to 59, 0 inside 20 and 40 beyond. For example, angle
   * -35 uses row 15, height 6, so swingHeight 7 is airborne.
   */
  public final boolean isAirborne() {
    if (isInRange()) {
      // if thrown upwards
      if (swingHeight > powerTable[abs(swingAngle) - 20][0])
        return true;
      else
        return false;
    }
    if (abs(swingAngle) < 20) {
      // if thrown upwards
      if (swingHeight > 0)
        return true;
      else
        return false;
    }
    if (abs(swingAngle) >= 60) {
      // if thrown upwards
      if (swingHeight > 40)
        return true;
      else
        return false;
    }
    return false;
  }

  public final boolean isInRange() {
    if (abs(swingAngle) >= 20 && abs(swingAngle) < 60)
      return true;
    else
      return false;
  }

  /**
   * When airborne, it moves by the velocity, falls by damping and settles on landing. An edge
   * overshoot in the air clamps to 59 and leaves only a speed of 1 back. On the ground, the speed
   * and height come from powerTable, and an edge overshoot bounces with full speed.
   */
  public final void updateMovement() {
    if (pauseTime > 0) {
      return;
    }
    savedSwingAngle = swingAngle;
    savedSwingHeight = swingHeight;
    if (isAirborne()) {
      swingAngle += velocity;
      if (abs(swingAngle) > 60) {
        swingAngle = (59 * swingAngle) / abs(swingAngle);
        velocity = (-1 * velocity) / abs(velocity);
      }
      swingHeight += damping;
      damping -= 2;
      if (!isAirborne()) {
        settleDrop(true);
      }
    } else if (velocity != 0) {
      swingAngle += velocity;
      if (abs(swingAngle) > 60) {
        swingAngle = (59 * swingAngle) / abs(swingAngle);
        velocity = 0 - velocity;
        // After this bounce the angle is 59, whose surface is 38, so height 40 counts as airborne;
        // of the ground cases, only this one reaches the takeoff check below.
        swingHeight = 40;
      } else if (abs(swingAngle) >= 20) {
        velocity = (powerTable[abs(swingAngle) - 20][1] * velocity) / abs(velocity);
        swingHeight = powerTable[abs(swingAngle) - 20][0];
      } else
        swingHeight = 0;
      if (isAirborne()) {
        // A buffered swing takes the takeoff at speed 1. An idle skater instead gets 7 of lift and
        // the idle airborne action 7.
        if (pendingAction == ACTION_SWING && velocity != 0) {
          damping = 0;
          velocity = velocity / abs(velocity);
          setAction(ACTION_SWING);
          pendingAction = 0;
        } else if (currentAction == 0) {
          damping += 7;
          setAction(7);
        }
      }
    }
  }

  /**
   * Parks the skater beyond the edge at -70; settleDrop then sets height 40, so startJump sees a
   * still skater on the surface.
   */
  public final void resetPhysics() {
    curtrickId = 0;
    swingAngle = -70;
    velocity = 0;
    pauseTime = 0;
    crsh_delay = 10;
    settleDrop(false);
  }

  /**
   * The crowd level follows the trick's points: 20 or more gives 7, 50 gives 10 and 100 gives 12.
   * Points are added only while time remains, and the trick is remembered so that an immediate
   * repeat restarts the combo.
   */
  public final void updateScore(int ch) {
    if (trick[ch][1] > 0) {
      int ma = 0;
      if (trick[ch][1] >= 20)
        ma = 7;
      if (trick[ch][1] >= 50)
        ma = 10;
      if (trick[ch][1] >= 100)
        ma = 12;
      Engine.setCrowdTimer(ma);
      if (gtime > 0) {
        addScore(trick[ch][1], trick[ch][2], curtrickId == ch);
      }
      curtrickId = ch;
    }
  }

  /**
   * Tricks above STOP are refused on the ground, except swing. Swing needs the skater at the edge
   * (|angle| of at least 59) and moving, or the skater falls back to idle. Swing scores as it
   * starts. STOP shows message 60, drops pending points, marks a combo break and resets the push
   * boost.
   */
  public final void setAction(int n) {
    if (n > 2 && n != ACTION_SWING && !isAirborne())
      return;
    if (n == ACTION_SWING && (abs(swingAngle) < 59 || isStill())) {
      currentAction = 0;
      return;
    }
    if (n == ACTION_LEFT || n == ACTION_STOP) {
      animPhase = 0;
    }
    stepPhase = 0;
    currentAction = n;
    if (currentAction == ACTION_SWING)
      updateScore(currentAction);
    else if (currentAction == ACTION_STOP) {
      crsh_delay = 10;
      eff_add(60, screenWidth / 2, 53);
      onStop();
      if (pointsLeft > 0) {
        comboActive = true;
        pointsLeft = 0;
      }
    }
  }

  /**
   * Cycles animPhase 0 to 7 only for step and jump tricks.
   */
  public final void stepAnimPhase() {
    if (currentAction >= ACTION_BREAKSTEPS && currentAction <= 7
        || currentAction == ACTION_JUMP) {
      animPhase++;
      if (animPhase == 8) {
        animPhase = 0;
      }
    }
  }

  /**
   * Ends an action when its frames run out. Phases 0 and 4 hold here, and any other phase steps
   * on.
   */
  public final void superStep() {
    stepPhase = 0;
    if (currentAction >= ACTION_BREAKSTEPS && currentAction <= 7
        || currentAction == ACTION_JUMP) {
      if (animPhase != 0 && animPhase != 4) {
        animPhase++;
      }
      if (animPhase == 8) {
        animPhase = 0;
      }
    }
    // repeated step presses chain into the longer step tricks
    if (currentAction == 3 && pendingAction == 3) {
      setAction(4);
      stepPhase = 4;
      pendingAction = 0;
      return;
    }
    if (currentAction == 4 && pendingAction == 3) {
      setAction(5);
      stepPhase = 8;
      pendingAction = 0;
      return;
    }
    if (currentAction == 5 && pendingAction == 3) {
      setAction(6);
      stepPhase = 12;
      pendingAction = 0;
      return;
    }
    // A swing was already scored in setAction.
    if (currentAction != ACTION_SWING) {
      updateScore(currentAction);
    }
    // A finished STOP costs a life unless the round is won, and it queues LEFT to restart while
    // lives remain.
    if (currentAction == ACTION_STOP) {
      if (!won) {
        nlives--;
      }
      if (nlives > 0) {
        pendingAction = 1;
      }
    }
    setAction(pendingAction);
    pendingAction = 0;
  }

  /**
   * A swing reaching phase 2 snaps back to its saved pose and holds for 5 ticks, and STOP at phase
   * 4 holds for 7. Phases advance only when fewer than 2 pause ticks remain.
   */
  public final void updateAnimations() {
    Engine.animate();
    if (pauseTime == 0) {
      if (currentAction == ACTION_SWING && stepPhase == 2) {
        swingAngle = savedSwingAngle;
        swingHeight = savedSwingHeight;
        pauseTime = 5;
      }
      if (currentAction == ACTION_STOP && stepPhase == 4) {
        pauseTime = 7;
      }
    }
    if (pauseTime < 2) {
      stepPhase++;
      if (stepPhase >= trick[currentAction][0]) {
        superStep();
      } else {
        stepAnimPhase();
      }
    }
    if (pauseTime > 0) {
      pauseTime--;
    }
  }

  /**
   * Interruption or soft key -7 leaves for screen 3 unless the round has ended. At time zero the
   * round is won if the score plus any sliding popup reaches the level target below level 8;
   * otherwise it is lost. Otherwise it runs input, movement, animation and effects in that order.
   * Running out of lives ends the round at any point.
   */
  public final void clock() {
    if (GameCanvas.interrupted && !lost && !won) {
      GameCanvas.interrupted = false;
      softKey = 0;
      nextScreen = 3;
      return;
    }
    GameCanvas.interrupted = false;
    if (softKey == -7 && !lost && !won) {
      softKey = 0;
      nextScreen = 3;
      return;
    }
    if (gtime <= 0 && !lost && !won) {
      if (score
          + (pointsLeft > 0 && popupOffset < 44 ? pointsLeft : 0) >= getBestPossibleScore()
          && levelnum < 8) {
        setWon();
      } else {
        setLost();
      }
    } else {
      updateInput();
      updateMovement();
      updateAnimations();
      eff_upd();
      if (!lost && !won)
        gtime--;
    }
    if (nlives <= 0) {
      setLost();
    }
  }

  /**
   * A restart gives 4 lives, score 0 and level 0; moving on keeps the score and adds one life.
   * Levels 0, 3 and 6 begin a new backdrop group, so the listed images are flushed. The last call
   * launches the still skater from the edge.
   */
  public final void activate(boolean restart) {
    lost = false;
    won = false;
    comboActive = false;
    pointsLeft = 0;
    resetScore();
    resetPhysics();
    setAction(0);
    for (int i = 0; i < curEffectId.length; i += 4) {
      curEffectId[i] = 0;
    }
    if (restart) {
      nlives = 4;
      score = 0;
      levelnum = 0;
    } else {
      nlives++;
    }
    gtime = 1210;
    Engine.initCrowd(levelnum);
    if (levelnum == 0 || levelnum == 3 || levelnum == 6) {
      Engine.flushImage(Engine.frames[47][0]);
      Engine.flushImage(Engine.frames[48][0]);
      Engine.flushImage(Engine.frames[49][0]);
      Engine.flushImage(Engine.frames[59][0]);
      Engine.flushImage(Engine.frames[50][0]);
      Engine.flushImage(Engine.frames[77][0]);
    }
    startJump(); // startup jump
  }

  /**
   * Points needed at time-up, per level; level 7 and above need 40000.
   */
  public static int getBestPossibleScore() {
    switch (levelnum) {
      case 0:
        return 100;
      case 1:
        return 1000;
      case 2:
        return 5000;
      case 3:
        return 10000;
      case 4:
        return 15000;
      case 5:
        return 20000;
      case 6:
        return 30000;
      default:
        return 40000;
    }
  }

  public void tick() {
    clock();
  }

  public void draw(Graphics g) {
    drawGameplay(g);
  }

  /**
   * Screen mode 4 gives a full restart; other modes keep the score and level.
   */
  public final void restart() {
    activate(screenMode == 4);
  }

  /**
   * Modes 4 and 5 release the buffer and start a round; in every mode the buffered key is cleared
   * and only the cancel command remains.
   */
  public void onCommand() {
    if (screenMode == 4 || screenMode == 5) {
      Engine.releaseBuffer();
      restart();
    }
    keyPressed = 0;
    setMenuCommands(null, menuCancelCommand);
  }

  public Game(int type) {
    this();
  }
}
