package oracle.backup.util;

import javax.net.ssl.HttpsURLConnection;

/*
 * Sets up how an HTTPS connection decides which servers it trusts
 */
public interface TrustCertificates {
	/**
	 * Must run before the connection connects, since HttpsURLConnection refuses new SSL settings
	 * afterwards.
	 */
	void trustSSLCertificates(HttpsURLConnection connection);
}
