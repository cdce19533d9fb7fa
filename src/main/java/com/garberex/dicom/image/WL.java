/*
 * Holds a width and level pair, defaulting to 255 and 0.
 */
package com.garberex.dicom.image;

public class WL
{
    public int width = 255;
    public int level = 0;

    public WL()
    {
    }

    public WL(int width, int level)
    {
	this.width = width;
	this.level = level;
    }
}
