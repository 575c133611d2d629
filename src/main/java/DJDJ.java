/*
 * Entry point of a MIDlet that, on first start only, loads two saved flags from a record store,
 * builds the canvas and rhythm screen, shows the canvas and calls its run method directly from
 * startApp. The settings are one record holding two booleans, music and then speed, so
 * saveSettings and loadSettings must keep the same order. The sound helpers send each call to the
 * MIDI player or to the sampled sound manager by midiMode, and do nothing while musicOn is false.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class DJDJ
	extends MIDlet {
	// Static
	static DJDJ	instance = null;
	static RhythmScreen	state = null;
	static MainCanvas	canvas = null;
	static Display	display = null;
	/**
	 * loadSettings sets this to true before it reads the record, so this initial value is replaced
	 * at startup.
	 */
	static boolean	normalSpeed = false;
	static boolean	musicOn = true;
	
	static boolean	midiMode = true;

	// State
	boolean started = false;

	protected final void pauseApp() {
	}
	
	protected final void destroyApp( boolean unconditional)
		throws MIDletStateChangeException {
	}
	
	protected final void startApp()
			throws MIDletStateChangeException {
		// A second startApp call, such as after a pause, does nothing, so the canvas and screen
		// are not built twice.
		if (!started) {
			instance = this;
			started = true;
			// Load settings
			loadSettings();
			// Instantiate objects
			canvas = new MainCanvas();
			state = new RhythmScreen();
			display = Display.getDisplay(this);
			display.setCurrent(canvas);
			canvas.run();
		}
	}

	
	final void saveSettings() {
		try {
			// Save settings data
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			dos.writeBoolean(musicOn);
			dos.writeBoolean(normalSpeed);
			
			dos.close();
			baos.close();
			byte[]	data = baos.toByteArray();
			RecordStore rs = RecordStore.openRecordStore( "DJDJ", true );
			try {
				// In a new store the first added record gets ID 1, so later saves overwrite that
				// record.
				if (rs.getNumRecords() == 0) {
					rs.addRecord(data, 0, data.length);
				}
				else {
					rs.setRecord(1, data, 0, data.length);
				}
			}
			finally {
				rs.closeRecordStore();
			}
			System.gc();
		}
		catch (Exception e) {
		}
	}

	
	final void loadSettings() {
		// Defaults, kept if no saved record can be read
		musicOn = true;
		normalSpeed = true;
			
		try {
			byte[] data;
			// If no record exists yet, getRecord throws and the catch keeps the defaults set
			// above; the store is closed either way.
			RecordStore rs = RecordStore.openRecordStore( "DJDJ", true );
			
			try {
				data = rs.getRecord(1);
			}
			finally {
				rs.closeRecordStore();
			}
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			
			// These reads must match the write order in saveSettings, music first and then speed.
			musicOn = dis.readBoolean();
			normalSpeed = dis.readBoolean();
			
			dis.close();
			bais.close();
		}
		catch (Exception e) {
		}
	}
	
	
////////////////////////////////////////////////////////////////////////////
// Helper
////////////////////////////////////////////////////////////////////////////

	final void playSound(int s) {
		// Both the MIDI and sampled paths are gated on musicOn.
		if (musicOn) {
			if (midiMode) {
				MusicPlayer.getInstance().play(s);
			}
			else {
				SoundManager.getInstance().playSound(s);
			}
		}
	}
	
	final void stopSound() {
		if (musicOn) {
			if (midiMode) {
				MusicPlayer.getInstance().stop();
			}
			else {
				SoundManager.getInstance().stopAll();
			}
		}
	}
	
	final void pauseSound() {
		if (musicOn) {
			if (midiMode) {
				MusicPlayer.getInstance().pause();
			}
			else {
				SoundManager.getInstance().stopSound(0);
			}
		}
	}
	
	final void resumeSound() {
		if (musicOn) {
			if (midiMode) {
				MusicPlayer.getInstance().resume();
			}
			else {
				SoundManager.getInstance().resumeSound(0);
			}
		}
	}
}
