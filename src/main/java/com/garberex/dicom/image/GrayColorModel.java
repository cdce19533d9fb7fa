/*
 * A grayscale ColorModel for MemoryImageSource. GrayColorModel(bits) maps the full range of bits
 * inverted, 0 white and the largest value black, as MONOCHROME1 is shown; GrayColorModel(bits,
 * maxValue) maps 0..maxValue linearly from black to white, clipping larger values.
 */
package com.garberex.dicom.image;

import java.awt.image.ColorModel;

public class GrayColorModel extends ColorModel
{
    private long maxValue;
    private boolean inverted;

    public GrayColorModel(int bits)
    {
        super(bits);
        this.maxValue = (1L << bits) - 1;
        this.inverted = true;
    }

    public GrayColorModel(int bits, int maxValue)
    {
        super(bits);
        this.maxValue = maxValue > 0 ? maxValue : (1L << bits) - 1;
    }

    private int gray(int pixel)
    {
        long value = Math.min(pixel & 0xFFFFFFFFL, maxValue);
        int level = (int) (value * 255 / maxValue);
        return inverted ? 255 - level : level;
    }

    public int getRed(int pixel)
    {
        return gray(pixel);
    }

    public int getGreen(int pixel)
    {
        return gray(pixel);
    }

    public int getBlue(int pixel)
    {
        return gray(pixel);
    }

    public int getAlpha(int pixel)
    {
        return 255;
    }
}
