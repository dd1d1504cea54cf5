/*
 * Draws the game screen's parts and loads the resources they use: sprite frames, text, the
 * wandering walker, the crowd, localized strings and MIDI tunes. A frame id is looked up in
 * frameInfo as {file, frame}. A frame of -1 draws the whole image. Any other frame value picks a
 * source rectangle from the lazily loaded table for that file. Images come from a 30-slot cache in
 * getImage, which evicts entries when a load fails or free memory runs low. Walker and crowd state
 * live in static fields that updateView and updateCrowd advance and the draw methods read. Tune
 * requests go through playSoundBK to one worker thread that runs run.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Its instances serve only as the Runnable for the sound worker thread that playSoundBK starts.
 */
public class GameView implements Runnable
{
    /**
     * Each row is an {x, y} screen position where the walker may appear; drawWalker fills it with
     * seven points on first use.
     */
    public static int[][] spawnPoints;
    /**
     * Walker state: 0 picks a new spawn point, 2 counts delay down to zero, 1 plays the animation;
     * only state 1 is drawn.
     */
    public static int view;
    /**
     * Top-left corner for the walker, copied from the chosen spawn point.
     */
    public static int pointX;
    public static int pointY;
    /**
     * In state 2 this is the remaining wait in calls; in state 1 it is a step counter from 0 to 25
     * that selects the animation row.
     */
    public static int delay;
    /**
     * Row of the walker sheet to show, 0 to 4; set to -1 while waiting, and drawWalker draws
     * nothing for negative values.
     */
    public static int frameOffset;
    
    // last spawn point, so the same one is not picked twice in a row
    public static int last;
    
    // crowd
    public static int[][] crowd;
    /**
     * Rows of 13 unsigned bytes from tribune.bin: column 0 feeds a y offset and columns 1 to 12
     * hold x positions, read by initCrowd for modes above 5.
     */
    public static int[][] crowdDB;
    /**
     * At five or more, entry 0 is drawn by drawLeader and skipped by drawCrowd, and drawCrowd
     * switches to top-left anchoring.
     */
    public static int leaders; // number of active crowd entries
    /**
     * Timer value last passed to setCrowdTimer; drawCrowd compares kind-2 timers against it to
     * pick their frames.
     */
    public static int crowdBack;
    
    /**
     * Cache slots for getImage; imgName holds the id of the image in the same slot.
     */
    public static Image[] img;
    public static int[] imgName;
    
    /**
     * Indexed by frame id, each row is {file, frame}: file names the png or table, frame is a
     * table row or -1 for the whole image.
     */
    public static int[][] frameInfo;
    /**
     * table[file][frame] is a source rectangle row; loadTable(int) fills each file on first use
     * and grows the outer array as needed.
     */
    public static int[][][] table;
    
    /**
     * Raw MIDI data indexed by tune number; an entry is null when its resource could not be read.
     */
    public static byte[][] sounds;
    /**
     * Tune index the shared player currently holds, or -1 when none.
     */
    public static int isPlaySound;    
    /**
     * Single shared player; playSound replaces it whenever another tune is requested.
     */
    public static Player p;
        
    public static GameView thisView;
    /**
     * Pending tune request for the worker thread, -1 when none; playSoundBK writes it and run
     * clears it.
     */
    public static int playSound;
    /**
     * Set when the worker thread is started, so playSoundBK starts at most one.
     */
    public static boolean play;
    
    /**
     * Polls every 10 ms until App.exiting is set, playing at most one pending request per pass on
     * this thread rather than the caller's.
     */
    public final void run()
    {
        while(!App.exiting)
        {           
            // the request is taken before playing, so one made meanwhile waits for the next pass
            int id = playSound;
            playSound = -1;
            // The request is cleared even while App.paused is set, so a request made during a
            // pause is dropped, not delayed.
            if(!App.paused)
                if( id > -1 )
                    playSound(id);

            // Yielding and the short sleep keep the polling loop from holding the processor
            // between requests.
            Thread.yield();
            
            try
            {
                Thread.sleep(10);
            }
            catch (Exception e)
            {
            }
        }
    }    
    
    /**
     * Advances the walker one step. The state checks run in order 0, 1, 2 within one call, so a
     * change made by a later block takes effect on the next call. For example, a state-2 countdown
     * that reaches zero switches to state 1, and that state is first handled in the following
     * call.
     */
    public static void updateView()
    {
        if(view == 0 && spawnPoints != null)
        {
            int p = Game.randomBelow(spawnPoints.length);
            // Redraws until the index differs from the one used last time.
            while(last == p)
                p = Game.randomBelow(spawnPoints.length);
            last = p;
            
            pointX = spawnPoints[p][0];
            pointY = spawnPoints[p][1];
            
            view = 2;
            // Waits 0 to 99 calls before the walker shows; frameOffset -1 keeps it hidden
            // meanwhile.
            delay = Game.randomBelow(100);
            frameOffset = -1;
        }
        
        if(view == 1)
        {
            // Maps steps 0 to 24 to rows 0,1,2×5,3,4×5,3,2,3,4×3,3,2×3,1,0; step 25 ends the
            // animation and returns to state 0.
            if(delay < 1)
                frameOffset = 0;
            else if(delay < 2)
                frameOffset = 1;
            else if(delay < 7)
                frameOffset = 2;
            else if(delay < 8)
                frameOffset = 3;
            else if(delay < 13)
                frameOffset = 4;
            else if(delay < 14)
                frameOffset = 3;
            else if(delay < 15)
                frameOffset = 2;
            else if(delay < 16)
                frameOffset = 3;
            else if(delay < 19)
                frameOffset = 4;
            else if(delay < 20)
                frameOffset = 3;
            else if(delay < 23)
                frameOffset = 2;
            else if(delay < 24)
                frameOffset = 1;
            else if(delay < 25)
                frameOffset = 0;
            else view = 0;
            
            // After state 0 is set here, the next call's first block picks a new point and resets
            // delay, so the value this leaves is discarded.
            delay++;
        }
        
        // When the countdown ends, delay is 0, so the animation that follows starts at row 0.
        if(view == 2)
        {
            if(delay > 0)
                delay--;

            if(delay == 0)
                view = 1;
        }
    }
    
    /**
     * Lazily creates the spawn table, advances the walker once per call and draws it only in state
     * 1. Frame 119 is read directly, so frameInfo must already be loaded.
     */
    public static void drawWalker(Graphics g)
    {
        {
            if( spawnPoints == null )
                spawnPoints = new int[][]
                    {
                        {80, 56},
                        {120, 83},
                        {21, 97},
                        {121, 112},
                        {41, 140},
                        {120, 140},
                        {80, 168}
                    };
        }
        
        updateView();
            
        // draw walker
        if(view == 1 && frameOffset >= 0)
        {
            Image walker = getImage(frameInfo[119][0], 119);
            // The sheet stacks five rows vertically; for example a height of 100 gives 20-pixel
            // rows, and frameOffset 3 shows source rows 60 to 79.
            int frmHeight = walker.getHeight()/5;
            drawRegion(g, walker, pointX, pointY, 0, frameOffset*frmHeight, walker.getWidth(), frmHeight, Graphics.TOP | Graphics.LEFT, false);
        }
    }

    /**
     * Draws a width by height region mirrored left to right, one pixel column at a time, each
     * through its own 1-pixel clip. Screen column x+p shows source column srcX+width-1-p: with
     * width 3, p=0 shows srcX+2 and p=2 shows srcX. The caller's clip is replaced by the last
     * column's clip, so callers restore it themselves.
     */
    public static void drawTiledHelper(Graphics g, Image i, int x, int y, int width, int height, int srcX, int srcY)
    {
        for (int p = width - 1; p >= 0; p--)
        {
            g.setClip(x + p, y, 1, height);
            g.drawImage(i, (x - width + 1) + 2 * p - srcX, y - srcY, g.TOP | g.LEFT);
        }
    }
    
    /**
     * Draws the width by height region at (srcX, srcY) of the image with its corner at (x, y),
     * after adjusting x and y for HCENTER/RIGHT and VCENTER/BOTTOM anchors. The image is drawn
     * shifted by the source offset so the clip shows only that region; tiled selects the mirrored
     * column drawer instead.
     */
    public static void drawRegion(Graphics g, Image i, int x, int y, int srcX, int srcY, int width, int height, int trnsfrm, boolean tiled)
    {
        if ((trnsfrm & Graphics.HCENTER) != 0)
            x -= width / 2;
        else if ((trnsfrm & Graphics.RIGHT) != 0)
            x -= width;

        if ((trnsfrm & Graphics.VCENTER) != 0)
            y -= height / 2;
        else if ((trnsfrm & Graphics.BOTTOM) != 0)
            y -= height;

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        // clipRect intersects with the current clip, so the region never spills past it; the saved
        // clip is restored afterwards because both drawing paths change it.
        g.clipRect(x, y, width, height);

        if (tiled)
            drawTiledHelper(g, i, x, y, width, height, srcX, srcY);
        else g.drawImage(i, x - srcX, y - srcY, g.TOP | g.LEFT);

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws a string with a digit sheet of 12 equal cells, digits 0 to 9 then ':' and 'x', using
     * frame 114 when small and 115 otherwise. The animation value picks a row: 2 rows for small, 3
     * for large. Anchoring uses the plain per-character width, not the colon and 'x' spacing
     * tweaks, and the clip is restored at the end.
     */
    public static void drawDigits(Graphics g, String string, int x, int y, int transf, boolean small, int animation)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        int digiID = small ? 114 : 115;
        Image img = GameView.getImage(frameInfo[digiID][0], digiID);

        // Cells are digWidth+1 wide but each character advances digWidth, so neighbours overlap
        // one pixel; a 120-pixel sheet gives digWidth 11 and 12-pixel cells.
        int digWidth = img.getWidth()/12 - 1;
        int digHeight = img.getHeight() / (small ? 2 : 3);
        
        char charray[] = string.toCharArray();
        int scores = charray.length;
        
        if ((transf & Graphics.HCENTER) != 0)
            x -= scores * digWidth / 2;
        else if ((transf & Graphics.RIGHT) != 0)
            x -= scores * digWidth;

        if ((transf & Graphics.VCENTER) != 0)
            y -= digHeight / 2;
        else if ((transf & Graphics.BOTTOM) != 0)
            y -= digHeight;
        
        int yOff = animation * digHeight; // animations are stored one below another

        for (int s = 0; s < scores; s++)
        {
            // Characters outside the switch keep n at -1; they draw nothing but still advance x,
            // so a space leaves a gap.
            int n = -1;
            
            switch(charray[s])
            {
                case ':':
                    n = 10;
                    break;
                case 'x':
                    n = 11;
                    break;
                case '1':
                    n = 1;
                    break;
                case '2':
                    n = 2;
                    break;
                case '3':
                    n = 3;
                    break;
                case '4':
                    n = 4;
                    break;
                case '5':
                    n = 5;
                    break;
                case '6':
                    n = 6;
                    break;
                case '7':
                    n = 7;
                    break;
                case '8':
                    n = 8;
                    break;
                case '9':
                    n = 9;
                    break;
                case '0':
                    n = 0;
                    break;
            }
            
            if (n != -1)
            {
                // A colon is drawn 1 pixel right and advances digWidth-1 in total; an 'x' is drawn
                // 2 pixels right and advances digWidth+4.
                if( n == 10 )
                    x++;
                if( n == 11 )
                    x+=2;
                
                g.setClip(x, y, digWidth+1, digHeight);
                // Shifting the sheet left by n cells puts cell n under the clip: with 12-pixel
                // cells, '3' draws the sheet at x-36 and shows its columns 36 to 47.
                g.drawImage(img, x - (digWidth + 1) * n, y - yOff, g.TOP | g.LEFT);
            }

            x += digWidth;
            if( n == 10 )
                x-=2;
            if( n == 11 )
                x+=2;
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Draws one table row with the current font and color clr: id at x+2, name in a column after
     * room for three digits, value right-aligned at x2. Font widths of "999" and "99999" size the
     * id and value columns, and the name is shortened to what remains.
     */
    public static void drawScoreRow(Graphics g, int x, int y, int x2, String id, String name, String value, int clr)
    {
        int right = x2 - 4;
        
        Font font = g.getFont();
        int fwidth = font.stringWidth("999") + 2;
        int fwidth2 = font.stringWidth("99999") + 2;
        // Space left for the name between x and right after the id and value columns; fitString
        // gets it minus 2.
        int fwidth3 = right - fwidth - fwidth2 - x;
        int sx = x + 2;
        int sx2 = sx + fwidth + 2;
        name = fitString(name, font, fwidth3 - 2);
        
        g.setColor(clr);
        drawShadowString(g, id, sx, y, Graphics.LEFT | Graphics.TOP);
        drawShadowString(g, name, sx2, y, Graphics.LEFT | Graphics.TOP);
        drawShadowString(g, value, x2, y, Graphics.RIGHT | Graphics.TOP);
    }
        
    /**
     * Returns s when it fits width w, otherwise the longest prefix plus ".." that fits. With s
     * "abcdef", the tries are "abcdef", "abcde..", "abcd.." and so on down to "a..". If none fits
     * it returns "???".
     */
    public static String fitString(String s, Font f, int w)
    {
        int offset;
        
        for (offset = s.length(); offset > 0; offset--)
        {
            String fit = (offset == s.length() ? s : (s.substring(0, offset) + ".."));
            
            if (f.stringWidth(fit) <= w)
                return fit;
        }
        
        // Also reached for an empty s, because the loop runs zero times.
        return "???";
    }
    
    /**
     * Draws s in black one pixel down and right, then in the caller's color on top; the graphics
     * color ends as it started.
     */
    public static void drawShadowString(Graphics g, String s, int x, int y, int trnsfrm)
    {
        int c = g.getColor();
        
        g.setColor(0x000000);
        g.drawString(s, x + 1, y + 1, trnsfrm);
        
        g.setColor(c);
        g.drawString(s, x, y, trnsfrm);
    }

    /**
     * Draws a black shadow, then the text in a vertical gradient from c1 at the top to c2 at the
     * bottom, one pixel row per pass. The top and bottom 3 rows take the plain end colors and the
     * rows between are blended linearly. The clip is restored at the end, while the color is left
     * at the last row's.
     */
    public static void drawGradientString(Graphics g, String s, int x, int y, int trnsfrm, int c1, int c2)
    {
        g.setColor(0x000000);
        // drawLabel handles the anchor for the shadow and draws it one pixel higher than its y, so
        // the shadow sits at y with a one-pixel x offset.
        drawLabel(g, s, x + 1, y + 1, trnsfrm);
        
        int cX = g.getClipX();
        int cY = g.getClipY();
        int cW = g.getClipWidth();
        int cH = g.getClipHeight();
        
        int r1 = (c1 >> 16) & 0xFF;
        int g1 = (c1 >> 8) & 0xFF;
        int b1 = c1 & 0xFF;
        
        int dr = ((c2 >> 16) & 0xFF) - r1;
        int dg = ((c2 >> 8) & 0xFF) - g1;
        int db = (c2 & 0xFF) - b1;
        
        Font f = g.getFont();
        int fh = f.getHeight();
        int fw = f.stringWidth(s);
            
        if ((trnsfrm & Graphics.HCENTER) != 0)
            x -= fw / 2;
        else if ((trnsfrm & Graphics.RIGHT) != 0)
            x -= fw;

        if ((trnsfrm & Graphics.VCENTER) != 0)
            y -= fh / 2;
        else if ((trnsfrm & Graphics.BOTTOM) != 0)
            y -= fh;

        final int CUSTOM_FONTS_INSIDE_SPACE = 3;
        
        // draw the text one pixel row at a time, blending from c1 to c2
        int d = fh - 2*CUSTOM_FONTS_INSIDE_SPACE;
        for(int f2 = 0; f2 < fh; f2++)
        {
            if( f2 < CUSTOM_FONTS_INSIDE_SPACE )
                g.setColor(c1);
            else if( f2 >= fh-CUSTOM_FONTS_INSIDE_SPACE )
                g.setColor(c2);
            else
            {
                // With font height 16, d is 10: row 3 gets c1, row 8 is halfway between the two
                // colors, and row 13 onward gets c2. The middle branch is only reached when fh
                // exceeds 6, so d is then at least 1.
                int fMu = Math.abs(f2-CUSTOM_FONTS_INSIDE_SPACE);
                int r = r1 + dr*fMu/d;
                int gr = g1 + dg*fMu/d;
                int b = b1 + db*fMu/d;
                g.setColor((r << 16) | (gr << 8) | b );
            }
            // Each pass clips to one screen-wide pixel row and redraws the whole string, so only
            // that row of glyph pixels takes the current color.
            g.setClip(0, y+f2, Game.screenWidth, 1);
            g.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
        }
        
        g.setClip(cX, cY, cW, cH);
    }
    
    /**
     * Draws txt with its top-left corner one pixel above y, after converting any anchor other than
     * LEFT|TOP to a top-left position using the current font's size.
     */
    public static void drawLabel(Graphics g, String txt, int x, int y, int trnsfrm)
    {
        if (trnsfrm != (Graphics.LEFT | Graphics.TOP))
        {
            Font f = g.getFont();
            int fh = f.getHeight();
            int fw = f.stringWidth(txt);
            
            if ((trnsfrm & Graphics.HCENTER) != 0)
                x -= fw / 2;
            else if ((trnsfrm & Graphics.RIGHT) != 0)
                x -= fw;

            if ((trnsfrm & Graphics.VCENTER) != 0)
                y -= fh / 2;
            else if ((trnsfrm & Graphics.BOTTOM) != 0)
                y -= fh;
        }
        
        g.drawString(txt, x, y - 1, Graphics.LEFT | Graphics.TOP);
    }
    
    /**
     * Draws s in color with a one-pixel outline: the outline copies sit left, right, above and
     * below the final position (x, y-1). The anchor is resolved first against the current font's
     * size.
     */
    public static void drawOutlinedString(Graphics g, String s, int x, int y, int trnsfrm, int color, int outline)
    {
        Font f = g.getFont();
        int fh = f.getHeight();
        int fw = f.stringWidth(s);
            
        if ((trnsfrm & Graphics.HCENTER) != 0)
            x -= fw / 2;
        else if ((trnsfrm & Graphics.RIGHT) != 0)
            x -= fw;

        if ((trnsfrm & Graphics.VCENTER) != 0)
            y -= fh / 2;
        else if ((trnsfrm & Graphics.BOTTOM) != 0)
            y -= fh;
        
        final int d = 1;
        g.setColor(outline);

        g.drawString(s, x-d, y-d, Graphics.LEFT | Graphics.TOP);
        g.drawString(s, x, y-d-d, Graphics.LEFT | Graphics.TOP);
        g.drawString(s, x+d, y-d, Graphics.LEFT | Graphics.TOP);
        g.drawString(s, x, y+d-d, Graphics.LEFT | Graphics.TOP);

        g.setColor(color);
        g.drawString(s, x, y-d, Graphics.LEFT | Graphics.TOP);
    }
    
    /**
     * Clips drawing to the area above Game.baseY, draws frame 104 centered in it, then the walker.
     * Frames 105 and 106 are drawn at the bottom-left and bottom-right corners only when the
     * matching Game.commands entry is set. The clip is left set on return.
     */
    public static void drawScene(Graphics g)
    {
        g.setClip(0, 0, Game.screenWidth, Game.baseY);
        drawFrame( g, 104, Game.screenWidth/2, Game.baseY/2, Graphics.VCENTER | Graphics.HCENTER, false, false);
        
        drawWalker(g);
        
        // left side frame
        if( Game.commands != null && Game.commands[0] != null )
            drawFrame( g, 105, 0, Game.baseY, Graphics.BOTTOM | Graphics.LEFT, false, false);
        
        // right side frame
        if( Game.commands != null && Game.commands[1] != null )
            drawFrame( g, 106, Game.screenWidth, Game.baseY, Graphics.BOTTOM | Graphics.RIGHT, false, false);
        
    }
    
    /**
     * Covers the area above Game.baseY with rows of frame 104, each row shifted left by 0, 1/3 or
     * 2/3 of the frame width in turn. For a 30-pixel frame the rows shift by 0, 10, 20, then 0
     * again. The inner loop runs to screenWidth+xShift so shifted rows still reach the right edge.
     */
    public static void drawTiledBackground(Graphics g)
    {
        g.setClip(0, 0, Game.screenWidth, Game.baseY);
        
        Image img = getImage(frameInfo[104][0], 104);
        int frmWidth = img.getWidth();
        int frmHeight = img.getHeight();
        
        for(int y = 0; y < Game.baseY; y += frmHeight)
        {
            int xShift = (y/frmHeight) % 3;
            xShift = (xShift*frmWidth)/3;
            
            for(int x = 0; x < Game.screenWidth + xShift; x += frmWidth)
                drawFrame(g, 104, x-xShift, y, Graphics.TOP | Graphics.LEFT, false, false);
        }
    }
    
    /**
     * Builds a String from sl bytes at offset i. A byte with its high bit set is joined with the
     * next byte: its low six bits become bits 6 to 11 and the next byte's low six bits fill bits 0
     * to 5. For example 0xC3 0xA9 gives 0xE9. A high-bit byte that is the last one is cast alone,
     * sign-extended.
     */
    public static String decodeString(byte[] si, int i, int sl, int ln)
    {
        String value = "";

        for (int p = 0; p < sl; ++p)
        {
            int c = si[i + p];

            if ((c & 0x80) != 0 && ++p < sl)
                c = (c << 6 & 0xFC0) | si[i + p] & 0x003F;

            value += (char) c;
        }

        return value;
    }

    /**
     * Loads a localized string table, trying lang, then the application's Locale property, then
     * the microedition.locale system property, each in full and then by its first two characters.
     * en.str is the last fallback. Returns null when no file is found.
     */
    public static String[] getString(String lang)
    {
        byte[] stringIndex = null;
        String[] labels = null;
        
        if (lang != null)
            stringIndex = GameView.readResource("/" + lang + ".str");
        
        if (stringIndex == null)
        {
            lang = ((MIDlet)App.midlet).getAppProperty("Locale");
                
            if (lang != null)
                stringIndex = GameView.readResource("/" + lang + ".str");
            if (lang != null && stringIndex == null)
                stringIndex = GameView.readResource("/" + lang.substring(0, 2) + ".str");
        
            if (stringIndex == null)
                lang = System.getProperty("microedition.locale");
        
            if (lang != null && stringIndex == null)
                stringIndex = GameView.readResource("/" + lang + ".str");
            if (lang != null && stringIndex == null)
                stringIndex = GameView.readResource("/" + lang.substring(0, 2) + ".str");
        
            if (stringIndex == null)
                stringIndex = GameView.readResource("/en.str");
        }
        
        try
        {
            if( stringIndex != null )
            {//parse strings
                // The file starts with a big-endian 16-bit count, followed by that many
                // NUL-terminated encoded strings.
                int numItems = ((stringIndex[0] & 255) << 8) | (stringIndex[1] & 255); // read number of items
                int pos = 2;
                labels = new String[numItems];
                
                for(int i = 0; i < numItems; i++)
                {
                    int sl = 1;

                    // A string without a terminator in the next 5000 bytes leaves its label null.
                    // Running past the data throws, which the empty catch absorbs, returning
                    // whatever labels were filled so far.
                    for (int p = 0; p < 5000; ++p)
                        if (stringIndex[pos + p] == 0)
                        {
                            labels[i] = GameView.decodeString(stringIndex, pos, p, i);
                            pos += p + 1;
                            break;
                        }
                }
            }
        }
        catch (Exception ex)
        {
        }
        
        return labels;
    }
    
    /**
     * Splits a resource into rows of w bytes; trailing bytes that do not fill a row are dropped.
     * With common false, negative bytes become 0 to 255, so 0xC8 reads as 200. With common true
     * they stay signed, -128 to 127.
     */
    public static int[][] loadTable(String name, int w, boolean common)
    {
        boolean specialCase = false;
        byte[] si = GameView.readResource(name);
        int[][] loadedFrameInfo = new int[si.length/w][w];

        for (int i = 0; i < loadedFrameInfo.length; i++)
        {
            loadedFrameInfo[i] = new int[w];

            for (int p = 0; p < w; p++)
            {
                if (!common && si[i * w + p] < 0)
                {
                    loadedFrameInfo[i][p] = si[i * w + p] + 256;
                    if (specialCase && p == 1 && (loadedFrameInfo[i][p] - 56) % 62 == 0)
                        loadedFrameInfo[i][p] += 256;
                }
                else
                {
                    if (specialCase && p == 1 && (si[i * w + p] - 56) % 62 == 0)
                        loadedFrameInfo[i][p] = si[i * w + p] + 256;
                    else loadedFrameInfo[i][p] = si[i * w + p];
                }
            }
        }
        
        return loadedFrameInfo;
    }
    
    /**
     * An empty string is returned unchanged.
     */
    public static String removeLastChar(String text)
    {
        if (text.length() > 0)
            text = text.substring(0, text.length() - 1);
        return text;
    }

    /**
     * When automated and the last character is in chars, replaces it with the next one in chars,
     * wrapping to the first. Otherwise appends chars' first character if the text is shorter than
     * maxLen. With chars "abc", "xa" becomes "xb" and "xc" becomes "xa". A last character not in
     * chars also leads to an append.
     */
    public static String cycleLastChar(String ttext, int maxLen, boolean automated, String chars)
    {
        int v = -1;

        if (automated && ttext.length() > 0)
        {
            v = chars.indexOf((char) ttext.charAt(ttext.length() - 1));
            if (v >= 0)
            {
                v = (v + 1) % chars.length();
                ttext = ttext.substring(0, ttext.length() - 1) + chars.charAt(v);
            }
        }

        if (v == -1 && ttext.length() < maxLen)
            ttext += chars.charAt(0);

        return ttext;
    }

    /**
     * Splits text into lines at each '\n' and, when a font is given, breaks any longer segment so
     * each line fits width w. Lines grow by one array slot each, and empty text returns null. With
     * no font, "ab\ncd" gives "ab" and "cd". Each line is cut at r inclusive, and p then resumes
     * after r.
     */
    public static String[] wrapText(String ttext, Font f, int w)
    {
        String[] lines = null;

        for (int p = 0; p < ttext.length();)
        {
            int r = -1;

            if ((r = ttext.indexOf('\n', p)) < 0)
                r = ttext.length() - 1;

            if (f != null && f.stringWidth(ttext.substring(p, r + 1)) > w)
            {
                int k = p, k2 = k;

                // Walks forward space by space while the text up to and including that space still
                // fits, then backs up to the last space before where the walk stopped.
                while (k2 >= 0 && f.stringWidth(ttext.substring(p, k2 + 1)) <= w)
                    k = k2 = ttext.indexOf(' ', k2 + 1);

                if (k < 0)
                    k = ttext.lastIndexOf(' ');
                else k = ttext.lastIndexOf(' ', k - 1);

                // No usable space after p, so the segment is broken mid-word: k grows while the
                // text through k+1 stays narrower than w.
                if (k <= p)
                {
                    k = p + 1;

                    while (f.stringWidth(ttext.substring(p, 1 + k + 1)) < w)
                        ++k;
                }

                r = k;
            }

            if (lines == null)
                lines = new String[1];
            else // copy array with inc
            {
                String[] linesHelper = lines;

                lines = new String[1 + linesHelper.length];
                System.arraycopy(linesHelper, 0, lines, 0, linesHelper.length);
            }

            // A newline ending the line is left out; a space used as the break stays and is
            // removed by trim when a font is set.
            lines[lines.length - 1] = ttext.charAt(r) == '\n' ? ttext.substring(p, r) : ttext.substring(p, r + 1);

            if (f != null)
                lines[lines.length - 1] = lines[lines.length - 1].replace('\r', ' ').trim();

            p = r + 1;
        }

        return lines;
    }
    
    /**
     * Reads a whole resource through the application class's getResourceAsStream, adding a leading
     * '/' when absent. Any failure, including a missing resource, returns null.
     */
    public static byte[] readResource(String res)
    {
        if(res.charAt(0) != '/')
            res = '/' + res;
        
        InputStream is = null;
        try
        {
            is = ((Object)App.midlet).getClass().getResourceAsStream(res);
            byte[] si = new byte[1024];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // Reads 1024-byte chunks until read returns 0 or -1.
            for (int i = 1; i > 0;)
                if ((i = is.read(si)) > 0)
                    baos.write(si, 0, i);

            return baos.toByteArray();
        }
        catch (Exception ex)
        {
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (Exception ex)
            {
            }
        }

        return null;
    }
            
    /**
     * Each call, every active crowd entry with time left loses one tick with a 1 in 2 chance, so
     * timers run down at a random pace.
     */
    public static void updateCrowd()
    {
        if( crowd != null )
            for(int i = crowd.length-1; i >= 0; i--)
                if( crowd[i][2] != 0 && crowd[i][4] > 0 )
                    if( Game.randomBelow(2) == 0 )
                        crowd[i][4]--;
    }
    
    /**
     * Records val in crowdBack and sets the timer of every active entry to it; inactive entries
     * keep theirs.
     */
    public static void setCrowdTimer(int val)
    {
        crowdBack = val;
        if( crowd != null )
            for(int i = crowd.length-1; i >= 0; i--)
                if( crowd[i][2] != 0 )
                    crowd[i][4] = val;
    }
    
    /**
     * With five or more leaders, draws entry 0 anchored bottom-left at its position minus the
     * offset. While its timer runs, the frame alternates between base+1 and base+2 by timer
     * parity.
     */
    public static void drawLeader(Graphics g, int offX, int offY)
    {
        if( crowd == null || leaders < 5 )
            return;
        
        int ti = 0;
        int count = crowd[ti][3];
        int frame = crowd[ti][4];
        
        if( frame > 0 )
            count += 1 + (frame % 2);
        
        drawFrame(g, count, crowd[ti][0] - offX, crowd[ti][1] - offY, Graphics.BOTTOM | Graphics.LEFT, false, false);
    }
    
    /**
     * Draws the active crowd entries in array order, skipping entry 0 when drawLeader handles it.
     * The drawn frame is the entry's base frame plus a step chosen from its kind and remaining
     * timer.
     */
    public static void drawCrowd(Graphics g, int offX, int offY)
    {
        if( crowd == null )
            return;
        
        for(int ti = 0; ti < crowd.length; ti++)
        {
            if( leaders >= 5 && ti == 0  )
                continue;
                
            // Returns at the first inactive entry, relying on initCrowd placing all active entries
            // at the front.
            if( crowd[ti][2] == 0 )
                return;

            int count = crowd[ti][3];
            int frame = crowd[ti][4];

            if( frame > 0 )
            {
                // Kind 2 with crowdBack 10: timer 10 or 9 adds 1, 8 or 7 adds 2, then 6 down to 1
                // alternate between 3 and 4, odd timers adding 4.
                if( crowd[ti][2] == 2 )
                {
                    if( frame > crowdBack-4 )
                        count += 1 + (frame>crowdBack-2 ? 0 : 1);
                    else if(frame > 0)
                        count += 3 + (frame % 2);
                }
                else if( crowd[ti][2] == 3 )
                {
                    // Kind 3: timer 1 adds 2; higher timers alternate between 2 and 3, odd timers
                    // adding 3.
                    if( frame == 1 )
                        count += 2;
                    else if(frame > 1)
                        count += 2 + (frame % 2);
                }
                else
                {
                    count += 1 + (frame % 2);
                }
            }

            // Small groups stand on their y position; larger groups hang their frames down from
            // it.
            int cfg = leaders<5 ? (Graphics.BOTTOM | Graphics.LEFT) : (Graphics.TOP | Graphics.LEFT);
            drawFrame(g, count, crowd[ti][0] - offX, crowd[ti][1] - offY, cfg, false, false);
        }
    }
    
    /**
     * Fills the 16-entry crowd for a mode. Each entry is {x, y, kind, base frame, timer}, and kind
     * 0 marks an unused entry. The first leadersV entries are set up and the rest marked unused.
     * All timers are reset first, and tribune.bin is loaded once.
     */
    public static void initCrowd(int mode)
    {
        int leadersV;
        
        if( crowd == null )
            crowd = new int[16][5];
        if( crowdDB == null )
            crowdDB = loadTable("tribune.bin", 13, false);
        
        setCrowdTimer(0);
        // Mode 0 gives 1 entry, 4 gives 2, 5 gives 4; above 5 it is 1+5*(1+mode%3), so 6 gives 6,
        // 7 gives 11 and 8 gives 16.
        leadersV = 1+(mode % 3);
        
        if( mode == 5 )
            leadersV++;
        else if(mode > 5 )
            leadersV=1+5*(1+mode%3);
                    
        for(int ti = 0; ti < crowd.length; ti++)
        {
            if( ti < leadersV )
            {
                crowd[ti][1] = Game.screenHeight - 11;
                int xh = Game.randomBelow(10);
                int xOff = 0;
                
                int count = 0;
                if( mode < 3 )
                {
                    if( ti == 0 )
                    {
                        count = 50;
                        xOff = xh;
                    }
                    else if( ti == 1 )
                    {
                        count = 53;
                        xOff = 60-xh;
                    }
                    else
                    {
                        count = 56;
                        xOff = 20;
                    }
                }
                else if( mode < 6 )
                {
                    crowd[ti][1] = Game.screenHeight - 11;
                    if( ti == 0 )
                    {
                        count = 67;
                        xOff = xh;
                    }
                    else if( ti == 1 )
                    {
                        count = 62;
                        xOff = 60-xh;
                    }
                    else if( ti == 2 )
                    {
                        count = 70;
                        xOff = 20;
                    }
                    else
                    {
                        count = 59;
                        xOff = 40;
                    }
                }
                else 
                {
                    if( ti == 0 )
                    {
                        count = 74;
                        crowd[ti][0] = 10;
                        crowd[ti][1] = Game.baseY;
                    }
                    else
                    {
                        // rest is at least 1. Below 6 it is raised at random up to 5, otherwise
                        // replaced by 0 to 11, so column 1+rest stays within the 13-byte row.
                        int row = Game.randomBelow(crowdDB.length);
                        int rest = (crowdDB.length-row);
                        if( rest < 6 )
                            rest += Game.randomBelow(6-rest);
                        else
                            rest = Game.randomBelow(12);

                        // Column 0 counts up toward 204; a value of 204 puts the entry at
                        // Game.baseY itself.
                        crowd[ti][1] = Game.baseY - (204 - crowdDB[row][0]);
                        crowd[ti][0] = crowdDB[row][1+rest];
                        // Base frames 77, 80, ... 101, one of nine chosen at random.
                        count = 77+3*Game.randomBelow(9);
                    }
                }

                // Base frame 62 gives kind 2 and 70 gives kind 3; these kinds select drawCrowd's
                // special frame steps.
                if( count == 62 )
                    crowd[ti][2] = 2;
                else if( count == 70 )
                    crowd[ti][2] = 3;
                else crowd[ti][2] = 1;

                if( mode < 6 )
                    crowd[ti][0] = 60+xOff;

                crowd[ti][3] = count;
                
                // keep entries from index 1 on sorted by y
                if( mode > 5 )
                {
                    // Entry 0 is left out of the insertion sort; ascending y means drawCrowd
                    // paints entries higher on screen first.
                    if(ti > 1)
                        for(int ti2 = ti; ti2 > 1 && crowd[ti2][1] < crowd[ti2-1][1]; ti2--)
                        {
                            int[] temp = crowd[ti2-1];
                            crowd[ti2-1] = crowd[ti2];
                            crowd[ti2] = temp;
                        }
                }
            }
            else crowd[ti][2] = 0;
        }
        leaders = leadersV;
    }

    /**
     * Returns the frame's width from its table row, or the whole image's width when its frame is
     * -1. Any failure yields 0.
     */
    public static int getFrameWidth(int id)
    {
        try
        {
            if( frameInfo[id][1] != -1 )
            {
                loadTable(frameInfo[id][0]);
                return table[frameInfo[id][0]][frameInfo[id][1]][2];
            }
            else
            {
                return getImage(frameInfo[id][0], id).getWidth();
            }
        }
        catch(Exception e)
        {
        }
        return 0;
    }
    
    /**
     * Same lookup as getFrameWidth, but reading the height column.
     */
    public static int getFrameHeight(int id)
    {
        try
        {
            if( frameInfo[id][1] != -1 )
            {
                loadTable(frameInfo[id][0]);
                return table[frameInfo[id][0]][frameInfo[id][1]][3];
            }
            else
            {
                return getImage(frameInfo[id][0], id).getHeight();
            }
        }
        catch(Exception e)
        {
        }
        return 0;
    }
    
    /**
     * Draws frame id with its anchor at (x0, y0); any exception is swallowed, so an unknown id
     * draws nothing. A table frame is resolved against its width and height, clipped to its
     * rectangle and drawn from the shared sheet image, then the clip is restored. With origo the
     * row's origin offset is subtracted first; rep selects the mirrored column drawer.
     */
    public static void drawFrame(Graphics g, int id, int x0, int y0, int configuration, boolean rep, boolean origo)
    {
        try
        {
            // frame is a region of a sprite sheet described by its table
            if( frameInfo[id][1] != -1 )
            {
                int file = frameInfo[id][0];
                int frame = frameInfo[id][1];
                loadTable(file);
                
                int curClipX = g.getClipX();
                int curClipY = g.getClipY();
                int curClipW = g.getClipWidth();
                int curClipH = g.getClipHeight();

                // apply the frame's signed origin offset
                if( origo )
                {
                    // Columns 4 and 5 above 128 count as negative: 250 means -6, so x0 moves 6
                    // pixels right.
                    x0 -= table[file][frame][4] > 128 ? (table[file][frame][4]-256) : table[file][frame][4];
                    y0 -= table[file][frame][5] > 128 ? (table[file][frame][5]-256) : table[file][frame][5];
                }

                if((configuration & Graphics.RIGHT) != 0)
                    x0 -= table[file][frame][2];
                else if((configuration & Graphics.HCENTER) != 0)
                    x0 -= table[file][frame][2]/2;

                if((configuration & Graphics.BOTTOM) != 0)
                    y0 -= table[file][frame][3];
                else if((configuration & Graphics.VCENTER) != 0)
                    y0 -= table[file][frame][3]/2;

                g.clipRect(x0, y0, table[file][frame][2], table[file][frame][3]);

                if(rep)
                    drawTiledHelper(g, getImage(file, -1), x0, y0, table[file][frame][2], table[file][frame][3], table[file][frame][0], table[file][frame][1]);
                else g.drawImage(getImage(file, -1), x0-table[file][frame][0], y0-table[file][frame][1], Graphics.TOP | Graphics.LEFT);

                g.setClip(curClipX, curClipY, curClipW, curClipH);

                return;
            }
            else
            {
                // A whole image passes configuration to drawImage as its anchor; the rep path
                // ignores the anchor and draws from (x0, y0).
                Image img = getImage(frameInfo[id][0], id);
                if(rep)
                    drawTiledHelper(g, img, x0, y0, img.getWidth(), img.getHeight(), 0, 0);
                else g.drawImage(img, x0, y0, configuration);
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Ensures table[id] is loaded, growing the outer array to id+1 and copying existing entries;
     * an already loaded file returns at once.
     */
    public static void loadTable(int id)
    {
        if (table != null && table.length > id && table[id] != null)
            return;

        if (table == null)
            table = new int[id + 1][][];
        else if (table.length <= id)
        {
            int[][][] oldTable = table;
            table = new int[id + 1][][];
            System.arraycopy(oldTable, 0, table, 0, oldTable.length);
        }

        // rows hold srcX, srcY, width, height; sheets 5, 26, 27 and 28 also hold an origin x, y
        table[id] = loadTable(Integer.toString(id) + ".bin", (id == 5 || id == 26 || id == 27 || id == 28) ? 6 : 4, false);
    }

    /**
     * Keeps bytes signed (common is true) so a stored 0xFF reads as -1, the marker for a
     * whole-image frame.
     */
    public static void loadFi()
    {
        frameInfo = loadTable("framesInfo.bin", 2, true);
    }

    /**
     * Empties the first cache slot holding image i so the next getImage for it reloads from its
     * resource.
     */
    public static void releaseImage(int i)
    {
        if (img != null)
            for (int p = 0; p < img.length; p++)
                if (imgName[p] == i && img[p] != null)
                {
                    img[p] = null;
                    break;
                }
    }

    /**
     * Loads "/index.png" into slot i; any Throwable, including running out of memory, leaves the
     * slot null so getImage can free space and retry.
     */
    public static void loadImage(int i, int index, boolean tbl)
    {
        if (!tbl)
        {
            try
            {
                img[i] = Image.createImage("/" + index + ".png");
            }
            catch (Throwable ex)
            {
            }
        }
    }

    /**
     * Returns the cached image for id, loading "/id.png" on a miss (tbl is false, so index does
     * not pick the file). A hit records Game.spareCounter as the slot's visit value. A miss uses
     * the first empty slot and, under memory pressure, frees the slot with the highest visit
     * value. It may still return null when nothing more can be freed.
     */
    public static Image getImage(int id, int index)
    {
        boolean tbl = false;
        int heap = 20000;

        int num = 30;
        int i2;
        if (img == null)
        {
            img = new Image[num];
            imgName = new int[num];
            imgVisit = new int[num];
        }

        i2 = -1;

        for (int p = 0; p < num; p++)
        {
            if (imgName[p] == id && img[p] != null)
            {
                imgVisit[p] = Game.spareCounter;

                return img[p];
            }

            if (i2 < 0 && img[p] == null)
                i2 = p;
        }

        if(i2 >= 0)
            loadImage(i2, tbl ? index : id, tbl);
        
        // Recovery runs when no slot is free, when the load failed, or when fewer than 20000 bytes
        // stay free.
        if (i2 < 0 || Runtime.getRuntime().freeMemory() < heap || img[i2] == null)
        {
            System.gc();
            Thread.yield();
            if (i2 < 0)
            {
                // no free slot: reuse the slot with the highest visit counter
                for (int p = 0; p < num; p++)
                    if (i2 < 0 || imgVisit[i2] < imgVisit[p])
                    {
                        i2 = p;
                    }
                img[i2] = null;
                System.gc();
                Thread.yield();
            }

            if (img[i2] == null)
                loadImage(i2, tbl ? index : id, tbl);

            int prev = 0;
            // Frees one other image per pass, highest visit value first, collecting garbage and
            // retrying the load, until memory suffices and the image is loaded or no other image
            // remains.
            while (prev >= 0 && (Runtime.getRuntime().freeMemory() < heap || img[i2] == null))
            {
                prev = -1;
                
                for (int p = 0; p < num; p++)
                {
                    if (p != i2 && img[p] != null && (prev < 0 || imgVisit[prev] < imgVisit[p]))
                    {
                        prev = p;
                    }
                }

                if (prev >= 0)
                {
                    img[prev] = null;
                }

                System.gc();
                Thread.yield();

                if (img[i2] == null)
                    loadImage(i2, tbl ? index : id, tbl);
            }
        }

        // The slot is stamped even when the load failed, so imgName can name an id whose image is
        // still null.
        imgName[i2] = id;
        imgVisit[i2] = Game.spareCounter;

        return img[i2];
    }
    /**
     * Visit value per cache slot, written from Game.spareCounter on each hit and load.
     */
    public static int[] imgVisit;

    ///////////////// sound /////////////////
    public static void stopTune(int id)
    {
        // Acts only when id is the tune now held; each release step is tried separately so a
        // failing step does not skip the others.
        if( id == isPlaySound )
        {
            try
            {
                if (p != null)
                {
                    try
                    {
                        p.stop();
                    }
                    catch (Exception ex)
                    {
                    }
                    try
                    {
                        p.deallocate();
                    }
                    catch (Exception ex)
                    {
                    }
                    try
                    {
                        p.close();
                    }
                    catch (Exception ex)
                    {
                    }
                    p = null;
                }
            }
            catch (Exception ex)
            {
            }

            isPlaySound = -1;            
        }
    }
    
    /**
     * Stops whatever tune is held, whatever its index.
     */
    public static void stopTune()
    {
        stopTune(isPlaySound);
    }
    
    /**
     * Plays tune id only when Game.saveData[0] is 1. A player already holding the same tune is
     * restarted; for any other tune the old one is released and a new MIDI player is built from
     * sounds[id].
     */
    public static void playSound(int id)
    {
        if( Game.saveData == null || Game.saveData[0] != 1 )
            return;

        try
        {
            // create a new player unless this tune is already loaded
            if (p == null || isPlaySound != id)
            {
                stopTune();
                try
                {
                    p = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/midi");
                }
                catch (Exception ex)
                {
                }
            }

            // If creating the player failed, p is null here and start throws, so the catch records
            // that nothing is playing.
            p.start();

            isPlaySound = id;
        }
        catch (Exception ex)
        {
            isPlaySound = -1;
        }
    }
    
    /**
     * Queues tune id for the worker thread, starting that thread on first use; a newer request
     * overwrites one not yet taken.
     */
    public static void playSoundBK(int id)
    {
        playSound = id;
        
        if(!play)
        {
            play = true;
            thisView = new GameView();
            new Thread(thisView).start();
        }            
    }
    
    /**
     * Reads tunes 0 to 4 from resources named by their index; readResource adds the leading '/',
     * and a missing resource leaves its entry null.
     */
    public static void loadSounds()
    {
        sounds = new byte[5][];
        Player[] helper = new Player[sounds.length];
        Player p = null;
        
        for (int i = 0; i < sounds.length; i++)
        {
            try
            {
                byte[] b = GameView.readResource("" + i);
                sounds[i] = b;
            }
            catch (Exception e)
            {
            }
        }
    }
}
