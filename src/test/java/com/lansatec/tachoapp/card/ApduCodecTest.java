/*
 * Checks ApduCodec's demo main output and that decode reverses encode for random data of several
 * lengths.
 */
package com.lansatec.tachoapp.card;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Random;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class ApduCodecTest {

    @Test
    void mainPrintsDecodeAndEncode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream saved = System.out;
        // main's output is captured here, and the original stream is restored in finally even if
        // main throws.
        System.setOut(new PrintStream(out, true));
        try {
            ApduCodec.main(new String[0]);
        } finally {
            System.setOut(saved);
        }
        // println uses the platform line separator, so the expected text is built with it.
        String n = System.lineSeparator();
        assertEquals("apduCodec 00A4020C020002" + n + "apduCodec B620" + n, out.toString());
    }

    @Test
    void decodeUndoesEncode() {
        ApduCodec codec = new ApduCodec();
        Random random = new Random(1);
        // Lengths run from empty to 600 bytes. The clone keeps data unchanged for the comparison
        // even if encode works in place.
        for (int length : new int[]{0, 1, 2, 7, 600}) {
            byte[] data = new byte[length];
            random.nextBytes(data);
            assertArrayEquals(data, codec.decode(codec.encode(data.clone())), "length " + length);
        }
    }
}
