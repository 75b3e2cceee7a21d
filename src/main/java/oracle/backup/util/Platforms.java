/*
 * Maps an operating system name and architecture to one of a fixed set of platform values, or to
 * null when the pair matches none. getPlatform() reads both values from OSCommand, while
 * getPlatform(String) looks a platform up by its short name. main prints the detected or named
 * platform, or exits with status 1 when neither resolves.
 */
package oracle.backup.util;

import java.io.IOException;

/*
 * Check if the current platform is one we support
 *
 */
public class Platforms {
    public enum Platform {
        PLATFORM_LINUX32("linux32"),
        PLATFORM_LINUX64("linux64"),
        PLATFORM_WINDOWS64("windows64"),
        PLATFORM_SOLARIS_SPARC64("solaris_sparc64"),
        PLATFORM_SOLARIS_X64("solaris_x64"),
        PLATFORM_ZLINUX64("zlinux64"),
        PLATFORM_AIXPPC64("aix_ppc64"),
        PLATFORM_HPUXIA64("hpux_ia64"),
        PLATFORM_HPUXPARISC64("hpux_parisc64");

        /**
         * Short name used for lookup and for lists; it differs from the constant name that
         * toString returns.
         */
        public final String name;
        Platform(String n) { name = n; }
    }

    public static Platform getPlatform() throws IOException {
        OSCommand o = new OSCommand();

        String name = o.getOSName();
        String arch = o.getOSArch();
        return getPlatform(name, arch);
    }

    /**
     * All comparisons are case-sensitive and expect lowercase input. Order matters for Linux: x86
     * gives LINUX32, amd64 or x86_64 give LINUX64, and s390x is tested only after both of those
     * checks fail.
     */
    public static Platform getPlatform(String name, String arch) {

        if (name.contains("linux")) {
            if (arch.endsWith("86"))
                return Platform.PLATFORM_LINUX32;

            else if (arch.endsWith("64"))
                return Platform.PLATFORM_LINUX64;

            else if (arch.endsWith("s390x"))
                return Platform.PLATFORM_ZLINUX64;
        }
        else if (name.contains("windows")) {
            if (arch.contains("64-bit"))
                return Platform.PLATFORM_WINDOWS64;
        }
        else if (name.equals("sunos")) {
            // Any architecture starting with sparc maps to SPARC64.
            if (arch.startsWith("sparc"))
                return Platform.PLATFORM_SOLARIS_SPARC64;

            else if (arch.equals("x86") || arch.equals("amd64"))
                return Platform.PLATFORM_SOLARIS_X64;
        }
        else if (name.equals("aix") && arch.equals("ppc64"))
            return Platform.PLATFORM_AIXPPC64;

        else if (name.equals("hp-ux")) {

            if (arch.equals("ia64n"))
                return Platform.PLATFORM_HPUXIA64;

            else if (arch.contains("pa_risc") || arch.contains("pa-risc"))
                return Platform.PLATFORM_HPUXPARISC64;
        }

        return null;
    }

    public static Platform getPlatform(String n) {
        for (Platform p : Platform.values()) {
            if (p.name.equals(n))
                return p;
        }
        return null;
    }

    /**
     * Joins short names with ", ", as in "linux64, windows64"; an empty array gives "".
     */
    public static String getPlatformList(Platform[] plat) {
        StringBuilder sb = new StringBuilder();

        for (Platform p : plat) {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(p.name);
        }
        return sb.toString();
    }

    public static void main(String[] args) throws IOException {
        Platform p;

        if (args.length > 0) {
            p =  getPlatform(args[0]);
            if (p == null) {
                System.out.println("Invalid platform name: " + args[0]);
                System.exit(1);
            }
        }
        else {
            p =  getPlatform();
            if (p == null) {
                System.out.println("Could not determine current platform");
                System.exit(1);
            }
        }

        // Prints the constant name, e.g. PLATFORM_LINUX64, not the short name.
        System.out.println("Platform = " + p);
    }
}
