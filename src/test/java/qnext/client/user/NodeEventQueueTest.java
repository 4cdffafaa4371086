package qnext.client.user;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

import qnext.client.implement.PeerNodeMenu;
import qnext.client.server.QnextServerCore;
import qnext.client.zone.EngineFixture;

/**
 * A node's event queue as the IM window reads it: the contact tree marks an event processed
 * before it hands it to its handler, and the handler then takes that event off the queue.
 */
public class NodeEventQueueTest {

	@Test
	public void handlerTakesTheEventTheTreeMarkedProcessed() throws Exception {
		PeerNodeMenu handler = (PeerNodeMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { PeerNodeMenu.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						return null;
					}
				});
		QnextServerCore core = EngineFixture.newCore(null);
		PeerNode node = new PeerNodeClient(core.getAccountManager().getCurrentEntry().getPeers(), "bob", 1001, 22);
		NodeEvent first = new NodeEvent(handler, "hello", 1001);
		NodeEvent second = new NodeEvent(handler, "again", 1001);
		node.event.addEvent(first);
		node.event.addEvent(second);

		node.event.setProcessed(first, true);
		assertSame(first, node.event.getNextEvent(PeerNodeMenu.class));

		node.event.removeEvent(first);
		assertSame(second, node.event.getNextEvent(PeerNodeMenu.class));
		node.event.removeEvent(second);
		assertNull(node.event.getNextEvent(PeerNodeMenu.class));
	}
}
