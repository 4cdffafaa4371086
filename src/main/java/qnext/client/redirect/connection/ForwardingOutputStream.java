/*
 * An output stream that passes each written block straight to a ResponseListener instead of
 * keeping it; with a null listener every write is discarded.
 */
package qnext.client.redirect.connection;

import java.io.IOException;
import java.io.OutputStream;

//*****************************************************************************
//DESCRIPTION:
/**
 *	ForwardingOutputStream Hands written fragments on to a ResponseListener
 */
//*****************************************************************************
public class ForwardingOutputStream extends OutputStream
{
  ResponseListener listener = null;
  byte[] buffer = new byte[4096];

  public ForwardingOutputStream(ResponseListener listener)
  {
    this.listener = listener;
  }

  /**
   * Single-byte writes are dropped; only the array form reaches the listener.
   */
  @Override
  public void write(int b) throws IOException
  {
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException
  {
    // grow the temporary buffer to hold the fragment
    if (this.buffer.length < len) {
      // Rounds up to the next multiple of 1024 above len: len 5000 gives (4 + 1) * 1024 = 5120
      // bytes.
      this.buffer = new byte[((len / 1024) + 1) * 1024];
    }

    // With a zero offset the first len bytes of b already form the fragment, so b is passed
    // unchanged. Otherwise the fragment is copied to the start of buffer, which is reused across
    // calls, so the listener must consume it before the next write.
    if (off != 0) {
      System.arraycopy(b, off, this.buffer, 0, len);
      if (this.listener != null) {
        this.listener.onContent(this.buffer, len);
      }
    } else {
      if (this.listener != null) {
        this.listener.onContent(b, len);
      }
    }
  }

}
