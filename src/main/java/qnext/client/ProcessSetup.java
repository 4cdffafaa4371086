package qnext.client;

/**
 * Process-wide settings made first thing in main, before any socket or window exists.
 */
public class ProcessSetup {

	/**
	 * Peer addresses, netmasks and IP lists are handled as IPv4 dotted quads throughout, so the
	 * sockets are kept on the IPv4 stack.
	 */
	public static void apply() {
		System.setProperty("java.net.preferIPv4Stack", "true");
	}
}
