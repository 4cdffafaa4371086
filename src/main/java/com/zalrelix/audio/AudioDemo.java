/*
 * Starts one WAV file through a fresh AudioManager, then pauses so playback can run before main
 * returns.
 */
package com.zalrelix.audio;

public class AudioDemo {
    public static void main(String[] args) {
        // Create the audio manager
        AudioManager audioManager = new AudioManager();

        try {
            // Play audio file
            AudioFile audioFile = new AudioFile(audioManager, "Phone.wav");
            audioFile.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Wait 4 seconds and exit
        synchronized(Thread.currentThread()) {
            try {
                // Holding the thread's own monitor lets wait be called; nothing notifies it, so it
                // times out.
                Thread.currentThread().wait(4000L);
            } catch (Throwable throwEx) {
                throwEx.printStackTrace();
            }
        }
    }
}
