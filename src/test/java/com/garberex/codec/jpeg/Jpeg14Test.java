package com.garberex.codec.jpeg;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

class Jpeg14Test
{
    static byte[] randomBytes(int length, long seed)
    {
        byte[] bytes = new byte[length];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    @Test
    void grayscaleRoundTripsLosslessly() throws IOException
    {
        byte[] gray8 = randomBytes(7 * 5, 1);
        assertArrayEquals(gray8, new Jpeg14Decoder().decode(new Jpeg14Encoder().encode8bitGrayscale(gray8, 7, 5)));

        byte[] gray16 = randomBytes(2 * 6 * 4, 2);
        assertArrayEquals(gray16, new Jpeg14Decoder().decode(new Jpeg14Encoder().encode16bitGrayscale(gray16, 6, 4)));

        short[] shorts = { 1, 0, 4095, 32767, 0, 12345, -1, 2 };
        byte[] littleEndian = new byte[2 * shorts.length];
        for (int i = 0; i < shorts.length; i++)
        {
            littleEndian[2 * i] = (byte) shorts[i];
            littleEndian[2 * i + 1] = (byte) (shorts[i] >> 8);
        }
        assertArrayEquals(littleEndian, new Jpeg14Decoder().decode(new Jpeg14Encoder().encode16bitGrayscale(shorts, 4, 2)));
    }

    @Test
    void colorRoundTripsInterleaved() throws IOException
    {
        byte[] red = randomBytes(12, 3), green = randomBytes(12, 4), blue = randomBytes(12, 5);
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
        assertThrows(IOException.class, () -> new Jpeg14Decoder().decode(new byte[] { 1, 2, 3, 4 }));
    }
}
