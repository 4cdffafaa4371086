package com.zalrelix.explorer;

/**
 * Stacks the group views from top to bottom. Each gets the full inner width and the height it
 * prefers at that width.
 */
public class DeskItemCollectionLayout implements java.awt.LayoutManager {

    public void addLayoutComponent(String name, java.awt.Component comp) {
    }

    public void removeLayoutComponent(java.awt.Component comp) {
    }

    public java.awt.Dimension preferredLayoutSize(java.awt.Container parent) {
        java.awt.Insets insets = parent.getInsets();
        int width = parent.getSize().width - (insets.left + insets.right);
        int height = insets.top + insets.bottom;

        for (int i = 0, count = parent.getComponentCount(); i < count; i++) {
            height += childHeight(parent.getComponent(i), width);
        }

        return new java.awt.Dimension(parent.getSize().width, height);
    }

    public java.awt.Dimension minimumLayoutSize(java.awt.Container parent) {
        return new java.awt.Dimension(1, 1);
    }

    public void layoutContainer(java.awt.Container parent) {
        synchronized (parent.getTreeLock()) {
            java.awt.Insets insets = parent.getInsets();
            int width = parent.getSize().width - (insets.left + insets.right);
            int y = insets.top;

            for (int i = 0, count = parent.getComponentCount(); i < count; i++) {
                java.awt.Component comp = parent.getComponent(i);
                int height = childHeight(comp, width);
                comp.setBounds(insets.left, y, width, height);
                y += height;
            }
        }
    }

    // A group view computes its preferred height from its current width, so the width is set first.
    private int childHeight(java.awt.Component comp, int width) {
        if (!comp.isVisible())
            return 0;
        comp.setSize(width, comp.getHeight());
        return comp.getPreferredSize().height;
    }
}
