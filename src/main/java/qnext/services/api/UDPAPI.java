package qnext.services.api;

import qnext.client.udp.UdpManager;

/**
 * UDP API handed to plug-ins: the UDP manager it acts on.
 */
public final class UDPAPI {
	/** The UDP manager behind this API. */
	private UdpManager manager = null;

	public UDPAPI(UdpManager manager) {
		this.manager = manager;
	}
}
