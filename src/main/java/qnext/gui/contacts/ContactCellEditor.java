/*
 * Tree cell editor that places the default text editor inside the contact renderers' layout,
 * chosen by the kind of user object on the node. It reports each edit start and end to the tree
 * model, which must implement ContactsListener, so the model can hold back tree events while an
 * edit is open. Losing focus stops the edit, which in turn reports the edit as ended and not
 * cancelled.
 */
package qnext.gui.contacts;

import com.zalrelix.skin.InstanceTree;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellEditor;

import qnext.client.user.EmailPeerNode;
import qnext.client.user.PeerEntry;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerNodeEntry;
import qnext.client.user.SubscriberNode;
import qnext.client.user.Zone;

public final class ContactCellEditor extends DefaultTreeCellEditor
  implements CellEditorListener, FocusListener
{
  private ContactTreeCellRenderer renderer;

  public ContactCellEditor(JTree contactTree, ContactTreeCellRenderer cellRenderer)
  {
    super(contactTree, cellRenderer);
    this.renderer = cellRenderer;
    // Registering itself is what routes stop and cancel notifications to the model's editingEnded.
    addCellEditorListener(this);
  }

  public void editingCanceled(ChangeEvent event)
  {
    ((ContactsListener)this.tree.getModel()).editingEnded(true);
  }

  public void editingStopped(ChangeEvent event)
  {
    ((ContactsListener)this.tree.getModel()).editingEnded(false);
  }

  public void focusGained(FocusEvent event)
  {
  }

  public void focusLost(FocusEvent event)
  {
    // Stopping here fires editingStopped on this listener, so a focus loss ends the edit as
    // accepted rather than cancelled.
    this.tree.stopEditing();
  }

  @Override
  public Component getTreeCellEditorComponent(JTree editedTree, Object value, boolean selected, boolean expanded, boolean leaf, int row)
  {
    // The finally block makes every call notify the model with editingStarted, even after the
    // early return below or an exception while building the component.
    try
    {
      Component component = super.getTreeCellEditorComponent(editedTree, value, selected, expanded, leaf, row);
      // Values that are not DefaultMutableTreeNode get the plain default editor, with no focus
      // listener and no restyling.
      if (!(value instanceof DefaultMutableTreeNode))
      {
        return component;
      }
      // The editing component is reused across edits, so removing before adding keeps exactly one
      // focus registration.
      this.editingComponent.removeFocusListener(this);
      this.editingComponent.addFocusListener(this);
      if ((this.editingComponent instanceof JTextField))
      {
        this.editingComponent.setBackground(editedTree.getBackground());
        ((JTextField)this.editingComponent).setSelectionColor(((InstanceTree)editedTree).getSelectionBackground());
      }
      Object userObject = ((DefaultMutableTreeNode)value).getUserObject();
      // The first matching check wins. SubscriberNode, EmailPeerNode and PeerEntry nodes are
      // always drawn as collapsed, and a user object matching none of the checks keeps the default
      // component.
      if ((userObject instanceof PeerNodeClient))
        component = new ContactTreeCellRenderer2(this.renderer.renderer).replaceRendererComponent((DefaultMutableTreeNode)value, selected, expanded, this.editingComponent);
      else if ((userObject instanceof Zone))
        component = new ContactNodeRenderer(this.renderer.renderer).wrapRendererComponent(editedTree, value, selected, this.editingComponent);
      else if ((userObject instanceof PeerNodeEntry))
        component = new ContactNodeRenderer(this.renderer.renderer).wrapRendererComponent(editedTree, value, selected, this.editingComponent);
      else if ((userObject instanceof SubscriberNode))
        component = new ContactTreeCellRenderer2(this.renderer.renderer).replaceRendererComponent((DefaultMutableTreeNode)value, selected, false, this.editingComponent);
      else if ((userObject instanceof EmailPeerNode))
        component = new ContactTreeCellRenderer2(this.renderer.renderer).replaceRendererComponent((DefaultMutableTreeNode)value, selected, false, this.editingComponent);
      else if ((userObject instanceof PeerEntry))
        component = new ContactTreeCellRenderer2(this.renderer.renderer).replaceRendererComponent((DefaultMutableTreeNode)value, selected, false, this.editingComponent);
      else if ((userObject instanceof PeerNode))
        component = new GroupNodeRenderer(this.renderer.renderer).wrapComponent(value, expanded, this.editingComponent);
      // Selected text takes the field's foreground colour, so a selection stays readable against
      // the tree's selection background set above.
      if ((this.editingComponent instanceof JTextField))
        ((JTextField)this.editingComponent).setSelectedTextColor(this.editingComponent.getForeground());
      return component;
    }
    finally
    {
      ((ContactsListener)editedTree.getModel()).editingStarted(value);
    }
  }

  /**
   * Does nothing when the current editing component is not a JTextField.
   */
  public void selectAllText()
  {
    Component component = this.editingComponent;
    if ((component instanceof JTextField))
      ((JTextField)component).selectAll();
  }
}
