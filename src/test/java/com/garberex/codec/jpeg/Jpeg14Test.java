/*
 * Checks that the lossless JPEG encoder and decoder round-trip samples byte for byte: 8-bit and
 * 16-bit grayscale, 16-bit jumps of 32768, one encoder used twice, a DHT segment holding four
 * tables, and interleaved colour. It also checks that truncated or foreign input fails. Each test
 * encodes with Jpeg14Encoder, decodes with Jpeg14Decoder and compares against the input. The
 * helpers build seeded random bytes and little-endian byte pairs from shorts.
 */
package com.garberex.codec.jpeg;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

class Jpeg14Test
{
    /**
     * A fixed seed gives the same bytes on every run, so a failure repeats exactly.
     */
    static byte[] randomBytes(int length, long seed)
    {
        byte[] bytes = new byte[length];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    /**
     * Low byte first: 4095 (0x0FFF) becomes 0xFF, 0x0F and -1 becomes 0xFF, 0xFF.
     */
    static byte[] littleEndian(short[] shorts)
    {
        byte[] bytes = new byte[2 * shorts.length];
        for (int i = 0; i < shorts.length; i++)
        {
            bytes[2 * i] = (byte) shorts[i];
            bytes[2 * i + 1] = (byte) (shorts[i] >> 8);
        }
        return bytes;
    }

    @Test
    void grayscaleRoundTripsLosslessly() throws IOException
    {
        byte[] gray8 = randomBytes(7 * 5, 1);
        assertArrayEquals(gray8, new Jpeg14Decoder().decode(new Jpeg14Encoder().encode8bitGrayscale(gray8, 7, 5)));

        // 2 * 6 * 4 = 48 bytes, two per sample of a 6 by 4 image.
        byte[] gray16 = randomBytes(2 * 6 * 4, 2);
        assertArrayEquals(gray16, new Jpeg14Decoder().decode(new Jpeg14Encoder().encode16bitGrayscale(gray16, 6, 4)));

        // The short[] overload is checked against little-endian bytes, so the decoder returns
        // 16-bit samples low byte first; -1 and 32767 cover both ends of the range.
        short[] shorts = { 1, 0, 4095, 32767, 0, 12345, -1, 2 };
        byte[] littleEndian = littleEndian(shorts);
        assertArrayEquals(littleEndian, new Jpeg14Decoder().decode(new Jpeg14Encoder().encode16bitGrayscale(shorts, 4, 2)));
    }

    @Test
    void differencesOf32768RoundTrip() throws IOException
    {
        // the first sample 0 and each jump by 32768 fall in difference category 16
        short[] shorts = { 0, (short) 0x8000, 0, 7, (short) 0x8000, 0, (short) 0x8000, 7 };
        byte[] littleEndian = littleEndian(shorts);
        assertArrayEquals(littleEndian, new Jpeg14Decoder().decode(new Jpeg14Encoder().encode16bitGrayscale(shorts, 4, 2)));
    }

    @Test
    void encoderIsReusable() throws IOException
    {
        Jpeg14Encoder encoder = new Jpeg14Encoder();
        // The first result is dropped; only the second call must decode right, so nothing left
        // over from the first call may leak into it.
        byte[] first = randomBytes(9, 7), second = randomBytes(9, 8);
        encoder.encode8bitGrayscale(first, 3, 3);
        assertArrayEquals(second, new Jpeg14Decoder().decode(encoder.encode8bitGrayscale(second, 3, 3)));
    }

    @Test
    void segmentWithSeveralTablesKeepsEach() throws IOException
    {
        byte[] gray8 = randomBytes(16, 9);
        byte[] encoded = new Jpeg14Encoder().encode8bitGrayscale(gray8, 4, 4);
        // The scan starts at 2, past the two-byte start marker, and stops at the first FF C4 (DHT)
        // marker.
        int dht = 2;
        while ((encoded[dht] & 0xff) != 0xff || (encoded[dht + 1] & 0xff) != 0xc4)
            dht++;
        // The length word counts its own two bytes, so subtracting 2 leaves one table: its
        // class/id byte at dht + 4 and tableLength - 1 bytes after it.
        int tableLength = ((encoded[dht + 2] & 0xff) << 8) + (encoded[dht + 3] & 0xff) - 2;
        // tables 0..3 in one segment, whose length word has its low byte above 0x7f
        java.io.ByteArrayOutputStream spliced = new java.io.ByteArrayOutputStream();
        // This copies everything up to and including the FF C4 marker.
        spliced.write(encoded, 0, dht + 2);
        // This is the new big-endian length: 2 for itself plus four tables.
        spliced.write((2 + 4 * tableLength) >> 8);
        spliced.write(2 + 4 * tableLength);
        for (int id = 0; id < 4; id++)
        {
            // Each copy gets its own id, 0 to 3, in the same class.
            spliced.write(id);
            spliced.write(encoded, dht + 5, tableLength - 1);
        }
        // This resumes right after the original table, dropping its old length word and table.
        spliced.write(encoded, dht + 4 + tableLength, encoded.length - dht - 4 - tableLength);
        // This assertion makes sure the random data really gave a length whose low byte is above
        // 0x7f, the case the test is meant to exercise.
        assertTrue((2 + 4 * tableLength & 0xff) > 0x7f);
        assertArrayEquals(gray8, new Jpeg14Decoder().decode(spliced.toByteArray()));
    }

    @Test
    void colorRoundTripsInterleaved() throws IOException
    {
        byte[] red = randomBytes(12, 3), green = randomBytes(12, 4), blue = randomBytes(12, 5);
        // The decoder returns one red, green, blue triple per pixel, in that order.
        byte[] decoded = new Jpeg14Decoder().decode(new Jpeg14Encoder().encode24bitColor(red, green, blue, 4, 3));
        for (int i = 0; i < 12; i++)
            assertArrayEquals(new byte[] { red[i], green[i], blue[i] }, Arrays.copyOfRange(decoded, 3 * i, 3 * i + 3));
    }

    @Test
    void truncatedOrForeignStreamFails() throws IOException
    {
        byte[] encoded = new Jpeg14Encoder().encode8bitGrayscale(randomBytes(64, 6), 8, 8);
        // the decoder reads past the end of a stream cut inside its header
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> new Jpeg14Decoder().decode(Arrays.copyOf(encoded, 10)));
        // Four bytes with no JPEG start marker give an IOException rather than an index error.
        assertThrows(IOException.class, () -> new Jpeg14Decoder().decode(new byte[] { 1, 2, 3, 4 }));
    }
}
