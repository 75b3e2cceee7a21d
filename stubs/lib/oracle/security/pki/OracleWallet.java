/*
 * Stand-in for the maker's wallet library (not fetched).
 *
 * An auto-login wallet: a PKCS12 keystore written with java.security.KeyStore
 * as cwallet.sso in the wallet directory, opened with the fixed password
 * "autologin" (AUTO_LOGIN_PASSWORD). It holds
 *  - trusted certificates, as certificate entries "trusted_cert_N";
 *  - credentials: for alias A, the secret key entries "A.user" and
 *    "A.secret" whose bytes are the UTF-8 user name and secret.
 */
package oracle.security.pki;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;

import javax.crypto.spec.SecretKeySpec;

public class OracleWallet {
    public static final String AUTO_LOGIN_PASSWORD = "autologin";
    public static final String AUTO_LOGIN_FILE = "cwallet.sso";

    private final File file;
    private final KeyStore store;
    private int certCount = 0;

    /* A new, empty wallet that save() writes into the directory dir. */
    public OracleWallet(File dir) throws IOException, GeneralSecurityException {
        file = new File(dir, AUTO_LOGIN_FILE);
        store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
    }

    public void addTrustedCertificate(Certificate cert) throws KeyStoreException {
        store.setCertificateEntry("trusted_cert_" + (++certCount), cert);
    }

    public void createCredential(String alias, String user, String secret)
        throws OracleSecretStoreException {
        try {
            setSecret(alias + ".user", user);
            setSecret(alias + ".secret", secret);
        } catch (KeyStoreException e) {
            throw new OracleSecretStoreException(e);
        }
    }

    public void saveSSO() throws IOException, GeneralSecurityException {
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, AUTO_LOGIN_PASSWORD.toCharArray());
        }
    }

    private void setSecret(String name, String value) throws KeyStoreException {
        KeyStore.PasswordProtection pw =
            new KeyStore.PasswordProtection(AUTO_LOGIN_PASSWORD.toCharArray());
        store.setEntry(name, new KeyStore.SecretKeyEntry(
            new SecretKeySpec(value.getBytes(StandardCharsets.UTF_8), "AES")), pw);
    }
}
