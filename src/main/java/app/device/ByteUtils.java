/*
 * Converts between byte arrays and unsigned integers in big- or little-endian order, and between
 * bytes and ISO-8859-1 strings, for fixed-width fields. Readers use only the first 1, 2 or 4 bytes
 * and mask each with 0xff so the sign of Java's byte does not spread; shorter arrays throw
 * ArrayIndexOutOfBoundsException. Writers return new arrays of fixed length.
 */
package app.device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class ByteUtils {

    /**
     * Example: {0x12, 0x34} gives 0x1234 = 4660.
     */
    public static int readUInt16BE(byte[] p)
    {
        int r = (p[0] & 0xff);
        r = (r << 8) | (p[1] & 0xff);
        return r;
    }

    public static int readUInt16LE(byte[] p)
    {
        return (p[0] & 0xff) | (p[1] & 0xff) << 8;
    }
    /**
     * Returns a signed int: {0xFF, 0xFF, 0xFF, 0xFF} gives -1, whereas readUInt32LE gives
     * 4294967295 for the same bytes.
     */
    public static int readInt32LE(byte[] p)
    {
        return (p[0] & 0xff) | (p[1] & 0xff) << 8 | (p[2] & 0xff) << 16 | (p[3] & 0xff) << 24;
    }

    public static int readUInt8(byte[] bytes) {
        return bytes[0] & 0xff;
    }

    public static long readUInt32BE(byte[] p)
    {
        // The int expression goes negative when p[0] has its top bit set; the mask below turns the
        // sign-extended long back into the range 0..4294967295.
        long r = (p[3] & 0xff) | ((p[2] & 0xff)<<8) | ((p[1] & 0xff)<<16) | ((p[0] & 0xff)<<24);
        return r & 0xFFFFFFFFL;
    }

    public static long readUInt32LE(byte[] p)
    {
        long r = (p[0] & 0xff) | ((p[1] & 0xff)<<8) | ((p[2] & 0xff)<<16) | ((p[3] & 0xff)<<24);
        return r & 0xFFFFFFFFL;
    }

    public static String bytesToLatin1String(byte[] bytes) {
        String s = null;
        try {
            // ISO-8859-1 maps each byte to the char of the same value 0..255, so
            // latin1StringToBytes gives back the original bytes.
            s = new String(bytes, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return s;
    }

    public static byte[] uInt16BEToBytes(int value) {
        int tmp = value;
        byte[] bytes = new byte[2];
        int i = 0;
        // Fills from bytes[1] down to bytes[0] and stops once the rest is zero, so 0 returns {0,
        // 0}. For 0x1234: bytes[1] = 0x34, then bytes[0] = 0x12. The value must lie in 0..65535.
        while (tmp != 0)
        {
            bytes[1 - i] = (byte)(tmp & 0xFF);
            tmp = tmp >>> 8;
            ++i;
        }

        return bytes;
    }

    public static byte[] uInt16LEToBytes(int value) {
        int tmp = value;
        byte[] bytes = new byte[2];
        int i = 0;
        // Little-endian version of the loop above: 0x1234 gives {0x34, 0x12}. The value must
        // likewise lie in 0..65535.
        while (tmp != 0)
        {
            bytes[i] = (byte)(tmp & 0xFF);
            tmp = tmp >>> 8;
            ++i;
        }

        return bytes;
    }

    public static byte[] uInt32LEToBytes(int value) {
        int tmp = value;
        byte[] bytes = new byte[4];
        int i = 0;
        // Any int fits, because four unsigned shifts always clear it: -1 gives {0xFF, 0xFF, 0xFF,
        // 0xFF}.
        while (tmp != 0)
        {
            bytes[i] = (byte)(tmp & 0xFF);
            tmp = tmp >>> 8;
            ++i;
        }

        return bytes;
    }

    /**
     * Always writes four bytes in little-endian order and drops bits above 32: 0x100000001L gives
     * {1, 0, 0, 0}.
     */
    public static byte[] uInt32ToBytes(long value) {
        long tmp = value;
        byte[] bytes = new byte[4];
        for (int i = 0; i <= 3; ++i)
        {
            bytes[i] = (byte)(tmp & 0xFF);
            tmp = tmp >>> 8;
        }

        return bytes;
    }

    public static byte[] latin1StringToBytes(String s) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] content = null;
        try {
            // Characters above 0xFF cannot be encoded and are replaced by the charset's
            // replacement byte '?'.
            os.write(s.getBytes("ISO-8859-1"));
            content = os.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                os.close();
            } catch (IOException e) {
            }
        }

        return content;
    }

    public static byte[] uInt8ToBytes(int value) {
        int tmp = value;
        byte[] bytes = new byte[1];
        // Keeps only the low 8 bits: 256 becomes 0 and -1 becomes 0xFF.
        bytes[0] = (byte)(tmp & 0xFF);

        return bytes;
    }
}
