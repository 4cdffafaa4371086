package qnext.client.user;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The event monitor's classification of a queued event, as the tray flash and the popup read it.
 */
public class NodeEventMonitorTest {

	@Test
	public void notificationWithoutHandlerIsGeneric() {
		NodeEventMonitor monitor = new NodeEventMonitor(null);
		try {
			NodeEvent event = new NodeEvent(null, 0);
			event.setNotificationType(2);
			assertEquals(NodeEventMonitor.TYPE_GENERIC, monitor.getEventType(event));
		} finally {
			NodeEventQueue.setListener(null);
		}
	}
}
