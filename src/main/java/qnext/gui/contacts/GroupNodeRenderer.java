/*
 * Renders a group row of the contact tree: a banner background, an expanded, collapsed or empty
 * icon, and a label built from the group name and member count. configureFor fills the shared
 * component for one node, including selection and drag-and-drop highlighting taken from the tree's
 * drop target. handleClick toggles expansion on left presses, and wrapComponent embeds another
 * component beside the group's icon. Icons come from the handler's groupHandler when present;
 * text, colours and images come from the skin.
 */
package qnext.gui.contacts;

import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import qnext.client.user.PeerNode;

public class GroupNodeRenderer extends SkinnedPanel {
  private Icon expandedIcon = null;
  private Icon collapsedIcon = null;
  private Icon emptyIcon = null;
  private ContactTreeHandler parent;
  private JLabel label = new JLabel();
  private JLabel iconLabel = new JLabel();
  private ImageIcon background;
  private InstanceLabel normalTemplate;
  private InstanceLabel disabledTemplate;
  private Color dragBannerColor;
  private Color dragNodeColor;
  private String generalName;
  private ImageIcon largeFolderIcon;

  public GroupNodeRenderer(ContactTreeHandler parent) {
    this.parent = parent;
    setSkin(parent.getServer().skin);
    normalTemplate = parent.getServer().skin.utility.createTemplateLabel("MAIN.friends.template.group");
    disabledTemplate = parent.getServer().skin.utility.createTemplateLabel("MAIN.friends.template.group.disabled");
    // Without a groupHandler the three icons stay null until their setters are called.
    if (parent.groupHandler != null) {
      expandedIcon = parent.groupHandler.expandedIcon;
      collapsedIcon = parent.groupHandler.collapsedIcon;
      emptyIcon = parent.groupHandler.emptyIcon;
    }
    dragBannerColor = parent.getServer().skin.resolveColor("MLD.CONTACT.DRAG.BANNER.COLOR", new Color(0xddf6e8));
    dragNodeColor = parent.getServer().skin.resolveColor("MLD.CONTACT.DRAG.NODE.COLOR", new Color(0xedfdf3));
    generalName = parent.getServer().skin.findStringTableEntry("contacts.general");
    label.setForeground(normalTemplate.getForeground());
    label.setFont(normalTemplate.getFont());
    label.setOpaque(false);
    label.setIconTextGap(1);
    label.setIcon(Skin.findImage("Image.Friends.Folder"));
    iconLabel.setFont(normalTemplate.getFont());
    iconLabel.setForeground(normalTemplate.getForeground());
    iconLabel.setOpaque(false);
    largeFolderIcon = Skin.findImage("Image.Friends.Folder.Large");
    background = Skin.findImage("Image.Friends.Group.Banner");
    setBorder(parent.getBorder(false));
    setLayout(new BorderLayout());
    setOpaque(false);
    // spacer reserving the indent and the banner height

    JPanel temp = new JPanel();
    temp.setOpaque(false);
    // The spacer's height follows the banner image, so each group row is at least as tall as the
    // banner; with no banner it is one pixel.
    temp.setPreferredSize(new Dimension(23, background != null ? background.getIconHeight() : 1));

    JPanel panel = new JPanel();
    panel.setOpaque(false);
    panel.setLayout(new BorderLayout());
    panel.add(temp, BorderLayout.WEST);
    panel.add(iconLabel, BorderLayout.CENTER);

    add(panel, BorderLayout.WEST);
    add(label, BorderLayout.CENTER);
  }

  public Dimension getPreferredSize() {
    // The handler adjusts the size to the tree's width, so the row and its banner span the tree.
    return parent.fitToTreeWidth(super.getPreferredSize());
  }

  protected void setExpandedIcon(Icon ii) {
    expandedIcon = ii;
  }

  protected void setCollapsedIcon(Icon ii) {
    collapsedIcon = ii;
  }

  protected void setEmptyIcon(Icon ii) {
    emptyIcon = ii;
  }

  protected boolean handleClick(TreePath treePath, MouseEvent me, boolean pressed) {
    DefaultMutableTreeNode node = (DefaultMutableTreeNode) treePath.getLastPathComponent();
    // Empty groups cannot be toggled, so the click is left to other handling.
    if (node.getChildCount() == 0)
      return false;
    // A left release is consumed and does nothing more. A left press toggles expansion, unless
    // Shift is held.
    if (ContactTree.isLeftClick(me)) {
      if (pressed) {
        if (me.isShiftDown())
          return false;
        // Example: a left press on an expanded group collapses it; the release that follows is
        // consumed without toggling again.
        if (parent.getContactTree().isCollapsed(treePath))
          parent.getContactTree().expandPath(treePath);
        else
          parent.getContactTree().collapsePath(treePath);
      }
      return true;
    }
    return false;
  }

  /**
   * The label is detached and replaced by a panel holding its icon beside the given component. The
   * component takes the label's font and colour. The expanded flag chooses the expanded or
   * collapsed icon.
   */
  protected Component wrapComponent(Object value, boolean expanded, Component component) {
    installClickStopper(parent.getContactTree(), true);
    configureFor((DefaultMutableTreeNode) value, false, expanded, false);
    // Here parent is the label's container; it shadows the handler field of the same name.
    Container parent = label.getParent();
    parent.remove(label);
    JPanel panel = new JPanel();
    panel.setOpaque(false);
    panel.setLayout(new BorderLayout());
    panel.add(new JLabel(label.getIcon()), BorderLayout.WEST);
    panel.add(component, BorderLayout.CENTER);
    parent.add(panel, BorderLayout.CENTER);
    component.setFont(label.getFont());
    component.setForeground(label.getForeground());
    return this;
  }

  private String nodeText(DefaultMutableTreeNode node) {
    String text = node.toString();
    if ((node.getUserObject() instanceof PeerNode)) {
      PeerNode nd = (PeerNode) node.getUserObject();
      if ((nd.getAttributes() & PeerNode.EIM_MARKED_AS_ROOT) != 0)
        text = parent.getServer().skin.findStringTableEntry("group.node.root");
      // A group that has a parent inside the Qnext protocol and is named exactly "General" shows
      // the skin's localized name.
      if ((nd.getParent() != null) && (nd.getContainer().isQnextProtocol()) && (text.equals("General"))) {
        text = generalName;
      }
    }
    return text;
  }

  private String tooltipFor(DefaultMutableTreeNode node, String text) {
    Object object = node.getUserObject();
    Skin skin = parent.getServer().skin;
    // PeerNode groups and other label nodes use different tooltip templates; both get %1 as the
    // shown name and %2 as the child count.
    String tooltip = skin.findStringTableEntry(((object instanceof PeerNode)) ? "group.node.tooltip" : "group.node.label.tooltip");
    tooltip = Toolbox.replaceAll(tooltip, "%1", text);
    tooltip = Toolbox.replaceAll(tooltip, "%2", Integer.toString(node.getChildCount()));
    // As a side effect, the tree's tooltip icon becomes the large folder image for this row.
    parent.getContactTree().setTooltipIcon(largeFolderIcon);
    return tooltip;
  }

  /**
   * expanded chooses between the expanded and collapsed icons. Opacity follows sel, so the
   * selection background shows only when selected.
   */
  protected Component configureFor(DefaultMutableTreeNode node, boolean sel, boolean expanded, boolean hasFocus) {
    setOpaque(sel);
    setBackground(parent.getContactTree().getSelectionBackground());
    setBorder(parent.getBorder(hasFocus));
    String labelText = nodeText(node);
    setToolTipText(tooltipFor(node, labelText));
    String text=parent.getServer().skin.findStringTableEntry("contact.group.format");
    text=Toolbox.replaceAll(text,"%1",labelText);
    // Example: if the template were "%1 (%2)", a group "Work" with 3 children would read "Work
    // (3)".
    text=Toolbox.replaceAll(text,"%2",Integer.toString(node.getChildCount()));
    label.setText(text);
    // Empty groups use the disabled colour and the empty icon whatever the expanded flag says.
    if (node.getChildCount() == 0) {
      label.setForeground(disabledTemplate.getForeground());
      iconLabel.setIcon(emptyIcon);
    }
    else {
      label.setForeground(normalTemplate.getForeground());
      iconLabel.setIcon(expanded ? expandedIcon : collapsedIcon);
    }
    DefaultMutableTreeNode tn = parent.getContactTree().getContactDropTarget().getDropTargetNode();
    // The drop target itself gets the banner colour, and any row beneath it gets the lighter node
    // colour; selected rows keep the selection background. With no drop target, both tests fail.
    if (tn == node) {
      if (!sel) {
        setOpaque(true);
        setBackground(dragBannerColor);
      }
    }
    else if ((node.isNodeAncestor(tn)) && (!sel)) {
      setOpaque(true);
      setBackground(dragNodeColor);
    }
    return this;
  }

  protected void paintRowBackground(Graphics g, int row, Rectangle bounds, Rectangle rowBounds) {
    // The rollover focus is painted first, so the banner image drawn next lies over it, stretched
    // to the given width and the row's full height.
    if (parent.getContactTree().getContainerFocusedItem() == row)
      parent.getServer().skin.paintRolloverFocus(g, bounds.x, rowBounds.y, bounds.width, rowBounds.height);
    if (background != null)
      g.drawImage(background.getImage(), bounds.x, rowBounds.y, bounds.width, rowBounds.height, null);
  }
}
