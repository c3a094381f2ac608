// Stand-in for the Samsung handset API com.samsung.util.AudioClip (outside code), handing on to MMAPI (javax.microedition.media).
package com.samsung.util;

import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class AudioClip {
    private final byte[] data;
    private final int offset;
    private final int length;
    private Player player;
    private boolean unavailable;

    public AudioClip(int type, byte[] audioBuffer, int audioBufferOffset, int audioBufferSize) {
        if (audioBuffer == null) {
            throw new NullPointerException();
        }
        if (audioBufferOffset < 0 || audioBufferSize <= 0 || audioBufferOffset + audioBufferSize > audioBuffer.length) {
            throw new IllegalArgumentException();
        }
        this.data = audioBuffer;
        this.offset = audioBufferOffset;
        this.length = audioBufferSize;
        this.open();
    }

    public synchronized void play(int loop, int volume) {
        if (loop < 0 || loop > 255 || volume < 0 || volume > 5) {
            throw new IllegalArgumentException();
        }
        if (this.player == null) {
            this.open();
        }
        if (this.player == null) {
            return;
        }
        try {
            if (this.player.getState() == Player.STARTED) {
                this.player.stop();
            }
            this.player.setMediaTime(0L);
            this.player.setLoopCount(loop == 255 ? -1 : (loop == 0 ? 1 : loop));
            VolumeControl vc = (VolumeControl) this.player.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(volume * 20);
            }
            this.player.start();
        } catch (Throwable t) {
            this.unavailable = true;
            this.close();
        }
    }

    public synchronized void stop() {
        this.close();
    }

    public synchronized void resume() {
        try {
            if (this.player != null && this.player.getState() != Player.STARTED) {
                this.player.start();
            }
        } catch (Throwable t) {
            this.unavailable = true;
            this.close();
        }
    }

    private void open() {
        if (this.unavailable) {
            return;
        }
        Player p = null;
        try {
            // The type argument is ignored here and every buffer is opened as MIDI, whereas the
            // Samsung class plays the format that type names.
            p = Manager.createPlayer(new ByteArrayInputStream(this.data, this.offset, this.length), "audio/midi");
            if (p == null || p.getState() == Player.CLOSED) {
                throw new Exception("no MIDI device");
            }
            p.realize();
            p.prefetch();
            this.player = p;
        } catch (Throwable t) {
            this.unavailable = true;
            if (p != null) {
                try {
                    p.close();
                } catch (Throwable t2) {
                }
            }
        }
    }

    private void close() {
        Player p = this.player;
        this.player = null;
        if (p == null) {
            return;
        }
        try {
            p.stop();
        } catch (Throwable t) {
        }
        try {
            p.close();
        } catch (Throwable t) {
        }
    }
}
