package qnext.client.server;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * One value of the CookieStore under its tag. A disposable cookie expires when nothing has read or
 * set it for EXPIRY_TIME; the others never expire.
 */
public final class InstanceDataCookie implements Serializable
{
    private static final long serialVersionUID = 1L;

    private static final long EXPIRY_TIME = 30L * 24 * 60 * 60 * 1000;

    public String tag = null;
    public Object data = null;
    private boolean dispose = false;
    private long accessed = 0;


    public InstanceDataCookie(String tag, Object data, boolean dispose)
    {
        this.tag = tag;
        this.data = data;
        this.dispose = dispose;
        setAccessed();
    }


    public void setAccessed()
    {
        accessed = System.currentTimeMillis();
    }


    public boolean isExpired()
    {
        return dispose && (System.currentTimeMillis() - accessed > EXPIRY_TIME);
    }


    /**
     * Serializes this cookie with the given proxy object in place of its data (the data itself
     * when there is no proxy). Returns null when the value can't be serialized.
     */
    public InstanceSerialData createSerialData(Object proxy)
    {
        InstanceDataCookie copy = new InstanceDataCookie(tag, (proxy != null) ? proxy : data, dispose);
        copy.accessed = accessed;

        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bytes);

            oos.writeObject(copy);
            oos.close();

            return new InstanceSerialData(bytes.toByteArray());
        }
        catch(Exception any)
        {
            any.printStackTrace();
        }

        return null;
    }
}
