/*
 * Shows one popup grid of emoticons per protocol entry and either inserts the chosen emoticon into
 * a text pane or passes it to a listener. Popups and their panels are built lazily on first
 * display. They are discarded whenever the manager is set, so after each add or remove they are
 * rebuilt from the manager's list. display must run before a selection is handled, because it
 * records the pane and listener that insertEmoticon uses.
 */
package qnext.services.emoticon;

import com.zalrelix.skin.MenuHost;
import com.zalrelix.skin.Skin;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.text.Style;
import javax.swing.text.StyledDocument;

public final class EmoticonMenu
{
	/**
	 * Each entry pairs a protocol name with the padding placed around its icons. The array index
	 * is that protocol's slot in popups and panels.
	 */
	private EmoticonProtocol[] protocols = {new EmoticonProtocol("Qnext", 2), 
			new EmoticonProtocol("ICQ", 0), new EmoticonProtocol("MSN", 3), new EmoticonProtocol("AIM", 3), 
			new EmoticonProtocol("Yahoo", 1), new EmoticonProtocol("Jabber", 2), new EmoticonProtocol("Google", 2), 
			new EmoticonProtocol("IChat", 2), new EmoticonProtocol("Facebook", 2), new EmoticonProtocol("Myspace", 2)};
	private static final int MIN_COLUMNS = 5;
    private static final int MAX_COLUMNS = 8;
    private static final int DEFAULT_COLUMNS = 7;

    private JPopupMenu[] popups = new JPopupMenu[protocols.length];
    private EmoticonPanel[] panels = new EmoticonPanel[protocols.length];
    private EmoticonManager manager;
    private JTextPane pane = null;
    private EmoticonMenuListener listener = null;
    
    protected EmoticonMenu()
    {
    }
    
    protected void setManager(EmoticonManager manager)
    {
        this.manager = manager;
        reset();
    }

    /**
     * Empties the old panels and popups, then allocates fresh arrays so getPopup builds new ones
     * on next use.
     */
    private void reset()
    {
        for (int i=0; i<panels.length; i++)
        	if (panels[i] != null)
	            panels[i].clear();
        for (int i=0; i<protocols.length; i++)
        	if (popups[i] != null)
	            popups[i].removeAll();
            
        popups = new JPopupMenu[protocols.length];
        panels = new EmoticonPanel[protocols.length];
    }

    private JPopupMenu getPopup(int entry)
    {
    	if (entry < 0 || entry > popups.length)
    		return null;
    	
        if (popups[entry] == null)
            popups[entry] = createPopup(entry);
        return popups[entry];
    }

    /**
     * Examples: 30 icons divide by 6 but not by 8 or 7, giving max(5, 6) = 6 columns. 11 icons
     * divide by none of 8 down to 5, so they get 7. 100 icons divide by 5, giving max(20, 5) = 20.
     */
    protected int getColumnCount(int count)
    {
        // Prefer a column count between the minimum and maximum that
        // divides the icon count evenly (so the rows line up nicely);
        // otherwise fall back to the default.

        for (int i=MAX_COLUMNS; i>=MIN_COLUMNS; i--)
        {
            if (count%i == 0)
                return Math.max(count/i, i); // Avoid having a lot of thin columns.
        }

        return DEFAULT_COLUMNS;
    }

    protected int getPadding(String protocol)
    {
        int i = indexOfProtocol(protocol);

        return protocols[i].getPadding();
    }
    
    /**
     * Returns the first entry whose name equals the protocol exactly, or 0 when none matches. An
     * unknown protocol therefore uses the first entry's popup and padding.
     */
    private int indexOfProtocol(String protocol)
    {
    	int index = 0;
    	for(int i = 0; i < protocols.length; i++)
    	{
    		if(protocols[i].getName().equals(protocol))
    		{
    			index = i;
    			break;
    		}
    	}
    	
    	return index;
    }

    /**
     * Shows the protocol's popup just below the clicked component. The pane and listener replace
     * any from an earlier call, so the three-argument form clears a previous listener.
     */
    public void display(String protocol, JTextPane pane, MouseEvent event, EmoticonMenuListener listener)
    {
        Skin.validateThread();

        int i = indexOfProtocol(protocol);
        if (getPopup(i) == null) return;
        
        this.pane = pane; // Where to insert the emoticon on user selection.
        this.listener = listener;

        clearPanelBorders(i);
        
        // Sizes the popup from the panel's precomputed size plus one pixel each way. panels[i]
        // exists here because getPopup created it.
        getPopup(i).setPopupSize(panels[i].getPreferredSize().width+1, panels[i].getPreferredSize().height+1);
        if (getPopup(i) != null && event.getComponent().isVisible())
        {
            JComponent comp = (JComponent)event.getComponent();
            new MenuHost(comp, getPopup(i));
            getPopup(i).show(comp, 0, comp.getHeight()-1);
        }
    }
    
    public void display(String protocol, JTextPane pane, MouseEvent event)
    {
    	display(protocol, pane, event, null);
    }

    /**
     * With a listener, the selection goes only to that listener. Otherwise any selected text is
     * removed and one '#' placeholder carrying the emoticon's style is inserted at the caret. Any
     * exception is printed and the insertion is abandoned.
     */
    protected void insertEmoticon(String protocol, Emoticon emoticon)
    {
        try
        {
            int i = indexOfProtocol(protocol);
            getPopup(i).setVisible(false);
            
            if (listener != null)
            {
            	listener.emoticonSelected(emoticon);           	
            	
            	return;
            }
            
            // Clear any selection, then insert a place-holder string
            // carrying the emoticon's style.

            pane.requestFocusInWindow();
            pane.replaceSelection("");
            String placeHolder = null;
            boolean hasRoom = true;
            placeHolder = "" + EmoticonManager.PLACEHOLDER;
            
            if (pane.getDocument() instanceof EmoticonDocument)
            {
                EmoticonDocument emoticonDoc = (EmoticonDocument)pane.getDocument();
                // An EmoticonDocument can refuse the insertion. Its check receives the tag's
                // length, not the single placeholder character.
                hasRoom = emoticonDoc.documentHasRoom(emoticon.getTag().length());
            }

            if (hasRoom)
            {
                StyledDocument doc = (StyledDocument)pane.getDocument();
                Style style = pane.getStyle(manager.getStyleName(emoticon));
                // The caret is read before the insert so the attribute call targets the new
                // character. false merges the style into that character's attributes rather than
                // replacing them.
                int caretPos = pane.getCaret().getDot();
                doc.insertString(pane.getCaretPosition(), placeHolder, style);
                doc.setCharacterAttributes(caretPos, 1, style, false);
            }
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    private void clearPanelBorders(int i)
    {
        Component panel = getPopup(i).getComponent(0);
        if (panel instanceof EmoticonPanel)
            ((EmoticonPanel)panel).resetBorders();
    }

    /**
     * Creates a borderless, transparent popup whose only child is the protocol's panel.
     * clearPanelBorders relies on finding that panel at index 0.
     */
    private JPopupMenu createPopup(int i)
    {
        JPopupMenu popup = new JPopupMenu();
        popup.setBorder(BorderFactory.createEmptyBorder());
        popup.setOpaque(false);
        panels[i] = new EmoticonPanel(manager, this, protocols[i].getName());
        popup.add(panels[i]);
        return popup;
    }
}
