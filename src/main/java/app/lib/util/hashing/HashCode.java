/*
 * Wraps one 32-bit hash; only this package can create it, and toString turns 0x01020304 into
 * "04030201".
 */
package app.lib.util.hashing;

/**
 * A 32-bit hash value.
 */
public final class HashCode {
    private final int hash;

    HashCode(int hash) {
        this.hash = hash;
    }

    // Lowercase hex of the value's four bytes, least significant byte first.
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(8);
        for (int i = 0; i < 4; i++) {
            sb.append(String.format("%02x", (hash >>> (8 * i)) & 0xFF));
        }
        return sb.toString();
    }
}
