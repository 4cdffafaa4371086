package com.zalrelix.utility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * A simple thread that plays an audio file through a source data line
 * until it ends or is stopped.
 * <p>
 * The constructors throw UnsupportedAudioFileException when the data
 * is not in an audio format supported by the system.
 */
public class SimpleAudioFile extends Thread {

  /**
   * Number of bytes read from the stream and written to the line per pass.
   */
  private static final int BUFFER_SIZE = 4096;

  private AudioInputStream audioStream = null;

  private volatile boolean stopRequested = false;

  private boolean speakerMuted = false;

  public SimpleAudioFile(String filename) throws IOException, UnsupportedAudioFileException {
    // create the stream for later playing
    audioStream = AudioSystem.getAudioInputStream(new File(filename));
  }

  public SimpleAudioFile(URI uri) throws IOException, UnsupportedAudioFileException {
    // create the stream for later playing
    audioStream = AudioSystem.getAudioInputStream(new File(uri));
  }

  /**
   * The whole resource is read into memory first. A ByteArrayInputStream supports mark/reset,
   * which format detection may need.
   */
  public SimpleAudioFile(URL url) throws IOException, UnsupportedAudioFileException {
    // read the data
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    try (InputStream inputStream = url.openStream()) {
      for (;;) {
        int bytesread = inputStream.read(buffer);
        if (bytesread < 0) break;
        bos.write(buffer, 0, bytesread);
      }
    }
    // create the stream for later playing
    ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
    audioStream = AudioSystem.getAudioInputStream(bis);
  }

  /**
   * The caller's stream may need mark/reset support for format detection to succeed.
   */
  public SimpleAudioFile(InputStream inputStream) throws IOException, UnsupportedAudioFileException {
    // create the stream for later playing
    audioStream = AudioSystem.getAudioInputStream(inputStream);
  }

  public SimpleAudioFile(byte[] data) throws IOException, UnsupportedAudioFileException {
    // create the stream for later playing
    ByteArrayInputStream bis = new ByteArrayInputStream(data);
    audioStream = AudioSystem.getAudioInputStream(bis);
  }

  /**
   * Stops at the next chunk boundary; audio already written to the line still drains before the
   * line closes.
   */
  public void end() {
    stopRequested = true;
  }

  public void setSpeakerMute(boolean speakerMuted) {
    this.speakerMuted = speakerMuted;
  }

  /**
   * Plays the given audio stream.
   * <p>
   * <i><b>Note:</b> blocks until the stream has been played or an end was requested</i>
   * @throws IOException if an error occured while reading from the stream
   * @throws LineUnavailableException if an audio line cannot be opened
   */
  private void playStream(AudioInputStream stream) throws IOException, LineUnavailableException
  {
    // set up
    AudioFormat audioFormat = stream.getFormat();
    DataLine.Info info = new DataLine.Info(SourceDataLine.class, audioFormat);
    SourceDataLine line = (SourceDataLine)AudioSystem.getLine(info);
    line.open(audioFormat);
    line.start();
    int bytesRead = 0;
    byte[] buffer = new byte[BUFFER_SIZE];

    // read from source, write to audio line
    // keep going as long as there isn't an end request, and we've got more input
    while (bytesRead != -1 && !stopRequested) {
      bytesRead = stream.read(buffer);
      if (speakerMuted) {
        // silence, we're muted
        for (int i = 0; i < bytesRead; i++) {
          // Zeroing the samples, rather than pausing, keeps the stream advancing, so unmuting
          // resumes at the current position instead of where muting began.
          buffer[i] = 0;
        }
      }
      // read returns -1 at end of stream; that value must not reach line.write.
      if (bytesRead >= 0) {
        line.write(buffer, 0, bytesRead);
      }
    }

    // let remaining samples play out
    line.drain();

    // clean up
    line.stop();
    line.close();
  }

  /**
   * Plays the audio stream. <i><b>note: blocks until the clip has completed
   * playing or an end was requested</b></i>
   */
  @Override
  public void run() {
    // Plays on this thread once start() is called. The stream is consumed by playback, so an
    // instance plays only once.
    if (audioStream == null) return;
    try (AudioInputStream stream = audioStream) {
      playStream(stream);
    }
    catch (Exception e) {
      // Failures, including an unavailable line, are printed and end the thread.
      e.printStackTrace();
    }
  }

}
