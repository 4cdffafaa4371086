/*
 * Lays out one contact's details for the hover popup. The constructor builds a SkinDialog from the
 * "CONTACT.PROPERTIES" skin definition, keeps its named icons and text fields, moves its
 * "Container" panel into this panel and disposes of the dialog. showNode then refills those same
 * components for each hovered tree node. If building fails, the exception is only printed and
 * construction goes on.
 */
package qnext.gui.contacts.popup;

import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.InstanceToolIcon;
import com.zalrelix.skin.SkinDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.server.QnextServerCore;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.gui.contacts.AvatarPanel;
import qnext.gui.contacts.ContactTree;
import qnext.gui.contacts.PeerDescription;
import qnext.gui.contacts.PeerDescriptionLookup;

public class ContactPropertiesPanel extends JPanel
{
private QnextServerCore client;
private InstanceToolIcon messageIcon;
private InstanceToolIcon fileIcon;
private InstanceToolIcon audioIcon;
private InstanceToolIcon videoIcon;
private InstanceToolIcon gamesIcon;
private InstanceToolIcon helpdeskIcon;
private InstanceTextField nameField;
private InstanceTextField statusField;
private InstanceTextField emailField;
private ContactTree contactTree;
/**
 * Used when PeerDescriptionLookup has no entry for the contact, so the email text and avatar
 * choice still have a description to read from.
 */
private PeerDescription emptyDescription = new PeerDescription();
private AvatarPanel avatarPanel;

public ContactPropertiesPanel(QnextServerCore client, ContactTree contactTree)
	{
	super();
	this.client = client;
	this.contactTree = contactTree;
	try
		{
		buildDialog();
		}
	catch (Exception ioe)
		{
		ioe.printStackTrace();
		}
	}

/**
 * The lookup key is the UID in decimal, e.g. 42 becomes "42". Messaging stays enabled for offline
 * contacts, while the other five actions need the contact online. The avatar is the animation if
 * present, else the still image, else the medium default.
 */
private void updateFields(PeerNodeClient client)
	{
	PeerDescription description = PeerDescriptionLookup.get(Integer.toString(client.getUID()));
	if (description == null)
		{
		description = emptyDescription;
		}
	nameField.setText(client.getName());
	statusField.setText(contactTree.getStatusText(client));
	emailField.setText(description.email);
	boolean online = client.isOnline();
	messageIcon.setEnabled(true);
	fileIcon.setEnabled(online);
	audioIcon.setEnabled(online);
	videoIcon.setEnabled(online);
	gamesIcon.setEnabled(online);
	helpdeskIcon.setEnabled(online);
	avatarPanel.setAvatarIcon(description.avatar_animation != null ? description.avatar_animation : description.avatar != null ? description.avatar : PeerDescriptionLookup.getDefaultAvatar(PeerDescription.AVATAR_MEDIUM));
	}

/**
 * A node that does not hold a PeerNode, or holds one that is not a peer client, leaves the panel
 * showing the previous contact.
 */
protected void showNode(DefaultMutableTreeNode node)
	{
	Object userObject = node.getUserObject();
	if (userObject instanceof PeerNode)
		{
		PeerNode peer = (PeerNode) userObject;
		if (peer.isPeerClient())
			{
			updateFields((PeerNodeClient) peer);
			}
		}
	}

private void buildDialog() throws Exception
	{
	SkinDialog dialog = new SkinDialog(client.skin, null, null, "CONTACT.PROPERTIES", false, null);
	// Each lookup is by skin component name and type, and its result is cast to the matching
	// instance class.
	messageIcon = (InstanceToolIcon) dialog.getSkinContentPane().findComponent("CONTACT.PROPERTIES.message", InstanceToolIcon.class);
	fileIcon = (InstanceToolIcon) dialog.getSkinContentPane().findComponent("CONTACT.PROPERTIES.file", InstanceToolIcon.class);
	audioIcon = (InstanceToolIcon) dialog.getSkinContentPane().findComponent("CONTACT.PROPERTIES.audio", InstanceToolIcon.class);
	videoIcon = (InstanceToolIcon) dialog.getSkinContentPane().findComponent("CONTACT.PROPERTIES.video", InstanceToolIcon.class);
	gamesIcon = (InstanceToolIcon) dialog.getSkinContentPane().findComponent("CONTACT.PROPERTIES.games", InstanceToolIcon.class);
	helpdeskIcon = (InstanceToolIcon) dialog.getSkinContentPane().findComponent("CONTACT.PROPERTIES.helpdesk", InstanceToolIcon.class);
	InstancePanel panel = (InstancePanel) dialog.getSkinContentPane().findComponent("CONTACT.PROPERTIES.avatar", InstancePanel.class);
	panel.setLayout(new BorderLayout());
	avatarPanel = new AvatarPanel(null, client.skin, 0, false);
	panel.add(avatarPanel, BorderLayout.CENTER);
	nameField = (InstanceTextField) dialog.getSkinContentPane().findComponent("CONTACT.PROPERTIES.name", InstanceTextField.class);
	statusField = (InstanceTextField) dialog.getSkinContentPane().findComponent("CONTACT.PROPERTIES.status", InstanceTextField.class);
	emailField = (InstanceTextField) dialog.getSkinContentPane().findComponent("CONTACT.PROPERTIES.email", InstanceTextField.class);

	// Read before the container moves out; it becomes the preferred size that the controller uses
	// to place the popup.
	Dimension size = dialog.getSkinContentPane().getSize();

	InstancePanel container = (InstancePanel) dialog.getSkinContentPane().findComponent("Container", InstancePanel.class);
	// The container is detached from the dialog's content pane before it moves here, so it
	// survives the dialog's disposal below.
	container.getParent().remove(container);
	setLayout(new BorderLayout());
	add(container, BorderLayout.CENTER);
	setPreferredSize(size);
	dialog.dispose();
	}
}
