/*
 * Checks GameMidlet's static text wrapping and its saved-progress record. The MIDlet is started
 * first so the font and the in-memory record store exist.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Text wrapping and saved progress; the font's characters advance 7 pixels and a space 8. */
public class GameMidletTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        GameRunner.start();
    }

    @Test
    public void splitLinesWrapsAtSpacesNewlinesAndInsideLongWords() {
        assertArrayEquals(new String[] {"aaa bbb", "ccc"}, GameMidlet.splitLines("aaa bbb ccc", 58));
        // A limit of 58 fits two words on the first line while 57 does not, so these widths pin
        // down the exact point where a line stops fitting.
        assertArrayEquals(new String[] {"aaa", "bbb ccc"}, GameMidlet.splitLines("aaa bbb ccc", 57));
        assertArrayEquals(new String[] {"ab", "cd"}, GameMidlet.splitLines("ab\ncd", 176));
        // A word wider than the limit is cut: four characters take 28 pixels, which fits in 30,
        // while five take 35, so the word breaks every 4 characters.
        assertArrayEquals(new String[] {"abcd", "efgh", "ij"}, GameMidlet.splitLines("abcdefghij", 30));
    }

    @Test
    public void saveProgressKeepsCurrentLevelBetweenMinLevelAndOnePastTheLast() throws Exception {
        GameMidlet.unlocked = 0;
        GameRunner.progress(3, 1);
        // The record holds nextLevel, unlocked and highestLevel. Saving nextLevel 3 with
        // highestLevel 1 stores a highest of 3; with 9 and 9, the highest is capped at levelCount
        // + 1 while 9 is kept as nextLevel.
        assertArrayEquals(new int[] {3, 0, 3}, GameRunner.savedRecord());
        GameRunner.progress(9, 9);
        assertArrayEquals(new int[] {9, 0, GameCanvas.levelCount + 1}, GameRunner.savedRecord());
        GameRunner.progress(1, 1);
    }

    @Test
    public void loadProgressReadsTheRecordOrFallsBackToTheStart() throws Exception {
        GameMidlet.unlocked = 5;
        GameRunner.progress(2, 3);
        // Zeroing the fields first proves that the loaded values come from the record.
        GameMidlet.nextLevel = GameMidlet.unlocked = GameMidlet.highestLevel = 0;
        GameMidlet.loadProgress();
        assertArrayEquals(new int[] {2, 5, 3}, new int[] {GameMidlet.nextLevel, GameMidlet.unlocked, GameMidlet.highestLevel});

        RecordStore.deleteRecordStore("l");
        GameMidlet.loadProgress();
        assertArrayEquals(new int[] {1, 0, 1}, new int[] {GameMidlet.nextLevel, GameMidlet.unlocked, GameMidlet.highestLevel});

        // A four-byte record, too short for three ints, still leaves nextLevel at 1.
        GameMidlet.writeRecord("l", new byte[] {0, 0, 0, 2});
        GameMidlet.loadProgress();
        assertEquals(1, GameMidlet.nextLevel);
    }
}
