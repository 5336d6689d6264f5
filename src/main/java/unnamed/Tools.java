/*
 * Static state and helpers used across the game. initData must run first: it creates the font that
 * every measuring and wrapping call uses, and it sets the layout constants for
 * MainCanvas.layoutMode together with the screen and base sizes in GameConstants. The byte helpers
 * read and write little-endian values (plus one big-endian pair) in place in caller-owned arrays.
 * Picture loading goes from openCommonAsset or openVipAsset through decodeStream to
 * Picture.decodeByteArray. Text is wrapped character by character using the font's widths.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.telephony.SmsManager;

import com.renbebex.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

/**
 * Static helpers shared by the whole game: logging, little-endian byte[] reads and writes (the
 * byte order of the frames PacketSender writes and of the data files), asset and picture
 * loading, text measuring and wrapping with the game font, small drawing helpers, and the layout
 * constants of the current layout (set by initData).
 */
public class Tools {

    /** Set from modao.txt "debug"; logDebug prints only when true. */
    public static boolean debugEnabled;

    /**
     * Set from modao.txt "res_type": 0 = the full-resource build (assets copied to internal
     * files on first run), 1 = the reduced one (FileCheckThread).
     */
    public static byte variantFlag;

    /** The game font, made by initData for the current layout. */
    public static TextMeasurer font;

    /** Index of the tip shown while resources are checked. */
    public static int tipIndex;

    /** Scroll offset of the text scrollText scrolls; callers set it to 0 when the selection moves. */
    public static int scrollCountA;

    /** True when input comes from a touch screen. */
    public static boolean touchMode = true;

    // Layout constants, one set per layout (see initData). Most are positions and sizes in
    // pixels; rowGap is a count of visible rows.
    public static int cellSize;
    public static int lineHeight;
    public static int rowGap;
    public static int rowHeight;
    public static int offsetX;
    public static int panelWidth;
    public static int boxX;
    public static int boxY;
    public static int gapSmall;
    public static int bannerHeight;
    public static int hintWidth;
    public static int descPanelY;
    public static int originX;
    public static int originY;
    public static int panelHeight;
    public static int textOffsetY;
    public static int tabSpacing;
    public static int rightColumnX;
    public static int middleColumnX;
    public static int textOffset;
    public static int lineSpacing;
    public static int scrollBarY;
    public static int tabY;
    public static int tabWidth;
    public static int tabHeight;
    public static int panelX;
    public static int panelY;
    public static int frameX;
    public static int frameY;
    public static int frameHeight;
    public static int footerX;
    public static int detailRowHeight;
    public static int maxRows;
    public static int levelColumnX;
    public static int tableWidth;
    public static int panelOffset;
    public static int listWidth;
    public static int listHeight;
    public static int listRowHeight;
    public static int textPadding;
    public static int fontLineHeight;
    public static int pathListX;
    public static int sectionX;
    public static int tipButtonWidth;
    public static int tipButtonHeight;
    public static int screenBottom;
    public static int tooltipLineHeight;
    public static short cardX;
    public static short cardY;
    public static short cardWidth;
    public static short cardHeight;
    public static short boxWidth;
    public static short hintX;
    public static short hintY;
    public static short bannerWidth;
    public static short arrowX;
    public static short arrowY;
    public static short itemWidth;
    public static short itemHeight;
    public static short itemSpacing;
    public static short infoPanelX;
    public static short infoPanelY;
    public static short headerY;
    public static short listX;
    public static short listY;
    public static short tabX;
    public static short nameColumnX;
    public static short statusColumnX;
    public static short rewardColumnX;
    public static short contentX;
    public static short tableX;

    /**
     * One generator shared by all random calls.
     */
    private static final Random random = new Random();

    /**
     * Makes the game font and sets the layout constants for MainCanvas.layoutMode (0 = 800x480
     * base, 1 = 480x320 base); called once before the title is drawn.
     */
    public static void initData() {
        // A new font is made on every call, replacing the previous one.
        font = TextMeasurer.create(0, 0, 8);
        // Layout 0: the dialog body spans x 10-790, y 67-408 of 800x480, and full-height frames
        // are drawn at (10, 61) with height 353; layout 1: body x 4-476, y 47-273 of 480x320,
        // frames at (4, 41) with height 238 (MainCanvas.drawDialogFrame and the frames the panels
        // draw with literal sizes). List rows are cellSize high.
        // the screen size (MainActivity.initScreenSize) and the layout's fixed base size, which
        // wide screens centre at (MainCanvas.offsetX, offsetY)
        GameConstants.activeCount = MainCanvas.screenWidth;
        // ScrollBar and others reset their clip to these screen dimensions.
        GameConstants.baseLevel = MainCanvas.screenHeight;
        // Any mode other than 0 gets the 480x320 values.
        if (MainCanvas.layoutMode == 0) {
            GameConstants.width = 800;
            GameConstants.height = 480;
            // Also the drag step of ScrollBar and the row height used by getTextOffset.
            cellSize = 30;
            lineHeight = 32;
            rowGap = 8;
            rowHeight = 61;
            offsetX = 4;
            panelWidth = 353;
            boxX = 99;
            boxY = 20;
            gapSmall = 10;
            bannerHeight = 645;
            hintWidth = 62;
            descPanelY = 190;
            originX = 10;
            originY = 61;
            panelHeight = 353;
            textOffsetY = 4;
            tabSpacing = 62;
            rightColumnX = 600;
            middleColumnX = 400;
            textOffset = 4;
            lineSpacing = 6;
            scrollBarY = 69;
            tabY = 69;
            tabWidth = 90;
            tabHeight = 60;
            panelX = 10;
            panelY = 61;
            frameX = 10;
            frameY = 61;
            frameHeight = 353;
            footerX = 135;
            detailRowHeight = 30;
            maxRows = 8;
            levelColumnX = 400;
            tableWidth = 645;
            panelOffset = 61;
            listWidth = 760;
            listHeight = 30;
            listRowHeight = 9;
            textPadding = 6;
            fontLineHeight = 30;
            pathListX = 20;
            sectionX = 20;
            tipButtonWidth = 120;
            tipButtonHeight = 40;
            screenBottom = 480;
            tooltipLineHeight = 26;
            cardX = 69;
            cardY = 300;
            cardWidth = 135;
            cardHeight = 590;
            boxWidth = 135;
            hintX = 12;
            hintY = 69;
            bannerWidth = 630;
            arrowX = 69;
            arrowY = 20;
            itemWidth = 90;
            itemHeight = 60;
            itemSpacing = 30;
            infoPanelX = 590;
            infoPanelY = 69;
            headerY = 69;
            listX = 20;
            listY = 99;
            tabX = 12;
            nameColumnX = 135;
            statusColumnX = 300;
            rewardColumnX = 550;
            contentX = 20;
            tableX = 135;
        } else {
            GameConstants.width = 480;
            GameConstants.height = 320;
            cellSize = 20;
            lineHeight = 24;
            rowGap = 6;
            rowHeight = 41;
            offsetX = 2;
            panelWidth = 238;
            boxX = 67;
            boxY = 10;
            gapSmall = 4;
            bannerHeight = 370;
            hintWidth = 40;
            descPanelY = 125;
            originX = 4;
            originY = 41;
            panelHeight = 238;
            textOffsetY = 2;
            tabSpacing = 40;
            rightColumnX = 360;
            middleColumnX = 240;
            textOffset = 2;
            lineSpacing = 4;
            scrollBarY = 47;
            tabY = 47;
            tabWidth = 55;
            tabHeight = 37;
            panelX = 4;
            panelY = 41;
            frameX = 4;
            frameY = 41;
            frameHeight = 238;
            footerX = 100;
            detailRowHeight = 20;
            maxRows = 6;
            levelColumnX = 240;
            tableWidth = 370;
            panelOffset = 41;
            listWidth = 460;
            listHeight = 20;
            listRowHeight = 7;
            textPadding = 4;
            fontLineHeight = 20;
            pathListX = 10;
            sectionX = 10;
            tipButtonWidth = 80;
            tipButtonHeight = 30;
            screenBottom = 320;
            tooltipLineHeight = 18;
            cardX = 47;
            cardY = 180;
            cardWidth = 100;
            cardHeight = 352;
            boxWidth = 100;
            hintX = 4;
            hintY = 47;
            bannerWidth = 378;
            arrowX = 47;
            arrowY = 10;
            itemWidth = 55;
            itemHeight = 37;
            itemSpacing = 20;
            infoPanelX = 352;
            infoPanelY = 47;
            headerY = 47;
            listX = 10;
            listY = 67;
            tabX = 4;
            nameColumnX = 100;
            statusColumnX = 180;
            rewardColumnX = 330;
            contentX = 10;
            tableX = 100;
        }
    }

    // ---- logging ----

    public static void logDebug(String msg) {
        // When debugging is off, nothing is printed, although the message string is still built by
        // the caller.
        if (debugEnabled) {
            System.out.println(msg);
        }
    }

    public static void log(String msg) {
        logDebug(msg);
    }

    public static void debugLog(String msg) {
        logDebug(msg);
    }

    public static void logTagged(String tag, String method, String msg) {
        // For example, ("Net", "send", "ok") logs "<Net>send:ok".
        logDebug("<" + tag + ">" + method + ":" + msg);
    }

    /** Logs the first len bytes in hex, 16 a line. */
    public static void dumpBytes(byte[] data, int len) {
        // Returns at once when debugging is off, so no formatting work is done.
        if (!debugEnabled) {
            return;
        }
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < len; i++) {
            int value = data[i] & 0xFF;
            // forDigit gives lowercase digits: bytes 10 and 255 print as "0a ff ".
            line.append(Character.forDigit(value >> 4, 16)).append(Character.forDigit(value & 0xF, 16)).append(' ');
            if (i % 16 == 15) {
                logDebug(line.toString());
                line.setLength(0);
            }
        }
        // A final line with fewer than 16 bytes is flushed here.
        if (line.length() > 0) {
            logDebug(line.toString());
        }
    }

    // ---- byte[] reads and writes: little-endian except the *BigEndian pair ----

    public static short readShort(byte[] buf, int off) {
        // Bytes 0x34, 0x12 give 0x1234; the short cast makes 0xFF, 0xFF give −1.
        return (short) ((buf[off] & 0xFF) | (buf[off + 1] & 0xFF) << 8);
    }

    public static int readUnsignedByte(byte[] buf, int off) {
        return buf[off] & 0xFF;
    }

    public static int readInt(byte[] buf, int off) {
        // Each byte is masked before shifting so that sign extension cannot spill into the higher
        // bytes: 01 00 00 00 gives 1.
        return (buf[off] & 0xFF) | (buf[off + 1] & 0xFF) << 8 | (buf[off + 2] & 0xFF) << 16 | (buf[off + 3] & 0xFF) << 24;
    }

    public static int readIntBigEndian(byte[] buf, int off) {
        return (buf[off] & 0xFF) << 24 | (buf[off + 1] & 0xFF) << 16 | (buf[off + 2] & 0xFF) << 8 | (buf[off + 3] & 0xFF);
    }

    /** Reads byteLength / 2 UTF-16 units, each little-endian. */
    public static String readString(byte[] buf, int off, int byteLength) {
        // An odd length drops the last byte: a byteLength of 5 yields 2 chars.
        char[] chars = new char[byteLength / 2];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) readShort(buf, off + i * 2);
        }
        return new String(chars);
    }

    public static void writeShort(byte[] buf, int off, int value) {
        // Only the low 16 bits of value are stored.
        buf[off] = (byte) value;
        buf[off + 1] = (byte) (value >> 8);
    }

    public static void writeInt(byte[] buf, int off, int value) {
        buf[off] = (byte) value;
        buf[off + 1] = (byte) (value >> 8);
        buf[off + 2] = (byte) (value >> 16);
        buf[off + 3] = (byte) (value >> 24);
    }

    public static void writeIntBigEndian(byte[] buf, int off, int value) {
        buf[off] = (byte) (value >> 24);
        buf[off + 1] = (byte) (value >> 16);
        buf[off + 2] = (byte) (value >> 8);
        buf[off + 3] = (byte) value;
    }

    /** Writes the string's UTF-16 units with writeShort, 2 bytes each, with no length prefix. */
    public static void writeStringRaw(byte[] buf, int off, String text) {
        // buf needs 2 × text.length() bytes from off on; no terminator is written.
        for (int i = 0; i < text.length(); i++) {
            writeShort(buf, off + i * 2, text.charAt(i));
        }
    }

    /** writeStringRaw, returning the number of bytes written. */
    public static int writeString(byte[] buf, int off, String text) {
        writeStringRaw(buf, off, text);
        return text.length() * 2;
    }

    /** Zeroes the first len bytes. */
    public static void clear(byte[] buf, int len) {
        // Always starts at index 0, whatever part of the buffer was used.
        for (int i = 0; i < len; i++) {
            buf[i] = 0;
        }
    }

    // ---- assets and pictures ----

    /**
     * Opens a game file by its path ("/res/pic/a.png"): the internal file named
     * String.valueOf(path.hashCode()), where MainMidlet keeps copied and downloaded resources,
     * if it exists, else the asset path.substring(1), else what the game server sent (packet 149,
     * RmsStore). Returns null when none holds it; in the world the game server is then asked
     * for it (GameEngine.waitForResource).
     */
    public static InputStream openCommonAsset(String path) {
        MainActivity activity = MainActivity.instance;
        try {
            // The stored name is the decimal hash of the path, which can start with a minus sign.
            String stored = String.valueOf(path.hashCode());
            if (activity.getFileStreamPath(stored).exists()) {
                return activity.openFileInput(stored);
            }
            // The path must start with one leading character, normally '/', because substring(1)
            // drops it to form the asset name.
            return activity.getAssets().open(path.substring(1));
        } catch (IOException e) {
            logDebug("can't open " + path);
        }
        MainCanvas canvas = MainCanvas.getInstance();
        // The server copy is used only when the canvas and its account exist.
        byte[] received = canvas == null || canvas.account == null ? null : canvas.account.loadResource(path);
        if (received != null) {
            return new ByteArrayInputStream(received);
        }
        // The request to the server starts only when nothing was found; this call still returns
        // null, so callers must handle null.
        if (canvas != null && canvas.getGameView() != null) {
            canvas.getGameView().waitForResource(path);
        }
        return null;
    }

    /**
     * Opens a file that exists once per screen size: the same path under the resolution folder
     * "/480" (layout 0) or "/320" (layout 1), the folders MainMidlet's update keeps or drops by
     * layout.
     */
    public static InputStream openVipAsset(String path) {
        // Layout 0 and any other mode use "/480".
        return openCommonAsset((MainCanvas.layoutMode == 1 ? "/320" : "/480") + path);
    }

    public static Picture loadImage(String path) {
        return decodeStream(openCommonAsset(path), path);
    }

    public static Picture loadVipImage(String path) {
        return decodeStream(openVipAsset(path), path);
    }

    public static Picture createImageFromBuffer(String path) {
        return loadVipImage(path);
    }

    private static Picture decodeStream(InputStream in, String path) {
        // A missing file gives null quietly; the opener has already logged it.
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int count;
            // The whole stream is read into memory and closed before decoding.
            while ((count = in.read(buf)) > 0) {
                out.write(buf, 0, count);
            }
            in.close();
            byte[] data = out.toByteArray();
            Picture picture = Picture.decodeByteArray(data, 0, data.length);
            if (picture == null) {
                logDebug("can't decode " + path);
            }
            return picture;
        } catch (IOException e) {
            logDebug("can't read " + path);
            return null;
        }
    }

    /** A copy of the picture drawn with the given alpha (0-255). */
    public static Picture applyAlpha(Picture image, int alpha) {
        // Always returns a new bitmap; the source picture is not changed. An alpha of 255 copies
        // the picture unchanged.
        Picture result = Picture.createEmpty(image.getWidth(), image.getHeight());
        Paint paint = new Paint();
        paint.setAlpha(alpha);
        new Canvas(result.getBitmap()).drawBitmap(image.getBitmap(), 0, 0, paint);
        return result;
    }

    /** Returns the name as given; callers pass plain resource names. */
    public static String identityText(String name) {
        return name;
    }

    public static String passThrough(String name) {
        return identityText(name);
    }

    // ---- text ----

    public static int getFontHeight() {
        return font.getLineHeight();
    }

    public static int fontHeight() {
        return getFontHeight();
    }

    public static int getStringWidth(String text) {
        return font.measureText(text);
    }

    public static int stringWidth(String text) {
        return getStringWidth(text);
    }

    public static int textWidth(String text) {
        return getStringWidth(text);
    }

    public static int charWidth(char c) {
        return font.measureChar(c);
    }

    public static int measureChar(char c) {
        return charWidth(c);
    }

    /** How far above a cellSize row's bottom line the text of that row starts. */
    public static int getTextOffset() {
        // With cellSize 30 and a font height of 20 this gives 25.
        return (cellSize + getFontHeight()) / 2;
    }

    /**
     * Splits text into lines no wider than width; a '\n' also ends a line.
     */
    private static Vector wrap(String text, int width) {
        // Breaks anywhere, including inside words; no word boundaries are considered.
        Vector lines = new Vector();
        int start = 0;
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                lineWidth = 0;
                continue;
            }
            int w = charWidth(c);
            // i > start keeps at least one character per line, so a character wider than width
            // gets a line of its own instead of looping. With characters 10 wide and width 25,
            // "abcde" becomes "ab", "cd", "e".
            if (lineWidth + w > width && i > start) {
                lines.addElement(text.substring(start, i));
                start = i;
                lineWidth = 0;
            }
            lineWidth += w;
        }
        // A trailing '\n' adds no empty last line: "ab\n" gives just "ab".
        if (start < text.length()) {
            lines.addElement(text.substring(start));
        }
        return lines;
    }

    /**
     * Draws text wrapped to width, one line every lineHeight pixels from y (the font height when
     * lineHeight is 0), in the given colour; returns the number of lines.
     */
    public static int drawWrappedLines(CanvasGraphics g, String text, int x, int y, int width, int color, int lineHeight) {
        return drawWrappedTextScaled(g, text, x, y, width, color, lineHeight, 0, Integer.MAX_VALUE);
    }

    /** drawWrappedLines starting at line firstLine. */
    public static void drawWrappedText(CanvasGraphics g, String text, int x, int y, int width, int firstLine, int color, int lineHeight) {
        drawWrappedTextScaled(g, text, x, y, width, color, lineHeight, firstLine, Integer.MAX_VALUE);
    }

    /** drawWrappedText with one line every font height. */
    public static void drawWrappedText(CanvasGraphics g, String text, int x, int y, int width, int firstLine, int color) {
        drawWrappedText(g, text, x, y, width, firstLine, color, 0);
    }

    /**
     * Draws at most maxLines wrapped lines of text, starting at line firstLine, one every
     * lineHeight pixels from y; returns the total number of lines (0 for null text).
     */
    public static int drawWrappedTextScaled(CanvasGraphics g, String text, int x, int y, int width, int color, int lineHeight,
            int firstLine, int maxLines) {
        if (text == null) {
            return 0;
        }
        if (lineHeight == 0) {
            lineHeight = getFontHeight();
        }
        Vector lines = wrap(text, width);
        g.setColor(color);
        for (int i = firstLine; i < lines.size() && i - firstLine < maxLines; i++) {
            if (i >= 0) {
                g.drawString((String) lines.elementAt(i), x, y + (i - firstLine) * lineHeight, 20);
            }
        }
        // Returns the total number of lines, not just the ones drawn, so callers can size
        // scrolling.
        return lines.size();
    }

    /**
     * Draws one line of text in a box width wide; text wider than that scrolls left by speed
     * pixels a call and starts again from the right. Leaves the clip set to the box: callers
     * reset it with resetClip.
     */
    public static void scrollText(CanvasGraphics g, String text, int x, int y, int width, int speed, int color) {
        g.setColor(color);
        int textWidth = getStringWidth(text);
        // Text that fits is drawn plainly; the clip and the scroll counter are left untouched.
        if (textWidth <= width) {
            g.drawString(text, x, y, 20);
            return;
        }
        // scrollCountA is shared, so two texts scrolling in the same frame each advance it. With
        // width 100, text 250 and speed 2, it passes 250 and resets to −100, so the text re-enters
        // from the right edge.
        scrollCountA += speed;
        if (scrollCountA > textWidth) {
            scrollCountA = -width;
        }
        g.setClipRect(x, y, width, getFontHeight());
        g.drawString(text, x - scrollCountA, y, 20);
    }

    public static void scrollTextAlt(CanvasGraphics g, String text, int x, int y, int width, int speed, int color) {
        scrollText(g, text, x, y, width, speed, color);
    }

    public static int parseIntSafe(String text) {
        try {
            // Surrounding spaces are allowed; blank or non-numeric text gives 0.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int parseNumber(String text) {
        return parseIntSafe(text);
    }

    // ---- drawing ----

    /** Draws the w x h region at (srcX, srcY) of image with its top-left at (x, y). */
    public static void drawImageRegion(CanvasGraphics g, Picture image, int srcX, int srcY, int w, int h, int x, int y) {
        g.drawImageRegion(image, srcX, srcY, w, h, 0, x, y, 20);
    }

    public static void drawRegion(CanvasGraphics g, Picture image, int srcX, int srcY, int w, int h, int x, int y) {
        drawImageRegion(g, image, srcX, srcY, w, h, x, y);
    }

    public static void drawImageAt(CanvasGraphics g, Picture image, int x, int y) {
        g.drawImage(image, x, y, 20);
    }

    /**
     * Draws a region with a transform: bit 1 flips vertically, bit 2 horizontally, bit 4 or 4096
     * swaps the axes (the sprite transform codes 0-7 CanvasGraphics.drawImageRegion takes).
     */
    public static void drawImage(CanvasGraphics g, int x, int y, Picture image, int srcX, int srcY, int w, int h, int transform) {
        // Bit 4096 maps onto the axis-swap bit, so a transform of 4096 | 1 becomes code 5.
        int code = transform & 7;
        if ((transform & 4096) != 0) {
            code |= 4;
        }
        g.drawImageRegion(image, srcX, srcY, w, h, code, x, y, 20);
    }

    /** Sets the game font on g again. */
    public static void resetFont(CanvasGraphics g) {
        g.setFont(font);
    }

    /** Resets the clip to the whole screen. */
    public static void resetClip(CanvasGraphics g) {
        g.setClipRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    public static void fillCircle(CanvasGraphics g, int centerX, int centerY, int radius) {
        // Fills the full 360° inside the square of side 2 × radius around the centre.
        g.fillArc(centerX - radius, centerY - radius, radius * 2, radius * 2, 0, 360);
    }

    // ---- numbers ----

    /** A random int from 0 to bound - 1. */
    public static int randomBelow(int bound) {
        // bound must be positive, because a bound of 0 divides by zero. The remainder lies within
        // ±(bound − 1), and abs folds it into 0 … bound − 1: a bound of 5 gives 0 to 4.
        return Math.abs(random.nextInt() % bound);
    }

    public static int random(int bound) {
        return randomBelow(bound);
    }

    public static float distance(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public static int clampValue(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    // ---- messages ----

    /** Shows a message in the shared message dialog. */
    public static void handleMessage(String text) {
        MessageDialog.getInstance().showMessage(text);
    }

    /** True once the message dialog is closed with confirm or cancel. */
    public static boolean isActivated() {
        // Polls the dialog with MainCanvas.heroState as its input on every call; result types 1
        // and 2 count as closed.
        ClickResult result = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
        return result.type == 1 || result.type == 2;
    }

    /** Sends a text message; false if sending fails. */
    public static boolean sendSms(String number, String text) {
        try {
            // No sent or delivery intents are passed, so true only means the request was handed to
            // SmsManager. Any exception gives false.
            SmsManager.getDefault().sendTextMessage(number, null, text, null, null);
            return true;
        } catch (Exception e) {
            logDebug("sendSms " + e);
            return false;
        }
    }
}
