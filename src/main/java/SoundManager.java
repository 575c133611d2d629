import com.nokia.mid.sound.Sound;

import java.io.InputStream;

/**
 * Lazily created singleton that holds one preloaded tone for the game's music.
 */
public final class SoundManager {
    SoundManager() {
        loadSounds();
    }

    // Singleton pattern
    static SoundManager instance = null;

    Sound[]   sounds     = new Sound[1];
    byte[][]  soundData  = new byte[1][];

    static final SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    // Load sound data from JAR resources
    final void loadSounds() {
        try {
            // The buffer is sized to exactly the bundled file. A larger file would be cut off, and
            // a single read call is relied on to fill it.
            soundData[0] = new byte[809];
            String[] soundPaths = { "/music/sample.ott" };
            for (int index = 0; index < sounds.length; index++) {
                InputStream stream = Runtime.getRuntime().getClass().getResourceAsStream(soundPaths[index]);
                stream.read(soundData[index]);
                stream.close();
            }
            // Tone format
            sounds[0] = new Sound(soundData[0], 1);
        } catch (Exception e) {
        }
    }

    // Play sound by index (stops all others first)
    final void playSound(int index) {
        // Stops everything first so tones never overlap. If loading failed, sounds[0] is null and
        // this call throws.
        stopAll();
        sounds[index].play(1);
    }

    // Stop a specific sound
    final void stopSound(int index) {
        sounds[index].stop();
    }

    // Resume a specific sound
    final void resumeSound(int index) {
        sounds[index].resume();
    }

    // Stop all sounds
    final void stopAll() {
        for (int index = 0; index < sounds.length; index++) {
            sounds[index].stop();
        }
    }
}
