/*
 * Sets up the cloud backup module for Bare Metal Cloud object storage. Arguments become
 * Properties, which go through one fixed sequence: read the signing key, fetch the namespace,
 * resolve or create the bucket and its compartment, normalize the alias, build the wallet, then
 * write the OPC_ configuration file. Each step fills fields the later steps read. The key id and
 * private key must exist before any signed request, and bmcEndpoint must be set before any bucket
 * call. With -newrsakeypair the run only writes a key pair into the wallet directory and exits.
 */
package oracle.backup.opc.install;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonObject;

import oracle.backup.util.ConfigSetup;
import oracle.backup.util.CreateWallet;
import oracle.backup.util.FileDownload;
import oracle.backup.util.Platforms;
import oracle.security.pki.OracleSecretStoreException;
import oracle.security.pki.OracleWallet;

/**
 * Installer for the BMC library type. It hands its description, the "opc" name and its platform
 * list to ConfigSetup, and adds the BMC-specific options and steps.
 */
public class BmcConfig extends ConfigSetup
{
  private static final Logger lg =
   Logger.getLogger(Thread.currentThread().
                    getStackTrace()[0].getClassName());

  /**
   * Passed to the ConfigSetup constructor as the platforms this installer accepts.
   */
  private static final Platforms.Platform[] supportedPlatforms = {
    Platforms.Platform.PLATFORM_LINUX64,
    Platforms.Platform.PLATFORM_WINDOWS64,
    Platforms.Platform.PLATFORM_SOLARIS_SPARC64,
    Platforms.Platform.PLATFORM_SOLARIS_X64,
    Platforms.Platform.PLATFORM_ZLINUX64,
    Platforms.Platform.PLATFORM_HPUXIA64,
    Platforms.Platform.PLATFORM_AIXPPC64
  };

  /**
   * Appended to owner8 to form the wallet alias, for example "alias" gives "alias_bmc". The same
   * concatenation is written into OPC_WALLET, so the alias in the wallet and the one in the config
   * file always agree.
   */
  private static final String bmcCredSuffix = "_bmc";
  private static final String httpCredSuffix = "_http_proxy";

  // BMC object storage endpoint including the user namespace
  private String bmcEndpoint;

  // BMC API signing key parameter
  private String bmcKeyId;

  // BMC API private key string
  private String privateKey;

  // Bare Metal Cloud tenant OCID
  private String tOCID;

  // Bare Metal Cloud compartment OCID
  private String cOCID;

  // Bare Metal Cloud credential alias without suffix
  private String owner8;

  public BmcConfig()
  {
    // Fields start null and are filled in order by doBmcConfig's steps; a step run out of order
    // would sign requests with a null key or build a URL from a null endpoint.
    super("Oracle Database Cloud Backup Module", "opc",
          supportedPlatforms);

    privateKey = null;
    tOCID = null;
    cOCID = null;
    bmcEndpoint = null;
    bmcKeyId = null;
    owner8 = null;

    // BMC specific command line options
    setArgPart1(new ArrayList<String>(
      Arrays.asList("-newrsakeypair")));
    // Option names are all lowercase, matching the keys later read from the Properties, such as
    // "-tocid" and "-pvtkeyfile".
    setArgPart2(new ArrayList<String>(
      Arrays.asList(
        "-pvtkeyfile", "-pubfingerprint", "-host",
        "-cocid", "-tocid", "-uocid", "-bucket")));

    setLibType("opc");
  }

  // Print usage statement
  @Override
  public void usage()
  {
    // Usage message
    String[] usage_messages =
    {
      "Usage: java -jar bmc_install.jar",
      "\t" + "-host;           BMC host name",
      "\t" + "-pvtKeyFile:     BMC API private key file name",
      "\t" + "-pubFingerPrint: BMC API public key finger print",
      "\t" + "-tOCID:          BMC tenancy OCID",
      "\t" + "-uOCID:          BMC user OCID",
      "\t" + "-bucket:         BMC bucket to store backups",
      "\t" + "-cOCID:          BMC resource compartment ID",
      "\t" + "-newRSAKeyPair:  Set up new RSA key pair for authentication",
      "COMMON_PARAMETER_SHORT",
      "",

      // additional usage information
      getDescription() + " Install Tool.",
      "",
      "This utility installs the credentials and software",
      "that are required to use the BMC Backup Service",
      "library.",
      "",
      "The following parameters can be specified:",
      "",

      "-host:           Host name for the Bare Metal Cloud account.",
      "",

      "-pvtKeyFile:     Private key used to sign BMC API requests.",
      "                 The key file must be in PEM format.",
      "",
      "Note that your private key used for Bare Metal Cloud API request",
      "authentication is never transmitted outside of the computer where",
      "the install utility is running.",
      "",

      "-pubFingerPrint: Finger print of the public key paired with the",
      "                 specified private key. The finger print tells BMC",
      "                 which private and public key pair is used to",
      "                 authenticate BMC API requests.",
      "",

      "-tOCID:          The tenancy OCID for the Bare Metal Cloud account.",
      "",
      "-uOCID:          The user OCID for the Bare Metal Cloud account.",
      "",

      "-bucket:         The name of the bucket where the backup will go.",
      "",
      "Note that the install tool will create the specified bucket if it",
      "does not exist. If the parameter is not specified, RMAN interface",
      "library will automatically create a bucket to store backups.",
      "",

      "-cOCID:          The resource comparment ID for the Bare Metal Cloud",
      "                 account. The default value is the tenancy OCID if",
      "                 not specified.",
      "",
      "-newRSAKeyPair:  Set up a new pair of public and private RSA keys",
      "                 for authentication. If specified, the install tool",
      "                 will generate a random RSA private and public key",
      "                 pair of 2048 bits and outputs them in the",
      "                 specified Oracle Wallet directory.",

      "",
      "COMMON_PARAMETER_LONG"
    };

    usage(usage_messages);
  }

  // Main
  public static void main(String[] args)
    throws Exception
  {
    // Initialize
    BmcConfig bmc = new BmcConfig();

    // Check and parse arguments
    bmc.initConfig(args);

    // Configure BMC
    bmc.doBmcConfig(bmc.getProperties());

    // Download library
    bmc.downloadLibrary();
  }

  // BMC configuration
  private void doBmcConfig(Properties p)
    throws IOException, OracleSecretStoreException, Exception
  {
    // Set and check BMC parameters
    setBmcParams(p);

    // Test connection to BMC
    testConnection(p);

    // Set bucket
    setBucket(p);

    // Set owner8
    setOwner8(p);

    // Create Oracle Wallet
    createWallet(p);

    // Create configuration file
    createConfigFile(p);
  }

  // Set and check BMC parameters
  private void setBmcParams(Properties p)
    throws IOException
  {
    // Check newRSAKeyPair
    if(p.getProperty("-newrsakeypair") != null)
    {
      // Create directory
      File walletDir = new File(p.getProperty("-walletdir"));
      // File.mkdir creates only the last path element, so a wallet directory whose parent is
      // missing fails here with a RuntimeException.
      if(!walletDir.exists())
      {
        if(!walletDir.mkdir())
        {
          throw new RuntimeException(
            String.format("Cannot create directory %s.",
                          walletDir.getCanonicalPath()));
        }
      }

      // Generate RSA key pair
      File pvtKeyFile = new File(walletDir.getCanonicalPath() + "/bmc_pvt");
      // Fixed file names inside the wallet directory; FileWriter overwrites any existing bmc_pvt
      // or bmc_pub there.
      File pubKeyFile = new File(walletDir.getCanonicalPath() + "/bmc_pub");
      genRSAKeyPair(pvtKeyFile, pubKeyFile);
      System.out.println(
        String.format("BMC API signing keys are created:\n" +
                      "  PRIVATE KEY --> %s\n" +
                      "  PUBLIC  KEY --> %s\n" +
                      "Please upload the public key in the BMC console.",
                      pvtKeyFile.getCanonicalPath(),
                      pubKeyFile.getCanonicalPath()));
      // Exits before any connection, wallet or config file is made. The public key must be
      // registered first, and a later run then supplies -pvtkeyfile and -pubfingerprint.
      System.exit(0);
    }

    // Check unique parameters
    checkParameters(p, new ArrayList<String>(
      Arrays.asList("-host", "-tocid", "-uocid",
                    "-pubfingerprint", "-pvtkeyfile")));

    // Construct private key string
    File pvtKeyFile = new File(p.getProperty("-pvtkeyfile"));
    try
    {
      // Reads the whole key file with the platform default charset and keeps only what
      // getPEMFormatBody returns; that value is later used to sign every request and is stored in
      // the wallet.
      privateKey = new String(Files.readAllBytes(pvtKeyFile.toPath()));
      privateKey = CreateWallet.getPEMFormatBody(privateKey);
    }
    catch(IOException e)
    {
      System.out.println("  Error: Could not read private keyfile: " +
                         pvtKeyFile.getCanonicalPath());
      // An unreadable key file ends the process with status 1 rather than throwing.
      System.exit(1);
    }

    // Set BMC API signing keyId
    tOCID = p.getProperty("-tocid");
    // The key id is tenancy/user/fingerprint. For example "ocid1.tenancy.t", "ocid1.user.u" and
    // "12:ab" give "ocid1.tenancy.t/ocid1.user.u/12:ab".
    bmcKeyId = String.format("%s/%s/%s", tOCID,
                             p.getProperty("-uocid"),
                             p.getProperty("-pubfingerprint"));
  }

  // Generate RSA key pair
  private void genRSAKeyPair(File pvtKeyFile, File pubKeyFile)
  {
    KeyPairGenerator keyGen = null;
    try
    {
      keyGen = KeyPairGenerator.getInstance("RSA");
      // The checked algorithm and provider exceptions are rethrown unchecked, so a JVM without the
      // SUN SHA1PRNG provider stops key generation here.
      SecureRandom random = SecureRandom.getInstance("SHA1PRNG", "SUN");
      keyGen.initialize(2048, random);
    }
    catch (NoSuchAlgorithmException ex)
    {
      throw new RuntimeException(ex);
    }
    catch (NoSuchProviderException ex)
    {
      throw new RuntimeException(ex);
    }
    // A 2048-bit RSA pair; getEncoded gives PKCS#8 bytes for the private key and X.509
    // SubjectPublicKeyInfo bytes for the public key, hence the two PEM labels below.
    KeyPair pair = keyGen.generateKeyPair();
    PrivateKey pvt = pair.getPrivate();
    PublicKey pub = pair.getPublic();

    try
    {
      // Write private key to file in PEM format
      FileWriter fw = new FileWriter(pvtKeyFile);
      fw.write(CreateWallet.writePEMFormat(pvt.getEncoded(), "PRIVATE KEY"));
      fw.close();

      // Write public key to file in PEM format
      fw = new FileWriter(pubKeyFile);
      fw.write(CreateWallet.writePEMFormat(pub.getEncoded(), "PUBLIC KEY"));
      fw.close();
    }
    catch(IOException ex)
    {
      throw new RuntimeException("Could not write to file", ex);
    }
  }

  // Test connection to BMC
  private void testConnection(Properties p)
  {
    // Get BMC namespace
    String host = p.getProperty("-host") + "/n/";
    // GET on host plus "/n/" returns the caller's namespace. This request is signed with bmcKeyId
    // and privateKey, so setBmcParams must already have run.
    FileDownload fd = initBmcConnection(host, FileDownload.ReqMethod.GET);

    try
    {
      fd.getHttpResponse();
      // Any status of 400 or above becomes an IOException, which the catch below reports as an
      // authentication failure before rethrowing it unchecked.
      if(fd.getHttpResponseCode() >= 400)
      {
        lg.fine(String.format("testConnection: %s",
          fd.getHttpResponseErrorBody()));
        throw new IOException(String.format("testConnection: %d %s.",
          fd.getHttpResponseCode(), fd.getHttpResponseMessage()));
      }

      // Read namespace text - the text is a Json string:
      // "example_namespace"
      String text = fd.getHttpResponseBody();
      // Drops the first and last characters, the JSON quotes. A body "\"abc\"" yields namespace
      // abc and endpoint host/n/abc. A body shorter than two characters makes substring throw.
      String namespace = text.substring(1, text.length() - 1);
      lg.fine(String.format("BMC User Namespace: %s", namespace));
      bmcEndpoint = host + namespace;
    }
    catch (IOException ex)
    {
      System.out.println("  Error: Could not authenticate to " +
                         getDescription());
      throw new RuntimeException(ex);
    }

    System.out.println(getDescription() + " credentials are valid.");
  }

  // Initialize BmcConnection without body payload
  private FileDownload initBmcConnection(String host,
                                         FileDownload.ReqMethod method)
  {
    // A null payload is used for requests that send no body.
    return initBmcConnection(host, method, null);
  }

  // Initialize BmcConnection
  private FileDownload initBmcConnection(
    String host, FileDownload.ReqMethod method, byte[] payload)
  {
    FileDownload fd = new FileDownload(host, method, getTrustManager());
    // The signature header is computed over the payload, so the bytes later sent as the body must
    // be the same array passed here, as createBucket does.
    fd.addHttpAuthHeader(bmcKeyId, privateKey, payload);

    return fd;
  }

  // Set bucket
  private void setBucket(Properties p)
  {
    String bucket = p.getProperty("-bucket");
    // Without -bucket no network call is made; the compartment is taken from -cocid, or is the
    // tenancy OCID when that option is absent.
    if(bucket == null)
    {
      // No bucket specified: use -cocid, or tOCID if it is not given.
      cOCID = p.getProperty("-cocid", tOCID);
      return;
    }

    // This section of code is executed when the value of
    // the -bucket option has been specified.

    // Get compartment ID the bucket is in
    String compartmentId = getBucketCompartmentId(bucket);

    // Check if the bucket is created
    if(compartmentId == null)
    {
      // The bucket does not exist yet. Use -cocid, or tOCID if it is
      // not given, and create the backup bucket.
      cOCID = p.getProperty("-cocid", tOCID);
      // The new bucket is created in the chosen compartment, so the config file's compartment
      // matches where the bucket lives.
      createBucket(bucket, cOCID);
    }
    else
    {
      // Check if the value of cOCID is ambiguous
      cOCID = p.getProperty("-cocid");
      // For an existing bucket, its own compartment wins when -cocid is omitted. A given -cocid
      // must equal it exactly, or the run exits with status 1.
      if(cOCID == null)
      {
        cOCID = compartmentId;
      }
      else if(!cOCID.equals(compartmentId))
      {
        System.out.println(
          String.format("  Error: The value of -cOCID option %s " +
                        "and the compartment ID %s of tbe bucket " +
                        "%s do not match.", cOCID, compartmentId,
                        bucket));
        System.exit(1);
      }
    }

    System.out.println(String.format("Backups would be sent to " +
                       "bucket %s.", bucket));
  }

  // Get compartment ID of the bucket, or null if it does not exist
  private String getBucketCompartmentId(String bucket)
  {
    // Bucket URLs are endpoint plus "/b/" plus name, for example host/n/abc/b/backups.
    String host = bmcEndpoint + "/b/" + bucket;
    FileDownload fd = initBmcConnection(host, FileDownload.ReqMethod.GET);

    try
    {
      // A non-null JSON result means the bucket exists. A null result with status 404 means it
      // does not, and the method returns null. Any other status throws.
      JsonObject obj = (JsonObject)fd.getHttpResponseJson();
      if(obj != null)
      {
        String compartmentId = obj.getString("compartmentId");
        lg.fine(String.format("Bucket %s compartment ID: %s",
                              bucket, compartmentId));
        return compartmentId;
      }
      else
      {
        if(fd.getHttpResponseCode() != 404)
        {
          lg.fine(String.format("getBucketCompartmentId: %s",
                                fd.getHttpResponseErrorBody()));
          throw new RuntimeException(
            String.format("getBucketCompartmentId: %d %s.",
                          fd.getHttpResponseCode(),
                          fd.getHttpResponseMessage()));
        }
      }
    }
    catch (IOException ex)
    {
      throw new RuntimeException(ex);
    }

    return null;
  }

  // Create the bucket
  private void createBucket(String bucket, String compartmentId)
  {
    // BmcConnection
    String host = bmcEndpoint + "/b/";

    // Body Payload
    JsonObject obj = Json.createObjectBuilder()
      .add("name", bucket)
      .add("compartmentId", compartmentId)
      .build();
    byte[] payload;
    try
    {
      // Encoded once, so the same bytes are both signed in initBmcConnection and written as the
      // POST body.
      payload = obj.toString().getBytes("UTF-8");
      lg.fine(String.format("CreateBucketDetails: %s", obj.toString()));
    }
    catch (UnsupportedEncodingException e)
    {
      throw new RuntimeException("Could not find encoding UTF-8", e);
    }

    FileDownload fd = initBmcConnection(host, FileDownload.ReqMethod.POST,
                                        payload);
    try
    {
      fd.putHttpRequestData(payload);
      fd.getHttpResponse();
      // Only status 200 counts as success; any other code, including other 2xx codes, throws.
      if(fd.getHttpResponseCode() != 200)
      {
        lg.fine(String.format("createBucket: %s",
          fd.getHttpResponseErrorBody()));
        throw new RuntimeException(String.format("createBucket: %d %s.",
          fd.getHttpResponseCode(), fd.getHttpResponseMessage()));
      }
      lg.fine(String.format("Created bucket %s.", bucket));
    }
    catch (IOException ex)
    {
      throw new RuntimeException(ex);
    }
  }

  // Set the owner8 string
  private void setOwner8(Properties p)
  {
    // set owner8
    owner8 = p.getProperty("-owner8");
    // Defaults to "alias", then lowercases and replaces every character outside a-z, 0-9 and
    // hyphen with a hyphen, for example "My_DB.1" becomes "my-db-1".
    if(owner8 == null)
    {
      owner8 = "alias";
    }

    // lower case only
    owner8 = owner8.toLowerCase();

    // replace non alpha numeric with hyphen
    owner8 = owner8.replaceAll("[^a-z0-9\\-]", "-");
  }

  // Create Oracle Wallet
  private void createWallet(Properties p)
    throws IOException, OracleSecretStoreException, KeyStoreException,
           NoSuchAlgorithmException, CertificateException, Exception
  {
    // Create wallet
    CreateWallet cw = new CreateWallet();
    // The wallet location comes from the properties; getWalletPath reports the same directory in
    // the message and in OPC_WALLET.
    OracleWallet w = cw.createWallet(p, getTrustManager());

    // BMC credential
    cw.createCert(w, owner8 + bmcCredSuffix, bmcKeyId, privateKey);

    // HTTP proxy credential
    if(p.getProperty("-proxyid") != null)
    {
      // A proxy credential is stored only when -proxyid is given; the password is read as is and
      // may be null if -proxypass was omitted.
      cw.createCert(w, owner8 + httpCredSuffix,
                    p.getProperty("-proxyid"),
                    p.getProperty("-proxypass"));
    }

    System.out.println(String.format(getDescription() + " wallet " +
      "created in directory %s.", getWalletPath()));
  }

  // Create configuration file
  private void createConfigFile(Properties p)
    throws IOException
  {
    // An existing configuration file at this path is overwritten.
    File cf = new File(p.getProperty("-configfile"));

    // Write configuration file
    FileWriter fw = new FileWriter(cf);

    // Content
    String tmp = String.format("OPC_HOST=%s", bmcEndpoint);
    tmp += System.getProperty("line.separator");

    // http proxy
    if(p.getProperty("-proxyhost") != null)
    {
      // The port defaults to 80 when only -proxyhost is given, for example "OPC_PROXY=myproxy:80".
      tmp += String.format("OPC_PROXY=%s:%s", p.getProperty("-proxyhost"),
                           p.getProperty("-proxyport", "80"));
      tmp += System.getProperty("line.separator");
    }

    // wallet
    tmp += String.format("OPC_WALLET='LOCATION=file:%s CREDENTIAL_ALIAS=%s%s'",
      getWalletPath(), owner8 + bmcCredSuffix,
      (p.getProperty("-proxyid") == null ? "" : " " + "PROXY_AUTH_ALIAS=" +
       owner8 + httpCredSuffix));
    // Ends the OPC_WALLET entry. Its CREDENTIAL_ALIAS, and PROXY_AUTH_ALIAS when -proxyid was
    // given, are the same owner8-plus-suffix names createWallet stored, for example alias_bmc and
    // alias_http_proxy.
    tmp += System.getProperty("line.separator");

    // bucket
    if(p.getProperty("-bucket") != null)
    {
      // OPC_CONTAINER is written only when -bucket was given; otherwise no bucket name is
      // recorded.
      tmp += String.format("OPC_CONTAINER=%s", p.getProperty("-bucket"));
      tmp += System.getProperty("line.separator");
    }

    // compartment ID
    if(!cOCID.equals(tOCID))
    {
      // Written only when the compartment resolved in setBucket differs from the tenancy OCID, so
      // the default compartment is left implicit.
      tmp += String.format("OPC_COMPARTMENT_ID=%s", cOCID);
      tmp += System.getProperty("line.separator");
    }

    // Authentication scheme
    tmp += String.format("OPC_AUTH_SCHEME=BMC");
    tmp += System.getProperty("line.separator");

    // All entries are built into one string first and written with a single write.
    fw.write(tmp);
    fw.close();
    System.out.println(String.format(getDescription() + " " +
                       "initialization file %s created.", cf.getCanonicalPath()));
  }
}
