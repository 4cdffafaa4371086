/*
 * Extends the plain connection settings with an SSLContext that is built once, at construction,
 * and then handed out through getSslContext. The context comes from one of three sources: a ready
 * SSLContext, explicit key and trust managers, or a keystore file read by loadKeyStoreContext. The
 * keystore path feeds the same store to both a trust and a key manager factory. Each path that
 * builds a context ends in createSslContext, which subclasses may override. Constructors that take
 * a timeout pass it to the superclass; the others get the 60 second default.
 */
package com.zalrelix.comm;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class PropertiesConnectionSecure extends PropertiesConnection implements IPropertiesConnectionSecure{

   /** Reused by clone() */
   private SSLContext sslContext;

   /** Uses the platform's default trust managers. */
   public PropertiesConnectionSecure(String host, int port, ProxyEx proxy, String protocolSecureContext)
         throws  NoSuchAlgorithmException,
            KeyManagementException {
      // Passes null key managers and a null SecureRandom, which SSLContext.init replaces with its
      // own defaults; only the trust side is set explicitly, from the platform trust store.
      this(host, port, proxy, protocolSecureContext, null, defaultTrustManagers(), null);
   }


   /** Uses the platform's default trust managers. */
   public PropertiesConnectionSecure(String host, int port, int connectTimeOutMs, ProxyEx proxy, String protocolSecureContext)
         throws NoSuchAlgorithmException,
            KeyManagementException {
      this(host, port, connectTimeOutMs, proxy, protocolSecureContext, null, defaultTrustManagers(), null);
   }

   /**
    * Stores the given context as is, with no null check, unlike setSslContext; a null here makes
    * getSslContext return null.
    */
   public PropertiesConnectionSecure(String host, int port, ProxyEx proxy, SSLContext sslContext) {
      super(host, port, proxy);
      this.sslContext = sslContext;
   }

   /**
    * clone uses this overload, so the copy keeps the timeout and shares the existing SSLContext
    * without building a new one or throwing checked exceptions.
    */
   public PropertiesConnectionSecure(String host, int port, int connectTimeOutMs, ProxyEx proxy, SSLContext sslContext) {
      super(host, port, connectTimeOutMs, proxy);
      this.sslContext = sslContext;
   }

   public PropertiesConnectionSecure(String host, int port, ProxyEx proxy, String protocolSecureContext,
                                     KeyManager[] managerKey, TrustManager[] trustManagers, SecureRandom random)
         throws NoSuchAlgorithmException, KeyManagementException {
      super(host, port, proxy);
      // These checks run only after super has stored host, port and proxy, because super must come
      // first; key managers and random may be null, only protocol and trust managers are required.
      if (null == protocolSecureContext)
         throw new NullPointerException("protocolSecureContext");
      if (null == trustManagers)
         throw new NullPointerException("trustManagers");
      // createSslContext is overridable and runs inside this constructor, so an override sees the
      // subclass's own fields still at their default values.
      this.sslContext = createSslContext(protocolSecureContext, managerKey, trustManagers, random);
   }

   public PropertiesConnectionSecure(String host, int port, int connectTimeOutMs, ProxyEx proxy, String protocolSecureContext,
                                     KeyManager[] managerKey, TrustManager[] trustManagers, SecureRandom random)
         throws NoSuchAlgorithmException, KeyManagementException {
      super(host, port, connectTimeOutMs, proxy);
      if (null == protocolSecureContext)
         throw new NullPointerException("protocolSecureContext");
      if (null == trustManagers)
         throw new NullPointerException("trustManagers");

      this.sslContext = createSslContext(protocolSecureContext, managerKey, trustManagers, random);
   }

   /**
    * Only path, type and protocol are checked for null; a null securProvider makes
    * loadKeyStoreContext look up both factories by algorithm alone.
    */
   public PropertiesConnectionSecure(String host, int port, ProxyEx proxy, String pathKeystore, String typeKeystore,
                                     String algorithm, String securProvider, char[] passwordKeystore, String protocolSecureContext)
         throws NullPointerException,
            IOException,
            NoSuchAlgorithmException,
            KeyManagementException,
            KeyStoreException,
            CertificateException,
            UnrecoverableKeyException,
            NoSuchProviderException {
      super(host, port, proxy);
      if (null == pathKeystore)
         throw new NullPointerException("pathKeystore");
      if (null == typeKeystore)
         throw new NullPointerException("typeKeystore");
      if (null == protocolSecureContext)
         throw new NullPointerException("protocolSecureContext");
      this.sslContext = loadKeyStoreContext(protocolSecureContext, pathKeystore, typeKeystore,
            passwordKeystore, algorithm, securProvider);
   }

   public PropertiesConnectionSecure(String host, int port, int connectTimeOutMs, ProxyEx proxy, String pathKeystore, String typeKeystore,
                                     String algorithm, String securProvider, char[] passwordKeystore, String protocolSecureContext)
         throws NullPointerException,
            IOException,
            NoSuchAlgorithmException,
            KeyManagementException,
            KeyStoreException,
            CertificateException,
            UnrecoverableKeyException,
            NoSuchProviderException {
      super(host, port, connectTimeOutMs, proxy);
      if (null == pathKeystore)
         throw new NullPointerException("pathKeystore");
      if (null == typeKeystore)
         throw new NullPointerException("typeKeystore");
      if (null == protocolSecureContext)
         throw new NullPointerException("protocolSecureContext");
      this.sslContext = loadKeyStoreContext(protocolSecureContext, pathKeystore, typeKeystore,
            passwordKeystore, algorithm, securProvider);
   }

   /**
    * Trust managers of the default algorithm, initialised with the platform's default trust store.
    */
   private static TrustManager[] defaultTrustManagers() throws NoSuchAlgorithmException, KeyManagementException {
      final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      try {
         tmf.init((KeyStore) null);
      } catch (KeyStoreException e) {
         // Wraps the KeyStoreException so the constructors using default trust only have to
         // declare NoSuchAlgorithmException and KeyManagementException.
         throw new KeyManagementException(e);
      }
      return tmf.getTrustManagers();
   }

   private SSLContext loadKeyStoreContext(String protocolSecureContext, String pathKeystore, String typeKeystore,
                                          char[] passwordKeystore, String algorithm, String securProvider)
         throws IOException,
            KeyStoreException,
            NoSuchAlgorithmException,
            CertificateException,
            UnrecoverableKeyException,
            KeyManagementException,
            NoSuchProviderException {
      // An unknown store type fails here with KeyStoreException before the file is opened.
      final KeyStore ks = KeyStore.getInstance(typeKeystore);
      // The same password both opens the store and recovers the private keys at kmf.init, so the
      // keys must share the store password.
      try (FileInputStream in = new FileInputStream(pathKeystore)) {
         ks.load(in, passwordKeystore);
      }

      TrustManagerFactory tmf;
      KeyManagerFactory kmf;
      // The same algorithm name and provider serve both factories, so the algorithm must be one
      // that both a TrustManagerFactory and a KeyManagerFactory support.
      if (securProvider != null) {
         tmf = TrustManagerFactory.getInstance(algorithm, securProvider);
         kmf = KeyManagerFactory.getInstance(algorithm, securProvider);
      } else {
         tmf = TrustManagerFactory.getInstance(algorithm);
         kmf = KeyManagerFactory.getInstance(algorithm);
      }
      // One store acts as both trust store and key store: its certificates decide which peers are
      // accepted, and its private keys are what this side presents.
      tmf.init(ks);
      kmf.init(ks, passwordKeystore);

      final TrustManager[] trustManagers = tmf.getTrustManagers();
      final KeyManager[] managersKey = kmf.getKeyManagers();

      // A null SecureRandom leaves the choice of randomness source to the context.
      return createSslContext(protocolSecureContext, managersKey, trustManagers, null);
   }

   /**
    * Allows subclass to generate SSLContext in different way.
    *
    * @param protocolSecureContext protocol to use
    * @param managerKeys key managers for SSL context
    * @param trustManagers trust manager for SSL context
    * @param secureRandom source of randomness
    * @return SSL context object
    * @throws NoSuchAlgorithmException when algorithm is not found
    * @throws KeyManagementException general key mgmt problem
    */
   protected SSLContext createSslContext(String protocolSecureContext,
                                        KeyManager[] managerKeys, TrustManager[] trustManagers, SecureRandom secureRandom)
         throws NoSuchAlgorithmException, KeyManagementException {
      final SSLContext ctx = SSLContext.getInstance(protocolSecureContext);
      // Null key or trust manager arrays and a null random are replaced by SSLContext.init with
      // installed defaults; the context returned is already initialised.
      ctx.init(managerKeys, trustManagers, secureRandom);
      return ctx;
   }

   public SSLContext getSslContext() {
      return sslContext;
   }

   /**
    * Null is rejected, so after this setter getSslContext always returns a context.
    */
   public void setSslContext(SSLContext sslContext) {
      if (sslContext == null)
         throw new NullPointerException("SSLContext");
      this.sslContext = sslContext;
   }

   @Override
   public PropertiesConnectionSecure clone(){
      // The proxy is cloned but the SSLContext instance is shared between original and copy, so no
      // keystore is read again.
      return new PropertiesConnectionSecure(this.getHostName(), this.getPort(), this.getTimeOutMs(),
            null!=this.getProxy() ? this.getProxy().clone() : null,
            this.getSslContext());
   }

   @Override
   public String toString(){
      // Prefixes the parent's text, for example Secure example.org:443, proxy:null.
      return "Secure "+super.toString();
   }
}
