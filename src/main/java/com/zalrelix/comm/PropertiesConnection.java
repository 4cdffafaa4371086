/*
 * Holds the host, port, connect timeout and optional proxy for an outgoing connection. Every
 * constructor ends in the four-argument one, so the timeout defaults to 60 seconds and the proxy
 * to null when they are not given.
 */
package com.zalrelix.comm;

/**
 *  Connection properties. If the connection needs to go through proxy, it is stored here.
 */
public class PropertiesConnection implements IPropertiesConnection {
   private ProxyEx proxy = null;
   private String hostName;
   private int port;
   /**
    * Every constructor overwrites this value, so this initializer only documents the default.
    */
   private int timeOutMs = DEFAULT_TIMEOUT_MS;

   /** 60 seconds */
   private static final int DEFAULT_TIMEOUT_MS = 60*1000; // 60 seconds

   public PropertiesConnection(String host, int port, ProxyEx proxy){
      this(host, port, DEFAULT_TIMEOUT_MS, proxy);
   }

   public PropertiesConnection(String host, int port, int connectTimeOutMs, ProxyEx proxy){
      this.proxy = proxy;
      this.hostName = host;
      this.port=port;
      this.timeOutMs = connectTimeOutMs;
   }

   public PropertiesConnection(String host, int port){
     this(host, port, (ProxyEx)null);
   }

   public PropertiesConnection(String host, int port, int connectTimeOutMs){
      this(host, port, connectTimeOutMs, null);
   }

   @Override
   public String getHostName(){
     return hostName;
   }

   @Override
   public int getPort(){
     return port;
   }

   @Override
   public ProxyEx getProxy(){
     return proxy;
   }

   @Override
   public int getTimeOutMs() {
      return timeOutMs;
   }

   public void setConnectTimeOut(int timeOutMs) {
      this.timeOutMs = timeOutMs;
   }

   public void setProxy(ProxyEx proxy) {
      this.proxy = proxy;
   }

   public void setPort(int port) {
      this.port = port;
   }

   public void setHostName(String hostName) {
      this.hostName = hostName;
   }

   @Override
   public PropertiesConnection clone(){
     // The copy gets its own ProxyEx through ProxyEx.clone, so a later setProxy on either object
     // doesn't affect the other; host, port and timeout are copied as values.
     return new PropertiesConnection(hostName, port, timeOutMs, proxy!=null? proxy.clone() : null);
   }

   @Override
   public String toString(){
      final StringBuilder b = new StringBuilder(32);
      b.append(getHostName());
      b.append(':').append(getPort());
      // A missing proxy appears as the text null, for example example.org:8080, proxy:null.
      b.append(", proxy:").append(getProxy());
      return b.toString();
   }
}
