/*
 * Swing panel for one contact row: an avatar image, a name line and a status line, placed by
 * PeerNodeComponentLayout. Setters push their value straight into the matching child. Selection
 * swaps the border and makes the panel opaque so its selection-colour background shows only while
 * selected.
 */
package qnext.services.peernode;

import com.zalrelix.skin.FrameLabel;
import com.zalrelix.skin.InstanceImage;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.Skin;

import javax.swing.Icon;
import javax.swing.JPanel;

public class PeerNodeComponent
extends JPanel {
    private Icon avatar;
    private Skin skin;
    private String nodeName;
    private String status;
    private InstanceLabel nameLabel;
    private InstanceLabel statusLabel;
    private InstanceImage avatarImage;
    private boolean selected = false;

    public PeerNodeComponent(Skin skin) {
        this.skin = skin;
        // The background is set to the selection colour but not painted until setSelected(true)
        // makes the panel opaque.
        this.setOpaque(false);
        this.setBorder(skin.getEmptyBorder());
        this.setBackground(skin.getSelectionColor());
        this.nameLabel = skin.utility.createTemplateLabel("MAIN.friends.template.online");
        this.statusLabel = skin.utility.createTemplateLabel("MAIN.friends.template.status");
        this.avatarImage = skin.utility.createTemplateImage();
        FrameLabel nameFrame = (FrameLabel)this.nameLabel.getFrameComponent();
        FrameLabel statusFrame = (FrameLabel)this.statusLabel.getFrameComponent();
        // Wrapping is off so each label keeps a single line, matching the one-row height the
        // layout gives it.
        nameFrame.setWrap(false);
        statusFrame.setWrap(false);
        this.setLayout(new PeerNodeComponentLayout(skin));
        // The order of adding matters: the layout finds the image, name and status as children 0,
        // 1 and 2.
        this.add(this.avatarImage);
        this.add(this.nameLabel);
        this.add(this.statusLabel);
    }

    public Icon getAvatar() {
        return this.avatar;
    }

    public void setAvatar(Icon icon) {
        this.avatar = icon;
        this.avatarImage.setIcon(icon);
    }

    public void setSelected(boolean selected) {
        // Border and opacity change only on an actual change of state.
        if (this.selected != selected) {
            this.setBorder(selected ? this.skin.getSelectionBorder() : this.skin.getEmptyBorder());
            this.setOpaque(selected);
            this.selected = selected;
        }
    }

    public boolean isSelected() {
        return this.selected;
    }

    /**
     * Component's name accessors are redefined to mean the contact name shown in the row; the
     * value is kept in nodeName.
     */
    @Override
    public String getName() {
        return this.nodeName;
    }

    @Override
    public void setName(String name) {
        this.nodeName = name;
        this.nameLabel.setText(name);
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
        this.statusLabel.setText(status);
    }
}
