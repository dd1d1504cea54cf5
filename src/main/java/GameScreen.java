/*
 * Implements the non-gameplay screens of a canvas game: the boot splash and loading bar,
 * table-driven menus, wrapped-text message screens, a screen for downloaded text with an optional
 * image and MIDI, player-name entry, score transfer and connection waits, and rank lists. Each
 * screen is a gameMode value: loadLayouts sets it up, onTick advances it and render draws it, each
 * through a switch on the mode. Most update methods act only while nextState is negative and leave
 * by setting nextState. Static fields such as textLines, textScroll and screenTitle carry layout
 * from the enter methods to the paint and update methods. Settings and an 8-slot local ranking
 * live in recordBuffer at fixed offsets, read with readStringAt/readIntAt and stored with
 * saveRecord.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Application screens and browse menus.
 */
public class GameScreen extends PlayScreen {
	// Top ranking entry handed to the score transfer
	public static String savedName="";

	/**
	 * Score of the first local ranking slot, read by enterSaveScreen and sent with savedName, or 0
	 * when savedName is null.
	 */
	public static int topScore;

	// Screen shown after leaving the rank list, 0 for the menu
	public static int returnState;

	// Loading bar progress, counts down from 76

	public static int loadCountdown=76;

	// Menu tables: first index = menu, then entries of { text id, action }
	public static int[][][] currentMenu;
	/**
	 * Built by buildMenus only when null, so later changes to showExtraOption, netEnabled or the
	 * language flags appear only after it is set back to null and rebuilt. Actions: 0 or more set
	 * nextState, 100 returns to menu 0, -80 and below pick a language, -51 to -79 cycle an option,
	 * other negatives open menu -action.
	 */
	public static int[][][] menuTable;
	/** Top hierarchy */
	public static final int[][][] titleMenu= {
			{ { 28, 6 }, { 0, -51 }, { 18, 11 }, { 27, 23 } },
			{ { 20, 0 }, { 19, 0 } },
			{ { 22, 1 }, { 23, 1 } },
		};
	/** Sub hierarchy */
	public static final int[][][] subMenu= {
			{ { 25, 7 }, { 26, 27 }, { 27, -1 } },
			{ { 27, 20 }, { 2, 100 } },
		};

	/**
	 * Index into currentMenu of the menu shown; selectedIndex and scrollIndex index rows of that
	 * menu.
	 */
	public static int menuIndex;

	// Menu selection, scroll, and animation state
	public static int selectedIndex;
	public static int scrollIndex;
	/**
	 * Cursor animation counter that updateMenu lowers by one per tick: 9 to 6 slides the cursor
	 * from animStartX/Y, and 6 to 0 sweeps the highlight bar open.
	 */
	public static int animStep;
	public static int animStartX;
	public static int animStartY;
	/**
	 * True for the title menu: back at its root then goes to state 6, and FIRE on message mode 11
	 * returns to state 3 rather than 7.
	 */
	public static boolean inMainMenu;

	/**
	 * Text id drawn above the menu; paintMenu draws frame 138 instead of a header whenever
	 * getString gives null for it.
	 */
	public static int menuTitle;
	public static int previousMenuTitle;
	/**
	 * When true, the root of menuTable gains the entry {17, 30}, whose text paintMenu replaces
	 * with GameData.pubName once that is set.
	 */
	public static boolean showExtraOption=false;
	// Position of the menu cursor in the last paint
	public int cursorX;
	/**
	 * Written by every paintMenu call and copied into animStartX/Y by updateMenu, so a new slide
	 * starts from where the cursor was last drawn.
	 */
	public int cursorY;

	public ConnectionThread loadTask=null;

	// Image drawn above the downloaded text
	public static Image logoImage=null;

	/**
	 * Plays the downloaded MIDI on the text screen; it is separate from the music started through
	 * GameResources.
	 */
	public static Player midiPlayer;
	// Text rendering: wrapped lines and scroll position of text screens

	public static String[] textLines;
	/**
	 * First visible row, shared by the text, message and rank-list screens; each enter method
	 * resets it to 0.
	 */
	public static int textScroll;
	/** Title of the current text screen */
	public static String screenTitle;
	public static long lastKeyTime;
	public static String playerName;
	public static String defaultName;
	/**
	 * Rank-list row to highlight, or -1 for none; updateScores clears it when the list is left.
	 */
	public static int newRecordIndex=-1;
	public static String[] recordNames;
	public static String[] recordScores;
	public static String[] recordRanks;
	public static String listTitle;


	/**
	 * Prepares the current display screen when it is entered.
	 */
	@Override
	public final void loadLayouts() {
		switch(gameMode) {
		case 0 :
		case 1 :
		case 2 :
			enterIntro();
			break;
		case 3 :
		case 7 :
		case 28 :
			enterMenu();
			break;
		case 13:
			enterNameEntry();
			break;
		case 14:
			enterMessage();
			break;
		case 18:
		case 19: enterScores();
			break;
		case 21:
			enterSaveScreen();
			break;
		case 24: enterHelpScreen();
			break;
		case 30:
			enterTextScreen();
			break;
		case 8 :
		case 9 :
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
			prepareTextScreen();
			break;
		}
	}

	/**
	 * Per-tick dispatch on the same mode numbers; modes 14 and 21 share the transfer poll and 24
	 * runs the connection wait.
	 */
	@Override
	public final void onTick() {
		switch(gameMode) {
		case 0 :
		case 1 :
		case 2 :
			updateIntro();
			break;
		case 3 :
		case 7 :
		case 28 :
			updateMenu();
			break;
		case 13:
			updateNameEntry(); break;
		case 14:
		case 21: updateWait();
			break;
		case 18:
		case 19: updateScores();
			break;
		case 24: updateLoading();
			break;
		case 30:
			updateTextScreen();
			break;
		case 8 :
		case 9 :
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
			updateListScreen();
			break;
		}
	}

	/**
	 * Modes 14, 21 and 24 are drawn as plain message screens, since their enter methods only fill
	 * screenTitle and textLines.
	 */
	@Override
	public final void render(Graphics g) {
		switch(gameMode) {
		case 0 :
		case 1 :
		case 2 :
			paintIntro(g);
			break;
		case 3 :
		case 7 :
		case 28 :
			paintMenu(g);
			break;
		case 13: paintNameEntry(g);
			break;
		case 8 :
		case 9 :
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
		case 29: paintListScreen(g);
			break;
		case 14:
		case 21:
		case 24: paintListScreen(g);
			break;
		case 18:
		case 19: paintScores(g);
			break;
		case 30: paintTextScreen(g);
			break;
		}
	}

	/**
	 * Sets the soft keys of the boot screens.
	 */
	public final void enterIntro() {if (gameMode==2) setSoftKeys(null, saveCmd);
		else if (gameMode==0) setSoftKeys(exitCmd, saveCmd);}

		/**
		 * Draws the splash screens and the loading bar.
		 */
		public final void paintIntro(Graphics g) {g.setClip(0, 0, screenWidth, screenHeight);
			if (gameMode==2) {
				// dw grows from 10 px when loadCountdown is 76 to screenWidth-20 when loadCountdown is 0.
				GameResources.drawTiledBackground(g); int w=screenWidth-30; int dw=(76-loadCountdown)*w/76+10;//10 from border
				int y = screenHeight - 15 - GameResources.getFrameHeight(139);//Upper rule of its icon
				int barHeight = GameResources.getFrameWidth(140);
				int frameWidth = GameResources.getFrameWidth(140);
				GameResources.drawStringAligned(g, getString(57), 15, y-20,//20 above rule
						Graphics.TOP | Graphics.LEFT, 0xF87518, 0);
				g.setClip(15, y, dw, barHeight);
				// The bar image is clipped to dw pixels; a second copy is placed frameWidth-10
				// further right, so the bar can grow past one image width.
				if (dw<=frameWidth) { GameResources.drawFrame(g, 140, 15, y, Graphics.TOP | Graphics.LEFT, false, false);
				} else {GameResources.drawFrame(g, 140, 15, y, Graphics.TOP | Graphics.LEFT, false, false);
				GameResources.drawFrame(g, 140, 15+frameWidth-10, y, Graphics.TOP | Graphics.LEFT, false, false); }
				g.setClip(0, 0, screenWidth, screenHeight);
				// Drawn after the clip is reset so the end marker sits right-aligned at the
				// current bar end, 15+dw.
				GameResources.drawFrame(g, 139, 15+dw, y, Graphics.TOP | Graphics.RIGHT, false, false);
			} else {g.setColor(0xFFFFFF); g.fillRect(0, 0, screenWidth, screenHeight);
				GameResources.drawFrame(g, gameMode==0?137:151, screenWidth/2, screenHeight>>1, Graphics.HCENTER | Graphics.VCENTER, false, false);}
		}

		/**
		 * Runs per-tick checks and state changes for this screen.
		 */
		public final void updateIntro() {
			// While loading, back (-7) leaves for state 20; otherwise five countdown steps run per
			// tick. The 77 values 76 to 0 take 16 ticks: after tick 16 loadCountdown is 76-80 =
			// -4, which ends the screen with state 0.
			if (nextState < 0) {
				if (gameMode == 2) {
					if (pendingKey == -7) {nextState = 20; return;}
					for (int i=0; i<5; ++i) {if (loadCountdown>=0) GameResources.getFrameHeight(loadCountdown); --loadCountdown;}
					if (loadCountdown<0) nextState = 0;
					return;
				}
				if (gameMode==0) {
					// The splash ends on FIRE or once tickCount reaches 20. Back leaves for state
					// 20.
					if (pendingKey==Canvas.FIRE || tickCount>=20) {GameResources.getFrameHeight(134); GameResources.getFrameHeight(138);
						// Frames 134 and 138 have getFrameHeight called just before leaving for
						// state 10.
						nextState=10;} else if (pendingKey==-7) nextState = 20;
				} else if (tickCount>=20) nextState= 2;}}

		/**
		 * Creates the menu entries available for the current selection.
		 */
		public final void buildMenus() {boolean oneLanguage=langCount<2; boolean showLang=false;
			// Menu indices in the table: 0 root, 1 the entry opened by -1, 2 options, 3 the menu
			// reached by back from the root, 4 and 5 option value lists, 6 languages. showLang is
			// false here, so the third root entry is always {15, -2}, opening menu 2.
			int[][] languageItems = buildLanguageItems();
			// The language submenu entry {69, -6} appears only with at least two languages. Toggle
			// entry -54 cycles menu 4, whose first entry's action 0 is the recordBuffer index it
			// writes.
			menuTable= new int[][][] {
					showExtraOption
					? new int[][] { { 14, 9 },
						{ netEnabled?16:30, netEnabled?-1:19 },
						{ showLang?24:15, showLang?12:-2 },
						{ 18, 11 },
						{ 17, 30 },
						{ 27, -3 } }
					: new int[][] { { 14, 9 },
						{ netEnabled?16:30, netEnabled?-1:19 },
						{ showLang?24:15, showLang?12:-2 },
						{ 18, 11 },
						{ 27, -3 } },
					{ { 30, 19 }, { 33, 21 } },
					oneLanguage?(new int[][] { { 0, -54 }, { 24, 12 } })
					: (new int[][] { { 0, -54 }, { 24, 12 }, { 69, -6 } }),
					{ { 27, 20 }, { 2, 100 } },
					{ { 20, 0 }, { 19, 0 } },
					{ { 22, 1 }, { 23, 1 } },
					languageItems
				};}

		/**
		 * Builds one language entry for each available resource.
		 */
		public final int[][] buildLanguageItems() {int[][] languageItems=new int[langCount][2]; int idx=0;
			// Rows are filled in langAvailable order, so langCount must equal the number of true
			// flags: more flags overrun the array and fewer leave null rows.
			for (int i=0; i<langAvailable.length; ++i) if (langAvailable[i]) {
				// Text id 70+i and action -80-i; updateMenu turns the action back into language
				// index i.
				languageItems[idx]= new int[] {70+i, -80-i}; ++idx;
			}
			return languageItems;
		}

		/**
		 * Shows the requested menu view and resets menu navigation.
		 */
		public final void enterMenu() {
			// Modes 3 and 28 use the fixed tables; only the remaining mode, 7, needs menuTable.
			if (menuTable==null) buildMenus();
			if (gameMode==3) {inMainMenu=true; currentMenu=titleMenu; menuTitle=29;}
			else if (gameMode==28) {inMainMenu=false; currentMenu=subMenu; menuTitle=-1;}//Secondary hierarchy
			else {inMainMenu=false; currentMenu=menuTable; if (menuIndex==0) menuTitle=-1;}
			// Starting at 6 skips the slide and runs only the bar sweep.
			animStep=6; Thread.yield();
			setSoftKeys(selectCmd, startCmd);
			// Clears input so a key pressed on the previous screen is not handled by the menu.
			keyPressed=pendingKey=rawKey=0;
		}

		/**
		 * Renders menu selections and dialog options.
		 */
		public final void paintMenu(Graphics g) {GameResources.drawMenuBackground(g);
			String title= getString(menuTitle);
			if (title==null) {GameResources.drawFrame(g, 138, screenWidth/2, 3, Graphics.TOP | Graphics.HCENTER, false, false);}
			else paintHeader(g, title, 3);
			g.setFont(titleFont);
			int fontHeight=titleFontHeight;
			int fh=fontHeight+1;//1 pixel line spacing
			int menuHeight=fh*currentMenu[menuIndex].length;
			int rows=currentMenu[menuIndex].length;
			boolean scrollable=false;
			// Menu rows start below the header frame, or below frame 138 when the title is null.
			int top=GameResources.getFrameHeight(title==null?138:143)+3;
			int barHeight=GameResources.getFrameWidth(140);
			// Example: 100 px free, fh 13 and 9 entries give 117 px, so rows = 7, fh = 100/7 = 14
			// and menuHeight = 98, leaving pad = 1.
			if (menuHeight>groundY-top) {scrollable=true; rows=(groundY-top)/fh; fh=(groundY-top)/rows; menuHeight=fh*rows;//Avoid rounding errors by re-adjusting spacing and recomputing height
				// Keeps the selected row inside the visible window after selection or height
				// changes.
				if (selectedIndex<scrollIndex) scrollIndex=selectedIndex; if (selectedIndex>=scrollIndex+rows) scrollIndex=selectedIndex-rows+1;
			} else scrollIndex=0;
			int pad=(groundY-top-menuHeight)/2;
			int my;
			if (pad>=0) my=pad+top; else my=top;
			if (scrollable) {if (scrollIndex>0)
				GameResources.drawFrame(g, 141, screenWidth-1-10, top+1, Graphics.TOP | Graphics.LEFT, false, false);
				if (scrollIndex+rows<currentMenu[menuIndex].length)
					GameResources.drawFrame(g, 142, screenWidth-1-10, groundY-1, Graphics.BOTTOM | Graphics.LEFT, false, false);}
			int pointerY=0; int pointerX=0;
			for (int i=scrollIndex; i<scrollIndex+rows; ++i) {
				String txt=getString(currentMenu[menuIndex][i][0]);
				// Entry text 17 shows the downloaded name instead of its resource string.
				if (currentMenu[menuIndex][i][0]==17 && GameData.pubName!=null) txt= GameData.pubName;
				// For a toggle entry, r = -50-action names the value menu; its first entry's
				// action is the recordBuffer index, and the stored value picks which of its texts
				// to show. Example: -51 with recordBuffer[0] = 1 shows text 19 in titleMenu.
				if (currentMenu[menuIndex][i][1]<-50 && currentMenu[menuIndex][i][1]>-80) {final int r=-50-currentMenu[menuIndex][i][1];
				txt=getString(currentMenu[r][recordBuffer[currentMenu[r][0][1]]][0]);//Current value of the option
				}
				// Text is centred in the width left after the 4 px scroll arrow column when
				// scrolling.
				int mx=((scrollable?screenWidth-4:screenWidth)-titleFont.stringWidth(txt))/2;
				// px is the bar margin, 10 px, or mx when that is smaller, and never negative.
				if (i==selectedIndex) {int px=(mx>=10)?10:(mx>0)?mx:0; int w2=titleFont.stringWidth(txt)+2*px;
				// The bar clip widens from 0 at animStep 6 to the full w2 at 0, while the cursor
				// runs from the bar's left edge to 4 px past its right edge.
				if (animStep<=6) {g.setClip(mx-px, my+fh/2, w2*(6-animStep)/6, barHeight);
				final int w3=GameResources.getFrameWidth(140);
				if (w2<=w3) GameResources.drawFrame(g, 140, mx-px, my+fh/2, Graphics.TOP | Graphics.LEFT, false, false);
				else {GameResources.drawFrame(g, 140, mx-px, my+fh/2, Graphics.TOP | Graphics.LEFT, false, false);
				GameResources.drawFrame(g, 140, mx-px+w3-10, my+fh/2, Graphics.TOP | Graphics.LEFT, false, false);}
				g.setClip(0, 0, screenWidth, screenHeight);
				pointerX=mx-px+(w2+4)*(6-animStep)/6; pointerY=my+fh/2;}
				else {//Slide from the previous cursor position
					// At animStep 9 this gives animStartX exactly, and at 6 the bar's left edge
					// mx-px.
					pointerX=mx-px+(animStartX+px-mx)*(animStep-6)/3;
					pointerY=my+fh/2+(animStartY-my-fh/2)*(animStep-6)/3;}
				if (pointerX>screenWidth) pointerX=screenWidth;
				}
				GameResources.drawStringAligned(g, txt, mx, my+((fh-fontHeight)/2), Graphics.TOP | Graphics.LEFT, i==selectedIndex?0xFFFF00:0xF7A592, 0);
				my+=fh;
			}
			// One cursor is drawn after the loop; if the selected row is outside the visible rows
			// the position stays at 0.
			GameResources.drawFrame(g, 139, pointerX, pointerY, Graphics.TOP | Graphics.RIGHT, false, false);
			// At rest the drawn position becomes the start point of the next slide.
			if (animStep==0) {animStartX=pointerX; animStartY=pointerY;}
			cursorX=pointerX;
			cursorY=pointerY;
		}

		/**
		 * Applies input navigation to the menu and moves selection.
		 */
		public final void updateMenu() {
			final int fontHeight=titleFontHeight;
			// animStep falls once per tick; the key handling below may restart it.
			if (nextState < 0) {if (animStep>0) --animStep;
				switch(pendingKey) {
				// Back from a submenu looks for the first entry in any menu whose action opens the
				// current one and selects it; if none is found only the title is restored.
				case -7:animStep=9; if (animStep!=0) {animStartX=cursorX; animStartY=cursorY;}
				if (menuIndex!=0) {//Back to the entry that opened this menu
					int i=0; int l=0;
					while (i<currentMenu.length && l<currentMenu[i].length && currentMenu[i][l][1]!=-menuIndex) {
						++l; if (l>=currentMenu[i].length) {++i; l=0;}
					}
					if (i<currentMenu.length && l<currentMenu[i].length) {menuIndex=i; selectedIndex=l;
					scrollIndex=0;}
					menuTitle=previousMenuTitle;
					break;
				}
				// At the root, the title menu leaves for state 6; other tables open the menu named
				// by the root's last entry, titled with that entry's text.
				if (inMainMenu) {
					nextState=6;
				} else menuIndex=-currentMenu[0][currentMenu[0].length-1][1];
				selectedIndex=0;
				scrollIndex=0;
				menuTitle=currentMenu[0][currentMenu[0].length-1][0];
				break;
				// UP and DOWN restart only the bar sweep and stop at the first and last rows.
				case Canvas.UP:animStep=6; if (animStep!=0) {animStartX=cursorX; animStartY=cursorY;}
				if (selectedIndex>0) --selectedIndex; break;
				case Canvas.DOWN:animStep=6; if (animStep!=0) {animStartX=cursorX; animStartY=cursorY;}
				if (selectedIndex<currentMenu[menuIndex].length-1) ++selectedIndex;break;
				case Canvas.FIRE:animStep=9; if (animStep!=0) {animStartX=cursorX; animStartY=cursorY;}
				// Action 100 returns to the root with its last entry selected, which is the entry
				// that opened the menu holding the 100 row.
				if (currentMenu[menuIndex][selectedIndex][1]==100) {
					menuIndex=0; selectedIndex=currentMenu[0].length-1;
					scrollIndex=0;
				}
				else if (currentMenu[menuIndex][selectedIndex][1]>=0) {
					nextState=currentMenu[menuIndex][selectedIndex][1];
				} else if (currentMenu[menuIndex][selectedIndex][1]<=-80) {animStep=0;//Language entry
				final int l=-80-currentMenu[menuIndex][selectedIndex][1];
				// Selecting the current language again does nothing; a change is stored in
				// recordBuffer[2], loaded, saved, and the soft keys are set again.
				if (recordBuffer[2]!=(byte) l) {
					recordBuffer[2]=(byte) l; loadLanguage(recordBuffer[2]); saveRecord(); setSoftKeys(selectCmd, startCmd);
				}
				} else if (currentMenu[menuIndex][selectedIndex][1]<-50) {animStep=0;//Toggle entry
				// Example: -51 in titleMenu gives r = 1, whose first action 0 makes
				// recordBuffer[0] cycle 0, 1, 0 over the two entries of menu 1.
				final int r=-50-currentMenu[menuIndex][selectedIndex][1];
				recordBuffer[currentMenu[r][0][1]]=(byte) ((recordBuffer[currentMenu[r][0][1]]+1)%(currentMenu[r].length));
				// Option index 0 controls music: value 1 starts track 2 and any other value
				// releases music.
				if (currentMenu[r][0][1]==0) {if (recordBuffer[0]==1) GameResources.playMusic(2); else GameResources.releaseMusic();}
				saveRecord();
				} else {previousMenuTitle=menuTitle; menuTitle=currentMenu[menuIndex][selectedIndex][0];
				// Other negative actions open submenu -action, saving the current title so back
				// can restore it.
				menuIndex=-currentMenu[menuIndex][selectedIndex][1]; selectedIndex=0;
				scrollIndex=0;
				} break;
				}
				if (selectedIndex<scrollIndex) scrollIndex=selectedIndex;
				final int fitRows=groundY/(fontHeight+3);

				if (scrollIndex+fitRows<=selectedIndex) scrollIndex=selectedIndex-1-fitRows;

			}
			// The root of menus in modes 7 and 28 has no title id, so paintMenu draws frame 138
			// there.
			if (menuIndex==0 && (gameMode==7 || gameMode==28))
				menuTitle=-1;
		}

		/**
		 * Loads the downloaded text, image and music for the text screen.
		 */
		public final void enterTextScreen() {int fh=labelFontHeight;
		// The page title comes from GameData.pubName and the body from pubSubtitle, wrapped 4 px
		// inside each side.
		GameData.recordView(); screenTitle= GameData.pubName;
		textLines = GameResources.wrapText(GameData.pubSubtitle, hintFont, screenWidth - 4 - 4);
		int logoHeight=0; try {//Image
			// An empty or undecodable image leaves logoImage null, so the layout has no logo rows.
			if (GameData.imageData.length!=0) {logoImage=Image.createImage(GameData.imageData, 0, GameData.imageData.length); logoHeight=logoImage.getHeight();} else {logoImage=null;}
		} catch (Exception e){logoImage=null;}
		// The MIDI plays only when option 0 is 1, the value the menu toggle and mode 10 store for
		// music.
		if (GameData.midiData.length!=0 && recordBuffer!=null && recordBuffer[0]==1) {//MIDI
			GameResources.releaseMusic();
			// The previous player is closed first; any failure creating or starting playback is
			// ignored and the screen shows without music.
			try {try {if (midiPlayer!=null) midiPlayer.close();} catch (Exception e2) {}
			midiPlayer=Manager.createPlayer(new ByteArrayInputStream(GameData.midiData), "audio/midi"); midiPlayer.start();}
			catch (Exception e) {}
		}
		// Text that does not fit below the title, counting the logo's height, is rewrapped 10 px
		// narrower to leave room for the scroll arrows.
		if (textLines.length*(fh+1)+logoHeight>groundY-(screenTitle!=null?GameResources.getFrameHeight(143)+6:0)) textLines = GameResources.wrapText(GameData.pubSubtitle, hintFont, screenWidth - 4 - 10 - 4);//Text
		// Only the second soft key is set; back is read from pendingKey -7 in updateTextScreen.
		textScroll=0; setSoftKeys(null, startCmd);
		}

		/**
		 * Renders the downloaded text and its image.
		 */
		public final void paintTextScreen(Graphics g) {GameResources.drawMenuBackground(g);
			g.setFont(hintFont); int fh=labelFontHeight;
			// spacing is the row pitch: font height plus 1 px.
			int spacing=fh+1; int logoHeight=0; if (logoImage!=null) logoHeight=logoImage.getHeight();
			boolean scrollable=false; int rows=0; int my=0; int ofs=0; int logoRows=0;
			// The clip keeps scrolled text and logo out of the header; it is reset at the end.
			if (screenTitle!=null) {ofs=GameResources.getFrameHeight(143)+6;
			paintHeader(g, screenTitle, 3);
			g.setClip(0, ofs, screenWidth, groundY-ofs);}
			// When everything fits, logo and text are centred as one block with the logo above.
			if (textLines.length*spacing+logoHeight<=groundY-ofs) {int top=(groundY-ofs-(textLines.length*spacing)-logoHeight+1)/2+ofs;
			if (logoImage!=null) g.drawImage(logoImage, (screenWidth-logoImage.getWidth())/2, top, Graphics.TOP | Graphics.LEFT);
			my=top+(logoHeight+1);}
			else {scrollable=true; //to avoid rounding errors, differently from previous step division
			// In scroll mode the pitch is stretched so rows fill the free height evenly.
			rows=(groundY-ofs)/spacing;
			spacing=(groundY-ofs)/(rows);
			my=(groundY-ofs-(rows-1)*spacing-fh)/2+ofs;
			//First logo then text
			logoRows=(logoHeight+spacing-1)/spacing; //Round up
			// The logo scrolls as logoRows text rows. Example: logoHeight 30 and spacing 14 give
			// logoRows 3; at textScroll 1 the logo moves up 14 px and text starts two rows lower.
			if (textScroll<logoRows && logoImage!=null) {g.drawImage(logoImage, 4+(screenWidth-logoImage.getWidth()-4-10-4)/2, my-(textScroll*spacing)+logoRows*spacing/2-logoHeight/2, Graphics.TOP | Graphics.LEFT);
			my+=(spacing*(logoRows-textScroll));}}
			if (scrollable) {
				if (textScroll>0)
					GameResources.drawFrame(g, 141, screenWidth-1-10, ofs+1, Graphics.TOP | Graphics.LEFT, false, false);
				if (textScroll+rows<textLines.length+logoRows)
					GameResources.drawFrame(g, 142, screenWidth-1-10, groundY-1, Graphics.BOTTOM | Graphics.LEFT, false, false);}
			// Rows scrolled past the logo skip that many text lines.
			int i=Math.max(0, textScroll-logoRows);
			g.setColor(0xFFFFFF);
			for (; i<textLines.length
					&& my<=groundY-fh; ++i) {
				// Lines are centred within the width left beside the scroll arrows.
				GameResources.drawShadowString(g, textLines[i], 2+((scrollable?screenWidth-4-10:screenWidth-4)
						-hintFont.stringWidth(textLines[i]))/2, my, Graphics.TOP | Graphics.LEFT);
				my+=spacing;
			}
			g.setClip(0, 0, screenWidth, screenHeight);
		}

		/**
		 * Advances scrolling for the downloaded text screen.
		 */
		public final void updateTextScreen() {if (nextState < 0) {
			int fh=labelFontHeight;
			int logoHeight=0; if (logoImage!=null) logoHeight=logoImage.getHeight();
			switch(pendingKey) {
			// Back stops the downloaded MIDI before returning to state 7.
			case -7:stopMusic(); nextState=7; break;
			case Canvas.UP:
				if (textScroll>0) --textScroll; break;
			case Canvas.DOWN: {
				int ofs=screenTitle!=null?GameResources.getFrameHeight(143)+6:0;
				// DOWN repeats paintTextScreen's scroll geometry so scrolling stops when the last
				// text row is visible; if everything fits, DOWN does nothing.
				if (textLines.length*(fh+1)+logoHeight>groundY-ofs) {int rows=(groundY-ofs)/(fh+1); int spacing=(groundY-ofs)/(rows);
				int logoRows=(logoHeight+spacing-1)/spacing;//Round up
				if (textScroll+rows<textLines.length+logoRows)
					++textScroll;} break;}
			}
		}}

		/**
		 * Stops music playback if active.
		 */
		public static void stopMusic() {try {if (midiPlayer!=null) midiPlayer.stop();} catch (Exception e) {}}

		/**
		 * Replaces every occurrence of a token with the given value.
		 */
		public static String replaceTokens(String text,
				String token, String value)
		{
			// Replaces left to right until no token is left, so a value that contains the token
			// makes this loop forever. Example: "L<level>!" with value "3" gives "L" + "3" + "!" =
			// "L3!".
			while (text.indexOf(token)>=0) {
				final int o=text.indexOf(token);
				String replaced=(o>0?text.substring(0, o):"")
				+value;
				if (o+token.length()<text.length()) replaced+=text.substring(o+token.length());
				text=replaced;
			} return text;
		}

		/**
		 * Selects text resources and labels for the current message screen.
		 */
		public final void prepareTextScreen() {
			int fh=labelFontHeight;
			int textId=0; int titleId=-1; screenTitle=null;
			// Each message mode picks a title id and text id; mode 8 uses text 43 when level is 8
			// and 44 otherwise, and mode 9 resets level to 0.
			switch (gameMode) {case 8: titleId=50; textId=(level==8)?43:44; break;
			case 9: level=0; titleId=14; textId=44; break;
			case 10: titleId=21; textId=37; GameData.ensureLoaded(); break;
			case 11: titleId=18; textId=34; break;
			case 12: titleId=24; textId=35; break;
			case 15: titleId=36; textId=40; break;
			// Mode 16 picks music and title by level, and its text by whether bankedScore earns a
			// local ranking slot.
			case 16: if (level==8)
				{GameResources.playMusic(4); titleId=47;
				} else {GameResources.playMusic(1); titleId=31; }
			if (findRankSlot()!=-1) {textId=53;} else textId=46; break;
			case 17: GameResources.playMusic(3); titleId=51; textId=45; break;
			case 22: titleId=52; textId=55; break;
			case 23: titleId=27; textId=39; break;
			case 25: titleId=87; textId=86; break;
			case 26: titleId=84; textId=85; break;
			case 27: titleId=81; textId=80; break;
			}
			// A title lookup that throws leaves the screen without a title.
			if (titleId!=-1)
				try {screenTitle = getString(titleId); if (titleId==50) screenTitle= replaceTokens(screenTitle, "<level>", ""+(level+1));}
			catch (Exception e) {screenTitle=null;}
			String text;
			// Mode 16 at level 8 shows text 48 above the chosen text; mode 29 shows the text
			// stored in GameData.
			if (gameMode==16 && titleId==47) text=getString(48)+"\n"+getString(textId);
			else if (gameMode==29) text=GameData.statusText;
			else text=getString(textId);
			if (gameMode==12) text=replaceTokens(text, "<version>", "01.01.01");
			if (gameMode==27) text=replaceTokens(text, "<price>", hintText);
			// Substitutions run on the chosen text; a missing token leaves the text as it is.
			if (gameMode==8 || gameMode==9) {
				text=replaceTokens(replaceTokens(text, "<score>", ""+scoreTarget()), "<time>", "2");
			}
			if (gameMode==17) {
				text=replaceTokens(replaceTokens(text, "<level>", ""+(level+1)), "<score>", ""+bankedScore);}
			if (gameMode==16) {
				text=replaceTokens(text, "<score>", ""+bankedScore);
			}
			//Rough estimate whether the text needs a scroll bar
			boolean tooLong=text.length()>(screenWidth-4)/hintFont.charWidth('i')*(groundY/(fh+1));
			// The estimate uses the width of 'i' as characters per line times the rows that fit.
			// Example: 172 px / 3 px = 57 chars times 180 / 13 = 13 rows is 741; longer text skips
			// the wide wrap.
			if (!tooLong) textLines = GameResources.wrapText(text, hintFont, screenWidth-4-4);
			// Text that overflows below the title is wrapped 10 px narrower to leave room for the
			// scroll arrows.
			if (tooLong || textLines.length*(fh+1) > groundY-(screenTitle!=null?GameResources.getFrameHeight(143)+6:0)) {
				textLines = GameResources.wrapText(text, hintFont, screenWidth-4-10-4);
			}
			textScroll=0;
			// Modes not listed keep the soft keys they already had.
			switch (gameMode) {
			case 8: setSoftKeys(levelsCmd, null); break;
			case 9: setSoftKeys(levelsCmd, startCmd); break;
			case 10:
			case 22:
			case 23: setSoftKeys(okCmd, retryCmd);
			break;
			case 11:case 12:case 15:case 16:case 25:case 26:case 29: setSoftKeys(backCmd, null); break;
			case 17: setSoftKeys(exitCmd, null); break;
			case 27: setSoftKeys(exitCmd, startCmd); break;
			}
		}

		/**
		 * Renders the current message screen.
		 */
		public final void paintListScreen(Graphics g) {GameResources.drawMenuBackground(g);
			g.setFont(hintFont); int fh=labelFontHeight;
			int spacing=fh+1;
			boolean scrollable=false; int rows=0; int my=0; int ofs=0;
			if (screenTitle!=null) {ofs=GameResources.getFrameHeight(143)+6;
			paintHeader(g, screenTitle, 3);
			}
			// Text that fits is centred vertically below the title; otherwise the row pitch is
			// stretched as in paintTextScreen.
			if (textLines.length*spacing<=groundY-ofs) my=(groundY-ofs-(textLines.length*spacing)+1)/2+ofs;
			else {scrollable=true; //to avoid rounding errors, differently from previous step division
			rows=(groundY-ofs)/spacing;
			spacing=(groundY-ofs)/(rows);
			my=(groundY-ofs-(rows-1)*spacing-fh)/2+ofs;
			}
			if (scrollable) {
				if (textScroll>0)
					GameResources.drawFrame(g, 141, screenWidth-1-10, ofs+1, Graphics.TOP | Graphics.LEFT, false, false);
				if (textScroll+rows<textLines.length)
					GameResources.drawFrame(g, 142, screenWidth-1-10, groundY-1, Graphics.BOTTOM | Graphics.LEFT, false, false);}
			int i=textScroll;
			g.setColor(0xFFFFFF);
			for (;i<textLines.length
					&&my<=groundY-fh;++i) {
				// Each line is centred with HCENTER on the middle of the usable width.
				GameResources.drawShadowString(g, textLines[i], 2+((scrollable?screenWidth-4-10:screenWidth-4))/2, my, Graphics.HCENTER | Graphics.TOP);
				my+=spacing;
			}
		}

		/**
		 * Advances message screen input navigation.
		 */
		public final void updateListScreen() {
			int fh=labelFontHeight;
			// Keys act only while no state change is pending; modes without a case ignore that
			// key.
			if (nextState < 0) switch(pendingKey) {
			case -7:switch (gameMode) {
			case 9:
			case 21: nextState=7; break;
			// Back on mode 10 stores option 0 as 0, while FIRE stores 1 and starts music track 0.
			case 10: recordBuffer[0]=0; saveRecord(); nextState=7; break;
			case 22: nextState=7; break;
			case 23: nextState=3; break;
			case 27: nextState=28; break;
			}
			break;
			case Canvas.UP:
				if (textScroll>0) --textScroll; break;
			case Canvas.DOWN: {int ofs=0; if (screenTitle!=null) ofs=GameResources.getFrameHeight(143)+6;
				// The row count uses the unstretched fh+1 pitch, the same as the rows used by
				// paintListScreen.
				int rows=(groundY-ofs)/(fh+1);
				if (textScroll+rows<textLines.length)
					++textScroll;} break;
			case Canvas.FIRE:
				switch (gameMode) {
				case 8: nextState=5; break;
				case 9: nextState=4; break;
				case 10: recordBuffer[0]=1; saveRecord();
				GameResources.playMusic(0); nextState=7; break;
				case 11: nextState=(inMainMenu)?3:7; break;
				case 12:
				case 15: nextState=7; break;
				// FIRE after a score goes to name entry when the score earns a local slot,
				// otherwise to state 7.
				case 16: if (findRankSlot()!=-1) nextState=13;
				else nextState=7; break;
				case 17: nextState=8; break;
				case 22: nextState=21; break;
				// Mode 23 banks the bonus before showing mode 16, whose text reads bankedScore.
				case 23: selectedIndex=0; bankBonus(); nextState=16; inMainMenu=false; break;
				case 25: nextState=28; break;
				case 26: nextState=7; selectedIndex=0; scrollIndex=0; break;
				case 27: nextState=24; break;
				// Loads the received ranking; enterRankList itself sets nextState to 18.
				case 29: enterRankList(); break;
				} break;
			}
		}

		/**
		 * Prepares the player name field from the saved record.
		 */
		public final void enterNameEntry() {
			screenTitle = getString(49);
			textLines = GameResources.wrapText(getString(54), titleFont, screenWidth-2);
			// The name is read from offset 10 only on the first visit; later visits start from the
			// name kept in playerName, with "Player" when nothing is stored.
			if (playerName==null) {
				playerName=readStringAt(10);
				if (playerName==null || playerName.length()<=0) playerName="Player";
			} defaultName=playerName;
			// Clears input so the key that opened this screen is not typed into the name.
			keyPressed=pendingKey=rawKey=0;
			setSoftKeys(backCmd, helpCmd);
		}

		/**
		 * Renders the player-name entry prompt.
		 */
		public final void paintNameEntry(Graphics g) {GameResources.drawMenuBackground(g);
			int my=0;
			if (screenTitle!=null) {my=GameResources.getFrameHeight(143)+6;
			paintHeader(g, screenTitle, 3); }
			g.setFont(titleFont); int spacing=titleFontHeight+1;
			// The prompt lines and the name row, textLines.length+1 rows in all, are centred
			// between the header and groundY.
			my=(groundY-my-spacing*(textLines.length+1))/2+my;
			g.setColor(0xFFFFFF);
			for (int i=0; i<textLines.length;) {
				GameResources.drawShadowString(g, textLines[i], screenWidth/2, my, Graphics.HCENTER | Graphics.TOP);
				++i;
				my+=spacing;
			}
			// The width includes "|" so that the name does not shift when the caret blinks. The
			// caret shows when tickCount%10 is 6 to 9.
			if (playerName!=null) {int l=(screenWidth-titleFont.stringWidth(playerName+"|"))/2;
			GameResources.drawStringAligned(g, playerName+((tickCount%10)>5?"|":""), l, my, Graphics.TOP | Graphics.LEFT, 0xFE9B63, 0);}
		}

		/**
		 * Edits the player name using text/key input.
		 */
		public final void updateNameEntry() {
			// Taken before editing so the first soft key is restored only when a character is
			// added to an empty name.
			boolean nameEmpty=(playerName!=null && playerName.length()==0);
			if (rawKey>=Canvas.KEY_NUM0 && rawKey<=Canvas.KEY_NUM9
					|| rawKey==Canvas.KEY_STAR || rawKey==Canvas.KEY_POUND) {
				// Digits map to keypadChars 0 to 9, star to the second-last string and pound to
				// the last.
				int l=rawKey==Canvas.KEY_STAR?(keypadChars.length-2)
						:rawKey==Canvas.KEY_POUND?(keypadChars.length-1):(rawKey-Canvas.KEY_NUM0);
				final String keyChars=keypadChars[l];
				// A press within 500 ms of the last one is passed to incrementChar as consecutive.
				final boolean consecutive=System.currentTimeMillis()-lastKeyTime < 500L;
				playerName= GameResources.incrementChar(playerName, 8, consecutive, keyChars);
				lastKeyTime =  System.currentTimeMillis();
				if (nameEmpty && playerName.length()>0) setSoftKeys(backCmd, helpCmd);
			} else
				if (pendingKey==Canvas.FIRE) {
					if (playerName!=null && playerName.length()>0) {
						// The slot is looked up before insertScore: afterwards the inserted equal
						// score would push findRankSlot one place lower.
						writeStringAt(playerName, 10); newRecordIndex=findRankSlot();
						// First place returns through state 22 after the list, but only with the
						// network enabled; otherwise returnState is 0.
						returnState=(findRankSlot()==0)?22:0;
						if (!netEnabled) returnState=0;
						// The name is stored at offset 10 and in the ranking, saved, and the local
						// list is shown.
						insertScore(); saveRecord(); nextState=19;
					}
				} else
					if (pendingKey==Canvas.LEFT || rawKey==-8) {
						if (playerName!=null && playerName.length()>0) {playerName= GameResources.removeLastChar(playerName);
						// An empty name removes the first soft key, so FIRE does nothing until a
						// character is typed.
						if (playerName.length()==0) setSoftKeys(null, helpCmd);
						}
					} else
						if (pendingKey==-7) {playerName=defaultName; nextState=7;}
			// All key fields are cleared each tick, so each press is handled once.
			rawKey=keyPressed=pendingKey=0;
		}

		/**
		 * Prepares the waiting message screen.
		 */
		public final void enterMessage() {screenTitle = getString(33);
		// Used for mode 14 and, through enterSaveScreen, for mode 21; updateWait then polls the
		// transfer.
		textScroll=0; textLines = GameResources.wrapText(getString(41), hintFont, screenWidth-2);
		setSoftKeys(null, helpCmd);
		}

		/**
		 * Prepares the waiting screen and reads the top ranking entry to send.
		 */
		public final void enterSaveScreen() {enterMessage();
			// Offsets 0x24 and 0xF4 are the name and score of the first ranking slot; an empty
			// name becomes null and is sent with score 0.
			savedName=readStringAt(0x24); if (savedName!=null && savedName.length()==0) savedName=null;
			topScore=readIntAt(0xF4);
		}

		/**
		 * Loads the received ranking into display lists.
		 */
		public final void enterRankList() {newRecordIndex=(int) GameData.rankOffset;
		// Row 0 of GameData.rankings gives ranks, row 1 names and row 2 scores, kept as parallel
		// arrays for paintScores.
		recordRanks = GameData.rankings[0]; recordNames = GameData.rankings[1]; recordScores = GameData.rankings[2];
		nextState=18; GameData.ensureLoaded();
		}

		/**
		 * Polls the score transfer and switches to the matching result screen.
		 */
		public final void updateWait() {if (nextState < 0) {
			// Back drops the transfer by clearing GameData.worker. On tick 1 the score is
			// submitted; later ticks wait for finished and map state 0 to 15, 2 to 29, 3 to the
			// rank list and others to 15.
			if (pendingKey==-7) {GameData.worker=null; nextState=7;
			} else if (tickCount==1) {GameData.submitScore(savedName, (savedName==null)?0L:topScore);
			} else if (GameData.finished) {
				if (GameData.state==0) nextState=15;
				else if (GameData.state==2) nextState=29;
				else if (GameData.state==3) enterRankList();
				else nextState=15;
			}
		}
		}

		/**
		 * Prepares the text shown while the connection is made.
		 */
		public final void enterHelpScreen() {
			screenTitle= getString(82);
			textScroll=0; textLines= GameResources.wrapText(getString(83), hintFont, screenWidth-2);
			setSoftKeys(null, null);
		}

		/**
		 * Starts the connection thread and waits for its result.
		 */
		public final void updateLoading() { if (nextState < 0) {
			// status is reset before the thread starts, so a value from an earlier run is not read
			// as its result. Later ticks poll: 1 saves state and goes to 26, any other nonzero
			// value goes to 25.
			if (tickCount==1) {ConnectionThread.status=0; loadTask= new ConnectionThread(titleText, labelText); (new Thread(loadTask)).start();
			}
			else {if (ConnectionThread.status!=0) {if (ConnectionThread.status==1) {saveState(); nextState=26;}
				else nextState=25;
			}
			}
		}
		}

		/**
		 * Prepares the rank list for display.
		 */
		public final void enterScores() {textScroll=0;
			// Mode 19 reads the local table: leading slots with a positive score, at most 8,
			// become rows ranked 1 upward. Mode 18 keeps the lists set by enterRankList.
			if (gameMode==19) {
				int l=0;
				for (; l<8 && readIntAt(0xF4+l*6)>0; ++l);
				recordNames = new String[l]; recordScores = new String[l];
				recordRanks = new String[l];
				for (int i=0; i<l; ++i) {
					recordNames[i] = readStringAt(0x24+i*26);
					recordScores[i] = Integer.toString(readIntAt(0xF4+i*6));
					recordRanks[i] = Integer.toString(i+1);//Rank->Name->Score
				} listTitle=getString(30);
			} else listTitle=getString(33);
			//Scroll so that a new record is visible
			int headerHeight= GameResources.getFrameHeight(143);
			int spacing=bodyFontHeight+2;
			int ofs=6+headerHeight;
			// Scrolls so the new record is the last visible row. Example: spacing 14 and 140 px
			// give 10 rows; newRecordIndex 12 needs 182 px, so textScroll = 13-10 = 3 and rows 3
			// to 12 show.
			if (newRecordIndex<recordNames.length && (newRecordIndex+1)*spacing>groundY-ofs) {
				textScroll=newRecordIndex+1-((groundY-ofs)/spacing);
			} else textScroll=0;
			if (textScroll<0 && textScroll>=recordNames.length) textScroll= 0;
			setSoftKeys(backCmd, null);
		}

		/**
		 * Renders the rank list.
		 */
		public final void paintScores(Graphics g) {
			int headerHeight= GameResources.getFrameHeight(143);
			int spacing=bodyFontHeight+2;
			int ofs=6+headerHeight;
			boolean scrollable=false; int rows=recordNames.length;
			// When the rows don't fit they are cut to as many as fit, with no stretching of the
			// pitch.
			if ((rows*spacing>groundY-ofs)) { scrollable=true;
			rows=(groundY-ofs)/spacing;}//No further adjustment
			GameResources.drawMenuBackground(g);paintHeader(g, listTitle, 3);
			g.setFont(bodyFont); int fh=bodyFontHeight; int my=ofs;
			for (int i=textScroll; i<textScroll+rows; ++i) {
				if (i<recordNames.length) {
					// In mode 18 a white line is drawn above row GameData.rankSplit.
					if (i==GameData.rankSplit && gameMode==18) {g.setColor(0xFFFFFF); g.drawLine(0, my-1, screenWidth, my-1);}
					// The new record blinks red while tickCount%10 is below 5.
					GameResources.drawScoreRow(g, 1, my+1, (screenWidth-4)-((scrollable)?10:0), recordRanks[i], recordNames[i], recordScores[i], (i==newRecordIndex && tickCount%10<5)?0xFF0000:0xFFFFFF);
					my+=spacing;}
			}
			if (scrollable) {
				if (textScroll>0) {
					GameResources.drawFrame(g, 141, screenWidth-1-10, headerHeight+1, Graphics.TOP | Graphics.LEFT, false, false);}
				// The down arrow shows while rows remain below the window; updateScores uses the
				// same test to allow DOWN.
				if (textScroll+(groundY-ofs)/spacing<recordNames.length) {
					GameResources.drawFrame(g, 142, screenWidth-1-10, groundY-1, Graphics.BOTTOM | Graphics.LEFT, false, false);  }
			}
			// An empty list shows message 56 centred in the free area.
			if (my<groundY&&recordNames.length==0)
				GameResources.drawStringAligned(g, getString(56), screenWidth/2, (groundY-fh)/2,
						Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0);
		}

		/**
		 * Advances navigation and paging for the rank list.
		 */
		public final void updateScores() {if (nextState < 0) {switch (pendingKey) {
		case Canvas.UP: if (textScroll>0) --textScroll; break;
		case Canvas.DOWN: {
			int spacing=bodyFontHeight+2;
			int ofs=6+GameResources.getFrameHeight(143);
			// DOWN stops once the last row is visible.
			if (textScroll+(groundY-ofs)/spacing<recordNames.length) {++textScroll;}
		} break;
		case Canvas.FIRE:
			// returnState is used once and cleared. 0 returns to state 7.
			newRecordIndex=-1; nextState=(returnState==0)?7:returnState; returnState=0;
			break;
		}
		} }

		/**
		 * Finds the ranking table slot for the current score.
		 */
		public static int findRankSlot() {
			// The table is kept sorted from high to low, and empty slots read as 0. Example: 500,
			// 300, 100 with bankedScore 300 gives slot 2, since equal scores stay above. -1 means
			// all 8 slots hold a score at least as high.
			final int score=bankedScore;
			final int base=0xF4;
			int i=0;
			for (; i<8 && readIntAt(base+i*6)>=score; ++i) ;//Sorted highscore table
			if (i>=8) return -1;
			return i;
		}

		/**
		 * Inserts the player score into the ranking entries.
		 */
		public static void insertScore() {final int slot=findRankSlot();
			// Names are 26 bytes per slot from 0x24 and scores 6 bytes per slot from 0x24+208 =
			// 0xF4, for 8 slots each.
			if (slot<0) return; final int points= bankedScore;
			final int base=0x24;
			//Shift names (26 bytes each) and scores (6 bytes each) one slot down
			for (int i=181; i>=slot*26; --i) recordBuffer[base+26+i]=recordBuffer[base+i];
			for (int i=41; i>=slot*6; --i) recordBuffer[base+208+6+i]=recordBuffer[base+208+i];
			writeStringAt(playerName, base+slot*26); writeIntAt(points, base+208+slot*6);
		}

		/**
		 * Draws the shared header bar and large title text.
		 * @param s title text to draw, or null for the bar only.
		 * @param ofs top y of the header bar.
		 */
		public final void paintHeader(Graphics g, String s, int ofs) {
			GameResources.drawFrame(g, 143, screenWidth/2, ofs, Graphics.TOP | Graphics.HCENTER, false, false);
			// The caller's font is saved and restored so the header's title font does not carry
			// into later drawing.
			Font f=g.getFont();
			g.setFont(titleFont);
			if (s!=null) GameResources.drawStringAligned(g, s, screenWidth/2, ofs+GameResources.getFrameHeight(143)/2,
					Graphics.HCENTER | Graphics.VCENTER, 0xFEF802, 0);
			g.setFont(f);
		}

	}
