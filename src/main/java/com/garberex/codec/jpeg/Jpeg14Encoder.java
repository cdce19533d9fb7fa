package com.garberex.codec.jpeg;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 ** Jpeg14Encoder. This class implements a fast JPEG prediction lossless encoder. 
 ** The encoder is dedicated to com.garberex.dicom JPEG needs and it lacks the generality
 ** needed to encode any arbitrary JPEG stream.
 **
 ** @see     com.garberex.codec.jpeg.Jpeg14Decoder
 **/

public class Jpeg14Encoder {

    /**
     ** Bit masks for the lowest 0..32 bits
     **/

    private static int[] masks = { 0x00000000, 
				   0x00000001, 0x00000003, 0x00000007, 0x0000000f, 
				   0x0000001f, 0x0000003f, 0x0000007f, 0x000000ff,
				   0x000001ff, 0x000003ff, 0x000007ff, 0x00000fff, 
				   0x00001fff, 0x00003fff, 0x00007fff, 0x0000ffff,
				   0x0001ffff, 0x0003ffff, 0x0007ffff, 0x000fffff,
				   0x001fffff, 0x003fffff, 0x007fffff, 0x00ffffff,
				   0x01ffffff, 0x03ffffff, 0x07ffffff, 0x0fffffff,
				   0x1fffffff, 0x3fffffff, 0x7fffffff, 0xffffffff, 
				 };

    /**
     ** Fixed huffman table: code length counts and symbol values.
     **/

    private static final byte[] HUFF_COUNTS = { 0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
    private static final byte[] HUFF_VALUES = { 0, 2, 3, 1, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
    
    private static int[] huffCodes = new int[257];
    private static byte[] huffSizes = new byte[257];

    private static int[] codeByValue = new int[257];
    private static byte[] sizeByValue = new byte[257];
    private static int[] bitLengths = new int[256];

    private int bitBuffer = 0;
    private int bitCount = 0;

    private ByteArrayOutputStream out;

    static {

	/*
	 * This is a table that contains the minimum number of bits to represent a byte.
	 * bit[0] = 1
	 * bit[1] = 1
	 * bit[2] = 2
	 * bit[3] = 2 ...
	 */
	
	for (int i = 0; i < 256; i++) {
	    
	    int v = i;
	    int n = 1;
		    
	    while ((v >>= 1) != 0) {
		++n;
	    }
	    
	    bitLengths[i] = n;
	}

        /*
         * Create the huffman code size table
         * 
         * JPEG maps all possible difference values (-255 .. 255) to three attributes:
	 *
	 * - the number of bits necessary to code the value, ssss, 
	 *   called the category, 
	 *
	 * - the extra bits for the value defined as the ssss bits representing
	 *   the value if the value is positive or the ssss bits representing one's
	 *   complement of the absolute value if the value is negative, and
	 *
         * - the value itself (difference value)
         * ______________________________________________________________
         * |  Difference value  |  Category ssss  |  Representation   | 
         * --------------------------------------------------------------
         * |       -1, 1        |      1          |    -1, 1          |
         * |       -3, -2, 2, 3 |      2          |    -3, -2, 2, 3   |
         * |       -7...-4..4..7|      3          |    -7...-4..4..7  |
         * |                    |                 |                   |
         * | -32767...-16384, ..|      15         |     16384...32767 |
         * |         ..16384...32767                                  |
         * --------------------------------------------------------------
	 **/
	
	int p = 0;
	int si;
    
	for (int i = 0; i < 16; i++) {
	    for (int j = 1; j <= HUFF_COUNTS[i]; j++) {
		huffSizes[p++] = (byte)(i + 1);
	    }
	}

	huffSizes[p] = 0;
	int numValues = p;

	p = 0;
	int huffCode = 0;
	si = huffSizes[0];
	
	while (huffSizes[p] != 0) {

	    while (huffSizes[p] == si) {
		huffCodes[p++] = huffCode++;
	    }

	    huffCode <<= 1;
	    ++si;
	}

	p = 0;

	do {

	    int i = HUFF_VALUES[p];

	    codeByValue[i] = huffCodes[p];
	    sizeByValue[i] = huffSizes[p];

	} while(++p < numValues);
    }

    private void writeByte(int i) throws IOException {
	out.write(i);
    }

    /**
     ** Emit a number of bits into the outputstream.
     **
     ** @param toEmit  The bits to write, right adjusted
     ** @param length  The number of bits to write
     **/
    
    private void emitBits(short toEmit, int length) throws IOException {

        int bits = masks[length] & toEmit, pending = length, buffer;
      
        pending += bitCount;
        buffer = bits << (24 - pending);

        buffer = buffer | bitBuffer; 
          
        while (pending >= 8 ) {

            bits = ((buffer >> 16 ) & 0xff);
	    
	    writeByte(bits);

            if (bits == 0xff) {
		writeByte(0x00);
	    }
            
            buffer <<= 8;
            pending -= 8;
        }

        bitBuffer = buffer;
        bitCount = pending;
    }

    /**
     ** Encode a single value.
     **
     ** @param value   The difference value to encode
     **/
    
    private void encodeValue(int value) throws IOException {

        /*
         * Compute the category and the absolute value of v (we'll add the necessary
         * bits of v's binary representation later).
         */
        
	int absValue, nBits, extraBits;
        
	extraBits = value;

        if ((absValue = value) < 0 ) {
	    absValue = -absValue;
	    extraBits--;
	}
          
        nBits = 0;

        if (absValue != 0 ) {
	    
	    while (absValue >= 256) {
		nBits += 8;
		absValue >>= 8;
	    }

	    nBits = nBits + bitLengths[absValue & 0xff];
	}
      
        emitBits((short)codeByValue[nBits], sizeByValue[nBits]);
	
        if (nBits != 0 && nBits != 16) {             /* category 16 has no extra bits */
	    this.emitBits((short)extraBits, nBits);
        }
    }

    /**
     ** Write 0xff 0x<marker> to the stream
     **
     ** @param marker The marker id to insert
     **/
    
    private void writeMarker(int marker, OutputStream out) throws IOException {
	out.write(0xff);
	out.write(marker);
    }

    /**
     ** Write all frame data to the stream.
     **
     ** @param width    The width of the image to encode
     ** @param height   The height of the image to encode
     ** @param nBits    The number of bits per sample
     ** @param nComps   The number of color components
     **/

    private void writeHeader(int width, int height, int nBits, int nComps) throws IOException {

	out = new ByteArrayOutputStream();
	bitBuffer = 0;                                 /* no bits left from an earlier image */
	bitCount = 0;
	
	int frameLength = 8 + 3 * nComps;
	int scanLength = 6 + 2 * nComps;
	
	/*
	 * Determine the table length
	 */
	
        byte[] counts = HUFF_COUNTS;              /* counts and values fixed over all JPEG streams */
        byte[] values = HUFF_VALUES;
        int tableLength = 2 + 1 + 16;                  /* length word, table id and counts */
        
        for (int i = 0; i < counts.length; i++) {
	    tableLength += counts[i];
	}

	DataOutputStream lenOut = new DataOutputStream(out);

	/*
	 * Start writing the file here
	 */
	
	this.writeMarker(0xd8, out);               /* SOI */

	/*
	 * Write the frame header
	 */

	this.writeMarker(0xc3, out);               /* SOF */
	
	lenOut.writeShort(frameLength);            /* length */
  
	out.write(nBits);                          /* precision */
	lenOut.writeShort(height);                 /* no. of lines */
	lenOut.writeShort(width);                  /* samples per line */
	out.write(nComps);                         /* no. of components */
	
	/*
	 * Write the components for the frame header
	 */
	
	for (int i = 0; i < nComps; i++) {
	    
	    out.write(i);                          /* component identifier */
	    out.write(0x11);                       /* 7-4; hsf  3-0; vsf */
	    out.write(0);                          /* quantization tabel id */
	}

	/*
	 * Write the huffmantable to use
	 */
	
	this.writeMarker(0xc4, out);               /* DHT */
	lenOut.writeShort(tableLength);            /* length */
	out.write(0);                              /* table id */
	for (int i = 0; i < counts.length; i++) {
	    out.write(counts[i]);
	}
	for (int i = 0; i < values.length; i++) {
	    out.write(values[i]);
	}
	
	/*
	 * Write the start of scan marker
	 */
	
	this.writeMarker(0xda, out);               /* SOS */
	lenOut.writeShort(scanLength);             /* length */

	out.write(nComps);                         /* no. if components */
	
	for (int i = 0; i < nComps; i++) {
	    out.write(i);                          /* scan component selector */
	    out.write(0);                          /* 7-4; dc table no */
	}
	
	out.write(0x1);                            /* predictor selection value */
	out.write(0);                              /* Not used */
	out.write(0);                              /* Point transform */
    }
    
    /**
     ** Encode a grayscale 8 bit image.
     **
     ** @param source    The data to encode
     ** @param width     The width of the image
     ** @param height    The height of the image
     **
     ** @return  The JPEG encoded data
     ** 
     ** @exception IOException Throws an IOException when write errors occur
     **    
     **/
    
    public byte[] encode8bitGrayscale(byte[] source, int width, int height) throws IOException {

	this.writeHeader(width, height, 8, 1);

	int x, y;

	/*
	 * First line is encoded as the difference with Xo = 2^(P-1)
	 */
	
	this.encodeValue((byte)(source[0] - 128));
	
	for (x = 1; x < width; x++) {
	    this.encodeValue((byte)(source[x]-source[x-1]));
	}
	
	/**
	 * Process lines 1..height
	 **/

	for (y = 1; y < height; y++) {
	    
	    this.encodeValue((byte)(source[y*width] - source[(y-1)*width])); /* predict x=0 */
	    
	    for (x = 1; x < width; x++) {
		this.encodeValue((byte)(source[y*width+x] - source[y*width+x-1])); /* predictor 1 */
	    }
	}
	
	/*
	 * Emit the alignment bits
	 */
	
	this.emitBits((short)0x7f, 7);
	
	/*
	 * Emit End Of Image marker
	 */
	
	this.writeMarker(0xd9, out);
	
	return out.toByteArray();
    }

    /**
     ** Encode a grayscale 16 bit image from a little endian byte[] input.
     **
     ** @param source       The data to encode
     ** @param width        The width of the image
     ** @param height       The height of the image
     **
     ** @return  The JPEG encoded data
     ** 
     ** @exception IOException Throws an IOException when write errors occur
     **/
    
    public byte[] encode16bitGrayscale(byte[] source, int width, int height) throws IOException {

	this.writeHeader(width, height, 16, 1);

	int x, y;

	int p, difference;
	
	p = source[0] & 0xff;
	p = p + ((source[1] & 0xff) << 8);
	difference = p - 32768;
		
	/*
	 * First line is encoded as the difference with Xo = 2^(P-1)
	 */

	this.encodeValue((short)difference);
	
	for (x = 1; x < width; x++) {

	    p = source[2*x] & 0xff;
	    p = p + ((source[2*x+1] & 0xff) << 8);
	    
	    int r = source[2*x-2] & 0xff;
	    r = r + ((source[2*x-1] & 0xff) << 8);
	    
	    this.encodeValue((short)(p - r));
	}
	
	/**
	 * Process lines 1..height
	 **/
	
	for (y = 1; y < height; y++) {

	    p = source[2*y*width] & 0xff;
	    p = p + ((source[2*y*width+1] & 0xff) << 8);
	    
	    int r = source[2*(y-1)*width] & 0xff;
	    r = r + ((source[2*(y-1)*width+1] & 0xff) << 8);
		  
	    this.encodeValue((short)(p - r));
	    
	    for (x = 1; x < width; x++) {

		p = source[2*(y*width+x)] & 0xff;
		p = p + ((source[2*(y*width+x)+1] & 0xff) << 8);
	    
		r = source[2*(y*width+x)-2] & 0xff;
		r = r + ((source[2*(y*width+x)-1] & 0xff) << 8);
		
		this.encodeValue((short)(p - r));
	    }
	}
	
	/*
	 * Emit the alignment bits
	 */
	
	this.emitBits((short)0x7f, 7);
	
	/*
	 * Emit End Of Image marker
	 */
	
	this.writeMarker(0xd9, out);
	
	return out.toByteArray();
    }

    /**
     ** Encode a grayscale 16 bit image from a short[] input.
     **
     ** @param source       The data to encode
     ** @param width        The width of the image
     ** @param height       The height of the image
     **
     ** @return  The JPEG encoded data
     ** 
     ** @exception IOException Throws an IOException when write errors occur
     **/
 
    public byte[] encode16bitGrayscale(short[] source, int width, int height) throws IOException {

	this.writeHeader(width, height, 16, 1);

	int x, y;

	/*
	 * First line is encoded as the difference with Xo = 2^(P-1) = 0x8000
	 */
	
	this.encodeValue((short)(source[0] - 0x8000));
	
	for (x = 1; x < width; x++) {
	    this.encodeValue((short)(source[x] - source[x-1]));
	}
	
	/**
	 * Process lines 1..height
	 **/
	
	for (y = 1; y < height; y++) {
	    
	    this.encodeValue((short)(source[y*width] - source[(y-1)*width]));    /* predict x=0 */
		
	    for (x = 1; x < width; x++) {
		this.encodeValue((short)(source[y*width+x] - source[y*width+x-1]));  /* predict 1 */
	    }
	}
	
	/*
	 * Emit the alignment bits
	 */
	
	this.emitBits((short)0x7f, 7);
	
	/*
	 * Emit End Of Image marker
	 */
	
	this.writeMarker(0xd9, out);
	
	return out.toByteArray();
    }

    /**
     ** Encode a 24-bit color using a red, green and blue array
     **
     ** @param red     The red channel data to compress
     ** @param green   The green channel data to compress
     ** @param blue    The blue channel data to compress
     ** @param width   The width of the 3 input arrays
     ** @param height  The height of the 3 input arrays
     **
     ** @return  The JPEG encoded data
     **/

    public byte[] encode24bitColor(byte[] red, byte[] green, byte[] blue, int width, int height) throws IOException {

	int ncomps = 3;
	
	this.writeHeader(width, height, 8, ncomps);

	int x, y;

	this.encodeValue((byte)(red[0] - 128));
	this.encodeValue((byte)(green[0] - 128));
	this.encodeValue((byte)(blue[0] - 128));
	
	for (x = 1; x < width; x++) {
	    this.encodeValue((byte)(red[x] - red[x-1]));
	    this.encodeValue((byte)(green[x] - green[x-1]));
	    this.encodeValue((byte)(blue[x] - blue[x-1]));
	}
	
	/**
	 * Process lines 1..height
	 **/

	for (y = 1; y < height; y++) {

	    this.encodeValue((byte)(red[y*width] - red[(y-1)*width]));      /* Predict X=0 */
	    this.encodeValue((byte)(green[y*width] - green[(y-1)*width]));
	    this.encodeValue((byte)(blue[y*width] - blue[(y-1)*width]));
	    
	    for (x = 1; x < width; x++) {
		
		/*
		 * Process X=1..width-1
		 */
		
		this.encodeValue((byte)(red[y*width+x] - red[y*width+x-1]));  /* Predictor 1 */
		this.encodeValue((byte)(green[y*width+x] - green[y*width+x-1]));
		this.encodeValue((byte)(blue[y*width+x] - blue[y*width+x-1]));
	    }
	}
	
	/*
	 * Emit the alignment bits
	 */
	
        this.emitBits((short)0x7f, 7);
	
	/*
	 * Emit End Of Image marker
	 */
	
	this.writeMarker(0xd9, out);
	
	return out.toByteArray();
    }
}
