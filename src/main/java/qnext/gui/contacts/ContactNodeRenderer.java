/*
 * Renders one row of the contacts tree as a panel with a left spacer, an icon label, a text label
 * and a right spacer, for rows whose node holds either a PeerNodeEntry or a Zone. configureForNode
 * reads the node's user object and fills the icon, text, tooltip, indent and background, then
 * returns this panel. getPreferredSize and paintRowBackground give the row a fixed height and a
 * banner background. The text templates stay null until loadStringTable runs, and the constructor
 * calls it only when parent.isDisposed() is true. The tooltip and message builders depend on those
 * templates.
 */
package qnext.gui.contacts;

import com.zalrelix.skin.FrameLabel;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceTree;
import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.server.CloseSettings;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerNodeEntry;
import qnext.client.user.Zone;

public class ContactNodeRenderer extends SkinnedPanel
{
  /**
   * The steps run in a fixed order: the border set at 51 must exist before 71 reads its insets,
   * and the template label's font sets both the text style and the row height.
   */
  public ContactNodeRenderer(ContactTreeHandler parent)
  {
    iconLabel = new JLabel();
    externalDescription = null;
    externalNoneText = null;
    zoneDescription = null;
    zoneNoneText = null;
    rowHeight = 20;
    tree = null;
    iconSpacer = new JPanel();
    zoneMessages = new String[5];
    preferredSize = new Dimension();
    this.parent = parent;
    setSkin(parent.getServer().skin);
    tree = parent.getContactTree();
    settings = parent.getServer().getAccountManager().getCurrentEntry().settings;
    InstanceLabel templateLabel = parent.getServer().skin.utility.createTemplateLabel("MAIN.friends.template.external.node");
    setBorder(parent.getBorder(false));
    JPanel contentPanel = new JPanel(new BorderLayout());
    contentPanel.setOpaque(false);
    iconLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
    textLabel = parent.getServer().skin.utility.createTemplateLabel();
    ((FrameLabel)textLabel.getFrameComponent()).setWrap(false);
    textLabel.setBorder(BorderFactory.createEmptyBorder(3, 1, 1, 1));
    textLabel.setForeground(templateLabel.getForeground());
    textLabel.setFont(templateLabel.getFont());
    textLabel.setOpaque(false);
    textLabel.setJustification(Skin.JUSTIFY_LEFT);
    contentPanel.add(iconLabel, "West");
    contentPanel.add(textLabel, "Center");
    nodeIcon = Skin.findImage("Image.Friends.Node.External");
    background = Skin.findImage("Image.Friends.External.Banner");
    dragColor = parent.getServer().skin.resolveColor("MLD.CONTACT.DRAG.NODE.COLOR", new Color(237, 253, 243));
    FontMetrics fontMetrics = templateLabel.getFontMetrics(templateLabel.getFont());
    // The row height is the font line height plus 4 plus ROW_PADDING-sized padding, raised to the
    // banner height and then increased by the border. For example, ascent 12 and descent 3 give
    // 21; a 24 px banner raises it to 24; top and bottom insets of 2 each make it 28.
    rowHeight = (fontMetrics.getAscent() + fontMetrics.getDescent() + 4) + 2;
    if (background != null)
      rowHeight = Math.max(rowHeight, background.getIconHeight());
    rowHeight += getBorder().getBorderInsets(this).top + getBorder().getBorderInsets(this).bottom;
    setLayout(new BorderLayout());
    setOpaque(false);
    ImageIcon emptyIcon = Skin.findImage("Protocol.State.Empty");
    emptySpacerSize = new Dimension(14, 1);
    // This is the indent for entry rows: 34 + the empty-state icon width + 1 + 10, so a 16 px icon
    // gives 61. Zone rows use the 14 px emptySpacerSize instead.
    iconSpacerSize = new Dimension(34 + emptyIcon.getIconWidth() + 1 + 10, 1);
    iconSpacer.setOpaque(false);
    iconSpacer.setPreferredSize(iconSpacerSize);
    JPanel rightSpacerPanel = new JPanel();
    rightSpacerPanel.setOpaque(false);
    rightSpacerPanel.setPreferredSize(new Dimension(8, 1));
    add(iconSpacer, "West");
    add(contentPanel, "Center");
    add(rightSpacerPanel, "East");
    if (parent.isDisposed())
      loadStringTable();
  }

  protected int getRowHeight()
  {
    return rowHeight;
  }

  @Override
  public Dimension getPreferredSize()
  {
    // The height is always rowHeight, and the width comes from parent.fitToTreeWidth. The tree's
    // own left and right border insets are then subtracted so the row does not overrun the tree's
    // border.
    preferredSize.height = rowHeight;
    Dimension result = parent.fitToTreeWidth(tree, preferredSize);
    if (tree.getBorder() != null)
    {
      Insets borderInsets = tree.getBorder().getBorderInsets(tree);
      result.width -= borderInsets.left + borderInsets.right;
    }
    return result;
  }

  /**
   * Fills every text template used for tooltips and row text. Until this runs, the template fields
   * are null.
   */
  protected void loadStringTable()
  {
    Skin skin = parent.getServer().skin;
    externalDescription = skin.findStringTableEntry("external.node.description");
    externalNoneText = skin.findStringTableEntry("external.node.description.none");
    zoneDescription = skin.findStringTableEntry("zone.node.description");
    zoneNoneText = skin.findStringTableEntry("zone.node.description.none");
    zoneMessages[0] = skin.findStringTableEntry("zone.msg.0");
    zoneMessages[1] = skin.findStringTableEntry("zone.msg.1");
    zoneMessages[2] = skin.findStringTableEntry("zone.msg.2");
    zoneMessages[3] = skin.findStringTableEntry("zone.msg.3");
    zoneMessages[4] = skin.findStringTableEntry("zone.msg.x");
    zoneNoneMessage = skin.findStringTableEntry("zone.node.none");
  }

  /**
   * A zone with a non-empty description uses the template that has %3 for that description.
   * Otherwise it uses the "none" template, which fills only %1 (the zone name) and %2 (the client
   * list).
   */
  protected String buildZoneTooltip(Zone zone)
  {
    String formattedText;
    if (zone.getInfo().getDescription().length() > 0)
    {
      formattedText = Toolbox.replaceAll(Toolbox.replaceAll(Toolbox.replaceAll(zoneDescription, "%1", zone.getName()), "%2", joinClientNames(zone)), "%3", zone.getInfo().getDescription());
    }
    else
    {
      formattedText = Toolbox.replaceAll(Toolbox.replaceAll(zoneNoneText, "%1", zone.getName()), "%2", joinClientNames(zone));
    }
    return formattedText;
  }

  protected String buildExternalTooltip(PeerNodeEntry node)
  {
    // When the node's hash is non-empty, the description template is chosen; otherwise the "none"
    // template is used. In both cases %1, %2 and %3 take the label, hash and tooltip. Setting the
    // tree's tooltip icon is a side effect of building the text.
    String formattedText = Toolbox.replaceAll(Toolbox.replaceAll(Toolbox.replaceAll(node.getHash().length() > 0 ? externalDescription : externalNoneText, "%1", node.getLabel()), "%2", node.getHash()), "%3", node.getTooltip());
    parent.getContactTree().setTooltipIcon(node.getIcon());
    return formattedText;
  }

  private void updateExternalTooltip(PeerNodeEntry node)
  {
    setToolTipText(buildExternalTooltip(node));
  }

  private void updateZoneTooltip(Zone zone)
  {
    setToolTipText(buildZoneTooltip(zone));
  }

  /**
   * Joins the client names with ", ", so clients "A" and "B" give "A, B". A zone with no clients
   * yields zoneNoneMessage.
   */
  private String joinClientNames(Zone zone)
  {
    PeerNodeClient[] clients = zone.getClients();
    if (clients.length == 0)
      return zoneNoneMessage;
    String result = "";
    for (int i = 0; i < clients.length; i++)
    {
      if (i > 0)
        result += ", ";
      result += clients[i].getName();
    }
    return result;
  }

  /**
   * Picks the template by client count, capped at 4. Counts 0 to 3 use zone.msg.0 to zone.msg.3,
   * and four or more use zone.msg.x. %2 to %4 take up to the first three client names and %5 takes
   * the count. For six clients the result uses zone.msg.x, the first three names and "6".
   */
  private String buildZoneMessage(Zone zone)
  {
    PeerNodeClient[] clients = zone.getClients();
    int messageIndex = (clients.length < 4 ? clients.length : 4);
    String message = Toolbox.replaceAll(zoneMessages[messageIndex], "%1", zone.getName());
    if (clients.length > 0)
    {
      message = Toolbox.replaceAll(message, "%2", clients[0].getName());
      if (clients.length > 1)
      {
        message = Toolbox.replaceAll(message, "%3", clients[1].getName());
        if (clients.length > 2)
          message = Toolbox.replaceAll(message, "%4", clients[2].getName());
      }
    }
    return Toolbox.replaceAll(message, "%5", Integer.toString(clients.length));
  }

  /**
   * Sets the panel up as an unselected, unfocused row, then moves the given component into the
   * text label's slot. The component takes the label's font and colour so it looks like the row it
   * replaces.
   */
  protected Component wrapRendererComponent(JTree tree, Object value, boolean selected, Component rendererComponent)
  {
    installClickStopper(parent.getContactTree(), true);
    configureForNode(tree, (DefaultMutableTreeNode) value, false, false);
    Container textContainer = textLabel.getParent();
    textContainer.remove(textLabel);
    textContainer.add(rendererComponent, "Center");
    rendererComponent.setFont(textLabel.getFont());
    rendererComponent.setForeground(textLabel.getForeground());
    return this;
  }

  /**
   * The panel is opaque, showing the selection background, only when selected. The border changes
   * with focus.
   */
  protected Component configureForNode(JTree tree, DefaultMutableTreeNode node, boolean selected, boolean hasFocus)
  {
    this.tree = tree;
    setOpaque(selected);
    setBackground(parent.getContactTree().getSelectionBackground());
    setBorder(parent.getBorder(hasFocus));
    Object entryObject = node.getUserObject();
    if (entryObject instanceof PeerNodeEntry)
    {
      PeerNodeEntry entry = (PeerNodeEntry) entryObject;
      updateExternalTooltip(entry);
      iconLabel.setIcon(nodeIcon);
      // A positive state is shown after the label, so state 3 gives " [3]". Zero or a negative
      // state adds nothing.
      String state = entry.getState() > 0 ? " [" + entry.getState() + "]" : "";
      textLabel.setText(entry.getLabel() + state);
      iconSpacer.setPreferredSize(iconSpacerSize);
      // Highlight unselected entries below the current drop target
      if (parent.getContactTree().getContactDropTarget().getDropTargetNode() == node.getParent().getParent() && !selected)
      {
        setOpaque(true);
        setBackground(dragColor);
      }
    }
    else if (entryObject instanceof Zone)
    {
      Zone zone = (Zone) entryObject;
      updateZoneTooltip(zone);
      ImageIcon zoneIcon = null;
      // Any exception while looking up the zone's service icon is dropped, so the row falls back
      // to nodeIcon below.
      try
      {
        zoneIcon = (ImageIcon)zone.getMainService(parent.getServer(), true).getPeerService().getContactIcon();
      }
      catch (Exception e)
      {
      }
      if (zoneIcon == null)
      {
        zoneIcon = nodeIcon;
      }
      iconLabel.setIcon(zoneIcon);
      textLabel.setText(buildZoneMessage(zone));
      // Zone rows use the narrow spacer, so they sit to the left of entry rows.
      iconSpacer.setPreferredSize(emptySpacerSize);
    }
    return this;
  }

  protected void paintRowBackground(JTree tree, Graphics g, DefaultMutableTreeNode value, Rectangle rowBounds, Rectangle bounds, int row)
  {
    // The tree must be an InstanceTree, or the cast throws ClassCastException. The rollover focus
    // is painted before the banner, so the banner image is drawn over it. Horizontal extent comes
    // from rowBounds and vertical extent from bounds.
    if (((InstanceTree)tree).getContainerFocusedItem() == row)
      parent.getServer().skin.paintRolloverFocus(g, rowBounds.x, bounds.y, rowBounds.width, bounds.height);
    if (background != null)
      g.drawImage(background.getImage(), rowBounds.x, bounds.y, rowBounds.width, bounds.height, null);
  }

  private static final boolean ROLLOVER_ENABLED = true;
  private static final int ROW_PADDING = 2;
  /**
   * Provides the server, skin, contact tree and borders that every method reads.
   */
  private ContactTreeHandler parent;
  private JLabel iconLabel;
  private InstanceLabel textLabel;
  private String externalDescription;
  private String externalNoneText;
  private String zoneDescription;
  private String zoneNoneText;
  private ImageIcon background;
  private int rowHeight;
  private ImageIcon nodeIcon;
  private JTree tree;
  /**
   * Left indent panel whose preferred width is switched between iconSpacerSize and emptySpacerSize
   * per row.
   */
  private JPanel iconSpacer;
  private Dimension iconSpacerSize;
  private Dimension emptySpacerSize;
  private Color dragColor;
  /**
   * Five templates indexed by client count; the last one serves four or more clients.
   */
  private String[] zoneMessages;
  private String zoneNoneMessage;
  /**
   * A single Dimension reused by every getPreferredSize call; only its height is set there.
   */
  private Dimension preferredSize;
  private CloseSettings settings;
}
