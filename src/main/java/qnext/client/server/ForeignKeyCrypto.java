/*
 * Holds one side of a key exchange for a peer link: an RSA key pair plus a randomly generated
 * Blowfish session key. The calls must come in order. getPublicKey is offered before the peer's
 * key arrives, and setForeignKey loads that key once. getEncryptedKey sends this side's session
 * key encrypted for the peer, and setKey takes the peer's encrypted session key once. Until setKey
 * has run, every data method throws. After it, strings go through UTF-16, bytes and text are
 * returned as given, and the hex helpers use BitStream.
 */
package qnext.client.server;

import com.zalrelix.crypto.BlowfishCipher;
import com.zalrelix.crypto.RsaCipher;
import com.zalrelix.utility.BitStream;

import qnext.client.server.parser.PeerData;

/**
 * Peer connection crypto layer
 */
public final class ForeignKeyCrypto implements PeerWrapper.Crypto
{
    /**
     * Size handed to BlowfishCipher.generateKey for this side's session key.
     */
    private static final int KEY_SIZE = 192;
    private RsaCipher keyPair = null;
    private BlowfishCipher cipher = null;
    /**
     * This side's raw session key, which leaves this object only RSA-encrypted through
     * getEncryptedKey.
     */
    private byte[] keyBytes = null;
    /**
     * Receives the peer's session key in setKey.
     */
    private BlowfishCipher secondCipher = null;
    /**
     * One-way flags that are never reset. foreignKeySet disables getPublicKey and enables the RSA
     * helpers; keyReady enables the data and hex methods.
     */
    private boolean foreignKeySet = false;
    private boolean keyReady = false;


    public ForeignKeyCrypto()
    {
        super();

        try
        {
            keyPair = new RsaCipher();

            cipher = new BlowfishCipher();
            keyBytes = BlowfishCipher.generateKey(KEY_SIZE);
            cipher.setKey(keyBytes);

            secondCipher = new BlowfishCipher();
        }
        catch(Exception any)
        {
            any.printStackTrace();
        }
    }


    public synchronized String getPublicKey() throws Exception
    {
        if(foreignKeySet)
        {
            // After setForeignKey, keyPair holds the peer's public values, so the key reported
            // here would no longer be this side's.
            throw new Exception("Access denied: foreign key has been set");
        }

        // The modulus and exponent are each hex-encoded and joined by PeerData.joinParams into one
        // string.
        return(PeerData.joinParams(new Object[] { BitStream.encodeHexString(keyPair.getModulus()), BitStream.encodeHexString(keyPair.getPublicExponent()) }));
    }


    public synchronized void setForeignKey(String modulus, String publicExponent) throws Exception
    {
        if(foreignKeySet)
        {
            throw new Exception("Foreign key already set");
        }

        keyPair.setPublicKeyHex(modulus, publicExponent);
        foreignKeySet = true;
    }


    private String encryptWithKeyPair(byte[] data) throws Exception
    {
        if(!foreignKeySet)
        {
            throw new Exception("Foreign key has not been set");
        }

        if(keyPair == null)
        {
            return null;
        }

        return( BitStream.encodeHexString(keyPair.encrypt(data)) );
    }


    private byte[] decryptWithKeyPair(String hex) throws Exception
    {
        if(!foreignKeySet)
        {
            throw new Exception("Foreign key has not been set");
        }

        if(keyPair == null)
        {
            return null;
        }

        return(keyPair.decrypt(BitStream.decodeHexString(hex)));
    }


    public synchronized String getEncryptedKey() throws Exception
    {
        return encryptWithKeyPair(keyBytes);
    }


    public synchronized void setKey(String keyHex) throws Exception
    {
        if(keyReady)
        {
            throw new Exception("Foreign key already set");
        }

        // The hex is decoded and RSA-decrypted by keyPair before becoming secondCipher's key, so
        // setForeignKey must have run first or this throws.
        secondCipher.setKey(decryptWithKeyPair(keyHex));
        keyReady = true;
    }


    public synchronized byte[] encryptToBytes(String data) throws Exception
    {
        if(!keyReady)
        {
            throw new Exception("Foreign key has not been set");
        }

        // Java's UTF-16 encoder writes a byte-order mark and big-endian units, and decryptToString
        // reads them back with the same charset.
        return(data.getBytes("UTF-16"));
    }


    public synchronized String decryptToString(byte[] data) throws Exception
    {
        if(!keyReady)
        {
            throw new Exception("Foreign key has not been set");
        }

        return(new String(data, "UTF-16"));
    }


    public synchronized byte[] encryptToBytes(byte[] data) throws Exception
    {
        if(!keyReady)
        {
            throw new Exception("Foreign key has not been set");
        }

        return(data);
    }


    public synchronized byte[] decryptToBytes(byte[] data) throws Exception
    {
        if(!keyReady)
        {
            throw new Exception("Foreign key has not been set");
        }

        return(data);
    }


    public synchronized String encryptString(String data) throws Exception
    {
        if(!keyReady)
        {
            throw new Exception("Foreign key has not been set");
        }

        return data;
    }


    public synchronized String decryptString(String data) throws Exception
    {
        if(!keyReady)
        {
            throw new Exception("Foreign key has not been set");
        }

        return data;
    }


    public synchronized String encodeHex(byte[] data) throws Exception
    {
        if(!keyReady)
        {
            throw new Exception("Foreign key has not been set");
        }

        return BitStream.encodeHexString(data);
    }


    public synchronized byte[] decodeHex(String data) throws Exception
    {
        if(!keyReady)
        {
            throw new Exception("Foreign key has not been set");
        }

        return(BitStream.decodeHexString(data));
    }
}
