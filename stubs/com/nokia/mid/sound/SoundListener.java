/* Stand-in for the Nokia UI sound API: see Sound.java. */
package com.nokia.mid.sound;

public interface SoundListener {
    void soundStateChanged(Sound sound, int event);
}
