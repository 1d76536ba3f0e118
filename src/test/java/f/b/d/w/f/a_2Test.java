package f.b.d.w.f;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Base64;

public class a_2Test {

    @Test
    public void encodesAsJavaBase64InEachPaddingCase() {
        // Lengths 0, 3, 4 and 5 give no padding, none, "==" and "=".
        byte[][] inputs = {
            {},
            {(byte) 0xFF, 0x10, (byte) 0x80},
            {(byte) 0xFB, 0x01, (byte) 0xC3, (byte) 0x9A},
            {0x41, (byte) 0xFE, (byte) 0x90, 0x00, (byte) 0xA7},
        };
        for (byte[] input : inputs) {
            assertEquals(Base64.getEncoder().encodeToString(input), new String(a_2.a(input)));
        }
    }
}
