/*
 * Test interface registered under a fixed key when it is constructed, and it accepts every remote
 * user. It ignores incoming data and close notices. When a session reports ready (code 1), it
 * starts a thread that waits 20 seconds and then closes the session, notifying the remote side.
 */
package qnext.client.udp;

import qnext.client.server.QnextServerCore;
import qnext.services.api.UDPInterface;

public final class UdpTestInterface implements UDPInterface { //UDP test class
	private QnextServerCore app = null;
	
	private class ReadyWaiter extends Thread {
		private int sessionId = 0; //session ready to close
		public ReadyWaiter(int sessionId) { //sleep until this closes, or timeout
			this.sessionId = sessionId;
		}
		/**
		 * synchronized is required because wait must own this thread's monitor; after the timeout
		 * or an interrupt, the session is closed.
		 */
		public synchronized void run() {
			try {
				wait(20000L);
			} catch (InterruptedException ie) {
			}
			app.udpSocketManager.closeSessionNotify(sessionId);
		}
	}
	private static final String TEST_KEY = "qnext UDP test connect";
	public UdpTestInterface(QnextServerCore app) {
		this.app = app;
		app.udpSocketManager.registerInterface(TEST_KEY,this);
	}
	public void parseUDPData(int sessionId, byte[] data) {
	}
	public void sessionCallback(int sessionId, int errorCode) {
		if (errorCode == 1) {
			if (app.hasDebugToken("udp"))
				System.out.println("Session: "+sessionId+" reports READY in interface");
			new ReadyWaiter(sessionId).start(); //sit for 20 seconds, then close
		}
	}
	public void sessionClosed(int sessionId) {
	}
	public void closeTestSession(int sessionId) {
		app.udpSocketManager.closeSessionNotify(sessionId);
	}
	public boolean acceptUser(boolean isClient) {
		return true; //accept anybody
	}
}
