/*
 * Drives the running MIDlet end to end through GameRunner: it presses keys, paints frames into an
 * offscreen image, samples pixel colours and reads the current screen ID and the saved record. All
 * tests share one started MIDlet and its static state, so each test first sets the progress or the
 * screen it needs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** One test a job, run through GameCanvas as the MIDlet in MicroEmulator joins it. */
public class GameJobsTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        GameRunner.start();
    }

    @Test
    public void startShowsSplashThenIntroThenMenu() throws Exception {
        // Whether or not the poll caught the brief screen 1, removing "1, " leaves [2, 3].
        assertEquals("[2, 3]", GameRunner.startScreens.toString().replace("1, ", ""));

        // Jumping back to screen 1 lets one frame be painted there and its colours sampled at
        // fixed points.
        GameRunner.canvas.setScreen(1);
        GameRunner.frames(1);
        assertEquals(0xE06000, GameRunner.color(88, 104));
        assertEquals(0x000060, GameRunner.color(0, 0));

        // Screen 2 appears only after a real-time wait, and the key then moves on to the menu.
        GameRunner.paintUntil(2);
        GameRunner.press(-5);
        GameRunner.frames(1);
        assertEquals(3, GameRunner.screen());
    }

    @Test
    public void menuIgnoresGreyedItemsUntilALevelIsDone() throws Exception {
        // With only level 1 reached, choosing item 2 does nothing even after 100 frames; the menu
        // keeps item 2 highlighted. After progress(2, 2), the same choice opens screen 6.
        GameRunner.progress(1, 1);
        GameRunner.chooseMenuItem(0);
        GameRunner.chooseMenuItem(2);
        GameRunner.frames(100);
        assertEquals(3, GameRunner.screen());
        assertEquals(2, GameRunner.gameScreen().selectedIndex);

        GameRunner.progress(2, 2);
        GameRunner.chooseMenuItem(2);
        GameRunner.paintUntil(6);
    }

    @Test
    public void newGameWithProgressAsksBeforeReset() throws Exception {
        // With progress saved, item 1 asks first on screen 9. The right soft key returns to the
        // menu and leaves nextLevel at 3, while the second answer opens screen 5 and saves {1, 0,
        // 3}, resetting nextLevel but keeping highestLevel.
        GameRunner.progress(3, 3);
        GameRunner.chooseMenuItem(1);
        GameRunner.paintUntil(9);
        GameRunner.press(-7);
        GameRunner.paintUntil(3);
        assertEquals(3, GameMidlet.nextLevel);

        GameRunner.chooseMenuItem(1);
        GameRunner.paintUntil(9);
        GameRunner.press(-5);
        GameRunner.paintUntil(5);
        assertArrayEquals(new int[] {1, 0, 3}, GameRunner.savedRecord());
    }

    @Test
    public void picturesPageRoundTheLevelsDone() throws Exception {
        // The colour at the sample point is checked after each paging key; -3 brings back the page
        // that the first -4 showed, and -6 returns to the menu.
        GameRunner.progress(3, 3);
        GameRunner.chooseMenuItem(2);
        GameRunner.paintUntil(6);
        GameRunner.frames(1);
        assertEquals(0xC82828, GameRunner.color(88, 104));
        GameRunner.press(-4);
        GameRunner.frames(1);
        assertEquals(0x28A028, GameRunner.color(88, 104));
        GameRunner.press(-4);
        GameRunner.frames(1);
        assertEquals(0xC82828, GameRunner.color(88, 104));
        GameRunner.press(-3);
        GameRunner.frames(1);
        assertEquals(0x28A028, GameRunner.color(88, 104));
        GameRunner.press(-6);
        GameRunner.paintUntil(3);
    }

    @Test
    public void helpTextScrollsWhileHeldAndSlidesOut() throws Exception {
        GameRunner.chooseMenuItem(3);
        GameRunner.paintUntil(7);
        GameScreen help = GameRunner.gameScreen();
        assertTrue(help.items.length > 1);
        GameRunner.frames(100);
        assertEquals(2, help.phase);

        // keyPressed and keyReleased are called separately so frames run while the key is held,
        // which the press helper does not allow.
        GameRunner.canvas.keyPressed(-2);
        GameRunner.frames(3);
        GameRunner.canvas.keyReleased(-2);
        int target = help.scrollTarget;
        // A negative scroll target shows that the held key moved the text; after release and 30
        // frames, the target stays put and listScrollY has caught up with it.
        assertTrue(target < 0);
        GameRunner.frames(30);
        assertEquals(target, help.scrollTarget);
        assertEquals(target, help.listScrollY);

        GameRunner.press(-5);
        GameRunner.paintUntil(3);
    }

    @Test
    public void cheatCodeFlashesWhiteAndTurnsTheCheatOn() throws Exception {
        // cheatActivated is static, so it is cleared before and after this test to keep other
        // tests unaffected.
        GameScreen.cheatActivated = false;
        GameRunner.canvas.setScreen(3);
        GameRunner.paintUntil(3);
        int[] code = {42, 54, 57, 54, 57, 42};
        for (int i = 0; i < code.length; i++) {
            // Checking before each key shows that only the final key of the sequence turns the
            // cheat on.
            assertFalse(GameScreen.cheatActivated);
            GameRunner.press(code[i]);
        }
        assertTrue(GameScreen.cheatActivated);
        GameRunner.frames(1);
        assertEquals(0xFFFFFF, GameRunner.color(88, 104));
        GameScreen.cheatActivated = false;
    }

    @Test
    public void solvingALevelSavesProgressAndGoesOn() throws Exception {
        GameRunner.progress(1, 1);
        GameMidlet.paused = false;
        GameRunner.chooseMenuItem(1);
        GameRunner.paintUntil(5);
        TitleScreen play = (TitleScreen) GameRunner.field("titleScreen");
        // One step from solved: tile 7 sits in cell 8 with the gap at cell 7, so the single LEFT
        // slide (gap 7 % 3 < 2, from 8) finishes the level.
        play.cells = new int[] {0, 1, 2, 3, 4, 5, 6, 8, 7};
        play.gap = 7;
        GameRunner.press(-3);
        // Progress is saved within the key press itself, before any frame is painted.
        assertEquals(2, GameMidlet.nextLevel);
        assertEquals(2, GameMidlet.highestLevel);
        assertArrayEquals(new int[] {2, 0, 2}, GameRunner.savedRecord());
        GameRunner.frames(1);
        assertEquals(0xC82828, GameRunner.color(88, 104));

        // On a solved board any key advances; level 1 < levelCount leads to screen 5, which builds
        // a new TitleScreen for level 2.
        GameRunner.press(-5);
        GameRunner.frames(1);
        assertEquals(2, ((TitleScreen) GameRunner.field("titleScreen")).level);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        // finally clears GameRunner.canvas so start does not return early, then restarts the
        // MIDlet for tests that run after this one.
        try {
            GameRunner.chooseMenuItem(4);
            for (int i = 0; i < 1000 && GameMidlet.canvas != null; i++) {
                GameRunner.frames(1);
                Thread.sleep(5);
            }
            assertNull(GameMidlet.canvas);
            assertNull(org.microemu.MIDletBridge.getMIDletContext(GameMidlet.instance));
        } finally {
            GameRunner.canvas = null;
            GameRunner.start();
        }
    }
}
