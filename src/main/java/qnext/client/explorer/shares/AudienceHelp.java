/*
 * Builds the centred help label that the audience list shows as its only item when the audience is
 * empty. getPreferredSize sizes the label to the list's inner width. A resize listener re-sets the
 * list data while the help item is showing, so the list measures the cell again at the new width.
 */
package qnext.client.explorer.shares;

import com.zalrelix.skin.FrameLabel;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceList;
import com.zalrelix.skin.Skin;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

import qnext.client.implement.PeerConfiguration;
import qnext.client.server.QnextServerCore;

public class AudienceHelp
        extends
            JPanel {

    private InstanceLabel label;

    private InstanceList         list;

    /**
     * One-element array that is reused as the list data when the help item is reloaded.
     */
    private Object[]             holder = new Object[1];

    // CONSTRUCTOR

    protected AudienceHelp(QnextServerCore server, InstanceList list) {
        this.list = list;

        // get label
        label = server.skin.utility.createTemplateLabel();
        label.setText(server.skin
                .findStringTableEntry("manage.qcast.audience.help"));
        label.setBorder(BorderFactory.createEmptyBorder(PeerConfiguration.CONTENT_HELP_INSET.top,
                PeerConfiguration.CONTENT_HELP_INSET.left,
                PeerConfiguration.CONTENT_HELP_INSET.bottom,
                PeerConfiguration.CONTENT_HELP_INSET.right));
        ((FrameLabel) label.getFrameComponent())
                .setJustification(Skin.JUSTIFY_CENTER);

        // reload help item on resize so its height is recalculated
        holder[0] = this;
        this.list.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Reloads only while index 0 is this very panel, so an audience of real nodes is
                // never replaced.
                if (AudienceHelp.this.list.getModel().getSize() > 0
                        && AudienceHelp.this.list.getModel().getElementAt(0) == holder[0]) {
                    AudienceHelp.this.list.setListData(holder);
                }
            }
        });

        // build component - panel is non-opaque
        setOpaque(false);
        this.setLayout(new java.awt.BorderLayout());
        add(label);
    }

    // GET PREFERRED SIZE

    @Override
    public Dimension getPreferredSize() {
        Rectangle visible = list.getBounds();
        Insets insets = list.getInsets();
        // Inner width of the list. For example, bounds of 300 with insets of 5 on each side leave
        // 290 for the wrapped text.
        int width = visible.width - insets.left - insets.right;
        Dimension size = label.calculateMinimumWidth(width);
        if (size != null) {
            // A width of 1 keeps the cell from widening the list; the height for the wrapped text
            // is what matters.
            size.width = 1; // fit
            return size;
        }
        // When the label returns no measurement, the cell collapses to zero size.
        return new Dimension(0, 0);
    }

    // CUSTOM METHODS

    public JComponent getComponent() {
        return this;
    }

}
