package qnext.services.emoticon;

/**
 * A document with a length limit, asked by the EmoticonMenu before it inserts an emoticon.
 */
public interface EmoticonDocument
{
    /** Tells whether the document can take length more characters. */
    public boolean documentHasRoom(int length);
}
