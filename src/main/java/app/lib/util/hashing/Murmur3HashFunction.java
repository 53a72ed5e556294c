/*
 * Computes a seeded 32-bit MurmurHash3 by streaming. Each Murmur3Hasher starts its running value
 * at the seed and folds every full 4-byte block through mixK1 and then mixH1. Tail bytes are mixed
 * with mixK1 alone. fmix finishes the hash using the total byte count.
 */
package app.lib.util.hashing;

import java.io.Serializable;
import java.nio.ByteBuffer;

import util.bytes.UnsignedBytes;

/**
 * 32-bit MurmurHash3 hash function with a configurable seed.
 */
final class Murmur3HashFunction extends AbstractHashFunction implements Serializable {
    private final int seed;

    Murmur3HashFunction(int seed) {
        this.seed = seed;
    }

    // Final avalanche mix of the running hash with the input length
    private static HashCode fmix(int h1, int length) {
        int h = h1 ^ length;
        // Because >>> binds tighter than ^, this is (h ^ (h >>> 16)) times the constant.
        int mixed = (h ^ h >>> 16) * -2048144789;
        int mixed2 = (mixed ^ mixed >>> 13) * -1028477387;
        return HashCodes.fromInt(mixed2 ^ mixed2 >>> 16);
    }

    private static int mixH1(int h1, int k1) {
        return Integer.rotateLeft(h1 ^ k1, 13) * 5 - 430675100;
    }

    private static int mixK1(int k1) {
        return Integer.rotateLeft(k1 * -862048943, 15) * 461845907;
    }

    @Override
    public Hasher newHasher() {
        return new Murmur3HashFunction.Murmur3Hasher(seed);
    }

    @Override
    public String toString() {
        return "Hashing.murmur3_32(" + seed + ")";
    }

    private static final class Murmur3Hasher extends AbstractHashFunction.StreamingHasher {
        private int h1;
        private int length;

        Murmur3Hasher(int seed) {
            super(4);
            this.h1 = seed;
            length = 0;
        }

        @Override
        public HashCode makeHash() {
            return Murmur3HashFunction.fmix(h1, length);
        }

        @Override
        protected void process(ByteBuffer buffer) {
            int k1 = Murmur3HashFunction.mixK1(buffer.getInt());
            h1 = Murmur3HashFunction.mixH1(h1, k1);
            length += 4;
        }

        @Override
        protected void processRemaining(ByteBuffer buffer) {
            // Counted before the loop because the loop drains the buffer.
            length += buffer.remaining();
            int k1 = 0;
            // Tail bytes are packed low byte first: a tail of 0x01, 0x02 gives k1 = 0x0201.
            int shift = 0;
            while (buffer.hasRemaining()) {
                // The unsigned conversion keeps a byte such as 0x80 from sign-extending over the
                // higher bits of k1.
                k1 ^= UnsignedBytes.toUnsignedInt(buffer.get()) << shift;
                shift += 8;
            }
            h1 ^= Murmur3HashFunction.mixK1(k1);
        }
    }
}
