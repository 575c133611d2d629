import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MusicPlayer
implements PlayerListener {
	// Static
	static MusicPlayer instance = null;

	// Tracks
	Player[]		players = new Player[1];
	/**
	 * resourcePaths, lengths and the buffers are parallel arrays indexed by track number.
	 */
	String[]		resourcePaths = new String[] {
		"music/sample.mid"};
	int[] lengths = new int[] {27215 };
	byte[][]		dataBuffers = new byte[1][];
	InputStream[]	streams = new InputStream[1];
	
	// Current
	int				currentTrack = -1;
	int				pendingTrack = -1;

	// Playback state
	boolean			paused = false;
	
	
	final void loadTracks() {
		try {
			for (int i = 0; i < players.length; i++) {
				InputStream is = Runtime.getRuntime().getClass().getResourceAsStream("/" + resourcePaths[i]);
				// The buffer is sized from the fixed length entry; reads repeat until it is full or
				// the resource ends, so a shorter resource leaves the rest zero.
				dataBuffers[i] = new byte[lengths[i]];
				int filled = 0, count;
				while (filled < lengths[i] && (count = is.read(dataBuffers[i], filled, lengths[i] - filled)) > 0) {
					filled += count;
				}
				is.close();
				streams[i] = new ByteArrayInputStream(dataBuffers[i]);
				players[i] = Manager.createPlayer(streams[i], "audio/midi");
				players[i].addPlayerListener(this);
				players[i].realize();
			}
		}
		catch (Exception e) {e.printStackTrace();}
	}
	
	
	MusicPlayer() {
		loadTracks();
	}
	
	/**
	 * Created lazily, so the first call loads and realizes every track.
	 */
	static final MusicPlayer getInstance() {
		if (instance == null) {
			instance = new MusicPlayer();
		}
		return instance;
	}
	
	
	final synchronized void play(int track){
		stop();
		
		try {
			// A paused player is not rewound by stop, so play rewinds it and clears the pause.
			paused = false;
			players[track].setMediaTime(0);
			players[track].start();
			currentTrack = track;
		}
		catch (Exception e) {e.printStackTrace();}
	}

	
	final void pause() {  
		if (currentTrack == -1) { return; }
		try {
			// Stopping a player that is not running is skipped.
			if(players[currentTrack].getState() == Player.STARTED) {
				paused = true;
				players[currentTrack].stop();
			}
		}
		catch (Exception e) {e.printStackTrace();}
	}

	
	final void resume() {
		if (currentTrack == -1) { return; }
		try {
			// paused is cleared first so a STOPPED event from this start is not treated as a
			// pause.
			paused = false;
			players[currentTrack].start();
		}
		catch (Exception e) { }
	}
	
	
	// Close and reopen a stream
	final void reloadTrack(int track) {
		try {
			// A closed player cannot be restarted, so a fresh one is built from the kept byte
			// buffer.
			currentTrack = -1;
			paused = false;
			players[track].close();
			streams[track] = new ByteArrayInputStream(dataBuffers[track]);
			players[track] = Manager.createPlayer(streams[track], "audio/midi");
			players[track].addPlayerListener(this);
			players[track].realize();
		}
		catch (Exception e) {e.printStackTrace();}
	}
	
	
	final void stop() {
		if (currentTrack == -1) { return; }
		try {
			if(players[currentTrack].getState() == Player.STARTED) {
				// Rewinding before stop makes the next start begin at the beginning.
				players[currentTrack].setMediaTime(0);
				players[currentTrack].stop();
			}
		}
		catch (Exception e) {e.printStackTrace();}
	}
	
	
	public final synchronized void playerUpdate(Player p, String event, Object eventData) {
		if(event.equals(PlayerListener.STOPPED) || event.equals(PlayerListener.END_OF_MEDIA)) {
			// Finished
			if(paused || p.getState() == Player.STARTED) {
				// stopped because we paused it, or a late event from a stop before play started
				// the player again
			}
			else {
				// stopped or reached the end: start the pending track, if any
				currentTrack = -1;
				if(pendingTrack != -1) {
					play(pendingTrack);
					pendingTrack = -1;
				}
			}
		}
		else if(event.equals(PlayerListener.STARTED)) {
			

		}
	}
}
