// Stand-in for Nokia's device API com.nokia.mid.sound.Sound: accepts the tone data
// and plays nothing.
package com.nokia.mid.sound;

public class Sound {
    public Sound(byte[] data, int type) {
    }

    /**
     * Plays nothing here, unlike Nokia's Sound, which plays the tone.
     */
    public void play(int loops) {
    }

    public void stop() {
    }
}
