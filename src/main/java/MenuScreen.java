import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Menu, splash, text and highscore screens.
 */
public class MenuScreen extends GameCanvas {

    public static String savedName = "";
    public static int savedScore   = 0;
    public static int returnState  = 0;

    public static int fadeCounter = 0x2e;  // loading progress countdown
    public static int[][][] activeItems;     // current view = menuItems / optionsMenuItems / mainMenuItems
    public static int[][][] menuItems;
    public static final int[][][] mainMenuItems = {
        {{28,6},{0,-51},{0,-52},{18,11},{27,23}},
        {{20,0},{19,0}},
        {{22,1},{23,1}},
    };
    public static final int[][][] optionsMenuItems = {
        {{25,7},{26,27},{27,-1}},
        {{27,20},{2,100}},
    };
    public static int menuPage;
    public static int menuCursor;
    public static int menuScroll;
    public static int animTimer;
    public static int cursorX;
    public static int cursorY;
    public static boolean isMainMenu;
    public static int pendingPage;
    public static int prevPage;                    // return target for back nav
    public static boolean hasExtraEntries = false;

    public int lastCursorX;
    public int lastCursorY;

    // scrolling text screen
    public static Image logoImage = null;
    public static Player midiPlayer;
    public static String[] textLines;
    public static int textScroll;
    public static String screenTitle;

    // input
    public static long lastKeyTime;
    public static String nameInput;
    public static String defaultName;

    // score list
    public static int highlightRank = -1;
    public static String[] rankNames;
    public static String[] rankScores;
    public static String[] rankNumbers;
    public static String rankTitle;

    // background loader
    public LoaderTask loader = null;

    public final void enterState() {
        switch (state) {
        case 0:
        case 1:
        case 2:
            enterSplash();
            break;

        case 3:
        case 7:
        case 28:
            enterMenu();
            break;

        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 15:
        case 16:
        case 17:
        case 22:
        case 23:
        case 25:
        case 26:
        case 27:
        case 29:
            enterText();
            break;

        case 13:
            enterTitle();
            break;

        case 14:
            enterMessage();
            break;

        case 18:
        case 19:
            enterRankList();
            break;

        case 21:
            enterHighScore();
            break;

        case 24:
            enterHelp();
            break;

        case 30:
            loadResources();
            break;
        }
    }

    public final void updateState() {
        switch (state) {
        case 0:
        case 1:
        case 2:
            updateSplash();
            break;

        case 3:
        case 7:
        case 28:
            updateMenu();
            break;

        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 15:
        case 16:
        case 17:
        case 22:
        case 23:
        case 25:
        case 26:
        case 27:
        case 29:
            updateTextLines();
            break;

        case 13:
            updateNameEntry();
            break;

        case 14:
        case 21:
            updateEntry();
            break;

        case 18:
        case 19:
            updateRankList();
            break;

        case 24:
            updateLoading();
            break;

        case 30:
            updateText();
            break;
        }
    }

    public final void paintState(Graphics g) {
        switch (state) {
        case 0:
        case 1:
        case 2:
            paintSplash(g);
            break;

        case 3:
        case 7:
        case 28:
            paintMenu(g);
            break;

        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 15:
        case 16:
        case 17:
        case 22:
        case 23:
        case 25:
        case 26:
        case 27:
        case 29:
            paintTextLines(g);
            break;

        case 13:
            paintNameEntry(g);
            break;

        case 14:
        case 21:
        case 24:
            paintTextLines(g);
            break;

        case 18:
        case 19:
            paintRankList(g);
            break;

        case 30:
            paintText(g);
            break;
        }
    }

    public final void enterSplash() {
        if (state == 2) {
            setCommands(null, cmdOk);
            return;
        }
        if (state == 0) {
            setCommands(cmdBack, cmdOk);
        }
    }

    public final void paintSplash(Graphics g) {
        g.setClip(0, 0, width, height);
        if (state == 2) {
            Gfx.clearFrame(g);

            // loading bar — image is small, so we fill in from tiles
            int barW = width - 30;
            // fadeCounter counts down from 46 (0x2e), so the bar grows from 10 px to barW + 10 as
            // loading proceeds. For example, with width 176, barW is 146 and at fadeCounter 23 the
            // fill is 23*146/46 + 10 = 83.
            int fillW = (46 - fadeCounter) * barW / 46 + 10;
            int barY = height - 15 - Gfx.textHeight(109);
            int barH = Gfx.tileWidth(110);
            int tileW = Gfx.tileWidth(110);

            Gfx.drawText(g, getString(57), 15, barY - 20, 20, 0xf87518, 0);
            // Clipping to fillW reveals only the filled part of the bar tiles. The second tile
            // overlaps the first by 10 px to cover wider bars.
            g.setClip(15, barY + 2, fillW, barH);
            if (fillW <= tileW) {
                Gfx.drawSprite(g, 110, 15, barY + 2, 20, false, false);
            } else {
                Gfx.drawSprite(g, 110, 15, barY + 2, 20, false, false);
                Gfx.drawSprite(g, 110, (15 + tileW) - 10, barY + 2, 20, false, false);
            }
            g.setClip(0, 0, width, height);
            // The end cap is drawn after the clip is reset, so it sits just past the fill edge
            // unclipped.
            Gfx.drawSprite(g, 109, 15 + fillW, barY + 2, 24, false, false);
        } else {
            g.setColor(0xffffff);
            g.fillRect(0, 0, width, height);
            Gfx.drawSprite(g, state == 0 ? 107 : 121, width / 2, height / 2, 3, false, false);
        }
    }

    public final void updateSplash() {
        if (nextState < 0) {
            if (state == 2) {
                if (keyAction == -4) {
                    nextState = 20;
                } else {
                    // preload five sprites per tick while the bar fills
                    for (int i = 0; i < 5; i++) {
                        if (fadeCounter >= 0) {
                            Gfx.textHeight(fadeCounter);
                        }
                        fadeCounter--;
                    }
                    if (fadeCounter < 0) {
                        nextState = 0;
                    }
                }
            } else if (state == 0) {
                // A select press or 20 ticks both skip the splash. The menu sprites are touched
                // first so they are ready before the menu state opens.
                if (keyAction == 8 || tick >= 20) {
                    Gfx.textHeight(104);
                    Gfx.textHeight(108);
                    Gfx.textHeight(106);
                    Gfx.textHeight(105);
                    nextState = 10;
                } else if (keyAction == -4) {
                    nextState = 20;
                }
            } else {
                if (tick >= 20) {
                    nextState = 0;
                }
            }
        }
    }

    /**
     * Pick between the 1-level and full menu sets, then (re)create the
     * unlocked-games sub-menu entries.
     */
    public final void buildMenuItems() {
        // Fewer than two unlocked entries gives the shorter page 2 without the {69,-6} item.
        boolean onePlayer = unlockCount < 2;
        boolean showContinue = false;

        int[][] targets = buildTargets();
        if (hasExtraEntries) {
            // Item encoding, as updateMenu reads it: [0] is a string id; [1] >= 0 is a target
            // state, 100 returns to page 0, <= -80 selects unlocked entry -80-n, -51..-79 cycles a
            // toggle on page -50-n, and any other negative value opens page -n. The unlocked
            // targets always form page 6, the last one.
            menuItems = new int[][][]{{{14,9},{musicOn?16:30,musicOn?-1:0x13},{showContinue?24:15,showContinue?12:-2},{18,11},{17,30},{27,-3}},{{30,19},{33,21}},(onePlayer ?new int[][]{{0,-54},{0,-55},{24,12}}:new int[][]{{0,-54},{0,-55},{24,12},{69,-6}}),{{27,20},{2,100}},{{20,0},{19,0}},{{22,1},{23,1}},targets};
        } else {
            menuItems = new int[][][]{{{14,9},{musicOn?16:30,musicOn?-1:0x13},{showContinue?24:15,showContinue?12:-2},{18,11},{27,-3}},{{30,19},{33,21}},(onePlayer ?new int[][]{{0,-54},{0,-55},{24,12}}:new int[][]{{0,-54},{0,-55},{24,12},{69,-6}}),{{27,20},{2,100}},{{20,0},{19,0}},{{22,1},{23,1}},targets};
        }
    }

    public final int[][] buildTargets() {
        // unlockCount must equal the number of true flags in unlocked, or the array has null holes
        // or overflows.
        int[][] result = new int[unlockCount][2];
        int n = 0;
        for (int idx = 0; idx < unlocked.length; idx++) {
            if (unlocked[idx]) {
                // Each entry stores its own index as -80 - idx, which updateMenu turns back into
                // idx when it is selected.
                result[n] = new int[]{70 + idx, -80 - idx};
                n++;
            }
        }
        return result;
    }

    /**
     * Build the menu item list on first use and select the menu set for the
     * current state.
     */
    public final void enterMenu() {
        if (menuItems == null) {
            buildMenuItems();
        }

        if (state == 3) {
            isMainMenu = true;
            activeItems = mainMenuItems;
            pendingPage = 29;
        } else if (state == 28) {
            isMainMenu = false;
            activeItems = optionsMenuItems;
            pendingPage = -1;
        } else {
            isMainMenu = false;
            activeItems = menuItems;
            if (menuPage == 0) {
                pendingPage = -1;
            }
        }
        animTimer = 6;
        Thread.yield();
        setCommands(cmdStart, cmdSelect);
        inputLatch = 0;
        keyAction = 0;
        keyCode = 0;
    }

    public final void paintMenu(Graphics g) {
        Gfx.drawPanel(g);

        int titleStr = pendingPage;
        String title = getString(titleStr);
        // A null title draws the plain header sprite.
        if (title == null) {
            Gfx.drawSprite(g, 108, width / 2, 3, 17, false, false);
        } else {
            paintHeading(g, title, 3);
        }

        g.setFont(fontSmall);
        int rowH = fontHeight + 1;
        int bodyH = rowH * activeItems[menuPage].length;
        int itemCount = activeItems[menuPage].length;
        boolean scrolled = false;
        int drawStart = Gfx.textHeight(title == null ? 108 : 113) + 3;
        int armInset = Gfx.tileWidth(110);
        // On overflow, rows are stretched to fill the area exactly. For example, 70 px with 12 px
        // rows gives 5 rows of 14. The scroll is then kept so the cursor stays visible.
        if (bodyH > areaH - drawStart) {
            scrolled = true;
            itemCount = (areaH - drawStart) / rowH;
            rowH = (areaH - drawStart) / itemCount;
            bodyH = rowH * itemCount;
            if (menuCursor < menuScroll) {
                menuScroll = menuCursor;
            }
            if (menuCursor >= menuScroll + itemCount) {
                menuScroll = (menuCursor - itemCount) + 1;
            }
        } else {
            menuScroll = 0;
        }

        // vertically centre the block
        int centreSlack = areaH - drawStart - bodyH;
        int rowY = centreSlack >= 0 ? (centreSlack / 2) + drawStart : drawStart;
        if (scrolled) {
            if (menuScroll > 0) {
                Gfx.drawSprite(g, 111, (width - 1) - 12, drawStart + 1, 20, false, false);
            }
            if (menuScroll + itemCount < activeItems[menuPage].length) {
                Gfx.drawSprite(g, 112, (width - 1) - 12, areaH - 1, 36, false, false);
            }
        }

        // find landing position for selection slide
        int selY = 0;
        int selX = 0;
        for (int px = menuScroll; px < menuScroll + itemCount; px++) {
            int strId = activeItems[menuPage][px][0];
            String label = getString(strId);
            if (activeItems[menuPage][px][0] == 17 && GameData.screenTitle != null && GameData.screenTitle.length() > 0) {
                label = GameData.screenTitle;
            }
            // Toggle rows show the label of the option currently selected in saveData. The toggle
            // page's first entry [1] holds the saveData index, and each entry's row order is the
            // value.
            if (activeItems[menuPage][px][1] < -50 && activeItems[menuPage][px][1] > -80) {
                int idx = -50 - activeItems[menuPage][px][1];
                label = getString(activeItems[idx][saveData[activeItems[idx][0][1]]][0]);
            }
            int textW = (scrolled ? width - 4 : width) - fontSmall.stringWidth(label);
            int rowX = textW / 2;
            if (px == menuCursor) {
                // The highlight extends up to 10 px on each side of the label, less when the label
                // nearly fills the row.
                int highlightHalf = rowX >= 10 ? 10 : rowX > 0 ? rowX : 0;
                int barW = fontSmall.stringWidth(label) + 2 * highlightHalf;
                // animTimer runs from 9 down to 0. From 9 to 7 the cursor slides from its old spot
                // towards the new row; from 6 to 0 the bar and cursor grow to full width.
                if (animTimer <= 6) {
                    // expand the highlight bar to its full width
                    g.setClip(rowX - highlightHalf, (rowY + (rowH / 2)) + 2, barW * (6 - animTimer) / 6, armInset);
                    int armLen = Gfx.tileWidth(110);
                    if (barW <= armLen) {
                        Gfx.drawSprite(g, 110, rowX - highlightHalf, (rowY + (rowH / 2)) + 2, 20, false, false);
                    } else {
                        Gfx.drawSprite(g, 110, rowX - highlightHalf, (rowY + (rowH / 2)) + 2, 20, false, false);
                        Gfx.drawSprite(g, 110, ((rowX - highlightHalf) + armLen) - 10, (rowY + (rowH / 2)) + 2, 20, false, false);
                    }
                    g.setClip(0, 0, width, height);
                    // cursor slides to the right edge of the bar as it grows
                    int rightEdge = barW + 4;
                    selX = (rowX - highlightHalf) + rightEdge * (6 - animTimer) / 6;
                    selY = (rowY + (rowH / 2)) + 2;
                } else {
                    // move cursor from its previous spot towards the bar's left edge
                    selX = (rowX - highlightHalf) + (cursorX + highlightHalf - rowX) * (animTimer - 6) / 3;
                    selY = (rowY + (rowH / 2)) + 2 + (cursorY - rowY - (rowH / 2) - 2) * (animTimer - 6) / 3;
                }
                if (selX > width) {
                    selX = width;
                }
            }
            Gfx.drawText(g, label, rowX, rowY + ((rowH - fontHeight) / 2), 20, px == menuCursor ? 0xFFFF00 : 0xf7a592, 0);
            rowY += rowH;
        }

        Gfx.drawSprite(g, 109, selX, selY, 24, false, false);
        // The cursor position is stored only once the animation ends. A key press mid-animation
        // uses lastCursor instead, so the next slide starts where the cursor is drawn.
        if (animTimer == 0) {
            cursorX = selX;
            cursorY = selY;
        }
        lastCursorX = selX;
        lastCursorY = selY;
    }

    public final void updateMenu() {
        int rowInset = fontHeight;
        if (nextState < 0) {
            if (animTimer > 0) {
                animTimer--;
            }
            switch (keyAction) {
            case 1:  // up
                // animTimer has just been set non-zero, so the test is always true and the slide
                // always starts from the last drawn position.
                animTimer = 6;
                if (animTimer != 0) {
                    cursorX = lastCursorX;
                    cursorY = lastCursorY;
                }
                if (menuCursor > 0) {
                    menuCursor--;
                    break;
                }
                break;
            case 6:  // down
                animTimer = 6;
                if (animTimer != 0) {
                    cursorX = lastCursorX;
                    cursorY = lastCursorY;
                }
                if (menuCursor < activeItems[menuPage].length - 1) {
                    menuCursor++;
                    break;
                }
                break;
            case 8:  // select
                animTimer = 9;
                if (animTimer != 0) {
                    cursorX = lastCursorX;
                    cursorY = lastCursorY;
                }
                // Value 100 jumps back to page 0 with the cursor on its last entry.
                if (activeItems[menuPage][menuCursor][1] == 100) {
                    menuPage = 0;
                    menuCursor = activeItems[0].length - 1;
                    menuScroll = 0;
                    break;
                } else if (activeItems[menuPage][menuCursor][1] >= 0) {
                    nextState = activeItems[menuPage][menuCursor][1];
                    break;
                } else if (activeItems[menuPage][menuCursor][1] <= -80) {
                    animTimer = 0;
                    int idx = -80 - activeItems[menuPage][menuCursor][1];
                    // Writing and saving happen only when a different entry is chosen.
                    if (saveData[2] != (byte)idx) {
                        saveData[2] = (byte)idx;
                        applyOption(saveData[2]);
                        commitSave();
                        setCommands(cmdStart, cmdSelect);
                        break;
                    } else {
                        break;
                    }
                } else if (activeItems[menuPage][menuCursor][1] < -50) {
                    animTimer = 0;
                    int idx = -50 - activeItems[menuPage][menuCursor][1];
                    // Advances the option to the next value, wrapping at the number of rows on
                    // that toggle page. Option index 0 controls music, and index 1 plays a sound
                    // when it is turned to 0.
                    saveData[activeItems[idx][0][1]] = (byte)((saveData[activeItems[idx][0][1]] + 1) % activeItems[idx].length);
                    if (activeItems[idx][0][1] == 0) {
                        if (saveData[0] == 1) {
                            Gfx.playTrack(2);
                        } else {
                            Gfx.stopTrack();
                        }
                    }
                    if (activeItems[idx][0][1] == 1 && saveData[1] == 0) {
                        Gfx.playTrackAlt();
                    }
                    commitSave();
                    break;
                } else {
                    // Only one level of title is remembered, so a back press after nested submenus
                    // restores the title of the previous page only.
                    prevPage = pendingPage;
                    pendingPage = activeItems[menuPage][menuCursor][0];
                    // Submenu links store the page as a negative number, so -(-3) opens page 3.
                    menuPage = -activeItems[menuPage][menuCursor][1];
                    menuCursor = 0;
                    menuScroll = 0;
                    break;
                }
            case -4:  // back
                animTimer = 9;
                if (animTimer != 0) {
                    cursorX = lastCursorX;
                    cursorY = lastCursorY;
                }
                if (menuPage == 0) {
                    if (isMainMenu) {
                        nextState = 6;
                    } else {
                        // Back on page 0 of a non-main menu goes to the page linked by the last
                        // item of page 0.
                        menuPage = -activeItems[0][activeItems[0].length - 1][1];
                    }
                    menuCursor = 0;
                    menuScroll = 0;
                    pendingPage = activeItems[0][activeItems[0].length - 1][0];
                    break;
                } else {
                    // find the entry that leads to the current page
                    int childPage = 0;
                    int childIdx = 0;
                    // Scans all pages in order for the item that links to the current page and
                    // puts the cursor on it. If none matches, the page and cursor stay unchanged.
                    while (childPage < activeItems.length && childIdx < activeItems[childPage].length) {
                        if (activeItems[childPage][childIdx][1] == -menuPage) {
                            break;
                        }
                        childIdx++;
                        if (childIdx >= activeItems[childPage].length) {
                            childPage++;
                            childIdx = 0;
                        }
                    }
                    if (childPage < activeItems.length && childIdx < activeItems[childPage].length) {
                        menuPage = childPage;
                        menuCursor = childIdx;
                        menuScroll = 0;
                    }
                    pendingPage = prevPage;
                    break;
                }
            }
            if (menuCursor < menuScroll) {
                menuScroll = menuCursor;
            }
            int visibleRows = areaH / (rowInset + 3);
            if (menuScroll + visibleRows <= menuCursor) {
                // Set to two rows less than needed to show the cursor; paintMenu recalculates the
                // scroll each frame.
                menuScroll = (menuCursor - 1) - visibleRows;
            }
        }
        if (menuPage == 0 && (state == 7 || state == 28)) {
            pendingPage = -1;  // no header
        }
    }

    /**
     * Parse the info text into lines (and an image, if needed). If the first
     * wrap pushes too many lines off-screen, we fall back to scrolling.
     */
    public final void loadResources() {
        int lineTarget = lineSpacing;
        GameData.prepareMenu();
        screenTitle = GameData.screenTitle;
        // The first wrap uses the full width. A narrower rewrap follows only when the content
        // overflows, leaving 12 px for the scroll markers.
        textLines = Gfx.wrapText(GameData.textSource, fontText, (width - 0) - 4);

        int imgH = 0;
        try {
            if (GameData.logoBytes.length != 0) {
                logoImage = Image.createImage(GameData.logoBytes, 0, GameData.logoBytes.length);
                imgH = logoImage.getHeight();
            } else {
                logoImage = null;
            }
        } catch (Exception e) {
            // failed to decode image: no logo
            logoImage = null;
        }

        // start midi if enabled
        if (GameData.midiBytes.length != 0 && saveData != null && saveData[0] == 1) {
            // Any earlier player is released before a new one is created, so only one MIDI player
            // is held. This starts only when the music option saveData[0] is 1.
            Gfx.stopTrack();
            try {
                try {
                    if (midiPlayer != null) {
                        midiPlayer.close();
                    }
                } catch (Exception ex) {
                    // ignore
                }
                midiPlayer = Manager.createPlayer(new ByteArrayInputStream(GameData.midiBytes), "audio/midi");
                midiPlayer.start();
            } catch (Exception mex) {
                // failed to play midi
            }
        }

        // content too tall for the area below the title: rewrap narrower to
        // leave room for the scroll markers
        if (textLines.length * (lineTarget + 1) + imgH > areaH - (screenTitle != null ? Gfx.textHeight(0x71) + 6 : 0)) {
            textLines = Gfx.wrapText(GameData.textSource, fontText, ((width - 0) - 12) - 4);
        }
        textScroll = 0;

        if (GameData.softLabel != null) {
            cmdMenuKey = new Command(GameData.softLabel, 4, 0);
        }
        setCommands(GameData.softLabel != null ? cmdMenuKey : null, cmdSelect);
    }

    public final void paintText(Graphics g) {
        Gfx.drawPanel(g);

        g.setFont(fontText);
        int lineH = lineSpacing;
        int lineStep = lineH + 1;
        int logoH = 0;
        if (logoImage != null) {
            logoH = logoImage.getHeight();
        }
        boolean overflow = false;
        int pageRows = 0;
        int logoRows = 0;
        int topMargin = 0;

        // header
        if (screenTitle != null) {
            topMargin = Gfx.textHeight(0x71) + 6;
            paintHeading(g, screenTitle, 3);
            g.setClip(0, topMargin, width, areaH - topMargin);
        }

        // all text fits: centre it with the logo. otherwise scroll with the logo as leading rows.
        int startY;
        // The extra pixel on the centre slack rounds odd gaps down evenly.
        if (textLines.length * lineStep + logoH <= areaH - topMargin) {
            int cursor = (((areaH - topMargin) - textLines.length * lineStep) - logoH) + 1;
            cursor = (cursor / 2) + topMargin;
            if (logoImage != null) {
                int ix = (width - logoImage.getWidth()) / 2;
                g.drawImage(logoImage, ix, cursor, 20);
            }
            startY = cursor + (logoH + 1);
        } else {
            overflow = true;
            pageRows = (areaH - topMargin) / lineStep;
            lineStep = (areaH - topMargin) / pageRows;
            startY = ((areaH - topMargin) - ((pageRows - 1) * lineStep)) - lineH;
            startY = topMargin + (startY / 2);
            // The logo counts as whole scroll rows, rounded up. For example, a 30 px logo with 14
            // px rows takes 3 rows, so the first text line appears after scroll position 3.
            logoRows = (logoH + (lineStep - 1)) / lineStep;
            if (textScroll < logoRows && logoImage != null) {
                int ix = 2 + ((width - logoImage.getWidth() - 0) - 12 - 4) / 2;
                int y = startY - (textScroll * lineStep) + (logoRows * lineStep) / 2 - logoH / 2;
                g.drawImage(logoImage, ix, y, 20);
                startY += lineStep * (logoRows - textScroll);
            }
        }

        if (overflow) {
            if (textScroll > 0) {
                Gfx.drawSprite(g, 111, (width - 1) - 12, topMargin + 1, 20, false, false);
            }
            // The total scroll length includes the logo rows as well as the text lines.
            if (textScroll + pageRows < textLines.length + logoRows) {
                Gfx.drawSprite(g, 112, (width - 1) - 12, areaH - 1, 36, false, false);
            }
        }

        // the logo occupies the first logoRows scroll positions
        int scrollFrom = Math.max(0, textScroll - logoRows);
        g.setColor(0xffffff);
        while (scrollFrom < textLines.length && startY <= areaH - lineH) {
            String line = textLines[scrollFrom];
            int lineW = overflow ? (width - 4) - 12 : (width - 4);
            int ix = 2 + (lineW - fontText.stringWidth(line)) / 2;
            Gfx.drawString(g, line, ix, startY - 1, 20);
            startY += lineStep;
            scrollFrom++;
        }

        g.setClip(0, 0, width, height);
    }

    public final void updateText() {
        if (nextState < 0) {
            int lineH = lineSpacing;
            int logoH = 0;
            if (logoImage != null) {
                logoH = logoImage.getHeight();
            }
            switch (keyAction) {
            case 6:  // down: scroll
                int drawTop = 0;
                if (screenTitle != null) {
                    drawTop = Gfx.textHeight(0x71) + 6;
                }
                // These calculations must match paintText. Otherwise scrolling stops early or runs
                // past the end of the text.
                if (textLines.length * (lineH + 1) + logoH > areaH - drawTop) {
                    int visibleLines = (areaH - drawTop) / (lineH + 1);
                    int newRowH = (areaH - drawTop) / visibleLines;
                    int logoSkip = (logoH + (newRowH - 1)) / newRowH;
                    if (textScroll + visibleLines < textLines.length + logoSkip) {
                        textScroll += 1;
                    }
                }
                break;
            case 1:  // up: scroll
                if (textScroll > 0) {
                    textScroll--;
                }
                break;
            case -4:  // back
                stopMusic();
                nextState = 7;
                break;
            case 8:  // select: soft key action
                if (GameData.softLabel != null) {
                    GameData.onSoftKey();
                    break;
                }
            }
        }
    }

    public static void stopMusic() {
        try {
            if (midiPlayer != null) {
                midiPlayer.stop();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    public static String replaceToken(String s, String token, String val) {
        while (s.indexOf(token) >= 0) {
            int idx = s.indexOf(token);
            // Replaces every occurrence. If val contains the token, the loop never ends.
            String prefix = idx > 0 ? s.substring(0, idx) : "";
            String replaced = prefix + val;
            if (idx + token.length() < s.length()) {
                replaced = replaced + s.substring(idx + token.length());
            }
            s = replaced;
        }
        return s;
    }

    /**
     * Pick the title and body text for the current state; some states also
     * start music or reset data. Then wrap the text and set the commands.
     */
    public final void enterText() {
        int lineH = lineSpacing;
        int textId = 0;
        int titleId = -1;
        screenTitle = null;

        switch (state) {
        case 8:
            titleId = 50;
            if (level == 8) {
                textId = 43;
            } else {
                textId = 44;
            }
            break;
        case 9:
            level = 0;
            titleId = 14;
            textId = 44;
            break;
        case 10:
            titleId = 21;
            textId = 37;
            GameData.resetRanks();
            break;
        case 11:
            titleId = 18;
            textId = 34;
            break;
        case 12:
            titleId = 24;
            textId = 35;
            break;
        case 15:
            titleId = 36;
            textId = 40;
            break;
        case 16:
            if (level == 8) {
                Gfx.playTrack(4);
                titleId = 47;
            } else {
                Gfx.playTrack(1);
                titleId = 31;
            }
            if (findFreeRank() != -1) {
                textId = 53;
                break;
            } else {
                textId = 46;
                break;
            }
        case 17:
            Gfx.playTrack(3);
            titleId = 51;
            textId = 45;
            break;
        case 22:
            titleId = 52;
            textId = 55;
            break;
        case 23:
            titleId = 27;
            textId = 39;
            break;
        case 25:
            titleId = 87;
            textId = 86;
            break;
        case 26:
            titleId = 84;
            textId = 85;
            break;
        case 27:
            titleId = 81;
            textId = 80;
            break;
        }
        if (titleId != -1) {
            try {
                screenTitle = getString(titleId);
                if (titleId == 50) {
                    screenTitle = replaceToken(screenTitle, "<level>", "" + (level + 1));
                }
            } catch (Exception e) {
                screenTitle = null;
            }
        }

        String src;
        if (state == 16 && titleId == 47) {
            src = getString(48);
            src = src + "\n" + getString(textId);
        } else if (state == 29) {
            src = GameData.infoText;
        } else {
            src = getString(textId);
        }
        if (state == 12) {
            src = replaceToken(src, "<version>", "01.01.01");
        }
        if (state == 27) {
            src = replaceToken(src, "<price>", price);
        }
        if (state == 8 || state == 9) {
            src = replaceToken(src, "<score>", "" + getScore());
            src = replaceToken(src, "<time>", "2");
        }
        if (state == 17) {
            src = replaceToken(src, "<level>", "" + (level + 1));
            src = replaceToken(src, "<score>", "" + score);
        }
        if (state == 16) {
            src = replaceToken(src, "<score>", "" + score);
        }
        // Estimates characters per line from the width of 'i', so the count over-estimates the
        // text that fits on one page.
        int wrapCap = (width - 4) / fontText.charWidth('i');
        // rough over-estimate so we skip a first-pass wrap that's going to be thrown away
        boolean tooLong = src.length() > wrapCap * (areaH / (lineH + 1));
        if (!tooLong) {
            textLines = Gfx.wrapText(src, fontText, (width - 0) - 4);
        }
        // The narrow wrap is used when the text is too long or the full-width lines overflow the
        // area below the title. This leaves room for the scroll markers.
        if (tooLong || textLines.length * (lineH + 1) > areaH - (screenTitle != null ? Gfx.textHeight(0x71) + 6 : 0)) {
            textLines = Gfx.wrapText(src, fontText, ((width - 0) - 12) - 4);
        }
        textScroll = 0;

        switch (state) {
        case 8:
            setCommands(cmdPlay, null);
            break;
        case 9:
            setCommands(cmdPlay, cmdSelect);
            break;
        case 10:
        case 22:
        case 23:
            setCommands(cmdAlt, cmdName);
            break;
        case 11:
        case 12:
        case 15:
        case 16:
        case 25:
        case 26:
        case 29:
            setCommands(cmdNext, null);
            break;
        case 17:
            setCommands(cmdBack, null);
            break;
        case 27:
            setCommands(cmdBack, cmdSelect);
            break;
        }
    }

    public final void paintTextLines(Graphics g) {
        Gfx.drawPanel(g);
        g.setFont(fontText);
        int lineH = lineSpacing;
        int lineStep = lineH + 1;
        boolean scrolling = false;
        int pageH = 0;
        int topW = 0;
        int startY;
        if (screenTitle != null) {
            topW = Gfx.textHeight(0x71) + 6;
            paintHeading(g, screenTitle, 3);
        }
        if (textLines.length * lineStep <= areaH - topW) {
            // Centres the text vertically when all lines fit below the title.
            startY = (((areaH - topW) - (lineStep * textLines.length)) + 1) / 2;
            startY += topW;
        } else {
            scrolling = true;
            pageH = (areaH - topW) / lineStep;
            lineStep = (areaH - topW) / pageH;
            startY = ((areaH - topW) - (lineStep * (pageH - 1))) - lineH;
            startY = (startY / 2) + topW;
        }
        if (scrolling) {
            if (textScroll > 0) {
                Gfx.drawSprite(g, 111, (width - 1) - 12, topW + 1, 20, false, false);
            }
            if (textScroll + pageH < textLines.length) {
                Gfx.drawSprite(g, 112, (width - 1) - 12, areaH - 1, 36, false, false);
            }
        }
        int drawStart = textScroll;
        g.setColor(0xffffff);
        for (; drawStart < textLines.length && startY <= areaH - lineH; drawStart++) {
            String line = textLines[drawStart];
            int textW = scrolling ? (width - 4) - 12 : (width - 4);
            int sx = 2 + (textW / 2);
            Gfx.drawString(g, line, sx, startY - 1, 17);
            startY += lineStep;
        }
    }

    public final void updateTextLines() {
        int rowH = lineSpacing;
        if (nextState < 0) {
            switch (keyAction) {
            case 1:  // up: scroll
                if (textScroll > 0) {
                    textScroll--;
                }
                break;
            case 6:  // down: scroll
                int y = 0;
                if (screenTitle != null) {
                    y = Gfx.textHeight(0x71) + 6;
                }
                int step = (areaH - y) / (rowH + 1);
                // The limit uses the unstretched row count. paintTextLines stretches its rows, so
                // the two row counts can differ by one.
                if (textScroll + step < textLines.length) {
                    textScroll++;
                }
                break;
            case 8:  // select: continue, depending on the screen
                switch (state) {
                case 8:
                    nextState = 5;
                    break;
                case 9:
                    nextState = 4;
                    break;
                case 10:
                    // Music is turned on by confirming, and turned off by backing out below.
                    saveData[0] = 1;
                    commitSave();
                    Gfx.playTrack(0);
                    nextState = 7;
                    break;
                case 11:
                    if (isMainMenu) {
                        nextState = 3;
                    } else {
                        nextState = 7;
                    }
                    break;
                case 12:
                case 15:
                    nextState = 7;
                    break;
                case 16:
                    if (findFreeRank() != -1) {
                        nextState = 13;
                    } else {
                        nextState = 7;
                    }
                    break;
                case 17:
                    nextState = 8;
                    break;
                case 22:
                    nextState = 21;
                    break;
                case 23:
                    menuCursor = 0;
                    resetGame();
                    // resetGame runs before the switch to state 16, which reads score and level.
                    nextState = 16;
                    isMainMenu = false;
                    break;
                case 25:
                    nextState = 28;
                    break;
                case 26:
                    nextState = 7;
                    menuCursor = 0;
                    menuScroll = 0;
                    break;
                case 27:
                    nextState = 24;
                    break;
                case 29:
                    enterResults();
                    break;
                }
                break;
            case -4:  // back, depending on the screen
                switch (state) {
                case 9:
                case 21:
                    nextState = 7;
                    break;
                case 10:
                    saveData[0] = 0;
                    commitSave();
                    nextState = 7;
                    break;
                case 22:
                    nextState = 7;
                    break;
                case 23:
                    nextState = 3;
                    break;
                case 27:
                    nextState = 28;
                    break;
                }
                break;
            }
        }
    }

    public final void enterTitle() {
        screenTitle = getString(0x31);
        textLines = Gfx.wrapText(getString(0x36), fontSmall, width - 2);
        if (nameInput == null) {
            // The name is loaded from save slot 10 only once. Later visits reuse the last entry,
            // and "Player" stands in when the stored name is null or empty.
            nameInput = getText(10);
            if (nameInput == null || nameInput.length() <= 0) {
                nameInput = "Player";
            }
        }
        // Remembered so that backing out of entry restores the name shown on arrival.
        defaultName = nameInput;
        inputLatch = 0;
        keyAction = 0;
        keyCode = 0;
        setCommands(cmdNext, cmdClear);
    }

    public final void paintNameEntry(Graphics g) {
        Gfx.drawPanel(g);
        int rowH = 0;
        int startY = 0;
        if (screenTitle != null) {
            startY = Gfx.textHeight(113) + 6;
            paintHeading(g, screenTitle, 3);
        }
        g.setFont(fontSmall);
        rowH = fontHeight + 1;
        // Centres the prompt lines plus one extra row for the name being typed.
        startY = (((areaH - startY) - (rowH * (textLines.length + 1))) / 2) + startY;
        g.setColor(0xffffff);
        if (textLines != null) {
            for (int i = 0; i < textLines.length; startY += rowH) {
                Gfx.drawString(g, textLines[i], width / 2, startY - 1, 17);
                i++;
            }
        }
        if (nameInput != null) {
            int blinkW = fontSmall.stringWidth(nameInput + "|");
            // The measured width always includes the caret, so the text does not shift when the
            // caret blinks off (10 of every 20 ticks).
            String blinkText = nameInput + (tick % 20 > 10 ? "|" : "");
            Gfx.drawText(g, blinkText, (width - blinkW) / 2, startY, 20, 0xfe9b63, 0);
        }
    }

    public final void updateNameEntry() {
        // Sampled before the edit, so the commands are rebuilt only on the change from an empty
        // name to a non-empty one.
        boolean empty = nameInput != null && nameInput.length() == 0;
        // ASCII codes '0'..'9', '*' (42) and '#' (35). charTable is indexed by digit, and its last
        // two entries serve * and #.
        if ((keyCode >= 48 && keyCode <= 57) || keyCode == 42 || keyCode == 35) {
            int slot;
            if (keyCode == 42) {
                slot = charTable.length - 2;   // the * key
            } else if (keyCode == 35) {
                slot = charTable.length - 1;   // the # key
            } else {
                slot = keyCode - 48;
            }
            String chars = charTable[slot];
            // Presses under 500 ms apart are passed as quickMode to appendChar. This lets the
            // multi-tap logic tell a repeated press from a new character.
            boolean quickMode = (System.currentTimeMillis() - lastKeyTime) < 500L;
            nameInput = Gfx.appendChar(nameInput, 8, quickMode, chars);
            lastKeyTime = System.currentTimeMillis();
            if (empty && nameInput.length() > 0) {
                setCommands(cmdNext, cmdClear);
            }
        } else if (keyAction == 8) {
            if (nameInput != null && nameInput.length() > 0) {
                storeText(nameInput, 10);
                highlightRank = findFreeRank();
                // Both calls run before insertScore, so they see the rank the new score is about
                // to take. A first-place entry returns to state 0x16 afterwards, but only when
                // musicOn.
                returnState = findFreeRank() == 0 ? 0x16 : 0;
                if (!musicOn) {
                    returnState = 0;
                }
                insertScore();
                commitSave();
                nextState = 19;
            }
        } else if (!(keyAction == 2 || keyCode == -8)) {
            if (keyAction == -4) {
                nameInput = defaultName;
                nextState = 7;
            }
        } else if (nameInput != null && nameInput.length() > 0) {
            nameInput = Gfx.removeChar(nameInput);
            if (nameInput.length() == 0) {
                // With the name empty, the left command is removed so an empty name cannot be
                // confirmed.
                setCommands(null, cmdClear);
            }
        }
        keyCode = 0;
        inputLatch = 0;
        keyAction = 0;
    }

    public final void enterMessage() {
        screenTitle = getString(0x21);
        textScroll = 0;
        textLines = Gfx.wrapText(getString(0x29), fontText, width - 2);
        setCommands(null, cmdClear);
    }

    public final void enterHighScore() {
        enterMessage();
        savedName = getText(0x24);
        if (savedName != null && savedName.length() == 0) {
            savedName = null;
        }
        savedScore = getInt(0xf4);
    }

    public final void enterResults() {
        highlightRank = (int)GameData.rankPending;
        rankNumbers = GameData.rankData[0];
        rankNames = GameData.rankData[1];
        rankScores = GameData.rankData[2];
        nextState = 18;
        GameData.resetRanks();
    }

    public final void updateEntry() {
        if (nextState < 0) {
            if (keyAction == -4) {
                GameData.pendingName = null;
                nextState = 7;
            } else if (tick == 1) {
                GameData.pendingName = null;
                GameData.submitScore(savedName, savedName == null ? 0L : (long)savedScore);
            } else if (GameData.rankReady) {
                if (GameData.rankStatus == 0) {
                    nextState = 15;
                } else if (GameData.rankStatus == 2) {
                    nextState = 29;
                } else if (GameData.rankStatus == 3) {
                    enterResults();
                } else {
                    nextState = 15;
                }
            }
        }
    }

    public final void enterHelp() {
        screenTitle = getString(0x52);
        textScroll = 0;
        textLines = Gfx.wrapText(getString(0x53), fontText, width - 2);
        setCommands(null, null);
    }

    public final void updateLoading() {
        if (nextState < 0) {
            if (tick == 1) {
                // Status is reset before the thread starts, so the result of an earlier load is
                // not read. Status 1 means success; any other non-zero value leads to state 25.
                LoaderTask.status = 0;
                loader = new LoaderTask(loadA, loadB);
                new Thread(loader).start();
            } else if (LoaderTask.status != 0) {
                if (LoaderTask.status == 1) {
                    startGame();
                    nextState = 26;
                } else {
                    nextState = 25;
                }
            }
        }
    }

    public final void enterRankList() {
        textScroll = 0;
        if (state == 19) {
            int count;
            // Stops at the first slot with score 0 or less. Ranks are kept sorted, so the filled
            // entries are always a leading run of the 8 slots.
            for (count = 0; count < 8 && getInt(244 + (count * 6)) > 0; count++) {
                // count up how many ranks are filled
            }
            rankNames = new String[count];
            rankScores = new String[count];
            rankNumbers = new String[count];
            for (int i = 0; i < count; i++) {
                // Name slot i sits at 0x24 + i*0x1a, which matches the layout insertScore writes.
                rankNames[i] = getText(0x24 + (i * 0x1a));
                rankScores[i] = Integer.toString(getInt(244 + (i * 6)));
                rankNumbers[i] = Integer.toString(i + 1);
            }
            rankTitle = getString(0x1e);
        } else {
            rankTitle = getString(0x21);
        }
        int padding = Gfx.textHeight(113) + 6;
        int rowH = rankRowH + 2;
        int visibleRows = (areaH - padding) / rowH;
        // Scrolls so the just-placed rank is the last visible row when it would fall below the
        // list area. For example, with rank 5, rows of 20 px and room for 4 rows, the scroll is 6
        // - 4 = 2.
        if (highlightRank < rankNames.length && (highlightRank + 1) * rowH > areaH - padding) {
            textScroll = (highlightRank + 1) - visibleRows;
        } else {
            textScroll = 0;
        }
        if (textScroll < 0 && textScroll >= rankNames.length) {
            textScroll = 0;
        }
        setCommands(cmdNext, null);
    }

    public final void paintRankList(Graphics g) {
        int headerH = Gfx.textHeight(0x71);
        int rowH = rankRowH + 2;
        int startTop = headerH + 6;
        boolean clipped = false;
        int rows = rankNames.length;
        // When the rows overflow the area, only whole rows are drawn, and the scroll markers use
        // the same row count as updateRankList's down limit.
        if (rows * rowH > areaH - startTop) {
            clipped = true;
            rows = (areaH - startTop) / rowH;
        }
        int visibleRows = rows;
        Gfx.drawPanel(g);
        paintHeading(g, rankTitle, 3);
        g.setFont(fontRank);
        int drawX = 1;
        int stride = rowH;
        int rowY = startTop;
        for (int i = textScroll; i < textScroll + visibleRows; i++) {
            if (i < rankNames.length) {
                if (i == GameData.selectedRank && state == 18) {
                    g.setColor(0xffffff);
                    g.drawLine(0, rowY - 1, width, rowY - 1);
                }
                // blink the newly placed rank
                int nameColor = i == highlightRank && tick % 20 < 10 ? 0xff0000 : 0xffffff;
                int rightMargin = 4 + (clipped ? 12 : 0);
                Gfx.drawRankRow(g, drawX, rowY + 1 - 1, width - rightMargin, rankNumbers[i], rankNames[i], rankScores[i], nameColor);
                rowY += stride;
            }
        }
        if (clipped) {
            if (textScroll > 0) {
                Gfx.drawSprite(g, 111, (width - 1) - 12, headerH + 1, 20, false, false);
            }
            if (textScroll + ((areaH - startTop) / stride) < rankNames.length) {
                Gfx.drawSprite(g, 112, (width - 1) - 12, areaH - 1, 36, false, false);
            }
        }
        // The empty-list message shows only when there are no ranks at all.
        if (rowY < areaH && rankNames.length == 0) {
            Gfx.drawText(g, getString(0x38), width / 2, ((areaH - rankRowH) / 2) - 1, 17, 0xffffff, 0);
        }
    }

    public final void updateRankList() {
        if (nextState < 0) {
            int padding;
            switch (keyAction) {
            case 1:  // up: scroll
                if (textScroll > 0) {
                    textScroll--;
                }
                break;
            case 6:  // down: scroll
                padding = Gfx.textHeight(0x71) + 6;
                int rowH = rankRowH + 2;
                if (textScroll + ((areaH - padding) / rowH) < rankNames.length) {
                    textScroll++;
                }
                break;
            case 8:  // select: leave the list
                highlightRank = -1;
                nextState = returnState != 0 ? returnState : 7;
                returnState = 0;
                break;
            }
        }
    }

    /**
     * Returns the first of the 8 slots whose stored score is below the current score, or -1 when
     * all 8 are at least as high. A tie keeps the older entry ahead of the new one. An empty slot
     * stores 0, so any positive score finds a place there.
     */
    public static int findFreeRank() {
        int newVal = score;
        int start = 244;
        int idx = 0;
        while (idx < 8 && getInt(start + (idx * 6)) >= newVal) {
            idx++;
        }
        if (idx >= 8) {
            return -1;
        }
        return idx;
    }

    /**
     * Slot the new score into its rank. Entries from that rank on move one
     * slot down; the last one drops off.
     */
    public static void insertScore() {
        // Score table layout in saveData: 8 name slots of 0x1a bytes from 0x24, then 8 score slots
        // of 6 bytes from 0x24 + 8*0x1a = 244. findFreeRank and enterRankList read scores at 244 +
        // i*6, which is the same region.
        int rank = findFreeRank();
        if (rank < 0) {
            return;
        }
        int newVal = score;
        int start = 0x24;
        // Copies bytes backwards from the end of the name region so each slot moves down one place
        // without overwriting bytes still to be copied. 0xb5 = 7*0x1a - 1, the last byte of slot
        // 6, whose copy lands in slot 7; the old slot 7 is dropped. For rank 0 every byte of slots
        // 0..6 moves.
        int idx = 0xb5;
        while (idx >= rank * 0x1a) {
            saveData[start + 0x1a + idx] = saveData[start + idx];
            idx--;
        }
        // The same backward shift for the score slots: 0x29 = 7*6 - 1, so scores of rank..6 move
        // one slot down and slot 7 falls off.
        idx = 0x29;
        while (idx >= rank * 6) {
            saveData[start + (8 * 0x1a) + 6 + idx] = saveData[start + (8 * 0x1a) + idx];
            idx--;
        }
        // Written only after both shifts, so the freed slot at the rank is not overwritten by the
        // copy.
        storeText(nameInput, start + (rank * 0x1a));
        storeInt(newVal, start + (8 * 0x1a) + (rank * 6));
    }

    public final void paintHeading(Graphics g, String title, int y) {
        Gfx.drawSprite(g, 113, width / 2, y, 17, false, false);
        Font ff = g.getFont();
        g.setFont(fontSmall);
        if (title != null) {
            // The title is centred on the header sprite, which is drawn anchored at its top
            // centre.
            Gfx.drawShadowText(g, title, width / 2, y + (Gfx.textHeight(113) / 2), 3, 0xee9922, 0xfef802);
        }
        // The caller's font is restored after the heading.
        g.setFont(ff);
    }
}
