/*
 * Sends GET and POST requests over one IHttpClient that is created on first use and reused
 * afterwards. request, which both post and get call, builds connection settings from the URL, sets
 * keep-alive and a User-Agent, and adds cookies from the shared CookieStore. After executing, it
 * retains the response cookies on status 200, or releases the cookie lock on any other status or
 * on an exception. When closeAfterRequest is set, the connection is closed after each request.
 */
package qnext.client.redirect.connection;

import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.PropertiesConnectionSecure;
import com.zalrelix.comm.ProxyEx;
import com.zalrelix.comm.http.Cookie;
import com.zalrelix.comm.http.FactoryHttp;
import com.zalrelix.comm.http.IHttpClient;
import com.zalrelix.comm.http.IHttpRequestClient;
import com.zalrelix.comm.http.IHttpResponseClient;
import com.zalrelix.comm.http.content.HttpContentOutSimple;
import qnext.client.logging.DebugLoggers;
import qnext.client.logging.LogCategory;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

// *****************************************************************************
// DESCRIPTION:
/**
 * HttpConnector Performs HTTP or HTTPS communications with a remote server
 */
// *****************************************************************************
public class HttpConnector implements HttpRequester {

  // *****************************************************************************
  // DESCRIPTION:
  /**
   * 
   * ProtocolScheme Transport scheme of a request URL
   */
  public static enum ProtocolScheme {
    HTTP,
    HTTPS;

    public static ProtocolScheme[] copyValues() {
      return values().clone();
    }
  }
  // end public static enum ProtocolScheme

  // *****************************************************************************
  // DESCRIPTION:
  /**
   * 
   * HttpMethod Method of a request
   */
  public static enum HttpMethod {
    GET,
    POST;

    public static HttpMethod[] copyValues() {
      return values().clone();
    }
  }

  protected int connectTimeout;
  protected int requestTimeout;
  protected PasswordAuthentication credentials;
  protected Proxy proxy;
  protected String proxyHost;
  protected String proxyDomain;
  protected CookieStore cookieStore = null;
  protected IHttpClient httpClient = null;
  /**
   * With false the connection stays open between requests, and HttpConnectorFactory.destroyObject
   * closes it when the connector leaves the pool.
   */
  protected boolean closeAfterRequest = false;
  protected String clientName = null;
  /**
   * Counts requests sent over the current connection; it is reset to zero when a client is created
   * or found disconnected, then increased once per request.
   */
  protected int connectionCount = 0;

  public HttpConnector(int connectTimeout, int requestTimeout, Proxy proxy,
      PasswordAuthentication credentials, String proxyHost,
      String proxyDomain, CookieStore cookieStore, boolean closeAfterRequest,
      String clientName) {
    this.connectTimeout = connectTimeout;
    this.requestTimeout = requestTimeout;
    this.proxy = proxy;
    this.credentials = credentials;
    this.proxyDomain = proxyDomain;
    this.proxyHost = proxyHost;
    this.cookieStore = cookieStore;
    this.closeAfterRequest = closeAfterRequest;
    this.clientName = clientName;
  }

  private void log(Level level, String msg) {
    Logger logger = DebugLoggers.getLogger(LogCategory.REDIRECT);
    logger.log(level, msg);
  }

  /**
   * Any protocol starting with "https" in any letter case is HTTPS; everything else is treated as
   * HTTP.
   */
  private ProtocolScheme protocolOf(URL url) {
    ProtocolScheme retval = ProtocolScheme.HTTP;
    String protocol = url.getProtocol();
    if (protocol.toLowerCase().startsWith("https")) {
      retval = ProtocolScheme.HTTPS;
    }
    return (retval);
  }

  /**
   * Example: where os.name begins with "Windows" and os.version is V, the part after the prefix
   * reads "(Windows; U; Windows NT V) Java/1.6.0". Systems that are neither Windows nor Mac report
   * Linux with the architecture rather than the version.
   */
  private String buildUserAgent() {
    String userAgent = "QnextDesktop/4.0 (";
    String osName = System.getProperty("os.name");
    String osVersion = System.getProperty("os.version");
    String osArch = System.getProperty("os.arch");

    if (osName.startsWith("Windows")) {
      userAgent = userAgent + "Windows;";
      userAgent = userAgent + " U;";
      userAgent = userAgent + " Windows NT " + osVersion;
      userAgent = userAgent + ")";
    } else {
      if (osName.startsWith("Mac")) {
        userAgent = userAgent + "Macintosh;";
        userAgent = userAgent + " U;";
        userAgent = userAgent + " Intel Mac OS X " + osVersion;
        userAgent = userAgent + ")";
      } else {
        // any other system is reported as Linux
        userAgent = userAgent + "X11;";
        userAgent = userAgent + " U;";
        userAgent = userAgent + " Linux " + osArch;
        userAgent = userAgent + ")";
      }
    }

    userAgent = userAgent + " Java/1.6.0";

    return (userAgent);
  }

  /**
   * Synchronized, so one connector carries one request at a time, and httpClient and
   * connectionCount are never changed by two requests at once.
   */
  private synchronized IHttpResponseClient request(URL url, byte[] out,
      MimeType mime, HttpMethod method) throws IOException {
    IHttpResponseClient response = null;
    String host = url.getHost();
    int port = url.getPort();
    String path = url.getPath();
    boolean special = false;
    long elapsed = 0;
    try {
      log(Level.FINE, "performing " + method + " request to URL " + url);
      ProtocolScheme protocol = protocolOf(url);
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
          log(Level.INFO,
              "(" + this.clientName + "): creating new connector instance to "
                  + url);
          this.httpClient = FactoryHttp.createClient(connector);
          this.connectionCount = 0;
        } else {
          log(Level.FINE, "found existing connector to " + url);
        }

        if (this.httpClient.isConnected()) {
          log(Level.FINE, "re-using existing connection to " + url);
        } else {
          log(Level.INFO,
              "(" + this.clientName + "): establishing new connection to "
                  + url);
          this.connectionCount = 0;
        }
        this.connectionCount++;
      }

      IHttpRequestClient request = null;

      if (method == HttpMethod.POST) {
        request = FactoryHttp.createRequest("POST", url);
        switch (mime) {
        case FORM:
          log(Level.FINE,
              "using POST mime type application/x-www-form-urlencoded");
          request.setHeader("Content-Type",
              "application/x-www-form-urlencoded");
          break;
        case BINARY:
          log(Level.FINE, "using POST mime type application/octet-stream");
          request.setHeader("Content-Type", "application/octet-stream");
          break;
        } // end switch
      } else {
        request = FactoryHttp.createRequest("GET", url);
      }

      request.setTimeOut(this.requestTimeout);
      request.addHeader("Connection", "keep-alive");

      String userAgent = this.buildUserAgent();
      request.addHeader("User-Agent", userAgent);
      if (this.cookieStore != null) {
        // applyCookies can block. If the store is empty or stale, this thread waits for the cookie
        // lock, and the outcomes below hand it back through retainResponseCookies or
        // releaseOnError.
        this.cookieStore.applyCookies(request);
      }
      if (method == HttpMethod.POST) {
        // A POST without a body sends empty content rather than none.
        if (null == out) {
          out = new byte[0];
        }
        HttpContentOutSimple content = new HttpContentOutSimple(out);
        request.setContentOut(content);
      }

      long begin = System.currentTimeMillis();
      response = this.httpClient.execute(request);
      elapsed = System.currentTimeMillis() - begin;
      if (path.indexOf("provide") >= 0) {
        special = true;
      }

      // On status 200 the store keeps the response cookies, and each cookie is also printed to
      // standard output.
      if (response != null && response.getStatusCode() == 200) {
        log(Level.FINE, "successfully completed request");
        if (this.cookieStore != null) {
          this.cookieStore.retainResponseCookies(response);
        }

        Collection<Cookie> cookies = response.getCookies();
        if (cookies != null) {
          for (Cookie nextCookie : cookies) {
            special = true;
            System.out.println(nextCookie.toString());
          }
        }
      } else {
        // Lets a thread that took the cookie lock in applyCookies give it up when no cookies are
        // retained.
        if (this.cookieStore != null) {
          this.cookieStore.releaseOnError();
        }
        log(Level.FINE,
            "error=" + response.getStatusCode()
                + " communicating with server: " + response.toString());
        log(
            Level.WARNING,
            "error=" + response.getStatusCode()
                + " communicating with server: "
                + response.getStatusMessage());
      }
    } catch (Throwable t) {
      if (this.cookieStore != null) {
        this.cookieStore.releaseOnError();
      }
      log(Level.WARNING,
          "exception " + t.getMessage() + " communicating with server " + url);
      // Any Throwable, including runtime errors, reaches the caller as an IOException whose cause
      // is the original.
      IOException toThrow = new IOException();
      toThrow.initCause(t);
      throw toThrow;
    } finally {
      // Runs after both success and failure, so with closeAfterRequest no connection is left open
      // between requests.
      if (this.closeAfterRequest && this.httpClient != null) {
        log(Level.FINE, "client is closing the connection");
        this.httpClient.closeConnection();
      }
    }
    return (response);
  }

  @Override
  public IHttpResponseClient post(URL url, byte[] out, MimeType mime)
      throws IOException {
    return (this.request(url, out, mime, HttpMethod.POST));
  }

  @Override
  public IHttpResponseClient get(URL url) throws IOException {
    // GET passes a null body and a null mime type; request reads neither for GET.
    return (this.request(url, null, null, HttpMethod.GET));
  }

}
