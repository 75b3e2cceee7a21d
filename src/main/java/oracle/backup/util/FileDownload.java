/*
 * Wraps one HttpURLConnection per instance. The constructor opens it unconnected with a request
 * method, an Accept header and optional certificate handling. addHttpAuthHeader then attaches a
 * Basic, Digest or signature-based BMC Authorization header. getHttpResponse or
 * getHttpResponseJson connects and stores the status, message and body text in fields that the
 * getters read. Headers and request data must be set before any response call, because the
 * connection cannot take headers once it is connected. Static helpers cover proxy setup, a
 * retrying file download, zip extraction, certificate retrieval and the hashing, encoding and
 * signing the auth headers use.
 */
package oracle.backup.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.json.Json;
import javax.json.JsonException;
import javax.json.JsonReader;
import javax.json.JsonStructure;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.xml.bind.DatatypeConverter;

import oracle.security.crypto.core.RSAPrivateKey;

public class FileDownload {

    private static final Logger lg = Logger.getLogger(Thread.currentThread().getStackTrace()[0].getClassName());

    /**
     * Created unconnected by the constructor and used by every instance method; the response
     * fields below keep their defaults until getHttpResponse runs.
     */
    private HttpURLConnection conn = null;
    private TrustCertificates trustManager = null;
    private int responseCode = 0;
    private String responseMessage = null;
    private String responseBody = null;
    /**
     * Set only when the status is 400 or above, in which case responseBody stays null.
     */
    private String errorBody = null;

    /**
     * Selects which private helper addHttpAuthHeader uses to build the Authorization header.
     */
    public enum AuthMethod {
        BASIC(1),
        DIGEST(2),
        BMC(3);

        private int value;
        AuthMethod(int i) { this.value = i; }
    }

    /**
     * The constant's name goes straight to setRequestMethod, so GET becomes the HTTP method string
     * "GET".
     */
    public enum ReqMethod {
        GET(1),
        HEAD(2),
        POST(3),
        PUT(4);

        private int value;
        ReqMethod(int i) { this.value = i; }
    }

    public FileDownload(String url, TrustCertificates trustManager) {
        this(url, ReqMethod.GET, trustManager);
    }

    /**
     * Only creates the connection object; no network traffic happens until a response, stream or
     * connect call. A malformed URL surfaces as a RuntimeException wrapping the IOException.
     */
    public FileDownload(String url, ReqMethod method, TrustCertificates trustManager) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection)new URL(url).openConnection();
            conn.setRequestMethod(method.toString());
            conn.setRequestProperty("Accept", "*/*");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Certificate handling applies only to https URLs; the manager is kept either way so that
        // the Digest challenge connection can reuse it.
        if (trustManager != null && conn instanceof HttpsURLConnection)
            trustManager.trustSSLCertificates((HttpsURLConnection)conn);

        this.conn = conn;
        this.trustManager = trustManager;
    }

    /**
     * Defaults to Basic authentication.
     */
    public void addHttpAuthHeader(String username, String password) {
        addHttpAuthHeader(username, password, AuthMethod.BASIC);
    }

    public void addHttpAuthHeader(String username, String password, AuthMethod auth) {
        addHttpAuthHeader(username, password, null, auth);
    }

    /**
     * With a payload the BMC signature scheme is used: username is taken as the key id and
     * password as the base64 private key text that sign decodes.
     */
    public void addHttpAuthHeader(String username, String password, byte[] payload) {
        addHttpAuthHeader(username, password, payload, AuthMethod.BMC);
    }

    /**
     * A null username leaves the request without an Authorization header. This must run before the
     * connection is opened, because HttpURLConnection rejects new request properties after
     * connecting.
     */
    public void addHttpAuthHeader(String username, String password, byte[] payload, AuthMethod auth) {
        if (username == null)
            return;

        switch (auth) {
            case BASIC:
                addBasicAuthHeader(conn, username, password);
                break;
            case DIGEST:
                addDigestAuthHeader(conn, trustManager, username, password);
                break;
            case BMC:
                addBmcAuthHeader(conn, username, password, payload);
                break;
            default:
                break;
        }
    }

    public HttpURLConnection getHttpConnection() {
        return conn;
    }

    public int getHttpResponseCode() {
        return responseCode;
    }

    public String getHttpResponseMessage() {
        return responseMessage;
    }

    public String getHttpResponseBody() {
        return responseBody;
    }

    public String getHttpResponseErrorBody() {
        return errorBody;
    }

    public String getHeaderField(String name) {
        return conn.getHeaderField(name);
    }

    /**
     * Connects if needed, then reads the status and body. A failed TLS handshake prints guidance
     * and ends the whole process with exit code 1 instead of throwing.
     */
    public void getHttpResponse() throws IOException {
        try {
            responseCode = conn.getResponseCode();
            responseMessage = conn.getResponseMessage();
        }
        catch (SSLHandshakeException ex) {
            URL url = conn.getURL();
            String host = url.getProtocol() + "://" + url.getHost();
            System.out.println(String.format("  Error: Cannot establish SSL connection to %s .\n"
                                     +"    If you'd like to turn off certificate verification, please use option -no-check-certificate.\n"
                                     +"    Otherwise, please import the required certificate for %s to the local JAVA truststore %s .",
                                      host, host, System.getProperty("javax.net.ssl.trustStore")));
            System.exit(1);
        }

        InputStream is = null;
        // Error statuses carry their body on the error stream; getInputStream throws an
        // IOException for them.
        if (responseCode >= 400) {
            is = conn.getErrorStream();
        }
        else {
            // Bodies of successful HEAD, POST and PUT requests are not read, so responseBody stays
            // null for those methods.
            if (conn.getRequestMethod().equalsIgnoreCase(ReqMethod.GET.name()))
                is = conn.getInputStream();
        }

        if (is != null) {
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();

            String line;
            // readLine drops line terminators, so a multi-line body is stored as one joined line;
            // for example "{\n}" is stored as "{}".
            while ((line = br.readLine()) != null)
                sb.append(line);

            if (responseCode >= 400)
                errorBody = sb.toString();
            else
                responseBody = sb.toString();
        }
    }

    /**
     * Returns null when there is no success body (an error status or a non-GET request) or when
     * the body is not valid JSON; parse errors are only logged at fine level.
     */
    public JsonStructure getHttpResponseJson() throws IOException {
        JsonStructure js = null;
        getHttpResponse();
        if (responseBody != null) {
            try {
                JsonReader rdr = Json.createReader(new StringReader(responseBody));
                js = rdr.read();
                rdr.close();
            }
            catch (JsonException ex) {
                lg.fine("Error loading JSON structure.");
            }
        }
        return js;
    }

    /**
     * Enables output and writes the bytes. It must be called before getHttpResponse, since the
     * request body can only be sent before the response is requested.
     */
    public void putHttpRequestData(byte[] payload) throws IOException {
        conn.setDoOutput(true);
        conn.getOutputStream().write(payload);
    }

    /**
     * Opens a connection only to read the server's certificate chain. Returns null for a non-https
     * address, and also after a failed handshake, which prints advice instead of throwing.
     */
    public static Certificate[] getCertificates(String host, TrustCertificates manager) throws IOException {
        FileDownload fd = new FileDownload(host, manager);

        if (!(fd.conn instanceof HttpsURLConnection))
            return null;

        HttpsURLConnection conn = (HttpsURLConnection)fd.conn;
        Certificate[] certs = null;
        try {
            conn.connect();
            certs = conn.getServerCertificates();
        } catch (SSLHandshakeException e) {
            System.out.println(String.format("  Error: Cannot establish SSL connection to %s .\n"
                                           + "    If SSL connection is unnecessary, please use option -no-import-certificate to skip certificate retrieval.\n"
                                           + "    If SSL connection is necessary, please use option -no-check-certificate to verify the returned certificate from %s .", host, host));
        } catch (SSLPeerUnverifiedException e) {
            throw new RuntimeException(e);
        }
        return certs;
    }

    /**
     * Sets JVM-wide proxy properties that every later URL connection reads. A missing port
     * defaults to 80 for http and 443 for https; a null host leaves all settings unchanged.
     */
    public static void setHttpProxy(final String proxyHost, final String proxyPort, final String proxyId, final String proxyPass) {
        if (proxyHost == null)
            return;

        System.setProperty("http.proxySet", "true");
        System.setProperty("http.proxyHost", proxyHost);
        System.setProperty("http.proxyPort", (proxyPort != null ?  proxyPort : "80"));
        System.setProperty("https.proxySet", "true");
        System.setProperty("https.proxyHost", proxyHost);
        System.setProperty("https.proxyPort", (proxyPort != null ?  proxyPort : "443"));

        // The XOR is true when exactly one of the two values is given, and that case ends the
        // process.
        if ((proxyId == null) ^ (proxyPass == null)) {
            System.out.println("  Error: Either both, or neither, of -proxyId and -proxyPass must be specified.");
            System.exit(1);
        }
        if (proxyId != null) {
            Authenticator.setDefault(
                new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        // Answers only proxy challenges for the configured host on the port stored
                        // for the requesting protocol; for example, an https request is checked
                        // against https.proxyPort. Any other request gets null, so no credentials
                        // are sent.
                        if (getRequestorType() == Authenticator.RequestorType.PROXY) {
                            String protocol = getRequestingProtocol().toLowerCase();
                            String port = System.getProperty(protocol + ".proxyPort");

                            if (getRequestingHost().equalsIgnoreCase(proxyHost)) {
                                if (getRequestingPort() == Integer.parseInt(port)) {
                                    return new PasswordAuthentication(proxyId, proxyPass.toCharArray());
                                }
                            }
                        }
                        return null;
                    }
                }
            );
        }
    }

    /**
     * Returns true if a plain TCP connection to host and port succeeds within 3000 ms, and false
     * on refusal, timeout or an unresolvable host.
     */
    public static boolean socksConnect(String host, int port) {
        int timeout = 3000;
        Socket socket = new Socket();

        try {
            socket.connect(new InetSocketAddress(host, port), timeout);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Streams the resource at address into localFileName, overwriting the file, with up to five
     * attempts. A failed handshake or an unknown host is rethrown at once. Any other IOException,
     * including a short read, costs one attempt, and the fifth failure is rethrown.
     */
    public static void download(String address, String localFileName, TrustCertificates trustManager, String username, String password, AuthMethod auth)
      throws IOException {
        OutputStream out = null;
        InputStream in = null;
        HttpURLConnection conn = null;
        int retry = 5;

        while (retry > 0) {
            try {
                // Each attempt builds a fresh connection and sets its auth header again.
                FileDownload fd = new FileDownload(address, trustManager);
                fd.addHttpAuthHeader(username, password, auth);
                conn = fd.conn;
                in = conn.getInputStream();
                out = new FileOutputStream(new File(localFileName));

                int numRead;
                long numWritten = 0;
                byte[] buffer = new byte[1024 * 128];
                long start_time = System.currentTimeMillis();
                while((numRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, numRead);
                    numWritten += numRead;
                }
                long end_time = System.currentTimeMillis();
                // Counted in whole seconds; a transfer under one second gives 0, which skips the
                // rate line and avoids dividing by zero.
                long total_time = (end_time - start_time)/1000;
                lg.fine(String.format("Downloaded %d bytes in %d seconds.", numWritten, total_time));
                if (total_time > 0)
                    lg.fine(String.format("Transfer rate was %s bytes/second.", numWritten/total_time));
                // getContentLengthLong returns -1 when the server sends no length, so this check
                // only catches transfers shorter than a declared length.
                if (numWritten < conn.getContentLengthLong()) {
                    throw new IOException("Download terminated unexpectedly.");
                }
                retry = 0;
            }
            catch (SSLHandshakeException e) {
                throw e;
            }
            catch (UnknownHostException e) {
                lg.fine("Error: Download failure: UnknownHostException");
                throw e;
            }
            catch(IOException e) {
                lg.fine(String.format("Error: Download failure: %s.", e.toString()));
                --retry;
                if (retry <= 0) throw e;
            }
            finally {
                // Runs after every attempt, so the file and connection are closed before the next
                // attempt reopens them.
                try {
                    if (in != null)
                        in.close();
                    if (out != null)
                        out.close();
                    if (conn != null)
                        conn.disconnect();
                }
                catch (IOException ioe) {
                    throw ioe;
                }
            }
        }
    }

    /**
     * Extracts every entry of zf under dir, creating parent directories as needed and overwriting
     * existing files. Any I/O failure, including a rejected entry, is rethrown as a
     * RuntimeException, possibly after earlier entries were already written.
     */
    public static void unzip(File zf, String dir) {
        final int BUFFER_SIZE = 1024;

        try (FileInputStream fis = new FileInputStream(zf);
             ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis))) {
            BufferedOutputStream dest = null;
            String basePath = new File(dir + System.getProperty("file.separator")).getCanonicalPath();
            // getCanonicalPath drops the trailing separator; adding it back stops a sibling
            // directory such as /out2 from passing the prefix test for /out.
            if (!basePath.endsWith(File.separator))
                basePath = basePath + File.separator;
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                int count;
                byte data[] = new byte[BUFFER_SIZE];

                File zipout = new File(dir + System.getProperty("file.separator") + entry.getName());
                // An entry name such as ../x resolves outside dir and aborts the extraction.
                if (!zipout.getCanonicalPath().startsWith(basePath))
                    throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
                if (entry.isDirectory()) {
                    zipout.mkdirs();
                    continue;
                }
                zipout.getParentFile().mkdirs();
                try (FileOutputStream fos = new FileOutputStream(zipout)) {
                    dest = new BufferedOutputStream(fos, BUFFER_SIZE);
                    while ((count = zis.read(data, 0, BUFFER_SIZE)) != -1)
                        dest.write(data, 0, count);
                    dest.flush();
                    dest.close();
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Encodes the string's bytes in the platform default charset and strips any line breaks, so
     * the base64 text fits on one header line.
     */
    public static String base64Encode(String userPassword) throws Exception {
        String encoding = DatatypeConverter.printBase64Binary(userPassword.getBytes());
        return encoding.replaceAll("\n", "");
    }

    /**
     * Builds "Basic " plus the base64 of user:password; for example, user a with password b gives
     * "Basic YTpi".
     */
    private static void addBasicAuthHeader(HttpURLConnection connection, String username, String password) {
        String encodedAuthorization;
        try {
            encodedAuthorization = base64Encode(username+":"+password);
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        connection.setRequestProperty("Authorization", "Basic " + encodedAuthorization);
    }

    /**
     * Signs the request with RSA-SHA256. Host, date and the request target (the lowercased method
     * plus path and query, e.g. "get /a?b=1") are always included. For POST, the content type, the
     * length and the SHA-256 of the payload are added, so payload must be non-null for POST.
     */
    private static void addBmcAuthHeader(HttpURLConnection connection, String keyId, String privateKey, byte[] payload) {

        String method = connection.getRequestMethod();
        String host = connection.getURL().getHost();
        String path = connection.getURL().getPath();
        String query = connection.getURL().getQuery();
        String date = httpDate();
        String target = method.toLowerCase() + " " + path + (query == null ? "" : ("?" + query));

        Map<String, String> headers = new HashMap<>();
        headers.put("host", host);
        headers.put("date", date);
        headers.put("(request-target)", target);

        if (method.equalsIgnoreCase(ReqMethod.POST.name())) {
            headers.put("content-type", "application/json");
            headers.put("content-length", Integer.toString(payload.length));
            headers.put("x-content-sha256", sha256Digest(payload));
        }

        // (request-target) is signed but is no HTTP header: a server refuses a header of that name
        for (Map.Entry<String, String> entry : headers.entrySet())
            if (!entry.getKey().equals("(request-target)"))
                connection.setRequestProperty(entry.getKey(), entry.getValue());

        // Both strings iterate the same HashMap, so the header list and the signed lines come out
        // in the same order, which a verifier needs in order to rebuild the signed string.
        String sigHeaders = makeSignedHeaders(headers);
        // trim removes the final newline that makeCanonicalHeaders leaves.
        String stringToSign = makeCanonicalHeaders(headers).trim();

        lg.fine(String.format("StringToSign:\n%s", stringToSign));

        String authorization = String.format("Signature version=\"1\",keyId=\"%s\",algorithm=\"rsa-sha256\",headers=\"%s\",signature=\"%s\"",
                                             keyId, sigHeaders, DatatypeConverter.printBase64Binary(sign(privateKey, stringToSign)));
        connection.setRequestProperty("Authorization", authorization);
    }

    /**
     * Adds a header only when the challenge answers with 401 and a Digest WWW-Authenticate header;
     * otherwise the connection is left unchanged. The challenge itself is always sent as GET.
     */
    private static void addDigestAuthHeader(HttpURLConnection connection, TrustCertificates trustManager, String username, String password) {
        // The challenge is read on a connection of its own: this one must stay unconnected to take the header
        HttpURLConnection challenge = new FileDownload(connection.getURL().toString(), trustManager).conn;
        int code;
        try {
            code = challenge.getResponseCode();
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        String wwwAuthHeader = challenge.getHeaderField("WWW-Authenticate");

        if (code == 401 && (wwwAuthHeader != null) && (wwwAuthHeader.indexOf("Digest ") == 0)) {
            // substring(6) removes "Digest", and trim removes the space that follows it.
            Hashtable data = parseHttpDigest(wwwAuthHeader.substring(6).trim());

            MessageDigest md5;
            try {
                md5 = MessageDigest.getInstance("MD5");
            }
            catch (NoSuchAlgorithmException e) {
                throw new RuntimeException("Could not find MD5 algorithm", e);
            }

            // MessageDigest.digest resets the instance, so the same md5 object can hash A1, A2 and
            // the response in turn.
            String A1 = username + ":" + data.get("realm") + ":" + password;
            md5.update(A1.getBytes());
            A1 = digest2HexString(md5.digest());

            URL url = connection.getURL();
            String A2 = "GET:" + url.getPath();
            md5.update(A2.getBytes());
            A2 = digest2HexString(md5.digest());

            // A new random client nonce is made on each call, and the nonce count is fixed at
            // 00000001.
            String cnonce = Integer.toString(Math.abs(new Random().nextInt()));
            String ncvalue = "00000001";
            // The response is MD5 of HA1:nonce:nc:cnonce:qop:HA2, the qop form of digest
            // authentication.
            String responseSeed = A1 + ":" + data.get("nonce") + ":" + ncvalue + ":" + cnonce + ":" + data.get("qop") + ":" + A2;
            md5.update(responseSeed.getBytes());
            String response = digest2HexString(md5.digest());

            String encodedAuthorization = "Digest username=\"" + username + "\", realm=\""
                                          + data.get("realm") + "\", nonce=\"" + data.get("nonce")
                                          + "\", uri=\"" + url.getPath() + "\", response=\"" + response
                                          + "\", algorithm=\"" + data.get("algorithm") + "\", cnonce=\""
                                          + cnonce +"\", nc=" + ncvalue + ", qop=\"" + data.get("qop") + "\"";

            connection.setRequestProperty("Authorization", encodedAuthorization);
        }
    }

    /**
     * Returns the current UTC time in HTTP date form, with English day and month names through
     * Locale.US; "GMT" is appended as literal text after the formatted part.
     */
    static String httpDate() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date()) + "GMT";
    }

    /**
     * Produces space-separated lowercase key names in the map's iteration order; for example, keys
     * host and date give "host date" or "date host". A null or empty map gives "".
     */
    static String makeSignedHeaders(Map headers) {
        StringBuilder buf = new StringBuilder();
        if (headers != null) {
            boolean firstHeader = true;
            Iterator i = headers.keySet().iterator();
            while(i.hasNext()) {
                String hashKey = (String)i.next();
                if (firstHeader)
                    firstHeader = false;
                else
                    buf.append(" ");
                buf.append(hashKey.toLowerCase());
            }
        }
        return buf.toString();
    }

    /**
     * Writes one "key: value" line per entry, each ending in a newline, and skips entries with a
     * null key or value.
     */
    static String makeCanonicalHeaders(Map headers) {
        StringBuilder buf = new StringBuilder();

        if (headers != null) {
            Iterator i = headers.keySet().iterator();
            while (i.hasNext()) {
                String key = (String)i.next();
                String value = (String)headers.get(key);
                if (key != null && value != null)
                    buf.append(key.toLowerCase() + ": " + value + "\n");
            }
        }
        return buf.toString();
    }

    /**
     * Removes line breaks, trims each item and joins the items with commas; for example, ["a\n", "
     * b "] gives "a,b", and an empty list gives "".
     */
    static String concatenateList(List values) {
        StringBuilder buf = new StringBuilder();

        int size = values.size();
        for (int i = 0; i < size; i++) {
            buf.append(((String)values.get(i)).replaceAll("\n", "").trim());
            if (i != (size -1))
                buf.append(",");
        }
        return buf.toString();
    }

    /**
     * Decodes the base64 key text into bytes for RSAPrivateKey, signs the UTF-8 bytes of message
     * with SHA256withRSA and returns the raw signature. Every checked failure becomes a
     * RuntimeException.
     */
    static byte[] sign(String encodedKey, String message) {
        byte[] decodedKey = DatatypeConverter.parseBase64Binary(encodedKey);

        RSAPrivateKey privateKey;
        try {
            privateKey = new RSAPrivateKey(decodedKey);
        }
        catch (IOException e) {
            throw new RuntimeException("Could not produce a private key", e);
        }
        try {
            Signature sha_rsa = Signature.getInstance("SHA256withRSA");
            sha_rsa.initSign(privateKey);
            sha_rsa.update(message.getBytes("UTF-8"));
            return sha_rsa.sign();
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Could not find RSA-SHA256 algorithm", e);
        }
        catch (InvalidKeyException e) {
            throw new RuntimeException("Could not initialize the Signature", e);
        }
        catch (SignatureException e) {
            throw new RuntimeException("Could not sign the message", e);
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Could not find encoding UTF-8", e);
        }
    }

    /**
     * Form-encodes in UTF-8, so a space becomes + and / becomes %2F.
     */
    static String urlencode(String unencoded) {
        try {
            return URLEncoder.encode(unencoded, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Could not url encode to UTF-8", e);
        }
    }

    /**
     * Returns the base64 of the 32-byte SHA-256 hash, which is always 44 characters.
     */
    static String sha256Digest(byte[] message) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
            md.update(message);
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Could not find sha256 algorithm", e);
        }
        return DatatypeConverter.printBase64Binary(md.digest());
    }

    /**
     * Produces two lowercase hex digits per byte, high nibble first. Masking avoids sign
     * extension, so byte -1 (0xff) gives "ff" and byte 10 gives "0a".
     */
    private static String digest2HexString(byte[] digest) {
        String digestString = "";
        for (int i = 0; i < digest.length; i++) {
            int low = (digest[i] & 0x0f);
            int hi = (digest[i] & 0xf0) >> 4;
            digestString += Integer.toHexString(hi);
            digestString += Integer.toHexString(low);
        }
        return digestString;
    }

    /**
     * Splits comma-separated name=value pairs into a table and removes the quotes from quoted
     * values. For a quoted value the comma search starts after the closing quote, so realm="a,b",
     * qop=auth yields realm a,b and qop auth. A repeated name keeps its last value.
     */
    private static Hashtable parseHttpDigest(String parts) {
        Hashtable data = new Hashtable();

        while (true) {
            int equalIndex = parts.indexOf("=");
            if (equalIndex < 0)
                break;

            String partName = parts.substring(0, equalIndex).trim();

            boolean quoted = parts.substring(equalIndex + 1).trim().startsWith("\"");
            int endIndex = parts.indexOf(",", quoted ? parts.indexOf("\"", parts.indexOf("\"", equalIndex) + 1) : equalIndex);
            if (endIndex == -1)
                endIndex = parts.length();

            String partValue = parts.substring(equalIndex + 1, endIndex).trim();

            if (quoted)
                partValue = partValue.substring(1, partValue.length() - 1);

            data.put(partName, partValue);

            // The last pair ends the loop; otherwise parsing continues with the text after the
            // comma.
            if (endIndex == parts.length())
                break;

            parts = parts.substring(endIndex + 1);
        }

        return data;
    }
}
