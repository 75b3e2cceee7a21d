/*
 * Reports the operating system name and architecture and checks for IOCP on AIX, partly by running
 * system commands. run starts a command with standard error merged into standard output, collects
 * every line and returns the text trimmed.
 */
package oracle.backup.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/*
 * Asks the operating system what it is
 */
public class OSCommand {
    private final String osName = System.getProperty("os.name").toLowerCase();

    public String getOSName() {
        return osName;
    }

    public String getOSArch() throws IOException {
        if (osName.contains("windows"))
            return run("wmic", "os", "get", "osarchitecture").toLowerCase();
        return System.getProperty("os.arch").toLowerCase();
    }

    public static boolean isAixIOCPEnabled(Platforms.Platform platform) throws IOException {
        // Any platform other than AIX on ppc64 counts as enabled without running a command.
        if (platform != Platforms.Platform.PLATFORM_AIXPPC64)
            return true;
        return run("lsdev", "-Cc", "iocp").contains("Available");
    }

    private static String run(String... command) throws IOException {
        // Merging error output makes a failing command's message part of the returned text, so the
        // "Available" test simply finds no match.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line;
            while ((line = br.readLine()) != null)
                sb.append(line).append('\n');
        }
        return sb.toString().trim();
    }
}
