/*
 * Holds the editor's web-sharing checkbox, laid out in the given container by the constructor. It
 * starts checked only for an existing zone already marked as a webshare, and isWebEnabled and
 * setWebEnabled read and set that same box.
 */
package qnext.client.explorer.shares;

import com.zalrelix.skin.InstanceCheckBox;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

import qnext.client.server.QnextServerCore;
import qnext.client.user.Zone;

public class ShareOptions {

	private QnextServerCore client;
	private Zone zone;
	private String serviceName;
	private JComponent container;
	private ShareEdit editor;
	private InstanceCheckBox webCheckBox;

	protected ShareOptions(QnextServerCore client, ShareEdit editor, Zone zone, String service, JComponent container) {

		this.client = client;
		this.editor = editor;
		this.zone = zone;
		this.serviceName = service;
		this.container = container;
		buildLayout();
	}

	protected boolean isWebEnabled() {
		return this.webCheckBox.isSelected();
	}

	protected void setWebEnabled(boolean enabled) {
		this.webCheckBox.setSelected(enabled);
	}

	private void buildLayout() {

		this.container.setBorder(BorderFactory.createEmptyBorder(2, 6, 4, 0));

		this.webCheckBox = client.skin.utility.createTemplateCheckBox();
		this.webCheckBox.setText(client.skin.findStringTableEntry("live.zone.option.shares.edit.web"));
		// A new share (zone null) always starts with web sharing off.
		this.webCheckBox.setSelected(this.zone != null && this.zone.isWebshare());
		this.container.add(this.webCheckBox, BorderLayout.CENTER);
	}
}
