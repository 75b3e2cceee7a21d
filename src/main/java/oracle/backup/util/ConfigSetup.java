/*
 * Builds a backup install tool's configuration from command-line arguments and prepares it for
 * later steps. initConfig is the single entry point: it parses arguments into a Properties map
 * through ArgState, then configures logging, the trust store, TLS settings and proxy, and resolves
 * the platform. It also defaults and checks the config file and wallet paths, prompting on
 * standard input for any mandatory option still missing. The resulting properties, platform, trust
 * manager and wallet path are kept in fields for the getters and for downloadLibrary, which
 * fetches and unzips a platform-specific library zip. Any fatal input problem prints a message and
 * ends the JVM through System.exit rather than throwing.
 */
package oracle.backup.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Scanner;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class ConfigSetup
{
  private static final Logger lg =
    Logger.getLogger(Thread.currentThread().getStackTrace()[0].getClassName());
  /**
   * Base URL for library downloads; a system property of the same name overrides the built-in
   * default, and it is used only when downloadLibrary gets no local URL.
   */
  private static final String libDownloadHost =
    System.getProperty("libDownloadHost", "https://libstore.example/v1/" +
    "libstore-account");
  private final String description;
  /**
   * Option-name lists handed to ArgState in initConfig; the constructor seeds them and the setters
   * below append further names.
   */
  private List<String> argPart1 = new ArrayList<String>();
  private List<String> argPart2 = new ArrayList<String>();
  /**
   * Options that must end up with a value; checkParameters prompts for each one still unset after
   * parsing and defaulting.
   */
  private List<String> argMust = new ArrayList<String>();

  /**
   * Stays null until initConfig runs, so the getters and downloadLibrary depend on initConfig
   * having been called first.
   */
  private Properties properties = null;
  private String configPrefix = null;
  private String libType = null;
  private Platforms.Platform platform = null;
  private String walletPath = null;
  private Platforms.Platform[] supportedPlatforms = null;
  private TrustCertificates trustManager = null;
  /**
   * Shared by every instance, because all of them read prompts from the same System.in.
   */
  private static final Scanner scanner = new Scanner(System.in);

  /**
   * Seeds the three option lists with their defaults and installs a handler that prints log
   * records to standard output prefixed with "Debug: ". Parent handlers are turned off so each
   * debug line is printed only once.
   */
  public ConfigSetup(String description, String prefix,
                     Platforms.Platform[] availPlatforms)
  {
    this.description = description;
    configPrefix = prefix;
    supportedPlatforms = availPlatforms;
    addDefaultArgPart1();
    addDefaultArgPart2();
    addDefaultArgMust();
    lg.addHandler(new configHandler());
    lg.getHandlers()[0].setFormatter(new configFormatter());
    lg.setUseParentHandlers(false);
  }

  /**
   * Appends to the default names rather than replacing them, and ignores null; it must be called
   * before initConfig, which passes the lists to ArgState.
   */
  public void setArgPart1(List<String> argPart1)
  {
    if (argPart1 != null)
      this.argPart1.addAll(argPart1);
  }

  public void setArgPart2(List<String> argPart2)
  {
    if (argPart2 != null)
      this.argPart2.addAll(argPart2);
  }

  public void setMandatoryArg(List<String> argMust)
  {
    if (argMust != null)
      this.argMust.addAll(argMust);
  }

  public void setLibType(String type)
  {
    libType = type;
  }

  public void usage()
  {
    throw new RuntimeException("usage() not implemented");
  }

  /**
   * Prints each message on its own line, except the tokens COMMON_PARAMETER_SHORT and
   * COMMON_PARAMETER_LONG, which expand in place into the short or long option help blocks.
   */
  public void usage(String[] messages)
  {
    String[] commonParamS =
    {
      "\t-walletDir:      Directory to store wallet",
      "\t-trustedCerts:   SSL certificates to be imported",
      "\t-import-all-trustcerts:",
      "\t                 Import all certificates from Java truststore",
      "\t-configFile:     File name of config file",
      "\t-libDir:         Directory to store library",
      "\t-libPlatform:    Platform of library to download",
      "\t-lib-download-only:",
      "\t                 Download library only",
      "\t-proxyHost:      HTTP proxy host",
      "\t-proxyPort:      HTTP proxy port",
      "\t-proxyID:        HTTP proxy userid, if needed",
      "\t-proxyPass:      HTTP proxy password, if needed",
      "\t-argFile:        File name of arguments file",
      "\t-help:           Print this usage information and exit"
    };

    String[] commonParamL =
    {
      "-walletDir:      The directory where the install tool",
      "                 will create an Oracle Wallet containing",
      "                 your service authorization credentials.",
      "                 This parameter is required.",
      "",
      "-trustedCerts:   List of SSL certificate to be imported into",
      "                 the Oracle Wallet",
      "",
      "-configFile:     The name of the initialization parameter file",
      "                 that will be created by the install tool.",
      "                 This parameter file will be referenced during your",
      "                 RMAN jobs. If this parameter is not specified,",
      "                 then the initialization parameter file will",
      "                 be created in a system-dependent default location.",
      "",
      "-libDir:         The directory where the install tool will",
      "                 download the RMAN interface library. This",
      "                 parameter is optional. If not specified, then",
      "                 the RMAN interface library will not be downloaded.",
      "",
      "-libPlatform:    The platform of the RMAN interface library that",
      "                 is required.  This is optional, and is normally",
      "                 not needed because the install tool will determine",
      "                 the correct platform automatically by examining",
      "                 the system where the tool is running.",
      "",
      "                 This version of the install tool supports the",
      "                 following platform values:",
      "                   " + Platforms.getPlatformList(supportedPlatforms),
      "",
      "-lib-download-only:",
      "                 Download only the RMAN interface library",
      "",
      "-proxyHost:      HTTP proxy server, if needed.",
      "",
      "-proxyPort:      HTTP proxy server connection port, if needed.",
      "",
      "-proxyId:        Username for HTTP proxy server, if needed.",
      "",
      "-proxyPass:      Password for HTTP proxy server, if needed.",
      "",
      "-argFile:        Read arguments from specified file. Specify filename",
      "                 as \"-\" to read arguments from standard input.",
      "",
      "-import-all-trustcerts:",
      "                 Import all X509 certificates from Java truststore.",
      "",
      "-help:           Print this usage information and exit."
    };

    // Callers build their own usage text around the shared blocks, e.g. {"Usage: tool",
    // "COMMON_PARAMETER_SHORT"} prints the heading followed by the short list.
    for (String s : messages)
    {
      if (s.equals("COMMON_PARAMETER_SHORT"))
      {
        for (String t : commonParamS)
          System.out.println(t);
      }
      else if (s.equals("COMMON_PARAMETER_LONG"))
      {
        for (String t : commonParamL)
          System.out.println(t);
      }
      else
        System.out.println(s);
    }
  }

  public String getDescription()
  {
    return description;
  }

  public Properties getProperties()
  {
    return properties;
  }

  public Platforms.Platform getPlatform()
  {
    return platform;
  }

  public String getWalletPath()
  {
    return walletPath;
  }

  public TrustCertificates getTrustManager()
  {
    return trustManager;
  }

  /**
   * Steps run in a fixed order: parse, help, logging level, trust store, certificate policy, TLS
   * settings, proxy, platform, optional download-only exit, config-file default, mandatory checks,
   * directory checks, and finally the canonical wallet path. Later steps read properties filled in
   * by earlier ones.
   */
  public void initConfig(String[] args) throws Exception
  {
    // Properties are read back with lower-case option names throughout, e.g. "-truststorefile" and
    // "-libdir".
    ArgState as = new ArgState(argPart1, argPart2);

    properties = as.getProperties();
    System.out.println(description + " Install Tool, build " + getDate());
    if (args.length == 0)
    {
      System.out.println("No arguments supplied");
      usage();
      System.exit(1);
    }

    // Any argument that ArgState rejects ends the run with exit status 1 before any other setting
    // is applied.
    for (String s : args)
    {
      if (!as.argHandler(s))
      {
        usage();
        System.exit(1);
      }
    }

    if (properties.getProperty("-help") != null)
    {
      usage();
      System.exit(0);
    }

    // Both the logger and its handler get the parsed debug level, so the FINE lines below print
    // only when debugging was requested.
    lg.setLevel(as.getDebugLevel());
    lg.getHandlers()[0].setLevel(as.getDebugLevel());

    lg.log(Level.FINE, "os.name        = " + System.getProperty("os.name"));
    lg.log(Level.FINE, "os.arch        = " + System.getProperty("os.arch"));
    lg.log(Level.FINE, "os.version     = " +
       System.getProperty("os.version"));
    lg.log(Level.FINE, "file.separator = " + System.getProperty("file.separator"));

    // Trust store precedence is the -trustStoreFile option, then the javax.net.ssl.trustStore
    // system property, then cacerts under java.home with separators converted for the OS. The
    // chosen path is written back into the properties so the SSL error in downloadLibrary can name
    // it.
    String trustStore = properties.getProperty("-truststorefile");
    if (trustStore == null)
    {
      trustStore = System.getProperty("javax.net.ssl.trustStore");
      if (trustStore == null)
      {
        trustStore = System.getProperty("java.home") + 
          "/lib/security/cacerts";
        trustStore = trustStore.replace('/', File.separatorChar);
      }
      properties.setProperty("-truststorefile", trustStore);
    }
    System.setProperty("javax.net.ssl.trustStore", trustStore);

    // When both certificate options are given, -no-check-certificate wins because it is applied
    // last; with neither, trustManager stays null.
    if (properties.getProperty("-custom-check-certificate") != null)
      trustManager = new CustomTrustManager();
    if (properties.getProperty("-no-check-certificate") != null)
      trustManager = new AllTrustManager();

    // enable all supported cipher suites
    System.setProperty("https.protocols", "TLSv1,TLSv1.1,TLSv1.2");
    SSLContext context = SSLContext.getDefault();
    SSLSocketFactory factory = context.getSocketFactory();
    SSLSocket    socket =  (SSLSocket)factory.createSocket();
    String[] ciphers = socket.getSupportedCipherSuites();

    // Joins the suite names with commas and no trailing separator, e.g. three suites A, B, C
    // become "A,B,C".
    StringBuilder builder = new StringBuilder();
    for (int i=0;i<ciphers.length;i++){
      builder.append(ciphers[i]);
      if(i != ciphers.length - 1) builder.append(",");
    }
    System.setProperty("https.cipherSuites", builder.toString());
    
    FileDownload.setHttpProxy(properties.getProperty("-proxyhost"),
                              properties.getProperty("-proxyport"),
                              properties.getProperty("-proxyid"),
                              properties.getProperty("-proxypass"));

    // A false result means the platform could not be detected; platform then stays null and
    // downloadLibrary skips the download.
    if (setPlatform())    
      lg.fine("Platform = " + platform);

    if(!OSCommand.isAixIOCPEnabled(platform)) {
        System.out.println("Warning: IOCP needs to be enabled in order to use SBT library on AIX systems.");
        System.out.println("Please refer to Oracle Note 1927900.2 for more information.");
    }

    // Download-only mode prompts for -libDir if it is missing, requires that directory to exist,
    // downloads, and exits with status 0 without touching wallet or config settings.
    if (properties.getProperty("-lib-download-only") != null)
    {
      checkParameter(properties, "-libdir");
      checkDir(properties, "-libdir", false);
      downloadLibrary();
      System.exit(0);
    }

    // Guess the Oracle config file if user didn't specify
    if (properties.getProperty("-configfile") == null)
    {

      // The base-config variable takes precedence over the home variable; a default is built only
      // when a home and the SID variable are both set, otherwise -configFile is prompted for below
      // as a mandatory option.
      String obase_config = System.getenv("ORACLE_BASE_CONFIG");
      String home = (obase_config != null) ?
        obase_config : System.getenv("ORACLE_HOME");
      String sid = System.getenv("ORACLE_SID");

      if ((home != null) && (sid != null))
      {
        String fmt;
        // Example: home "H", prefix "P", SID "S" gives "H\database\PS.ora" on 64-bit Windows and
        // "H/dbs/PS.ora" elsewhere.
        if (platform == Platforms.Platform.PLATFORM_WINDOWS64)
          fmt = "%s\\database\\%s%s.ora";
        else
          fmt = "%s/dbs/%s%s.ora";
        properties.setProperty("-configfile", String.format(fmt,
                                                            home,
                                                            configPrefix,
                                                            sid));
      }
    }
    // Runs after the config-file default so that a guessed path is not prompted for again.
    checkParameters(properties, argMust);
    checkDir(properties, "-libdir", false);
    // For the wallet and config file, the parent directory must exist, since the tool creates the
    // final item itself.
    checkDir(properties, "-walletdir", true);
    checkDir(properties, "-configFile", true);

    // Resolved only after checkParameters, so -walletdir is guaranteed to hold a value here.
    walletPath = (new File(properties.getProperty("-walletdir")))
    .getCanonicalPath();
  }

  public void checkParameters(Properties p, List<String> params)
  {
    for (String s : params)
      checkParameter(p, s);
  }

  public void downloadLibrary() throws IOException
  {
    downloadLibrary(null, null, null, null);
  }

  /**
   * A null localUrl selects the public download host; otherwise localUrl is the base and the
   * credentials and auth method are passed through to FileDownload. Requires initConfig to have
   * set properties and platform first.
   */
  public void downloadLibrary(String localUrl,
                              String username,
                              String password,
                              FileDownload.AuthMethod authMethod) 
    throws IOException
  {
    // A missing platform or -libDir is a soft skip that returns normally, unlike the fatal exits
    // elsewhere.
    if (platform == null)
    {
      System.out.println("Skipping library download because platform cannot be determined.");
      System.out.println("Please use option -libplatform to specify the platform if to download the library.");
      return;
    }

    if (properties.getProperty("-libdir") == null)
    {
      System.out.println(
        "Skipping library download because option -libDir is not specified.");
      return;
    }

    // Example: libType "t", platform name "p", base "L" gives "L/t_p.zip", or "L-beta/t_p.zip"
    // when -beta is set.
    String zipFileBase = libType + "_" + platform.name;
    String zipFileSuffix = ".zip";

    String libRepoName = (localUrl == null) ? 
      "Oracle Public Cloud" : "Recovery Appliance"; 
    String libDownloadUrl = ((localUrl == null) ? 
                             String.format("%s/oracle-%s-downloads",
                                           libDownloadHost, libType) : 
                             localUrl) +
      ((properties.getProperty("-beta") != null) ? "-beta/" : "/") +
      zipFileBase + zipFileSuffix;

    // The zip goes to a temporary file whose name starts with the zip base name; it is unzipped
    // into -libdir and then deleted.
    File zf = File.createTempFile(zipFileBase, zipFileSuffix);
    String canonicalPath = zf.getCanonicalPath();

    // downloading library zip file
    System.out.println(String.format(
                         "Downloading %s Software Library from file %s.",
                         description, zipFileBase + zipFileSuffix));

    lg.log(Level.FINE, String.format("Temp zip file = %s",
                                     canonicalPath));
    try
    {
      FileDownload.download(libDownloadUrl, canonicalPath, trustManager,
                            username, password, authMethod);
      System.out.println("Download complete.");
      FileDownload.unzip(zf, properties.getProperty("-libdir"));

    } catch (SSLHandshakeException e)
    {
      // Handshake failures are a subclass of IOException, so they are caught first to print the
      // certificate advice; they are then rethrown as a plain IOException with no message.
      System.out.println(
        String.format("  Error: Library download failed. Cannot establish SSL connection to %s.\n    If you'd like to turn off certificate verification, please use option -no-check-certificate.\n    Otherwise, please import the required root certificate"
                          + "to the local JAVA truststore %s.", libRepoName,
                      properties.getProperty("-truststorefile")));
      throw new IOException();
    } catch (IOException e)
    {
      System.out.println(
        "  Error: Library download failed. Please check your network connection to " + 
        libRepoName + ".");
      throw e;
    } finally
    {
      // Runs on success and on failure; the result of delete is only logged, so a leftover temp
      // file does not fail the download.
      boolean delrc = zf.delete();
      lg.log(Level.FINE, String.format("Delete RC = %s", delrc));
    }
  }

  /**
   * Drops level, time and source, leaving only the message after the fixed prefix.
   */
  private static class configFormatter extends Formatter
  {
    @Override public String format(LogRecord record)
    {
      return "Debug: " + record.getMessage();
    }
  }

  private static class configHandler extends Handler
  {
    @Override public void close()
    {
    }

    @Override public void flush()
    {
    }

    /**
     * Flushes after each record so debug lines keep their place among the tool's other System.out
     * output.
     */
    @Override public void publish(LogRecord record)
    {
      System.out.println(getFormatter().format(record));
      System.out.flush();
    }
  }

  /**
   * The option name is lower-cased for lookup and storage, so "-walletDir" is stored as
   * "-walletdir". A prompt reads one whitespace-delimited token, so a path containing spaces
   * cannot be entered here; end of input is fatal.
   */
  private void checkParameter(Properties p, String s)
  {
    if (p.getProperty(s.toLowerCase()) == null)
    {
      System.out.print(String.format("Please specify parameter %s: ", s));
      try
      {
        // One scanner serves every prompt, so input it has read ahead
        // is still there for later prompts
        p.setProperty(s.toLowerCase(), scanner.next());
      } catch (NoSuchElementException ex)
      {
        System.out.println("");
        System.out.println(String.format("  Error: missing parameter %s.",
                                         s));
        usage();
        System.exit(1);
      }
    }
  }

  /**
   * These two become mandatory by default, and the config file usually gets a default from the
   * environment before the check runs.
   */
  private void addDefaultArgMust()
  {
    argMust.add("-configFile");
    argMust.add("-walletDir");
  }

  private void addDefaultArgPart2()
  {
    argPart2.add("-debug");
    argPart2.add("-proxyId");
    argPart2.add("-proxyPass");
    argPart2.add("-proxyHost");
    argPart2.add("-proxyPort");
    argPart2.add("-configFile");
    argPart2.add("-libplatform");
    argPart2.add("-libdir");
    argPart2.add("-walletdir");
    argPart2.add("-argfile");
    argPart2.add("-trustedCerts");
    argPart2.add("-trustStoreFile");
    argPart2.add("-trustStorePass");
  }

  private void addDefaultArgPart1()
  {
    argPart1.add("-beta");
    argPart1.add("-help");
    argPart1.add("-custom-check-certificate");
    argPart1.add("-import-all-trustcerts");
    argPart1.add("-lib-download-only");
    argPart1.add("-no-check-certificate");
    argPart1.add("-no-check-internet");
    argPart1.add("-no-import-certificate");
    argPart1.add("-trust-server-certificate");
  }

  /**
   * An explicit -libPlatform takes precedence over detection. A recognised platform missing from
   * supportedPlatforms is fatal, as is an unrecognised explicit name; only a failed auto-detection
   * returns false.
   */
  private boolean setPlatform() throws IOException
  {
    String name = null;
    String arch = null;

    String pprop = properties.getProperty("-libplatform");

    if (pprop == null)
    {
      // OS name and arch are read only to report them if detection fails.
      OSCommand o = new OSCommand();
      name = o.getOSName();
      arch = o.getOSArch();

      // Try to work out supported platform from OS
      platform = Platforms.getPlatform();
    }
    else
    {
      // Try to match platform from command line
      platform = Platforms.getPlatform(pprop);
    }

    if (platform != null)
    {
      boolean supported = false;
      // Compares by identity, since Platforms.Platform values are compared with ==.
      for (Platforms.Platform p : supportedPlatforms)
      {
        if (p == platform)
        {
          supported = true;
          break;
        }
      }
      if (!supported)
      {
        System.out.println(
          "  Error: Platform " + platform.name + " is currently not supported.");
        System.exit(1);
      }
      return true;
    }

    if (pprop == null)
    {
      System.out.println(String.format(
                           "  Warning: Could not determine current platform:\n           os.name = %s, os.arch = %s",
                           name, arch));
      return false;
    }

    System.out.println("Error: Invalid platform name: " + pprop);
    System.exit(1);
    return true;
  }

  /**
   * With parent true, the loop first replaces the path by its parent and then checks that
   * directory on the next pass, e.g. "/a/b/w" checks that "/a/b" exists. A path with no parent, or
   * an unset option, is not checked at all.
   */
  private void checkDir(Properties p, String s, boolean parent)
  {
    String d = p.getProperty(s.toLowerCase());
    while (d != null)
    {
      File folderExisting = new File(d);
      if (parent)
      {
        d = folderExisting.getParent();
        parent = false;
      }
      else
      {
        if (!folderExisting.exists())
        {
          System.out.println("Specified directory " + d + 
            " does not exists.");
          System.out.println(
            "Create the directory " + d + " and re-try the command.");
          System.exit(1);
        }
        break;
      }
    }
  }

  /**
   * Builds the version text shown in the banner. Without an implementation version it returns the
   * specification version as is; otherwise it prefixes the series found between the first two
   * underscores of the label.
   */
  private String getDate()
  {
    String date = ConfigSetup.class.getPackage().getSpecificationVersion();
    String label = ConfigSetup.class.getPackage().getImplementationVersion();

    if (label == null)
      return date;

    // Example: label "X_MAIN_123456" gives series "MAIN", and the six digits after the last
    // underscore become "2012-34-56", so the result is "MAIN_2012-34-56". Any other series keeps
    // the specification version after the prefix.
    int series_start = label.indexOf("_", 0) + 1;
    int series_end = label.indexOf("_", series_start);
    String series = label.substring(series_start, series_end);

    // MAIN only
    if (series.equals("MAIN"))
    {
      int start = label.lastIndexOf("_") + 1;
      int end = start + 6;
      date = "20";
      do
      {
        date += label.substring(start, start + 2);
        start += 2;

        if (start < end)
          date += '-';
      } while (start < end);
    }
    date = series + "_" + date;
    return date;
  }
}
