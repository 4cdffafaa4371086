/*
 * Creates AudioFile objects from a file name, URI, URL, stream or byte array and keeps each in a
 * list so mute changes reach it. Every method locks this instance; files join the list on creation
 * and leave on playback stop, start failure or clearFiles. The constructor registers this instance
 * with SoundEffects, so the latest manager built is the one it uses.
 */
package com.zalrelix.audio;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;

public class AudioFileManager {
    private ArrayList<AudioFile> files = new ArrayList<AudioFile>();
    private AudioManager manager = null;

    protected AudioFileManager(AudioManager manager) {
        this.manager = manager;
        SoundEffects.setParent(this);
    }

    protected synchronized void removeFile(AudioFile audioFile) {
        if (files.contains(audioFile)) {
            files.remove(audioFile);
        }
    }

    protected synchronized void clearFiles() {
        files.clear();
    }

    protected synchronized int getFileCount() {
        return files.size();
    }

    protected synchronized AudioFile getFile(int i) {
        return files.get(i);
    }

    protected synchronized void applyMute(boolean state) {
        // Loops by index through the synchronized getters, which works because the lock is
        // reentrant; each file only records the flag until its clip opens.
        for (int i=0; i<getFileCount(); i++) {
            getFile(i).applyMute(state);
        }
    }

    public synchronized AudioFile getAudioFile(String filename) {
        try {
            AudioFile audioFile = new AudioFile(manager, filename);
            // Applies the manager's current mute before the file plays, so a sound created while
            // muted starts silent.
            audioFile.applyMute(manager.getMute());
            files.add(audioFile);
            return audioFile;
        } catch (Exception ex) {
            // Any failure to read or decode the source yields null and leaves the list unchanged.
            return null;
        }
    }

    public synchronized AudioFile getAudioFile(URI toURI) {
        try {

            AudioFile audioFile = new AudioFile(manager, toURI);
            audioFile.applyMute(manager.getMute());
            files.add(audioFile);
            return audioFile;
        } catch (Exception ex) {
            return null;
        }
    }

    public synchronized AudioFile getAudioFile(URL toURL) {
        try {
            AudioFile audioFile = new AudioFile(manager, toURL);
            audioFile.applyMute(manager.getMute());
            files.add(audioFile);
            return audioFile;
        } catch (Exception ex) {
            return null;
        }
    }

    public synchronized AudioFile getAudioFile(InputStream inputStream) {
        try {
            AudioFile audioFile = new AudioFile(manager, inputStream);
            audioFile.applyMute(manager.getMute());
            files.add(audioFile);
            return audioFile;
        } catch (Exception ex) {
            return null;
        }
    }

    public synchronized AudioFile getAudioFile(byte[] audioData) {
        try {
            AudioFile audioFile = new AudioFile(manager, audioData);
            audioFile.applyMute(manager.getMute());
            files.add(audioFile);
            return audioFile;
        } catch (Exception ex) {
            return null;
        }
    }
}
