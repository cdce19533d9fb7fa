/*
 * Decompresses one frame of encapsulated pixel data into the samples ImageIO.getFrame gives for an
 * uncompressed frame: byte[] for 8-bit gray, int[] for 16-bit gray and int[] packed 0xRRGGBB for
 * 8-bit color. The lossless JPEG transfer syntaxes are decoded with Jpeg14Decoder.
 */
package com.garberex.dicom.codec;

import com.garberex.codec.jpeg.Jpeg14Decoder;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.UID;

import java.io.IOException;

public class Compression
{
    public static Object decompressFrame(int compressionType, byte[] frame, int columns, int rows)
        throws DicomException, IOException
    {
        if (compressionType != UID.JPEGLossless && compressionType != UID.JPEGLosslessFirstOrder)
            throw new DicomException("Unsupported compression: " + compressionType);
        if (frame == null)
            throw new DicomException("Frame not present");

        byte[] samples = new Jpeg14Decoder().decode(frame);
        int pixelCount = columns * rows;

        if (samples.length == pixelCount)
            return samples;

        int[] pixels = new int[pixelCount];
        if (samples.length == 2 * pixelCount)
        {
            for (int i = 0; i < pixelCount; i++)
                pixels[i] = (samples[2 * i] & 0xff) | (samples[2 * i + 1] & 0xff) << 8;
        } else if (samples.length == 3 * pixelCount)
        {
            for (int i = 0; i < pixelCount; i++)
                pixels[i] = (samples[3 * i] & 0xff) << 16 | (samples[3 * i + 1] & 0xff) << 8 | (samples[3 * i + 2] & 0xff);
        } else
            throw new DicomException("Decoded frame does not match " + columns + "x" + rows);
        return pixels;
    }
}
