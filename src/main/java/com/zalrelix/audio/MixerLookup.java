package com.zalrelix.audio;

import java.util.ArrayList;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

public class MixerLookup {
    /**
     * Searches for and returns a mixer capable of sourcing output sound.  Tries to return a mixer who's name
     * matches the passed in name, but if a mixer with the passed in name isn't found a different mixer is
     * returned.
     *
     * @param   name  Name of mixer to attempt to find.
     * @return  The output mixer. Returns null if none could be found.
     */
    public static Mixer findOutputMixer(String name) {
        ArrayList<Mixer> mixerList = getOutputMixers();
        for (int i=0; i<mixerList.size(); i++) {
            Mixer mixer = mixerList.get(i);
            if (mixer.getMixerInfo().getName().compareTo(name) == 0) {
                return mixer;
            }
        }
        if (mixerList.size() > 0) {
            return mixerList.get(0);
        }

        return null;
    }

    /**
     * @return  ArrayList of all Mixer's which support a SourceDataLine (i.e. output of mixer is sound).
     */
    public static ArrayList getOutputMixers() {
        ArrayList<Mixer> outputList = new ArrayList<Mixer>();

        Mixer.Info[] mixerInfo = AudioSystem.getMixerInfo();
        for (int i=0; i<mixerInfo.length; i++) {
            Mixer mixer = AudioSystem.getMixer(mixerInfo[i]);

            Line.Info[] sourceLineInfo = mixer.getSourceLineInfo();
            for (int j=0; j<sourceLineInfo.length; j++) {
                if (sourceLineInfo[j].getLineClass() == SourceDataLine.class) {
                    outputList.add(mixer);
                    break;
                }
            }
        }

        return outputList;
    }

    /**
     * Searches for and returns a mixer capable of receiving input sound (microphone).  Tries to return a
     * mixer who's name matches the passed in name, but if a mixer with the passed in name isn't found a
     * different mixer is returned.
     *
     * @param   name  Name of mixer to attempt to find.
     * @return  The input mixer. Returns null if none could be found.
     */
    public static Mixer findInputMixer(String name) {
        ArrayList<Mixer> mixerList = getInputMixers();
        for (int i=0; i<mixerList.size(); i++) {
            Mixer mixer = mixerList.get(i);
            if (mixer.getMixerInfo().getName().compareTo(name) == 0) {
                return mixer;
            }
        }
        if (mixerList.size() > 0) {
            return mixerList.get(0);
        }

        return null;
    }

    /**
     * @return  ArrayList of all Mixer's which support a TargetDataLine (i.e. input to mixer is recorded sound).
     */
    public static ArrayList getInputMixers() {
        ArrayList<Mixer> inputList = new ArrayList<Mixer>();

        Mixer.Info[] mixerInfo = AudioSystem.getMixerInfo();
        for (int i=0; i<mixerInfo.length; i++) {
            Mixer mixer = AudioSystem.getMixer(mixerInfo[i]);

            Line.Info[] targetLineInfo = mixer.getTargetLineInfo();
            for (int j=0; j<targetLineInfo.length; j++) {
                if (targetLineInfo[j].getLineClass() == TargetDataLine.class) {
                    inputList.add(mixer);
                    break;
                }
            }
        }

        return inputList;
    }
}
