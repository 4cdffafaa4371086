/*
 * Checks that constructing an AudioFile from a URL closes the stream, read through
 * SimpleAudioFileTest's static closed flag.
 */
package com.zalrelix.audio;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.zalrelix.utility.SimpleAudioFileTest;

public class AudioFileTest
{
	@Test
	public void closesTheUrlStream() throws Exception
	{
		new AudioFile( null, SimpleAudioFileTest.url() );
		assertTrue( SimpleAudioFileTest.closed );
	}
}
