/*
 * Tests ImageIO, which turns DicomImage pixel data into AWT ImageProducers. The cases are: plain,
 * inverted and 16-bit scaled monochrome; palette colour from byte or US tables; RGB in both planar
 * configurations; lossless JPEG frames; and writing an image back through setImageProducer.
 * image() builds a 3 by 2 image from raw pixel bytes, and grab() pulls its six pixels through a
 * PixelGrabber as 0xRRGGBB values. Expected values are built with gray() or by hand, so each test
 * states the exact colours.
 */
package com.garberex.dicom.image;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

import org.junit.jupiter.api.Test;

import com.garberex.codec.jpeg.Jpeg14Encoder;
import com.garberex.dicom.DDict;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.UID;
import com.garberex.dicom.VR;

class ImageIOTest
{
    /**
     * Every image is 3 columns by 2 rows, unsigned and interleaved, with the high bit at bits - 1.
     */
    static DicomImage image(String photometric, int bits, int frames, byte[] pixels) throws DicomException
    {
        DicomImage image = new DicomImage();
        image.set(DDict.dSOPClassUID, "1.2.840.10008.5.1.4.1.1.7");
        image.set(DDict.dSOPInstanceUID, "1.2.3");
        image.set(DDict.dPhotometricInterpretation, photometric);
        image.set(DDict.dColumns, Integer.valueOf(3));
        image.set(DDict.dRows, Integer.valueOf(2));
        image.set(DDict.dBitsAllocated, Integer.valueOf(bits));
        image.set(DDict.dHighBit, Integer.valueOf(bits - 1));
        image.set(DDict.dPixelRepresentation, Integer.valueOf(0));
        image.set(DDict.dPlanarConfiguration, Integer.valueOf(0));
        image.set(DDict.dNumberOfFrames, Integer.valueOf(frames));
        image.set(DDict.dPixelData, pixels);
        return image;
    }

    static int[] grab(ImageProducer producer) throws InterruptedException
    {
        int[] rgb = new int[6];
        // The grabber reads the full 3 by 2 area row by row, with a scan size of 3.
        PixelGrabber grabber = new PixelGrabber(producer, 0, 0, 3, 2, rgb, 0, 3);
        // grabPixels gives false if the pixels do not arrive within 5000 ms.
        assertTrue(grabber.grabPixels(5000));
        for (int i = 0; i < rgb.length; i++)
            rgb[i] &= 0xffffff;
        return rgb;
    }

    static int gray(int level)
    {
        // The same level goes in all three channels: 10 becomes 0x0A0A0A.
        return level << 16 | level << 8 | level;
    }

    @Test
    void monochromeFramesBecomeGrayPixels() throws Exception
    {
        byte[] two = { 0, 10, 20, 30, 40, (byte) 255, 1, 2, 3, 4, 5, 6 };
        // Twelve bytes make two frames of six; the trailing space in the photometric name is still
        // accepted.
        ImageIO io = new ImageIO(image("MONOCHROME2 ", 8, 2, two));
        assertEquals(2, io.size());
        assertEquals(2, io.getImageProducers().size());
        assertArrayEquals(new int[] { gray(0), gray(10), gray(20), gray(30), gray(40), gray(255) }, grab(io.getImageProducer()));
        assertArrayEquals(new int[] { gray(1), gray(2), gray(3), gray(4), gray(5), gray(6) }, grab(io.getImageProducer(1)));
        // Frame index 2 is past the two frames and throws.
        assertThrows(DicomException.class, () -> io.getImageProducer(2));

        // MONOCHROME1 inverts each level to 255 - level, so 10 becomes 245.
        ImageIO inverted = new ImageIO(image("MONOCHROME1", 8, 1, new byte[] { 0, 10, 20, 30, 40, (byte) 255 }));
        assertArrayEquals(new int[] { gray(255), gray(245), gray(235), gray(225), gray(215), gray(0) }, grab(inverted.getImageProducer()));

        // 16-bit samples, masked to the high bit and scaled to the largest value present
        DicomImage wide = image("MONOCHROME2", 16, 1, new byte[] { 0, 0, (byte) 0xff, 0x0f, (byte) 0xff, 0x07, 0, 0, 0, 0, (byte) 0xff, (byte) 0xff });
        // With the high bit at 11, values keep 12 bits: 0x0FFF and 0xFFFF give 4095 and 0x07FF
        // gives 2047. Scaled to the largest value 4095, 2047 * 255 / 4095 = 127.47 shows as 127.
        wide.set(DDict.dHighBit, Integer.valueOf(11));
        ImageIO wideIO = new ImageIO(wide);
        assertArrayEquals(new int[] { 0, 4095, 2047, 0, 0, 4095 }, (int[]) wideIO.getFrame(0));
        assertArrayEquals(new int[] { gray(0), gray(255), gray(127), gray(0), gray(0), gray(255) }, grab(wideIO.getImageProducer()));
    }

    @Test
    void paletteAndRgbImagesKeepTheirColours() throws Exception
    {
        DicomImage palette = image("PALETTE COLOR", 8, 1, new byte[] { 0, 1, 2, 2, 1, 0 });
        int[][] tags = { { DDict.dRedPaletteColorLookupTableDescriptor, DDict.dRedPaletteColorLookupTableData },
                { DDict.dGreenPaletteColorLookupTableDescriptor, DDict.dGreenPaletteColorLookupTableData },
                { DDict.dBluePaletteColorLookupTableDescriptor, DDict.dBluePaletteColorLookupTableData } };
        for (int c = 0; c < 3; c++)
        {
            // The descriptor says 3 entries, first mapped value 0 and 16 bits per entry.
            palette.set(tags[c][0], Integer.valueOf(3));
            palette.append(tags[c][0], Integer.valueOf(0));
            palette.append(tags[c][0], Integer.valueOf(16));
            // entry i of channel c is 0x30 * (i + c) in its high byte
            palette.set(tags[c][1], new byte[] { 0, (byte) (0x30 * c), 0, (byte) (0x30 * (c + 1)), 0, (byte) (0x30 * (c + 2)) });
        }
        int[] colour = new int[3];
        for (int i = 0; i < 3; i++)
            colour[i] = 0x30 * i << 16 | 0x30 * (i + 1) << 8 | 0x30 * (i + 2);
        // The pixel bytes 0, 1, 2, 2, 1, 0 are palette indices, so the colours follow in the same
        // order.
        assertArrayEquals(new int[] { colour[0], colour[1], colour[2], colour[2], colour[1], colour[0] }, grab(new ImageIO(palette).getImageProducer()));

        // the same tables as US values, the way an explicit VR file may hold them
        for (int c = 0; c < 3; c++)
        {
            palette.deleteItem(tags[c][1]);
            // The byte tables are replaced by US elements whose 16-bit values 0x3000 * (c + i)
            // have the same high bytes as before. The VRs are built directly, values added, empty
            // cleared and then added with addVR.
            VR data = new VR(DDict.getGroup(tags[c][1]), DDict.getElement(tags[c][1]), DDict.tUS);
            for (int i = 0; i < 3; i++)
                data.values.add(Integer.valueOf(0x3000 * (c + i)));
            data.empty = false;
            palette.addVR(data);
        }
        // Both table forms must give the same six colours.
        assertArrayEquals(new int[] { colour[0], colour[1], colour[2], colour[2], colour[1], colour[0] }, grab(new ImageIO(palette).getImageProducer()));

        byte[] rgb = new byte[18];
        for (int i = 0; i < rgb.length; i++)
            rgb[i] = (byte) (i * 10);
        DicomImage interleaved = image("RGB", 8, 1, rgb);
        int[] expected = new int[6];
        // Interleaved, pixel i takes bytes 3i to 3i + 2, which hold 30i, 30i + 10 and 30i + 20.
        for (int i = 0; i < 6; i++)
            expected[i] = (30 * i) << 16 | (30 * i + 10) << 8 | (30 * i + 20);
        assertArrayEquals(expected, grab(new ImageIO(interleaved).getImageProducer()));

        // With planar configuration 1, red is bytes 0 to 5, green 6 to 11 and blue 12 to 17, so
        // pixel i is 10i, 10i + 60, 10i + 120.
        interleaved.set(DDict.dPlanarConfiguration, Integer.valueOf(1));
        for (int i = 0; i < 6; i++)
            expected[i] = (10 * i) << 16 | (10 * i + 60) << 8 | (10 * i + 120);
        assertArrayEquals(expected, grab(new ImageIO(interleaved).getImageProducer()));
    }

    @Test
    void losslessJpegFramesAreDecoded() throws Exception
    {
        byte[] samples = { 5, 6, 7, (byte) 200, 9, 10 };
        DicomImage image = image("MONOCHROME2", 8, 1, new byte[0]);
        // Pixel data starts with an empty value and gets the encoded frame appended after it;
        // getFrame(0) returns that frame's decoded samples.
        image.append(DDict.dPixelData, new Jpeg14Encoder().encode8bitGrayscale(samples, 3, 2));
        image.setTransferSyntax(8197);
        ImageIO io = new ImageIO(image);
        assertArrayEquals(samples, (byte[]) io.getFrame(0));
        assertArrayEquals(new int[] { gray(5), gray(6), gray(7), gray(200), gray(9), gray(10) }, grab(io.getImageProducer()));

        // 16-bit frames are scaled to the largest decoded sample
        DicomImage wide = image("MONOCHROME2", 16, 1, new byte[0]);
        // These little-endian samples are 1000, 500, 0, 1000, 0, 0. Scaled to the largest, 1000,
        // they give 255, 500 * 255 / 1000 = 127.5 shown as 127, and 0.
        byte[] wideSamples = { (byte) 0xe8, 3, (byte) 0xf4, 1, 0, 0, (byte) 0xe8, 3, 0, 0, 0, 0 };
        wide.append(DDict.dPixelData, new Jpeg14Encoder().encode16bitGrayscale(wideSamples, 3, 2));
        wide.setTransferSyntax(8197);
        assertArrayEquals(new int[] { gray(255), gray(127), gray(0), gray(255), gray(0), gray(0) }, grab(new ImageIO(wide).getImageProducer()));

        image.setFileMetaInformation(null);
        image.setTransferSyntax(8198);
        // The image holds one frame, so asking for frame 1 gives null rather than throwing.
        assertNull(new ImageIO(image).getFrame(1));

        // With the meta information's element 31 set to that UID string, getFrame(0) gives null.
        image.getFileMetaInformation().set(31, "1.2.840.10008.1.2.4.50");
        assertNull(new ImageIO(image).getFrame(0));
    }

    @Test
    void setImageProducerStoresTheProducedImage() throws Exception
    {
        int[] pixels = { 0x102030, 0x405060, 0x708090, 0xa0b0c0, 0xd0e0f0, 0x010203 };
        MemoryImageSource source = new MemoryImageSource(3, 2, new DirectColorModel(24, 0xff0000, 0xff00, 0xff), pixels, 0, 3);
        DicomImage image = image("MONOCHROME2", 8, 1, new byte[6]);
        image.setTransferSyntax(UID.JPEGLosslessFirstOrder);
        ImageIO io = new ImageIO(image);
        // setImageProducer writes the produced pixels into the source image, which becomes a
        // 3-column RGB image.
        io.setImageProducer(source);

        assertEquals(3, io.getSource().getI(DDict.dColumns));
        assertEquals("RGB", io.getSource().getS(DDict.dPhotometricInterpretation));
        assertArrayEquals(pixels, grab(io.getImageProducer()));
        // A fresh ImageIO on the same image shows the same pixels, so they were stored in the
        // DicomImage itself, even with its syntax set to the lossless JPEG constant.
        assertArrayEquals(pixels, grab(new ImageIO(image).getImageProducer()));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.write(out, true);
        DicomImage read = new DicomImage();
        read.read(new ByteArrayInputStream(out.toByteArray()));
        // The pixels also survive a Part 10 write and read.
        assertArrayEquals(pixels, grab(new ImageIO(read).getImageProducer()));
    }
}
