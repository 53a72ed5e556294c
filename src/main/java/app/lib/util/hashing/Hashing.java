/*
 * Each call returns a new Murmur3HashFunction using the given seed.
 */
package app.lib.util.hashing;

/**
 * Factory of the hash functions.
 */
public final class Hashing {
    public static AbstractHashFunction murmur3_32(int seed) {
        return new Murmur3HashFunction(seed);
    }
}
