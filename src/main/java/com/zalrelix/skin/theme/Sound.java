/*
 * Decoration that plays audio whose bytes are resolved through the theme's skin. setAudioData also
 * measures the clip, so getDelays reports one step as long as the sound, which lets a Player wait
 * for it before finishing or looping.
 */
package com.zalrelix.skin.theme;

import com.zalrelix.audio.AudioFile;
import com.zalrelix.skin.SkinFrame;

/**
 * A Sound decoration plays a sound.
 *
 */

public class Sound extends Decoration
{
	private byte[] audioData = null;
	private int[] durations = { 0 };
	
	protected Sound( Theme theme ){
		super( theme );
	}
	
	protected void setAudioData( byte[] audioData ){
		this.audioData = audioData;
		
		if ( audioData != null ){
		    AudioFile audioFile = getTheme().getSkin().audio.audioFiles.getAudioFile( audioData );
		    // Converts seconds to milliseconds and truncates: a 2.5 s clip gives 2500.
		    durations[0] = (int)( audioFile.getDuration() * 1000f );
		}
	}

	@Override
	protected int[] getDelays(){
		return durations;
	}
	
	@Override
	protected boolean isRenderable(){
		return false;
	}

	@Override
	public void play( SkinFrame skinFrame ){
	    getTheme().getSkin().audio.audioFiles.getAudioFile( audioData ).start();
	}

}
