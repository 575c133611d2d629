/*
 * Drives the menus with digit keys from the main menu, which is screen 2, and waits for each
 * screen with Phone.pressFor. The tests read the DJDJ option statics, MainCanvas.helpIndex and the
 * canvas's scrollOffset. Phone.paintedText records each drawn string with its colour.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Options, help, about, exit and the menus' outlined text, driven with keys in the running MIDlet. */
public class MenuTest {
    @Before
    public void mainMenu() throws Exception {
        Phone.fresh();
        Phone.toMenu();
    }

    @Test
    public void optionsStartOnAndEachChangeIsKeptForTheNextStart() throws Exception {
        assertEquals(true, Phone.get("DJDJ", "musicOn"));
        assertEquals(true, Phone.get("DJDJ", "normalSpeed"));
        Phone.pressFor('4', 6);
        // Waits until the options box has scrolled to offset 27 before any option key is pressed.
        assertTrue(Phone.waitFor(() -> (Integer) Phone.get(Phone.canvas(), "scrollOffset") >= 27));
        Phone.press('1');
        Phone.press('2');
        // The sound toggle is checked only after the speed toggle lands, so both key presses have
        // been handled by then.
        assertTrue(Phone.waitFor(() -> Boolean.FALSE.equals(Phone.get("DJDJ", "normalSpeed"))));
        assertEquals(false, Phone.get("DJDJ", "musicOn"));
        List<String> shown = Phone.paintedText();
        assertTrue(shown.toString(), shown.contains("1.SOUND OFF@0") && shown.contains("2.SPEED 2X@0"));
        // Phone.start keeps the record stores, so the restarted MIDlet must read both changed
        // options back from storage.
        Phone.pressFor('3', 2);

        Phone.start();
        assertEquals(false, Phone.get("DJDJ", "musicOn"));
        assertEquals(false, Phone.get("DJDJ", "normalSpeed"));
    }

    @Test
    public void helpPagesStopAtTheFirstAndTheLast() throws Exception {
        Phone.pressFor('3', 5);
        Phone.set("MainCanvas", "helpIndex", 0);
        // On page 0, '*' leaves the index at 0, so the '#' after it gives 1.
        Phone.press('*');
        Phone.press('#');
        assertTrue(Phone.waitFor(() -> (Integer) Phone.get("MainCanvas", "helpIndex") == 1));
        for (int page = 1; page < 13; page++) {
            Phone.press('#');
        }
        Phone.press('*');
        // From page 1, twelve '#' presses would reach 13 with no stop. A single '*' landing on 11
        // shows paging stopped at 12.
        assertTrue(Phone.waitFor(() -> (Integer) Phone.get("MainCanvas", "helpIndex") == 11));
        Phone.pressFor('0', 2);
    }

    @Test
    public void aboutGrowsItsBoxThenShowsTheCredits() throws Exception {
        Phone.pressFor('5', 7);
        assertTrue(Phone.waitFor(() -> (Integer) Phone.get(Phone.canvas(), "scrollOffset") >= 65));
        assertTrue(Phone.paintedText().contains("All rights@0"));
        Phone.pressFor('1', 2);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Object djdj = Phone.midlet;
        Phone.press('6');
        // Ending DJDJ makes the emulator switch to a MIDlet of another class.
        assertTrue(Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != djdj));
        assertNotSame(djdj.getClass(), MIDletBridge.getCurrentMIDlet().getClass());
    }

    @Test
    public void menuTextIsBlackInsideAWhiteOutline() throws Exception {
        List<String> start = new ArrayList<>();
        for (String text : Phone.paintedText()) {
            if (text.startsWith("1.START@")) {
                start.add(text);
            }
        }
        // The label is drawn four times in white and then once in black on top.
        assertEquals(java.util.Arrays.asList("1.START@ffffff", "1.START@ffffff", "1.START@ffffff",
                "1.START@ffffff", "1.START@0"), start);
    }
}
