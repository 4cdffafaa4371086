/*
 * Keeps the combined emoticons loaded from one or more keys, and restyles tags typed into a text
 * pane as icon characters. add parses a key once and records that key's entries, so remove can
 * take exactly those entries back out. Both then pass the manager to the menu, which drops its
 * cached popups. initializePaneStyles must run on a pane before convertTextToEmoticons, because
 * conversion looks up the named styles it creates.
 */
package qnext.services.emoticon;

import com.zalrelix.skin.Skin;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public final class EmoticonManager implements Comparator<Emoticon>
{
    private static final String KEY_PREFIX = "Emoticon.";
    public static final String STYLE_DYNAMIC = "dynamic";
    public static final char PLACEHOLDER = '#';
    public static final String terminator = System.getProperty("line.separator");
    private final List<Emoticon> emoticons = new ArrayList<Emoticon>();
    private Color focusColor;
    private EmoticonMenu menu = new EmoticonMenu();
    /**
     * Maps each loaded key to the exact list its parse returned. Emoticon does not override
     * equals, so remove takes out these same instances by identity.
     */
    private Hashtable<String, List<Emoticon>> loadedByKey = new Hashtable<String, List<Emoticon>>();

    public EmoticonManager(Color focusColor)
    {
        this.focusColor = focusColor;
    }

    public void add(String key)
    {
        // Don't allow same keyed emoticons to be loaded twice.

        if (loadedByKey.get(key) != null) return;

        // A new parser for each key gives that key its own result list and image cache.
        EmoticonParser parser = new EmoticonParser();

        List list = parser.parse(key);
        synchronized(emoticons)
        {
        	loadedByKey.put(key, list);
            emoticons.addAll(list);
        }
        
        // The menu rebuilds its popups from the updated list the next time they are shown.
        menu.setManager(this);
    }

    public void remove(String key)
    {
        Skin.validateThread();

        List list = loadedByKey.get(key);
        if (list == null) return;

        synchronized(emoticons)
        {
            for (int i=0; i<list.size(); i++)
                emoticons.remove(list.get(i));
            loadedByKey.remove(key);
        }        	
        menu.setManager(this);
    }

    public EmoticonMenu getEmoticonMenu()
    {
        return menu;
    }

    public int size()
    {
        return emoticons.size();
    }

    public Color getFocusColor()
    {
        return focusColor;
    }

    public Emoticon get(int i)
    {
        return emoticons.get(i);
    }

    /**
     * Puts longer tags first so conversion tries the longest match first. Comparing a 4-character
     * tag with a 3-character one gives 3-4 = -1, so the 4-character tag comes first.
     */
    public int compare(Emoticon a, Emoticon b)
    {
        // Sort tags in descending length order.

        int aLen = a.getTag().length();
        int bLen = b.getTag().length();
        return bLen-aLen;
    }

    public Object[] toArray()
    {
        return emoticons.toArray();
    }

    public Emoticon[] toArray(String protocol)
    {
    	synchronized(emoticons)
        {
	        List array = new ArrayList<Emoticon>();
	
	        for(int i = 0; i < emoticons.size(); i++)
	            if(emoticons.get(i).getProtocol().equals(protocol))
	                array.add(emoticons.get(i));
	
	        Emoticon[] newarray = new Emoticon[array.size()];
	        array.toArray(newarray);
	        return newarray;
        }
    }
    
    /**
     * Uses the same filter as toArray(String) but skips entries marked duplicate. Each image of a
     * protocol then appears once in the menu, while every tag still converts.
     */
    public Object[] toUniqueArray(String protocol)
    {
    	synchronized(emoticons)
        {
	        List array = new ArrayList<Emoticon>();
	
	        for(int i = 0; i < emoticons.size(); i++)
	            if(emoticons.get(i).getProtocol().equals(protocol))
	            	if (!emoticons.get(i).isDuplicate())
	            		array.add(emoticons.get(i));
	
	        return array.toArray();
        }
    }

    /**
     * Scans from startAt, but only over characters whose style name begins with "dynamic". At each
     * position it tries tags longest first. A match switches those characters to the emoticon's
     * icon style, and the scan continues after the tag.
     */
    public void convertTextToEmoticons(String protocol, JTextPane pane, int startAt)
    {
        Skin.validateThread();

        String text = pane.getText();
        String suffix = text.substring(startAt);
        int i, offset = 0;

        // Count line separators before the start - they mess up the document offsets.

        if (terminator.length() == 2)
            for (i=0; i<startAt; i++)
                if (text.charAt(i) == '\r')
                    ++offset;

        StyledDocument doc = (StyledDocument)pane.getDocument();
        StringBuffer buffer = new StringBuffer(suffix);
        Emoticon[] array = toArray(protocol);
        Arrays.sort(array, this);

        int len = buffer.length();
        for (i=0; i<len; i++)
        {
            // Each '\r' inside the suffix is skipped and adds one to offset. This keeps buffer
            // index i matched to document position startAt+i-offset.
            if (terminator.length() == 2 && buffer.charAt(i) == '\r') // Ignore line separators.
            {
                ++offset;
                continue;
            }

            Element element = doc.getCharacterElement(startAt+i-offset);
            AttributeSet attr = element.getAttributes();
            String styleName = (String)attr.getAttribute(AttributeSet.NameAttribute);
            if (styleName.startsWith(STYLE_DYNAMIC))
            {
                for (int k=0; k<array.length; k++)
                {
                    Emoticon emoticon = array[k];
                    int tagLen = emoticon.getTag().length();
                    
                    if (len-i >= tagLen && buffer.substring(i, i+tagLen).equals(emoticon.getTag()) && protocol.equals(emoticon.getProtocol()))
                    {
                        // The style must already exist from initializePaneStyles. The i adjustment
                        // plus the loop increment moves past the whole tag, so none of its
                        // characters are matched again.
                        doc.setCharacterAttributes(startAt+i-offset, tagLen, pane.getStyle(getStyleName(emoticon)), true);
                        i += tagLen-1;
                        break;
                    }
                }
            }
        }
    }

    public static String getPrefix(String e)
    {
        // Example: protocol X gives the prefix "Emoticon.X.", and a tag ":)" under it gets the
        // style name "Emoticon.X.:)".
        return KEY_PREFIX+e+".";
    }

    protected String getStyleName(Emoticon emoticon)
    {
        return getPrefix(emoticon.getProtocol())+emoticon.getTag();
    }

    /**
     * Adds one named style to the document for each emoticon of the protocol, each carrying that
     * emoticon's icon. Calling getIcon here decodes any image not yet loaded.
     */
    public void initializePaneStyles(String protocol, JTextPane pane)
    {
        Skin.validateThread();

        StyledDocument doc = (StyledDocument)pane.getDocument();
        Emoticon[] array = toArray(protocol);
        Arrays.sort(array, this);

        synchronized(emoticons)
        {
	        for (int i=0; i<array.length; i++)
	        {
	            Emoticon emoticon = array[i];
	            
	            if(emoticon.getProtocol().equals(protocol))
	            {	
		            StyleConstants.setIcon(doc.addStyle(getStyleName(emoticon), null), emoticon.getIcon());
	            }
	        }
        }
    }
}
