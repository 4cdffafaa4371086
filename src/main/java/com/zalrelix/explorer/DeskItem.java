/*
 * Holds the data of one desktop-style item: an id, icon, label, tooltip, an optional context-menu
 * label and the listener that receives its events. Only the tooltip can change after construction.
 */
package com.zalrelix.explorer;

public class DeskItem {
    private int id;
    private javax.swing.ImageIcon icon;
    private String text, tooltip;
    private IDeskItemListener listener;
    /**
     * Null when the item is built with the five-argument constructor; DeskItemAdapter then hands
     * right clicks to the listener's deskItemContext instead of building a menu.
     */
    private String menuText;

    public DeskItem(int id, javax.swing.ImageIcon icon, String text, IDeskItemListener listener, String tooltip) {
        this.id = id;
        this.icon = icon;
        this.text = text;
        this.listener = listener;
        this.tooltip = tooltip;
    }

    public DeskItem(int id, javax.swing.ImageIcon icon, String text, IDeskItemListener listener, String tooltip, String menuText) {
        this(id, icon, text, listener, tooltip);
        this.menuText = menuText;
    }
    public String getMenuText() {
        return menuText;
    }        

    public int getID() {
        return id;
    }

    public javax.swing.ImageIcon getIcon() {
        return icon;
    }

    public String getText() {
        return text;
    }

    public IDeskItemListener getListener() {
        return listener;
    }

    public String getTooltip() {
        return tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }
}
