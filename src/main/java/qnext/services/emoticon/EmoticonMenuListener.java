package qnext.services.emoticon;

/**
 * Receives the emoticon chosen in an EmoticonMenu instead of the text pane.
 */
public interface EmoticonMenuListener
{
    public void emoticonSelected(Emoticon emoticon);
}
