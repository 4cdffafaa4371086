package qnext.client.internal;

/**
 * This interface is used to tell the UI that it needs to
 * display a new advertisement.
 */

@SuppressWarnings({"UnusedDeclaration"})
public interface AdvertiseCallback
{
    // The advertisement is a string to allow for the message to be formatted with
    // HTML.

    public void setAdvertisment(String s);
}
