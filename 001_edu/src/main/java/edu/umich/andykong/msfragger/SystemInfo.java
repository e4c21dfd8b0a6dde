/*
 * Reports the operating system name and the machine architecture, reading JVM properties and, on
 * Windows, process environment variables.
 */
package edu.umich.andykong.msfragger;

class SystemInfo {

    private static boolean isWindows() {
        String os = System.getProperty("os.name");
        // A missing os.name is treated as Windows.
        if (os == null) {
            return true;
        } else {
            return os.toLowerCase().startsWith("win");
        }
    }

    public static String getOsName() {
        return System.getProperty("os.name");
    }

    /**
     * Returns the <i>real</i> system architecture, even on Windows 64-bit hosting a 32-bit JVM.
     */
    public static String getOsArch() {
        try {
            if (isWindows()) {
                // This variable holds the machine architecture when a 32-bit process runs on
                // 64-bit Windows, so it is checked before PROCESSOR_ARCHITECTURE.
                String arch = System.getenv("PROCESSOR_ARCHITEW6432");
                if (arch != null) {
                    return arch;
                }
                arch = System.getenv("PROCESSOR_ARCHITECTURE");
                if (arch != null) {
                    return arch;
                }
            } else {
                String arch = System.getProperty("os.arch");
                if (arch != null) {
                    return arch;
                }
            }
        } catch (IllegalArgumentException ignored) {}

        // Falls back to the JVM's own architecture when no variable is set or an
        // IllegalArgumentException was caught.
        return System.getProperty("os.arch");
    }

}
