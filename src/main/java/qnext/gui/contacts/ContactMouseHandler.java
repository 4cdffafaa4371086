/*
 * Forwards mouse presses and releases over tree rows to the cell renderer's dispatchMouseEvent and
 * consumes them when the renderer handles them. A handled press also marks the matching release as
 * consumed, so the tree never acts on half a click.
 */
package qnext.gui.contacts;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.tree.TreePath;

public class ContactMouseHandler extends MouseAdapter
{
  private ContactTree tree = null;
  private boolean pressConsumed = false;

  public ContactMouseHandler(ContactTree contactTree)
  {
    this.tree = contactTree;
  }

  private boolean dispatchToRenderer(TreePath path, MouseEvent event, boolean pressed)
  {
    return ((ContactTreeCellRenderer)(this.tree.getCellRenderer())).renderer.dispatchMouseEvent(path, event, pressed);
  }

  @Override
  public void mousePressed(MouseEvent event)
  {
    // Reset on each press, so only the most recent press decides the release.
    this.pressConsumed = false;
    if (event.isConsumed())
      return;
    TreePath path = this.tree.getPathForLocation(event.getX(), event.getY());
    if ((path != null) && (dispatchToRenderer(path, event, true)))
    {
      this.pressConsumed = true;
      event.consume();
    }
  }

  @Override
  public void mouseReleased(MouseEvent event)
  {
    // The release of a handled press is consumed here before the release is looked at.
    if (this.pressConsumed)
      event.consume();
    if (event.isConsumed())
      return;
    // The row check comes first, so the renderer is never handed a null path.
    if ((this.tree.getRowForLocation(event.getX(), event.getY()) != -1) && (dispatchToRenderer(this.tree.getPathForLocation(event.getX(), event.getY()), event, false)))
      event.consume();
  }
}
