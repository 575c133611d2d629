/*
 * Plays the game through keys in the running MIDlet and reads the game's fields through Phone. The
 * tests cover judging a press, the results screen at the song's end, naming a placing score, the
 * stored table shown from the main menu, and game over when the gage empties.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** Play, song end, high score, top scores and game over, driven with keys in the running MIDlet. */
public class PlayTest {
    @Before
    public void mainMenu() throws Exception {
        Phone.fresh();
        Phone.toMenu();
    }

    @Test
    public void newGameStartsFullAndJudgesAWrongLanePress() throws Exception {
        Phone.startGame();
        Object state = Phone.state();
        assertEquals(0, Phone.get(state, "score"));
        assertEquals(23, Phone.get(state, "gage"));
        // A new game copies noteTemplate into the notes array that judging reads.
        assertArrayEquals((long[]) Phone.get("RhythmScreen", "noteTemplate"), (long[]) Phone.get("RhythmScreen", "notes"));
        // The song opens with empty slots, so a press now is in no note's lane.
        Phone.press('6');
        assertTrue(Phone.waitFor(() -> (Integer) Phone.get(state, "fails") == 1));
        // One fail takes one from the full gage of 23.
        assertEquals(22, Phone.get(state, "gage"));
    }

    @Test
    public void songEndShowsResultsAndAPlacingScoreIsNamedAndSaved() throws Exception {
        Phone.startGame();
        Object state = Phone.state();
        assertTrue(Phone.waitFor(() -> Phone.playerState() == Player.STARTED));
        // Moving noteIndex past the last note ends the song, which leads to screen 11 and stops
        // the player.
        Phone.set(Phone.canvas(), "noteIndex", ((long[]) Phone.get("RhythmScreen", "notes")).length);
        assertTrue(Phone.waitFor(() -> Phone.screen() == 11));
        assertTrue(Phone.waitFor(() -> Phone.playerState() != Player.STARTED));

        int[] values = { 1, 2, 3, 4, 5, 600 };
        String[] fields = { "bestStreak", "perfects", "goods", "fails", "misses", "score" };
        for (int i = 0; i < fields.length; i++) {
            Phone.set(state, fields[i], values[i]);
        }
        List<String> shown = new ArrayList<>();
        for (String text : Phone.paintedText()) {
            // Strips the "@colour" suffix so only the words are compared.
            shown.add(text.substring(0, text.indexOf('@')));
        }
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList(
                "MAX COMBO-1", "KOOL-2", "GOOD-3", "FAIL-4", "MISS-5", "SCORE-600")));

        Phone.pressFor('5', 12);
        Object canvas = Phone.canvas();
        char[][] names = (char[][]) Phone.get(canvas, "rankNames");
        assertEquals("A___", new String(names[0]));
        // On a fresh phone, 600 lands in row 0 with the name "A___".
        assertEquals(600, ((int[]) Phone.get(canvas, "rankScores"))[0]);
        Phone.pressAction(Canvas.LEFT);
        // LEFT from 'A' wraps back to 'Z'.
        assertTrue(Phone.waitFor(() -> names[0][0] == 'Z'));
        Phone.pressAction(Canvas.RIGHT);
        Phone.pressAction(Canvas.RIGHT);
        // Two RIGHT presses go from 'Z' to 'A' and then to 'B'.
        assertTrue(Phone.waitFor(() -> names[0][0] == 'B'));
        for (int letter = 0; letter < 3; letter++) {
            Phone.pressAction(Canvas.FIRE);
        }
        // After three FIRE presses the name reads "BAAA" and screen 12 stays.
        assertTrue(Phone.waitFor(() -> "BAAA".equals(new String(names[0]))));
        assertEquals(12, Phone.screen());
        // The fourth FIRE leaves screen 12 for the main menu.
        Phone.pressAction(Canvas.FIRE);
        assertTrue(Phone.waitFor(() -> Phone.screen() == 2));
    }

    @Test
    public void topScoresShowTheStoredTable() throws Exception {
        Object canvas = Phone.canvas();
        ((int[]) Phone.get(canvas, "rankScores"))[0] = 700;
        ((char[][]) Phone.get(canvas, "rankNames"))[0] = "ZED_".toCharArray();
        // saveRanking writes the table to a record store, which Phone.start keeps across the
        // restart.
        Phone.call(canvas, "saveRanking");
        Phone.start();
        Phone.toMenu();
        Phone.pressFor('2', 12);
        assertEquals(700, ((int[]) Phone.get(Phone.canvas(), "rankScores"))[0]);
        // The restarted canvas shows the saved row read back from storage.
        assertEquals("ZED_", new String(((char[][]) Phone.get(Phone.canvas(), "rankNames"))[0]));
        Phone.pressFor('5', 2);
    }

    @Test
    public void emptyGageStopsTheSongAndShowsGameOver() throws Exception {
        Phone.startGame();
        assertTrue(Phone.waitFor(() -> Phone.playerState() == Player.STARTED));
        // With the gage at 1, the wrong-lane press from key '6' empties it, which leads to screen
        // 10 and stops the song.
        Phone.set(Phone.state(), "gage", 1);
        Phone.pressFor('6', 10);
        assertTrue(Phone.waitFor(() -> Phone.playerState() != Player.STARTED));
        Phone.pressFor('5', 2);
    }
}
