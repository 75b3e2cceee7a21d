/*
 * Runs the built jar in child JVMs, as a user would, and checks the exit code, the console text
 * and the files each run leaves: key files, config files, wallets and downloaded libraries. setUp
 * runs once before all tests. It makes a temp directory, a key pair made by the tool itself, zip
 * archives laid out as the library store, and keystores and certificates made with keytool. It
 * then starts a plain HTTP and an HTTPS test server from stubs/ObjectStorageStandIn.java, and
 * tearDown destroys every server started. Tests share the static dir, fingerprint and server
 * addresses, and each gives its runs their own wallet and config names under dir so results do not
 * collide.
 */
package oracle.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.backup.util.ConfigSetup;
import oracle.backup.util.FileDownload;
import oracle.backup.util.Platforms;

/*
 * Runs bmc_install.jar as its users do, in a child JVM, against the
 * stand-in object storage and library store of stubs/.
 */
class InstallToolTest {
    /**
     * Children run on the same Java installation as the tests.
     */
    static final String JAVA = System.getProperty("java.home") + "/bin/java";
    /**
     * The path is relative, so tests must run from the project root after the jar has been built.
     */
    static final String JAR = "target/bmc_install.jar";
    /**
     * The password wallet() and secret() use to open cwallet.sso as a PKCS12 store.
     */
    static final char[] WALLET_PASSWORD = "autologin".toCharArray();

    static Path dir;
    /**
     * The key-pair run made in setUp, checked by newRSAKeyPair and relied on by every install
     * through dir/keys.
     */
    static Result keyRun;
    /**
     * Overwritten by each standIn call from the server's second output line; every server reads
     * the same bmc_pub, so the value stays the same.
     */
    static String fingerprint;
    static String http, https;
    /**
     * Kept so tearDown can destroy every server, including those started by
     * downloadLibraryWithCredentials.
     */
    static final List<Process> servers = new ArrayList<>();

    /**
     * exit is the child's exit code; out is its standard output and error merged into one text.
     */
    record Result(int exit, String out) {}

    @BeforeAll
    static void setUp() throws Exception {
        dir = Files.createTempDirectory("bmc_install");
        // Must come before any standIn call, because each server loads dir/keys/bmc_pub to verify
        // signatures and to print the fingerprint.
        keyRun = run(null, "-newRSAKeyPair", "-walletDir", dir + "/keys", "-configFile", dir + "/keys.ora");
        // The server serves files under dir/store, so a GET of
        // /oracle-opc-downloads/opc_linux64.zip returns this archive.
        zip(dir.resolve("store/oracle-opc-downloads/opc_linux64.zip"), "libopc.so");
        // The beta archive has a directory entry before its file, so extraction must create
        // beta/lib; libraryDownload checks for beta/lib/libopc.so.
        zip(dir.resolve("store/oracle-opc-downloads-beta/opc_linux64.zip"), "beta/", "beta/lib/libopc.so");
        keytool("-genkeypair", "-keystore", dir + "/server.p12", "-storetype", "PKCS12", "-alias", "server",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "san=dns:localhost", "-validity", "2");
        // -rfc writes PEM text, which certificate("server.crt") parses later for comparison with
        // wallet contents.
        keytool("-exportcert", "-keystore", dir + "/server.p12", "-alias", "server", "-rfc", "-file", dir + "/server.crt");
        // A JKS store holding only the server's certificate, used as -trustStoreFile by
        // fullInstall and by -import-all-trustcerts in walletCertificates.
        keytool("-importcert", "-noprompt", "-keystore", dir + "/trust.jks", "-storetype", "JKS", "-alias", "server",
                "-file", dir + "/server.crt");
        keytool("-genkeypair", "-keystore", dir + "/other.p12", "-alias", "other", "-keyalg", "RSA", "-dname", "CN=other");
        // Without -rfc the export is DER, so walletCertificates shows -trustedCerts reading binary
        // certificate files.
        keytool("-exportcert", "-keystore", dir + "/other.p12", "-alias", "other", "-file", dir + "/other.der");
        http = standIn();
        // "secret" matches the -storepass that keytool() adds to every call, so the server can
        // open server.p12.
        https = standIn("-keystore", dir + "/server.p12", "-storepass", "secret");
    }

    @AfterAll
    static void tearDown() {
        servers.forEach(Process::destroy);
    }

    // Job 1
    @Test
    void usage() throws Exception {
        // With no arguments the tool must fail with exit 1 and print the usage text.
        Result none = run(null);
        assertEquals(1, none.exit());
        assertTrue(none.out().contains("No arguments supplied\nUsage: java -jar bmc_install.jar"), none.out());
        Result help = run(null, "-help");
        assertEquals(0, help.exit());
        assertTrue(help.out().contains("Install Tool, build 20") && help.out().contains("-argFile:"), help.out());
        // An unknown option after a valid one still fails; the text comes from ArgState.argHandler
        // and is followed by the usage.
        Result unknown = run(null, "-walletDir", "w", "-bogus");
        assertEquals(1, unknown.exit());
        assertTrue(unknown.out().contains("  Error: unknown option -bogus.\nUsage:"), unknown.out());
    }

    // Job 2
    @Test
    void argFile() throws Exception {
        Path file = dir.resolve("args.txt");
        // The upper-case name and the extra spaces and newlines check that ArgState lower-cases
        // names and splits on any whitespace run, giving -libplatform nosuch -walletdir w.
        Files.writeString(file, "-LIBPLATFORM\n  nosuch -walletDir w\n");
        Result fromFile = run(null, "-argFile", file.toString());
        assertEquals(1, fromFile.exit());
        assertTrue(fromFile.out().contains("Error: Invalid platform name: nosuch"), fromFile.out());
        // "-" makes ArgState read the words from standard input, supplied here through run's stdin
        // argument.
        Result fromStdin = run("-libPlatform fromstdin", "-argFile", "-");
        assertTrue(fromStdin.out().contains("Error: Invalid platform name: fromstdin"), fromStdin.out());
        // A file that does not exist makes readArgFile print its error, and the run exits with 1.
        Result missing = run(null, "-argFile", dir + "/none.txt");
        assertEquals(1, missing.exit());
        assertTrue(missing.out().contains("  Error: cannot read argument file"), missing.out());
    }

    // Job 3: each missing parameter is read from standard input in turn
    @Test
    void prompt() throws Exception {
        // Each stdin line answers one prompt, -configFile first and then -walletDir, matching the
        // order checked on the next lines.
        Result answered = run(dir + "/asked.ora\n" + dir + "/asked\n", "-newRSAKeyPair");
        assertEquals(0, answered.exit(), answered.out());
        // The prompts end without a newline, so the answers from stdin do not appear and both
        // prompts run together.
        assertTrue(answered.out().contains("Please specify parameter -configFile: Please specify parameter -walletDir: "));
        assertTrue(Files.exists(dir.resolve("asked/bmc_pub")));
        // Empty stdin is closed at once, so the first prompt gets end of input and the run fails
        // with a missing-parameter error.
        Result unanswered = run("", "-walletDir", dir + "/w");
        assertEquals(1, unanswered.exit());
        assertTrue(unanswered.out().contains("  Error: missing parameter -configFile.\nUsage:"), unanswered.out());
    }

    // Job 4
    @Test
    void newRSAKeyPair() throws Exception {
        assertEquals(0, keyRun.exit(), keyRun.out());
        // dir is resolved with toRealPath because the tool prints the real path, which differs
        // when the temp directory is reached through a symlink.
        assertTrue(keyRun.out().contains("PRIVATE KEY --> " + dir.toRealPath() + "/keys/bmc_pvt"), keyRun.out());
        // Signing with bmc_pvt and verifying with bmc_pub proves the two files are halves of one
        // RSA pair.
        Signature sign = Signature.getInstance("SHA256withRSA");
        sign.initSign(privateKey());
        sign.update(new byte[] {1, 2, 3});
        byte[] signature = sign.sign();
        Signature verify = Signature.getInstance("SHA256withRSA");
        verify.initVerify(KeyFactory.getInstance("RSA").generatePublic(
            new X509EncodedKeySpec(pemBody(dir.resolve("keys/bmc_pub")))));
        verify.update(new byte[] {1, 2, 3});
        assertTrue(verify.verify(signature));
    }

    // Jobs 10 and 13
    @Test
    void platformAndDebug() throws Exception {
        // "-debug 1" gives Level.FINE through ArgState.getDebugLevel, so Debug lines are printed
        // before the platform is rejected.
        Result unsupported = run(null, "-libPlatform", "linux32", "-debug", "1");
        assertEquals(1, unsupported.exit());
        assertTrue(unsupported.out().contains("Debug: os.name"), unsupported.out());
        assertTrue(unsupported.out().contains("  Error: Platform linux32 is currently not supported."));
        Result unknown = run(null, "-libPlatform", "nosuch");
        assertEquals(1, unknown.exit());
        // Without -debug the level is INFO, so no Debug line may appear.
        assertFalse(unknown.out().contains("Debug:"), unknown.out());
        // Runs the Platforms class's own main from the jar to check how it maps names to
        // platforms.
        Result named = java(null, null, "-cp", JAR, "oracle.backup.util.Platforms", "aix_ppc64");
        assertEquals("Platform = PLATFORM_AIXPPC64\n", named.out());
        Result bad = java(null, null, "-cp", JAR, "oracle.backup.util.Platforms", "nosuch");
        assertEquals(1, bad.exit());
        assertEquals("Invalid platform name: nosuch\n", bad.out());
    }

    // Jobs 5-9 over https, trusted through -trustStoreFile; the config file in its default place
    @Test
    void fullInstall() throws Exception {
        // The tool writes the config file in dbs under ORACLE_HOME when -configFile is absent; the
        // directory must exist first.
        Files.createDirectories(dir.resolve("home/dbs"));
        Files.createDirectories(dir.resolve("lib"));
        // The library comes from the plain HTTP server through -DlibDownloadHost, while -host is
        // the HTTPS server, trusted only through trust.jks.
        Result r = java(null, Map.of("ORACLE_HOME", dir + "/home", "ORACLE_SID", "ORCL"),
                        "-DlibDownloadHost=" + http, "-jar", JAR, "-trustStoreFile", dir + "/trust.jks",
                        "-walletDir", dir + "/full", "-libDir", dir + "/lib", "-bucket", "full",
                        "-host", https, "-pvtKeyFile", dir + "/keys/bmc_pvt", "-pubFingerPrint", fingerprint,
                        "-tOCID", "ocid1.tenancy.t", "-uOCID", "ocid1.user.u");
        assertEquals(0, r.exit(), r.out());
        assertTrue(r.out().contains("credentials are valid.\nBackups would be sent to bucket full."), r.out());
        assertTrue(r.out().contains("Download complete."), r.out());
        // The file name comes from ORACLE_SID: ORCL gives opcORCL.ora; OPC_HOST adds the namespace
        // the server returns.
        assertEquals("OPC_HOST=" + https + "/n/standin\n"
                     + "OPC_WALLET='LOCATION=file:" + dir.toRealPath() + "/full CREDENTIAL_ALIAS=alias_bmc'\n"
                     + "OPC_CONTAINER=full\nOPC_AUTH_SCHEME=BMC\n",
                     Files.readString(dir.resolve("home/dbs/opcORCL.ora")));
        KeyStore wallet = wallet("full");
        // The stored user is tenancy/user/fingerprint, the keyId form that the server's signature
        // check expects.
        assertEquals("ocid1.tenancy.t/ocid1.user.u/" + fingerprint, secret(wallet, "alias_bmc.user"));
        // The stored secret is the base64 of the PKCS#8 private key bytes.
        assertEquals(Base64.getEncoder().encodeToString(privateKey().getEncoded()), secret(wallet, "alias_bmc.secret"));
        // The wallet holds exactly the server's certificate, taken from its chain during the
        // connection.
        assertEquals(List.of(certificate("server.crt")), certificates(wallet));
        assertTrue(Files.exists(dir.resolve("lib/libopc.so")));
    }

    // Job 5: a key the server does not know, and a key file that cannot be read
    @Test
    void authenticationFails() throws Exception {
        // A fingerprint the server does not know fails the keyId check with 401. Only a non-zero
        // exit is required, and neither a wallet nor a config file may be left behind.
        Result wrong = install(http, "wrong", "-pubFingerPrint", "00:11:22");
        assertNotEquals(0, wrong.exit());
        assertTrue(wrong.out().contains("  Error: Could not authenticate to "), wrong.out());
        assertFalse(Files.exists(dir.resolve("wrong")) || Files.exists(dir.resolve("wrong.ora")));
        // The missing key file path replaces the default one from install().
        Result unreadable = install(http, "unreadable", "-pvtKeyFile", dir + "/none");
        assertEquals(1, unreadable.exit());
        assertTrue(unreadable.out().contains("  Error: Could not read private keyfile: "), unreadable.out());
    }

    // Job 6
    @Test
    void existingBucket() throws Exception {
        // The server keeps buckets in memory for its lifetime, so this run's bucket "kept" in
        // compartment ocid1.c.one is seen by the next installs against the same http server.
        assertEquals(0, install(http, "created", "-bucket", "kept", "-cOCID", "ocid1.c.one").exit());
        assertTrue(config("created").contains("OPC_COMPARTMENT_ID=ocid1.c.one\n"));
        // Without -cOCID the compartment is taken from the existing bucket and written to the
        // config file.
        Result found = install(http, "found", "-bucket", "kept");
        assertEquals(0, found.exit(), found.out());
        assertTrue(found.out().contains("Skipping library download because option -libDir is not specified."));
        assertTrue(config("found").contains("OPC_CONTAINER=kept\nOPC_COMPARTMENT_ID=ocid1.c.one\n"));
        // A -cOCID that differs from the existing bucket's compartment must stop the install with
        // exit 1.
        Result mismatch = install(http, "mismatch", "-bucket", "kept", "-cOCID", "ocid1.c.two");
        assertEquals(1, mismatch.exit());
        assertTrue(mismatch.out().contains("  Error: The value of -cOCID option ocid1.c.two and the compartment ID "
                                           + "ocid1.c.one of tbe bucket kept do not match."), mismatch.out());
    }

    // Job 9
    @Test
    void libraryDownload() throws Exception {
        Path lib = Files.createDirectories(dir.resolve("only"));
        // -lib-download-only needs no host, keys or wallet, only the library directory and
        // platform.
        Result only = java(null, null, "-DlibDownloadHost=" + http, "-jar", JAR, "-lib-download-only",
                           "-libDir", lib.toString(), "-libPlatform", "linux64");
        assertEquals(0, only.exit(), only.out());
        assertTrue(Files.exists(lib.resolve("libopc.so")));
        // -beta switches to the oracle-opc-downloads-beta archive; only the extracted file is
        // checked, not the exit code.
        java(null, null, "-DlibDownloadHost=" + http, "-jar", JAR, "-lib-download-only",
             "-libDir", lib.toString(), "-libPlatform", "linux64", "-beta");
        assertTrue(Files.exists(lib.resolve("beta/lib/libopc.so")));
        // setUp makes no windows64 archive, so the server answers 404 and the download fails.
        Result missing = java(null, null, "-DlibDownloadHost=" + http, "-jar", JAR, "-lib-download-only",
                              "-libDir", lib.toString(), "-libPlatform", "windows64");
        assertEquals(1, missing.exit());
        assertTrue(missing.out().contains("  Error: Library download failed. Please check your network connection"));
    }

    // Job 11: the stand-in's own certificate is in no default truststore
    @Test
    void tls() throws Exception {
        // The server's self-signed certificate is in no default truststore, so both the default
        // check and -custom-check-certificate refuse it; both runs use the same name.
        for (Result refused : List.of(install(https, "refused"), install(https, "refused", "-custom-check-certificate"))) {
            assertEquals(1, refused.exit(), refused.out());
            assertTrue(refused.out().contains("  Error: Cannot establish SSL connection to https://localhost ."));
        }
        // -no-check-certificate goes through AllTrustManager, and the wallet still imports the
        // server's chain because -no-import-certificate is absent.
        Result any = install(https, "any", "-no-check-certificate");
        assertEquals(0, any.exit(), any.out());
        assertEquals(List.of(certificate("server.crt")), certificates(wallet("any")));
    }

    // Job 12: requests to localhost bypass the proxy, the settings still reach the config file and wallet
    @Test
    void proxy() throws Exception {
        // The proxy settings must be written to the config file and the wallet even though no
        // proxy is listening on port 3128.
        Result r = install(http, "proxy", "-proxyHost", "localhost", "-proxyPort", "3128",
                           "-proxyID", "puser", "-proxyPass", "ppass");
        assertEquals(0, r.exit(), r.out());
        assertTrue(config("proxy").contains("OPC_PROXY=localhost:3128\nOPC_WALLET='LOCATION=file:"
            + dir.toRealPath() + "/proxy CREDENTIAL_ALIAS=alias_bmc PROXY_AUTH_ALIAS=alias_http_proxy'\n"));
        assertEquals("puser", secret(wallet("proxy"), "alias_http_proxy.user"));
        assertEquals("ppass", secret(wallet("proxy"), "alias_http_proxy.secret"));
        // -proxyID without -proxyPass is rejected before anything is written.
        Result half = install(http, "half", "-proxyHost", "localhost", "-proxyID", "puser");
        assertEquals(1, half.exit());
        assertTrue(half.out().contains("  Error: Either both, or neither, of -proxyId and -proxyPass must be specified."));
    }

    // Job 7
    @Test
    void walletCertificates() throws Exception {
        // -no-import-certificate skips the server's chain, so the wallet gets only the DER file's
        // certificate and, from trust.jks, the server's.
        Result r = install(https, "certs", "-no-check-certificate", "-no-import-certificate",
                           "-trustedCerts", dir + "/other.der", "-import-all-trustcerts",
                           "-trustStoreFile", dir + "/trust.jks");
        assertEquals(0, r.exit(), r.out());
        // certificates() sorts by alias, so this order follows the aliases the wallet gives the
        // two entries.
        assertEquals(List.of(certificate("other.der"), certificate("server.crt")), certificates(wallet("certs")));
    }

    // Job 14: an install tool built on ConfigSetup downloads with Basic or Digest credentials
    @Test
    void downloadLibraryWithCredentials() throws Exception {
        for (String auth : new String[] {"basic", "digest"}) {
            // A separate server per scheme demands a login; standIn also rewrites fingerprint, to
            // the same value.
            String store = standIn("-user", "ruser", "-password", "rpass", "-auth", auth);
            Path lib = Files.createDirectories(dir.resolve("ra-" + auth));
            // The correct password must download and extract libopc.so into the per-scheme
            // directory.
            Result ok = caller(store, lib, "rpass", auth);
            assertEquals(0, ok.exit(), ok.out());
            assertTrue(Files.exists(lib.resolve("libopc.so")), auth);
            // A wrong password must fail the download, with a non-zero exit and the network error
            // text.
            Result wrong = caller(store, lib, "bad", auth);
            assertNotEquals(0, wrong.exit());
            assertTrue(wrong.out().contains("  Error: Library download failed. Please check your network connection "
                                            + "to Recovery Appliance."), wrong.out());
        }
    }

    // Job 15
    @Test
    void socksConnect() throws Exception {
        int port;
        // Port 0 gets a free port; while this socket listens, socksConnect must succeed.
        try (ServerSocket open = new ServerSocket(0)) {
            port = open.getLocalPort();
            assertTrue(FileDownload.socksConnect("localhost", port));
        }
        // Once the socket is closed, nothing listens on that port, so the connect must fail.
        assertFalse(FileDownload.socksConnect("localhost", port));
    }

    /**
     * Started in a child JVM by caller(), with the test classes on the class path, to call
     * ConfigSetup as another install tool would. The arguments are store URL, library directory,
     * password and auth scheme.
     */
    public static class LibraryCaller {
        public static void main(String[] args) throws Exception {
            ConfigSetup cs = new ConfigSetup("Recovery Appliance Backup Module", "ra",
                                             new Platforms.Platform[] {Platforms.Platform.PLATFORM_LINUX64});
            cs.setLibType("opc");
            // initConfig runs before downloadLibrary, and the wallet and config paths sit inside
            // the library directory so each scheme stays apart.
            cs.initConfig(new String[] {"-libDir", args[1], "-libPlatform", "linux64",
                                        "-walletDir", args[1] + "/w", "-configFile", args[1] + "/ra.ora"});
            // Upper-casing maps "basic" and "digest" to the enum constants BASIC and DIGEST.
            cs.downloadLibrary(args[0], "ruser", args[2], FileDownload.AuthMethod.valueOf(args[3].toUpperCase()));
        }
    }

    static Result caller(String store, Path lib, String password, String auth) throws Exception {
        // File.pathSeparator joins the class path entries with the separator of the current
        // platform.
        return java(null, null, "-cp", JAR + File.pathSeparator + "target/test-classes",
                    LibraryCaller.class.getName(), store + "/oracle-opc-downloads", lib.toString(), password, auth);
    }

    // An install against host with the key pair made in setUp; a later option given in more wins
    static Result install(String host, String name, String... more) throws Exception {
        // Each name gets its own wallet directory and config file under dir, so tests do not
        // overwrite one another's results.
        List<String> args = new ArrayList<>(List.of("-host", host, "-pvtKeyFile", dir + "/keys/bmc_pvt",
            "-pubFingerPrint", fingerprint, "-tOCID", "ocid1.tenancy.t", "-uOCID", "ocid1.user.u",
            "-walletDir", dir + "/" + name, "-configFile", dir + "/" + name + ".ora"));
        args.addAll(Arrays.asList(more));
        return run(null, args.toArray(new String[0]));
    }

    static Result run(String stdin, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("-jar", JAR));
        command.addAll(Arrays.asList(args));
        return java(stdin, null, command.toArray(new String[0]));
    }

    static Result java(String stdin, Map<String, String> env, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(JAVA));
        command.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
        // ORACLE_* variables inherited from the test's own environment are removed so that they
        // cannot change where the tool looks. Only those passed in env are then set.
        pb.environment().keySet().removeAll(List.of("ORACLE_BASE_CONFIG", "ORACLE_HOME", "ORACLE_SID"));
        if (env != null)
            pb.environment().putAll(env);
        Process p = pb.start();
        if (stdin != null)
            p.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
        // Closing stdin, even when nothing was written, gives the child end of input, so a prompt
        // with no answer ends instead of hanging.
        p.getOutputStream().close();
        // Output is read to its end before waitFor, so a child that writes a lot cannot block on a
        // full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Result(p.waitFor(), out);
    }

    // Starts the stand-in on a free port and returns its address
    static String standIn(String... more) throws Exception {
        int port;
        // The socket is closed right away; it is only used to learn a free port for the server to
        // bind.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Runs the server in source-file mode: the java launcher compiles the single .java file in
        // memory and runs it.
        List<String> command = new ArrayList<>(List.of(JAVA, "stubs/ObjectStorageStandIn.java", "-port",
            Integer.toString(port), "-publicKey", dir + "/keys/bmc_pub", "-libDir", dir + "/store"));
        command.addAll(Arrays.asList(more));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        servers.add(p);
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        // This blocks until the server prints its first line, which happens after server.start, so
        // the server is accepting requests when this returns.
        String address = out.readLine().replace("Listening on ", "");
        fingerprint = out.readLine().replace("Public key fingerprint: ", "");
        return address;
    }

    static void keytool(String... args) throws Exception {
        // -storepass secret goes first on every call, so every store and key made in setUp uses
        // "secret".
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool",
                                                       "-storepass", "secret"));
        command.addAll(Arrays.asList(args));
        // A keytool failure fails setUp, and the message shows the whole command.
        assertEquals(0, new ProcessBuilder(command).redirectErrorStream(true).start().waitFor(), command.toString());
    }

    static void zip(Path file, String... entries) throws IOException {
        Files.createDirectories(file.getParent());
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(file.toFile()))) {
            for (String entry : entries) {
                z.putNextEntry(new ZipEntry(entry));
                // Entries ending in "/" are directories and get no data; each file entry holds its
                // own name as content.
                if (!entry.endsWith("/"))
                    z.write(entry.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    static byte[] pemBody(Path file) throws IOException {
        // The regex removes the BEGIN and END lines, and the MIME decoder skips the line breaks
        // left in the base64.
        return Base64.getMimeDecoder().decode(Files.readString(file).replaceAll("-----[A-Z ]+-----", ""));
    }

    static PrivateKey privateKey() throws Exception {
        // Requires bmc_pvt to hold a PKCS#8 key in PEM; any other encoding makes generatePrivate
        // throw.
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pemBody(dir.resolve("keys/bmc_pvt"))));
    }

    static String config(String name) throws IOException {
        return Files.readString(dir.resolve(name + ".ora"));
    }

    static KeyStore wallet(String name) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // The auto-login file is read as a PKCS12 store opened with WALLET_PASSWORD.
        try (InputStream in = new FileInputStream(dir.resolve(name + "/cwallet.sso").toFile())) {
            ks.load(in, WALLET_PASSWORD);
        }
        return ks;
    }

    static String secret(KeyStore wallet, String alias) throws Exception {
        // Credentials are secret-key entries whose encoded bytes are the text itself, read back
        // here as UTF-8.
        return new String(wallet.getKey(alias, WALLET_PASSWORD).getEncoded(), StandardCharsets.UTF_8);
    }

    static List<Certificate> certificates(KeyStore wallet) throws Exception {
        // Sorting the aliases gives a fixed order for list comparison, and credential key entries
        // are skipped because only certificate entries are collected.
        List<String> aliases = Collections.list(wallet.aliases());
        Collections.sort(aliases);
        List<Certificate> certs = new ArrayList<>();
        for (String alias : aliases)
            if (wallet.isCertificateEntry(alias))
                certs.add(wallet.getCertificate(alias));
        return certs;
    }

    static Certificate certificate(String file) throws Exception {
        try (InputStream in = new FileInputStream(dir.resolve(file).toFile())) {
            // generateCertificate reads both the PEM server.crt and the DER other.der.
            return CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }
}
