/*
 * Builds and shows a right-click Edit popup (Undo, Cut, Copy, Paste, Delete, Select All) for a
 * text field or editable combo box, and supplies mouse and key listeners bound to one query.
 * trigger calls buildPopupMenu, which checks the query's state to enable each item and tags every
 * item with the query under NODE_KEY. When an item is chosen, actionPerformed(ActionEvent) reads
 * the id and query back off the item and hands them to actionPerformed(query, id), which the key
 * listener also calls directly for Ctrl+Z and Shift+Insert.
 */
package com.zalrelix.skin;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

/**
 * One instance is the ActionListener of every item it creates, so the target query travels on the
 * item itself rather than in a field.
 */
public class SkinTextEditContextMenu implements ActionListener
{
    /**
     * Client-property key under which addMenuItem stores the query and
     * actionPerformed(ActionEvent) reads it back.
     */
    private static final String NODE_KEY = "node";
    /**
     * Item ids are given to constructMenuItem and recovered with getMenuItemID; the switch in
     * actionPerformed relies on them being distinct.
     */
    private static final int UNDO_ID = 100;
    private static final int CUT_ID = 101;
    private static final int COPY_ID = 102;
    private static final int PASTE_ID = 103;
    private static final int DELETE_ID = 104;
    private static final int SELECT_ALL_ID = 105;

    private Skin skin;


    public SkinTextEditContextMenu(Skin skin)
    {
        this.skin = skin;
    }

    private InstanceMenuItem addMenuItem(JComponent parent, String skinID, int id, InstanceQuery query, boolean enabled)
    {
        InstanceMenuItem menu = skin.skinMenu.constructMenuItem(skinID, "???", this, parent, id);

        // Without this property the shared listener could not tell which text component the chosen
        // item belongs to.
        menu.putClientProperty(NODE_KEY, query);
        menu.setEnabled(enabled);

        return menu;
    }

    private JTextComponent getTextComponent(InstanceQuery query)
    {
        // Returns the base component when it is a text component, otherwise a combo box's editor
        // component, otherwise null.
        JTextComponent result = null;

        if(query.getBaseComponent() instanceof JTextComponent)
            result = (JTextComponent)query.getBaseComponent();
        else if(query instanceof InstanceComboBox)
        {
            InstanceComboBox combo = (InstanceComboBox)query;

            // An editable combo box keeps its typed text in its editor component, not in the base
            // component.
            result = (JTextComponent)combo.getEditor().getEditorComponent();
        }

        return result;
    }
    
    private boolean isQueryEditable(InstanceQuery query)
    {
        // Editability comes from the text component itself or, for a combo box, from the combo's
        // own editable flag; any other query counts as read-only.
        boolean result = false;

        if(query.getBaseComponent() instanceof JTextComponent)
            result = ((JTextComponent)query.getBaseComponent()).isEditable();
        else if(query instanceof InstanceComboBox)
        {
            InstanceComboBox combo = (InstanceComboBox)query;
            result = combo.isEditable();
        }

        return result;
    }

    private boolean isQueryUsable(InstanceQuery query)
    {
        // A disabled base component never gets a menu; a combo box qualifies only when editable,
        // since only then does it have a text editor to act on, while any other enabled query
        // qualifies.
        boolean result = false;

        if(query.getBaseComponent().isEnabled())
        {
            if(query instanceof InstanceComboBox)
            {
                InstanceComboBox combo = (InstanceComboBox)query;

                result = combo.isEditable();
            }
            else
                result = true;
        }
        
        return result;
    }

    private JPopupMenu buildPopupMenu(InstanceQuery query)
    {
        boolean canUndo, canPaste, canWriteQuery;
        UndoListener undoListener;

        // Returning null makes trigger show nothing.
        if(isQueryUsable(query) == false)
            return null;

        // Request focus
        JTextComponent comp = getTextComponent(query);

            // requestFocusInWindow is only attempted when the component can take focus, and Swing
            // may still refuse it.
            if(comp.isFocusable() && comp.isEnabled())
                comp.requestFocusInWindow();

        // Selection?
        boolean hasSelection = comp.getSelectionStart() < comp.getSelectionEnd();

        // Can write to query?
        canWriteQuery = isQueryEditable(query) && comp.isEnabled();

        // Set up undo and paste availability
        canPaste = canWriteQuery;
        // Copy is also enabled by content length, because copySelectionOrText copies all the text
        // when nothing is selected.
        int queryContentLength = comp.getDocument().getLength();
        // Every query that reaches here is cast to InstanceUndo, so it must implement that type.
        undoListener = ((InstanceUndo)query).getUndoListener();
        // Redo counts as well because the Undo item undoes when it can and otherwise redoes.
        canUndo = undoListener.canUndo() || undoListener.canRedo();

        // Can undo and can insert?
        canUndo = canUndo && canWriteQuery;

        // Test if clipboard has data we can use
        if(canPaste)
        {
            // Any non-null clipboard contents enable Paste; the data flavor is not examined here.
            canPaste = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this) != null;
        }

        // Create the menu object
        SkinPopupMenu menu = new SkinPopupMenu();
        // The popup is initialized by the skin's menu helper before any items or separators are
        // added.
        skin.skinMenu.initializePopup(menu);

        // Construct menu items
        addMenuItem(menu, "Menu.Edit.Undo", UNDO_ID, query, canUndo);
        skin.skinMenu.addSeparator(menu);
        addMenuItem(menu, "Menu.Edit.Cut", CUT_ID, query, hasSelection && canWriteQuery);
        addMenuItem(menu, "Menu.Edit.Copy", COPY_ID, query, hasSelection || queryContentLength > 0);
        addMenuItem(menu, "Menu.Edit.Paste", PASTE_ID, query, canPaste);
        addMenuItem(menu, "Menu.Edit.Delete", DELETE_ID, query, hasSelection && canWriteQuery);
        skin.skinMenu.addSeparator(menu);
        // Select All only needs text to be present, whether or not the field is writable.
        addMenuItem(menu, "Menu.Edit.Selectall", SELECT_ALL_ID, query, comp.getText().length() > 0);

        return menu;
    }

    public void trigger(InstanceQuery query, Point location)
    {
        // Any null argument, or a null skin from the constructor, makes this a silent no-op.
        if((skin == null) || (query == null) || (location == null))
            return;

        JPopupMenu menu = buildPopupMenu(query);
        // The location is used as coordinates relative to the base component the menu is shown on.
        if(menu != null)
            menu.show(query.getBaseComponent(), location.x, location.y);
    }

    private void copySelectionOrText(JTextComponent comp)
    {
        // With a selection the component's own copy handles it; otherwise the whole text goes to
        // the system clipboard as a StringSelection that is also its own owner, and empty text
        // leaves the clipboard untouched.
        boolean hasSelection = comp.getSelectionStart() < comp.getSelectionEnd();

        if(hasSelection)
            comp.copy();
        else
        {
            // If no selection, copy all
            String text = comp.getText();

            if(text.length() > 0)
            {
                StringSelection ss = new StringSelection(text);
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, ss);
            }
        }
    }

    public void actionPerformed(InstanceQuery query, int id)
    {
        // Shared by menu items and key shortcuts; it does not repeat the enabled checks that
        // buildPopupMenu applies.
        JTextComponent comp = getTextComponent(query);

        // Request focus
        comp.requestFocusInWindow();

        switch(id)
        {
            case UNDO_ID:
                try
                {
                    UndoListener undoListener = ((InstanceUndo)query).getUndoListener();

                    // Undo wins over redo, so once nothing is left to undo the same item redoes;
                    // any Throwable from either call is discarded and the action simply does
                    // nothing.
                    if(undoListener.canUndo())
                        undoListener.undo();
                    else if(undoListener.canRedo())
                        undoListener.redo();
                }
                catch(Throwable throwable)
                {
                }
                break;

            case CUT_ID:
                comp.cut();
                break;

            case COPY_ID:
                copySelectionOrText(comp);
                break;

            case PASTE_ID:
                comp.paste();
                break;

            case DELETE_ID:
                // Replacing the selection with an empty string removes it; with no selection it
                // inserts nothing at the caret.
                comp.replaceSelection("");
                break;

            case SELECT_ALL_ID:
                comp.selectAll();
                break;

            default:
                break;
        }
    }

    public void actionPerformed(ActionEvent event)
    {
        // The source must be an InstanceMenuItem made by addMenuItem, or the cast and the NODE_KEY
        // lookup fail.
        InstanceMenuItem menu = (InstanceMenuItem)event.getSource();
        int id = skin.skinMenu.getMenuItemID(menu);
        
        actionPerformed((InstanceQuery)menu.getClientProperty(NODE_KEY), id);
    }

    public MouseListener getMenuListener(InstanceQuery query)
    {
        // Each call returns a new listener bound to the given query.
        return new ContextListener(query);
    }

    public KeyListener getKeyListener(InstanceQuery query)
    {
        return new EditKeyListener(query);
    }

    /**
     * These shortcuts call actionPerformed directly; of the enabled checks that buildPopupMenu
     * applies, only the writability check is repeated here, for undo.
     */
    private class EditKeyListener extends KeyAdapter
    {
        private InstanceQuery query;

        private EditKeyListener(InstanceQuery query)
        {
            this.query = query;
        }

        @Override
        public void keyPressed(KeyEvent e)
        {
            if(e.getKeyCode() == KeyEvent.VK_Z)
            {
                if(e.isControlDown())
                {
                    // The Ctrl+Z event is consumed even when the query is not writable and no undo
                    // runs.
                    e.consume();
                    if(isQueryEditable(query) && getTextComponent(query).isEnabled())
                        actionPerformed(query, UNDO_ID);
                }
            }
            else if(e.getKeyCode() == KeyEvent.VK_INSERT)
            {
                if(e.isShiftDown())
                {
                    e.consume();
                    // JTextComponent.paste itself does nothing on a component that is not both
                    // editable and enabled.
                    actionPerformed(query, PASTE_ID);
                }
            }
        }
    }

    /**
     * Mouse listener that opens the popup for its query on the platform's popup-trigger event;
     * setManualControl(true) turns that off so the owner can open it through triggerPopup instead.
     */
    public class ContextListener extends MouseAdapter
    {
        private InstanceQuery query;
        private boolean manualControl = false;


        private ContextListener(InstanceQuery query)
        {
            this.query = query;
        }

        public void setManualControl(boolean flag)
        {
            manualControl = flag;
        }

        /**
         * Opens the popup at the event's point without checking manualControl or isPopupTrigger.
         */
        public void triggerPopup(MouseEvent event)
        {
            trigger(query, event.getPoint());
        }

        @Override
        public void mousePressed(MouseEvent event)
        {
            // The trigger is checked on press, release and click because platforms differ on which
            // of these events is the popup trigger.
            if(!manualControl && event.isPopupTrigger())
                trigger(query, event.getPoint());
        }

        @Override
        public void mouseReleased(MouseEvent event)
        {
            if(!manualControl && event.isPopupTrigger())
                trigger(query, event.getPoint());
        }

        @Override
        public void mouseClicked(MouseEvent event)
        {
            if(!manualControl && event.isPopupTrigger())
                trigger(query, event.getPoint());
        }
    }
}
