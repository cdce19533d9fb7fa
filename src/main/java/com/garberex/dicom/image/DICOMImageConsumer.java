/*
 * The ImageConsumer that ImageIO.setImageProducer starts a producer into. It takes the producer's
 * dimensions and pixels as RGB and, when production is done, stores them into the ImageIO's
 * DicomImage as an 8-bit RGB image (interleaved, planar configuration 0) and sets the ImageIO's
 * fields to match; file meta information, where there is one, gets explicit VR little endian
 * as its transfer syntax. Then it sets productionEnded and notifies the ImageIO waiting on its
 * monitor.
 */
package com.garberex.dicom.image;

import com.garberex.dicom.DDict;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.UID;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.util.Hashtable;

public class DICOMImageConsumer implements ImageConsumer
{
    /** True once production has ended. */
    public boolean productionEnded = false;

    private ImageIO imageIO;
    private int width;
    private int height;
    private int[] rgb;

    public DICOMImageConsumer(ImageIO imageIO)
    {
        this.imageIO = imageIO;
    }

    public void setDimensions(int width, int height)
    {
        this.width = width;
        this.height = height;
        this.rgb = new int[width * height];
    }

    public void setProperties(Hashtable properties)
    {
    }

    public void setColorModel(ColorModel model)
    {
    }

    public void setHints(int hints)
    {
    }

    public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pixels, int off, int scansize)
    {
        for (int row = 0; row < h; row++)
            for (int col = 0; col < w; col++)
                rgb[(y + row) * width + x + col] = model.getRGB(pixels[off + row * scansize + col] & 0xff);
    }

    public void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int off, int scansize)
    {
        for (int row = 0; row < h; row++)
            for (int col = 0; col < w; col++)
                rgb[(y + row) * width + x + col] = model.getRGB(pixels[off + row * scansize + col]);
    }

    public void imageComplete(int status)
    {
        if (status != IMAGEERROR && status != IMAGEABORTED && rgb != null)
        {
            try
            {
                store();
            } catch (DicomException e)
            {
                e.printStackTrace();
            }
        }
        synchronized (imageIO)
        {
            productionEnded = true;
            imageIO.notifyAll();
        }
    }

    private void store() throws DicomException
    {
        byte[] data = new byte[3 * rgb.length];
        for (int i = 0; i < rgb.length; i++)
        {
            data[3 * i] = (byte) (rgb[i] >> 16);
            data[3 * i + 1] = (byte) (rgb[i] >> 8);
            data[3 * i + 2] = (byte) rgb[i];
        }
        if (imageIO.image == null)
            imageIO.image = new DicomImage();
        DicomImage image = imageIO.image;
        image.set(DDict.dSamplesPerPixel, Integer.valueOf(3));
        image.set(DDict.dPhotometricInterpretation, "RGB");
        image.set(DDict.dPlanarConfiguration, Integer.valueOf(0));
        image.set(DDict.dNumberOfFrames, Integer.valueOf(1));
        image.set(DDict.dRows, Integer.valueOf(height));
        image.set(DDict.dColumns, Integer.valueOf(width));
        image.set(DDict.dBitsAllocated, Integer.valueOf(8));
        image.set(DDict.dBitsStored, Integer.valueOf(8));
        image.set(DDict.dHighBit, Integer.valueOf(7));
        image.set(DDict.dPixelRepresentation, Integer.valueOf(0));
        image.set(DDict.dPixelData, data);
        if (image.getFileMetaInformation() != null)
            image.setTransferSyntax(UID.ExplicitVRLittleEndian);

        imageIO.columns = width;
        imageIO.rows = height;
        imageIO.bitsAllocated = 8;
        imageIO.highBit = 7;
        imageIO.bitMask = 0xff;
        imageIO.pixelRepresentation = 0;
        imageIO.planarConfiguration = 0;
        imageIO.frameCount = 1;
        imageIO.photometricInterpretation = "RGB";
        imageIO.setCompressionType(0);
    }
}
