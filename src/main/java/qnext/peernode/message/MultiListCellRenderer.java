package qnext.peernode.message;

import com.zalrelix.skin.ComponentCheckBox;
import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstanceLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

import qnext.services.peernode.PeerNodeWrapper;

/**
 * Renders each entry as the label with a checkbox to its left. Both sit in one wrapper panel that
 * is reused for every cell.
 */
public class MultiListCellRenderer extends DefaultListCellRenderer
{
    private InstantMessageCenter parent;
    private JPanel				 wrapPanel = null;
    private JPanel			     basePanel = null;
    private InstanceCheckBox	 box = null;
    private Color				 alternate;
    private InstanceLabel	     onlineNameTemplate;
    private InstanceLabel	     offlineNameTemplate;

    public MultiListCellRenderer(InstantMessageCenter parent)
    {
        super();
        this.parent = parent;

        // Used for odd, unselected rows. White if the skin defines no colour.
        alternate = parent.getPeerMenuAPI().skin.getSkin().resolveColor("Service.Color.List.Alternate",
                                                                        new Color(0xffffff));

        onlineNameTemplate = parent.getPeerMenuAPI().skin.getUtility().createTemplateLabel("MAIN.friends.template.online");
        offlineNameTemplate = parent.getPeerMenuAPI().skin.getUtility().createTemplateLabel("MAIN.friends.template.offline");
    }

    public Component getListCellRendererComponent(JList list,
                                                  Object value,            // value to display
                                                  int index,               // cell index
                                                  boolean isSelected,      // is the cell selected
                                                  boolean cellHasFocus)    // the list and the cell have the focus
    {
        // DefaultListCellRenderer returns itself, so comp is the same label on every call and is
        // added to basePanel only once.
        JLabel comp = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected,
                                                                 cellHasFocus);
        String tip = null;

        // Build the panel structure
        if (wrapPanel == null)
        {
            // Built lazily on the first call and then shared by all cells. That is why the
            // checkbox state, colours and border are reset on every call below.
            wrapPanel = new JPanel(new BorderLayout());
            basePanel = new JPanel(new BorderLayout());
            wrapPanel.add(basePanel, BorderLayout.CENTER);

            // Create a temp checkbox.  This will be used to lay out the label while cached.
            box = parent.getPeerMenuAPI().skin.getUtility().createTemplateCheckBox();
            basePanel.setOpaque(false);
            box.setOpaque(false);

            // This is a bit of a cheat.  This ensures that the checkbox will lay out properly
            // by sizing it to the width of its base image.
            Dimension pref = box.getPreferredSize();
            // The checkbox width is taken from its base image. The cast assumes the template
            // component is a ComponentCheckBox.
            pref.width = ((ComponentCheckBox)box.getComponentTemplate()).getBaseImage().getIconWidth();
            box.setPreferredSize(pref);

            wrapPanel.setOpaque(true);

            basePanel.add(box, BorderLayout.WEST);
            basePanel.add(comp, BorderLayout.CENTER);
        }

        // Adjust the status icon
        if (value instanceof PeerNodeWrapper)
        {
            // Values that are not peer nodes keep the superclass icon, colour and font, and get no
            // tooltip.
            tip = ((PeerNodeWrapper)value).getToolTip();

            PeerNodeWrapper node = (PeerNodeWrapper)value;
            comp.setIcon(node.getStateIcon(false));

            // Set foreground colors to always reflect the state of online vs. offline.
            if (node.isOnline() || node.isEmailClient())
            {
                // Email clients use the online style even when they are not online.
                comp.setForeground(onlineNameTemplate.getForeground());
                comp.setFont(onlineNameTemplate.getFont());
            }
            else
            {
            	comp.setForeground(offlineNameTemplate.getForeground());
            	comp.setFont(offlineNameTemplate.getFont());
            }
        }

        // Adjust the state once
        box.setSelected(parent.calculateState(value));

        // Default background color
        wrapPanel.setBackground(index % 2 != 0 && !isSelected ? alternate : comp.getBackground());

        // Adjust the label too
        comp.setBackground(wrapPanel.getBackground());
        // The label's border moves to the wrapper so that it surrounds the whole row, checkbox
        // included.
        wrapPanel.setBorder(comp.getBorder());
        comp.setBorder(null);
        comp.setIconTextGap(0);
        // A null tip clears the tooltip left from a previous peer node cell.
        wrapPanel.setToolTipText(tip);

        // Return the panel
        return wrapPanel;
    }
}
