/*
 * Parses the dotted string into an int array once. isAtLeast parses the other version the same way
 * and walks both arrays from the left.
 */
package common.version;

/**
 * A dotted numeric firmware version such as "1.4.2", compared part by part; a missing part counts
 * as 0 and a part that is not a number as 0.
 */
public class FirmwareVersion {
    private final int[] parts;

    public FirmwareVersion(String version) {
        String[] tokens = version.trim().split("\\.");
        parts = new int[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            parts[i] = parsePart(tokens[i]);
        }
    }

    private static int parsePart(String part) {
        try {
            return Integer.parseInt(part);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean isAtLeast(String version) {
        int[] other = new FirmwareVersion(version).parts;
        // "1.10" against "1.9" returns true since 10 > 9, and "1.4" against "1.4.0" ties at every
        // part, so it also returns true.
        for (int i = 0; i < Math.max(parts.length, other.length); i++) {
            int mine = i < parts.length ? parts[i] : 0;
            int theirs = i < other.length ? other[i] : 0;
            if (mine != theirs) {
                return mine > theirs;
            }
        }
        return true;
    }
}
