package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/*
 Stand-in for the Nokia UI API's sound device, which no registry serves.
 WAV data is handed on to the emulator's media player; tone data is not played.
 Where the machine has no audio line it stays silent.
*/
public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 2;

    private byte[] data;
    private int format;
    private Player player;

    public Sound(byte[] data, int format) {
        this.data = data;
        this.format = format;
    }

    // loop 0 repeats the sound for ever, any other count plays it that many times
    public void play(int loop) {
        stop();
        if (format != FORMAT_WAV) {
            return;
        }
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            player.setLoopCount(loop == 0 ? -1 : loop);
            player.start();
        } catch (Exception e) {
            // no audio line here
            player = null;
        }
    }

    public void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
