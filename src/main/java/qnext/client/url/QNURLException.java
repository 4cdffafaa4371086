package qnext.client.url;

/**
 * Thrown when a qnext URL is malformed or cannot be opened; the message is ready to show.
 */
public class QNURLException extends Exception
{
    public QNURLException(String message)
    {
        super(message);
    }
}
