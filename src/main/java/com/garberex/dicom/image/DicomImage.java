/*
 * A DicomObject that holds an image: the image pixel module and the pixel data that ImageIO reads.
 */
package com.garberex.dicom.image;

import com.garberex.dicom.DicomObject;

public class DicomImage extends DicomObject
{
}
