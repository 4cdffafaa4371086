/*
 * Turns plain Enter and Space on a JTree into synthesized left-button presses on the selected row,
 * after first offering each key to a delegate listener. Enter becomes a two-click press and Space
 * a one-click press marked as a popup trigger, so the tree's mouse handling treats them like a
 * double click or a popup request.
 */
package qnext.gui.contacts;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

public class TreeKeyboardActivator implements KeyListener {
  private KeyListener delegate;
  private JTree tree;

  public TreeKeyboardActivator(JTree tree, KeyListener delegate) {
    this.tree = tree;
    this.delegate = delegate;
  }

  private MouseEvent createMouseEvent(int evType, int clickCount, int x, int y, boolean popup) {
    return new MouseEvent(tree, evType, System.currentTimeMillis(), MouseEvent.BUTTON1_MASK, x, y, clickCount, popup);
  }

  public void keyReleased(KeyEvent ke) {
    if (delegate != null)
      delegate.keyReleased(ke);
  }

  public void keyTyped(KeyEvent ke) {
    if (delegate != null)
      delegate.keyTyped(ke);
  }

  public void keyPressed(KeyEvent ke) {
    if (delegate != null) {
      delegate.keyPressed(ke);
      // A key the delegate consumes is not acted on here.
      if (ke.isConsumed())
        return;
    }
    // getModifiers() == 0 excludes Enter pressed with Shift, Ctrl, Alt or Meta held.
    if ((ke.getKeyChar() == '\n') && (ke.getModifiers() == 0)) {
      // The key is consumed before the selection checks, so it is swallowed even when nothing is
      // selected.
      ke.consume();
      TreePath path = tree.getSelectionPath();
      if (path == null)
        return;
      Rectangle bounds = tree.getPathBounds(path);
      if (bounds == null)
        return;
      // The press lands 8 pixels in from the row's top-left corner, inside its bounds.
      MouseEvent me = createMouseEvent(MouseEvent.MOUSE_PRESSED, 2, bounds.x + 8, bounds.y + 8, false);
      tree.dispatchEvent(me);
    }
    else if ((ke.getKeyChar() == ' ') && (ke.getModifiers() == 0)) {
      ke.consume();
      TreePath path = tree.getSelectionPath();
      if (path == null)
        return;
      Rectangle bounds = tree.getPathBounds(path);
      if (bounds == null)
        return;
      MouseEvent me = createMouseEvent(MouseEvent.MOUSE_PRESSED, 1, bounds.x + 8, bounds.y + 8, true);
      tree.dispatchEvent(me);
    }
  }
}
