/*
 * putBytes returns the hasher, so input calls chain before hash() finishes.
 */
package app.lib.util.hashing;

/**
 * Takes the input of one hash computation.
 */
public interface Hasher {
    Hasher putBytes(byte[] bytes);

    HashCode hash();
}
