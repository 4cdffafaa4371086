/*
 * Lays out a container's children left to right in fixed-width cells, wrapping to a new row when
 * the width runs out, and reports the height this takes. Each row advances by the tallest child
 * seen so far plus a 16-pixel gap. Columns are cellWidth plus an 8-pixel gap apart.
 * preferredLayoutSize and layoutContainer use the same arithmetic, so the reported height matches
 * what is laid out.
 */
package com.zalrelix.explorer;

public class DeskItemGroupLayout implements java.awt.LayoutManager2 {
    private java.awt.Dimension preferredSize = new java.awt.Dimension(1, 1);
    private int verticalGap = 16, horizontalGap = 8, cellWidth;

    public DeskItemGroupLayout(int cellWidth) {
        this.cellWidth = cellWidth;
    }

    public void addLayoutComponent(String name, java.awt.Component comp) {
    }

    public void removeLayoutComponent(java.awt.Component comp) {
    }

    // implements java.awt.LayoutManager2
    public java.awt.Dimension preferredLayoutSize(java.awt.Container parent) {
        // Before the container has a width there is nothing to wrap against, so the 1 by 1 default
        // is reported.
        if (parent.getSize().getWidth() == 0.0) {
            return preferredSize;
        }

        java.awt.Dimension dim = parent.getSize();
        java.awt.Insets insets = parent.getInsets();

        int width = dim.width - (insets.left + insets.right);
        width += horizontalGap;

        // rowCount holds the number of cells per row. Adding one gap to the width allows for the
        // gap the last cell does not need, e.g. width 400 with no insets and cellWidth 92 gives
        // (400 + 8) / 100 = 4 cells, which take 392 pixels.
        int rowCount = width / (cellWidth + horizontalGap);
        rowCount = Math.max(rowCount, 1);

        int count = parent.getComponentCount();
        int column = 0;
        java.awt.Component comp;
        java.awt.Dimension compDim;
        // Height starts at 0 and grows by row height plus gap for each row; the reported width
        // stays fixed at 20.
        java.awt.Dimension totalDim = new java.awt.Dimension(20, 0);
        int maxHeight = 0;
        for (int i = 0; i < count; i++) {
            comp = parent.getComponent(i);

            compDim = comp.getPreferredSize();
            maxHeight = Math.max(maxHeight, compDim.height);

            column++;
            // A row closes when it is full or at the last child, so a partial last row still adds
            // its height.
            if ((column == rowCount) || (i == count - 1)) {
                column = 0;
                totalDim.height += maxHeight + verticalGap;
            }
        }

        return totalDim;
    }

    public java.awt.Dimension minimumLayoutSize(java.awt.Container parent) {
        return preferredSize;
    }

    //layout the panel when the frame is resized or components are added,removed
    public void layoutContainer(java.awt.Container parent) {
        // Holds the AWT tree lock while moving children, as layout managers do, so the child list
        // cannot change mid-layout.
        synchronized (parent.getTreeLock()) {
            java.awt.Dimension dim = parent.getSize();
            java.awt.Insets insets = parent.getInsets();

            int width = dim.width - (insets.left + insets.right);
            width += horizontalGap;

            int rowCount = width / (cellWidth + horizontalGap);
            rowCount = Math.max(rowCount, 1);

            int count = parent.getComponentCount();
            int column = 0;
            java.awt.Component comp;
            java.awt.Dimension compDim;
            java.awt.Dimension totalDim = new java.awt.Dimension(1, 0);
            int maxHeight = 0;
            for (int i = 0; i < count; i++) {
                comp = parent.getComponent(i);

                compDim = comp.getPreferredSize();
                maxHeight = Math.max(maxHeight, compDim.height);

                // Each child starts at its cell's left edge at its own preferred size, e.g. with a
                // left inset of 8 and cellWidth 92, column 2 starts at x = 8 + 2 * 100 = 208.
                int x = (insets.left + (column * (cellWidth + horizontalGap)));
                int y = (totalDim.height + insets.top);
                comp.setBounds(x, y, compDim.width, compDim.height);

                column++;
                if ((column == rowCount) || (i == count - 1)) {
                    column = 0;
                    totalDim.height += maxHeight;
                    totalDim.height += verticalGap;
                }
            }
        }
    }

    public void addLayoutComponent(java.awt.Component comp, Object constraints) {
    }

    public java.awt.Dimension maximumLayoutSize(java.awt.Container target) {
        return new java.awt.Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public float getLayoutAlignmentX(java.awt.Container target) {
        return 0.5f;
    }

    public float getLayoutAlignmentY(java.awt.Container target) {
        return 0.5f;
    }

    public void invalidateLayout(java.awt.Container target) {
    }
}
