/*
 * Makes an HTTPS connection accept every server certificate chain and every host name:
 * trustSSLCertificates installs this object as the connection's only trust manager, then adds a
 * host name verifier that always returns true.
 */
package oracle.backup.util;

import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/*
 * Trusts any certificate chain and any host name (-no-check-certificate)
 */
public class AllTrustManager implements X509TrustManager, TrustCertificates {
	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// An empty array means no issuers are advertised to the peer.
		return new X509Certificate[0];
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public void trustSSLCertificates(HttpsURLConnection connection) {
		try {
			SSLContext sc = SSLContext.getInstance("SSL");
			// Null key managers and null random make the context use the defaults for those parts,
			// so only the trust decision changes.
			sc.init(null, new TrustManager[] { this }, null);
			connection.setSSLSocketFactory(sc.getSocketFactory());
		}
		catch(Exception e) {
			throw new RuntimeException("trustSSLCertificates", e);
		}
		// Without this, a certificate whose name does not match the host would still fail the
		// connection, even though the chain is accepted.
		connection.setHostnameVerifier((hostname, sslSession) -> true);
	}
}
