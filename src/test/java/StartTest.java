/*
 * Checks that a fresh start opens on screen 0, that its scrollOffset grows, and that keys then
 * reach the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void introThenTitleThenMainMenu() throws Exception {
        Phone.fresh();
        assertEquals(0, Phone.screen());
        assertTrue(Phone.waitFor(() -> (Integer) Phone.get(Phone.canvas(), "scrollOffset") > 0));
        Phone.toMenu();
    }
}
