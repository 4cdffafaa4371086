/*
 * Builds the share editing panel: a root holding a splitter with a top and bottom panel, and an
 * options panel docked at the bottom. The share options are created during construction. The
 * contents and invites are created only in createChildren, and that needs the root to already have
 * a parent with a height. Until createChildren runs, getInvites returns null and close and cancel
 * do nothing, so getContentZone must not be called before it.
 */
package qnext.client.explorer.shares;

import com.zalrelix.skin.InstanceSplitter;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

import qnext.client.server.QnextServerCore;
import qnext.client.user.Zone;

public class ShareComponent {
	private QnextServerCore context;
	private Zone zone;
	private String zoneTitle;
	
	private JPanel root;
	private InstanceSplitter splitter;

	private ShareContents contents;
	private ShareInvites invites;
	private ShareOptions options;
	
	private ShareEdit edit;
	
	protected ShareComponent(QnextServerCore context, ShareEdit edit, Zone zone, String zoneTitle) {
		this.context= context;
		this.edit= edit;
		this.zone= zone;
		this.zoneTitle= zoneTitle;
		this.buildUi();
	}
	
	private void buildUi() {
		// Initialize the root component.
		this.root= new JPanel();
		this.root.setOpaque(false);
		this.root.setLayout(new BorderLayout());
		
		// Construct the root component.
		JPanel topPanel= new JPanel();
		topPanel.setOpaque(false);
		JPanel bottomPanel= new JPanel();
		bottomPanel.setOpaque(false);
		JPanel optionsPanel= new JPanel();
		optionsPanel.setOpaque(false);
		
		optionsPanel.setLayout(new BorderLayout());		

		// Initialize the splitter.
		this.splitter= this.context.skin.utility.createTemplateSplitter(false);
		this.splitter.setLeftComponent(topPanel);
		this.splitter.setRightComponent(bottomPanel);
		// A weight of 1.0 gives any extra height from resizing to the top panel, which holds the
		// contents.
		this.splitter.setResizeWeight(1.0d);
		this.splitter.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		
		// Add the splitter.
		this.root.add(this.splitter, BorderLayout.CENTER);		
		this.root.add(optionsPanel, BorderLayout.SOUTH);

		// Initialize the share option panel.
		this.options= new ShareOptions(this.context, this.edit, this.zone, this.zoneTitle, optionsPanel);
	}
	
	/**
	 * Finishes the contents, sharing them unless cancel was called first.
	 */
	protected void closeContents() {
		if (this.contents != null) {
			this.contents.closeShare();
		}
	}
	
	/**
	 * Only marks the contents as cancelled; a later close then skips sharing but still closes the
	 * content share.
	 */
	protected void cancelContents() {
		if (this.contents != null) {
			this.contents.cancel();
		}
	}
	
	protected void setOptionsEnabled(boolean enable) {
		this.options.setWebEnabled(enable);
	}
	
	protected Zone getContentZone() {
		return (contents.getCreatedZone());
	}
	
	protected ShareInvites getInvites() {
		return (this.invites);
	}
	
	protected ShareOptions getOptions() {
		return (this.options);
	}
		
	protected void createChildren() {
		// Set the default divider location.
		int parentHeight= this.root.getParent().getHeight();
		// Puts the divider at 65% of the parent height; for a 400-pixel parent, 400 * 65 / 100 =
		// 260.
		this.splitter.setDividerLocation((parentHeight * 65) / 100);
		
		// Initialize share components.		
		this.contents= new ShareContents(this.context, this.edit, this, this.zone, (JComponent)this.splitter.getTopComponent());
		this.invites= new ShareInvites(this.context, this.edit, this.zone, this.zoneTitle, (JComponent)this.splitter.getBottomComponent());
	}
		
	protected JComponent getRoot() {
		return (root);
	}
}
