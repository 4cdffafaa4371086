/*
 * A pool factory that builds HttpConnector objects from one fixed set of timeouts, proxy settings
 * and client name. All of them share the same CookieStore, so cookies retained by one connector
 * are applied by the others. It counts connectors created minus destroyed for its logs and checks
 * pooled objects by type. It also closes a connector's connection before passing it to the base
 * class for destruction.
 */
package qnext.client.redirect.connection;

import qnext.client.logging.DebugLoggers;
import qnext.client.logging.LogCategory;

import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.util.logging.Logger;

//*****************************************************************************
//DESCRIPTION:
/**
 *	HttpConnectorFactory Creates the pooled HttpConnector instances
 */
//*****************************************************************************
public class HttpConnectorFactory 
  extends qnext.client.redirect.pool.PoolObjectFactory 
{
  protected Logger logger = DebugLoggers.getLogger(LogCategory.REDIRECT);
  private int connectTimeout;
  private int requestTimeout;
  private Proxy proxy;
  private PasswordAuthentication credentials;
  private String proxyHost;
  private String proxyDomain; 
  private CookieStore cookieStore;
  private String clientName;
  /**
   * Live connectors: increased by each createObject and decreased by each destroyObject; the
   * destroy log shows the value before the decrement.
   */
  private int connectionCount = 0;

  private boolean closeAfterRequest = false;

 //***************************************************************************
 // Purpose: Constructor
 // 
 // Input:	clientName
 // Input:	connectTimeout
 // Input:	requestTimeout
 // Input:	proxy
 // Input:	credentials
 // Input:	proxyHost
 // Input:	proxyDomain
 // Input:	cookieStore
 // Input:	closeAfterRequest
 //***************************************************************************
  public HttpConnectorFactory(String clientName,
                              int connectTimeout,
                              int requestTimeout,
                              Proxy proxy,
                              PasswordAuthentication credentials,
                              String proxyHost,
                              String proxyDomain, 
                              CookieStore cookieStore,
                              boolean closeAfterRequest)
  {
    this.connectTimeout = connectTimeout;
    this.requestTimeout = requestTimeout;
    this.proxy = proxy;
    this.credentials = credentials;
    this.proxyHost = proxyHost;
    this.proxyDomain= proxyDomain; 
    this.cookieStore = cookieStore;
    this.closeAfterRequest = closeAfterRequest;
    this.clientName = clientName;
  }
  
  @Override
  public Object createObject() throws Exception
  {
    this.connectionCount++;
    this.logger.info(this.clientName + " is creating connection #" + this.connectionCount);
    // The same cookieStore reference goes to every connector, which is what makes the cookie lock
    // and list shared across the pool.
    return new HttpConnector(this.connectTimeout,
                           this.requestTimeout,
                           this.proxy,
                           this.credentials,
                           this.proxyHost,
                           this.proxyDomain,
                           this.cookieStore,
                           this.closeAfterRequest,
                           this.clientName);
  }
  
  @Override
  public void validateObject(Object obj) throws Exception
  {
    // only checks that the pooled object is a requester
    HttpRequester requester = null;
    // The cast throws ClassCastException for any object that is not an HttpRequester, and that is
    // how validation fails.
    requester = (HttpRequester)obj;
  }

  @Override
  public void destroyObject(Object obj) throws Exception
  {
    this.logger.info(this.clientName + " is destroying connection #" + this.connectionCount);
    this.connectionCount--;
    // A connector created without closeAfterRequest still holds its connection.
    if (obj instanceof HttpConnector && ((HttpConnector)obj).httpClient != null)
    {
      ((HttpConnector)obj).httpClient.closeConnection();
    }
    // Called only after the connector's connection, if any, has been closed.
    super.destroyObject(obj);
  }

}
