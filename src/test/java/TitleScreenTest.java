/*
 * Tests TitleScreen directly by calling handleKey, without the frame loop. Before each test,
 * progress is reset to level 1 and pause and cheat are turned off, because the constructor reads
 * nextLevel and handleKey reads paused and cheatActivated.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The play screen's rules: shuffle, slides, solving, pause, cheat and leaving. */
public class TitleScreenTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        GameRunner.start();
    }

    @Before
    public void levelOne() {
        GameRunner.progress(1, 1);
        GameMidlet.paused = false;
        GameScreen.cheatActivated = false;
    }

    @Test
    public void shuffleLeavesAnUnsolvedBoardOfAllNineTiles() {
        TitleScreen play = new TitleScreen();
        assertEquals(1, play.level);
        assertFalse(play.isSolved());
        // The gap must index tile 8, and the sorted cells must be 0 to 8, so the shuffle only
        // moved tiles around.
        assertEquals(8, play.cells[play.gap]);
        int[] tiles = (int[]) play.cells.clone();
        Arrays.sort(tiles);
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8}, tiles);
    }

    @Test
    public void slidesMoveTheNeighbourIntoTheGapButNothingAtTheEdge() {
        TitleScreen play = new TitleScreen();
        play.cells = new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8};
        play.gap = 8;
        // At the bottom-right corner, UP (gap 8 is not below 6) and LEFT (8 % 3 is 2) are both
        // refused.
        play.handleKey(0, Canvas.UP);
        play.handleKey(0, Canvas.LEFT);
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8}, play.cells);
        play.handleKey(0, Canvas.DOWN);
        play.handleKey(0, Canvas.RIGHT);
        // DOWN moves tile 5 from cell 5 into cell 8, then RIGHT moves tile 4 from cell 4 into cell
        // 5, leaving the gap at 4. LEFT then UP undo them and finish the level.
        assertArrayEquals(new int[] {0, 1, 2, 3, 8, 4, 6, 7, 5}, play.cells);
        assertEquals(4, play.gap);
        play.handleKey(0, Canvas.LEFT);
        play.handleKey(0, Canvas.UP);
        assertTrue(play.isSolved());
        assertEquals(2, GameMidlet.nextLevel);
    }

    @Test
    public void theLastLevelReturnsToTheMenu() {
        // Saved nextLevel levelCount + 1 is clamped to the last level; # solves it, and the next
        // key returns to the menu because no level follows.
        GameRunner.progress(GameCanvas.levelCount + 1, 1);
        GameScreen.cheatActivated = true;
        TitleScreen play = new TitleScreen();
        assertEquals(GameCanvas.levelCount, play.level);
        play.handleKey(35, 0);
        play.handleKey(0, Canvas.FIRE);
        assertEquals(3, play.getNextScreen());
    }

    @Test
    public void aPausedScreenSwallowsTheFirstKey() {
        TitleScreen play = new TitleScreen();
        // The pause is set after construction; the first key only clears it.
        GameMidlet.paused = true;
        play.handleKey(-7, 0);
        assertFalse(GameMidlet.paused);
        assertEquals(0, play.getNextScreen());
        play.handleKey(-7, 0);
        assertEquals(3, play.getNextScreen());
    }

    @Test
    public void hashSolvesOnlyWithTheCheatOn() {
        TitleScreen play = new TitleScreen();
        // Without the cheat, # falls through to slide with action 0, which moves nothing.
        play.handleKey(35, 0);
        assertFalse(play.solved);
        GameScreen.cheatActivated = true;
        play.handleKey(35, 0);
        assertTrue(play.solved);
        assertEquals(2, GameMidlet.nextLevel);
    }

    @Test
    public void rightSoftKeyLeavesWithoutProgress() throws Exception {
        TitleScreen play = new TitleScreen();
        play.handleKey(-7, 0);
        assertEquals(3, play.getNextScreen());
        assertEquals(1, GameMidlet.nextLevel);
        // Leaving never calls finishLevel, so the saved record still holds level 1.
        assertArrayEquals(new int[] {1, 0, 1}, GameRunner.savedRecord());
    }
}
