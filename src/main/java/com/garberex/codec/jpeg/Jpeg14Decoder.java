package com.garberex.codec.jpeg;

import com.garberex.dicom.Debug;

import java.io.IOException;

/**
 ** Jpeg14Decoder. This class implements a fast JPEG prediction lossless decoder.
 ** The decoder is dedicated to com.garberex.dicom JPEG needs and it lacks the generality
 ** needed to decode any arbitrary JPEG stream.
 **
 ** @see     com.garberex.codec.jpeg.Jpeg14Encoder
 **/

public class Jpeg14Decoder {

    /**
     ** Global variables
     **/

    public static final int[] BIT_MASKS = { 0, 1, 3, 7, 15, 31, 63, 127, 255, 511, 1023, 
					    2047, 4095, 8191, 16383, 32767, 65535 };
    
    private DecompressInfo info = new DecompressInfo();

    private int width, height; 

    private int precision, numComponents;

    private long bitBuffer;
    private int bitCount = 0; 
    private byte currentByte, marker;
    private byte[] data, output;
    private int pos = 0, outPos = 0;

    public static final int[] EXTEND_THRESHOLD = {
	0,      1,      2,      4,      8,
        16,     32,     64,     128,    256,
        512,    1024,   2048,   4096,   8192,
        16384
    };
    
    public static final int[] EXTEND_OFFSET = {
	0,      -1,     -3,     -7,     -15,
	-31,    -63,    -127,   -255,   -511,
	-1023,  -2047,  -4095,  -8191,  -16383,
	-32767
    };

    /**
     ** Read a word 
     **/

    private final int readWord() {
	return ((data[pos++] & 0xff) << 8) + (data[pos++] & 0xff);
    }

    /**
     ** Make sure that data comes from a lossless JPEG stream and read all huffman
     ** tables, components and predictor parameters.
     **
     ** @exception IOException throws an IOException on read errors
     **/
    
    private final void readHeader() throws IOException {

	int marker, length;
	
	/* Check for valid JPEG header */

	if ((readWord() & 0xff) != 0xd8) {
	    throw new IOException("Not a valid lossless JPEG file");
	}

	do {
	    marker = readWord();

	    switch ( marker & 0xff ) {
	    case 0xc3:                         /* SOF_3; JPEG lossless; Huffman coding */

		readWord();                       /* skip the length */
		
		/*
		 * Read image parameters
		 */

		precision = data[pos++];
		height = readWord();
		width = readWord(); 
		byte ncomps = data[pos++]; 

		info.frameComponents = new FComponent[ncomps + 1];

		for (int i = 0; i < ncomps; i++) {

		    byte cid = data[pos++];     /* component identifier */

		    if (cid < 0 || cid >= info.frameComponents.length) {
			throw new IOException("Bogus SOF component id " + cid);
		    }

		    info.frameComponents[cid] = new FComponent();
		    byte sfsv = data[pos++];    /* sampling factor */

		    info.frameComponents[cid].horizontalSampling = (sfsv & 0xf0) >> 4;
		    info.frameComponents[cid].verticalSampling = sfsv & 0xf;
		    info.frameComponents[cid].quantTableId = data[pos++];
		}
		
		break;

	    case 0xc4:                          /* DHT; Define huffman table */
			
		length = readWord() - 2;          /* 2 bytes for the length word */

		while (length > 0) {             /* a segment may hold several tables */
		    HuffmanTable table = new HuffmanTable();
		    pos = table.read(data, pos);
		    length -= table.length;

		    info.huffmanTables[ table.tableId ] = table;
		}

		break;

	    case 0xda:                          /* SOS; Scan Start, parse image data */

		readWord();                       /* skip the length */
			    
		numComponents = data[pos++];        /* component count */

		if (numComponents <= 0) {
		    throw new IOException("Bogus SOS component count " + numComponents);
		}
		
		info.scanComponents = new SComponent[numComponents];

		for (int i = 0; i < numComponents; i++) {

		    byte assignedComponent = data[pos++];
		    info.scanComponents[i] = new SComponent();

		    byte tdta = data[pos++];      /* dc table */

		    info.scanComponents[i].dcTableId = (tdta & 0xf0) >> 4;
		    info.scanComponents[i].acTableId = tdta & 0xf;

		    if (info.scanComponents[i].dcTableId >= info.huffmanTables.length ||
			info.huffmanTables[info.scanComponents[i].dcTableId] == null) {
			throw new IOException("Undefined huffman table " + info.scanComponents[i].dcTableId);
		    }
		}

		info.predictor = data[pos++];

		/*
		 * Dummy reads to skip unused data
		 */

		pos += 2;
		
		break;
		    
	    case 0xdd:                        /* DRI; Define restart interval */

		readWord();                       /* get the length */
		info.restartInterval = readWord();

		break;
			
	    default:

		if (Debug.level > 0) {
		    System.out.println("Received unknown marker " + Integer.toHexString(marker) + 
				       ", trying to jump over");
		}
		
		length = readWord();

		if (length < 2) {
		    throw new IOException("Bogus marker length " + length);
		}

		pos += length - 2;

		break;
	    }

	} while ((marker & 0xff) != 0xda);
    }

    /**
     ** Fill the bitbuffer
     **/
    
    private final void fillBuffer(int nbits) {

	/*
	 * Attempt to fill the bitbuffer
	 */

	while (bitCount < 57) {

	    if (this.pos != this.data.length) {
		this.currentByte = this.data[this.pos++];
	    } else {
		this.currentByte = 0;
		break;
	    }

	    if (this.currentByte == (byte)0xff) {

		this.marker = this.data[this.pos++];

		if (this.marker != 0) {

		    this.pos -= 2;       /* reset pointer, left byte on buffer */

		    if (this.bitCount >= nbits) {
			return;
		    }

		    /*
		     * Not enough bits before the marker: pad with zero bits.
		     */

		    this.currentByte = 0;
		}
	    }
	    
	    this.bitBuffer = (this.bitBuffer << 8 | (this.currentByte & 0xff));
	    bitCount += 8;
	}
    }

    /**
     ** Retrieve the next 8 bits from the input stream, but do not
     ** remove them from the buffer
     **/

    private final int peekByte() {
	
	if (this.bitCount < 8) {
	    this.fillBuffer(8);
	}

	return (int)(this.bitBuffer >> (this.bitCount - 8) & 0xffL);
    }

    /**
     ** Subtract n bits from the input.
     **
     ** @param n    The number of bits to subtract from the input
     **/

    private final void skipBits(int n) {
	this.bitCount -= n;
    }

    /**
     ** Retrieve next bit in the stream
     **
     ** @return  The next bit in the stream. Either 0 or 1
     **/

    private final int readBit() {

	if (this.bitCount == 0) {
	    this.fillBuffer(1);
	}

	return (int)(this.bitBuffer >> --this.bitCount) & 1;
    }

    /**
     ** Retrieve next n bits in the stream
     **
     ** @return  The next n bits in the stream
     **/

    private final int getBits(int n) {

	if (this.bitCount < n) {
	    this.fillBuffer(n);
	}

	return (int)(this.bitBuffer >> (this.bitCount -= n) & BIT_MASKS[n]);
    }

    /**
     ** Extend
     **
     ** @param value  The value to extend
     ** @param t      The number of signed bits in value
     **
     ** @return       The extended value
     **/

    private final int extend(int value, int t) {

	if (value < EXTEND_THRESHOLD[t]) {
	    value += EXTEND_OFFSET[t];
	}

	return value;
    }

    /**
     ** Predictor.
     **/ 

    private int predict(int ra, int rb, int rc) {

	switch (this.info.predictor) {

	case 1:
	    return ra;
	case 2:
	    return rb;
	case 3:
	    return rc;
	case 4:
	    return (ra + rb - rc);
	case 5:
	    return (ra + ((rb - rc) >> 1));
	case 6:
	    return (rb + ((ra - rc) >> 1));
	case 7:
	    return ((ra + rb) >> 1);
	default:
	    return 0;
	}
    }

    /**
     ** Decode one huffman symbol using the given table.
     **/
	  
    private int decodeSymbol(int tableId) throws IOException {

	int value;
	int t = peekByte();

	if (this.info.huffmanTables[tableId].lookupSize[t] != 0) {

	    /*
	     * Bitcode is <=8 bits, symbol determined by table lookup
	     */

	    this.skipBits(this.info.huffmanTables[tableId].lookupSize[t]);
	    value = this.info.huffmanTables[tableId].lookupValue[t];
	} else {

	    /*
	     * Bitcode is >8 bits, symbol determined by limit-testing
	     */

	    int code;
	    int size;

	    this.skipBits(8);

	    code = t;                                        /* t contains bits 0..7 now */
	    size = 8;

	    while (size <= 16 && code > this.info.huffmanTables[tableId].maxCodes[size]) {
                size++; 
		code = code << 1 | this.readBit();
	    }

	    if (size > 16) {
		throw new IOException("bad Huffman code");
	    }

	    int p = this.info.huffmanTables[tableId].valOffsets[size] +
		code -
		this.info.huffmanTables[tableId].minCodes[size];
			
	    if (p < 0 || p >= this.info.huffmanTables[tableId].values.length) {
		throw new IOException("bad Huffman code");
	    }

	    value = this.info.huffmanTables[tableId].values[p];
	}

	return value;
    }

    /**
     ** Decode the first row of sample values.
     **/

    private void decodeFirstRow() throws IOException {

	int value;
	int s;

	/*
	 * Start predicting at the start; therefore ignore predictor
	 */
	
	/*
	 * At the left edge, we predict the base value for the row, i.e.
	 * the predicted value at (x=0,y=0) is 1 << (p-1) where p is
	 * the input precision of the component. For subsequent rows,
	 * the first Ra is assigned the sample value above Rc.
	 */

	for (int i = 0; i < numComponents; i++) {

	    s = this.decodeSymbol(this.info.scanComponents[i].dcTableId);

	    value = (s == 16) ? 32768 : (s != 0) ? this.extend(this.getBits(s), s) : 0;   /* category 16 has no extra bits */
	    
	    if (this.precision > 8) {
		this.output[this.outPos] = (byte)((1 << (this.precision - 1)) + value);
		this.output[this.outPos + 1] = (byte)(((1 << (this.precision - 1)) + value) >> 8);
		this.outPos += 2;
	    } else {
		this.output[this.outPos] = (byte)((1 << (this.precision - 1)) + value);
		this.outPos += 1;
	    }
	}

	/*
	 * Predict components of pixels 1..width-1
	 * In the first row every sample is predicted from its left neighbour.
	 */

	for (int x = 1; x < this.width; x++) {
	    
	    /*
	     * Apply the predictor to compute PRED
	     */
	    
	    for (int i = 0; i < this.numComponents; i++) {
		
		s = this.decodeSymbol(this.info.scanComponents[i].dcTableId);

		value = (s == 16) ? 32768 : (s != 0) ? this.extend(this.getBits(s), s) : 0;   /* category 16 has no extra bits */
		
		/*
		 * Form predictor based on Ra
		 */
		
		if (this.precision > 8) {
		    
		    this.output[this.outPos] = (byte)(readLE(this.output, this.outPos - 2 * this.numComponents) + value);
		    this.output[this.outPos + 1] = (byte)((readLE(this.output, this.outPos - 2 * this.numComponents) + value) >> 8);
		    this.outPos += 2;
		    
		} else {

		    this.output[this.outPos] = (byte)((this.output[this.outPos - this.numComponents] & 0xff) + value);
		    this.outPos += 1;
		}

	    }
	}

	if (this.info.restartsPerRow != 0) {
	    this.info.restartsLeft--;
	}
    }

    /**
     ** Find the next JPEG marker.
     **/

   private void resetRestart() throws IOException {

	this.bitCount = 0;

	/*
	 * next marker
	 */

	while (true) {
    
	    if ((this.data[this.pos++] & 0xff) == 0xff) {
      
	        int markerCode;

		do {
		  markerCode = (this.data[this.pos++] & 0xff);
                } while (markerCode == 0xff);

		if (markerCode != 0 ) {
		      
		    if (markerCode != 0xd0 + this.info.restartIndex) {
			
			throw new IOException("messed up restart markers");
		    } else {
		      
		        this.info.restartsLeft = this.info.restartsPerRow;
			this.info.restartIndex = (this.info.restartIndex + 1) & 0x7;
			
			return;
		    }
		}
	    }
	}
    }

    /**
     ** Decode a single scan of data.
     ** 
     ** @exception IOException IOException is thrown on read errors
     **/

    private void decodeScan() throws IOException {
    
	int s, value;
	int x, y;

	this.outPos = 0;

	/*
	 * Compute the number of rows per restart interval
	 */

	this.info.restartsPerRow = info.restartInterval / this.width;
	this.info.restartsLeft = this.info.restartsPerRow;
	this.info.restartIndex = 0;

	this.decodeFirstRow();

	for (y = 1; y < this.height; y++) {   /* for all subsequent rows */

	    /*
	     * Act on restart marker
	     */

	    if (y != 0 && this.info.restartsPerRow != 0) {

		if (this.info.restartsLeft == 0) {

		    this.resetRestart();
		    this.decodeFirstRow();

		    continue;
		} else {
		    this.info.restartsLeft--;
		}		
	    }

	    /*
	     * At the left edge, we predict the base value for the row, i.e.
	     * the predicted value at (x=0,y=0) is 1 << (p-1) where p is
	     * the input precision of the component. For subsequent rows,
	     * the first Ra is assigned the sample value above Rc.
	     */
	    
	    for (int i = 0; i < this.numComponents; i++) {

		s = this.decodeSymbol(this.info.scanComponents[i].dcTableId);
		value = (s == 16) ? 32768 : 0;               /* category 16 has no extra bits */
		
		if (s != 0 && s != 16) {
		    value = this.extend(this.getBits(s), s);
		}
		
		/*
		 * Form predictor based on above/previous rows
		 */
		
		if (this.precision > 8) {
		    
		    this.output[this.outPos] = (byte)(readLE(this.output, this.outPos - 2 * this.numComponents * this.width) + value);
		    this.output[this.outPos + 1] = (byte)((readLE(this.output, this.outPos - 2 * this.numComponents * this.width) + value) >> 8);
		    this.outPos += 2;
		    
		} else {

		    this.output[this.outPos] = (byte)((this.output[this.outPos - this.numComponents * this.width] & 0xff) + value);

		    this.outPos += 1;
		}
	    }

	    /*
	     * Predict components of pixels 1..width-1
	     * For x>0, y>0 we use the regular predictor (assuming the
	     * pixel at x-1, y-1 is available)
	     */

	    for (x = 1; x < this.width; x++) {
		
		/*
		 * Apply the predictor to compute PRED
		 */
		
		for (int i = 0; i < this.numComponents; i++) {
		    
		    s = this.decodeSymbol(this.info.scanComponents[i].dcTableId);
		    value = (s == 16) ? 32768 : 0;               /* category 16 has no extra bits */
		    
		    if (s != 0 && s != 16) {
			value = this.extend(this.getBits(s), s);
		    }
		    
		    /*
		     * Form predictor based on Ra/Rb/Rc
		     */
		    
		    if (this.precision > 8) {

			value += predict(readLE(this.output, this.outPos - 2 * this.numComponents), 
					 readLE(this.output, this.outPos - this.width * 2 * this.numComponents), 
					 readLE(this.output, this.outPos - this.width * 2 * this.numComponents - 2 * this.numComponents));

			this.output[this.outPos] = (byte)value;
			this.output[this.outPos + 1] = (byte)(value >> 8);

			this.outPos += 2;

		    } else {

			this.output[this.outPos] = (byte)(predict(this.output[this.outPos - this.numComponents] & 0xff, 
								  this.output[this.outPos - this.width * this.numComponents] & 0xff,
								  this.output[this.outPos - this.width * this.numComponents - this.numComponents] & 0xff) + value);

			this.outPos += 1;
		    }
		}		
	    }	    
	}
    }

    /**
     ** Helper method to convert from little endian (in dicom byteorder)
     **
     ** @param buffer  The byte[] array containing two bytes in little endian order
     ** @param index   The index of the two bytes within the array
     **
     ** @return  A 16-bit uncompressed value converted from little endian
     **/

    private int readLE(byte[] buffer, int index) {
	return (buffer[index] & 0xff) + 256 * (buffer[index+1] & 0xff);
    }

    /**
     ** Decode a JPEG stream.
     **
     ** @param inp   The input byte[] containing JPEG binary to decode
     **
     ** @return The raw uncompressed decoded data
     ** 
     ** @exception IOException Throws an IOException on read errors
     **/
 
    public byte[] decode(byte[] inp) throws IOException {

	this.bitCount = 0;
	this.bitBuffer = 0;
	this.pos = 0;
	this.data = inp;

        this.readHeader();

	if (this.width <= 0 || this.height <= 0) {
	    throw new IOException("Bogus image dimensions " + this.width + "x" + this.height);
	}

	long size;

	if (this.precision > 8) {
	    size = (long)this.width * this.height * this.numComponents * 2;
	} else {
	    size = (long)this.width * this.height * this.numComponents;
	}

	if (size > Integer.MAX_VALUE) {
	    throw new IOException("Image too large");
	}

	this.output = new byte[(int)size];

	this.decodeScan();

	return this.output;
    }
}
