/*
 * Holds the game-wide state in static fields and runs a trick-scoring level, in which a rider
 * rolls along a U-shaped track. The track is indexed by angle: it is flat below 20, follows the
 * heights in powerTable from 20 to 59 and reaches a lip at 60, while power is the rider's height.
 * Each tick updateGame reads the key in handleInput, moves the rider in updatePhysics, advances
 * the current trick in tickAction and ages popups; this order matters because tickAction can
 * restore the angle and power saved at the start of updatePhysics. Tricks score through
 * triggerAction and addScore into a chain total (bonusPending), which drawScene later moves into
 * bankedScore; the level ends when timeLeft runs out or lives reach zero. Static helpers load
 * strings, build commands and keep settings in a 292-byte buffer stored in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class PlayScreen {
    public static GameCanvas canvas;
    public static int screenWidth;
    public static int screenHeight;
    public static int groundY;
    /**
     * Game action consumed by handleInput, which clears it to 0 every tick so that each press acts
     * only once.
     */
    public static int keyPressed;
    /**
     * Read by handleInput on the end screens and by updateGame, where -7 during play leads to
     * state 3, just as a pause request does.
     */
    public static int pendingKey;
    /**
     * FIRE launches only when this code is neither -6 nor 6.
     */
    public static int rawKey;
    public static Font baseFont;
    public static Font bodyFont;
    public static Font labelFont;
    public static Font titleFont;
    public static Font hintFont;
    public static int bodyFontHeight;
    public static int titleFontHeight;
    public static int labelFontHeight;
    public static Random random;
    /**
     * Values 4 and 5 make loadLayouts start play at once; 4 also makes restartGame begin a new
     * game.
     */
    public static int gameMode;
    /**
     * Requested screen change: 3 on pause, 16 after a loss, 17 after a win.
     */
    public static int nextState;
    /**
     * Settings block stored as one record: byte 2 holds the language index and byte 3 holds
     * stateByte; the int and string helpers address other offsets.
     */
    public static byte[] recordBuffer;
    public static int tickCount;
    public static Command backCmd;
    public static Command selectCmd;
    public static Command exitCmd;
    public static Command resumeCmd;
    public static Command pauseCmd;
    public static Command startCmd;
    public static Command okCmd;
    public static Command retryCmd;
    public static Command helpCmd;
    public static Command menuCmd;
    public static Command saveCmd;
    public static Command levelsCmd;
    public static Command softLeftCmd;
    public static Command softRightCmd;
    public static Command middleCmd;
    /**
     * Makes sure the three blank placeholder commands are added to the canvas once; later
     * setSoftKeys calls only replace activeCommands.
     */
    public static boolean softKeysAdded;
    /**
     * Two slots, left and right, holding the real commands last passed to setSoftKeys.
     */
    public static Command[] activeCommands;
    public static String[] stringTable;
    public static String[] keypadChars;
    public static String netProperty;
    public static int langCount;
    /**
     * Filled once by initialize: one flag per two-letter language code, true when that code's .str
     * resource can be read.
     */
    public static boolean[] langAvailable;
    public static boolean netEnabled;
    public static String hintText;
    public static String titleText;
    public static String labelText;
    public static byte stateByte;
    /**
     * End flags. While either is set, the clock stops, input only waits for FIRE and the result
     * text is drawn.
     */
    public static boolean lost;
    public static boolean won;
    /**
     * Row of actionTable being played: 0 is plain riding, 1 the pose set by launch, 2 the fall
     * after landing mid-trick, 11 the lip trick queued with key 0.
     */
    public static int currentAction;
    /**
     * Last action that scored; repeating it resets comboCount to 1 in addScore.
     */
    public static int lastAction;
    /**
     * Frames played of currentAction; the action ends when this reaches
     * actionTable[currentAction][0].
     */
    public static int actionFrame;
    /**
     * Horizontal position along the track, put back to ±59 at the ends. Below 20 in size it is the
     * flat bottom, 20 to 59 the curve, and 60 or more the lip.
     */
    public static int angle;
    /**
     * Rider height. On the ground it equals the track height at angle (0 on the flat, powerTable
     * on the curve, 40 at the lip); any larger value means airborne.
     */
    public static int power;
    /**
     * Added to power on each airborne physics step and then lowered by 2, so a jump started at 14
     * rises by 14, 12, 10 and so on before falling.
     */
    public static int verticalSpeed;
    /**
     * Change of angle per step. Its sign gives the direction of travel, and 0 means standing
     * still.
     */
    public static int angularSpeed;
    /**
     * Pose counter that loops 0 to 7 during actions 3 to 8; pose 4 selects the alternate rolling
     * and side-trick frames in drawScene.
     */
    public static int animFrame;
    /**
     * While above 0, updatePhysics skips; tickAction holds the frame until the value drops below
     * 2.
     */
    public static int cooldown;
    /**
     * Trick queued by handleInput and started by finishAction when the current action ends.
     */
    public static int pendingAction;
    public static int level;
    /**
     * Total score shown at the top, compared with scoreTarget when time runs out.
     */
    public static int bankedScore;
    /**
     * Current chain total waiting to be moved into bankedScore.
     */
    public static int bonusPending;
    /**
     * Ticks left in the level. It starts at 1210, and drawTime shows it divided by ten as minutes
     * and seconds.
     */
    public static int timeLeft;
    public static int lives;
    /**
     * Set when a fall drops a pending chain; cleared when popup slot 0 expires.
     */
    public static boolean comboActive;
    public static int[][] actionTable;
    public static int[][] powerTable;
    /**
     * Built once by loadLayouts. Rows hold x, y, width, height and, in most rows, a color, scaled
     * to a quarter.
     */
    public static int[][] bgRects;
    public static int[][] fgRects;
    public static int[][] uiRects;
    // Each popup occupies four slots: value, x, y, remaining ticks.
    public static int[] popups;
    /**
     * Vertical speed that the next FIRE on an outward climb will give. launch raises it to 14 or
     * 18 as power grows, and a fall resets it to 10.
     */
    public static int boostSpeed;
    /**
     * Position before the latest physics step; tickAction restores it when action 11 reaches frame
     * 2.
     */
    public static int savedAngle;
    public static int savedPower;
    /**
     * Points of the current chain of tricks, before banking; resetCombo clears it on every
     * landing.
     */
    public static int score;
    /**
     * Y of the chain counter. It stays at 44 while the chain is open and is lowered towards 8
     * after releaseBonus; bankBonus counts the chain only once this is below 44.
     */
    public static int popupOffset;
    /**
     * Multiplier for the next trick; it returns to 1 when a trick repeats lastAction.
     */
    public static int comboCount;

    static {
        // Every font field shares this one Font.
        baseFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        bodyFont = baseFont;
        labelFont = baseFont;
        titleFont = bodyFont;
        hintFont = labelFont;
        bodyFontHeight = bodyFont.getHeight();
        titleFontHeight = titleFont.getHeight();
        labelFontHeight = labelFont.getHeight();
        random = new Random();
        // Blank-labelled placeholders that stay on the canvas; setSoftKeys records the real left
        // and right commands in activeCommands.
        softLeftCmd = new Command(" ", Command.OK, 0);
        softRightCmd = new Command(" ", Command.BACK, 1);
        middleCmd = new Command(" ", Command.CANCEL, 1);
        softKeysAdded = false;
        netEnabled = true;
        // Written to recordBuffer[3] by saveState.
        stateByte = 'E';

        // Columns per action: frame count, points, and string id of its label popup (0 for none).
        // Rows 3 to 6 are one trick in four stages of 4, 8, 12 and 16 frames, worth 10, 30, 70 and
        // 180 points.
        actionTable = new int[][]{{0, 0, 0}, {2, 0, 0}, {6, 0, 60}, {4, 10, 61}, {8, 30, 62}, {12, 70, 63}, {16, 180, 64}, {4, 0, 0}, {4, 20, 65}, {4, 20, 66}, {3, 10, 67}, {5, 50, 68}};
        // Indexed by |angle| - 20 for angles 20 to 60, giving track height and rolling speed
        // there. Height rises from 0 to 40 while speed falls from 15 to 1; for example, |angle| 45
        // gives row 25, height 16, speed 8.
        powerTable = new int[][]{{0, 15}, {0, 15}, {0, 15}, {0, 15}, {0, 15}, {1, 15}, {1, 15}, {1, 14}, {2, 14}, {2, 14}, {3, 13}, {3, 13}, {4, 13}, {4, 12}, {5, 12}, {6, 11}, {6, 11}, {7, 11}, {8, 10}, {9, 10}, {10, 9}, {11, 9}, {12, 9}, {13, 8}, {14, 8}, {16, 8}, {17, 7}, {18, 7}, {20, 6}, {21, 6}, {23, 6}, {24, 5}, {26, 5}, {27, 5}, {29, 4}, {31, 4}, {32, 3}, {34, 3}, {36, 2}, {38, 2}, {40, 1}};
        bgRects = null;
        fgRects = null;
        uiRects = null;
        // Ten popup slots of four ints each.
        popups = new int[10 * 4];
    }

    public final void onIdle() {
    }

    /**
     * Called by setAction when a fall starts; empty here.
     */
    public final void onActionStart() {
    }

    /**
     * Needs App.canvas and App.instance set. Settings are read before the language is loaded
     * because recordBuffer[2] picks the string table.
     */
    public static void initialize() {
        canvas = App.canvas;
        // Network features stay on unless the application property G4RT-Net is exactly "0".
        netProperty = App.instance.getAppProperty("G4RT-Net");
        if (netProperty != null && netProperty.equals("0")) {
            netEnabled = false;
        }
        // Only the first two characters of Locale are compared; with no Locale property the flag
        // keeps its previous value.
        String localeProp = App.instance.getAppProperty("Locale");
        if (localeProp != null) {
            if (localeProp.substring(0, 2).equals("ru")) {
                GameScreen.showExtraOption = true;
            } else {
                GameScreen.showExtraOption = false;
            }
        }
        // Allocated before readRecordStore copies the stored record in. With no record every byte
        // stays 0, so language index 0 is used.
        recordBuffer = new byte[292];
        readRecordStore();
        if (langAvailable == null) {
            // One flag per two-letter code in the language string, which gives ten codes.
            langAvailable = new boolean["frendeitnlplroskesru".length() / 2];
            langCount = 0;
            for (int i = 0; i < langAvailable.length; i++) {
                byte[] data = GameResources.readResource("/" + langCode(i) + ".str");
                if (data != null) {
                    langAvailable[i] = true;
                    langCount++;
                }
            }
        }
        // loadLanguage also rebuilds the commands with labels in the new language.
        loadLanguage(recordBuffer[2]);
        GameResources.loadFrameInfo();
        canvas.setCommandListener(canvas);
        GameResources.loadPlayers();
        // Character groups per keypad key, one per line, split by wrapText; the 0 key comes first
        // and # last.
        keypadChars = GameResources.wrapText("0+\n_,@.-':!?/1\nabcABC2\ndefDEF3\nghiGHI4\njklJKL5\nmnoMNO6\npqrsPQRS7\ntuvTUV8\nwxyzWXYZ9\n*\n #", null, 0);
    }

    /**
     * Stores stateByte in byte 3 and then writes the whole buffer to the record store.
     */
    public static void saveState() {
        recordBuffer[3] = stateByte;
        saveRecord();
    }

    /**
     * langIndex must be 0 to 9; for larger values langCode's substring throws.
     */
    public static void loadLanguage(int langIndex) {
        stringTable = GameResources.loadStrings(langCode(langIndex));
        createCommands();
    }

    /**
     * Two-letter code at the given index; for example, 1 gives "en".
     */
    public static String langCode(int index) {
        return "frendeitnlplroskesru".substring(index * 2, index * 2 + 2);
    }

    /**
     * Labels come from the current string table, so the commands are rebuilt whenever a language
     * loads.
     */
    public static void createCommands() {
        // Ids index the current string table; getString returns null for an id outside it.
        startCmd = new Command(getString(3), Command.BACK, 1);
        saveCmd = new Command(getString(27), Command.BACK, 1);
        menuCmd = new Command(getString(6), Command.BACK, 1);
        retryCmd = new Command(getString(8), Command.BACK, 1);
        helpCmd = new Command(getString(2), Command.BACK, 1);
        levelsCmd = new Command(getString(13), Command.OK, 0);
        okCmd = new Command(getString(7), Command.OK, 0);
        selectCmd = new Command(getString(4), Command.OK, 0);
        backCmd = new Command(getString(1), Command.OK, 0);
        exitCmd = new Command(getString(9), Command.OK, 0);
        pauseCmd = new Command(getString(28), Command.OK, 0);
        resumeCmd = new Command(getString(11), Command.OK, 0);
    }

    /**
     * Either argument may be null, as win, lose and loadLayouts pass.
     */
    public static void setSoftKeys(Command left, Command right) {
        if (activeCommands == null) {
            activeCommands = new Command[2];
        }
        if (!softKeysAdded) {
            softKeysAdded = true;
            if (softLeftCmd != null) {
                canvas.addCommand(softLeftCmd);
            }
            if (softRightCmd != null) {
                canvas.addCommand(softRightCmd);
            }
            if (middleCmd != null) {
                canvas.addCommand(middleCmd);
            }
        }
        activeCommands[0] = left;
        activeCommands[1] = right;
    }

    public static void saveRecord() {
        writeRecordStore();
    }

    /**
     * Keeps a single record: if any exist, it overwrites the one with the highest ID (next ID
     * minus one); otherwise it adds one.
     */
    public static void writeRecordStore() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("NoName", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(store.getNextRecordID() - 1, recordBuffer, 0, recordBuffer.length);
            } else {
                store.addRecord(recordBuffer, 0, recordBuffer.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    public static void readRecordStore() {
        try {
            // Opens without creating, so with no saved store this throws and recordBuffer stays
            // unchanged.
            RecordStore store = RecordStore.openRecordStore("NoName", false);
            int id = store.getNextRecordID() - 1;
            byte[] data = store.getRecord(id);
            // Copies at most 292 bytes; a shorter record leaves the rest of the buffer as it was.
            System.arraycopy(data, 0, recordBuffer, 0, Math.min(recordBuffer.length, data.length));
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Writes value big-endian into the 4 bytes at offset. If those bytes do not fit inside
     * recordBuffer, arraycopy throws and the write is dropped.
     */
    public static void writeIntAt(int value, int offset) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            new DataOutputStream(baos).writeInt(value);
            byte[] data = baos.toByteArray();
            System.arraycopy(data, 0, recordBuffer, offset, Math.min(data.length, 6));
        } catch (Exception ex) {
        }
    }

    /**
     * Reads the 4 big-endian bytes at offset; returns 0 when fewer than 4 bytes remain from
     * offset.
     */
    public static int readIntAt(int offset) {
        try {
            return new DataInputStream(new ByteArrayInputStream(recordBuffer, offset, 6)).readInt();
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Stores the writeUTF form, a 2-byte length followed by the encoded bytes, cut to 26 bytes;
     * for example, "abc" takes 5 bytes.
     */
    public static void writeStringAt(String text, int offset) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            new DataOutputStream(baos).writeUTF(text);
            byte[] data = baos.toByteArray();
            System.arraycopy(data, 0, recordBuffer, offset, Math.min(data.length, 26));
        } catch (Exception ex) {
        }
    }

    /**
     * Reads back within a 26-byte window and returns "" when the length prefix asks for more bytes
     * than the window holds.
     */
    public static String readStringAt(int offset) {
        try {
            return new DataInputStream(new ByteArrayInputStream(recordBuffer, offset, 26)).readUTF();
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Returns null for a negative or too-large index, or before any table has loaded.
     */
    public static String getString(int index) {
        if (index >= 0) {
            if (stringTable != null && index < stringTable.length) {
                return stringTable[index];
            }
        }
        return null;
    }

    /**
     * For a bound of 0 or less it returns the bound unchanged, so -3 gives -3; otherwise it
     * reduces nextInt with abs and modulo.
     */
    public static int randomBelow(int bound) {
        if (bound <= 0) {
            return bound;
        }
        return Math.abs(random.nextInt()) % bound;
    }

    public PlayScreen() {
    }

    /**
     * While time remains, moving popupOffset from 44 to 43 starts the counter animation in
     * drawScene that banks the chain. With no time left it calls bankBonus, which adds the chain
     * only if popupOffset is already below 44.
     */
    public final void releaseBonus() {
        if (timeLeft > 0) {
            popupOffset--;
            GameResources.playTrack(2);
        } else {
            bankBonus();
        }
    }

    public void onTick() {
        updateGame();
    }

    public void render(Graphics g) {
        drawScene(g);
    }

    /**
     * Runs first in each tick. It turns keyPressed into a launch or a queued trick; the end-screen
     * branches read pendingKey instead.
     */
    public final void handleInput() {
        if (lost) {
            // On the end screen only FIRE acts. It leads to state 16 after a loss; after a win it
            // advances the level and leads to 17.
            if (pendingKey == Canvas.FIRE) {
                nextState = 16;
            }
        } else if (won) {
            if (pendingKey == Canvas.FIRE) {
                level++;
                nextState = 17;
            }
        } else if (keyPressed == Canvas.FIRE && rawKey != -6 && rawKey != 6) {
            launch();
        } else {
            // Keys are ignored while a long trick still has more than two frames to play.
            boolean busy = currentAction > 7 && actionTable[currentAction][0] - actionFrame > 2;
            if (!busy) {
                // Key to trick: UP 3, LEFT 10, DOWN 8, RIGHT 9, key 0 11. Tricks other than 11
                // start only if the rider is airborne when finishAction runs; UP also moves a
                // running trick 3, 4 or 5 to its next stage.
                if (keyPressed == Canvas.UP) {
                    pendingAction = 3;
                } else if (keyPressed == Canvas.LEFT) {
                    pendingAction = 10;
                } else if (keyPressed == Canvas.DOWN) {
                    pendingAction = 8;
                } else if (keyPressed == Canvas.RIGHT) {
                    pendingAction = 9;
                } else if (keyPressed == Canvas.KEY_NUM0) {
                    pendingAction = 11;
                }
            }
        }
        // Cleared so that each press acts in one tick only.
        keyPressed = 0;
        // No trick can be queued during a fall.
        if (currentAction == 2) {
            pendingAction = 0;
        }
    }

    /**
     * From standing it drops the rider in from the lip; on the curve while climbing outward it
     * gives a jump.
     */
    public final void launch() {
        if (isAirborne()) {
            return;
        } else if (isStill()) {
            angularSpeed = -2 * angle / abs(angle);
            verticalSpeed = 0;
            angle = 59 * angle / abs(angle);
            power = 40;
            setAction(1);
        } else if (abs(angle) > 20) {
            if ((angle > 0 && angularSpeed > 0) || (angle < 0 && angularSpeed < 0)) {
                // Uses the boost chosen by the previous pump. Raising power by one lifts the rider
                // above the track, so isAirborne holds and the next updatePhysics starts the jump.
                verticalSpeed = boostSpeed;
                power++;
                // Next boost from the current power: above 37 gives 18, 36 or 37 gives 14, and
                // anything lower gives 10.
                if (power > 37) {
                    boostSpeed = 18;
                } else if (power > 35) {
                    boostSpeed = 14;
                } else {
                    boostSpeed = 10;
                }
            }
        }
    }

    public final boolean isStill() {
        return angularSpeed == 0;
    }

    /**
     * True when power exceeds the track height at angle, which is powerTable on the curve, 0 on
     * the flat and 40 at or past the lip. For example, angle 30 has height 3, so power 5 is
     * airborne.
     */
    public final boolean isAirborne() {
        if (isMidAngle()) {
            if (power > powerTable[abs(angle) - 20][0]) {
                return true;
            }
        }
        if (abs(angle) < 20) {
            if (power > 0) {
                return true;
            }
        }
        if (abs(angle) >= 60) {
            if (power > 40) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for |angle| 20 to 59, the range where powerTable applies.
     */
    public final boolean isMidAngle() {
        boolean b = false;
        if (abs(angle) < 20) {
        } else if (abs(angle) < 60) {
            b = true;
        }
        return b;
    }

    public final int abs(int a) {
        return a < 0 ? -a : a;
    }

    public final void updatePhysics() {
        if (cooldown > 0) {
            return;
        }
        // Saved before moving so that tickAction can undo this step for action 11.
        savedAngle = angle;
        savedPower = power;
        // In the air: move along, turn back at the ends, then apply vertical speed and a gravity
        // of 2 per step.
        if (isAirborne()) {
            angle += angularSpeed;
            // Past 60 the rider is put back at ±59 with direction reversed and speed 1.
            if (abs(angle) > 60) {
                angle = 59 * angle / abs(angle);
                angularSpeed = -1 * angularSpeed / abs(angularSpeed);
            }
            power += verticalSpeed;
            verticalSpeed -= 2;
            // Touching down snaps the rider to the track through resetBall.
            if (!isAirborne()) {
                resetBall(true);
            }
        } else if (angularSpeed != 0) {
            angle += angularSpeed;
            // Reaching an end reverses direction at the lip with height 40. At ±59 the track is
            // only 38 high, so the airborne check below succeeds.
            if (abs(angle) > 60) {
                angle = 59 * angle / abs(angle);
                angularSpeed = 0 - angularSpeed;
                power = 40;
            } else if (abs(angle) >= 20) {
                // The speed's size comes from the table, so the rider slows while climbing; for
                // example, |angle| 45 gives speed 8 and height 16.
                angularSpeed = powerTable[abs(angle) - 20][1] * angularSpeed / abs(angularSpeed);
                power = powerTable[abs(angle) - 20][0];
            } else {
                power = 0;
            }
            // Leaving the track at the lip: a queued key-0 trick starts action 11 with speed 1 and
            // no vertical speed; otherwise plain riding gets an upward kick of 7 and action 7.
            if (isAirborne()) {
                if (pendingAction == 11 && angularSpeed != 0) {
                    verticalSpeed = 0;
                    angularSpeed /= abs(angularSpeed);
                    setAction(11);
                    pendingAction = 0;
                } else if (currentAction == 0) {
                    verticalSpeed += 7;
                    setAction(7);
                }
            }
        }
    }

    /**
     * Lands the rider: clears vertical speed, sets rolling speed 8 in the direction of travel and
     * sets height to the track height.
     */
    public final void resetBall(boolean flag) {
        verticalSpeed = 0;
        if (angularSpeed != 0) {
            angularSpeed = angularSpeed / abs(angularSpeed) * 8;
        }
        if (isMidAngle()) {
            power = powerTable[abs(angle) - 20][0];
        } else if (abs(angle) < 20) {
            power = 0;
        } else if (abs(angle) >= 60) {
            power = 40;
        }
        // Landing before a trick's frames have run out leads to a fall (action 2) for most tricks,
        // while action 11 simply ends and releases the chain.
        if (currentAction > 2 && actionFrame < actionTable[currentAction][0]) {
            pendingAction = 0;
            if (currentAction != 11) {
                setAction(2);
                GameResources.setTimer(0);
            } else {
                finishAction();
                releaseBonus();
            }
        } else {
            // Clean landing: the chain is released and the timer delay grows with its size; for
            // example, 120 points gives 10.
            int points = PlayScreen.score;
            if (points > 0) {
                releaseBonus();
                int delay = 0;
                if (points > 50) {
                    delay = 7;
                }
                if (points > 100) {
                    delay = 10;
                }
                if (points > 150) {
                    delay = 12;
                }
                GameResources.setTimer(delay);
            }
        }
        // Either way the chain score and multiplier start over.
        resetCombo();
    }

    /**
     * Places the rider beyond the left lip at angle -70, standing still; resetBall then sets power
     * 40, so launch later sees a standing rider.
     */
    public final void resetState() {
        lastAction = 0;
        angle = -70;
        angularSpeed = 0;
        cooldown = 0;
        boostSpeed = 10;
        resetBall(false);
    }

    /**
     * Scores a finished trick if it is worth points. The timer delay follows the value (20 or more
     * gives 7, 50 or more 10, 100 or more 12, so 180 gives 12), then addScore runs while time
     * remains.
     */
    public final void triggerAction(int actionId) {
        if (actionTable[actionId][1] > 0) {
            int delay = 0;
            if (actionTable[actionId][1] >= 20) {
                delay = 7;
            }
            if (actionTable[actionId][1] >= 50) {
                delay = 10;
            }
            if (actionTable[actionId][1] >= 100) {
                delay = 12;
            }
            GameResources.setTimer(delay);
            if (timeLeft > 0) {
                addScore(actionTable[actionId][1], actionTable[actionId][2], lastAction == actionId);
            }
            // Recorded even when time is up.
            lastAction = actionId;
        }
    }

    public final void setAction(int actionId) {
        // Tricks above 2, other than 11, are accepted only while airborne. Action 11 needs |angle|
        // of 59 or more and a rolling ball, on the ground or in the air, as when updatePhysics
        // starts it leaving the lip. If action 11 is refused, the current action drops to 0.
        if (actionId > 2 && actionId != 11 && !isAirborne()) {
            return;
        } else if (actionId == 11 && (abs(angle) < 59 || isStill())) {
            currentAction = 0;
            return;
        } else {
            // The launch and the fall restart the pose loop.
            if (actionId == 1 || actionId == 2) {
                animFrame = 0;
            }
            actionFrame = 0;
            currentAction = actionId;
            // Action 11 scores when it starts, since finishAction skips it.
            if (currentAction == 11) {
                triggerAction(currentAction);
            } else if (currentAction == 2) {
                boostSpeed = 10;
                addPopup(60, screenWidth / 2, 53);
                onActionStart();
                if (bonusPending > 0) {
                    comboActive = true;
                    bonusPending = 0;
                }
            }
        }
    }

    /**
     * Adds a trick to the chain. The multiplier grows with each trick and goes back to 1 on a
     * repeat; for example, 10 then 30 gives 10 + 30 × 2 = 70.
     */
    public final void addScore(int added, int labelId, boolean sameTrick) {
        comboCount++;
        if (sameTrick) {
            comboCount = 1;
        }
        score += added * comboCount;
        if (labelId > 0) {
            addPopup(labelId, screenWidth / 2, 53);
        }
        if (added > 0) {
            // The number popup starts near the rider, kept at least 20 from the top and from the
            // left.
            int by = groundY - 16 - power - 5;
            int bx = 80 + angle - 5;
            if (bx < 20) {
                bx = 20;
            }
            if (by <= 20) {
                by = 20;
            }
            // Stored as a negative of points plus multiplier; for example, 30 at ×2 is stored as
            // -32, which drawPopups shows as 30x2.
            addPopup(-(added + comboCount), bx, by);
        }
        // Banks any chain released earlier, then makes this chain's total pending and reopens the
        // counter at 44.
        bankBonus();
        bonusPending = score;
        popupOffset = 44;
    }

    public final void resetCombo() {
        score = 0;
        comboCount = 0;
    }

    /**
     * Loops animFrame from 0 to 7 while actions 3 to 8 play.
     */
    public final void advanceFrame() {
        if (currentAction >= 3) {
            if (currentAction <= 7) {
                animFrame++;
                if (animFrame == 8) {
                    animFrame = 0;
                }
            }
        }
        if (currentAction == 8) {
            animFrame++;
            if (animFrame == 8) {
                animFrame = 0;
            }
        }
    }

    /**
     * Ends the current action. It steps the pose once more unless it is at 0 or 4, moves the UP
     * trick up a stage if UP was queued, and otherwise scores the action and starts the queued
     * one.
     */
    public final void finishAction() {
        actionFrame = 0;
        if (currentAction >= 3 && currentAction <= 7) {
            if (animFrame != 0 && animFrame != 4) {
                animFrame++;
            }
            if (animFrame == 8) {
                animFrame = 0;
            }
        }
        if (currentAction == 8) {
            if (animFrame != 0 && animFrame != 4) {
                animFrame++;
            }
            if (animFrame == 8) {
                animFrame = 0;
            }
        }
        // Stages keep the frame timeline: each is 4 frames longer, so stage 4 starting at frame 4
        // has 4 frames left, and likewise for 5 and 6. Only the stage finally reached scores.
        if (currentAction == 3 && pendingAction == 3) {
            setAction(4);
            actionFrame = 4;
            pendingAction = 0;
            return;
        } else if (currentAction == 4 && pendingAction == 3) {
            setAction(5);
            actionFrame = 8;
            pendingAction = 0;
            return;
        } else if (currentAction == 5 && pendingAction == 3) {
            setAction(6);
            actionFrame = 12;
            pendingAction = 0;
            return;
        } else {
            if (currentAction != 11) {
                triggerAction(currentAction);
            }
            // A finished fall costs a life unless the level is won, and queues the launch pose
            // again while lives remain.
            if (currentAction == 2) {
                if (!won) {
                    lives--;
                }
                if (lives > 0) {
                    pendingAction = 1;
                }
            }
            // With nothing queued this returns to action 0.
            setAction(pendingAction);
            pendingAction = 0;
        }
    }

    /**
     * Ages each live popup by one tick and clears it at 0. Number popups rise 2 pixels per tick
     * unless slot 0 shows label 60; over their 15 ticks they rise 30 pixels.
     */
    public final void updatePopups() {
        int idx = 0;
        boolean rising;
        boolean firstSlot;
        rising = popups[0] != 60;
        while (idx < popups.length) {
            firstSlot = idx == 0;
            if (popups[idx] != 0) {
                if (popups[idx] < 0) {
                    if (rising) {
                        popups[idx + 2] -= 2;
                    }
                }
                popups[idx + 3]--;
                if (popups[idx + 3] <= 0) {
                    popups[idx] = 0;
                    // comboActive ends when slot 0's label expires.
                    if (comboActive) {
                        if (firstSlot) {
                            comboActive = false;
                        }
                    }
                }
            }
            idx += 4;
        }
    }

    /**
     * Labels (positive values) draw in screen coordinates, while number popups are shifted by
     * camX.
     */
    public final void drawPopups(Graphics g, int camX) {
        int i = 0;
        while (i < popups.length) {
            if (popups[i] != 0) {
                if (popups[i] > 0) {
                    // The caller's font is restored afterwards.
                    Font font = g.getFont();
                    g.setFont(labelFont);
                    boolean crash = popups[i] == 60;
                    int color = crash ? 16561223 : 6618189;
                    GameResources.drawStringAligned(g, getString(popups[i]), popups[i + 1], popups[i + 2],
                            Graphics.HCENTER | Graphics.TOP, color, 0);
                    g.setFont(font);
                } else {
                    // Splits the stored value into points and multiplier: 32 gives "30x2", and 11
                    // gives "10".
                    int val = -popups[i];
                    int mult = val % 10;
                    String label = "" + (val - mult);
                    if (mult > 1) {
                        label = label + "x" + mult;
                    }
                    GameResources.drawNumber(g, label, popups[i + 1] - camX,
                            popups[i + 2], Graphics.HCENTER | Graphics.TOP, false, 1);
                }
            }
            i += 4;
        }
    }

    /**
     * Positive values (string ids) always take slot 0, replacing whatever is there. Negative
     * values take the first free slot and are dropped when all ten are busy. A value of 0 is never
     * stored.
     */
    public final void addPopup(int value, int x, int y) {
        int i = 0;
        while (i < popups.length) {
            if (!(value > 0 && i == 0) && !(value < 0 && popups[i] == 0)) {
                i += 4;
                continue;
            }
            popups[i] = value;
            popups[i + 1] = x;
            popups[i + 2] = y;
            // Life of 15 ticks.
            popups[i + 3] = 15;
            break;
        }
    }

    /**
     * Runs after updatePhysics in each tick.
     */
    public final void tickAction() {
        GameResources.decrementTimers();
        if (cooldown == 0) {
            if (currentAction == 11) {
                // At frame 2 of action 11 this undoes the tick's physics step and freezes play.
                // With cooldown 5, updatePhysics skips the next 4 ticks, and the frame holds for
                // this tick and the next 3.
                if (actionFrame == 2) {
                    angle = savedAngle;
                    power = savedPower;
                    cooldown = 5;
                }
            }
            // Frame 4 of a fall freezes in the same way, skipping 6 physics ticks.
            if (currentAction == 2) {
                if (actionFrame == 4) {
                    cooldown = 7;
                }
            }
        }
        if (cooldown < 2) {
            actionFrame++;
            // Action 0 has 0 frames, so it finishes every tick; this is how a queued trick starts
            // on the next tick.
            if (actionFrame >= actionTable[currentAction][0]) {
                finishAction();
            } else {
                advanceFrame();
            }
        }
        if (cooldown > 0) {
            cooldown--;
        }
    }

    public final void updateGame() {
        // A pause request is consumed even on the end screens but only leaves the level while play
        // is running.
        if (GameCanvas.pauseRequested && !lost && !won) {
            GameCanvas.pauseRequested = false;
            pendingKey = 0;
            nextState = 3;
            return;
        }
        GameCanvas.pauseRequested = false;
        if (pendingKey == -7 && !lost && !won) {
            pendingKey = 0;
            nextState = 3;
            return;
        }
        if (timeLeft <= 0 && !lost && !won) {
            // The chain counts at time-out only if it was released (popupOffset below 44). At
            // level 8 the result is always a loss, and drawScene then shows string 47 instead of
            // 31.
            int total = bankedScore + (bonusPending > 0 && popupOffset < 44 ? bonusPending : 0);
            if (total >= scoreTarget() && level < 8) {
                win();
            } else {
                lose();
            }
        } else {
            // Order matters: tickAction relies on the angle and power saved by updatePhysics in
            // the same tick.
            handleInput();
            updatePhysics();
            tickAction();
            updatePopups();
            if (!lost && !won) {
                timeLeft--;
            }
        }
        // Checked every tick, so a fall that uses the last life ends the level at once.
        if (lives <= 0) {
            lose();
        }
    }

    /**
     * Points needed at time-out, by level: 100, 1000, 5000, 10000, 15000, 20000 and 30000 for
     * levels 0 to 6, and 40000 for any other level.
     */
    public static int scoreTarget() {
        int target = 40000;
        switch (level) {
            case 0:
                target = 100;
                break;
            case 1:
                target = 1000;
                break;
            case 2:
                target = 5000;
                break;
            case 3:
                target = 10000;
                break;
            case 4:
                target = 15000;
                break;
            case 5:
                target = 20000;
                break;
            case 6:
                target = 30000;
                break;
        }
        return target;
    }

    public final void drawScene(Graphics g) {
        // Rider's top-left in a 160-wide layout. camOffX fits that layout to the screen width, and
        // offsetY scrolls the view down when the rider goes above y 10.
        int camX = 80 + angle - 16;
        int camY = groundY - (32 + power + 5);
        int camOffX = 0;
        int offsetY = 0;
        boolean offY;
        boolean flip;
        int i;
        boolean alt;

        // Narrow screens pan with the rider: width 128 at angle 59 gives halfDiff 13 and camOffX
        // 16 + 13 + 6 = 35. Wide screens centre the layout; for example, width 176 gives 0.
        if (screenWidth < 160) {
            int halfDiff = (160 - screenWidth) * abs(angle) / 140;
            if (angle > 0) {
                camOffX = (160 - screenWidth) / 2 + halfDiff + 6;
            } else {
                camOffX = (160 - screenWidth) / 2 - halfDiff + 6;
            }
        } else if (screenWidth > 160) {
            camOffX = -(screenWidth - 160) / 2 + 8;
        }
        if (camY < 10) {
            offsetY = 10 - camY;
        }
        int riderY = camY + offsetY;
        g.setColor(11657969);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // The backdrop moves at two thirds of camOffX.
        int bgX = 2 * camOffX / 3;
        int bgY = -offsetY + 28;
        // Levels 0 to 2 draw the full backdrop, 3 to 5 its first twelve rectangles plus the
        // foreground, and 6 and up the uiRects scene.
        if (level < 3) {
            drawBackground(g, bgX, bgY, false);
        } else if (level < 6) {
            drawBackground(g, bgX, bgY, true);
            drawForeground(g, bgX, bgY);
        } else {
            drawUi(g, camOffX, bgY);
        }
        GameResources.drawSprites(g, camOffX, -offsetY);
        GameResources.drawFrame(g, 76, -camOffX, screenHeight + offsetY, Graphics.LEFT | Graphics.BOTTOM, false, false);
        offY = false;
        flip = false;
        int riderFrame;
        // Most poses have a second frame set further on, 38 frames later for trick poses and 46
        // later for rolling poses. Which set is used depends on the direction of travel or, for
        // side tricks, on the side of the track.
        if (!isAirborne()) {
            if (currentAction == 1) {
                if (angularSpeed < 0) {
                    flip = true;
                }
                riderFrame = flip ? 56 + actionFrame : 18 + actionFrame;
            } else if (currentAction == 2) {
                if (angularSpeed > 0) {
                    flip = true;
                }
                riderFrame = flip ? 62 + actionFrame : 24 + actionFrame;
            } else if (currentAction == 11) {
                // actionFrame 0 to 4 maps to 0, 1, 2, 1, 0, playing the pose forward and then
                // back.
                i = actionFrame;
                if (i > 2) {
                    i = 4 - i;
                }
                if (angle < -20) {
                    riderFrame = 35 + i;
                } else if (angle > 20) {
                    riderFrame = 73 + i;
                    offY = true;
                } else if (angularSpeed >= 0) {
                    riderFrame = 35 + i;
                } else {
                    riderFrame = 73 + i;
                    offY = true;
                }
            } else {
                // Rolling pose from five angle bands, with the band order reversed when
                // angularSpeed is negative; animFrame 4 selects the alternate five frames.
                alt = animFrame == 4;
                if (angularSpeed > 0) {
                    if (angle < -50) {
                        riderFrame = 0 + (alt ? 5 : 0);
                    } else if (angle < -30) {
                        riderFrame = 1 + (alt ? 5 : 0);
                    } else if (angle <= 30) {
                        riderFrame = 2 + (alt ? 5 : 0);
                    } else if (angle <= 50) {
                        riderFrame = 3 + (alt ? 5 : 0);
                    } else {
                        riderFrame = 4 + (alt ? 5 : 0);
                    }
                } else if (angularSpeed < 0) {
                    if (angle < -50) {
                        riderFrame = 4 + (alt ? 5 : 0);
                    } else if (angle < -30) {
                        riderFrame = 3 + (alt ? 5 : 0);
                    } else if (angle <= 30) {
                        riderFrame = 2 + (alt ? 5 : 0);
                    } else if (angle <= 50) {
                        riderFrame = 1 + (alt ? 5 : 0);
                    } else {
                        riderFrame = 0 + (alt ? 5 : 0);
                    }
                    riderFrame += 46;
                    offY = true;
                } else {
                    riderFrame = 2 + (alt ? 5 : 0);
                }
            }
        } else if (currentAction == 1) {
            riderFrame = 18 + actionFrame;
        } else if (currentAction == 9) {
            if (angle < -20) {
                riderFrame = 30 + actionFrame;
            } else if (angle > 20) {
                riderFrame = 68 + actionFrame;
                offY = true;
            } else if (angularSpeed >= 0) {
                riderFrame = 30 + actionFrame;
            } else {
                riderFrame = 68 + actionFrame;
                offY = true;
            }
        } else if (currentAction == 11) {
            i = actionFrame;
            if (i > 2) {
                i = 4 - i;
            }
            if (angle < -20) {
                riderFrame = 35 + i;
            } else if (angle > 20) {
                riderFrame = 73 + i;
                offY = true;
            } else if (angularSpeed >= 0) {
                riderFrame = 35 + i;
            } else {
                riderFrame = 73 + i;
                offY = true;
            }
        } else if (currentAction == 10) {
            // Frames 0, 1 and 2 map to 0, 1 and 0.
            i = actionFrame;
            if (i > 1) {
                i = 2 - i;
            }
            int extra = animFrame == 4 ? 2 : 0;
            if (angle < -20) {
                riderFrame = 20 + extra + i;
            } else if (angle > 20) {
                riderFrame = 58 + extra + i;
                offY = true;
            } else if (angularSpeed >= 0) {
                riderFrame = 20 + extra + i;
            } else {
                riderFrame = 58 + extra + i;
                offY = true;
            }
        } else if (currentAction == 0) {
            alt = animFrame == 4;
            if (angularSpeed >= 0) {
                riderFrame = 2 + (alt ? 5 : 0);
            } else {
                riderFrame = 46 + (alt ? 5 : 0) + 2;
                offY = true;
            }
        } else if (currentAction == 8) {
            riderFrame = 38 + animFrame;
        } else {
            riderFrame = 10 + animFrame;
        }

        // Raised 2 pixels when standing still.
        GameResources.drawFrame(g, riderFrame, camX - camOffX,
                riderY - (angularSpeed == 0 ? 2 : 0) - 6, Graphics.LEFT | Graphics.TOP, false, true);
        GameResources.drawLeadSprite(g, camOffX, -offsetY);
        offY = false;
        // popupOffset stays at 44 until releaseBonus moves it to 43. It then drops 5 per frame down
        // to 8 (43, 38, ... 8). After that the pending total is banked half per frame, or all at
        // once when it is 5 or less: 20, 10, 5, 0.
        if (bonusPending > 0) {
            if (popupOffset > 8) {
                if (popupOffset != 44) {
                    popupOffset -= 5;
                }
                if (popupOffset < 8) {
                    popupOffset = 8;
                }
                if (!offY) {
                    drawNumber(g, screenWidth / 2, popupOffset, popupOffset == 44, Graphics.HCENTER | Graphics.VCENTER,
                            bonusPending > 1 ? bonusPending : 0, 1);
                }
            } else {
                int amount = bonusPending > 5 ? bonusPending / 2 : bonusPending;
                bankedScore += amount;
                bonusPending -= amount;
                offY = true;
            }
        }
        // offY is set on frames where part of the chain was banked.
        drawNumber(g, screenWidth / 2, 8, offY, Graphics.HCENTER | Graphics.VCENTER, bankedScore, 0);
        drawTime(g, timeLeft, 2, 8, Graphics.LEFT | Graphics.VCENTER);
        drawLives(g, screenWidth - 2, 8, Graphics.RIGHT | Graphics.VCENTER);
        if (timeLeft > 0) {
            drawPopups(g, camOffX);
        }
        // Result text is string 51 on a win, 47 on a loss at level 8 and 31 otherwise, centred
        // above the ground sprite in green for a win and red for a loss.
        if (lost || won) {
            g.setFont(bodyFont);
            GameResources.drawStringAligned(g,
                    getString(won ? 51 : (level == 8 ? 47 : 31)),
                    screenWidth / 2,
                    (groundY - GameResources.getFrameHeight(76)) / 2,
                    Graphics.HCENTER | Graphics.TOP, lost ? 16711680 : 65280, 0);
        }
    }

    /**
     * Shows lives beyond the current one: nothing at 1, one icon at 2, and from 3 the icon plus a
     * count. For example, 4 lives draws "3x" 4 pixels left of the icon; the loop runs once.
     */
    public final void drawLives(Graphics g, int x, int y, int anchor) {
        if (lives > 1) {
            int w = GameResources.getFrameWidth(146);
            int totalW = x - w;
            int i = 1;
            while (i > 0) {
                GameResources.drawFrame(g, 146, totalW, y - 6, Graphics.LEFT | Graphics.TOP, false, false);
                if (i != 1) {
                    totalW -= 3 * w / 4;
                }
                i--;
            }
            if (lives > 2) {
                totalW -= 4;
                GameResources.drawNumber(g, (lives - 1) + "x",
                        totalW, y, anchor, false, 2);
            }
        }
    }

    /**
     * Shows ticks divided by ten as MM:SS, capped at 02:00 from 1200 upward; 1 to 9 shows 00:01,
     * and for example 745 shows 01:14. Below 60 ticks font 1 is used.
     */
    public final void drawTime(Graphics g, int ticks, int x, int y, int anchor) {
        String text = "";
        int t = ticks / 10;
        if (ticks < 0) {
            text = "00:00";
        } else if (ticks >= 1200) {
            text = "02:00";
        } else if (ticks < 10 && ticks > 0) {
            text = "00:01";
        } else {
            text = "0" + t / 60 + ":";
            int sec = t % 60;
            if (sec < 10) {
                text = text + "0" + sec;
            } else {
                text = text + sec;
            }
        }
        GameResources.drawNumber(g, text, x, y, anchor, false, ticks < 60 ? 1 : 2);
    }

    public final void drawNumber(Graphics g, int x, int y, boolean alt, int anchor, int value, int fontId) {
        GameResources.drawNumber(g, "" + value, x, y, anchor, alt, fontId);
    }

    /**
     * Mode 4 starts from level 0 with fresh lives and score; otherwise startLevel keeps the level
     * and adds a life.
     */
    public final void restartGame() {
        startLevel(gameMode == 4);
    }

    /**
     * Runs once per level and banks the chain only if it was already released.
     */
    public final void win() {
        if (!won) {
            bankBonus();
            won = true;
            setSoftKeys(pauseCmd, null);
        }
    }

    public final void lose() {
        if (!lost) {
            bankBonus();
            lost = true;
            setSoftKeys(pauseCmd, null);
        }
    }

    /**
     * The pending chain is cleared either way, so a chain not yet released (popupOffset still 44)
     * is dropped.
     */
    public static void bankBonus() {
        if (bonusPending > 0 && popupOffset < 44) {
            bankedScore += bonusPending;
        }
        bonusPending = 0;
    }

    /**
     * Builds the three scenery tables once, then starts play for modes 4 and 5 and puts the menu
     * command on the right soft key.
     */
    public void loadLayouts() {
        if (bgRects == null) {
            bgRects = new int[][]{{0, 192, 76, 320}, {84, 331, 121, 181}, {103, 303, 52, 28},
                    {205, 448, 99, 64}, {303, 406, 23, 106}, {326, 307, 83, 205},
                    {409, 400, 16, 112}, {425, 212, 87, 300}, {476, 207, 17, 5},
                    {381, 303, 10, 4}, {364, 273, 1, 35}, {388, 292, 1, 12},
                    {0, 347, 162, 165}, {0, 341, 108, 6}, {46, 336, 29, 5},
                    {57, 284, 1, 52}, {162, 478, 34, 34}, {196, 472, 37, 40},
                    {233, 500, 65, 12}, {298, 436, 45, 76}, {343, 472, 9, 40},
                    {352, 357, 111, 155}, {379, 353, 14, 4}, {8, 375, 12, 24},
                    {41, 375, 12, 24}, {8, 451, 12, 24}, {102, 412, 12, 24},
                    {70, 451, 12, 24}, {127, 375, 12, 24}};
            for (int i = 0; i < bgRects.length; i++) {
                for (int j = 0; j < 4; j++) {
                    // Scales from 512 to 128 units, adding 1 to width and height; for example,
                    // {84, 331, 121, 181} becomes {21, 82, 31, 46}.
                    bgRects[i][j] = 128 * bgRects[i][j] / 512 + (j > 1 ? 1 : 0);
                }
            }
        }
        if (fgRects == null) {
            fgRects = new int[][]{{68, 204, 150, 1404729}, {82, 338, 44, 110, 8479294}, {85, 448, 39, 64, 8479294},
                    {126, 397, 5, 29, 8479294}, {131, 388, 4, 14, 8479294}, {135, 338, 3, 57, 8479294},
                    {92, 368, 9, 115, 10781016}, {115, 402, 6, 42, 10781016}, {112, 358, 5, 40, 5782300},
                    {138, 338, 4, 59, 5782300}, {130, 402, 6, 25, 5782300}, {124, 426, 8, 86, 5782300},
                    {117, 463, 7, 49, 5782300}, {99, 503, 18, 9, 5782300}, {63, 125, 150, 3384407},
                    {5, 212, 150, 3384407}, {81, 241, 100, 3384407}, {123, 225, 100, 3384407},
                    {83, 132, 100, 5820286}, {19, 223, 100, 5820286}, {104, 163, 100, 1404729},
                    {111, 220, 100, 1404729}, {42, 251, 100, 1404729}, {89, 134, 120, 3384407},
                    {22, 229, 120, 3384407}, {96, 194, 100, 3384407}, {297, 421, 193, 2, 16777215},
                    {293, 425, 2, 82, 16777215}, {295, 423, 197, 87, 16777215}, {492, 425, 2, 48, 13355979},
                    {300, 433, 191, 3, 13355979}, {297, 508, 193, 4, 13355979}, {298, 431, 191, 2, 8947848},
                    {492, 473, 2, 34, 8947848}, {490, 504, 2, 6, 8947848}, {307, 510, 183, 2, 8947848},
                    {301, 487, 186, 3, 255}, {301, 495, 186, 3, 255}, {301, 503, 186, 3, 255},
                    {298, 491, 192, 3, 16711680}, {298, 499, 192, 3, 16711680}, {301, 437, 42, 45, 8232863},
                    {347, 437, 96, 45, 8232863}, {446, 437, 41, 45, 8232863}, {305, 456, 10, 17, 6127744},
                    {332, 464, 10, 9, 6127744}, {302, 473, 40, 8, 6127744}, {357, 459, 4, 7, 6127744},
                    {366, 459, 5, 7, 6127744}, {354, 466, 26, 8, 6127744}, {413, 452, 26, 22, 6127744},
                    {352, 474, 90, 6, 6127744}, {451, 465, 12, 5, 6127744}, {476, 446, 9, 24, 6127744},
                    {448, 470, 37, 9, 6127744}};
            for (int i = 0; i < fgRects.length; i++) {
                if (i >= 26) {
                    // Entries from 26 on are moved 45 left and 10 up before scaling.
                    fgRects[i][0] -= 45;
                    fgRects[i][1] -= 10;
                }
                // Rectangles scale four values; circles (x, y, diameter, color) scale only three.
                if (i >= 1 && (i <= 13 || i >= 26)) {
                    for (int j = 0; j < 4; j++) {
                        fgRects[i][j] = 128 * fgRects[i][j] / 512 + (j > 1 ? 1 : 0);
                    }
                } else {
                    for (int j = 0; j < 3; j++) {
                        fgRects[i][j] = 128 * fgRects[i][j] / 512;
                    }
                }
            }
        }
        if (uiRects == null) {
            uiRects = new int[][]{{115, 342, 30, 11, 16777215}, {175, 342, 30, 11, 16777215}, {235, 342, 30, 11, 16777215},
                    {295, 342, 30, 11, 16777215}, {355, 342, 30, 11, 16777215}, {80, 350, 341, 162, 14079702},
                    {91, 353, 319, 159, 11513775}, {93, 358, 315, 143, 1601134}, {93, 369, 315, 2, 2988441},
                    {93, 391, 315, 2, 2988441}, {93, 413, 315, 2, 2988441}, {93, 435, 315, 2, 2988441},
                    {93, 457, 315, 2, 2988441}, {93, 479, 315, 2, 2988441}, {93, 501, 315, 4, 2988441},
                    {93, 505, 315, 4, 0}, {228, 377, 45, 132, 11513775}, {228, 371, 45, 2, 2988441},
                    {228, 373, 45, 3, 0}, {229, 391, 43, 7, 8553090}, {229, 413, 43, 7, 8553090},
                    {229, 435, 43, 7, 8553090}, {229, 457, 43, 7, 8553090}, {229, 479, 43, 7, 8553090},
                    {229, 501, 43, 7, 8553090}, {85, 342, 331, 188, 16777215}};
            // Shift that centres rect 5 across 176 units: its x scales to 20 and its width to 85,
            // so xShift is 20 - 45 = -25 and every x moves 25 to the right.
            int xShift = 128 * uiRects[5][0] / 512 - (176 - 128 * uiRects[5][2] / 512) / 2;
            for (int i = 0; i < uiRects.length; i++) {
                for (int j = 0; j < 4; j++) {
                    uiRects[i][j] = 128 * uiRects[i][j] / 512 + (j > 1 ? 1 : 0);
                    if (j == 0) {
                        uiRects[i][j] -= xShift;
                    }
                }
            }
        }
        // Modes 4 and 5 start a level straight away after releasing the music.
        if (gameMode == 4 || gameMode == 5) {
            GameResources.releaseMusic();
            restartGame();
        }
        keyPressed = 0;
        setSoftKeys(null, menuCmd);
    }

    /**
     * Clears the end flags, chain and popups and places the rider standing beyond the left lip. A
     * new game sets 4 lives, score 0 and level 0; otherwise the level keeps its number and lives
     * grows by one. The closing launch drops the rider in from the lip.
     */
    public final void startLevel(boolean newGame) {
        lost = false;
        won = false;
        comboActive = false;
        bonusPending = 0;
        resetCombo();
        resetState();
        setAction(0);
        for (int i = 0; i < popups.length; i += 4) {
            popups[i] = 0;
        }
        if (newGame) {
            lives = 4;
            bankedScore = 0;
            level = 0;
        } else {
            lives++;
        }
        // 1210 ticks, which drawTime shows as 02:00 until the count falls below 1200.
        timeLeft = 1210;
        GameResources.initSprites(level);
        launch();
    }

    /**
     * Offsets are halved for parallax. Rectangles 0 to 11 share one color, 12 to 22 use another at
     * about three quarters of the offset, and 23 onward a third color. With deepBg set, drawing
     * stops before rectangle 12.
     */
    public final void drawBackground(Graphics g, int camX, int camY, boolean deepBg) {
        if (bgRects != null) {
            int x = camX / 2;
            int y = camY / 2;
            for (int i = 0; i < bgRects.length; i++) {
                if (i == 0) {
                    g.setColor(9613271);
                } else if (i != 12) {
                    if (i == 23) {
                        g.setColor(12632256);
                    }
                } else {
                    if (deepBg) {
                        break;
                    }
                    x = 3 * x / 2;
                    y = 3 * y / 2;
                    g.setColor(9474970);
                }
                g.fillRect(bgRects[i][0] - x, bgRects[i][1] - y, bgRects[i][2], bgRects[i][3]);
            }
        }
    }

    /**
     * Only entries 26 onward pass the filter; each is drawn as a filled rectangle in the color
     * held in its last value, and its vertical offset is scaled back up by 4/3 to about camY.
     */
    public final void drawForeground(Graphics g, int camX, int camY) {
        if (fgRects != null) {
            int y = 3 * camY / 4;
            int x = 3 * camX / 4;
            for (int i = 0; i < fgRects.length; i++) {
                if (i == 26) {
                    y = 4 * y / 3;
                }
                if (i >= 26) {
                    g.setColor(fgRects[i][fgRects[i].length - 1]);
                    if (i >= 1 && (i <= 13 || i >= 26)) {
                        g.fillRect(fgRects[i][0] - x, fgRects[i][1] - y, fgRects[i][2], fgRects[i][3]);
                    } else {
                        g.fillArc(fgRects[i][0] - x, fgRects[i][1] - y, fgRects[i][2], fgRects[i][2], 0, 360);
                    }
                }
            }
        }
    }

    /**
     * Uses the offsets unscaled: rectangles 5 to 24 are filled and the rest outlined, each in the
     * color held in its last value.
     */
    public final void drawUi(Graphics g, int camX, int camY) {
        if (uiRects != null) {
            int y = camY;
            int x = camX;
            for (int i = 0; i < uiRects.length; i++) {
                g.setColor(uiRects[i][uiRects[i].length - 1]);
                if (i >= 5 && i <= 24) {
                    g.fillRect(uiRects[i][0] - x, uiRects[i][1] - y, uiRects[i][2], uiRects[i][3]);
                } else {
                    g.drawRect(uiRects[i][0] - x, uiRects[i][1] - y, uiRects[i][2], uiRects[i][3]);
                }
            }
        }
    }

    public PlayScreen(int variant) {
        this();
    }
}
