package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia device API's sound listener: no such device is here. It has only the
 * member GameView implements.
 */
public interface SoundListener {
    void soundStateChanged(Sound sound, int event);
}
