/*
 * Draws a user's avatar icon, or the skin default when none is set, centred in a fixed 60 by 48
 * area inside a padded border, with an optional hover border and highlight image. When no avatar
 * icon is set, a centred, wrapping message label framed by spacers can show instead, but
 * paintChildren paints it only after setShowChildren(true). Hover handling is wired at
 * construction: the panel and each child get this panel as mouse listener, so entering any of them
 * switches the border.
 */
package qnext.gui.contacts;

import com.zalrelix.skin.FrameLabel;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceToolBox;
import com.zalrelix.skin.Skin;
import com.zalrelix.utility.GIFIcon;
import com.zalrelix.utility.ImageTools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class AvatarPanel extends JPanel implements MouseListener {
  public static final int PADDING = 2;
  private ImageIcon defaultAvatar = null;
  private Icon avatarIcon = null;
  protected String placeholder = "";
  private boolean showChildren = false;
  private InstanceLabel messageLabel;
  private JLabel topSpacer = new JLabel();
  private JLabel leftSpacer = new JLabel();
  private JLabel rightSpacer = new JLabel();
  private boolean suppressPaint = false;
  private Component observer;
  private Skin skin;

  private boolean hovered = false;
  private Border normalBorder;
  private Border hoverBorder;

  private ImageIcon hoverImage = null;

  public AvatarPanel(Component observer, Skin skin, int padding, boolean hover) {
    this.observer = observer;
    this.skin = skin;
    defaultAvatar = Skin.findImage("Image.Friends.Account.Avatar");
    setOpaque(false);
    // Example: padding 2 gives a preferred size of 64 by 52, which is the 60 by 48 image area plus
    // the border on each side.
    setPreferredSize(new Dimension(60 + padding + padding, 48 + padding + padding));
    Color borderColor = skin.resolveColor("MLD.AVATAR.SELECTION.BORDER.COLOR", skin.getFocusColor());
    // Same colour as the skin's selection border but at alpha 128, so the hover frame is half
    // transparent.
    Color hiliteBorderColor = new Color(borderColor.getRed(), borderColor.getGreen(), borderColor.getBlue(), 128);
    normalBorder = BorderFactory.createEmptyBorder(padding, padding, padding, padding);
    // Both borders have the same insets, so swapping them on hover does not shift the content.
    hoverBorder = BorderFactory.createMatteBorder(padding, padding, padding, padding, hiliteBorderColor);
    setBorder(normalBorder);
    messageLabel = skin.utility.createTemplateLabel();
    messageLabel.setText(skin.findStringTableEntry("contact.avatar.msg"));
    ((FrameLabel) messageLabel.getFrameComponent()).setJustification(Skin.JUSTIFY_CENTER);
    ((FrameLabel) messageLabel.getFrameComponent()).setWrap(true);
    setLayout(new BorderLayout());
    add(messageLabel, BorderLayout.CENTER);
    topSpacer.setPreferredSize(new Dimension(1, 6));
    topSpacer.setOpaque(false);
    add(topSpacer, BorderLayout.NORTH);
    leftSpacer.setPreferredSize(new Dimension(5, 1));
    leftSpacer.setOpaque(false);
    add(leftSpacer, BorderLayout.WEST);
    rightSpacer.setPreferredSize(new Dimension(5, 1));
    rightSpacer.setOpaque(false);
    add(rightSpacer, BorderLayout.EAST);

    if (hover) {
      hoverImage = Skin.findImage("Image.Friends.Contact.Avatar.Hilight");
      addMouseListener(this);
      // Mouse events over a child go to the child, not the panel, so each child needs the listener
      // for the hover border to follow the pointer.
      messageLabel.addMouseListener(this);
      topSpacer.addMouseListener(this);
      leftSpacer.addMouseListener(this);
      rightSpacer.addMouseListener(this);
    }
  }

  /**
   * Attaches one listener to the panel and all four children, for the same reason the hover
   * listener is attached to each.
   */
  protected void addMouseListenerToAll(MouseListener listener) {
    addMouseListener(listener);
    messageLabel.addMouseListener(listener);
    topSpacer.addMouseListener(listener);
    leftSpacer.addMouseListener(listener);
    rightSpacer.addMouseListener(listener);
  }

  public void mouseReleased(MouseEvent me) {}

  public void mousePressed(MouseEvent me) {}

  public void mouseClicked(MouseEvent me) {}

  public void mouseEntered(MouseEvent me) {
    hovered = true;
    setBorder(hoverBorder);
  }

  public void mouseExited(MouseEvent me) {
    hovered = false;
    setBorder(normalBorder);
  }

  protected void applyLabelStyle(InstanceLabel label) {
    messageLabel.setForeground(label.getForeground());
    messageLabel.getFrameComponent().setFont(label.getFont());
  }

  public Icon getAvatarIcon() {
    return avatarIcon;
  }

  public void setAvatarIcon(Icon avatarIcon) {
    this.avatarIcon = avatarIcon;
    // The message and the spacers are visible only while no avatar icon is set.
    messageLabel.setVisible(avatarIcon == null);
    topSpacer.setVisible(avatarIcon == null);
    leftSpacer.setVisible(avatarIcon == null);
    rightSpacer.setVisible(avatarIcon == null);
  }

  public JToolTip createToolTip() {
    return InstanceToolBox.setToolTip(skin, InstanceToolBox.createToolTip(this));
  }

  public void setShowChildren(boolean show) {
    showChildren = show;
  }

  protected void setSuppressPaint(boolean b) {
    suppressPaint = b;
  }

  public void paintChildren(Graphics g) {
    if (suppressPaint)
      return;
    // Children are painted only when enabled through setShowChildren and no avatar is set; the
    // icon itself is painted by paintComponent.
    if ((!showChildren) || (avatarIcon != null))
      return;
    super.paintChildren(g);
  }

  protected void paintComponent(Graphics g) {
    if (suppressPaint)
      return;
    Icon ii = avatarIcon != null ? avatarIcon : defaultAvatar;
    int x, y;
    int gwidth = ii.getIconWidth();
    int gheight = ii.getIconHeight();
    // Only GIFIcon images are resized to fit the 60 by 48 box; other icons keep their own size.
    if ((ii instanceof GIFIcon)) {
      Dimension dim = ImageTools.calculateImageBestFit(gwidth, gheight, 60, 48);
      gwidth = dim.width;
      gheight = dim.height;
    }
    Rectangle b = getBounds();
    // Example: bounds of 64 by 52 and a 40 by 40 icon give x = 2 + 10 = 12 and y = 2 + 4 = 6, so
    // the icon is centred in the box, and the box is centred in the panel.
    x = (b.width - 60) / 2;
    y = (b.height - 48) / 2;
    x += (60 - gwidth) / 2;
    y += (48 - gheight) / 2;
    if ((ii instanceof GIFIcon)) {
      GIFIcon gif = (GIFIcon) ii;
      if (observer != null) {
        // With an observer set, the point is converted into the observer's coordinates and passed
        // with the size to the GIF's paint call; otherwise the panel's own coordinates are used.
        Point pt = SwingUtilities.convertPoint(this, x, y, observer);
        gif.paintIcon(this, g, x, y, observer, pt.x, pt.y, gwidth, gheight);
      }
      else
        gif.paintIcon(this, g, x, y, this, x, y, gwidth, gheight);
    }
    else
      ii.paintIcon(this, g, x, y);

    // The highlight is drawn at a fixed offset of 2,2 at its own size, whatever the padding is.
    if (hovered && hoverImage != null) {
      // hover highlight over the avatar
      g.drawImage(hoverImage.getImage(), 2, 2, null);
    }
  }
}
