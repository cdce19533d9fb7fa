/*
 * Converts a signed byte to 0..255, so -1 becomes 255.
 */
package com.garberex.dicom.image;

public class ImageUtils
{
    public static int toUnsigned(byte value)
    {
	return value&0xff;
    } 
}
