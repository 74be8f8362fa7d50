/*
 * Loads a sound from an input stream into an Android MediaPlayer, prepares it once in the
 * constructor, and then starts, stops and releases it through the Sound methods. The stream is
 * first spooled to a temporary file in the app's data directory because the player is given a file
 * descriptor. Errors while loading, playing or releasing are printed and swallowed. A failed load
 * therefore still leaves an object, but its player was never prepared.
 */
package app.render;

import legacy.api.media.Sound;

import android.media.MediaPlayer;

import launcher.app.main.ActivityHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class SoundClip implements Sound 
{
    private MediaPlayer player;
    private String name;

    // MediaPlayer needs a file descriptor, so the stream is copied to a temp file first
    public SoundClip(InputStream stream, String soundName) {
        this.name = soundName;
        player = new MediaPlayer();
        File file;
        try {
            // The timestamp prefix varies the temp names between clips, and createTempFile adds
            // its own unique part as well.
            file = File.createTempFile("t"
                    + System.currentTimeMillis(), "t", new File("/data/data/"
                    + ActivityHolder.activity.getPackageName()));
            FileOutputStream output = new FileOutputStream(
                    file);
            byte[] buffer = new byte[512];
            while (true) {
                int i = stream.read(buffer);
                // read returns -1 at end of stream, which ends the copy.
                if (i <= 0)
                    break;
                output.write(buffer, 0, i);
            }
            output.flush();
            output.close();
            FileInputStream fileInput = new FileInputStream(
                    file);
            // The input descriptor is closed once prepare() has run or failed, and the copy is
            // removed then, as the player keeps its own descriptor.
            try {
                player.setDataSource(fileInput.getFD());
                player.prepare();
            } finally {
                fileInput.close();
                file.delete();
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void play() {
        try {
            this.player.start();
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void release() {
        // stop and release are tried separately. A stop that throws, as MediaPlayer does when it
        // is called in the wrong state, still lets release free the player.
        try {
            this.player.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            this.player.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void disableLooping() {
        // Clears looping only; it neither stops nor restarts playback.
        this.player.setLooping(false);
    }
}
