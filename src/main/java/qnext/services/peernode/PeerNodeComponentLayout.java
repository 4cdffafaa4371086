/*
 * Lays out the three children of a contact row: the image on the left, centred vertically, and the
 * name and status labels stacked to its right and centred as one block. Gaps and insets come from
 * skin constants, with defaults when absent. Children are found by index, so any other child count
 * gets neither a real preferred size nor placement.
 */
package qnext.services.peernode;

import com.zalrelix.skin.Skin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

import javax.swing.JComponent;

public class PeerNodeComponentLayout
implements LayoutManager2 {
    /**
     * Skin constants with defaults of 2, 2, 2, 4, 0 and 2 in field order.
     */
    private int topInset;
    private int bottomInset;
    private int imageLeftInset;
    private int imageRightInset;
    private int textGap;
    private int textRightInset;
    /**
     * 1x1 size returned as the minimum and as the preferred size before a real one can be
     * computed.
     */
    private Dimension emptySize = new Dimension(1, 1);

    public PeerNodeComponentLayout(Skin skin) {
        this.topInset = skin.findConstantInteger("PeerNode.Component.Top.Inset", 2);
        this.bottomInset = skin.findConstantInteger("PeerNode.Component.Bottom.Inset", 2);
        this.imageLeftInset = skin.findConstantInteger("PeerNode.Component.Image.Left.Inset", 2);
        this.imageRightInset = skin.findConstantInteger("PeerNode.Component.Image.Right.Inset", 4);
        this.textGap = skin.findConstantInteger("PeerNode.Component.Text.Gap", 0);
        this.textRightInset = skin.findConstantInteger("PeerNode.Component.Text.Right.Inset", 2);
    }

    @Override
    public void addLayoutComponent(String name, Component component) {
    }

    @Override
    public void removeLayoutComponent(Component component) {
    }

    @Override
    public Dimension preferredLayoutSize(Container container) {
        // A real size is computed only for exactly three children once the container has nonzero
        // width; before it is first sized it reports 1x1.
        if (container.getComponentCount() == 3 && container.getSize().getWidth() != 0.0) {
            JComponent imageComponent = (JComponent)container.getComponent(0);
            JComponent nameComponent = (JComponent)container.getComponent(1);
            JComponent statusComponent = (JComponent)container.getComponent(2);
            Dimension imageSize = imageComponent.getPreferredSize();
            Dimension nameSize = nameComponent.getPreferredSize();
            Dimension statusSize = statusComponent.getPreferredSize();
            // E.g. image 32x32, name 80x14, status 60x12 with defaults: width 2+32+4+80+2 = 120,
            // height max(32, 14+12+0) + 2 + 2 = 36.
            int width = this.imageLeftInset + imageSize.width + this.imageRightInset + Math.max(nameSize.width, statusSize.width) + this.textRightInset;
            int height = Math.max(imageSize.height, nameSize.height + statusSize.height + this.textGap) + this.topInset + this.bottomInset;
            return new Dimension(width, height);
        }
        return this.emptySize;
    }

    @Override
    public Dimension minimumLayoutSize(Container container) {
        return this.emptySize;
    }

    @Override
    public void layoutContainer(Container container) {
        // Layout runs under the AWT tree lock so the children cannot change while being placed.
        synchronized (container.getTreeLock()) {
            Dimension dimension = container.getSize();
            int count = container.getComponentCount();
            Insets insets = container.getInsets();
            // The usable size excludes the container's insets, but positions below are measured
            // from its origin.
            int width = dimension.width - (insets.left + insets.right);
            int height = dimension.height - (insets.top + insets.bottom);
            if (count == 3) {
                Component imageComponent = container.getComponent(0);
                Component nameComponent = container.getComponent(1);
                Component statusComponent = container.getComponent(2);
                // The image keeps its preferred size and is centred in the usable height; top and
                // bottom insets only affect the preferred height.
                imageComponent.setBounds(this.imageLeftInset, (height - imageComponent.getPreferredSize().height) / 2, imageComponent.getPreferredSize().width, imageComponent.getPreferredSize().height);
                // Name, gap and status are centred as a block: with height 36, name 14 and status
                // 12 the block starts at y = (36 - 26) / 2 = 5.
                int textY = (height - (nameComponent.getPreferredSize().height + this.textGap + statusComponent.getPreferredSize().height)) / 2;
                // Text starts after the image and its right inset: 2 + 32 + 4 = 38 in the example
                // above.
                int textX = imageComponent.getX() + imageComponent.getWidth() + this.imageRightInset;
                // Both labels stretch to the right edge less textRightInset: 120 - 38 - 2 = 80
                // wide in the example.
                nameComponent.setBounds(textX, textY, width - textX - this.textRightInset, nameComponent.getPreferredSize().height);
                statusComponent.setBounds(textX, textY + nameComponent.getPreferredSize().height + this.textGap, width - textX - this.textRightInset, statusComponent.getPreferredSize().height);
            }
        }
    }

    @Override
    public void addLayoutComponent(Component component, Object object) {
    }

    @Override
    public Dimension maximumLayoutSize(Container container) {
        // No maximum is imposed.
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public float getLayoutAlignmentX(Container container) {
        return 0.5f;
    }

    @Override
    public float getLayoutAlignmentY(Container container) {
        return 0.5f;
    }

    @Override
    public void invalidateLayout(Container container) {
    }
}
