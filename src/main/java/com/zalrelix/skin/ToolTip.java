/*
 * Swing tool tip that holds an optional icon for ToolTipUI to draw, and closes when the pointer
 * leaves both the tip and the component it belongs to.
 */
package com.zalrelix.skin;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

/**
 * Tool tip that carries an icon, painted by ToolTipUI, which also
 * supports animated images.
 */
public class ToolTip extends JToolTip {
    private Icon icon;

    public ToolTip() {
        super();
        setUI(new ToolTipUI());
        // Moving from the tip onto its component keeps the tip open. Otherwise, switching the
        // shared ToolTipManager off and on drops the tip it is showing.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent event) {
                if (isOutsideComponent(event)) {
                    // Reset the tool tip manager
                    ToolTipManager.sharedInstance().setEnabled(false);
                    ToolTipManager.sharedInstance().setEnabled(true);
                }
            }
        });
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public Icon getIcon() {
        return icon;
    }

    /**
     * Maps the pointer into the owning component's coordinates. A missing or non-JComponent owner
     * counts as outside.
     */
    private boolean isOutsideComponent(MouseEvent event) {
        Component component = getComponent();
        if (component instanceof JComponent) {
            JComponent c = (JComponent) component;
            if (component.contains(SwingUtilities.convertPoint(this,
                        event.getPoint(), c)))
            {
                return false;
            }
        }

        return true;
    }

    @Override
    public Dimension getPreferredSize() {
        return super.getPreferredSize();
    }
}
