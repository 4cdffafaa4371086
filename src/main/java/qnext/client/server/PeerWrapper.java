package qnext.client.server;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * One message of the peer protocol: a message ID with optional text or bytes. Text is carried as
 * UTF-16. When a crypto is given, the payload is passed through it on the way in and out, so both
 * ends must use the same session crypto.
 */
public class PeerWrapper implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Protocol version of the sending client. */
    public static final int PROTOCOL_VERSION = 1;

    /**
     * The session crypto a payload is passed through.
     */
    public interface Crypto
    {
        public byte[] encryptToBytes(String data) throws Exception;

        public String decryptToString(byte[] data) throws Exception;

        public byte[] encryptToBytes(byte[] data) throws Exception;

        public byte[] decryptToBytes(byte[] data) throws Exception;
    }

    /** Version of the client that built this message; read by PeerThread.setVersion. */
    public int version = PROTOCOL_VERSION;

    private int messageID;
    private byte[] data = null;
    private boolean text = false;
    private boolean encrypted = false;

    public PeerWrapper(int messageID)
    {
        this.messageID = messageID;
    }

    public PeerWrapper(int messageID, String content, Crypto crypto)
    {
        this.messageID = messageID;
        this.text = true;
        if (content == null)
            return;
        try
        {
            if (crypto != null)
            {
                this.data = crypto.encryptToBytes(content);
                this.encrypted = true;
            }
            else
            {
                this.data = content.getBytes("UTF-16");
            }
        }
        catch (Exception ex)
        {
            throw new IllegalStateException("cannot wrap message " + messageID, ex);
        }
    }

    public PeerWrapper(int messageID, byte[] content, Crypto crypto)
    {
        this.messageID = messageID;
        if (content == null)
            return;
        try
        {
            if (crypto != null)
            {
                this.data = crypto.encryptToBytes(content);
                this.encrypted = true;
            }
            else
            {
                this.data = content;
            }
        }
        catch (Exception ex)
        {
            throw new IllegalStateException("cannot wrap message " + messageID, ex);
        }
    }

    public int getMessageID()
    {
        return this.messageID;
    }

    /**
     * Returns the payload as text, or null when there is none. An encrypted payload needs the
     * crypto it was built with.
     */
    public String getStringData(Crypto crypto)
    {
        if (this.data == null)
            return null;
        try
        {
            if (this.encrypted)
            {
                if (crypto == null)
                    throw new IllegalStateException("message " + messageID + " is encrypted");
                return this.text ? crypto.decryptToString(this.data)
                        : new String(crypto.decryptToBytes(this.data), "UTF-16");
            }
            return new String(this.data, "UTF-16");
        }
        catch (RuntimeException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new IllegalStateException("cannot read message " + messageID, ex);
        }
    }

    /**
     * Returns the payload as bytes, or null when there is none.
     */
    public byte[] getByteData(Crypto crypto)
    {
        if (this.data == null)
            return null;
        try
        {
            if (this.encrypted)
            {
                if (crypto == null)
                    throw new IllegalStateException("message " + messageID + " is encrypted");
                return this.text ? crypto.decryptToString(this.data).getBytes("UTF-16")
                        : crypto.decryptToBytes(this.data);
            }
            return this.data;
        }
        catch (RuntimeException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new IllegalStateException("cannot read message " + messageID, ex);
        }
    }

    @Override
    public String toString()
    {
        return "PeerWrapper[" + messageID + (data != null ? ", " + data.length + " bytes" : "") + "]";
    }
}
