/*
 * Renders each contact tree row with one panel that configureRenderer refills per node from its
 * user object, which is a PeerNode or else a PeerEntry for a ban. configureRenderer sets the
 * labels, icon, avatar, child-count badge and colours, then stores the node as a client property;
 * getToolTipText later reads that property back to build the tooltip. Tooltips come from skin
 * string-table templates whose %n placeholders are substituted. positionHover and handleClick
 * convert mouse events from tree coordinates to row-local ones before consulting the hover panel
 * and the badge. replaceRendererComponent reuses the same layout to host an in-place editor.
 */
package qnext.gui.contacts;

import com.zalrelix.skin.FrameLabel;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import qnext.client.server.CloseSettings;
import qnext.client.server.QnextServerCore;
import qnext.client.user.EmailPeerNode;
import qnext.client.user.PeerEntry;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.SubscriberNode;
import qnext.services.peernode.PeerNodeSubscriber;

public class ContactTreeCellRenderer2 extends SkinnedPanel
{
//--- Fields ----------------------------------------------------------

	private static final int DEFAULT_STATE = 1;
	private static final int FALLBACK_STATE = 1;
	private static final int MAX_STATE = 5;

	/**
	 * Client property key under which configureRenderer stores the rendered node for
	 * getToolTipText.
	 */
	private static final String LIST_OBJECT_KEY = "LIST_OBJECT";

	private CloseSettings settings;
	private ContactTreeHandler parent;
	private ImageIcon avatar = null;							// just for email contacts

	private JLabel iconLabel = new ContactIconLabel();
	private InstanceLabel nameLabel;
	private JLabel stateLabel = new JLabel();
	private JLabel emailLabel = new JLabel();
	/**
	 * Child-count badge; handleClick uses its icon area to toggle expansion, and it takes its font
	 * and colour from a template label in the constructor.
	 */
	private ChildCountBadge controlPanel = new ChildCountBadge();
	private ContactEventPanel hoverPanel = null;

	/**
	 * These templates stay null until loadTooltipStrings runs, and the tooltip builders substitute
	 * into them.
	 */
	private String onlineTooltip = null;
	private String p2pTooltip = null;
	private String mobileTooltip = null;
	private String webTooltip = null;
	private String emailTooltip = null;
	private String bannedTooltip = null;
	private String visitorStatus = null;
	private String friendStatus = null;
	private String bannedStatus = null;
	private String banTimeNotSet = null;
	private String banTimeSet = null;

	/**
	 * These template labels are never added to the layout; configureRenderer copies only their
	 * font and foreground onto the visible labels.
	 */
	private InstanceLabel onlineLabel;
	private InstanceLabel offlineLabel;
	private InstanceLabel statusLabel;
	private InstanceLabel offlineStatusLabel;
	private InstanceLabel banLabel;

	private AvatarPanel avatarPanel = null;

	/**
	 * Fallback used when no description is found, so the avatar and email reads below never see a
	 * null description.
	 */
	private PeerDescription unknownDescription = new PeerDescription();

	private Color dragNodeColor;
	private Color dragHiliteColor;
	private Color dndBorderColor;

	/**
	 * Null means the next getPreferredSize recomputes it from the layout.
	 */
	private Dimension prefSize = null;			// cache solution

	private String onlineStatusText;

//--- Initialization --------------------------------------------------

	public ContactTreeCellRenderer2(ContactTreeHandler 	parent)
	{
		super();
		this.parent = parent;
		setSkin(parent.getServer().skin);

		// Captured once; its display mode drives layout. Mode 0 shows avatars and email, and mode
		// 2 places the hover panel beside the state text and prefixes the status with "- ".
		settings = parent.getServer().getAccountManager().getCurrentEntry().settings;

		onlineStatusText = parent.getServer().skin.findStringTableEntry("account.status.online");

		nameLabel = parent.getServer().skin.utility.createTemplateLabel("MAIN.friends.template.online");
		nameLabel.setJustification(Skin.JUSTIFY_LEFT);
		((FrameLabel)nameLabel.getFrameComponent()).setWrap(false);
		avatar = Skin.findImage("Image.Friends.Contact.Email.Avatar");

		onlineLabel = parent.getServer().skin.utility.createTemplateLabel("MAIN.friends.template.online");
		offlineLabel = parent.getServer().skin.utility.createTemplateLabel("MAIN.friends.template.offline");
		statusLabel = parent.getServer().skin.utility.createTemplateLabel("MAIN.friends.template.status");
		offlineStatusLabel = parent.getServer().skin.utility.createTemplateLabel("MAIN.friends.template.offline.status");
		InstanceLabel countLabel = parent.getServer().skin.utility.createTemplateLabel("MAIN.friends.template.zone.control");
		banLabel = parent.getServer().skin.utility.createTemplateLabel("MAIN.friends.template.ban");

		controlPanel.setForeground(countLabel.getForeground());
		controlPanel.setFont(countLabel.getFont());

		hoverPanel = new ContactEventPanel(parent, nameLabel);

		nameLabel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

		dndBorderColor = parent.getServer().skin.resolveColor("MLD.MAIN.CONTACT.PEER.DND.BORDER.COLOR", Color.BLACK);
		dragNodeColor = parent.getServer().skin.resolveColor("MLD.CONTACT.DRAG.NODE.COLOR", new Color(237, 253, 243));
		dragHiliteColor = parent.getServer().skin.resolveColor("MLD.CONTACT.DRAG.HILITE.COLOR", new Color(255, 250, 200));

		setLayout(new BorderLayout());
		setOpaque(false);
		// The border is rebuilt per row in configureRenderer from parent.getBorder(hasFocus).
		setBorder(parent.getBorder(false));

		JPanel left = new JPanel();
		// Fixed 34-pixel left gutter; handleClick consumes any click in the first 5 pixels of the
		// row.
		left.setPreferredSize(new Dimension(34, 1));
		left.setOpaque(false);

		JLabel topBuffer = new JLabel();
		topBuffer.setPreferredSize(new Dimension(1, 1));
		topBuffer.setOpaque(false);
		JLabel bottomBuffer = new JLabel();
		bottomBuffer.setPreferredSize(new Dimension(1, 1));
		bottomBuffer.setOpaque(false);

		iconLabel.setOpaque(false);
		nameLabel.setOpaque(false);
		stateLabel.setOpaque(false);
		emailLabel.setOpaque(false);

		JPanel center = new JPanel();
		center.setOpaque(false);
		center.setLayout(new BorderLayout());

		add(left, BorderLayout.WEST);
		add(topBuffer, BorderLayout.NORTH);
		add(bottomBuffer, BorderLayout.SOUTH);
		add(center, BorderLayout.CENTER);

		avatarPanel = new AvatarPanel(parent.getContactTree(),
		  parent.getServer().skin, 1,
		  false);

		JPanel south = new JPanel();
		south.setOpaque(false);
		south.setLayout(new BorderLayout());
		south.add(controlPanel, BorderLayout.SOUTH);
		center.add(south, BorderLayout.EAST);

		// Despite its name, this panel fills the center of middle, between the state icon and the
		// avatar.
		JPanel east = new JPanel();		// center
		east.setOpaque(false);
		east.setLayout(new BorderLayout());
		JPanel middle = new JPanel();
		middle.setOpaque(false);
		middle.setLayout(new BorderLayout());
		middle.add(iconLabel , BorderLayout.WEST);
		middle.add(east, BorderLayout.CENTER);
		middle.add(avatarPanel, BorderLayout.EAST);

		JPanel westTop = new JPanel(new BorderLayout());
		westTop.setOpaque(false);
		JPanel north = new JPanel(new ContactListLayout());
		north.setOpaque(false);
		north.add(westTop);

		JPanel bottomOuter = new JPanel();
		bottomOuter.setPreferredSize(new Dimension(1,1));
		bottomOuter.setOpaque(false);
		east.add(bottomOuter, BorderLayout.WEST);
		east.add(north, BorderLayout.CENTER);

		// westTop holds the hover panel, state label and email line; configureRenderer moves the
		// first two between regions for each row.
		westTop.add(hoverPanel, BorderLayout.WEST);
		westTop.add(stateLabel, BorderLayout.CENTER);

		westTop.add(emailLabel, BorderLayout.SOUTH);
		center.add(middle, BorderLayout.CENTER);

		if(parent.isDisposed())
		{
			loadTooltipStrings();
		}
	}

//--- Properties ------------------------------------------------------

	private QnextServerCore getClient()
	{
		return parent.getServer();
	}

//--- ContactLinkedPanel Methods --------------------------------------

	protected void resetPreferredSize()
	{
		prefSize = null;
	}

	public Dimension getCachedPreferredSize()
	{
		return prefSize;
	}

	/**
	 * Caches the preferred size and lets the parent fit it to the tree.
	 */
	@Override
	public Dimension getPreferredSize()
	{
		// Computed once after each reset and reused afterwards, so resetPreferredSize must be
		// called when row content changes size. Each call still passes the result through
		// parent.fitToTreeWidth.
		if(prefSize == null)
		{
			prefSize = super.getPreferredSize();
		}
		return parent.fitToTreeWidth(prefSize);
	}

	protected void loadTooltipStrings()
	{
		onlineTooltip = getClient().skin.findStringTableEntry("friend.node.tooltip");
		p2pTooltip = getClient().skin.findStringTableEntry("friend.node.tooltip.p2p");
		mobileTooltip = getClient().skin.findStringTableEntry("friend.node.tooltip.mobile");
		webTooltip = getClient().skin.findStringTableEntry("friend.node.tooltip.web");
		emailTooltip = getClient().skin.findStringTableEntry("email.node.tooltip");
		bannedTooltip = getClient().skin.findStringTableEntry("banned.node.tooltip");

		visitorStatus = getClient().skin.findStringTableEntry("node.status.visitor");
		friendStatus = getClient().skin.findStringTableEntry("node.status.friend");
		bannedStatus = getClient().skin.findStringTableEntry("node.status.banned");

		banTimeNotSet = getClient().skin.findStringTableEntry("ban.time.not.set");
		banTimeSet = getClient().skin.findStringTableEntry("ban.time.set");
	}

	private String getContactStatus(PeerNodeClient peer)
	{
		String status;
		// The ban list is checked first, so a banned peer shows the banned status even if known.
		if(getClient().getAccountManager().getCurrentEntry().getBanned().findBan(peer.getUID()) != null)
			status = bannedStatus;
		else
			status = peer.isKnownPeer() ? friendStatus : visitorStatus;
		return status;
	}

	private String getStateText(PeerNodeClient peer, int state)
	{
		// Offline overrides any state code. Codes 1 to 5 map to Away, NA, DND, Busy and BRB, and
		// any other code, such as 0, yields Online. Example: an online peer with state 3 gets the
		// "protocol.state.DND" text.
		if(!peer.isOnline())
			return getClient().skin.findStringTableEntry("protocol.state.Offline");

		switch(state)
		{
			case 1:
				return getClient().skin.findStringTableEntry("protocol.state.Away");

			case 2:
				return getClient().skin.findStringTableEntry("protocol.state.NA");

			case 3:
				return getClient().skin.findStringTableEntry("protocol.state.DND");

			case 4:
				return getClient().skin.findStringTableEntry("protocol.state.Busy");

			case 5:
				return getClient().skin.findStringTableEntry("protocol.state.BRB");
		}
		return getClient().skin.findStringTableEntry("protocol.state.Online");
	}

	/**
	 * Prefers the hover panel's tooltip, then the tooltip of the rendered node.
	 */
	@Override
	public String getToolTipText(MouseEvent e)
	{
		// This is the node stored by the most recent configureRenderer call on this panel.
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)getClientProperty(LIST_OBJECT_KEY);
		// A tooltip from the hover panel, such as one for a hovered icon, takes precedence over
		// the row tooltip.
		String status = hoverPanel.getToolTipText();
		if(status != null)
			return status;

		if(node != null)
			return getTooltipForObject(node.getUserObject());
		return super.getToolTipText(e);
	}

	private String buildPeerTooltip(PeerNodeClient peer)
	{
		PeerDescription desc = PeerDescriptionLookup.get(Integer.toString(peer.getUID()));
		// An animated avatar is preferred over the static one, and the result is null without a
		// description. Setting the tree's tooltip icon is a side effect of building the text.
		Icon avatar = desc == null ? null : desc.avatar_animation != null ?
		  desc.avatar_animation : desc.avatar;
		parent.getContactTree().setTooltipIcon(avatar);

		// Placeholders: %1 name, %2 UID, %3 state message, %4 banned, friend or visitor, %5 state
		// text, %6 client kind. Example: peer "Ann" with UID 42 fills %1 and %2 with "Ann" and
		// "42".
		String tip = Toolbox.replaceAll(onlineTooltip, "%1", peer.getName());
		tip = Toolbox.replaceAll(tip, "%2", Integer.toString(peer.getUID()));

		// The state message is assumed non-null; an empty message is shown as the skin's online
		// status text.
		String stateMsg = peer.getStateMessage();
		if(stateMsg.length() == 0)
			stateMsg = onlineStatusText;
		tip = Toolbox.replaceAll(tip, "%3", stateMsg);

		tip = Toolbox.replaceAll(tip, "%4", getContactStatus(peer));

		tip = Toolbox.replaceAll(tip, "%5", getStateText(peer, peer.getState()));

		// Mobile is tested before web; a peer that is neither gets the p2p text.
		if(peer.isMobileClient())
			tip = Toolbox.replaceAll(tip, "%6", mobileTooltip);
		else if(peer.isWebClient())
			tip = Toolbox.replaceAll(tip, "%6", webTooltip);
		else
			tip = Toolbox.replaceAll(tip, "%6", p2pTooltip);

		return parent.normalizeText(tip);
	}

	private String buildEmailTooltip(EmailPeerNode peer)
	{
		String tip = Toolbox.replaceAll(emailTooltip, "%1", peer.getName());
		tip = Toolbox.replaceAll(tip, "%2", peer.getUniqueTag());
		return parent.normalizeText(tip);
	}

	private String getExternalTooltip(SubscriberNode node)
	{
		// The description is resolved by UID first, then from the subscriber, then from the empty
		// fallback, so the icon lookup below always has a description.
		PeerDescription desc = PeerDescriptionLookup.get(Integer.toString(node.getUID()));
		if(desc == null)
		{
			PeerNodeSubscriber sub = node.getSubscriber();
			if(sub != null)
				desc = sub.getDescription();
			if(desc == null)
				desc = unknownDescription;
		}
		Icon avatar = desc.avatar_animation != null ? desc.avatar_animation : desc.avatar;
		parent.getContactTree().setTooltipIcon(avatar);
		PeerNodeSubscriber subscriber = node.getSubscriber();
		// The text itself comes from the subscriber and is empty when there is none; the
		// description only supplies the icon.
		return subscriber != null ? subscriber.getToolTip() : "";
	}

	private String getBanTooltip(PeerEntry peer)
	{
		String time = peer.getFormattedTime();
		String tip = Toolbox.replaceAll(bannedTooltip, "%1", peer.getName());
		tip = Toolbox.replaceAll(tip, "%2", Integer.toString(peer.getUID()));
		// A ban without a time fills %3 with an empty string.
		tip = Toolbox.replaceAll(tip, "%3", time != null ? time : "");
		return tip;
	}

	protected String getTooltipForObject(Object node)
	{
		// The order of the instanceof tests decides which builder wins for an object matching more
		// than one type. Any other object gets an empty tooltip.
		String tip = "";
		if(node instanceof EmailPeerNode)
		{
			tip = buildEmailTooltip((EmailPeerNode)node);
		}
		else if(node instanceof PeerNodeClient)
		{
			tip = buildPeerTooltip((PeerNodeClient)node);
		}
		else if(node instanceof SubscriberNode)
		{
			tip = getExternalTooltip((SubscriberNode)node);
		}
		else if(node instanceof PeerEntry)
		{
			tip = getBanTooltip((PeerEntry)node);
		}
		return tip;
	}

	/**
	 * Passes the mouse position, relative to the hover panel, on to the hover panel.
	 */
	protected void positionHover(DefaultMutableTreeNode node, TreePath path, MouseEvent e, boolean isMouseEvent)
	{
		// The event is in tree coordinates; subtracting the row origin makes it row-local.
		Rectangle localBounds = parent.getContactTree().getRowBounds(parent.getContactTree().getRowForPath(path));
		int clickX = e.getX() - localBounds.x;
		int clickY = e.getY() - localBounds.y;

		boolean displayEmail = settings.getDisplayMode() == 0;
		boolean flexible = settings.getDisplayMode() == 2;

		boolean hasEmail = false;
		if(displayEmail)
		{
			// In display mode 0 the node's user object must be a PeerNode for this cast.
			PeerDescription desc = PeerDescriptionLookup.get(
			  Integer.toString(((PeerNode)node.getUserObject()).getUID()));
			if(desc != null)
				hasEmail = desc.email.length() > 0;
		}

		//--- vertical offset of the labels within the row

		int height = nameLabel.getHeight() + (flexible ? 0 : stateLabel.getHeight());
		height += (hasEmail ? emailLabel.getHeight() : 0);
		int offsetY = (localBounds.height - height) / 2;

		int dx = 0;
		Container container = hoverPanel;
		// dx sums the x offsets of the hover panel and its ancestors up to this panel. Example: a
		// hover panel at x 2 inside a panel at x 40 gives dx 42, so a row-local click at x 50
		// reaches the hover panel as x 8.
		while((container != this) && container != null)
		{
			dx += container.getX();
			container = container.getParent();
		}

		if(hoverPanel != null)
			hoverPanel.updateHover(node, localBounds, dx, clickX - dx, clickY - offsetY);
	}

	protected void clearHover()
	{
		hoverPanel.reset();
	}

	protected void hideHover(boolean state)
	{
		if(state)
			hoverPanel.clearHover();
	}

	protected boolean handleClick(DefaultMutableTreeNode node, TreePath path,
	  MouseEvent e, boolean pressed)
	{
		// The hover panel gets the first chance to consume the click.
		if(hoverPanel.handleClick(node, e))
			return true;

		Rectangle localBounds = parent.getContactTree().
		  getRowBounds(parent.getContactTree().getRowForPath(path));
		int x = e.getX() - localBounds.x;
		int y = e.getY() - localBounds.y;
		// Clicks in the leftmost 5 pixels are consumed without any action.
		if(x < 5)
			return true;

		if(node.getUserObject() instanceof PeerNodeClient)
		{
			// Only peer rows have a badge hit test; all other clicks fall through as unhandled.
			if(controlPanel.isOverIconArea(localBounds, x, y))
			{
				// A press on the badge toggles expansion. A release on it is still consumed.
				if(pressed)
				{
					if(parent.getContactTree().isCollapsed(path))
						parent.getContactTree().expandPath(path);
					else
						parent.getContactTree().collapsePath(path);
				}
				return true;
			}
			else if(node.getChildCount() == 0)
				return false;
		}
		return false;
	}

	/**
	 * Swaps the name label, or the own state label, for the editor component.
	 */
	protected Component replaceRendererComponent(DefaultMutableTreeNode node,
	  boolean selected, boolean expanded, Component editorComponent)
	{
		installClickStopper(parent.getContactTree(), true);
		// The row is first laid out as unselected and unfocused, so the editor is inserted into a
		// freshly configured layout.
		configureRenderer(node, false, expanded, false);

		boolean self = false;
		JComponent targetLabel = nameLabel;

		if(node.getUserObject() instanceof PeerNodeClient ||
		  node.getUserObject() instanceof EmailPeerNode)
		{
			// The own account's row edits its state message, placed at SOUTH; any other row edits
			// the name, placed at CENTER of the label's container.
			self = ((PeerNode)node.getUserObject()).getUID() == getClient().getAccountManager().getCurrentId();
			targetLabel = self ? stateLabel : nameLabel;
		}

		Container container = targetLabel.getParent();
		container.remove(targetLabel);
		container.add(editorComponent, self ? BorderLayout.SOUTH : BorderLayout.CENTER);
		editorComponent.setFont(targetLabel.getFont());
		editorComponent.setForeground(targetLabel.getForeground());

		// For the own row, a text editor starts with the current state text.
		if(self && (editorComponent instanceof JTextField))
			((JTextField)editorComponent).setText(stateLabel.getText());
		return this;
	}

	/**
	 * Configures this panel to render the given tree node.
	 */
	protected Component configureRenderer(DefaultMutableTreeNode node,
	  boolean selected, boolean expanded, boolean hasFocus)
	{
		// Opaque only when selected, so unselected rows show the tree behind them.
		setOpaque(selected);
		setBackground(parent.getContactTree().getSelectionBackground());
		setBorder(parent.getBorder(hasFocus));

		setToolTipText(getTooltipForObject(node.getUserObject()));
		nameLabel.setText(node.toString());

		Container hoverParent = hoverPanel.getParent();	// always == westTop
		// In mode 2 the hover panel sits west of the state label on one line; otherwise it sits
		// above it. Re-adding moves these components back each time, undoing any move made for the
		// previous row.
		String where = settings.getDisplayMode() == 2 ?
		   BorderLayout.WEST : BorderLayout.NORTH;

		hoverParent.add(hoverPanel, where);
		hoverParent.add(stateLabel, BorderLayout.CENTER);

		controlPanel.updateBadge(parent, node, expanded);
		PeerNode peerNode = null;
		PeerEntry entry = null;
		// Any user object that is not a PeerNode is cast to PeerEntry, so only those two types may
		// reach this renderer.
		if(node.getUserObject() instanceof PeerNode)
		{
			peerNode = (PeerNode)node.getUserObject();
		}
		else
			entry = (PeerEntry)node.getUserObject();

		// Avatars are shown only for peers, never ban entries, and only in display mode 0.
		boolean showAvatar = entry == null &&
		  parent.getServer().getAccountManager().getCurrentEntry().settings.
		  getDisplayMode() == 0;

		if(peerNode != null)
			iconLabel.setIcon(getClient().getContactIcons().getNodeIcon(peerNode, true));
		else if(entry != null)
			iconLabel.setIcon(getClient().getContactIcons().getBanIcon());

		avatarPanel.setVisible(showAvatar);
		// The panel is reused for every row, so suppression is reset here before the checks below
		// may set it again.
		avatarPanel.setSuppressPaint(false);

		if(showAvatar)
		{
			PeerDescription desc = peerNode != null ? PeerDescriptionLookup.get(
				Integer.toString(peerNode.getUID())) : null;

			if(desc == null && peerNode != null && peerNode.isExternalClient())
			{
				PeerNodeSubscriber sub = ((SubscriberNode)peerNode).getSubscriber();
				if(sub != null)
					desc = sub.getDescription();
			}
			// Without any description, the avatar is suppressed for non-email peers; email peers
			// fall back to the built-in email avatar.
			if(desc == null)
			{
				desc = unknownDescription;
				if(peerNode != null && !peerNode.isEmailClient())
					avatarPanel.setSuppressPaint(true);
			}
			if(peerNode != null)
			{
				// Peers that are not known never show an avatar.
				if(!peerNode.isKnownPeer())
					avatarPanel.setSuppressPaint(true);
				else
				{
					Icon avatar = peerNode.isEmailClient() ? this.avatar :
					  desc.avatar_animation != null ? desc.avatar_animation : desc.avatar;
					avatarPanel.setAvatarIcon(avatar);
					avatarPanel.setSuppressPaint(avatar == null);
				}
				// Children are shown in the avatar panel only on the own account's row.
				avatarPanel.setShowChildren(peerNode.getUID() == getClient().getAccountManager().getCurrentId());
				emailLabel.setText(peerNode.isEmailClient() ? "" : desc.email);
			}
			else
				emailLabel.setText("");
		}
		// The email line shows only when avatars are on and there is text; ban rows and email
		// contacts get empty text.
		emailLabel.setVisible(showAvatar && emailLabel.getText().length() > 0);

		//--- where the regular state message and related goes

		String status = "";
		if(peerNode != null)
		{
			status = parent.getContactTree().getStatusText(peerNode);
			// Example: in mode 2 a status "Busy" becomes "- Busy".
			status = (settings.getDisplayMode() == 2 ? "- " : "") + status;
		}
		else if(entry != null)
		{
			// For ban entries a reason takes precedence. Otherwise the ban time fills %1 of the
			// time template, or the not-set text is used when there is no time.
			if(entry.getReason() != null)
				status = entry.getReason();
			else
			{
				String time = entry.getFormattedTime();
				if(time == null)
					status = banTimeNotSet;
				else
				{
					status = Toolbox.replaceAll(banTimeSet, "%1", time);
				}
			}
		}
		// A single space keeps the label from being empty, so it keeps its text height.
		stateLabel.setText(status.length() > 0 ? status : " ");

		if(peerNode != null)
		{
			// Email contacts always get the online styling, even when not online.
			if(!peerNode.isOnline() && !peerNode.isEmailClient())
			{
				nameLabel.setForeground(offlineLabel.getForeground());
				nameLabel.setFont(offlineLabel.getFont());

				stateLabel.setForeground(offlineStatusLabel.getForeground());
				stateLabel.setFont(offlineStatusLabel.getFont());

				emailLabel.setForeground(offlineStatusLabel.getForeground());
				emailLabel.setFont(offlineStatusLabel.getFont());
			}
			else
			{
				nameLabel.setForeground(onlineLabel.getForeground());
				nameLabel.setFont(onlineLabel.getFont());

				stateLabel.setForeground(statusLabel.getForeground());
				stateLabel.setFont(statusLabel.getFont());

				emailLabel.setForeground(statusLabel.getForeground());
				emailLabel.setFont(statusLabel.getFont());
			}

			// populateIcons runs in every display mode. The state is hidden only in mode 2 and
			// when it returns a nonzero count.
			boolean showState = hoverPanel.populateIcons(node, peerNode) == 0 ||
			   settings.getDisplayMode() != 2;

			stateLabel.setVisible(showState);
			if(!showState)		// hover panel takes the center when the state is hidden
			{
				hoverParent.add(hoverPanel, BorderLayout.CENTER);
			}
			parent.addOnlineHilite(peerNode, iconLabel);
		}
		else if(entry != null)
		{
			nameLabel.setForeground(banLabel.getForeground());
			nameLabel.setFont(banLabel.getFont());

			stateLabel.setForeground(statusLabel.getForeground());
			stateLabel.setFont(statusLabel.getFont());
		}
		// The drop-target highlight is skipped while a transfer is in progress.
		if(parent.getContactTree().getContactDropTarget().getDropTargetNode() == node &&
		  !parent.getContactTree().getContactDropTarget().isTransferring())
		{
			setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, dndBorderColor));
			setOpaque(true);
			setBackground(dragHiliteColor);
		}
		// isNodeAncestor is true when the drag-over node is this node or one of its ancestors, so
		// the whole dragged-over subtree is tinted unless selected.
		if(node.isNodeAncestor(parent.getContactTree().getContactDropTarget().getDragOverNode()) && !selected)
		{
			setOpaque(true);
			setBackground(dragNodeColor);
		}
		// Stored last so that getToolTipText can resolve the row this panel was configured for.
		putClientProperty(LIST_OBJECT_KEY, node);
		return this;
	}

	protected void paintFocus(Graphics gfx, DefaultMutableTreeNode node,
	  Rectangle scaledBox, Rectangle clip, int row, boolean focus)
	{
		// Only the row that holds the container focus gets the rollover focus. Its horizontal
		// extent comes from scaledBox and its vertical extent from clip.
		if(parent.getContactTree().getContainerFocusedItem() == row)
		  getClient().skin.paintRolloverFocus(gfx, scaledBox.x, clip.y, scaledBox.width, clip.height);
	}
}
