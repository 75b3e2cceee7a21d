/*
 * Stand-in for the maker's wallet library (not fetched): the exception that
 * the wallet's credential calls throw when the keystore refuses.
 */
package oracle.security.pki;

public class OracleSecretStoreException extends Exception {
    public OracleSecretStoreException(Throwable cause) {
        super(cause);
    }
}
