/*
 * Panel that shows a contact label with a row of event icons at its east side. populateIcons fills
 * the row from the peer's pending events. updateHover maps a mouse position to one icon slot, and
 * handleClick runs the hovered event's handler. The hover node, slot and event are shared between
 * these methods, and setHover repaints the affected nodes through the tree model's nodeChanged.
 */
package qnext.gui.contacts;

import com.zalrelix.skin.GenericTreeModel;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.Skin;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.user.NodeEvent;
import qnext.client.user.PeerNode;

public class ContactEventPanel extends JPanel
{
  private static final int SLOTS_PER_GROUP = 3;
  private ContactTreeHandler parent = null;
  protected JLabel iconPanel = new JLabel();
  private ImageIcon emptyIcon = null;
  /**
   * A reusable buffer. fillEvents writes into it and returns how many leading entries are valid,
   * so entries past that count are stale.
   */
  private NodeEvent[] slots = new NodeEvent[100];
  /**
   * -1 means that no icon slot is hovered.
   */
  private int hoverIndex = -1;
  private DefaultMutableTreeNode hoverNode = null;
  private NodeEvent hoverEvent = null;

  public ContactEventPanel(ContactTreeHandler handler, InstanceLabel label)
  {
    this.parent = handler;
    this.setOpaque(false);
    this.setLayout(new BorderLayout());
    this.emptyIcon = Skin.findImage("Image.Event.Empty");
    this.iconPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    this.iconPanel.setOpaque(false);
    this.add(label, "Center");
    this.add(this.iconPanel, "East");
  }

  @Override
  public String getToolTipText()
  {
    if (this.hoverEvent == null)
      return null;
    return this.hoverEvent.getMessage();
  }

  protected void reset()
  {
    clearHover();
  }

  protected void clearHover()
  {
    // Calling setHover with the current node and index -1 repaints that node so its highlight goes
    // away; when no node is hovered, only the event is cleared.
    this.hoverEvent = null;
    if (this.hoverNode != null)
      setHover(this.hoverNode, null, -1);
  }

  private void setHover(DefaultMutableTreeNode node, NodeEvent event, int index)
  {
    // Repaints the node only when the hovered slot index or node changes.
    if ((this.hoverIndex == index) && (this.hoverNode == node))
      return;
    DefaultMutableTreeNode oldNode = this.hoverNode;
    this.hoverIndex = index;
    this.hoverNode = node;
    this.hoverEvent = event;
    ((GenericTreeModel)this.parent.getContactTree().getModel()).nodeChanged(node);
    // The previously hovered node is repainted too, so its highlight disappears when the pointer
    // moves to another contact.
    if ((oldNode != null) && (oldNode != node))
      ((GenericTreeModel)this.parent.getContactTree().getModel()).nodeChanged(oldNode);
  }

  protected boolean handleClick(DefaultMutableTreeNode node, MouseEvent mouseEvent)
  {
    // Only a left click over a hovered icon acts: the handler supplies a command for the peer's
    // uid and then performs it. The true result tells the caller that the click was used.
    if ((ContactTree.isLeftClick(mouseEvent)) && (this.hoverEvent != null))
    {
      int uid = ((PeerNode)node.getUserObject()).getUID();
      String command = this.hoverEvent.getHandler().getPerformCommand(uid, this.hoverEvent);
      this.hoverEvent.getHandler().actionPerformed(uid, command);
      return true;
    }
    return false;
  }

  protected void updateHover(DefaultMutableTreeNode node, Rectangle bounds, int offset, int x, int y)
  {
    int count = ((PeerNode)node.getUserObject()).event.fillEvents(this.slots);
    // The icons are right-aligned, and the +3 matches the padding in populateIcons. Example:
    // bounds width 200, icon width 16, 2 events, offset 10 gives a strip width of 35 and a left
    // edge of 200-30-35-10 = 125. x = 150 becomes 25, and 25/16 selects slot 1.
    int iconsWidth = this.emptyIcon.getIconWidth() * count + 3;
    int iconsLeft = bounds.width - 30 - iconsWidth - offset;
    if (this.parent.getServer().getAccountManager().getCurrentEntry().settings.getDisplayMode() == 0)
      iconsLeft -= 64;
    x -= iconsLeft;
    int index = -1;
    // x values down to -2 still pass, and integer division maps them to slot 0. Only the upper
    // half of the icon height counts as a hit, matching the half height used in populateIcons.
    if ((x > -3) && (y > -3))
    {
      index = x / this.emptyIcon.getIconWidth();
      if (y > this.emptyIcon.getIconHeight() / 2)
        index = -1;
    }
    if ((index < 0) || (index >= count))
      index = -1;
    NodeEvent event = null;
    if (index >= 0)
      event = this.slots[index];
    setHover(node, event, index);
  }

  protected int populateIcons(DefaultMutableTreeNode node, PeerNode peer)
  {
    int width = 0;
    int height = 0;
    this.iconPanel.removeAll();
    int count = peer.event.fillEvents(this.slots);
    for (int m = 0; m < count; m++)
    {
      boolean hovered = (this.hoverNode == node) && (this.hoverIndex == m);
      // m%3 gives 0,1,2, and swapping 1 and 2 gives phases 0,2,1. An icon is active while the
      // animation step lies in [phase, phase+3). For example, at step 4 only the slots with phase
      // 2 are lit.
      int phase = m % 3;
      if ((phase == 1) || (phase == 2))
        phase = 3 - phase;
      int active = (peer.event.getAnimationStep() < phase) || (peer.event.getAnimationStep() >= phase + 3) ? 0 : 1;
      ImageIcon icon;
      // A hovered icon always shows its real image, even in an inactive animation phase.
      if ((active == 0) && (!hovered))
        icon = this.emptyIcon;
      else
        icon = (ImageIcon)this.slots[m].getHandler().getTreeNodeImage(peer.getUID(), this.slots[m]);
      this.iconPanel.add(new EventIcon(icon, 2, hovered));
      width += icon.getIconWidth();
      height = Math.max(height, icon.getIconHeight() / 2);
    }
    // The same 3-pixel padding is assumed by the hit test in updateHover.
    this.iconPanel.setPreferredSize(new Dimension(width + 3, height));
    return count;
  }
}
