/*
 * Checks where insertRank places state.score in a five-row table that setup fills with scores 500
 * down to 100 and names ROW0 to ROW4. Each test reads the canvas's rankScores and rankNames
 * afterwards, along with the row and name-entry flags.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** Where MainCanvas.insertRank puts a finished game's score. */
public class RankingTest {
    Object canvas;

    @Before
    public void table() throws Exception {
        Phone.fresh();
        canvas = Phone.canvas();
        int[] scores = (int[]) Phone.get(canvas, "rankScores");
        char[][] names = (char[][]) Phone.get(canvas, "rankNames");
        for (int row = 0; row < 5; row++) {
            scores[row] = 500 - row * 100;
            names[row] = ("ROW" + row).toCharArray();
        }
    }

    int[] insert(int score) throws Exception {
        Phone.set(Phone.state(), "score", score);
        Phone.call(canvas, "insertRank");
        return (int[]) Phone.get(canvas, "rankScores");
    }

    String name(int row) throws Exception {
        return new String(((char[][]) Phone.get(canvas, "rankNames"))[row]);
    }

    @Test
    public void aTopScoreGoesFirstAndPushesTheOthersDown() throws Exception {
        // 600 goes into row 0 as "A___", the other rows move down one, and ROW4 falls off the
        // table.
        assertArrayEquals(new int[] { 600, 500, 400, 300, 200 }, insert(600));
        assertEquals("A___", name(0));
        assertEquals("ROW0", name(1));
        assertEquals("ROW3", name(4));
        assertEquals(true, Phone.get(canvas, "nameEntryActive"));
    }

    @Test
    public void aTieGoesAboveTheOlderEqualScore() throws Exception {
        // The new 300 sits at row 2, above ROW2's equal 300. rankRow records that row for name
        // entry.
        assertArrayEquals(new int[] { 500, 400, 300, 300, 200 }, insert(300));
        assertEquals(2, Phone.get(canvas, "rankRow"));
        assertEquals("A___", name(2));
        assertEquals("ROW2", name(3));
    }

    @Test
    public void aScoreThatDoesNotPlaceLeavesTheTable() throws Exception {
        // 50 is below the lowest score of 100, so the table stays as it is and no name entry
        // starts.
        assertArrayEquals(new int[] { 500, 400, 300, 200, 100 }, insert(50));
        assertEquals("ROW4", name(4));
        assertEquals(false, Phone.get(canvas, "nameEntryActive"));
    }
}
