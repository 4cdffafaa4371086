/*
 * Connection properties for HTTPS, adding only constructors and clone on top of
 * PropertiesConnectionSecure. The constructors forward their arguments unchanged and offer four
 * ways to supply TLS setup: a key store file with its type, algorithm, provider and password; a
 * protocol name alone; explicit key managers, trust managers and random source; or a ready
 * SSLContext. Each comes in a form with a timeOutMs argument and a form without one.
 */
package com.zalrelix.comm.http;

import com.zalrelix.comm.PropertiesConnectionSecure;
import com.zalrelix.comm.ProxyEx;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class HttpsConnection extends PropertiesConnectionSecure {

	/**
	 * The throws list covers reading the key store file and building key material and the SSL
	 * context from it. The password is handed over as a char array.
	 */
	public HttpsConnection(String hostName, int port, int timeOutMs,
			ProxyEx proxy, String keyStorePath, String keyStoreType,
			String algorithm, String securProvider, char[] password,
			String protocol) throws NullPointerException, IOException,
			NoSuchAlgorithmException, KeyManagementException,
			KeyStoreException, CertificateException, UnrecoverableKeyException, NoSuchProviderException {
		super(hostName, port, timeOutMs, proxy, keyStorePath, keyStoreType,
				algorithm, securProvider, password, protocol);
	}

	/**
	 * Only the protocol name is given here, so the key and trust setup is left to the superclass.
	 */
	public HttpsConnection(String hostName, int port, int timeOutMs,
			ProxyEx proxy, String protocol) throws NoSuchAlgorithmException,
			KeyManagementException {
		super(hostName, port, timeOutMs, proxy, protocol);
	}

	public HttpsConnection(String hostName, int port, int timeOutMs,
			ProxyEx proxy, String protocol, KeyManager[] keyManagers,
			TrustManager[] trustManagers, SecureRandom random)
			throws NoSuchAlgorithmException, KeyManagementException {
		super(hostName, port, timeOutMs, proxy, protocol, keyManagers,
				trustManagers, random);
	}

	/**
	 * Taking a prebuilt SSLContext, this form declares no checked exception, which is why clone
	 * can use it.
	 */
	public HttpsConnection(String hostName, int port, int timeOutMs,
			ProxyEx proxy, SSLContext sslContext) {
		super(hostName, port, timeOutMs, proxy, sslContext);
	}

	public HttpsConnection(String hostName, int port, ProxyEx proxy,
			String keyStorePath, String keyStoreType, String algorithm,
			String securProvider, char[] password, String protocol)
			throws NullPointerException, IOException,
			NoSuchAlgorithmException, KeyManagementException,
			KeyStoreException, CertificateException, UnrecoverableKeyException, NoSuchProviderException {
		super(hostName, port, proxy, keyStorePath, keyStoreType, algorithm,
				securProvider, password, protocol);
	}

	public HttpsConnection(String hostName, int port, ProxyEx proxy,
			String protocol) throws NoSuchAlgorithmException,
			KeyManagementException {
		super(hostName, port, proxy, protocol);
	}

	public HttpsConnection(String hostName, int port, ProxyEx proxy,
			String protocol, KeyManager[] keyManagers,
			TrustManager[] trustManagers, SecureRandom random)
			throws NoSuchAlgorithmException, KeyManagementException {
		super(hostName, port, proxy, protocol, keyManagers, trustManagers,
				random);
	}

	public HttpsConnection(String hostName, int port, ProxyEx proxy,
			SSLContext sslContext) {
		super(hostName, port, proxy, sslContext);
	}
	
	@Override
	public HttpsConnection clone() {
		// The copy reuses getSslContext rather than repeating key store or manager setup, so it
		// cannot fail with a checked exception. A null proxy stays null; otherwise the proxy is
		// cloned.
		return new HttpsConnection(getHostName(), getPort(), getTimeOutMs(), (null != getProxy()) ? getProxy().clone() : null, getSslContext());				
	}
}
