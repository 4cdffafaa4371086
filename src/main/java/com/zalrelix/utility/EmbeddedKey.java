package com.zalrelix.utility;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

public class EmbeddedKey
 {

  // --- Constructors ---
  public EmbeddedKey (String certificateText) throws Exception
   {
    // The text is an X.509 certificate (PEM or DER text as given)
    CertificateFactory factory = CertificateFactory.getInstance("X.509");
    Certificate certificate = factory.generateCertificate(new ByteArrayInputStream(certificateText.getBytes("ISO-8859-1")));
    key = certificate.getPublicKey();
   }

  // --- Variables ---
  private PublicKey key = null;

  // --- Methods ---
  public PublicKey getKey ()
   {
    return key;
   }

 }
