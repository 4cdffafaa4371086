/*
 * An X509 trust manager whose client and server checks return without throwing for any certificate
 * chain, and which returns null as its accepted issuers.
 */
package qnext.client.net;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

// ============================================================
// Trust all certificates
// ============================================================
class TrustAllManager implements X509TrustManager {
	public X509Certificate[] getAcceptedIssuers() { return null; }
	public void checkClientTrusted(X509Certificate[] certs, String authType) { }
	public void checkServerTrusted(X509Certificate[] certs, String authType) { }
}
