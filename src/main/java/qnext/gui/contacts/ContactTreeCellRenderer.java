package qnext.gui.contacts;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * This takes care of the ContactTree (JTree) cell rendering.
 * The ContactTree delegates to this the work of drawing
 * the DefaultMutableTreeNodes.
 *
 */
final public class ContactTreeCellRenderer extends DefaultTreeCellRenderer {

    protected ContactTreeHandler renderer = null;

    /**
     * The handler is created only when the tree has a frame component. Otherwise every cell falls
     * back to the default rendering.
     */
    protected ContactTreeCellRenderer(ContactTree contactTree) {
        if (contactTree.getFrameComponent() != null) {
            // Create the renderer.
            renderer = new ContactTreeHandler(contactTree);
        }
    }


    protected void refreshRenderer() {
        if (renderer != null)
            renderer.dispose();
    }


    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value,
                                                    boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {

        // Cleared on every call so a tooltip from a previously rendered row cannot stick to this
        // one.
        setToolTipText(null);

        Component c = null;
        if (renderer != null)
            c = renderer.getRendererComponent(tree, value, sel, expanded, hasFocus);

        if (c == null) {
            // Revert to default when no renderer component is available.
            c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        }
        return c;
    }
}
