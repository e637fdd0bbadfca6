/*
 * Runs the application: it starts the canvas and its thread, keeps level progress in a record
 * store, and holds static helpers shared by the other classes. The helpers read length-prefixed
 * and ';'-separated resources, draw and measure text with a bitmap font, wrap text to a pixel
 * width, cache sprite sheets by path and flags in three parallel arrays, and compute the CRC-32
 * used for PNG chunks. The constructor sets instance before anything else, because resource
 * loading depends on it. It then loads the font and builds charMap, which drawText needs.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameMidlet extends MIDlet {
    /**
     * Resource readers call getClass on this, so it must be set before any of them run.
     */
    public static MIDlet instance = null;
    public static GameCanvas canvas = null;
    /**
     * Progress values that loadProgress reads and saveProgress writes, in this order: nextLevel,
     * unlocked, highestLevel.
     */
    public static int unlocked = 0;
    public static int nextLevel = 1;
    public static int highestLevel = 1;
    public static Random random = new Random();
    /** PNG building blocks: signature + IHDR, tRNS, IDAT header, IEND and PLTE header. */
    public static final byte[] pngTemplate = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0,
            0, 0, 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102, 73, 68, 65, 84, 120, -38, 1, 0, 0, 0, 0, 73,
            69, 78, 68, -82, 66, 96, -126, 0, 0, 0, 0, 80, 76, 84, 69};
    /**
     * Separates the first startApp call, which builds everything, from later calls after a pause.
     */
    public boolean firstStart = true;
    public static SpriteSheet font;
    /**
     * Maps a character code to its frame in the font sheet, taken from that character's position
     * in text entry 18.
     */
    public static byte[] charMap = new byte[128];
    /**
     * Set by wrapText when it stopped at a newline and cleared again if it had to cut the line
     * shorter; wrapLines reads it to skip the newline character.
     */
    public static boolean newlineFound = false;
    /**
     * These three arrays run in parallel, and the same index gives the name, the sprite sheet and
     * the flags of one cache entry.
     */
    public static String[] cacheNames = new String[0];
    public static SpriteSheet[] imageCache = new SpriteSheet[0];
    public static int[] imageModes = new int[0];
    public static boolean paused = false;

    public GameMidlet() {
        instance = this;
        font = SpriteSheet.loadCached("/k13.hex");
        // For a string like "AB", charMap['A'] becomes 0 and charMap['B'] becomes 1, so characters
        // map to font frames in the order listed.
        String chars = readText(18);
        for (int i = 0; i < chars.length(); i++) {
            charMap[(byte) chars.charAt(i)] = (byte) i;
        }
    }

    protected final void pauseApp() {
        suspendGame();
    }

    protected final void startApp() {
        if (this.firstStart) {
            this.firstStart = false;
            canvas = new GameCanvas(1);
            loadProgress();
            // Progress is loaded before the thread starts, so the first screen sees the saved
            // values.
            canvas.startThread();
            Display.getDisplay(this).setCurrent(canvas);
            return;
        }
        // A restart after a pause does not rebuild anything; it only marks the game paused and
        // starts a short flash.
        suspendGame();
    }

    protected final void destroyApp(boolean unconditional) {
        exitApp();
    }

    public static final void exitApp() {
        if (canvas != null) {
            // Stopping the thread first ends the repaint loop before the display is cleared.
            canvas.stopThread();
        }
        canvas = null;
        Display.getDisplay(instance).setCurrent(canvas);
        instance.notifyDestroyed();
    }

    /**
     * Returns the first record of the named store. If the store is missing or any step fails, it
     * returns an empty array.
     */
    public static final byte[] readRecord(String name) {
        byte[] data = new byte[0];
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            if (records.hasNextElement()) {
                data = store.getRecord(records.nextRecordId());
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return data;
    }

    public static final void writeRecord(String name, byte[] data) {
        try {
            // The old store is deleted first, so the new store holds just this one record and
            // readRecord finds it first; the delete fails silently when no store exists yet.
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e2) {
        }
    }

    public static final void loadProgress() {
        try {
            // An empty or short record makes a read throw, and then all three values go back to
            // their defaults, including any already read.
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(readRecord("l")));
            nextLevel = dataInputStream.readInt();
            unlocked = dataInputStream.readInt();
            highestLevel = dataInputStream.readInt();
        } catch (Exception e) {
            nextLevel = 1;
            unlocked = 0;
            highestLevel = 1;
        }
    }

    public static final void saveProgress() {
        // Keeps highestLevel at least nextLevel and at most levelCount + 1: with 20 levels and
        // nextLevel at 25, it is saved as 21.
        highestLevel = Math.max(highestLevel, nextLevel);
        highestLevel = Math.min(highestLevel, GameCanvas.levelCount + 1);
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(nextLevel);
            dataOutputStream.writeInt(unlocked);
            dataOutputStream.writeInt(highestLevel);
            writeRecord("l", byteArrayOutputStream.toByteArray());
        } catch (Exception e) {
        }
    }

    /**
     * Copies the wrapped lines into an array, giving one element per line.
     */
    public static final String[] splitLines(String text, int maxWidth) {
        Vector lines = wrapLines(new Vector(), text, maxWidth);
        String[] result = new String[lines.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    /**
     * Splits text into lines that each fit maxWidth pixels and appends them to the given vector.
     * Each line is cut from a window of at most 30 characters.
     */
    public static final Vector wrapLines(Vector vector, String text, int maxWidth) {
        int pos = 0;
        while (true) {
            // Leading spaces are skipped before each line starts, so a break at a space does not
            // begin the next line with it.
            if (pos < text.length() && text.charAt(pos) == ' ') {
                pos++;
            } else {
                newlineFound = false;
                String line = wrapText(text.substring(pos, Math.min(text.length(), pos + 30)), maxWidth);
                // Advances past the line and, if it ended at a newline, past that character too:
                // for "ab\ncd", the first pass adds "ab" and moves pos to 3, and the second adds
                // "cd" and ends at 5.
                pos = pos + line.length() + (newlineFound ? 1 : 0);
                vector.addElement(line.trim());
                if (pos >= text.length()) {
                    return vector;
                }
            }
        }
    }

    /** Draws {@code text} with the bitmap font and returns its width; x of 10000 centres it. */
    public static final int drawText(Graphics graphics, String text, int x, int y) {
        byte[] bytes = text.getBytes();
        int startX = x;
        // The value 10000 asks for centring; the text is first measured with a null Graphics and
        // then started at half of the spare width.
        if (x == 10000) {
            startX = (GameScreen.screenWidth - drawText(null, text, 0, 0)) >> 1;
        }
        int penX = startX;
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] != 32) {
                byte frame = charMap[bytes[i]];
                // With a null Graphics nothing is drawn, and the loop only adds up widths, which
                // is how the width is measured.
                if (graphics != null) {
                    font.drawFrame(graphics, frame, penX, y);
                }
                // Each glyph moves the pen by its x offset plus its image width, while a space
                // moves it a fixed 8 pixels.
                penX = penX + font.xOffsets[frame] + font.frames[frame].getWidth();
            } else {
                penX += 8;
            }
        }
        return penX - startX;
    }

    public static final String wrapText(String text, int maxWidth) {
        // Only the part before the first newline is kept, and the flag tells the caller to step
        // over that newline.
        int newline = text.indexOf("\n");
        if (newline >= 0) {
            newlineFound = true;
            text = text.substring(0, newline);
        }
        // While the text is too wide, it drops characters from the end until it ends in a space,
        // has one character left, or has no space after its first character, and then measures
        // again.
        while (drawText(null, text, 0, 0) > maxWidth) {
            do {
                // After any cut the line no longer ends at the newline, so the flag is cleared.
                newlineFound = false;
                text = text.substring(0, text.length() - 1);
            } while (!text.endsWith(" ") && text.length() > 1 && text.indexOf(" ") > 0);
        }
        return text;
    }

    /** Reads a resource whose length prefix is a palette entry count or a 16-bit byte count. */
    public static final byte[] readResource(String path, boolean paletteSized) {
        try {
            InputStream inputStream = instance.getClass().getResourceAsStream(path);
            int length;
            if (paletteSized) {
                // With paletteSized, the first byte counts palette entries of 3 bytes each, and 0
                // stands for 256 entries, which is 768 bytes.
                length = inputStream.read() * 3;
                if (length == 0) {
                    length = 768;
                }
            } else {
                // Otherwise the first two bytes give the length, low byte first: bytes 0x10 and
                // 0x02 mean 528 bytes.
                length = (inputStream.read() & 255) | (inputStream.read() << 8);
            }
            byte[] data = new byte[length];
            SpriteSheet.readFully(inputStream, data);
            return data;
        } catch (Exception e) {
            // Returns null on any failure, including a missing resource.
            return null;
        }
    }

    public static final byte[] readResourceBytes(String path) {
        return readResource(path, true);
    }

    public static final byte[] readTable() {
        try {
            InputStream inputStream = instance.getClass().getResourceAsStream("/k45.hex");
            // The first byte gives the table length, so the table holds at most 255 bytes.
            byte[] data = new byte[inputStream.read()];
            SpriteSheet.readFully(inputStream, data);
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** Returns the {@code index}-th ';'-separated entry of a text resource. */
    public static final String readEntry(int index, String path) {
        try {
            InputStream inputStream = instance.getClass().getResourceAsStream(path);
            String result = "";
            // Reads one character at a time and copies characters only while index is 0, leaving
            // out carriage returns; each ';' lowers index, and it stops once index goes below
            // zero.
            int read = inputStream.read();
            while (read >= 0) {
                char c = (char) read;
                if (c != ';') {
                    if (index == 0 && c != '\r') {
                        result = result + c;
                    }
                } else {
                    // For "ab;cd;ef" and index 1, the first ';' brings index to 0, "cd" is
                    // collected, and the second ';' ends the loop. An index past the last entry
                    // returns an empty string.
                    index--;
                    if (index < 0) {
                        break;
                    }
                }
                read = inputStream.read();
            }
            inputStream.close();
            System.gc();
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    public static final String readText(int index) {
        return readEntry(index, "/k44.hex");
    }

    public static final SpriteSheet findCachedImage(String name, int flags) {
        for (int i = 0; i < cacheNames.length; i++) {
            // Both the name and the flags must match, so the same path loaded with different flags
            // takes its own cache entry.
            if (flags == imageModes[i] && 0 == name.compareTo(cacheNames[i])) {
                return imageCache[i];
            }
        }
        return null;
    }

    public static final int randomInt(int bound) {
        // A bound of 0 returns 0 instead of dividing by zero.
        return bound == 0 ? 0 : Math.abs(random.nextInt()) % bound;
    }

    /**
     * Replaces each of the three cache arrays with a copy one slot longer, keeping the first size
     * entries; the caller passes the current length and fills the new last slot.
     */
    public static final void growCache(int size) {
        SpriteSheet[] images = new SpriteSheet[size + 1];
        String[] names = new String[size + 1];
        System.arraycopy(cacheNames, 0, names, 0, size);
        System.arraycopy(imageCache, 0, images, 0, size);
        int[] modes = new int[size + 1];
        System.arraycopy(imageModes, 0, modes, 0, size);
        cacheNames = names;
        imageCache = images;
        imageModes = modes;
    }

    /**
     * Computes the CRC-32 used by PNG over data[start] up to but not including data[end]. The
     * 256-entry table is rebuilt on every call.
     */
    public static final int crc32(int start, int end, byte[] data) {
        long[] table = new long[256];
        for (int i = 0; i < 256; i++) {
            long c = i;
            for (int bit = 7; bit >= 0; bit--) {
                boolean odd = (c & 1) == 1;
                c >>= 1;
                if (odd) {
                    c ^= 0xEDB88320L;
                }
            }
            table[i] = c;
        }
        long crc = 0xFFFFFFFFL;
        for (int i = start; i < end; i++) {
            // Masking with 255 removes the sign extension of the byte before it picks a table
            // entry.
            crc = (crc >> 8) ^ table[(int) ((crc ^ data[i]) & 255)];
        }
        // Returns the final CRC as an int, ready to be written as four big-endian bytes.
        return (int) (crc ^ 0xFFFFFFFFL);
    }

    /**
     * Called on hide, on pause and on restart; it sets the paused flag and has the canvas flash
     * for 3 frames.
     */
    public static final void suspendGame() {
        paused = true;
        if (canvas != null) {
            canvas.flashFrames = 3;
        }
    }
}
