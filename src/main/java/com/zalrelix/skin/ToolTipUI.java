/*
 * Paints and sizes ToolTip instances: an optional icon, fitted within 60 by 48 pixels, on the
 * left, then the tip text laid out by a RichLabel. paintTip serves both jobs: it draws when paint
 * is true and otherwise only measures. Measuring without a Graphics needs a frame registered
 * through setFrame. paint draws within the preferred size plus padding.
 */
package com.zalrelix.skin;

import com.zalrelix.skin.label.RichLabel;
import com.zalrelix.utility.GIFIcon;
import com.zalrelix.utility.ImageTools;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.plaf.basic.BasicToolTipUI;

public final class ToolTipUI extends BasicToolTipUI {
    private static final int PADDING_VERTICAL = 3;
    private static final int PADDING_HORIZONTAL = 4;
    private static final int ICON_GAP = 3 * 2;
    private static final int MAX_WIDTH = 320;
    private static final int MAX_ICON_WIDTH = 60;
    private static final int MAX_ICON_HEIGHT = 48;

    /**
     * Gives a Graphics for measuring when none is passed in. Only the first frame handed to
     * setFrame is kept.
     */
    private static JFrame frame = null;

    private RichLabel label = new RichLabel();

    public static void setFrame(JFrame f) {
        if (frame == null) {
            frame = f;
        }
    }

    /**
     * Returns the size the label reports. With g null it borrows the registered frame's Graphics
     * and disposes it afterwards; with no frame or no Graphics it returns 0 by 0. It moves
     * insets.left past the icon and a 6 pixel gap, changing the caller's Insets object, so the
     * text starts right of the icon.
     */
    private Dimension paintTip(Component c, Graphics g, Rectangle clip,
        Insets insets, int just, boolean paint)
    {
        boolean disposeGraphics = g == null;

        if (g == null) {
            if (frame == null) {
                return new Dimension(0, 0);
            }

            g = frame.getGraphics();
            if (g == null) {
                return new Dimension(0, 0);
            }
        }

        ToolTip tip = (ToolTip) c;
        String text = tip.getTipText();

        Icon icon = tip.getIcon();
        if (icon != null) {
            Dimension size =
                    ImageTools.calculateImageBestFit(
                        icon.getIconWidth(), icon.getIconHeight(),
                        MAX_ICON_WIDTH, MAX_ICON_HEIGHT);

            // The icon sits at the top inset when the clip is taller than 5/3 of the icon,
            // otherwise it is centred. Example: with an icon 30 high, a clip of 60 > 50 gives
            // insets.top, and a clip of 45 gives (45 - 30) / 2 = 7.
            int y = (clip.height > (size.height * 5) / 3 ?
                insets.top : (clip.height - size.height) / 2);

            // GIFIcon is given the fitted destination rectangle and its full source area, so it is
            // drawn scaled to the fitted size. When only measuring, nothing is drawn, but the icon
            // still shifts the text.
            if (icon instanceof GIFIcon) {
                GIFIcon animation = (GIFIcon) icon;
                if (paint) {
                    animation.paintIcon(
                        c, g, insets.left, y,
                        insets.left + size.width, y + size.height,
                        0, 0, icon.getIconWidth(), icon.getIconHeight());
                }
            }
            else if (paint) {
                // Image icons are drawn scaled to the fitted size; other icons paint at their own
                // size.
                if (icon instanceof ImageIcon) {
                    Image image = ((ImageIcon) icon).getImage();
                    g.drawImage(image, insets.left, y,
                        size.width, size.height, null);
                }
                else {
                    icon.paintIcon(c, g, insets.left, y);
                }
            }

            insets.left += (ICON_GAP + size.width);
        }

        label.setText((text == null ? "" : text));
        label.setFont(c.getFont());
        label.setColor(c.getForeground());

        just = Skin.adjustJustification(just);

        Dimension size = label.paint(g, clip, insets, just, true, paint,
            0, false, Skin.getHyperlinkColors(), false);

        if (disposeGraphics) {
            g.dispose();
        }

        return size;
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        // Draws within the preferred size, adding 3 pixels top and bottom and 4 left and right to
        // the component insets, matching the padding getPreferredSize adds.
        Dimension size = c.getPreferredSize();

        // Shift contents by the padding added around the tip
        int top = PADDING_VERTICAL;
        int left = PADDING_HORIZONTAL;

        Insets insets = new Insets(
            c.getInsets().top + top, c.getInsets().left + left,
            c.getInsets().bottom + top, c.getInsets().right + left);

        paintTip(c, g, new Rectangle(0, 0, size.width, size.height),
            insets, Skin.JUSTIFY_START, true);
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        // Measures the text within a 320 pixel wide clip without painting. It then adds the icon
        // width and gap, raises the height to the icon's, and adds insets and padding. Example:
        // text of 100 by 14 with a 40 by 40 icon and zero insets gives 100 + 6 + 40 + 8 = 154 wide
        // and 40 + 6 = 46 high.
        Dimension size = paintTip(c, null, new Rectangle(0, 0, MAX_WIDTH, 0),
            c.getInsets(), Skin.JUSTIFY_START, false);

        //add space for the icon
        Icon icon = ((ToolTip) c).getIcon();
        if (icon != null) {
            Dimension iconSize =
                    ImageTools.calculateImageBestFit(
                        icon.getIconWidth(), icon.getIconHeight(),
                        MAX_ICON_WIDTH, MAX_ICON_HEIGHT);

            size.width += ICON_GAP + iconSize.width;
            size.height = Math.max(size.height, iconSize.height);
        }

        // Pad tool tip
        size.width += c.getInsets().left + c.getInsets().right +
            PADDING_HORIZONTAL + PADDING_HORIZONTAL;
        size.height += c.getInsets().top + c.getInsets().bottom +
            PADDING_VERTICAL + PADDING_VERTICAL;

        return size;
    }
}
