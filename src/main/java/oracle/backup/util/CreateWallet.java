package oracle.backup.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Collections;
import java.util.Properties;

import oracle.security.pki.OracleWallet;

/*
 * Creates the auto-login wallet that holds the credentials and the
 * trusted certificates, and reads and writes PEM text.
 */
public class CreateWallet
{
  // PEM text of DER bytes: base64 in lines of 64 characters
  public static String writePEMFormat(byte[] der, String type)
  {
    String nl = System.getProperty("line.separator");
    // The MIME encoder puts no separator after the last line, hence the nl added here. For
    // example, 100 DER bytes give 136 base64 characters, in lines of 64, 64 and 8.
    return "-----BEGIN " + type + "-----" + nl +
      Base64.getMimeEncoder(64, nl.getBytes()).encodeToString(der) + nl +
      "-----END " + type + "-----" + nl;
  }

  // The base64 between the BEGIN and END lines, without line breaks
  public static String getPEMFormatBody(String pem)
  {
    StringBuilder sb = new StringBuilder();
    boolean body = false;
    // Text before BEGIN and after END is ignored, and only the first block is read. With no BEGIN
    // line the result is empty.
    for (String line : pem.split("\\r?\\n"))
    {
      if (line.startsWith("-----BEGIN "))
        body = true;
      else if (line.startsWith("-----END "))
        break;
      else if (body)
        sb.append(line.trim());
    }
    return sb.toString();
  }

  public OracleWallet createWallet(Properties p, TrustCertificates tm)
    throws Exception
  {
    // -walletdir must be set, since File throws NullPointerException on a null path.
    File dir = new File(p.getProperty("-walletdir"));
    if (!dir.exists() && !dir.mkdirs())
      throw new IOException("Cannot create directory " + dir);
    OracleWallet w = new OracleWallet(dir);

    // The server's certificate chain
    if (p.getProperty("-no-import-certificate") == null)
    {
      Certificate[] certs =
        FileDownload.getCertificates(p.getProperty("-host"), tm);
      // A null chain adds nothing, and the wallet is still saved.
      if (certs != null)
      {
        for (Certificate c : certs)
          w.addTrustedCertificate(c);
      }
    }

    // Certificate files given by the user, PEM or DER
    String files = p.getProperty("-trustedcerts");
    if (files != null)
    {
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      // A comma-separated list. Each file may hold several certificates, and all of them are
      // added.
      for (String f : files.split(","))
      {
        try (InputStream in = new FileInputStream(f.trim()))
        {
          for (Certificate c : cf.generateCertificates(in))
            w.addTrustedCertificate(c);
        }
      }
    }

    // All certificates of the Java truststore
    if (p.getProperty("-import-all-trustcerts") != null)
    {
      String pass = p.getProperty("-truststorepass");
      // The store type is detected from the file. A null password loads the store without checking
      // its integrity.
      KeyStore ks = KeyStore.getInstance(
        new File(p.getProperty("-truststorefile")),
        pass == null ? null : pass.toCharArray());
      for (String alias : Collections.list(ks.aliases()))
      {
        // Key entries are skipped; only trusted certificates are copied.
        if (ks.isCertificateEntry(alias))
          w.addTrustedCertificate(ks.getCertificate(alias));
      }
    }

    w.saveSSO();
    return w;
  }

  public void createCert(OracleWallet w, String alias, String user,
                         String secret)
    throws Exception
  {
    w.createCredential(alias, user, secret);
    // Each credential is saved at once, so it is on disk even if a later step fails.
    w.saveSSO();
  }
}
