/*
 * Runs a streamed HTTP or HTTPS GET and hands the body to a URLByteListener as it arrives.
 * download sets byteListener, wraps this connector in a ResponseStreamContent and executes the
 * request. The client then calls back onHead, onContent and onError, which store the response,
 * forward bytes and record a failure in fields that download reads once execute returns. The
 * IHttpClient is created on the first call and kept for later ones.
 */
package qnext.client.redirect.connection;

import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.PropertiesConnectionSecure;
import com.zalrelix.comm.ProxyEx;
import com.zalrelix.comm.http.FactoryHttp;
import com.zalrelix.comm.http.IHttpClient;
import com.zalrelix.comm.http.IHttpRequestClient;
import com.zalrelix.comm.http.IHttpResponseClient;
import qnext.client.logging.DebugLoggers;
import qnext.client.logging.LogCategory;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import qnext.client.internal.URLByteListener;

// *****************************************************************************
// DESCRIPTION:
/**
 * DownloadConnector Provides an HTTP-based connection that can accommodate very
 * large transfers in a streamed mode.
 */
// *****************************************************************************
public class DownloadConnector implements ResponseListener {

  // *****************************************************************************
  // DESCRIPTION:
  /**
   * 
   * DownloadScheme Transport scheme of a download URL
   */
  public static enum DownloadScheme {
    HTTP,
    HTTPS;

    public static DownloadScheme[] copyValues() {
      return values().clone();
    }
  }

  protected int connectTimeout;
  protected int requestTimeout;
  protected PasswordAuthentication credentials;
  protected Proxy proxy;
  protected String proxyHost;
  protected String proxyDomain;
  /**
   * Created by the first download and reused afterwards; later calls build a new connector
   * description, but it does not replace this client.
   */
  protected IHttpClient httpClient = null;
  protected URLByteListener byteListener = null;
  protected IHttpResponseClient response = null;
  /**
   * Set by onError during execute and rethrown by download wrapped in an IOException; reset to
   * null at the start of each download.
   */
  Throwable failure = null;

  public DownloadConnector(int connectTimeout, int requestTimeout,
      Proxy proxy, PasswordAuthentication credentials, String proxyHost,
      String proxyDomain) {
    super();

    this.connectTimeout = connectTimeout;
    this.requestTimeout = requestTimeout;
    this.proxy = proxy;
    this.credentials = credentials;
    this.proxyDomain = proxyDomain;
    this.proxyHost = proxyHost;
  }

  private void log(Level level, String msg) {
    Logger logger = DebugLoggers.getLogger(LogCategory.REDIRECT);
    logger.log(level, msg);
  }

  /**
   * Any protocol starting with "https" in any letter case maps to HTTPS; every other protocol
   * falls back to HTTP.
   */
  private DownloadScheme schemeOf(URL url) {
    DownloadScheme retval = DownloadScheme.HTTP;
    String protocol = url.getProtocol();
    if (protocol.toLowerCase().startsWith("https")) {
      
      retval = DownloadScheme.HTTPS;
    }
    return (retval);

  }

  public IHttpResponseClient download(URL url,
                                      URLByteListener listener)
      throws IOException
  {
    IHttpResponseClient response = null;
    String host = url.getHost();
    // getPort returns -1 when the URL names no port, so the branches below substitute 80 for HTTP
    // and 443 for HTTPS.
    int port = url.getPort();
    this.byteListener = listener;
    // Clears the previous download's results so a stale response or failure is not reported for
    // this one.
    this.failure = null;
    this.response = null;
    try {
      log(Level.FINE, "performing GET/download request to URL " + url);
      DownloadScheme protocol = schemeOf(url);
      PropertiesConnection connector = null;
      ProxyEx usefulProxy = ProxyEx.createFromJavaProxy(this.proxy,
          this.credentials, proxyHost, proxyDomain);
      switch (protocol) {
      case HTTP:
        if (port < 1) {
          port = 80;
        }
        connector = new PropertiesConnection(host, port, this.connectTimeout,
            usefulProxy);
        break;
      case HTTPS:
        if (port < 1) {
          port = 443;
        }
        connector = new PropertiesConnectionSecure(host, port,
            this.connectTimeout, usefulProxy, "TLS");
        break;
      } // end switch

      synchronized (this) {
        if (this.httpClient == null) {
          log(Level.FINE, "creating new connector instance to " + url);
          this.httpClient = FactoryHttp.createClient(connector);
        } else {
          log(Level.FINE, "found existing connector to " + url);
        }

        if (this.httpClient.isConnected()) {
          log(Level.FINE, "re-using existing connection to " + url);
        } else {
          log(Level.FINE, "establishing new connection to " + url);
        }
      }

      IHttpRequestClient request = null;

      request = FactoryHttp.createRequest("GET", url);
      request.setTimeOut(this.requestTimeout);
      request.addHeader("Connection", "keep-alive");
      // With a null listener no request is executed and response stays null, so download logs a
      // null response and returns null.
      if (listener != null) {
        ResponseStreamContent contentIn = new ResponseStreamContent(this);
        request.setContentIn(contentIn);
        this.httpClient.execute(request, contentIn);
      }

      // The failure is thrown inside the try, so the catch below wraps it in an IOException like
      // any other error.
      if (this.failure != null) {
        log(Level.WARNING, "download exception: " + this.failure.getMessage());
        throw this.failure;
      }
      response = this.response;
      // A non-200 status is only logged and the response is still returned; its body was not
      // forwarded, because ResponseStreamContent passes content on only for status 200.
      if (response != null && response.getStatusCode() == 200) {
        log(Level.FINE, "successfully completed request");
      } else {
        if (response != null) {
          log(Level.WARNING, "error=" + response.getStatusCode()
                                  + " communicating with server: "
                                  + response.toString());
          log(Level.WARNING, "error=" + response.getStatusCode()
                                  + " communicating with server: "
                                  + response.getStatusMessage());
        } else {
          log(Level.WARNING, "null response communicating with server");
        }
      }
    } catch (Throwable t) {
      log(Level.WARNING,
           "exception " + t.getMessage() + " communicating with server " + url);
      IOException toThrow = new IOException();
      toThrow.initCause(t);
      throw toThrow;
    } finally {
      // Cleared even on exception, so a late onContent call logs a warning instead of writing to a
      // finished caller's listener.
      this.byteListener = null;
    }
    return (response);
  }

  /**
   * Synchronized like onHead so the two callbacks do not interleave; content that arrives while no
   * download is active is dropped with a warning.
   */
  @Override
  public synchronized void onContent(byte[] content, int length)
  {
    if (null != this.byteListener) {
      this.byteListener.bytesIn(content, length);
    } else {
      log(Level.WARNING, "No listener content will not be handled");
    }

  }

  @Override
  synchronized public void onHead(IHttpResponseClient response)
  {
    this.response = response;
  }

  @Override
  public void onError(Throwable e)
  {
    this.failure = e;
  }

}
