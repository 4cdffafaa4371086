/*
 * Loads one sound into an AudioInputStream at construction, then start copies it into a system
 * Clip and plays it. The Clip's STOP event drops the file from its AudioManager's list and closes
 * both stream and clip. Volume and mute live in fields and become master gain only once a clip
 * exists.
 */
package com.zalrelix.audio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

public class AudioFile implements LineListener {
    private AudioInputStream stream = null;
    private AudioManager audioManager = null;
    private boolean muted = false;
    /**
     * Level from 0 to 1, reapplied to the gain whenever mute changes or a clip opens.
     */
    private float volume = 0.75f;
    private Clip clip;
    private boolean running = false;

    protected AudioFile(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    protected AudioFile(AudioManager audioManager, String filename) throws IOException, UnsupportedAudioFileException {
        this(audioManager);
        stream = AudioSystem.getAudioInputStream(new File(filename));
    }

    protected AudioFile(AudioManager audioManager, URI toURI) throws IOException, UnsupportedAudioFileException {
        this(audioManager);
        stream = AudioSystem.getAudioInputStream(new File(toURI));
    }

    protected AudioFile(AudioManager audioManager, URL url) throws IOException, UnsupportedAudioFileException {
        this(audioManager);

        // Reading the whole URL into memory hands the parser a ByteArrayInputStream, which
        // supports the mark and reset it needs.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try (InputStream is = url.openStream()) {
            while (true) {
                int read = is.read(buf);
                if (read < 0) {
                    break;
                }
                stream.write(buf, 0, read);
            }
        }

        this.stream = AudioSystem.getAudioInputStream(new ByteArrayInputStream(stream.toByteArray()));
    }

    protected AudioFile(AudioManager audioManager, InputStream inputStream) throws IOException, UnsupportedAudioFileException {
        this(audioManager);
        stream = AudioSystem.getAudioInputStream(inputStream);
    }

    protected AudioFile(AudioManager audioManager, byte[] audioData) throws IOException, UnsupportedAudioFileException {
        this(audioManager);
        stream = AudioSystem.getAudioInputStream(new ByteArrayInputStream(audioData));
    }

    /**
     * Reruns setVolume with the stored level, so the gain drops to the minimum while muted or
     * returns to that level when unmuted.
     */
    protected void applyMute(boolean state) {
        muted = state;
        setVolume(volume);
    }

    public float getDuration() {
        if (stream == null) {
            return 0;
        }
        // Seconds come from frames over frame rate: 88200 frames at 44100 per second gives 2.0,
        // and 0 is returned once the stream is closed.
        return stream.getFrameLength() / stream.getFormat().getFrameRate();
    }

    public void setVolume(float value) {
        volume = Math.min(Math.max(value, 0.0f), 1.0f);
        if (muted) {
            value = 0;
        }

        FloatControl volumeControl = null;
        try {
            // Before openClip, clip is null and the resulting exception is swallowed, so only the
            // stored fields change.
            volumeControl = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
            if (volumeControl != null) {
                // Linear map onto the control's range: a minimum of -80, a maximum of 6 and a
                // level of 0.75 give -80 + 86 * 0.75 = -15.5.
                float gain = volumeControl.getMinimum()
                        + ((volumeControl.getMaximum() - volumeControl.getMinimum()) * value);
                volumeControl.setValue(gain);
            }
        } catch (Exception e) {
        }
    }

    public float getVolume() {
        return volume;
    }

    /*
     * Takes the file off the manager's list and releases the audio resources once playback has stopped
     * @see javax.sound.sampled.LineListener#update(javax.sound.sampled.LineEvent)
     */
    public void update(LineEvent event) {
        try {
            if (event.getType() == LineEvent.Type.STOP) {
                // Only STOP matters: the file leaves the manager's list and its stream and clip
                // are closed.
                audioManager.audioFiles.removeFile(this);
                closeResources();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /*
     * Closes the audio streams that were opened
     */
    private void closeResources() throws IOException {
        // Clearing stream makes a repeated call do nothing.
        if (stream != null) {
            stream.close();
            stream = null;
            clip.close();
        }
    }

    /*
     * Obtains a clip from the system, loads the given stream into it and
     * starts playback from the beginning.
     */
    private void openClip(AudioInputStream inputStream) throws IOException, LineUnavailableException {
        clip = AudioSystem.getClip();
        clip.open(inputStream);
        clip.setFramePosition(0);
        // Applied after open because setVolume needs clip set, so a level or mute chosen earlier
        // takes effect now.
        setVolume(volume);

        // Listen for the end of playback
        clip.addLineListener(this);

        // Start the clip playing
        clip.start();
    }

    public void start() {
        try {
            openClip(stream);
        } catch (Exception e) {
            e.printStackTrace();
            // Dropped from the manager's list so a sound that never began playing does not linger
            // there.
            audioManager.audioFiles.removeFile(this);
        }
    }
}
