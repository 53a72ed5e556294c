/*
 * Checks ParameterLabels.murmur3Hex against Guava's murmur3_32_fixed over US-ASCII bytes, as
 * printed by Guava's HashCode.toString.
 */
package app.device;

import static org.junit.Assert.assertEquals;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParameterLabelsTest {

    @Test
    public void murmur3HexIsMurmur3AsGuavaWritesIt() {
        // murmur3_32("hello", seed 0) = 0x248bfa47, bytes little-endian
        assertEquals("47fa8b24", ParameterLabels.murmur3Hex("hello"));
        // Lengths 0, 1, 2, 3, 4, 6, 9 and 16 leave every tail of 0 to 3 bytes after the 4-byte
        // blocks, and the message argument names a failing input.
        for (String text : new String[] {"", "a", "ab", "abc", "abcd", "secret", "PASSWORD!", "0123456789abcdef"}) {
            assertEquals(text, Hashing.murmur3_32_fixed().hashString(text, StandardCharsets.US_ASCII).toString(),
                    ParameterLabels.murmur3Hex(text));
        }
    }
}
