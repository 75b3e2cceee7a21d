/*
 * Stand-in for the two servers that the install tool talks to and that cannot
 * be had here: the cloud's object storage (the -host) and the library store
 * (ConfigSetup.libDownloadHost, set with -DlibDownloadHost). Test use only.
 *
 *   java stubs/ObjectStorageStandIn.java -port N -publicKey bmc_pub -libDir DIR
 *        [-keystore server.p12 -storepass PASS]            (HTTPS)
 *        [-user U -password P -auth basic|digest]          (library store login)
 *
 * Object storage (/n/...): every request must carry a valid rsa-sha256
 * signature by the key whose public half is -publicKey, named by the key id
 * tenancy/user/fingerprint.
 *   GET  /n/                namespace as a JSON string
 *   GET  /n/{ns}/b/{bucket}  {"name", "compartmentId"}, or 404
 *   POST /n/{ns}/b/          {"name", "compartmentId"}: creates the bucket; 409 if it exists
 * Library store: a GET of any other path serves that file under -libDir.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ObjectStorageStandIn {
    static final String NAMESPACE = "standin";
    static final String REALM = "library store, downloads";
    static final Pattern PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");

    static PublicKey publicKey;
    static String fingerprint;
    static Path libDir;
    static String user, password, auth;
    /**
     * Buckets exist only in this process's memory and are lost when it exits, unlike the real
     * object storage service, where they persist.
     */
    static final Map<String, String> buckets = new ConcurrentHashMap<>();
    static final Set<String> nonces = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2)
            opt.put(args[i], args[i + 1]);

        byte[] der = Base64.getMimeDecoder().decode(Files.readString(Paths.get(opt.get("-publicKey")))
            .replaceAll("-----[A-Z ]+-----", ""));
        publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        fingerprint = hex(MessageDigest.getInstance("MD5").digest(der), ":");
        libDir = Paths.get(opt.get("-libDir")).toAbsolutePath().normalize();
        user = opt.get("-user");
        password = opt.get("-password");
        auth = opt.getOrDefault("-auth", "basic");

        InetSocketAddress address = new InetSocketAddress("localhost", Integer.parseInt(opt.get("-port")));
        HttpServer server;
        if (opt.containsKey("-keystore")) {
            char[] pass = opt.get("-storepass").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(opt.get("-keystore"))) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", ObjectStorageStandIn::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Listening on " + (server instanceof HttpsServer ? "https" : "http")
            + "://localhost:" + server.getAddress().getPort());
        System.out.println("Public key fingerprint: " + fingerprint);
        System.out.flush();
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            if (ex.getRequestURI().getPath().startsWith("/n/"))
                objectStorage(ex, body);
            else
                libraryStore(ex);
        } catch (Exception e) {
            send(ex, 500, "{\"code\":\"InternalError\",\"message\":\"" + e + "\"}");
        } finally {
            ex.close();
        }
    }

    static void objectStorage(HttpExchange ex, byte[] body) throws Exception {
        String problem = checkSignature(ex, body);
        if (problem != null) {
            send(ex, 401, "{\"code\":\"NotAuthenticated\",\"message\":\"" + problem + "\"}");
            return;
        }
        String method = ex.getRequestMethod();
        String[] part = ex.getRequestURI().getPath().split("/");  // "", "n", ns, "b", bucket
        if (part.length == 2 && method.equals("GET")) {
            send(ex, 200, "\"" + NAMESPACE + "\"");
        } else if (part.length == 5 && part[2].equals(NAMESPACE) && part[3].equals("b") && method.equals("GET")) {
            String compartment = buckets.get(part[4]);
            if (compartment == null)
                send(ex, 404, "{\"code\":\"BucketNotFound\",\"message\":\"No bucket " + part[4] + "\"}");
            else
                send(ex, 200, "{\"name\":\"" + part[4] + "\",\"compartmentId\":\"" + compartment + "\"}");
        } else if (part.length == 4 && part[2].equals(NAMESPACE) && part[3].equals("b") && method.equals("POST")) {
            String json = new String(body, StandardCharsets.UTF_8);
            String name = jsonString(json, "name"), compartment = jsonString(json, "compartmentId");
            if (name == null || compartment == null)
                send(ex, 400, "{\"code\":\"InvalidParameter\",\"message\":\"name and compartmentId are required\"}");
            else if (buckets.putIfAbsent(name, compartment) != null)
                send(ex, 409, "{\"code\":\"BucketAlreadyExists\",\"message\":\"" + name + "\"}");
            else
                send(ex, 200, "{\"name\":\"" + name + "\",\"compartmentId\":\"" + compartment + "\"}");
        } else {
            send(ex, 404, "{\"code\":\"NotFound\",\"message\":\"" + ex.getRequestURI() + "\"}");
        }
    }

    // Returns what is wrong with the request's signature, or null when it verifies
    static String checkSignature(HttpExchange ex, byte[] body) throws Exception {
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Signature "))
            return "missing signature";
        Map<String, String> p = params(authorization.substring(10));
        String keyId = p.getOrDefault("keyId", "");
        // Only the fingerprint and the count of three parts are checked, so any tenancy and user
        // values pass here. The real service requires the key to belong to the tenancy and user
        // named.
        if (!keyId.endsWith("/" + fingerprint) || keyId.split("/").length != 3)
            return "unknown key id " + keyId;
        if (!"rsa-sha256".equals(p.get("algorithm")) || p.get("headers") == null || p.get("signature") == null)
            return "malformed signature";

        List<String> signed = List.of(p.get("headers").split(" "));
        // The date header must only be signed; its value is never compared with the clock, so an
        // old request passes here. The real service rejects a date too far from its own time.
        List<String> required = new ArrayList<>(List.of("date", "(request-target)", "host"));
        if (ex.getRequestMethod().equals("POST")) {
            required.add("x-content-sha256");
            String sha = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(body));
            if (!sha.equals(ex.getRequestHeaders().getFirst("x-content-sha256")))
                return "x-content-sha256 does not match the body";
        }
        if (!signed.containsAll(required))
            return "the signature must cover " + required;

        StringBuilder text = new StringBuilder();
        for (String h : signed) {
            String value;
            if (h.equals("(request-target)")) {
                String query = ex.getRequestURI().getRawQuery();
                value = ex.getRequestMethod().toLowerCase() + " " + ex.getRequestURI().getRawPath()
                    + (query == null ? "" : "?" + query);
            } else {
                value = ex.getRequestHeaders().getFirst(h);
                if (value == null)
                    return "signed header " + h + " is missing";
                if (h.equals("host"))
                    value = value.replaceFirst(":\\d+$", "");
            }
            text.append(text.length() == 0 ? "" : "\n").append(h).append(": ").append(value);
        }
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(publicKey);
        verifier.update(text.toString().getBytes(StandardCharsets.UTF_8));
        return verifier.verify(Base64.getDecoder().decode(p.get("signature"))) ? null : "signature does not verify";
    }

    static void libraryStore(HttpExchange ex) throws Exception {
        if (user != null && !loggedIn(ex)) {
            if (auth.equals("digest")) {
                String nonce = UUID.randomUUID().toString();
                nonces.add(nonce);
                ex.getResponseHeaders().set("WWW-Authenticate", "Digest realm=\"" + REALM + "\", nonce=\""
                    + nonce + "\", qop=\"auth\", algorithm=\"MD5\"");
            } else {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + REALM + "\"");
            }
            send(ex, 401, "login required");
            return;
        }
        Path file = libDir.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
        if (!ex.getRequestMethod().equals("GET") || !file.startsWith(libDir) || !Files.isRegularFile(file)) {
            send(ex, 404, "not found");
            return;
        }
        byte[] data = Files.readAllBytes(file);
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    static boolean loggedIn(HttpExchange ex) throws Exception {
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        if (authorization == null)
            return false;
        if (auth.equals("basic"))
            return authorization.equals("Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        if (!authorization.startsWith("Digest "))
            return false;
        // RFC 2617, qop=auth
        Map<String, String> p = params(authorization.substring(7));
        if (!user.equals(p.get("username")) || !nonces.contains(p.get("nonce"))
            || !"auth".equals(p.get("qop")) || !ex.getRequestURI().getRawPath().equals(p.get("uri")))
            return false;
        String ha1 = md5(user + ":" + REALM + ":" + password);
        String ha2 = md5(ex.getRequestMethod() + ":" + p.get("uri"));
        return md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2)
            .equals(p.get("response"));
    }

    static Map<String, String> params(String header) {
        Map<String, String> p = new HashMap<>();
        Matcher m = PARAM.matcher(header);
        while (m.find())
            p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        return p;
    }

    static String jsonString(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static String md5(String s) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)), "");
    }

    static String hex(byte[] bytes, String separator) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(sb.length() == 0 ? "" : separator).append(String.format("%02x", b));
        return sb.toString();
    }

    static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", text.startsWith("{") || text.startsWith("\"")
            ? "application/json" : "text/plain");
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
