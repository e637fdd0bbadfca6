import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator once, then drives its canvas frame by frame. */
final class GameRunner {
    static GameCanvas canvas;
    /** The screens that the frame loop showed on its own at start. */
    static Vector startScreens = new Vector();
    static Image image;

    static void start() throws Exception {
        // Boots once per JVM; every test class shares this MIDlet and its static state.
        if (canvas != null) {
            return;
        }
        // Record stores are kept in memory, so each run starts without saved progress.
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "GameMidlet"});
        long end = System.currentTimeMillis() + 20000;
        // Wait up to 20 s for the menu (3), noting each screen shown; a 5 ms poll can miss a short
        // one.
        while (System.currentTimeMillis() < end && (startScreens.isEmpty() || !startScreens.lastElement().equals(3))) {
            if (GameMidlet.canvas != null && !startScreens.contains(field("screen"))) {
                startScreens.addElement(field("screen"));
            }
            Thread.sleep(5);
        }
        canvas = GameMidlet.canvas;
        // Tests paint frames themselves from here on; the sleep gives the loop time to stop.
        canvas.stopThread();
        Thread.sleep(200);
        image = Image.createImage(canvas.getWidth(), canvas.getHeight());
    }

    static Object field(String name) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(GameMidlet.canvas);
    }

    static int screen() throws Exception {
        return ((Integer) field("screen")).intValue();
    }

    static GameScreen gameScreen() throws Exception {
        return (GameScreen) field("gameScreen");
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            canvas.paint(image.getGraphics());
        }
    }

    /** Paints frames, as the frame loop does, until {@code screen} shows; splash and intro wait in real time. */
    static void paintUntil(int screen) throws Exception {
        // At most 1000 frames with 5 ms pauses, about 5 s, before failing.
        for (int i = 0; i < 1000 && screen() != screen; i++) {
            frames(1);
            Thread.sleep(5);
        }
        if (screen() != screen) {
            throw new AssertionError("screen " + screen() + " instead of " + screen);
        }
    }

    /** The colour painted at (x, y) of the 176x208 game area. */
    static int color(int x, int y) {
        int[] rgb = new int[1];
        // Game-area coordinates are offset into the canvas; the mask drops alpha.
        image.getRGB(rgb, 0, 1, canvas.offsetX + x, canvas.offsetY + y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    static void progress(int nextLevel, int highestLevel) {
        GameMidlet.nextLevel = nextLevel;
        GameMidlet.highestLevel = highestLevel;
        GameMidlet.saveProgress();
    }

    /** Opens the main menu, moves the highlight to {@code item} and presses FIRE. */
    static void chooseMenuItem(int item) throws Exception {
        canvas.setScreen(3);
        // Five UP presses, one per item 0 to 4, so the count downward starts from the top.
        for (int i = 0; i < 5; i++) {
            press(-1);
        }
        for (int i = 0; i < item; i++) {
            press(-2);
        }
        press(-5);
        frames(1);
    }

    static int[] savedRecord() throws Exception {
        // The record holds three big-endian ints: nextLevel, unlocked, highestLevel.
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(GameMidlet.readRecord("l")));
        return new int[] {in.readInt(), in.readInt(), in.readInt()};
    }
}
