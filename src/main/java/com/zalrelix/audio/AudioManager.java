package com.zalrelix.audio;

public class AudioManager {
    public AudioFileManager audioFiles = new AudioFileManager(this);

    private boolean muted = false;

    /**
     * Mutes or unmutes all audio output.
     * @param state True to silence all audio output. False to resume audio output.
     */
    public void setMute(boolean state) {
        if (muted != state) {
            muted = state;

            audioFiles.applyMute(state);
        }
    }

    /**
     * Returns a value indicating whether audio output is currently silenced.
     * @return True if audio output is silenced. False if audio output is not silenced.
     */
    public boolean getMute() {
        return muted;
    }

    public synchronized void initialize() {
    }

    public synchronized void close() {
        // Silence audio output
        setMute(true);

        audioFiles.clearFiles();
    }
}
