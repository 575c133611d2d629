/*
 * Follows the song's player through play, the pause menu and the main menu, using MusicPlayer's
 * static instance. The tests read its currentTrack, its paused flag and players[0] through Phone.
 * playUntilTheSongRuns brings each test into play and waits for the player to reach STARTED on
 * track 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The song's MIDI player through play, the pause menu and the main menu, in the running MIDlet. */
public class MusicTest {
    @Before
    public void mainMenu() throws Exception {
        Phone.fresh();
        Phone.toMenu();
    }

    void playUntilTheSongRuns() throws Exception {
        Phone.startGame();
        assertTrue(Phone.waitFor(() -> Phone.playerState() == Player.STARTED));
        assertEquals(0, Phone.get(Phone.get("MusicPlayer", "instance"), "currentTrack"));
    }

    @Test
    public void theFirstPlayFrameStartsTheSongAndItsEndClearsTheTrack() throws Exception {
        playUntilTheSongRuns();
        Object music = Phone.get("MusicPlayer", "instance");
        ((Player) Phone.player()).setMediaTime(299900000L);
        assertTrue(Phone.waitFor(() -> (Integer) Phone.get(music, "currentTrack") == -1));
    }

    @Test
    public void pauseMenuPausesResumesHelpsTogglesSpeedAndLeaves() throws Exception {
        playUntilTheSongRuns();
        Object state = Phone.state();
        Object music = Phone.get("MusicPlayer", "instance");
        Object player = Phone.player();
        Phone.press('*');
        // Stopping a started MMAPI player leaves it PREFETCHED, so this shows the pause stopped
        // playback rather than closing the player.
        assertTrue(Phone.waitFor(() -> Phone.playerState() == Player.PREFETCHED));
        assertEquals(true, Phone.get(state, "paused"));
        assertEquals(true, Phone.get(music, "paused"));

        Phone.press('1');
        assertTrue(Phone.waitFor(() -> Phone.playerState() == Player.STARTED));
        assertEquals(false, Phone.get(state, "paused"));
        // Resuming reuses the same player object.
        assertSame(player, Phone.player());

        Phone.press('*');
        Phone.pressFor('2', 13);
        // Help opens on screen 13 and '0' returns to screen 8, where the game is still paused.
        Phone.pressFor('0', 8);
        assertEquals(true, Phone.get(state, "paused"));
        Phone.press('3');
        assertTrue(Phone.waitFor(() -> Boolean.FALSE.equals(Phone.get("DJDJ", "normalSpeed"))));
        RecordStore settings = RecordStore.openRecordStore("DJDJ", false);
        // The speed change is saved at once: byte 1 of the "DJDJ" store's record 1 becomes 0.
        assertEquals(0, settings.getRecord(1)[1]);

        Phone.pressFor('4', 2);
        assertNotSame(player, Phone.player());
        // Leaving to the main menu replaces the player with a new one that is only REALIZED, and
        // clears currentTrack to -1.
        assertEquals(Player.REALIZED, Phone.playerState());
        assertEquals(-1, Phone.get(music, "currentTrack"));
        playUntilTheSongRuns();
    }

    @Test
    public void playAfterAPauseStartsFromTheBeginningAndALateStopKeepsTheTrack() throws Exception {
        playUntilTheSongRuns();
        Object music = Phone.get("MusicPlayer", "instance");
        Player player = (Player) Phone.player();
        player.setMediaTime(100000000L);
        Phone.press('*');
        assertTrue(Phone.waitFor(() -> Phone.playerState() != Player.STARTED));
        Phone.call(music, "play", 0);
        assertEquals(false, Phone.get(music, "paused"));
        // The player was at 100 s before the pause, so a media time under 50 s shows play(0)
        // restarted from the beginning.
        assertTrue(player.getMediaTime() < 50000000L);
        // A STOPPED event that arrives after the new play leaves currentTrack at 0.
        Phone.call(music, "playerUpdate", player, PlayerListener.STOPPED, null);
        assertEquals(0, Phone.get(music, "currentTrack"));
    }

    @Test
    public void withSoundOffPlayStartsNoPlayer() throws Exception {
        Phone.pressFor('4', 6);
        Phone.press('1');
        Phone.pressFor('3', 2);
        Phone.startGame();
        // Once firstFrame has cleared, the first play frame has run, so there has been a chance to
        // make a player.
        assertTrue(Phone.waitFor(() -> Boolean.FALSE.equals(Phone.get(Phone.state(), "firstFrame"))));
        assertNull(Phone.player());
    }
}
