/*
 * Sends HTTP or HTTPS requests and returns the response body either whole or in chunks to a
 * ChunkListener. The public fetch and post methods set Content-Type in the shared headers table
 * and then call request. request copies every header onto a new connection, writes any body,
 * stores a cookie from the response and reads the body. Headers, including the stored Cookie, stay
 * on the instance, so later requests send them again. An optional PKCS12 client key store, loaded
 * through loadKeyStore, is used the next time the lazily built SSL context is created.
 */
package qnext.client.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class HttpFetcher {

	/**
	 * Bounds only the connect phase, at 8 seconds; reading the response has no timeout set here.
	 */
	private static final int connectTimeoutMs = 8000;
	/**
	 * Copied onto every request; Hashtable rejects null names and values, so setHeader(name, null)
	 * throws NullPointerException.
	 */
	Hashtable<String, String> headers = new Hashtable<String, String>();
	String baseUrl = "";

	KeyStore keyStore = null;
	KeyManagerFactory keyManagerFactory = null;
	Hashtable cookies = null;
	/**
	 * Built on the first HTTPS request and reused by later ones until loadKeyStore clears it.
	 */
	SSLContext sslContext = null;
	SSLSocketFactory socketFactory = null;
	
	public HttpFetcher() {
		headers.put("Content-Type", "text/html");
	}
	
	/**
	 * Loads a PKCS12 store from Data and initialises key managers with the same password; any
	 * failure, including a null password, returns false. Clearing sslContext and socketFactory
	 * makes the next HTTPS request rebuild them with the new keys.
	 */
	public boolean loadKeyStore(byte[] Data, String Password) {
		try {
			ByteArrayInputStream kstream = new ByteArrayInputStream(Data);
			keyStore = java.security.KeyStore.getInstance("PKCS12");
			keyStore.load(kstream, Password.toCharArray());
			keyManagerFactory = javax.net.ssl.KeyManagerFactory.getInstance("SunX509");
			keyManagerFactory.init(keyStore, Password.toCharArray());
			sslContext = null;
			socketFactory = null;
		} catch (Exception ex) {
			return false;
		}
		return true;
	}
	
	public void setContentType(String ct) {
		headers.put("Content-Type", ct);
	}
	
	public String getContentType() {
		return headers.get("Content-Type");
	}
	
	public void setBinaryContentType() {
		setContentType("application/octet-stream");
	}
	
	public void setFormContentType() {
		setContentType("application/x-www-form-urlencoded");
	}
	
	/**
	 * Reads until read returns -1, copying through an 8 KB buffer; a read of 0 bytes is skipped
	 * rather than taken as the end.
	 */
	protected byte[] readAll(InputStream istream) throws Exception {
		byte[] tmpbuf = new byte[8192];
		int n = 0;
		ByteArrayOutputStream ostream = new ByteArrayOutputStream();

		do {
			n = istream.read(tmpbuf);
			if (n > 0) {
				ostream.write(tmpbuf, 0, n);
			}
		} while (n >= 0);
		
		return ostream.toByteArray();
	}

	/**
	 * Retries reads that return 0, so the caller gets either a positive count or -1 at end of
	 * stream.
	 */
	protected int readChunk(InputStream istream, byte[] buf) throws Exception {
		int n = -1;
		do {
			n = istream.read(buf);
		} while (n == 0);
		return n;
	}
	
	public void setHeader(String headerName, String headerValue) {
		headers.put(headerName, headerValue);
	}
	
	public String getHeader(String headerName) {
		return headers.get(headerName);
	}
	
	public String fetchText(
			String url
	) throws GeneralSecurityException, MalformedURLException, java.io.IOException, Exception {
		setFormContentType();
		byte[] responsePacket = this.request(url, null, null);
		if (responsePacket == null) 
			return null;
		// Decodes with the platform default charset, unlike postForm, which uses ISO-8859-1.
		return new String(responsePacket);
	}
	
	public byte[] fetchBytes(
			String url
	) throws GeneralSecurityException, MalformedURLException, java.io.IOException, Exception {
		setBinaryContentType();
		return this.request(url, null, null);
	}

	/**
	 * Fetch a binary response and deliver it to {@code listener} in fixed-size
	 * chunks instead of accumulating into a single byte[]. The returned byte[]
	 * is null on success — all bytes have been delivered via the listener.
	 *
	 * Listener returns false to abort.
	 */
	public byte[] fetchBytes(
			String url, ChunkListener listener
	) throws GeneralSecurityException, MalformedURLException, java.io.IOException, Exception {
		setBinaryContentType();
		return this.request(url, null, null, listener);
	}

	public String postForm(
			String url, String postData
	) throws GeneralSecurityException, MalformedURLException, java.io.IOException, Exception {
		setFormContentType();
		byte[] responsePacket = this.request(url, null, postData);
		if (responsePacket == null)
			return null;
		return new String(responsePacket, "ISO-8859-1");
	}
	
	public byte[] postBytes(
			String url, byte[] postData
	) throws GeneralSecurityException, MalformedURLException, java.io.IOException, Exception {
		setBinaryContentType();
		return this.request(url, postData, null);
	}
	
	/**
	 * Walks header fields by index until getHeaderField returns null; entries with a null key,
	 * such as the status line, are skipped.
	 */
	protected void storeCookies(HttpURLConnection connection) {
		for (int i = 0; connection.getHeaderField(i) != null; i++) {
			String header, key;

			header = connection.getHeaderField(i);
			key = connection.getHeaderFieldKey(i);
			if (key==null) 
				continue;
			if (key.equalsIgnoreCase("Set-Cookie")) {
				// Each Set-Cookie overwrites the Cookie header with its part before the first ';',
				// so only the last one is kept and sent on later requests.
				this.setHeader("Cookie", header.split(";")[0]);
			}				
		}
	}

	/**
	 * Perform the HTTP request in streaming mode (listener non-null) or
	 * accumulated mode (listener null). In streaming mode, chunks are
	 * delivered to the listener via a reusable 8 KB buffer; the returned
	 * byte[] is null. Otherwise the entire response is returned.
	 */
	protected byte[] request(
			String requestURL, byte[] postBinary, String postForm, ChunkListener listener
	) throws GeneralSecurityException, MalformedURLException, java.io.IOException, UnknownHostException, Exception {
		byte[] responseData = null;
		HttpURLConnection httpc = null;
		URL url = null;
		DataOutputStream outStream = null;
		InputStream responseStream = null;
		Proxy proxy = null;

		try {
			//set up the connection
			url = new URL(requestURL);
			if (proxy != null) {
				httpc = (HttpURLConnection)url.openConnection(proxy);
			} else {
				httpc = (HttpURLConnection)url.openConnection();
			}
			httpc.setDoInput(true);
			httpc.setConnectTimeout(this.connectTimeoutMs);
			httpc.setUseCaches(false);
			// Output is enabled only when there is a body, so a request without one stays a GET.
			if (postBinary != null || postForm != null) {
				httpc.setDoOutput(true);
			}
			for (Enumeration k = headers.keys(); k.hasMoreElements();) {
				String key = (String)k.nextElement();
				String val = headers.get(key);
				httpc.setRequestProperty(key, val);
			}

			//add SSL factory (platform default certificate and hostname checks)
			if (httpc instanceof HttpsURLConnection) {
				HttpsURLConnection s = (HttpsURLConnection)httpc;

				// No trust managers are passed, so the platform's default certificate checks
				// decide which servers are accepted.
				if (sslContext == null) {
					sslContext = javax.net.ssl.SSLContext.getInstance("SSL");
					if (this.keyManagerFactory != null) {
						sslContext.init(keyManagerFactory.getKeyManagers(), null, new java.security.SecureRandom());
					} else {
						sslContext.init(null, null, new java.security.SecureRandom());
					}
					socketFactory = sslContext.getSocketFactory();
				}
				s.setSSLSocketFactory(socketFactory);
			}

			//prepare parameters to post
			if (postForm != null) {
				outStream = new DataOutputStream(httpc.getOutputStream());
				outStream.writeBytes(postForm);
				outStream.flush();
			} else if (postBinary != null) {
				outStream = new DataOutputStream(httpc.getOutputStream());
				outStream.write(postBinary);
				outStream.flush();
			}

			//record cookies
			storeCookies(httpc);
			//submit data and collect response
			responseStream = httpc.getInputStream();
			// Streaming mode reuses one 8 KB buffer, so only its first n bytes are valid in each
			// callback. readChunk never returns 0 for this buffer, so the loop ends only at end of
			// stream or when the listener returns false. In that case the thrown exception still
			// closes the streams in finally.
			if (listener != null) {
				byte[] chunkBuf = new byte[8192];
				int n;
				do {
					n = this.readChunk(responseStream, chunkBuf);
					if (n < 0) break;
					if (!listener.onChunk(chunkBuf, n)) {
						throw new Exception("abort requested");
					}
				} while (n > 0);
				responseData = null;
			} else {
				responseData = this.readAll(responseStream);
			}
		} catch (java.net.UnknownHostException ex) {
			// Rethrown carrying only the original message.
			throw new UnknownHostException(ex.getMessage());
		} catch (Exception ex) {
			throw ex;
		} finally {
			// Closes input before output; a close that throws raises its exception from finally.
			if (responseStream != null) {
				responseStream.close();
			}
			if (outStream != null) {
				outStream.close();
			}
		}
		
		return responseData;
	}

	protected byte[] request(
			String requestURL, byte[] postBinary, String postForm
	) throws GeneralSecurityException, MalformedURLException, java.io.IOException, UnknownHostException, Exception {
		// Accumulated mode: no listener, so the whole body is returned.
		return request(requestURL, postBinary, postForm, null);
	}
}
