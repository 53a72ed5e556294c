/*
 * Returns a byte's unsigned value, 0 to 255; for example, -1 gives 255.
 */
package util.bytes;

public final class UnsignedBytes {
    public static int toUnsignedInt(byte value)
    {
        return value & 0xFF;
    }
}
