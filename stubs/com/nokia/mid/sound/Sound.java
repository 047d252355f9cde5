/*
 * Stand-in for the Nokia UI sound API (com.nokia.mid.sound), a device API that no registry
 * serves. Only the members the game calls. It plays nothing: it keeps the playing/stopped
 * state and tells the listener when that changes.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;
    private SoundListener listener;

    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
        setState(SOUND_PLAYING);
    }

    public void stop() {
        setState(SOUND_STOPPED);
    }

    public int getState() {
        return state;
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    private void setState(int s) {
        state = s;
        if (listener != null) {
            listener.soundStateChanged(this, s);
        }
    }
}
