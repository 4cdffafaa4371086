/*
 * Lays out one protocol's unique emoticons as a grid of clickable icon cells for the popup menu.
 * When the manager's list is not empty, the constructor sets up borders, builds the cells and
 * fixes a preferred size. An empty list leaves no cells and a zero preferred size. Each cell's
 * label sends clicks to the menu and highlights the cell while the mouse is over it.
 */
package qnext.services.emoticon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.border.Border;

public final class EmoticonPanel extends JPanel implements MenuElement
{
    private Object[] emoticons = null;
    private Border normalBorder;
    private Border highlightBorder;
    private EmoticonMenu menu;
    private Dimension preferredSize = new Dimension();

    public EmoticonPanel(EmoticonManager manager, EmoticonMenu menu, String protocol)
    {
        this.menu = menu;

        emoticons = manager.toUniqueArray(protocol);
        if (emoticons.length == 0) return;
        normalBorder = BorderFactory.createEmptyBorder(2, 2, 2, 2);
        highlightBorder = BorderFactory.createLineBorder(manager.getFocusColor(), 2);
        layoutEmoticons(protocol);
    }

    protected int getEmoticonCount()
    {
        return emoticons.length;
    }

    protected void clear()
    {
        removeAll();
        emoticons = null;
    }

    /**
     * Returns every cell to the plain border, clearing any hover highlight left from the last time
     * the popup was open.
     */
    protected void resetBorders()
    {
        Component[] components = getComponents();
        for (int i=0; i<components.length; i++)
             ((JComponent)components[i]).setBorder(normalBorder);
    }

    /** Returns the size computed when the emoticons were laid out. */
    public Dimension getPreferredSize()
    {
        return preferredSize;
    }

    /**
     * The MenuElement members do nothing and report no sub-elements. Clicking and hovering are
     * handled by the listeners on each cell's label instead.
     */
    public Component getComponent()
    {
        return this;
    }

    public MenuElement[] getSubElements()
    {
        return new MenuElement[] {};
    }

    public void menuSelectionChanged(boolean isIncluded) {}

    public void processKeyEvent(KeyEvent e, MenuElement[] path, MenuSelectionManager manager) {}

    public void processMouseEvent(MouseEvent e, MenuElement[] path, MenuSelectionManager manager) {}

    
    /**
     * The listener sits on the label but changes the border of its enclosing cell panel. A click
     * passes the protocol and emoticon to the menu.
     */
    private void addClickHandlers(final String protocol, final JPanel panel, JComponent component, final Emoticon emoticon)
    {
        component.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                menu.insertEmoticon(protocol, emoticon);
            }

            public void mouseEntered(MouseEvent e)
            {
                panel.setBorder(highlightBorder);
            }

            public void mouseExited(MouseEvent e)
            {
                panel.setBorder(normalBorder);
            }
        });
    }

    private void layoutEmoticons(String protocol)
    {
        int columns = menu.getColumnCount(getEmoticonCount());
        // Rows are counted with the chosen column count before clamping. 10 icons get 5 columns
        // and 1+9/5 = 2 rows. 3 icons get the default 7 columns and 1 row, then are clamped to 3
        // columns.
        int rows = 1+(emoticons.length-1)/columns;
        columns = emoticons.length >= columns ? columns : emoticons.length;

        setLayout(new GridLayout(0, columns, 0, 0));
        setOpaque(true);
        setBackground(Color.white);
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.black), BorderFactory.createEmptyBorder(1, 1, 1, 1)));
        Dimension size = new Dimension(0, 0);

        // Find the size of the largest icon.

        for (int i=0; i<emoticons.length; i++)
        {
            Emoticon emoticon = (Emoticon)emoticons[i];
            // Every cell is sized to the largest icon, so the grid stays uniform.
            size.width = Math.max(emoticon.getIcon().getIconWidth(), size.width);
            size.height = Math.max(emoticon.getIcon().getIconHeight(), size.height);
        }

        int padding = menu.getPadding(protocol);
        // Example: a largest icon of 19 by 19 with padding 2 gives 27 by 27 cells. 5 columns and 2
        // rows then give a preferred size of 139 by 58.
        Dimension iconSize = new Dimension(size.width+padding*2+4, size.height+padding*2+4);
        preferredSize.width = iconSize.width*columns+4;
        preferredSize.height = iconSize.height*rows+4;

        // Set up clickable display panels.

        for (int i=0; i<emoticons.length; i++)
        {
            JPanel panel = new JPanel();
            // The null layout lets the label take the full cell size through setBounds.
            panel.setLayout(null);
            panel.setOpaque(false);
            panel.setBorder(normalBorder);
            Emoticon emoticon = (Emoticon)emoticons[i];
            JLabel label = new JLabel(emoticon.getIcon());
            label.setBounds(0, 0, iconSize.width, iconSize.height);

            panel.add(label);
            add(panel);
            addClickHandlers(protocol, panel, label, emoticon);
        }
    }
}
