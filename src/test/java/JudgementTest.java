/*
 * Checks how RhythmScreen judges notes by calling renderGame directly on an off-screen 176 by 220
 * Graphics, without waiting for frames to run. Setup fills the static notes array with -1, so only
 * the lanes each test writes exist. frame then sets the canvas's noteIndex and frameCount and a
 * pressed-key flag before one render. The cases show lane 0 matched by hitLeft, 1 by hitMid and 2
 * by hitRight.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** RhythmScreen's judging rules, one play frame at a time, with the notes and frame set by the test. */
public class JudgementTest {
    Object state;
    long[] notes;
    Graphics g;

    @Before
    public void newGame() throws Exception {
        Phone.fresh();
        g = Image.createImage(176, 220).getGraphics();
        state = Phone.state();
        Phone.call(state, "reset");
        // Marks the first play frame as done, so the render goes straight to judging.
        Phone.set(state, "firstFrame", false);
        notes = (long[]) Phone.get("RhythmScreen", "notes");
        java.util.Arrays.fill(notes, -1L);
    }

    /** Draws one play frame at that note and frame count, with the lane's key pressed before it, or none. */
    void frame(int noteIndex, int frameCount, String hit) throws Exception {
        Phone.set(Phone.canvas(), "noteIndex", noteIndex);
        Phone.set(Phone.canvas(), "frameCount", frameCount);
        if (hit != null) {
            Phone.set(state, hit, true);
        }
        Phone.call(state, "renderGame", g);
    }

    void expect(String field, int value) throws Exception {
        assertEquals(field, value, Phone.get(state, field));
    }

    @Test
    public void inLaneIsKoolOnAnEvenFrameAndGoodOnAnOddOneWithTheGageCapped() throws Exception {
        notes[10] = 0;
        frame(10, 0, "hitLeft");
        expect("perfects", 1);
        expect("score", 100);
        expect("streak", 1);
        // The gage starts full at 23, as PlayTest checks, so a perfect cannot raise it.
        expect("gage", 23);
        notes[20] = 2;
        frame(20, 1, "hitRight");
        expect("goods", 1);
        expect("score", 150);
        // Frame 1 is odd, so the same in-lane hit is only a good: 50 more points, and the streak
        // drops to 0.
        expect("streak", 0);
        expect("gage", 23);
        expect("rightEffectTimer", 2);
    }

    @Test
    public void wrongLaneIsFailAndAPassedNoteIsMissDownToAnEmptyGage() throws Exception {
        Phone.set(state, "gage", 2);
        notes[20] = 1;
        // noteIndex 21 has passed the unhit note at 20, so it counts as a miss and the gage falls
        // from 2 to 1.
        frame(21, 0, null);
        expect("misses", 1);
        expect("gage", 1);
        notes[30] = 1;
        frame(30, 0, "hitLeft");
        expect("fails", 1);
        expect("gage", 0);
        assertEquals(10, Phone.screen());
        // Slot 40 holds -1, so this press is a fail, yet the gage stays at 0 and does not go below
        // it.
        frame(40, 0, "hitMid");
        expect("fails", 2);
        expect("gage", 0);
    }

    @Test
    public void anUnhitNoteIsMissEvenWhileAJudgementShowsAndAHitNoteIsUsedUp() throws Exception {
        notes[20] = 1;
        notes[21] = 1;
        notes[22] = 0;
        frame(21, 1, null);
        // Note 21 passes unhit here, making a second miss, while note 22 is hit on odd frame 3 for
        // a good.
        frame(22, 3, "hitLeft");
        expect("misses", 2);
        // Note 22 was used by the last hit, so this press on even frame 4 is a fail, not a
        // perfect.
        frame(22, 4, "hitLeft");
        frame(23, 5, null);
        expect("misses", 2);
        expect("goods", 1);
        expect("perfects", 0);
        expect("fails", 1);
    }

    @Test
    public void aNewBestStreakAddsItsLengthTimes75() throws Exception {
        notes[10] = 1;
        notes[12] = 1;
        frame(10, 0, "hitMid");
        frame(12, 0, "hitMid");
        expect("bestStreak", 2);
        // In the first test a lone perfect scores only 100. Here two perfects give 200, and the
        // new best streak of 2 adds 2 times 75, 350 in all.
        expect("score", 100 + 100 + 2 * 75);
    }
}
