/*
 * Turns a DicomImage's pixel data into AWT image producers. The constructor reads the geometry,
 * bit depth, photometric interpretation, frame count and transfer syntax once into public fields.
 * getImageProducer then asks getFrame for one frame's samples as byte[] or int[] and pairs them
 * with a matching color model, using getLookupTable and findMaxValue where needed.
 * setImageProducer goes the other way: it feeds a producer into a consumer bound to this object
 * and may block on its monitor.
 */
package com.garberex.dicom.image;

import com.garberex.dicom.DDict;
import com.garberex.dicom.Debug;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.UID;
import com.garberex.dicom.UnknownUIDException;
import com.garberex.dicom.codec.Compression;

import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.io.IOException;
import java.util.Vector;

public class ImageIO
{
    public DicomImage image;
    public int columns;
    public int rows;
    public int bitsAllocated;
    public int highBit;
    public int frameCount;
    public int maxValue;
    public int planarConfiguration;
    public int bitMask;
    public int pixelRepresentation;
    public String photometricInterpretation;
    public boolean flag = false;    
    
    /**
     * 0 selects the raw slicing path in getFrame. getImageProducer hands JPEG baseline to the AWT
     * toolkit, and getFrame passes any other value to Compression.decompressFrame.
     */
    public int compressionType;
       
    /**
     * The three codes below collapse to 0 and take the raw slicing path; every other constant is
     * kept unchanged.
     */
    public void setCompressionType(int compression)
    {    
	switch (compression)
	{
	// these transfer syntaxes are treated as uncompressed
	case UID.ImplicitVRLittleEndian:
	case UID.ExplicitVRLittleEndian:
	case UID.ExplicitVRBigEndian:
	    compressionType = 0;
	    break;
	default:
	    compressionType = compression;
	    break;
	}
    }
       
    /**
     * Returns one frame's samples, or null when the frame cannot be built. On the uncompressed
     * path this is byte[] for PALETTE COLOR and 8-bit MONOCHROME, and int[] for 16, 24 and 32-bit
     * MONOCHROME and for RGB packed as 0xRRGGBB. That path needs a non-null
     * photometricInterpretation.
     */
    public Object getFrame(int frameNr)
    { 
	if (compressionType != 0)
	{
	    try
	    {
		// Compressed frames are fetched by item index frameNr + 1, so frame 0 reads item 1.
		// Failures return null and print a trace only when Debug.level is positive.
		return Compression.decompressFrame(compressionType, (byte[])image.get(DDict.dPixelData, frameNr + 1), columns, rows);
	    }
	    catch (DicomException ex)
	    {
		if (Debug.level > 0)
		    ex.printStackTrace();
		return null;
	    }
	    catch (IOException ex)
	    {
		if (Debug.level > 0)
		    ex.printStackTrace();		
		return null;
	    }
	}
	else
	{	    
	    byte[] data;
	    
	    if (columns < 0 || rows < 0 || frameNr < 0)
		return null;
	    long pixelCount = (long)columns * rows;

	    if (frameCount == 1)
		data = (byte[])image.get(DDict.dPixelData);
	    else
	    {
		byte[] pixelData = (byte[])image.get(DDict.dPixelData);
		if (pixelData == null || pixelCount > pixelData.length)
		    return null;

		long frameLength;
		// Bytes per frame: for more than 8 bits this is pixels times bits over 8, so 512 x 512 at
		// 16 bits gives 262144 * 16 / 8 = 524288. 8-bit RGB takes three bytes per pixel and
		// everything else one.
		if (bitsAllocated > 8)
		    frameLength = (pixelCount * bitsAllocated) / 8;
		else if (photometricInterpretation.equals("RGB"))
		    frameLength = pixelCount * 3;
		else
		    frameLength = pixelCount;
		// Rejects frame numbers beyond the whole frames the buffer holds; the zero check keeps the
		// division from failing on an empty image.
		if (frameLength > pixelData.length || (frameLength > 0 && frameNr > pixelData.length / frameLength))
		    return null;

		// Frame 2 of the 512 x 512, 16-bit example starts at 262144 * 2 * 16 / 8 = 1048576.
		long offset;
		if (bitsAllocated > 8)
		    offset = (pixelCount * frameNr * bitsAllocated) / 8;
		else
		    offset = frameLength * frameNr;
		// Keeps the copy inside the buffer, which also keeps the int casts below in range.
		if (offset + frameLength > pixelData.length)
		    return null;

		if (bitsAllocated > 8)
		{
		    data = new byte[(int)frameLength];
		    System.arraycopy(pixelData, (int)offset, data, 0, (int)frameLength);
		}
		else if (photometricInterpretation.equals("RGB"))       
		{
		    data = new byte[(int)frameLength];
		    System.arraycopy(pixelData, (int)offset, data, 0, (int)frameLength);
		}
		else 
		{
		    data = new byte[(int)frameLength];
		    System.arraycopy(pixelData, (int)offset, data, 0, (int)frameLength);
		}                
	    }
            
	    // Minimum size the unpacking loops index into, so a short buffer returns null instead of
	    // throwing.
	    int bytesPerPixel = photometricInterpretation.equals("RGB") ? 3 : Math.max(bitsAllocated / 8, 1);
	    if (data == null || data.length < pixelCount * bytesPerPixel)
		return null;

	    if (photometricInterpretation.equals("PALETTE COLOR"))
	    {
		return data;
	    }    
	    else if (photometricInterpretation.startsWith("MONOCHROME"))
	    {
		if (bitsAllocated == 8)
		{
		    return data;
		}

		else if (bitsAllocated == 16)
		{    
		    int[] pixels = new int[columns*rows];

		    // The high byte keeps its sign, so bytes 0xFF, 0xFF give 255 + (-1 << 8) = -1, and
		    // adding 32768 gives 32767. The range -32768..32767 thus maps onto 0..65535 before
		    // masking.
		    if (pixelRepresentation == 1)
		    {        
			for (int i = 0; i < columns*rows; i++)
			{
			    // read low byte unsigned, high byte signed
			    pixels[i] = ImageUtils.toUnsigned(data[2*i]);
			    pixels[i] += (data[2*i+1]<<8);
    
			    // shift signed value into unsigned range
			    pixels[i] += 32768;
   
			    // mask important bits
			    pixels[i] &= bitMask;
			    if (i > 131072 && i < 131584) System.out.println(pixels[i]);
			}    
		    }
		    else
		    {
			for (int i = 0; i < columns*rows; i++)
			{   
			    // read two bytes unsigned
			    pixels[i] = ImageUtils.toUnsigned(data[2*i]);
			    pixels[i] += (ImageUtils.toUnsigned(data[2*i+1])<<8);
			    
			    // mask important bits
			    pixels[i] &= bitMask;			    
			}    
		    }
		    return pixels;
		}
		
		else if (bitsAllocated == 24)
		{
		    int[] pixels = new int[columns*rows];

		    for (int i = 0; i < columns*rows; i++)
		    {    
			// read three bytes unsigned
			pixels[i] = ImageUtils.toUnsigned(data[3*i]);
			pixels[i] += ImageUtils.toUnsigned(data[3*i+1])<<8;
			pixels[i] += ImageUtils.toUnsigned(data[3*i+2])<<16;
			
			// mask important bits
			pixels[i] &= bitMask;			    			    
		    }    

		    return pixels;
		}

		else if (bitsAllocated == 32)
		{
		    int[] pixels = new int[columns*rows];

		    for (int i = 0; i < columns*rows; i++)
		    {    
			// read four bytes unsigned
			pixels[i] = ImageUtils.toUnsigned(data[4*i]);
			pixels[i] += ImageUtils.toUnsigned(data[4*i+1])<<8;
			pixels[i] += ImageUtils.toUnsigned(data[4*i+2])<<16;
			pixels[i] += ImageUtils.toUnsigned(data[4*i+3])<<24;
			
			// mask important bits
			pixels[i] &= bitMask;

		    }    

		    return pixels;
		}
		else System.out.println("BA: " + bitsAllocated);
	    }
	    // MONOCHROME images with an unsupported bit depth also reach here and end at the final
	    // null.
	    if (photometricInterpretation.equals("RGB"))
	    {
		int[] pixels = new int[columns*rows];
		    
		// Planar configuration 0 stores R, G, B interleaved per pixel. Otherwise there are three
		// planes of N = columns * rows bytes, and pixel i takes data[i], data[N + i] and data[2N +
		// i].
		if (planarConfiguration == 0)
		{
		    for (int i = 0; i < columns*rows; i++)
		    {
			// read three bytes unsigned

			pixels[i] = ImageUtils.toUnsigned(data[3*i])<<16;
			pixels[i] += ImageUtils.toUnsigned(data[3*i+1])<<8;
			pixels[i] += ImageUtils.toUnsigned(data[3*i+2]);
		    }    
		}
		else
		{
		    for (int i = 0; i < columns*rows; i++)
		    {
			// read three bytes unsigned

			pixels[i] = (ImageUtils.toUnsigned(data[i]))<<16;
			pixels[i] += (ImageUtils.toUnsigned(data[columns*rows + i]))<<8;
			pixels[i] += ImageUtils.toUnsigned(data[2*columns*rows + i]);
		    }    
		}
		return pixels;
	    }
	}
	
	return null;
    }

    /**
     * Builds a 256-entry lookup table for one channel. Value 0 of descriptorTag is the entry count
     * and value 1 the first mapped pixel value. Each 16-bit entry keeps only its high byte, so
     * 0x1234 becomes 0x12, and slots below the first mapped value get the first entry.
     */
    public byte[] getLookupTable(int dataTag, int descriptorTag) throws DicomException
    {
	int numOfEntries = image.getI(descriptorTag, 0);
	int firstMapped = image.getI(descriptorTag, 1);
	byte[] lut = new byte[256];

	int length;

	// With size 1 the table is one byte array of little-endian entries. Target slots outside
	// 0..255 are skipped, and a table shorter than its count stops at the array's end.
	if ((length = image.getSize(dataTag)) == 1)
	{
	    byte[] temp = (byte[])image.get(dataTag);
	    if (temp == null || temp.length < 2)
		throw new DicomException("Lookup table data too short");

	    int value = ImageUtils.toUnsigned(temp[0]) + (ImageUtils.toUnsigned(temp[1]) << 8);

	    // fill the start of the LUT with the first value:
	    for (int i = 0; i < firstMapped && i < lut.length; i++)
		lut[i] = (byte)(value >> 8);

	    // fill the LUT with values:
	    for (int i = 0; i < numOfEntries && 2*i+1 < temp.length; i++)
	    {
		int index = i + firstMapped;
		if (index < 0 || index >= lut.length)
		    continue;
		value = ImageUtils.toUnsigned(temp[2*i]) + (ImageUtils.toUnsigned(temp[2*i+1]) << 8);
		lut[index] = (byte)(value >> 8);
	    }
	}
	else
	{
	    // fill the start of the LUT:
	    int value = image.getI(dataTag, 0);
	    for (int i = 0; i < firstMapped && i < lut.length; i++)
		lut[i] = (byte)(value >> 8);

	    // fill the LUT with values:
	    for (int i = 0; i < numOfEntries && i + firstMapped < lut.length; i++)
	    {
		value = image.getI(dataTag, i);
		lut[i+firstMapped] = (byte)(value >> 8);
	    }
	}

	return lut;
    }
    
    
    /**
     * Returns the largest masked little-endian sample over the whole buffer, all frames included.
     * 8-bit data returns 255 without scanning, any other width such as 24 returns 0, and an odd
     * trailing byte is ignored.
     */
    public int findMaxValue(byte[] pixelData)
    {
	int max = 0;

	if (bitsAllocated == 8)
	    max = 255;
	else if (bitsAllocated == 16)
	{
	    int value = 0;

	    for (int i = 0; i < pixelData.length/2; i++)
	    {
		value = ImageUtils.toUnsigned(pixelData[2*i]) + (ImageUtils.toUnsigned(pixelData[2*i+1]) << 8);
		if ((value&bitMask) > max)
		    max = (value&bitMask);
	    }
	}
	else if (bitsAllocated == 32)
	{
	    int value = 0;

	    for (int i = 0; i < pixelData.length/4; i++)
	    {
		value = ImageUtils.toUnsigned(pixelData[4*i]) + (ImageUtils.toUnsigned(pixelData[4*i+1]) << 8) + (ImageUtils.toUnsigned(pixelData[4*i+2]) << 16) + (ImageUtils.toUnsigned(pixelData[4*i+3]) << 24);
		if ((value&bitMask) > max)
		    max = (value&bitMask);
	    }
	}

	return max;
    }    

    /**
     * Returns the largest masked sample of one decoded frame, as getFrame gives it for compressed
     * data wider than 8 bits.
     */
    public int findMaxValue(int[] pixels)
    {
	int max = 0;

	for (int i = 0; i < pixels.length; i++)
	    if ((pixels[i]&bitMask) > max)
		max = (pixels[i]&bitMask);

	return max;
    }

    /**
     * getI returning Integer.MAX_VALUE is treated as absent, which gives one frame and a maxValue
     * of 0 that getImageProducer later replaces by scanning.
     */
    public ImageIO(DicomImage image) throws DicomException
    {
	this.image = image;

	columns = this.image.getI(DDict.dColumns);
	rows = this.image.getI(DDict.dRows);
	bitsAllocated = this.image.getI(DDict.dBitsAllocated);
	highBit = this.image.getI(DDict.dHighBit);
	pixelRepresentation = this.image.getI(DDict.dPixelRepresentation);
	// Keeps the bits up to and including highBit: highBit 11 gives 0xFFF, limiting wide
	// monochrome samples to 0..4095.
	bitMask = (int)((1L << (highBit + 1)) - 1);

	planarConfiguration = this.image.getI(DDict.dPlanarConfiguration);
	photometricInterpretation = this.image.getS(DDict.dPhotometricInterpretation);
	// Trimmed so that the exact equals comparisons in getFrame match values stored with trailing
	// spaces.
	if (photometricInterpretation != null) photometricInterpretation = photometricInterpretation.trim();

	frameCount = this.image.getI(DDict.dNumberOfFrames);
	if (frameCount == Integer.MAX_VALUE) frameCount = 1;
	maxValue = this.image.getI(DDict.dLargestImagePixelValue);	
	if (maxValue == Integer.MAX_VALUE) maxValue = 0;
	    
	try
	{
	    int compression = 0;
	    String uid = null;

	    // Any failure here, including absent file meta information, leaves uid null, so the image
	    // is read as uncompressed.
	    try
	    {
		uid = this.image.getFileMetaInformation().getS(DDict.dTransferSyntaxUID);
	    }
	    catch (Exception e)
	    {
		uid = null;
	    }

	    if (uid != null)
		compression = UID.getUIDEntry(uid).getConstant();

	    setCompressionType(compression);

	}
	catch (UnknownUIDException e)
	{
	    throw new DicomException("ImageIO not possible: " + e.getMessage());
	}
    }
    
    public ImageProducer getImageProducer()
	throws DicomException
    {
	return getImageProducer(0);
    }

    /**
     * Frame numbers at or above frameCount throw, and so does a frame getFrame cannot build.
     * Photometric values other than the four handled below return null.
     */
    public ImageProducer getImageProducer(int frameNr)
	throws DicomException
    {	
	if (frameNr >= frameCount)
	    throw new DicomException("Index exceeds number of frames");

	if (compressionType == UID.JPEGBaseline)
	{
	    // this frame is decoded by the AWT toolkit
	    return Toolkit.getDefaultToolkit().createImage((byte[])this.image.get(DDict.dPixelData, frameNr + 1)).getSource();
	}
	else
	{	
	    Object frame = getFrame(frameNr);
	
	    if (frame == null)
		throw new DicomException("Error ocurred building ImageProducer " + frameNr);
	    
	    // image producers:
	    if (photometricInterpretation.trim().equals("MONOCHROME1"))	    
	    {
		// The casts rely on getFrame giving byte[] for 8-bit and int[] for wider samples; a
		// mismatch raises ClassCastException.
		if (bitsAllocated == 8)
		{
		    GrayColorModel cm = new GrayColorModel(8);
		    return new MemoryImageSource(columns, rows, cm, (byte[])frame, 0, columns);
		}
		else
		{	
		    // Computed once and cached in maxValue, so all frames share one gray scale; compressed
		    // data is scanned in this decoded frame.
		    if (maxValue == 0)
			maxValue = (compressionType == 0) ? findMaxValue((byte[])image.get(DDict.dPixelData)) : findMaxValue((int[])frame);

		    GrayColorModel cm = new GrayColorModel(bitsAllocated, maxValue);
		    
		    return new MemoryImageSource(columns, rows, cm, (int[])frame, 0, columns);
		}
	    }
	    else if (photometricInterpretation.trim().equals("MONOCHROME2"))
	    {
		if (bitsAllocated == 8)
		{
		    // build grayscale color model:
		    byte[] r = new byte[256];
		    byte[] g = new byte[256];
		    byte[] b = new byte[256];
		    for (int i = 0; i < 256; i++)
		    {
			b[i] = (byte)i;
			g[i] = (byte)i;
			r[i] = (byte)i;
		    }
		    // Identity ramp in which index i is gray level i; -1 means no transparent index.
		    IndexColorModel cm = new IndexColorModel(8, 256, r, g, b, -1);

		    return new MemoryImageSource(columns, rows, cm, (byte[])frame, 0, columns);
		}
		else
		{
		    if (maxValue == 0)
			maxValue = (compressionType == 0) ? findMaxValue((byte[])image.get(DDict.dPixelData)) : findMaxValue((int[])frame);
   
		    GrayColorModel cm = new GrayColorModel(bitsAllocated, maxValue);
		    
		    return new MemoryImageSource(columns, rows, cm, (int[])frame, 0, columns);
		}	
	    }
	    else if (photometricInterpretation.trim().equals("PALETTE COLOR"))
	    {
		byte[] r = getLookupTable(DDict.dRedPaletteColorLookupTableData, DDict.dRedPaletteColorLookupTableDescriptor);
		byte[] g = getLookupTable(DDict.dGreenPaletteColorLookupTableData, DDict.dGreenPaletteColorLookupTableDescriptor);
		byte[] b = getLookupTable(DDict.dBluePaletteColorLookupTableData, DDict.dBluePaletteColorLookupTableDescriptor);
		
		IndexColorModel cm = new IndexColorModel(8, 256, r, g, b);
		
		return new MemoryImageSource(columns, rows, cm, (byte[])frame, 0, columns);
	    }
	    else if (photometricInterpretation.equals("RGB"))
	    {
		// The masks match getFrame's packing: red in bits 16-23, green in 8-15 and blue in 0-7.
		DirectColorModel cm = new DirectColorModel(24, 0x00ff0000, 0x0000ff00, 0x000000ff);
		
		return new MemoryImageSource(columns, rows, cm, (int[])frame, 0, columns);
	    }
	}
		    
	return null;
    }

    /**
     * The first failing frame throws, so no partial vector is returned.
     */
    public Vector getImageProducers()
	throws DicomException
    {
	Vector frames = new Vector(frameCount);

	for (int i = 0; i < frameCount; i++)
	    frames.addElement(getImageProducer(i));
	
	return frames;
    }
    
    /**
     * If dic.productionEnded is false after startProduction, the thread waits on this object's
     * monitor, which synchronized holds, until something notifies this ImageIO. An interrupt is
     * printed, and the consumer is removed in either case.
     */
    public synchronized void setImageProducer(ImageProducer ip)
    {
	DICOMImageConsumer dic = new DICOMImageConsumer(this);
	
	ip.startProduction(dic);
	
	if (!dic.productionEnded)
	{
	    try
	    {
		wait();
	    }
	    catch(InterruptedException e)
	    {
		e.printStackTrace();
	    }
	}
	
	ip.removeConsumer(dic);
    }
    
    public int size()
    {
	return frameCount;
    }
    
    public DicomImage getSource()
    {
	return image;
    }
}
