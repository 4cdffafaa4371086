package qnext.client.udp;

import qnext.client.server.DataParser;
import qnext.client.server.PeerWrapper;

// parser that hands raw incoming data to a UDP session
public final class UdpSimulationParser extends DataParser {
	private UDPSession session = null;
	public String getName() {
		return "UDP Simulation Parser";
	}
	/**
	 * Disables the ping monitor instead of sending a ping.
	 */
	public void sendPing() { //disable the ping monitor
		peerThread.getMonitor().setActive(false);
	}
	public boolean isParseable(Object obj) {
		return true; //get everything
	}
	/**
	 * Data arriving before setSession is refused. Anything that is not a PeerWrapper or byte[]
	 * fails the cast and returns false.
	 */
	public boolean parseData(Object obj) {
		if (obj instanceof PeerWrapper) //a PeerWrapper is just a formality here
			return true;
		try {
			byte[] data = (byte[])obj; //anything else is data
			if (session == null) //can't receive without a session
				return false;
			session.receiveData(data);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	protected void setSession(UDPSession session) {
		this.session = session;
		peerThread.getConnection().setTrafficClass(16);
	}
}
