/*
 * Static helpers load, cache and draw game assets, text and music. loadFrameInfo reads a
 * two-column table that maps each frame number to a sheet or image id and an index. loadFrameTable
 * reads each sheet's rectangles, and getImage caches Images in 100 slots; drawFrame combines these
 * to draw one frame with anchoring, clipping and optional mirroring. A 16-row sprite table is
 * filled per level by initSprites and drawn by drawSprites and drawLeadSprite. Text helpers load
 * localised string tables, wrap and truncate text and draw shadowed strings and bitmap digits,
 * while audio helpers keep five MIDI players and track the one playing. frameInfo must be loaded
 * before any frame-based call.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameResources implements Runnable {

    /**
     * Each row holds x, y, type, base frame and timer. Type 0 marks an unused row, and drawSprites
     * stops at the first such row.
     */
    public static int[][] sprites;
    /**
     * Number of active rows, set by initSprites. At 5 or more the first row is drawn by
     * drawLeadSprite and the others are anchored at the top instead of the bottom.
     */
    public static int spriteCount;
    /**
     * Last value given to setTimer. drawSprites compares type-2 timers against it to choose their
     * first animation steps.
     */
    public static int globalTimer;
    /**
     * Prefix sums of the entry sizes in "/a". Entry i spans dataOffsets[i] up to dataOffsets[i +
     * 1] in dataBytes.
     */
    public static int[] dataOffsets;
    public static byte[] dataBytes;
    /**
     * Parallel with imageIds and imageTimes: slot i holds an image, its cache key and the tick it
     * was last used.
     */
    public static Image[] images;
    public static int[] imageIds;
    public static int[] imageTimes;
    /**
     * Row per frame number: [0] is a sheet or image id, [1] is an index into that sheet's table,
     * or -1 to use a whole image.
     */
    public static int[][] frameInfo;
    /**
     * frameData[sheet][index] holds x, y, width and height on the sheet image; sheets with six
     * columns add two anchor-offset bytes.
     */
    public static int[][][] frameData;
    /**
     * Index into players of the track playing, or -1 when none is playing.
     */
    public static int currentTrack;
    public static Player currentPlayer;
    public static Player[] players;

    public final void run() {
    }

    // Draws digits, ':' and 'x' from a bitmap font strip of 12 glyphs per row.
    public static void drawNumber(Graphics graphics, String text, int x, int y, int anchor, boolean dark, int row) {
        // The dark strip is split into 2 rows and the other into 3. The row argument selects the
        // row.
        int stripFrame = dark ? 144 : 145;
        Image glyph = getImage(frameInfo[stripFrame][0], stripFrame);
        // Each glyph cell is glyphWidth + 1 pixels wide: a 120-pixel strip gives glyphWidth 9 and
        // 10-pixel cells.
        int glyphWidth = (glyph.getWidth() / 12) - 1;
        int glyphHeight = glyph.getHeight() / (dark ? 2 : 3);

        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();

        char[] chars = text.toCharArray();
        int length = chars.length;

        // The width estimate ignores the extra spacing of ':' and 'x'.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= (length * glyphWidth) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= length * glyphWidth;
        }

        if ((anchor & Graphics.VCENTER) != 0) {
            y -= glyphHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= glyphHeight;
        }

        // Pixel offset of the selected row within the strip, used to shift the image up so that
        // row lands in the clip.
        int frameOffset = glyphHeight * row;

        for (int i = 0; i < length; i++) {
            // Any other character draws nothing but still advances x by one glyph width.
            int digit = -1;
            char c = chars[i];
            if (c >= '0' && c <= '9') {
                digit = c - '0';
            } else if (c == ':') {
                digit = 10;
            } else if (c == 'x') {
                digit = 11;
            }
            if (digit != -1) {
                // ':' is nudged 1 pixel right and 'x' 2 pixels right before drawing.
                if (digit == 10) {
                    x++;
                }
                if (digit == 11) {
                    x += 2;
                }
                // The clip shows one cell, and the strip is shifted left by one cell per glyph
                // index: digit 3 with 10-pixel cells is drawn at x - 30.
                graphics.setClip(x, y, glyphWidth + 1, glyphHeight);
                graphics.drawImage(glyph, x - (glyphWidth + 1) * digit, y - frameOffset, Graphics.TOP | Graphics.LEFT);
            }
            x += glyphWidth;
            // Net advance is glyphWidth - 1 for ':' (after its +1 nudge) and glyphWidth + 4 for
            // 'x'.
            if (digit == 10) {
                x -= 2;
            }
            if (digit == 11) {
                x += 2;
            }
        }

        // Restores the caller's clip, which the per-glyph setClip calls replaced.
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    public static void drawScoreRow(Graphics graphics, int x, int y, int width, String label,
            String text, String value, int color) {
        int totalWidth = width - 4;
        Font font = graphics.getFont();
        // The label column is sized for three digits and the value column for five, each with 2
        // pixels of slack in the current font.
        int labelWidth = font.stringWidth("999") + 2;
        int valueWidth = font.stringWidth("99999") + 2;

        int textX = x + 2;
        // The middle text starts after the label column plus a 2-pixel gap.
        int rightX = textX + labelWidth + 2;

        // x is subtracted as well, so the room for the middle text shrinks as the row moves right.
        int maxTextWidth = totalWidth - labelWidth - valueWidth - 2 - x;

        String displayText = truncateText(text, font, maxTextWidth);

        graphics.setColor(color);
        drawShadowString(graphics, label, textX, y, Graphics.TOP | Graphics.LEFT);
        drawShadowString(graphics, displayText, rightX, y, Graphics.TOP | Graphics.LEFT);
        // The value ends at the right edge given by width.
        drawShadowString(graphics, value, width, y, Graphics.TOP | Graphics.RIGHT);
    }

    public static String truncateText(String text, Font font, int maxWidth) {
        String output;
        // Tries the whole text first, then ever shorter prefixes with ".." appended, and returns
        // the first that fits. For example "Hello" that is too wide becomes "Hell..", then
        // "Hel..", and so on.
        for (int len = text.length(); len > 0; len--) {
            output = len == text.length() ? text : text.substring(0, len) + "..";
            if (font.stringWidth(output) <= maxWidth) {
                return output;
            }
        }
        // Reached when even a one-character prefix does not fit, or when the text is empty.
        return "???";
    }

    public static void drawShadowString(Graphics g, String s, int x, int y, int anchor) {
        // The current colour is saved so the shadow, drawn in black 1 pixel down and right, does
        // not change it for the caller.
        int color = g.getColor();
        g.setColor(0);
        g.drawString(s, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    public static void drawStringAligned(Graphics g, String str, int x, int y,
            int anchor, int foreColor, int backColor) {
        Font font = g.getFont();
        int h = font.getHeight();
        int w = font.stringWidth(str);

        // The anchor is applied here from the font metrics, and both draws then use TOP | LEFT.
        // The colour is left set to foreColor.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }

        g.setColor(backColor);
        g.drawString(str, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(foreColor);
        g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawMenuBackground(Graphics graphics) {
        // Resets the clip to the whole screen before drawing.
        graphics.setClip(0, 0, PlayScreen.screenWidth, PlayScreen.screenHeight);
        // Centres frame 134 on the screen.
        drawFrame(graphics, 134, PlayScreen.screenWidth / 2, PlayScreen.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER, false, false);
    }

    public static void drawTiledBackground(Graphics graphics) {
        graphics.setClip(0, 0, PlayScreen.screenWidth, PlayScreen.screenHeight);
        Image tile = getImage(frameInfo[134][0], 134);
        int tileW = tile.getWidth();
        int tileH = tile.getHeight();

        for (int y = 0; y < PlayScreen.screenHeight; y += tileH) {
            // Each row of tiles shifts left by 0, 1/3 or 2/3 of a tile, cycling every three rows.
            // For example, a 30-pixel tile gives offsets 0, 10 and 20, and the inner loop runs
            // that much further so the right edge stays covered.
            int offset = (tileW * ((y / tileH) % 3)) / 3;
            for (int x = 0; x < PlayScreen.screenWidth + offset; x += tileW) {
                drawFrame(graphics, 134, x - offset, y, Graphics.TOP | Graphics.LEFT, false, false);
            }
        }
    }

    public static String decodeString(byte[] buf, int offset, int len, int index) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; i++) {
            int c = buf[offset + i];
            // A byte with its high bit set takes its low 6 bits as the upper half of a 12-bit
            // character and the next byte's low 6 bits as the lower half. For example, 0xC3
            // followed by 0xA9 gives 0x0C0 | 0x029 = 0xE9.
            if ((c & 128) != 0) {
                i++;
                // A lead byte at the end of the range has no partner and is appended as the char
                // of its sign-extended value.
                if (i < len) {
                    c = ((c << 6) & 4032) | (buf[offset + i] & 63);
                }
            }
            sb.append((char) c);
        }
        return sb.toString();
    }

    public static String[] loadStrings(String lang) {
        byte[] data = null;
        String[] result = null;

        // Lookup order: the given language, then the "Locale" app property (full, then its first
        // two letters), then the microedition.locale system property (full, then two letters), and
        // finally "en".
        if (lang != null) {
            data = readResource("/" + lang + ".str");
        }

        if (data == null) {
            lang = App.instance.getAppProperty("Locale");
            if (lang != null) {
                data = readResource("/" + lang + ".str");
            }
            if (lang != null && data == null) {
                data = readResource("/" + lang.substring(0, 2) + ".str");
            }
            if (data == null) {
                lang = System.getProperty("microedition.locale");
            }
            if (lang != null && data == null) {
                data = readResource("/" + lang + ".str");
            }
            if (lang != null && data == null) {
                data = readResource("/" + lang.substring(0, 2) + ".str");
            }
            if (data == null) {
                data = readResource("/" + "en" + ".str");
            }
        }

        try {
            // The file starts with a big-endian 16-bit count followed by that many zero-terminated
            // strings.
            int count = ((data[0] & 255) << 8) | (data[1] & 255);
            result = new String[count];
            int offset = 2;
            int maxLen = 5000;
            for (int i = 0; i < count; i++) {
                // A string is searched for at most 5000 bytes. If none is found, that entry stays
                // null and the offset does not move.
                for (int j = 0; j < maxLen; j++) {
                    if (data[offset + j] == 0) {
                        result[i] = decodeString(data, offset, j, i);
                        offset += j + 1;
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }

        return result;
    }

    public static int[][] loadMatrix(String path, int cols, boolean unsigned) {
        boolean decode = false;
        byte[] data = readResource(path);
        // Each row takes cols bytes, and bytes left over after the last full row are ignored.
        int rows = data.length / cols;
        int[][] result = new int[rows][cols];

        for (int i = 0; i < result.length; i++) {
            result[i] = new int[cols];
            for (int j = 0; j < cols; j++) {
                // With the third argument false each byte is read as 0..255, so 0xC8 gives 200.
                // With true it stays signed, and 0xC8 gives -56.
                if (!unsigned && data[i * cols + j] < 0) {
                    result[i][j] = data[i * cols + j] + 256;
                    if (decode && j == 1 && (result[i][j] - 56) % 62 == 0) {
                        result[i][j] += 256;
                    }
                } else {
                    if (decode && j == 1 && (data[i * cols + j] - 56) % 62 == 0) {
                        result[i][j] = data[i * cols + j] + 256;
                    } else {
                        result[i][j] = data[i * cols + j];
                    }
                }
            }
        }
        return result;
    }

    public static String removeLastChar(String s) {
        // An empty string is returned unchanged.
        if (s.length() > 0) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    public static String incrementChar(String s, int maxLength, boolean cycle, String chars) {
        int idx = -1;
        // With cycle set, the last character is replaced by the next one in chars, wrapping
        // around. For example, with chars "ABC", "xC" becomes "xA".
        if (cycle && s.length() > 0) {
            idx = chars.indexOf(s.charAt(s.length() - 1));
            if (idx >= 0) {
                idx = (idx + 1) % chars.length();
                s = s.substring(0, s.length() - 1) + chars.charAt(idx);
            }
        }
        // If cycling did not apply (cycle off, s empty, or its last character not in chars),
        // chars' first character is appended while s is shorter than maxLength.
        if (idx == -1 && s.length() < maxLength) {
            s = s + chars.charAt(0);
        }
        return s;
    }

    public static String[] wrapText(String text, Font font, int maxWidth) {
        String[] lines = null;
        int start = 0;
        // Empty text yields null. Each pass emits one line, and the array grows by one copy per
        // line.
        while (start < text.length()) {
            // Lines first break at '\n'. With no newline left, the segment runs to the end of the
            // text.
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length() - 1;
            }
            // With no font, text is split only at newlines.
            if (font != null && font.stringWidth(text.substring(start, end + 1)) > maxWidth) {
                int fit = start;
                // fit moves from space to space while the text from start through fit still fits.
                // It stops at the first space where the text is too wide, or becomes -1 when no
                // spaces remain.
                while (fit >= 0) {
                    if (font.stringWidth(text.substring(start, fit + 1)) > maxWidth) {
                        break;
                    }
                    fit = text.indexOf(' ', fit + 1);
                }
                if (fit < 0) {
                    end = text.lastIndexOf(' ');
                } else {
                    end = text.lastIndexOf(' ', fit - 1);
                }
                // With no space to break at, the line is cut mid-word: end grows while the text up
                // to end + 1 stays narrower than maxWidth.
                if (end <= start) {
                    end = start + 1;
                    while (font.stringWidth(text.substring(start, end + 2)) < maxWidth) {
                        end++;
                    }
                }
            }
            if (lines == null) {
                lines = new String[1];
            } else {
                String[] tmp = lines;
                lines = new String[tmp.length + 1];
                System.arraycopy(tmp, 0, lines, 0, tmp.length);
            }
            // A terminating newline is left out of the line and skipped by the next start.
            if (text.charAt(end) == '\n') {
                lines[lines.length - 1] = text.substring(start, end);
            } else {
                lines[lines.length - 1] = text.substring(start, end + 1);
            }
            if (font != null) {
                // With a font, carriage returns become spaces and the line is trimmed.
                lines[lines.length - 1] = lines[lines.length - 1].replace('\r', ' ').trim();
            }
            start = end + 1;
        }
        return lines;
    }

    public static byte[] readResource(String path) {
        // Resource paths are made absolute, so "0" is read as "/0".
        if (path.charAt(0) != '/') {
            path = '/' + path;
        }
        InputStream in = null;
        try {
            in = App.instance.getClass().getResourceAsStream(path);
            int bufSize = 1024;
            byte[] buf = new byte[bufSize];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int read = 1;
            // Reads 1024-byte chunks until read returns 0 or -1.
            while (read > 0) {
                read = in.read(buf);
                if (read > 0) {
                    baos.write(buf, 0, read);
                }
            }
            return baos.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    public static void decrementTimers() {
        if (sprites == null) {
            return;
        }
        for (int i = sprites.length - 1; i >= 0; i--) {
            // An active sprite's timer counts down only when PlayScreen.randomBelow(2) returns 0.
            if (sprites[i][2] != 0 && sprites[i][4] > 0 && PlayScreen.randomBelow(2) == 0) {
                sprites[i][4]--;
            }
        }
    }

    public static void setTimer(int value) {
        globalTimer = value;
        if (sprites == null) {
            return;
        }
        for (int i = sprites.length - 1; i >= 0; i--) {
            // Only rows with a non-zero type are set; unused rows keep their old timer.
            if (sprites[i][2] != 0) {
                sprites[i][4] = value;
            }
        }
    }

    public static void drawLeadSprite(Graphics graphics, int cameraX, int cameraY) {
        if (sprites == null || spriteCount < 5) {
            return;
        }
        int frame = sprites[0][3];
        int anim = sprites[0][4];
        // While the timer runs, the frame alternates between base + 1 and base + 2 by parity: base
        // 104 shows 106 at timer 3 and 105 at timer 2.
        if (anim > 0) {
            frame += 1 + (anim % 2);
        }
        drawFrame(graphics, frame, sprites[0][0] - cameraX, sprites[0][1] - cameraY, Graphics.BOTTOM | Graphics.LEFT, false, false);
    }

    public static void drawSprites(Graphics graphics, int cameraX, int cameraY) {
        if (sprites == null) {
            return;
        }
        for (int i = 0; i < sprites.length; i++) {
            // With five or more sprites the first one is drawn by drawLeadSprite.
            if (spriteCount >= 5 && i == 0) {
                continue;
            }
            if (sprites[i][2] == 0) {
                return;
            }
            int frame = sprites[i][3];
            int anim = sprites[i][4];
            if (anim > 0) {
                // Type 2 with globalTimer 10: timers 10 and 9 show base + 1, 8 and 7 show base +
                // 2, and 6 down to 1 alternate base + 3 and base + 4.
                if (sprites[i][2] == 2) {
                    if (anim > globalTimer - 4) {
                        int offset = anim > globalTimer - 2 ? 0 : 1;
                        frame += 1 + offset;
                    } else if (anim > 0) {
                        frame += 3 + (anim % 2);
                    }
                } else if (sprites[i][2] == 3) {
                    if (anim == 1) {
                        frame += 2;
                    } else if (anim > 1) {
                        frame += 2 + (anim % 2);
                    }
                } else if (anim > 0) {
                    frame += 1 + (anim % 2);
                }
            }
            drawFrame(graphics, frame, sprites[i][0] - cameraX, sprites[i][1] - cameraY,
                    (spriteCount < 5 ? Graphics.BOTTOM : Graphics.TOP) | Graphics.LEFT, false, false);
        }
    }

    public static void initSprites(int level) {
        if (sprites == null) {
            // The table is allocated once and reused by later levels.
            sprites = new int[16][5];
        }
        // Runs before the new types are assigned, so it zeroes the timers of rows that were active
        // from the previous level.
        setTimer(0);

        // Levels 0 to 4 give 1 + level % 3 sprites, level 5 gives 4, and higher levels give 5, 6
        // or 7, so the count stays below the table's 16 rows.
        spriteCount = 1 + (level % 3);
        if (level == 5) {
            spriteCount++;
        } else if (level > 5) {
            spriteCount = 5 + (level % 3);
        }

        for (int i = 0; i < 16; i++) {
            if (i < spriteCount) {
                sprites[i][1] = PlayScreen.groundY - 11;
                int offset = PlayScreen.randomBelow(10);
                int frame = 0;
                int posX = 0;

                if (level < 3) {
                    if (i == 0) {
                        frame = 80;
                        posX = offset;
                    } else if (i == 1) {
                        frame = 83;
                        posX = 60 - offset;
                    } else {
                        frame = 86;
                        posX = 20;
                    }
                } else if (level < 6) {
                    sprites[i][1] = PlayScreen.groundY - 11;
                    if (i == 0) {
                        frame = 97;
                        posX = offset;
                    } else if (i == 1) {
                        frame = 92;
                        posX = 60 - offset;
                    } else if (i == 2) {
                        frame = 100;
                        posX = 20;
                    } else {
                        frame = 89;
                        posX = 40;
                    }
                } else if (i == 0) {
                    frame = 104;
                    sprites[i][0] = 10;
                    sprites[i][1] = PlayScreen.screenHeight;
                } else {
                    // Narrow screens (under 110 pixels) get 6 slots, others 8. For example, with 8
                    // slots, slot 2 maps to x = 64 and slot 5 to x = 112.
                    int slots = PlayScreen.screenWidth < 110 ? 6 : 8;
                    int posY = PlayScreen.randomBelow(4);
                    int posRand = PlayScreen.randomBelow(slots);
                    // y lies in four 6-pixel steps starting 70 pixels above the bottom of the
                    // screen.
                    sprites[i][1] = PlayScreen.screenHeight - 42 - 28 + (posY * 6);
                    sprites[i][0] = posRand < slots / 2 ? 48 + (8 * posRand) : 120 - (8 * (posRand - slots / 2));
                    frame = 107 + (3 * PlayScreen.randomBelow(9));
                }

                // Base frame 92 makes type 2, 100 makes type 3, and every other frame makes type
                // 1. These types select the animation in drawSprites.
                if (frame == 92) {
                    sprites[i][2] = 2;
                } else if (frame == 100) {
                    sprites[i][2] = 3;
                } else {
                    sprites[i][2] = 1;
                }

                if (level < 6) {
                    sprites[i][0] = 60 + posX;
                }
                sprites[i][3] = frame;

                // Keep sprites after the first two sorted by y for drawing order.
                if (level > 5 && i > 1) {
                    // Swaps can move a row into index 1, so rows 1 onward end up in ascending y,
                    // while row 0 never moves.
                    for (int j = i; j > 1 && sprites[j][1] < sprites[j - 1][1]; j--) {
                        int[] tmp = sprites[j - 1];
                        sprites[j - 1] = sprites[j];
                        sprites[j] = tmp;
                    }
                }
            } else {
                // Rows beyond the count are marked unused.
                sprites[i][2] = 0;
            }
        }
    }

    public static boolean isPackedFrame(int frame) {
        // Frames 0 to 76 are stored in the packed archive and loaded by frame number.
        return frame < 77 && frame >= 0;
    }

    public static int getFrameWidth(int frame) {
        try {
            // Sheet frames read their width from table column 2, and other frames use the whole
            // image width. Any failure gives 0.
            if (frameInfo[frame][1] != -1 && !isPackedFrame(frame)) {
                loadFrameTable(frameInfo[frame][0]);
                return frameData[frameInfo[frame][0]][frameInfo[frame][1]][2];
            } else {
                return getImage(frameInfo[frame][0], frame).getWidth();
            }
        } catch (Exception e) {
            return 0;
        }
    }

    public static int getFrameHeight(int frame) {
        try {
            // Sheet frames read their height from table column 3, and other frames use the whole
            // image height. Any failure gives 0.
            if (frameInfo[frame][1] != -1 && !isPackedFrame(frame)) {
                loadFrameTable(frameInfo[frame][0]);
                return frameData[frameInfo[frame][0]][frameInfo[frame][1]][3];
            } else {
                return getImage(frameInfo[frame][0], frame).getHeight();
            }
        } catch (Exception e) {
            return 0;
        }
    }

    public static void drawFrame(Graphics graphics, int frame, int x, int y, int anchor, boolean mirror, boolean useOffset) {
        try {
            if (frameInfo[frame][1] != -1 && !isPackedFrame(frame)) {
                int sheet = frameInfo[frame][0];
                int index = frameInfo[frame][1];
                loadFrameTable(sheet);
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipW = graphics.getClipWidth();
                int clipH = graphics.getClipHeight();
                // Offset bytes are read as 0..255, and values above 128 become negative: 250
                // becomes -6, which moves the frame 6 pixels right.
                if (useOffset) {
                    x -= frameData[sheet][index][4] > 128 ? frameData[sheet][index][4] - 256 : frameData[sheet][index][4];
                    y -= frameData[sheet][index][5] > 128 ? frameData[sheet][index][5] - 256 : frameData[sheet][index][5];
                }
                // The anchor is applied by hand from the frame size, because the draw below places
                // the whole sheet, not the frame.
                if ((anchor & Graphics.RIGHT) != 0) {
                    x -= frameData[sheet][index][2];
                } else if ((anchor & Graphics.HCENTER) != 0) {
                    x -= frameData[sheet][index][2] / 2;
                }
                if ((anchor & Graphics.BOTTOM) != 0) {
                    y -= frameData[sheet][index][3];
                } else if ((anchor & Graphics.VCENTER) != 0) {
                    y -= frameData[sheet][index][3] / 2;
                }
                // Intersects the current clip with the frame rectangle, so only that region of the
                // sheet shows, and the clip is restored afterwards.
                graphics.clipRect(x, y, frameData[sheet][index][2], frameData[sheet][index][3]);
                if (mirror) {
                    // With mirror set, the region is drawn mirrored at the already anchored top-left.
                    graphics.drawRegion(getImage(sheet, -1), frameData[sheet][index][0], frameData[sheet][index][1], frameData[sheet][index][2], frameData[sheet][index][3], Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    // The sheet is shifted so that the region's top-left lands at x, y.
                    graphics.drawImage(getImage(sheet, -1), x - frameData[sheet][index][0], y - frameData[sheet][index][1], Graphics.TOP | Graphics.LEFT);
                }
                graphics.setClip(clipX, clipY, clipW, clipH);
            } else {
                Image img = getImage(frameInfo[frame][0], frame);
                // Whole images ignore the anchor when mirrored and pass it to drawImage otherwise.
                if (mirror) {
                    graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(img, x, y, anchor);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each sheet's table "<sheet>.bin" is loaded once. The outer array grows to fit the sheet
     * index and keeps the tables already loaded.
     */
    public static void loadFrameTable(int sheet) {
        if (frameData != null && frameData.length > sheet && frameData[sheet] != null) {
            return;
        }
        if (frameData == null) {
            frameData = new int[sheet + 1][][];
        } else if (frameData.length <= sheet) {
            int[][][] tmp = frameData;
            frameData = new int[sheet + 1][][];
            System.arraycopy(tmp, 0, frameData, 0, tmp.length);
        }

        int cols;
        // Sheets 5, 26, 27 and 28 carry two extra offset columns for drawFrame; all others have
        // four.
        if (sheet != 5 && sheet != 26 && sheet != 27 && sheet != 28) {
            cols = 4;
        } else {
            cols = 6;
        }

        frameData[sheet] = loadMatrix(Integer.toString(sheet) + ".bin", cols, false);
    }

    public static void loadFrameInfo() {
        // Passing true keeps bytes signed, so a 0xFF index byte reads as -1, the whole-image
        // marker.
        frameInfo = loadMatrix("framesInfo.bin", 2, true);
    }

    // Reads the packed image archive: a count, little-endian entry sizes, then the image bytes.
    public static void loadImageIndex() throws Exception {
        // The archive is read only once.
        if (dataOffsets != null) {
            return;
        }
        DataInputStream in = new DataInputStream(App.instance.getClass().getResourceAsStream("/a"));
        int lo = in.readByte();
        if (lo < 0) {
            lo += 256;
        }
        int hi = in.readByte();
        if (hi < 0) {
            hi += 256;
        }
        int count = lo + (hi * 256);
        dataOffsets = new int[count];
        dataOffsets[0] = 0;
        // The count is followed by count - 1 sizes, and each size is added to the previous offset.
        for (int i = 1; i < count; i++) {
            lo = in.readByte();
            if (lo < 0) {
                lo += 256;
            }
            hi = in.readByte();
            if (hi < 0) {
                hi += 256;
            }
            dataOffsets[i] = dataOffsets[i - 1] + (lo + hi * 256);
        }
        // The data block holds every entry up to the last offset.
        dataBytes = new byte[dataOffsets[count - 1] - dataOffsets[0]];
        int total = 0;
        while (total < dataBytes.length) {
            int read = in.read(dataBytes, total, dataBytes.length - total);
            if (read > 0) {
                total += read;
            }
        }
        in.close();
    }

    public static void loadImage(int slot, int index, boolean packed) {
        // Packed images are decoded from the slice of dataBytes for that frame number. Others load
        // "/<index>.png", and a failure there leaves the slot unchanged.
        if (packed) {
            if (dataOffsets == null) {
                try {
                    loadImageIndex();
                } catch (Exception e) {
                }
            }
            images[slot] = Image.createImage(dataBytes, dataOffsets[index], dataOffsets[index + 1] - dataOffsets[index]);
        } else {
            try {
                images[slot] = Image.createImage("/" + index + ".png");
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Images are cached in 100 slots keyed by the first argument. A key only counts as a hit while
     * its slot holds an image. With no slot free, the slot with the highest stamp gives way.
     */
    public static Image getImage(int imageId, int frame) {
        boolean isPacked = isPackedFrame(frame);

        if (images == null) {
            images = new Image[100];
            imageIds = new int[100];
            imageTimes = new int[100];
        }

        int slot = -1;
        for (int i = 0; i < 100; i++) {
            if (imageIds[i] == imageId && images[i] != null) {
                // Each use stamps the slot with PlayScreen.tickCount.
                imageTimes[i] = PlayScreen.tickCount;
                return images[i];
            }
            if (slot < 0 && images[i] == null) {
                slot = i;
            }
        }

        if (slot < 0) {
            slot = 0;
            for (int i = 1; i < 100; i++) {
                if (imageTimes[slot] < imageTimes[i]) {
                    slot = i;
                }
            }
            images[slot] = null;
        }
        if (slot >= 0) {
            // Packed frames are loaded by frame number, and other images by the given id.
            loadImage(slot, isPacked ? frame : imageId, isPacked);
        }
        // The key is recorded even if loading failed. A slot that holds no image never counts as a
        // hit, so the load is retried on the next call, and this call returns null.
        imageIds[slot] = imageId;
        imageTimes[slot] = PlayScreen.tickCount;

        return images[slot];
    }

    public static void stopTrack(int track) {
        // Only the track that is currently playing can be stopped.
        if (track != currentTrack) {
            return;
        }
        try {
            if (currentPlayer != null) {
                try {
                    currentPlayer.stop();
                } catch (Exception e) {
                }
                currentPlayer = null;
            }
        } catch (Exception e) {
        }
        currentTrack = -1;
    }

    public static void releaseMusic() {
        try {
            // Closes the shared GameScreen player before stopping the current track.
            if (GameScreen.midiPlayer != null) {
                GameScreen.midiPlayer.close();
                GameScreen.midiPlayer = null;
            }
        } catch (Exception e) {
        }
        stopTrack(currentTrack);
    }

    public static void playTrack(int track) {
        // Music plays only when the first byte of PlayScreen.recordBuffer is 1.
        if (PlayScreen.recordBuffer == null || PlayScreen.recordBuffer[0] != 1) {
            return;
        }
        try {
            // The same track with a live player is simply restarted. Otherwise music is released
            // and the new player is taken from players.
            if (currentPlayer == null || currentTrack != track) {
                releaseMusic();
                try {
                    currentPlayer = players[track];
                } catch (Exception e) {
                }
            }
            currentPlayer.start();
            currentTrack = track;
        } catch (Exception e) {
            currentTrack = -1;
        }
    }

    public static void playMusic(int track) {
        playTrack(track);
    }

    public static void loadPlayers() {
        players = new Player[5];
        // Resources "/0" to "/4" are read as MIDI, and a failure leaves that entry null.
        for (int i = 0; i < 5; i++) {
            try {
                byte[] data = readResource("" + i);
                players[i] = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            } catch (Exception e) {
            }
        }
    }
}
