/*
 * Wraps an int hash as a HashCode for the package's hashers.
 */
package app.lib.util.hashing;

final class HashCodes {
    static HashCode fromInt(int hash) {
        return new HashCode(hash);
    }
}
