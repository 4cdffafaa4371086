/*
 * Describes an HTTP or SOCKS proxy with optional credentials and an NTLM host and domain, with
 * every field final and set once in the constructor. Both constructors end in the one that rejects
 * a null type; the user/password form first turns the pair into a PasswordAuthentication, or null
 * when either half is missing. createFromJavaProxy and getJavaProxyType convert from and to
 * java.net.Proxy, where an absent or direct Java proxy maps to null rather than to a ProxyEx.
 */
package com.zalrelix.comm;

import com.zalrelix.comm.util.CommLogger;

import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;

public final class ProxyEx  {

   public enum Type {
      HTTP,
      SOCKS;
      /**
       * Maps the two proxying kinds of java.net.Proxy.Type one to one; DIRECT has no counterpart
       * and is rejected, and a null type throws NullPointerException from the switch itself.
       */
      public static final Type fromJavaProxy(Proxy.Type type) throws IllegalArgumentException{
         switch (type) {
            case HTTP:
               return Type.HTTP;
            case SOCKS:
               return Type.SOCKS;
            case DIRECT:
               throw new IllegalArgumentException("Cannot use direct type to define proxy");
            default:
               throw new IllegalArgumentException("Unknown java proxy: "+type);
         }
      }
   }

   private final Type type;
   private final String host;
   private final int port;
   private final PasswordAuthentication auth;
   private final String hostNtlm;
   private final String domainNtlm;

   /**
    * @param type      type of proxy
    * @param host      proxy addr
    * @param port      proxy port
    * @param auth      authentication. If null no auth is added.
    * @param hostNtlm  host, null to use default. Use only for NTLM
    * @param domainNtlm domain, null if proxy is not marked, but use only if NTLM proxy.
    * @throws NullPointerException if type is null
    */
   public ProxyEx(final Type type, final String host, final int port, final PasswordAuthentication auth,
                  final String hostNtlm, final String domainNtlm)
         throws NullPointerException{
      if (null==type)
         throw new NullPointerException("proxy type");

      this.type = type;
      this.host = host;
      this.port = port;
      this.auth = auth;
      this.hostNtlm = hostNtlm;
      this.domainNtlm = domainNtlm;

      // A SOCKS proxy given NTLM values is still built with them kept; the mismatch is only logged
      // as a warning.
      if (type.equals(Type.SOCKS) && (null != hostNtlm || null!= domainNtlm)) {
         CommLogger.getLogger().traceWarn("HttpProxyHandler", "Socks proxy cannot interpret NTLM host/domain!");
      }
   }

   public ProxyEx(final Type type, final String host, final int port, final String user, final String password,
                  final String hostNtlm, final String domainNtlm)
         throws NullPointerException{
      this(type, host, port, createAuth(user, password), hostNtlm, domainNtlm);
   }

   /**
    * @param user user name
    * @param password password
    * @return {@code null} unless both user and password are given
    */
   private static final PasswordAuthentication createAuth(String user, String password)  {
      // For example a user name with a null password logs a warning and yields null, so the proxy
      // is then used without authentication.
      PasswordAuthentication auth = null;
      // Document log error of incomplete data
      if (null != user) {
         if (null != password) {
            auth = new PasswordAuthentication(user, password.toCharArray());
         }else
            CommLogger.getLogger().traceWarn("Auth", "Only username in authorization: "+user);
      } else if (null != password) {
         CommLogger.getLogger().traceWarn("Auth", "Only password in authorization");
      }

      return auth;
   }

   public Type getType() {
      return type;
   }

   public boolean isHttp(){
      return type.equals(Type.HTTP);
   }

   public boolean isSocks(){
      return type.equals(Type.SOCKS);
   }

   public PasswordAuthentication getAuth() {
      return auth;
   }

   public String getHostNtlm() {
      return hostNtlm;
   }

   public String getDomainNtlm() {
      return domainNtlm;
   }

   public static final Proxy.Type getJavaProxyType(final ProxyEx proxyConfig)
   {
      Proxy.Type ptype;
      // proxyConfig must not be null; the type is compared by identity, which works for enum
      // constants.
      if (proxyConfig.getType() == Type.HTTP)
         ptype = Proxy.Type.HTTP;
      else if (proxyConfig.getType() == Type.SOCKS)
         ptype = Proxy.Type.SOCKS;
      else
         throw new IllegalStateException("Unknown type: "+proxyConfig.getType());
      return ptype;
   }

   public static final ProxyEx createFromJavaProxy(final Proxy proxy, final PasswordAuthentication auth,
                       final String host, final String domain){
      final ProxyEx proxyConfig;
      // Null, NO_PROXY and any DIRECT proxy all mean no proxy, so null is returned instead of a
      // ProxyEx.
      if (null == proxy || Proxy.NO_PROXY.equals(proxy) || proxy.type() == Proxy.Type.DIRECT){
         proxyConfig = null;
      }else{
         // The cast assumes the address is an InetSocketAddress; getHostName may perform a reverse
         // lookup when the address was created from an IP.
         final InetSocketAddress javaSocketAddr = (InetSocketAddress)proxy.address();
         // fromJavaProxy never sees DIRECT here, because the branch above already handled it.
         proxyConfig = new ProxyEx(Type.fromJavaProxy(proxy.type()),
            javaSocketAddr.getHostName(),
            javaSocketAddr.getPort(),
            auth, host, domain);
      }
      return proxyConfig;
   }

   public Proxy.Type getJavaProxyType(){
      return getJavaProxyType(this);
   }

   public String getHostProxy() {
      return host;
   }

   public int getPortProxy() {
      return port;
   }

   @Override
   public ProxyEx clone(){
      // Fields are copied by reference, so the clone shares the same PasswordAuthentication; the
      // constructor runs again and repeats the SOCKS/NTLM warning where it applies.
      return new ProxyEx(this.type, this.host, this.port, this.auth,  this.hostNtlm, this.domainNtlm);
   }

   @Override
   public String toString(){
      final StringBuilder b = new StringBuilder(64);
      b.append("type=").append(type)
       .append(", host=").append(host)
       .append(", potr=").append(port)
       .append(", auth=").append(auth)
      .append(", hostNtlm=").append(hostNtlm)
      .append(", domainNtlm=").append(domainNtlm);
      return b.toString();
   }
}
