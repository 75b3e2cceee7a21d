/*
 * Turns command-line words, fed one call at a time, into a Properties map keyed by the lower-cased
 * option name. argHandler keeps one word of state, pending: a flag word stores "true", and an
 * option word waits for the next call, whose word becomes its value. For -argfile, that next word
 * instead names a file (or "-" for standard input) whose words are passed back through argHandler.
 * A false return tells the caller to stop, and the error has already been printed. getDebugLevel
 * reads the collected -debug value, so it means something only after parsing.
 */
package oracle.backup.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

/*
 * Parses the command line one word at a time: flags take no value,
 * options take the next word as their value.
 */
public class ArgState
{
  private final List<String> flags;
  private final List<String> options;
  private final Properties properties = new Properties();

  // Option waiting for its value
  private String pending = null;

  public ArgState(List<String> flags, List<String> options)
  {
    this.flags = flags;
    this.options = options;
  }

  public Properties getProperties()
  {
    return properties;
  }

  // -debug N with N >= 1 shows the debug lines
  public Level getDebugLevel()
  {
    try
    {
      // A non-number such as "-debug yes" throws, lands in the empty catch and falls through to
      // INFO, as does a missing -debug.
      if (Integer.parseInt(properties.getProperty("-debug", "0")) >= 1)
        return Level.FINE;
    } catch (NumberFormatException e)
    {
    }
    return Level.INFO;
  }

  public boolean argHandler(String arg)
  {
    if (pending != null)
    {
      String option = pending;
      pending = null;
      if (option.equals("-argfile"))
        return readArgFile(arg);
      properties.setProperty(option, arg);
      return true;
    }

    // Lower-casing makes matching case-blind and makes every stored key lower-case: "-LIBPLATFORM"
    // is stored as "-libplatform". Values are kept as given.
    String name = arg.toLowerCase();
    if (contains(flags, name))
    {
      properties.setProperty(name, "true");
      return true;
    }
    if (contains(options, name))
    {
      pending = name;
      return true;
    }

    System.out.println(arg.startsWith("-") ?
                       "  Error: unknown option " + arg + "." :
                       "  Error: unexpected argument " + arg + ".");
    return false;
  }

  // Reads further words from the file, or from standard input for "-"
  private boolean readArgFile(String file)
  {
    String text;
    try
    {
      text = new String(file.equals("-") ? System.in.readAllBytes() :
                        Files.readAllBytes(Paths.get(file)),
                        StandardCharsets.UTF_8);
    } catch (IOException e)
    {
      System.out.println("  Error: cannot read argument file " + file + ".");
      return false;
    }

    // Trimming first keeps leading whitespace from giving an empty first word. An all-blank file
    // gives one "" word, which isEmpty skips, so it reads as no arguments.
    for (String s : text.trim().split("\\s+"))
    {
      if (!s.isEmpty() && !argHandler(s))
        return false;
    }
    return true;
  }

  private static boolean contains(List<String> names, String name)
  {
    for (String s : names)
    {
      if (s.equalsIgnoreCase(name))
        return true;
    }
    return false;
  }
}
