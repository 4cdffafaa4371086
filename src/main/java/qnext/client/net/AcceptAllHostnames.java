/*
 * Returns true from verify for every hostname and session, so a connection using this verifier
 * passes any hostname check.
 */
package qnext.client.net;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

// ============================================================
// Accept all hostnames
// ============================================================
class AcceptAllHostnames implements HostnameVerifier {
	public boolean verify(String hostname, SSLSession session) { return true; }
}
