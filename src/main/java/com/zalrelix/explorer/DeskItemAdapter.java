/*
 * Turns mouse events on one DeskItemView into selection changes, activation and a context menu.
 * The constructor registers the adapter on the view. A press updates the owning group view's
 * selection model, and a double click or the menu entry calls the item's listener. A popup trigger
 * either builds a one-entry skinned menu from the item's menu text or passes the event to the
 * listener. Entering and leaving the view set the group's rollover item, which gates the popup on
 * release.
 */
package com.zalrelix.explorer;

//  provides context menu to a desk item component
public class DeskItemAdapter implements java.awt.event.MouseListener, java.awt.event.ActionListener {
    /**
     * Client property key under which the menu entry stores the view it was opened for.
     */
    private static java.lang.String openKey = "DeskItemOpen";
    private DeskItemGroupView groupView;
    private DeskItemView itemView;

    protected DeskItemAdapter(DeskItemGroupView groupView, DeskItemView itemView) {
        this.groupView = groupView;
        this.itemView = itemView;
        
        itemView.addMouseListener(this);
    }

    /**
     * Runs when the context-menu entry is chosen and activates this adapter's item through its
     * listener.
     */
    public void actionPerformed(java.awt.event.ActionEvent e) {
        itemView.getItem().getListener().deskItemActivate(itemView);
    }

    private com.zalrelix.skin.InstanceMenuItem createMenuItem(com.zalrelix.skin.SkinPopupMenu popup, String title, int menuIndex, DeskItemView menuSource) {
        com.zalrelix.skin.InstanceMenuItem miItem = groupView.getSkin().skinMenu.constructMenuItem(null, title, this, popup, menuIndex);
        miItem.putClientProperty(openKey, menuSource);
        return miItem;
    }

    private com.zalrelix.skin.SkinPopupMenu createPopup(DeskItemView menuSource) {
        com.zalrelix.skin.SkinPopupMenu contextMenu = new com.zalrelix.skin.SkinPopupMenu();
        groupView.getSkin().skinMenu.initializePopup(contextMenu);
        contextMenu.add(createMenuItem(contextMenu, menuSource.getItem().getMenuText(), 1, menuSource));
        return contextMenu;
    }

    private void showContextMenu(final java.awt.event.MouseEvent e) {
        // With no menu text, the listener decides what a right click does and no menu is built.
        if(itemView.getItem().getMenuText() == null) {
            itemView.getItem().getListener().deskItemContext(itemView, e);
            return;
        }
        try {
            com.zalrelix.skin.SkinPopupMenu contextMenu = createPopup(itemView);
            if (contextMenu != null)
                if (e.getComponent().isVisible()) {
                    new com.zalrelix.skin.MenuHost((javax.swing.JComponent)e.getComponent(), contextMenu);
                    contextMenu.show(e.getComponent(), e.getX(), e.getY());
                }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

        public void mouseClicked(java.awt.event.MouseEvent e) {
        }

    public void mousePressed(java.awt.event.MouseEvent e) {
        boolean doSelect = false, ctrl = false;
        // Each press sets this item as the anchor and calls clearParentSelection before changing
        // the selection here.
        int index = groupView.indexOfView(itemView);
        groupView.getSelectionModel().setAnchorSelectionIndex(index);
        groupView.clearParentSelection();
        // Ctrl on an already selected item deselects it; any other press adds the item without
        // removing others already selected in this group.
        ctrl = (e.getModifiersEx() &  java.awt.event.MouseEvent.CTRL_DOWN_MASK) == java.awt.event.MouseEvent.CTRL_DOWN_MASK;
        if(ctrl)
            doSelect = groupView.getSelectionModel().isSelectedIndex(index);
        if(doSelect)
            groupView.getSelectionModel().removeSelectionInterval(index, index);
        else
            groupView.getSelectionModel().addSelectionInterval(index, index);
        // Popup triggers are checked on both press and release, because platforms differ in which
        // event reports isPopupTrigger.
        if (e.isPopupTrigger()) {
            if (itemView.getItem().getListener() != null)
                showContextMenu(e);
        } else {
            // A double click activates the item unless this same press removed it from the
            // selection.
            if ((!doSelect) && (e.getClickCount() == 2)) {
                if (itemView.getItem().getListener() != null)
                    itemView.getItem().getListener().deskItemActivated(itemView, e);
            }
        }
    }

    public void mouseReleased(java.awt.event.MouseEvent e) {
        // On release the menu opens only if the pointer is still over this item, as tracked by
        // mouseEntered and mouseExited.
        if (groupView.getRolloverItem() == itemView) {
            if (e.isPopupTrigger()) {
                if (itemView.getItem().getListener() != null)
                    showContextMenu(e);
            }
        }
    }

    public void mouseEntered(java.awt.event.MouseEvent e) {
        groupView.setRolloverItem(itemView);
    }

    public void mouseExited(java.awt.event.MouseEvent e) {
        groupView.setRolloverItem(null);
    }
}
