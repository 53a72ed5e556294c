/*
 * Hashes a string by encoding it with the given charset and pushing the bytes through a new Hasher
 * from newHasher. StreamingHasher fills a chunk-sized buffer and passes each full chunk to
 * process(). In hash() it passes any partial tail to processRemaining() before makeHash() builds
 * the result.
 */
package app.lib.util.hashing;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * A hash function whose hashers take their input in fixed-size chunks.
 */
public abstract class AbstractHashFunction {

    public abstract Hasher newHasher();

    public HashCode hashString(CharSequence input, Charset charset) {
        return newHasher().putBytes(input.toString().getBytes(charset)).hash();
    }

    /**
     * Buffers the input and hands it to process() one little-endian chunk at a time; the bytes
     * that do not fill a chunk go to processRemaining().
     */
    abstract static class StreamingHasher implements Hasher {
        private final ByteBuffer buffer;

        protected StreamingHasher(int chunkSize) {
            buffer = ByteBuffer.allocate(chunkSize).order(ByteOrder.LITTLE_ENDIAN);
        }

        protected abstract void process(ByteBuffer buffer);

        protected abstract void processRemaining(ByteBuffer buffer);

        protected abstract HashCode makeHash();

        @Override
        public Hasher putBytes(byte[] bytes) {
            for (byte b : bytes) {
                buffer.put(b);
                if (!buffer.hasRemaining()) {
                    // flip makes the filled chunk readable from position 0, and clear then readies
                    // the buffer for the next chunk.
                    buffer.flip();
                    process(buffer);
                    buffer.clear();
                }
            }
            return this;
        }

        @Override
        public HashCode hash() {
            buffer.flip();
            // With chunk size 4 and 6 input bytes, there is one process call and then 2 bytes go
            // to processRemaining.
            if (buffer.hasRemaining()) {
                processRemaining(buffer);
            }
            return makeHash();
        }
    }
}
