package qnext.services.support;

import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.implement.PeerConfiguration;

/**
 * Tree nodes of the peer configuration plug-ins.
 */
public final class ConfigurationNodes {

	private ConfigurationNodes() {
	}

	public static DefaultMutableTreeNode nodeFor(PeerConfiguration config) {
		return config.getNode();
	}
}
