/*
 * Maps names to sound sources in a static table and turns a name into a new AudioFile through the
 * AudioFileManager given to setParent. Each getAudio call decodes afresh, so one effect can play
 * overlapping copies; getAudio returns null until a manager is set.
 */
package com.zalrelix.audio;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Hashtable;

public class SoundEffects {
    private static Hashtable<String, Object> registry = new Hashtable<String, Object>();
    private static AudioFileManager fileManager = null;

    public static void setParent(AudioFileManager parent) {
        fileManager = parent;
    }

    public static void put(String name, String filename) {
        try {
            // Hashtable rejects null names and values with NullPointerException, which the empty
            // catch turns into a silent no-op.
            registry.put(name, filename);
        } catch (Exception ex) {
        }
    }

    public static void put(String name, URI toURI) {
        try {
            registry.put(name, toURI);
        } catch (Exception ex) {
        }
    }

    public static void put(String name, URL toURL) {
        try {
            registry.put(name, toURL);
        } catch (Exception ex) {
        }
    }

    public static void put(String name, InputStream inputStream) {
        try {
            // The stream is read to its end and stored as bytes, so the entry can be decoded again
            // on every later play.
            registry.put(name, inputStream.readAllBytes());
            inputStream.close();
        } catch (Exception ex) {
        }
    }

    public static void put(String name, byte[] audioData) {
        try {
            registry.put(name, audioData);
        } catch (Exception ex) {
        }
    }

    public static Object get(String name) {
        return registry.get(name);
    }

    public static void remove(String name) {
        registry.remove(name);
    }

    public static AudioFile getAudio(String name) {
        if (fileManager == null) {
            return null;
        }

        AudioFile audio = null;
        // An unknown name gives null, which matches no branch, so null is returned.
        Object obj = registry.get(name);

        if (obj instanceof String) {
            audio = fileManager.getAudioFile((String)obj);
        }

        if (obj instanceof URI) {
            audio = fileManager.getAudioFile((URI)obj);
        }

        if (obj instanceof URL) {
            audio = fileManager.getAudioFile((URL)obj);
        }

        if (obj instanceof InputStream) {
            audio = fileManager.getAudioFile((InputStream)obj);
        }

        if (obj instanceof byte[]) {
            audio = fileManager.getAudioFile((byte[])obj);
        }

        return audio;
    }

    public static boolean play(String name) {
        AudioFile audio = getAudio(name);
        if (audio != null) {
            audio.start();
        }

        // True only means a file was created; a failure inside start is printed there and not
        // reported here.
        return (audio != null);
    }
}
