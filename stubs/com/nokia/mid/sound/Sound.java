package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's tone player, which no registry serves. These machines have no
 * handset speaker, so it keeps the tone and whether it is playing, and makes no sound.
 */
public class Sound {
    private boolean playing;

    /**
     * Data and type are not kept, unlike Nokia's Sound.
     */
    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public void resume() {
        playing = true;
    }
}
