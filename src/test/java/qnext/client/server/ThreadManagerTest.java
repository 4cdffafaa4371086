package qnext.client.server;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Test;

import com.zalrelix.skin.GenericTreeModel;

import qnext.client.zone.EngineFixture;

/**
 * Peer links joining one zone at the same time each get their own row under the zone's node, in
 * the order of the zone's thread list.
 */
public class ThreadManagerTest {

	@Test(timeout = 20000)
	public void twoLinksJoiningAtOnceTakeTheirOwnRows() throws Exception {
		QnextServerCore core = EngineFixture.newCore(null);
		// the row each link is put in
		final List<Integer> rows = new ArrayList<Integer>();
		GenericTreeModel model = new GenericTreeModel(new DefaultMutableTreeNode()) {
			public synchronized void insertNodeInto(DefaultMutableTreeNode child, DefaultMutableTreeNode parent, int index) {
				rows.add(index);
				super.insertNodeInto(child, parent, index);
			}
		};
		EngineFixture.set(core, "treeModel", model);
		final ZoneNode zone = new ZoneNode(new PeerListenerManager(core).getPeerNodes(), "Limbo", 0);
		Thread[] joins = new Thread[2];
		// the tree is busy (a row repaints, say) while both links arrive
		synchronized (model) {
			for (int i = 0; i < 2; i++) {
				final PeerThread link = (PeerThread) EngineFixture.allocate(PeerThread.class);
				EngineFixture.set(link, "treeNode", new DefaultMutableTreeNode());
				joins[i] = new Thread() {
					public void run() {
						zone.addThread(link);
					}
				};
				joins[i].start();
			}
			for (Thread t : joins)
				while (t.getState() != Thread.State.BLOCKED)
					Thread.sleep(5);
		}
		for (Thread t : joins)
			t.join();
		Collections.sort(rows);
		assertEquals("[0, 1]", rows.toString());
	}
}
