package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia device API's sound class: no such device is here, so nothing is heard.
 * It has only the members GameView calls.
 */
public class Sound {
    public Sound(byte[] data, int type) {
    }

    public void setGain(int gain) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }

    public void resume() {
    }

    public void release() {
    }
}
