/*
 * Checks that SimpleAudioFile closes what it reads, both when given a URL and when given a stream
 * that it then plays. wave() makes an 8-frame WAV in memory and returns a stream that records its
 * close() in the static closed flag. url() wraps it in a URL whose handler serves a fresh wave()
 * on each open.
 */
package com.zalrelix.utility;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

public class SimpleAudioFileTest
{
	/**
	 * Static so the anonymous stream can set it; wave() resets it, so each test sees only the
	 * close of its own stream.
	 */
	public static boolean closed;

	/** A short WAV whose close() is recorded in closed. */
	static InputStream wave() throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 8000 Hz, 8-bit, mono, signed, little-endian; at one byte per frame, the 8 zero bytes are
		// the 8 frames.
		AudioFormat format = new AudioFormat( 8000, 8, 1, true, false );
		AudioSystem.write( new AudioInputStream( new ByteArrayInputStream( new byte[8] ), format, 8 ), AudioFileFormat.Type.WAVE, out );
		closed = false;
		return new ByteArrayInputStream( out.toByteArray() ) { public void close() { closed = true; } };
	}

	/** A URL that serves wave(). */
	public static URL url() throws IOException
	{
		// A null context and a custom handler let this URL use the made-up test scheme without a
		// registered protocol handler.
		return new URL( null, "test:wave", new URLStreamHandler() {
			protected URLConnection openConnection( URL u ) {
				return new URLConnection( u ) {
					public void connect() {}
					public InputStream getInputStream() throws IOException { return wave(); }
				};
			}
		} );
	}

	@Test
	public void closesTheUrlStream() throws Exception
	{
		new SimpleAudioFile( url() );
		assertTrue( closed );
	}

	@Test
	public void closesTheAudioStreamOncePlayed() throws Exception
	{
		new SimpleAudioFile( wave() ).run();
		assertTrue( closed );
	}
}
