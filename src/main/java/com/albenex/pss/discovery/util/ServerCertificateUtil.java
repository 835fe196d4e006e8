/*
 * Builds a Jetty server TLS context that uses a new self-signed certificate held only in memory.
 * The public entry point runs four steps in a fixed order: generate an EC key pair, issue a
 * certificate signed by that same key, store the key and certificate in an in-memory PKCS12
 * keystore, and give that keystore to a server context factory. Each call produces a new key and
 * certificate. Checked crypto and keystore failures are logged and rethrown as IOException, so
 * callers deal with a single exception type.
 */
package com.albenex.pss.discovery.util;

import com.albenex.pss.util.Log;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import pss.org.bouncycastle.asn1.x500.X500Name;
import pss.org.bouncycastle.asn1.x500.X500NameBuilder;
import pss.org.bouncycastle.asn1.x500.style.BCStyle;
import pss.org.bouncycastle.asn1.x509.BasicConstraints;
import pss.org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import pss.org.bouncycastle.asn1.x509.Extension;
import pss.org.bouncycastle.asn1.x509.KeyPurposeId;
import pss.org.bouncycastle.cert.CertIOException;
import pss.org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import pss.org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import pss.org.bouncycastle.operator.ContentSigner;
import pss.org.bouncycastle.operator.OperatorCreationException;
import pss.org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import pss.org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Utility class for working with server certificates.
 */
public class ServerCertificateUtil {

  private static final Log LOG = Log.makeLog();

  /**
   * Only static methods; the private constructor stops instances being created.
   */
  private ServerCertificateUtil() {
  }

  /**
   * Given the key algorithm (eg EC), return a signature algorithm.
   *
   * @param keyAlgorithm Key algorithm.
   * @return Signature algorithm compatible with the key algorithm.
   */
  private static String getSignatureAlgorithmForKey(String keyAlgorithm) throws InvalidKeyException {
    // The input is the JCA name from PrivateKey.getAlgorithm(). The only caller passes keys from
    // generateKeyPair, so in this class only the "EC" branch is reached. Any other name throws
    // InvalidKeyException, which the caller wraps in IOException.
    switch (keyAlgorithm) {
      case "RSA":
        return "SHA256withRSA";
      case "EC":
        return "SHA256withECDSA";
      case "DSA":
        return "SHA256withDSA";
      default:
        throw new InvalidKeyException("Unsupported key algorithm for certificate signing: " + keyAlgorithm);
    }
  }

  /**
   * Produces a key pair on the named curve secp256r1, using a new SecureRandom as the entropy
   * source.
   */
  private static KeyPair generateKeyPair() throws IOException {
    try {
      SecureRandom random = new SecureRandom();
      ECGenParameterSpec ecGenSpec = new ECGenParameterSpec("secp256r1");
      KeyPairGenerator keypairGen = KeyPairGenerator.getInstance("EC");
      keypairGen.initialize(ecGenSpec, random);
      return keypairGen.generateKeyPair();
    } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
      LOG.error(e,"Failed to generate key pair");
      // Wrapping lets the public method declare only IOException. The original cause stays
      // attached.
      throw new IOException(e);
    }
  }

  /**
   * Issuer and subject are the same X.500 name, and the certificate is signed with the subject's
   * own private key, so the result is self-signed. The name argument becomes the CN.
   */
  private static X509Certificate createSelfSignedCertificate(String name, KeyPair key) throws IOException {
    X500Name x500name = new X500NameBuilder()
        .addRDN(BCStyle.CN, name)
        .addRDN(BCStyle.OU, "Evidence")
        .addRDN(BCStyle.O, "Example Corp")
        .build();

    // Millisecond truncated time, as certificate dates only have millisecond resolution
    Instant start = Instant.now().truncatedTo(ChronoUnit.MILLIS);
    // On an Instant, ChronoUnit.DAYS counts as exactly 86,400 seconds. The certificate is
    // therefore valid for 365 × 24 hours from start, with no calendar or leap-year adjustment.
    Instant end = start.plus(365, ChronoUnit.DAYS);

    // Use the millisecond representation of now as the serial number
    long serial = start.toEpochMilli();
    // The serial number is the same millisecond value as the start of validity, so it is positive.
    BigInteger certSerialNumber = BigInteger.valueOf(serial);

    JcaX509v3CertificateBuilder certBuilder = new JcaX509v3CertificateBuilder(
        /* issuer / serial */
        x500name,
        certSerialNumber,
        /* active period */
        Date.from(start),
        Date.from(end),
        /* subject */
        x500name,
        /* Subject public key */
        key.getPublic());

    try {
      // CA=false
      var isCertificateAuthority = false;
      BasicConstraints basicConstraints = new BasicConstraints(isCertificateAuthority);
      // The extension is marked critical and CA=false, so verifiers must not accept this
      // certificate as an issuer of other certificates.
      certBuilder.addExtension(Extension.basicConstraints, true, basicConstraints);

      ExtendedKeyUsage extendedKeyUsage = new ExtendedKeyUsage(KeyPurposeId.anyExtendedKeyUsage);
      // The extended key usage allows any purpose and is not critical, so verifiers that do not
      // understand it may ignore it.
      certBuilder.addExtension(Extension.extendedKeyUsage, false, extendedKeyUsage);

      // The signature algorithm must match the key type, otherwise the signer builder fails.
      String signatureAlgorithm = getSignatureAlgorithmForKey(key.getPrivate().getAlgorithm());
      ContentSigner contentSigner = new JcaContentSignerBuilder(signatureAlgorithm).build(key.getPrivate());
      // build() signs the certificate with the private key. The converter then turns the result
      // into a standard JCA X509Certificate.
      return new JcaX509CertificateConverter().getCertificate(certBuilder.build(contentSigner));
    } catch (CertificateException | InvalidKeyException | OperatorCreationException | CertIOException e) {
      LOG.error(e, "Failed to create certificate");
      throw new IOException(e);
    }
  }

  private static KeyStore createKeyStore(String password, PrivateKey key, X509Certificate certificate) throws IOException{
    try {
      String alias = "server";
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      // load(null, …) creates an empty keystore. It must run before setKeyEntry, which throws
      // KeyStoreException on an uninitialised store.
      keyStore.load(null, password.toCharArray());
      // The chain holds just the self-signed certificate. The key entry is protected with the same
      // password as the store.
      keyStore.setKeyEntry(alias, key, password.toCharArray(), new Certificate[]{certificate});
      return keyStore;
    } catch (CertificateException | KeyStoreException |IOException | NoSuchAlgorithmException e) {
      LOG.error(e, "Error creating keystore");
      throw new IOException(e);
    }
  }

  private static SslContextFactory createSelfSignedSecureContextFactory(KeyStore keyStore, String password) {
    SslContextFactory.Server contextFactory = new SslContextFactory.Server();
    contextFactory.setKeyStore(keyStore);
    contextFactory.setKeyStorePassword(password);
    return contextFactory;
  }

  /**
   * The same password value goes to both the keystore and the factory, so the factory can open the
   * keystore it is given.
   */
  public static SslContextFactory createSelfSignedSecureContextFactory(String name) throws IOException {
    KeyPair key = generateKeyPair();
    X509Certificate certificate = createSelfSignedCertificate(name, key);
    String password = "";
    KeyStore keyStore = createKeyStore(password, key.getPrivate(), certificate);
    return createSelfSignedSecureContextFactory(keyStore, password);
  }
}
