/*
 * Builds TLS client sockets whose trust manager accepts whatever certificate chain the server
 * presents, so a connection can be opened to a server whose certificate is not otherwise trusted
 * and that certificate can then be read. Each createSocket call sets up a fresh TLS context over
 * the one shared TRUST_ALL array.
 */
package com.soltevo.mcpv.server.register;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Creates SSL sockets that accept any server certificate, self-signed ones included, so that a
 * server's own certificate can be read.
 */
public class EasySSLProtocolSocketFactory {

   /**
    * Both check methods return without throwing, and that is how any chain passes;
    * getAcceptedIssuers returns an empty array rather than null.
    */
   private static final TrustManager[] TRUST_ALL = new TrustManager[] { new X509TrustManager() {
      public X509Certificate[] getAcceptedIssuers() {
         return new X509Certificate[0];
      }

      public void checkClientTrusted( final X509Certificate[] certs, final String authType ) {
      }

      public void checkServerTrusted( final X509Certificate[] certs, final String authType ) {
      }
   } };

   public Socket createSocket( final String host, final int port ) throws IOException {
      try {
         SSLContext context = SSLContext.getInstance( "TLS" );
         context.init( null, TRUST_ALL, new SecureRandom() );
         return context.getSocketFactory().createSocket( host, port );
      } catch ( GeneralSecurityException e ) {
         // Failures while setting up the context, such as no TLS provider, are wrapped so that
         // callers handle a single IOException type.
         throw new IOException( e );
      }
   }
}
