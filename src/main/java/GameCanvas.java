/*
 * Runs a full-screen game loop in which a background thread repaints the canvas about every
 * frameDelay milliseconds. Each paint asks the active screen which screen comes next, swaps it in
 * through setScreen, may fill the whole canvas with a flash colour, and then draws the active
 * screen centred on the canvas. Once the first paint has run, setScreen holds only one of
 * titleScreen and gameScreen, and key events go to whichever is held. The static byteTable is
 * loaded lazily, and other classes read single bytes from it by index.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Volatile so that run sees a change made by stopThread or startThread on another thread and
     * leaves its loop.
     */
    private volatile Thread gameThread = null;
    private int screen;
    private GameScreen gameScreen;
    private TitleScreen titleScreen;
    private long lastFrameTime;
    private long lastRenderTime;
    private boolean needsLayout;
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Colour used to fill the canvas while flashFrames is above zero; it is never changed from 0
     * here.
     */
    private int flashColor;
    /**
     * Counts down once per paint; suspendGame sets it to 3, and the starting value of 1 fills the
     * canvas on the first paint.
     */
    public int flashFrames;
    /**
     * Offsets that centre the fixed-size game area on the canvas, worked out on the first paint.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Target frame period in milliseconds; each setScreen call resets it to 25, and screens can
     * change it through setFrameDelay.
     */
    private static int frameDelay = 25;
    /**
     * These are read during class initialisation through getResourceByte, so GameMidlet.instance
     * must already be set when this class first loads.
     */
    public static final int backdropNumber = getResourceByte(29);
    public static final int levelCount = getResourceByte(30);
    public static byte[] byteTable;

    /**
     * Loads the table on first use and then returns the raw signed byte; callers mask with 255
     * when they need 0 to 255. readTable returns null on failure, and the lookup then throws.
     */
    public static final int getResourceByte(int index) {
        if (byteTable == null) {
            byteTable = GameMidlet.readTable();
        }
        return byteTable[index];
    }

    public GameCanvas(int screen) {
        this.gameScreen = null;
        this.titleScreen = null;
        this.lastFrameTime = 0L;
        this.lastRenderTime = 0L;
        this.needsLayout = true;
        this.canvasWidth = 0;
        this.canvasHeight = 0;
        this.flashColor = 0;
        this.flashFrames = 1;
        this.offsetX = 0;
        this.offsetY = 0;
        this.screen = screen;
    }

    /**
     * The first paint reads the real canvas size, builds the starting screen and centres the game
     * area inside the canvas.
     */
    protected final void paint(Graphics graphics) {
        if (this.needsLayout) {
            this.needsLayout = false;
            this.canvasWidth = getWidth();
            this.canvasHeight = getHeight();
            setScreen(this.screen);
            // Halving the spare space centres the area: for a 176-pixel-wide canvas and a
            // screenWidth of 128, offsetX is (176 - 128) >> 1 = 24.
            this.offsetX = (this.canvasWidth - GameScreen.screenWidth) >> 1;
            this.offsetY = (this.canvasHeight - GameScreen.screenHeight) >> 1;
        }
        graphics.translate(this.offsetX, this.offsetY);
        try {
            // A result of 0 leaves the current screen in place, because setScreen ignores 0.
            int nextScreen = 0;
            if (this.gameScreen != null) {
                this.gameScreen.frameCounter++;
            }
            if (this.gameScreen != null) {
                nextScreen = this.gameScreen.getNextScreen();
            }
            // The title screen's answer is checked last, so it would win if both screens were
            // held.
            if (this.titleScreen != null) {
                nextScreen = this.titleScreen.getNextScreen();
            }
            setScreen(nextScreen);
            if (this.flashFrames > 0) {
                this.flashFrames--;
                // Clip and fill are given in canvas coordinates minus the translation, so they
                // cover the whole canvas and not only the centred game area.
                graphics.setClip(-this.offsetX, -this.offsetY, this.canvasWidth, this.canvasHeight);
                graphics.setColor(this.flashColor);
                graphics.fillRect(-this.offsetX, -this.offsetY, this.canvasWidth + 128, this.canvasHeight + 128);
            }
            // Restricts drawing to the game area so the screen cannot draw over the border around
            // it.
            graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            if (this.gameScreen == null) {
                this.titleScreen.paint(graphics);
            }
            if (this.titleScreen == null) {
                this.gameScreen.paint(graphics);
            }
        } catch (Exception e) {
        }
        // Undoes the translation so the next paint starts from canvas coordinates again.
        graphics.translate(-this.offsetX, -this.offsetY);
    }

    /** Switches to the given screen; 0 keeps the current one. */
    protected final void setScreen(int screen) {
        // Both references are cleared and the garbage collector is asked to run before the new
        // screen is built, so the old screen's memory can be freed first.
        if (screen != 0) {
            this.titleScreen = null;
            this.gameScreen = null;
            System.gc();
            setFrameDelay(25);
            this.screen = screen;
            // Screen number 5 selects the title screen; every other non-zero number is passed to a
            // new GameScreen.
            if (this.screen == 5) {
                this.titleScreen = new TitleScreen();
            } else {
                this.gameScreen = new GameScreen(this.screen);
            }
            this.lastFrameTime = System.currentTimeMillis();
        }
    }

    /**
     * Clearing the field makes the loop in run fail its thread check and end after its current
     * wait.
     */
    public final synchronized void stopThread() {
        this.gameThread = null;
    }

    protected final void keyPressed(int keyCode) {
        dispatchKey(true, keyCode);
    }

    protected final void keyReleased(int keyCode) {
        dispatchKey(false, keyCode);
    }

    /**
     * getGameAction throws for key codes it does not know, so gameAction stays 0 for those keys.
     */
    private void dispatchKey(boolean pressed, int keyCode) {
        int gameAction = 0;
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception e) {
        }
        if (this.titleScreen != null) {
            if (pressed) {
                this.titleScreen.handleKey(keyCode, gameAction);
            } else {
                this.titleScreen.handleKeyRelease(keyCode, gameAction);
            }
        }
        if (this.gameScreen != null) {
            if (pressed) {
                this.gameScreen.handleKey(keyCode, gameAction);
            } else {
                this.gameScreen.handleKeyRelease(keyCode, gameAction);
            }
        }
    }

    protected final void hideNotify() {
        GameMidlet.suspendGame();
    }

    public final void run() {
        try {
            // The loop runs only while this thread is still the registered one, so a later
            // startThread or stopThread makes this thread stop.
            while (Thread.currentThread() == this.gameThread) {
                this.lastFrameTime = System.currentTimeMillis();
                if (this.lastRenderTime != 0 && this.lastRenderTime - this.lastFrameTime > 3000) {
                    GameMidlet.suspendGame();
                }
                this.lastRenderTime = this.lastFrameTime;
                if (this.gameThread != null) {
                    // serviceRepaints waits until paint has finished, so each pass of the loop
                    // draws exactly one frame.
                    repaint();
                    serviceRepaints();
                }
                // Waits for whatever is left of the frame period: with a delay of 25 and a paint
                // taking 10 ms, it waits 15 ms, and if the paint overruns it still waits 2 ms.
                long waitTime = (this.lastFrameTime + frameDelay) - System.currentTimeMillis();
                if (waitTime <= 0) {
                    waitTime = 2;
                }
                // Object.wait needs the monitor on this object, which the synchronized block
                // provides.
                synchronized (this) {
                    wait(waitTime);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public final synchronized void startThread() {
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    public static final int getFrameDelay() {
        return frameDelay;
    }

    public static final void setFrameDelay(int delay) {
        frameDelay = delay;
    }
}
