/*
 * Builds an X509TrustManager that accepts a server whose leaf certificate equals one embedded PEM
 * certificate, checking only that certificate's validity dates, and hands every other chain to the
 * platform's default trust manager. The constructor finds the default manager and parses the PEM
 * text. trustSSLCertificates puts an SSL socket factory built around a fresh instance onto an
 * HttpsURLConnection, along with a hostname verifier that defers to the default one. The socket
 * factory is built on first use and cached in a static field shared by all instances. Client
 * checks and accepted issuers go straight to the default manager.
 */
package oracle.backup.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CustomTrustManager implements X509TrustManager, TrustCertificates {
	/**
	 * Stays null if the factory offers no X509TrustManager, and then every method that delegates
	 * to it fails with a NullPointerException.
	 */
	private X509TrustManager	defaultTM		= null;

	static final String us2OpcCertString =
			"-----BEGIN CERTIFICATE-----\n" +
			"MIIFlTCCBH2gAwIBAgIQHoZDdWqqTR7ND6CmTwMwTTANBgkqhkiG9w0BAQUFADCB\n" +
			"tTELMAkGA1UEBhMCVVMxFzAVBgNVBAoTDlZlcmlTaWduLCBJbmMuMR8wHQYDVQQL\n" +
			"ExZWZXJpU2lnbiBUcnVzdCBOZXR3b3JrMTswOQYDVQQLEzJUZXJtcyBvZiB1c2Ug\n" +
			"YXQgaHR0cHM6Ly93d3cudmVyaXNpZ24uY29tL3JwYSAoYykxMDEvMC0GA1UEAxMm\n" +
			"VmVyaVNpZ24gQ2xhc3MgMyBTZWN1cmUgU2VydmVyIENBIC0gRzMwHhcNMTMxMTE4\n" +
			"MDAwMDAwWhcNMTQxMTE4MjM1OTU5WjCBzTELMAkGA1UEBhMCVVMxEzARBgNVBAgT\n" +
			"CkNhbGlmb3JuaWExFzAVBgNVBAcUDlJlZHdvb2QgU2hvcmVzMRswGQYDVQQKFBJP\n" +
			"cmFjbGUgQ29ycG9yYXRpb24xHjAcBgNVBAsUFVBESVQgTmV0d29yayBTZXJ2aWNl\n" +
			"czEzMDEGA1UECxQqVGVybXMgb2YgdXNlIGF0IHd3dy52ZXJpc2lnbi5jb20vcnBh\n" +
			"IChjKTA1MR4wHAYDVQQDFBUqLnVzMi5vcmFjbGVjbG91ZC5jb20wggEiMA0GCSqG\n" +
			"SIb3DQEBAQUAA4IBDwAwggEKAoIBAQC5GvNmi3t/JAPhvTLM9mn+mgUQh69Am+9t\n" +
			"A9JojdMzIxhk6wrVLEox3vUOdMU/Z13glahSCpaLxGHdFk/roiYEMy9jf2Be69Rv\n" +
			"RwNTztwoRvgB6vBy7wTT1WStkq4Trg4B5ulY5EjQ+ayH0+MXTxVTlfqzF0JV5BBd\n" +
			"K1zRzTPQS3gjJruq3NZi5lD7owh2ygjLT3lu8+rWZJwvefb1APIk/M0/yCJ1Kv+8\n" +
			"ek/7eoEPCO3qNPFo5q9HoBzDLqUSaXH0jePbuADKkM+rTinHqTFWL4Vk5m6R8Biz\n" +
			"A0BoYmuHayHGFK0f0yuttWNrU72e4onFRyrqbOEclV6JNbCYbXPFAgMBAAGjggGF\n" +
			"MIIBgTAgBgNVHREEGTAXghUqLnVzMi5vcmFjbGVjbG91ZC5jb20wCQYDVR0TBAIw\n" +
			"ADAOBgNVHQ8BAf8EBAMCBaAwRQYDVR0fBD4wPDA6oDigNoY0aHR0cDovL1NWUlNl\n" +
			"Y3VyZS1HMy1jcmwudmVyaXNpZ24uY29tL1NWUlNlY3VyZUczLmNybDBDBgNVHSAE\n" +
			"PDA6MDgGCmCGSAGG+EUBBzYwKjAoBggrBgEFBQcCARYcaHR0cHM6Ly93d3cudmVy\n" +
			"aXNpZ24uY29tL2NwczAdBgNVHSUEFjAUBggrBgEFBQcDAQYIKwYBBQUHAwIwHwYD\n" +
			"VR0jBBgwFoAUDURcFlNEwYJ+HSCrJfQBY9i+eaUwdgYIKwYBBQUHAQEEajBoMCQG\n" +
			"CCsGAQUFBzABhhhodHRwOi8vb2NzcC52ZXJpc2lnbi5jb20wQAYIKwYBBQUHMAKG\n" +
			"NGh0dHA6Ly9TVlJTZWN1cmUtRzMtYWlhLnZlcmlzaWduLmNvbS9TVlJTZWN1cmVH\n" +
			"My5jZXIwDQYJKoZIhvcNAQEFBQADggEBADm4J4Vq5V8GfdV5qqSabcRMCgcmuNKD\n" +
			"6l4LP04Hi3U8iQAIzUMEkqzO5TwjX2odLySOCIkpKFCAGJXHpOZ98p8NkQprpS5G\n" +
			"f7gfeXErvG8Iyt6qDel2n/rbPEZW6UBvk6gQOGHM0d6cMDYMwS7TKadkQ5o7O5+d\n" +
			"COGPCHCAJj3d0v14pFxlr84g4tm32eBOpYaZr0EDA9FxRlp1fW7D0THP6Jz5LhHZ\n" +
			"dzbWvJufgSreNKfxTUJucvaWed4LLLFi0eRzfZmkqBAPviOXLqiUMge1h3V7TgPt\n" +
			"ww72V0LvC8a+dNrU2DgMJBiLn1MItlHqPmxNk2yBb0V0w7GNX8b0MUw=\n" +
			"-----END CERTIFICATE-----";

    /**
     * The parsed form of the embedded PEM text, compared with the server's leaf certificate in
     * checkServerTrusted.
     */
    private X509Certificate	us2OpcCert;
	CustomTrustManager() {
		try {
			// Build Default TrustManager
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(
					TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trust store.
			tmf.init((KeyStore) null);
			// Find first X509TrustManager in the TrustManagerFactory
			for (TrustManager tm : tmf.getTrustManagers()) {
				// Only the first match is kept, because the break stops any later manager from
				// replacing it.
				if (tm instanceof X509TrustManager) {
					defaultTM = (X509TrustManager)tm;
					break;
				}
			}

			// Instantiate Certificate PEM content into X509Certificate
    		CertificateFactory cf = CertificateFactory.getInstance("X.509");
    		// getBytes uses the platform charset, which is harmless here because the PEM text is
    		// plain ASCII.
    		InputStream in = new ByteArrayInputStream(us2OpcCertString.getBytes());
    		us2OpcCert = (X509Certificate)cf.generateCertificate(in);
		}
		catch(Exception e) {
			// Any failure, such as a missing algorithm or an unparsable certificate, is rethrown
			// unchecked, so construction either completes or throws.
			throw new RuntimeException("CustomTrustManager", e);
		}
	}

	@Override
	public java.security.cert.X509Certificate[] getAcceptedIssuers() {
		// Default TrustManager returns accepted certificates
		return defaultTM.getAcceptedIssuers();
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		// These argument checks run before either branch, so both the pinned path and the
		// delegated path get a non-empty chain and auth type.
		if (chain == null || chain.length == 0) {
			throw new IllegalArgumentException("null or zero-length certificate chain");
		}
		if (authType == null || authType.length() == 0) {
			throw new IllegalArgumentException("null or zero-length authentication type");
		}

		// Only chain[0] is compared, and Certificate.equals compares encoded forms; the rest of
		// the chain and authType are not examined on this branch.
		if(chain[0].equals(us2OpcCert)) {
			// Server's certificate is same as us2.opc's. Check only For Date Validity
			try {
				// Throws both when the certificate is expired and when it is not yet valid; both
				// cases get the same message.
				chain[0].checkValidity();
			}
			catch(Exception e) {
				throw new CertificateException("Certificate has expired", e);
			}
		}
		else {
			// Otherwise fall back to Default Trust Manager
			defaultTM.checkServerTrusted(chain, authType);
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		defaultTM.checkClientTrusted(chain, authType);
	}

	/**
	 * Static, so once built, one factory serves every instance and every connection.
	 */
	private static SSLSocketFactory socketFactory = null;
	/**
	 * Wraps a new CustomTrustManager rather than this one, so the default lookup and PEM parsing
	 * run again on the first call.
	 */
	private SSLSocketFactory getTrustingSSLSocketFactory() {
		if (socketFactory != null) {
		    return socketFactory;
		}

		// Create CustomTrustManager
		TrustManager[] trustManagers = new TrustManager[] { new CustomTrustManager() };

		// Create SSL Context with CustomTrustManager
		SSLContext sc;
		try {
			sc = SSLContext.getInstance("SSL");
			// Null key managers mean no client certificate is offered, and a null SecureRandom
			// lets the context use its default source.
			sc.init(null, trustManagers, null);
		}
		catch(Exception e) {
			throw new RuntimeException("getTrustingSSLSocketFactory", e);
		}
		// The cache is set only after init succeeds, so a failure leaves it null and the next call
		// tries again.
		socketFactory = sc.getSocketFactory();
		return socketFactory;
	}

	/**
	 * Must run before the connection connects, because the socket factory and verifier are used
	 * when connecting.
	 */
	@Override
	public void trustSSLCertificates(HttpsURLConnection connection) {
		// Host name verifier that delegates to the default verifier
		HostnameVerifier hostNameVerifier = new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession sslSession) {
				// The default verifier is looked up on each call, so a later change to the global
				// default applies to connections set up earlier.
				return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
			}
		};

		// Set sslsocket Factory with Custom Trust Manager and Host Name Verifier
		getTrustingSSLSocketFactory();
		// Reads the static field filled by the call above instead of using that call's return
		// value.
		connection.setSSLSocketFactory(socketFactory);
		connection.setHostnameVerifier(hostNameVerifier);
	}
}
