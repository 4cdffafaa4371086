/*
 * Right-aligned badge that shows a tree node's child count next to an open or closed node icon.
 * updateBadge fills it from a tree node and its expansion state. isOverIconArea tests whether a
 * point lies in the bottom-right area where the icon sits.
 */
package qnext.gui.contacts;

import com.zalrelix.skin.Skin;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.user.PeerNodeClient;

public class ChildCountBadge extends JPanel {
  public static final int BADGE_WIDTH = 30;
  private JLabel countLabel = new JLabel("3");
  private JLabel iconLabel = new JLabel();
  private ImageIcon openIcon = null;
  private ImageIcon closedIcon = null;

  public ChildCountBadge() {
    setOpaque(false);
    setLayout(new FlowLayout(FlowLayout.RIGHT, 2, 0));
    setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    openIcon = Skin.findImage("Image.Friends.Node.Open");
    closedIcon = Skin.findImage("Image.Friends.Node.Close");
    add(countLabel);
    add(iconLabel);
    iconLabel.setIcon(openIcon);
    // The width is fixed at BADGE_WIDTH; the height is the layout's preferred height with the
    // initial text and the open icon.
    setPreferredSize(new Dimension(BADGE_WIDTH, getPreferredSize().height));
  }

  public void setFont(Font font) {
    super.setFont(font);
    // The null check covers calls made while the JPanel constructor runs, before countLabel is
    // assigned.
    if (countLabel != null)
      countLabel.setFont(font);
  }

  public void setForeground(Color color) {
    super.setForeground(color);
    if (countLabel != null)
      countLabel.setForeground(color);
  }

  protected boolean isOverIconArea(Rectangle bounds, int x, int y) {
    int hitWidth = 2 + openIcon.getIconWidth();
    int hitHeight = 2 + openIcon.getIconHeight();
    Rectangle hitArea = new Rectangle(bounds.width - hitWidth,
                                        bounds.height - hitHeight,
                                        hitWidth, hitHeight);
    // Example: bounds of 30 by 20 with a 9 by 9 icon give an 11 by 11 area at 19,9, which grows by
    // 2 on each side to 15 by 15 at 17,7.
    hitArea.grow(2, 2);
    return hitArea.contains(x, y);
  }

  protected void updateBadge(ContactTreeHandler handler, DefaultMutableTreeNode node, boolean expanded) {
    iconLabel.setIcon(null);
    countLabel.setText("");
    if ((node.getUserObject() instanceof PeerNodeClient)) {
      int childCount = node.getChildCount();
      if (childCount > 0) {
        // Counts above 99 show "*"; others get a leading space, so 5 shows as " 5". Expanded nodes
        // show the closed icon and collapsed ones the open icon. Nodes without children, or not
        // holding a PeerNodeClient, stay blank.
        countLabel.setText(childCount > 99 ? "*" : " " + childCount);
        iconLabel.setIcon(expanded ? closedIcon : openIcon);
      }
    }
  }
}
