package com.zalrelix.comm;

import javax.net.ssl.SSLContext;

/**
 * Configuration of a server. It provide basic informations necessary for server.
 *
 * This object should be configured before it is used. It provide basic information for using TCP server.
 */
public interface ServerConfig {

   /** Code for unset attribute. */
   public static final int UNSET = -1;

   /**
    * Return the port number (UDP or TCP) according to different entity.
    *
    * @return port number
    */
   int getPort();

   /**
    * The host name of server. If it is bind to all interfaces, it return null.
    *
    * @return host name or IP.
    */
   String getHost();

   /**
    * Return ssl context. If it is not needed then return null.
    *
    * @return ssl context or null
    */
   SSLContext getSslContext();

   /**
    * Get socket timeout.
    *
    * @return get socket time out in miliseconds
    */
   int getTimeout();

   /**
    * Some complex server could request more then one port numbers from single configuration.
    *
    * @param key the parameter which port number we want (could be null for default)
    * @return port number
    */
   public int getPortFor(final String key);
}
