/*
 * Stand-in for the maker's crypto library (not fetched): an RSA private key
 * decoded from its PKCS#8 DER encoding, usable with java.security.Signature.
 */
package oracle.security.crypto.core;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;

public class RSAPrivateKey implements java.security.interfaces.RSAPrivateKey {
    private final java.security.interfaces.RSAPrivateKey key;

    public RSAPrivateKey(byte[] der) throws IOException {
        try {
            key = (java.security.interfaces.RSAPrivateKey)
                KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new IOException("Not a PKCS#8 RSA private key", e);
        }
    }

    @Override
    public BigInteger getPrivateExponent() {
        return key.getPrivateExponent();
    }

    @Override
    public BigInteger getModulus() {
        return key.getModulus();
    }

    @Override
    public String getAlgorithm() {
        return key.getAlgorithm();
    }

    @Override
    public String getFormat() {
        return key.getFormat();
    }

    @Override
    public byte[] getEncoded() {
        return key.getEncoded();
    }
}
