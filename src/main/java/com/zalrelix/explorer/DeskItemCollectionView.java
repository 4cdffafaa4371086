/*
 * Scrollable panel that shows a DeskItemCollection as one DeskItemGroupView per group, arranged by
 * a DeskItemCollectionLayout. build recreates all child views from a copy of the collection.
 * getGroupView, getSelection and clearSelection walk the children and cast each one to
 * DeskItemGroupView, so only group views may be added. Setting a new selected item first ends
 * editing on the previous one.
 */
package com.zalrelix.explorer;

import java.awt.Component;

import javax.swing.Scrollable;

public class DeskItemCollectionView extends javax.swing.JPanel implements Scrollable {

    /**
     * Fixed padding of 8 pixels on every side, returned by getInsets instead of coming from a
     * border.
     */
    private java.awt.Insets insets = new java.awt.Insets(8, 8, 8, 8);
    private com.zalrelix.skin.Skin skin;
    private DeskItemCollection collection;
    private DeskItemView selectedItem = null;

    protected DeskItemCollectionView(com.zalrelix.skin.Skin skin, DeskItemCollection collection) {
        this.skin = skin;
        this.collection = collection;

        setLayout(new DeskItemCollectionLayout());
        setOpaque(false);
        setFocusable(true);
        // The adapter registers itself as mouse and key listener on this panel, so no reference to
        // it is kept.
        new DeskItemCollectionViewAdapter(this);
    }

    protected void setSelectedItem(DeskItemView selectedItem) {
        if (this.selectedItem != null)
            this.selectedItem.endEditing();
        this.selectedItem = selectedItem;
    }

    public java.awt.Dimension getPreferredScrollableViewportSize() {
        return new java.awt.Dimension(4096, 4096);
    }

    public int getScrollableUnitIncrement(java.awt.Rectangle visible,
            int orientation,
            int direction) {
        return 15;
    }

    public int getScrollableBlockIncrement(java.awt.Rectangle visible,
            int orientation,
            int direction) {
        // A block scroll moves by one full visible height or width, depending on orientation.
        return (orientation == javax.swing.SwingConstants.VERTICAL) ? visible.height : visible.width;
    }

    /**
     * Width follows the viewport while height may exceed it, so the panel scrolls only vertically.
     */
    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    public boolean getScrollableTracksViewportHeight() {
        return false;
    }

    @Override
    public java.awt.Insets getInsets() {
        return insets;
    }

    public DeskItemCollection getCollection() {
        return collection;
    }

    // returns corresponding view for the group if exists
    public DeskItemGroupView getGroupView(DeskItemGroup group) {
        Component c;
        for (int i = 0, count = getComponentCount(); i < count; i++) {
            c = getComponent(i);
            if (c != null) {
                DeskItemGroupView giv = (DeskItemGroupView) c;
                if (giv.getGroup() == group) {
                    return giv;
                }
            }
        }
        return null;
    }

    // return first occurence in nested groups views
    public DeskItemView getSelection() {
        // Returns the selected item of the first group view that has one, in component order, even
        // when several groups have a selection; null when none do.
        Component c;
        for (int i = 0, count = getComponentCount(); i < count; i++) {
            c = getComponent(i);
            if (c != null) {
                DeskItemView liv = ((DeskItemGroupView) c).getSelectedView();
                if (liv != null) {
                    return liv;
                }
            }
        }
        return null;
    }

    // clears selection in all nested views except one
    public void clearSelection(DeskItemGroupView excluded) {
        // Ends any edit in progress first; passing null as excluded clears every group.
        setSelectedItem(null);
        Component c;
        for (int i = 0, count = getComponentCount(); i < count; i++) {
            c = getComponent(i);
            if (c != null) {
                if (c != excluded) {
                    ((DeskItemGroupView) c).clearSelection();
                }
            }
        }
    }

    public synchronized void build() {
        // Drops all old group views, then adds and fills one new view per group, working from a
        // copy of the collection rather than the live list.
        removeAll();

        DeskItemGroup[] data = collection.toArray();
        DeskItemGroupView giv;
        for (int i = 0; i < data.length; i++) {
            giv = new DeskItemGroupView(skin, this, data[i]);
            add(giv);
            giv.rebuildItems();
        }
    }
}
