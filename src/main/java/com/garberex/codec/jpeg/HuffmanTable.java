package com.garberex.codec.jpeg;

import java.io.IOException;

/**
 ** HuffmanTable.
 **/
public class HuffmanTable {
    
    /**
     ** The huffman table identification.
     **/

    public int tableId;

    /**
     ** huffman tables for the DC component. In order to speed up
     ** decoding, huffman tables are stored in lookup tables. For
     ** the DC table, we will use a lookup table of 256 entries.
     **/

    public int [] lookupSize;
    public int [] lookupValue;

    /**
     ** Huffman function variables.
     **/

    public byte[] counts;
    public byte[] values;
    public int[] codes;
    public byte[] sizes;
    public int[] minCodes;
    public int[] maxCodes;
    public int[] valOffsets;
    public int length;

    /**
     ** Constant array to make efficient bitmasks
     **/
  
    public static int[] MASKS = { 0xffffffff, 
			   0x7fffffff, 
			   0x3fffffff, 
			   0x1fffffff, 
			   0x0fffffff, 
			   0x07ffffff,
			   0x03ffffff, 
			   0x01ffffff, 
			   0x00ffffff, 
			   0x007fffff, 
			   0x003fffff,
			   0x001fffff,
			   0x000fffff,
			   0x0007ffff,
			   0x0003ffff, 
			   0x0001ffff, 
			   0x0000ffff, 
			   0x00007fff, 
			   0x00003fff, 
			   0x00001fff,
			   0x00000fff, 
			   0x000007ff, 
			   0x000003ff, 
			   0x000001ff, 
			   0x000000ff, 
			   0x0000007f,
			   0x0000003f, 
			   0x0000001f, 
			   0x0000000f, 
			   0x00000007, 
			   0x00000003, 
			   0x00000001,
			 };
    
    /**
     ** Allocates the table arrays.
     **/

    public HuffmanTable() {
	this.counts = new byte[17];
	this.values = new byte[256];
	this.codes = new int[257];
	this.sizes = new byte[257];
	this.minCodes = new int[17];
	this.maxCodes = new int[18];
	this.valOffsets = new int[17];
	this.lookupSize = new int[256];
	this.lookupValue = new int[256];
    }
    
    /**
     ** This routine reads a single huffman table from a JPEG stream and
     ** stores it in this object. The position in the data is assumed to be
     ** at the table id of one of the tables of a DHT segment; the caller
     ** reads the segment length word. Afterwards length holds the number
     ** of bytes the table took.
     ** The actual table is in a precomputed form for quicker decoding.
     **
     ** @param data  The data from which to read the table
     **
     ** @param pos   The position of the table id in data
     **
     ** @return the position right after the table
     **/

    public int read(byte[] data, int pos) throws IOException {
	
	int i, numValues = 0;
	byte ht = 0;
	int p, si;
	int huffCode;
	int code, size;
	int value, last, first;

	{
	    
	    /*
	     * Read the huffman table id
	     */
    
	    ht = data[pos++];
    
	    /*
	     * Read the segment
	     */
	    
	    /*
	     * Count up all values, this is the number of values in the table
	     */
    
	    counts[0] = 0;
	    numValues = 0;
    
	    for (i = 1; i <= 16; i++) {
		counts[i] = data[pos++];

		if (counts[i] < 0) {
		    throw new RuntimeException("Bogus DHT counts");
		}

		numValues += counts[i];
	    }
    
	    /*
	     * Check if the huffman table does not contain too many values
	     */

	    if (numValues > 256) {
		throw new RuntimeException("Bogus DHT counts");
	    }
     
	    /*
	     * Read in the actual values in the table
	     */

	    for (i = 0; i < numValues; i++) {
		values[i] = data[pos++];
	    }

	    length = (1 + 16 + numValues);
    
	    /*
	     * Reject tables of class 1 (AC tables)
	     */

	    if ((ht & 0x10) == 0x10) {
		throw new RuntimeException("Huffman table for lossless JPEG is not defined");
	    }
	    
	    this.tableId = ht;                     /* i.e. this identifies the table */

	    /*
	     * Check if the table identifier is valid
	     */

	    if (ht < 0 || ht >= 4) {
		throw new RuntimeException("Bogus DHT index " + ht);
	    }
	}     
    
	
	/*
	 * Build a temporary list of all huffman codes of the table, by scanning 
	 * the list of code lengths (counts). For each code its size/#bits is 
	 * stored.
	 */
	
	p = 0;
	for (i = 1; i <= 16; i++) {
	    for (int j = 1; j <= counts[i]; j++) {
		sizes[p++] = (byte)i;
	    }
	}
	sizes[p] = 0;
	numValues = p;
    
	/*
	 * Now we are going to produce a table of minimum and maximum
	 * codewords for each bitsize used in the table. Instead of storing,
	 * like many JPEG programmers do, the actual huffman codes in this 
	 * table, we will store the loweste huffman code. This is possible 
	 * because all codes must be in numbercrunched order (see JPEG specs).
	 * When decoding a huffman code, we only need to know the lowest
	 * code and how many codes are following of a certain bitsize to be able
	 * to decode the actual code.
	 * For every bitsize (1..16), the table stores the (numeric value of) 
	 * the lowest huffman code of that bitsize in the minCodes table.
	 * For every bitsize (1..16), the table stores the (numeric value of) 
	 * the highest huffman code of that bitsize in the maxCodes table.
	 * The valOffsets table stores for every bit size (1..16) the offset of the
	 * corresponding first value in the values table. By following the
	 * table from 1..n, n is found when maxCodes(n) > code. In this case
	 * code cannot be found in the table.
	 */

	p = 0;
	huffCode = 0;
	si = sizes[0];

	while (sizes[p] != 0) {
	    while (sizes[p] == si) {
		codes[p++] = huffCode;
		huffCode++;
	    }

	    if (huffCode > (1 << si)) {
		throw new RuntimeException("Bogus DHT codes");
	    }
	    huffCode <<= 1;
	    
	    si++;
	}

	/*
	 * For all possible huffman code lengths, we store in the minCodes table
	 * the lowest huffman code corresponding to that bitlength, and in maxCodes
	 * the largest huffman code corresponding to that bitlength. Next to that
	 * is stored for every bitlength where that bitlength's huffman codes start 
	 * in the valOffsets table.
	 */

	p = 0;
	for (i = 1; i <= 16; i++) {
	    if (counts[i] != 0) {
		valOffsets[i] = p;               /* offset in values (0..) for codelength i */
		minCodes[i] = codes[p];          /* minimum code of length i */
		p += counts[i];
		maxCodes[i] = codes[p-1];        /* maximum code of length i */
	    } else {
		maxCodes[i] = -1;
	    }
	}

	/*
	 * Precompute for the first 8 bit positions of every possible code
	 * the resulting symbol and code size of the corresponding huffman code.
	 * eight bits are chosen as the best tradeoff between optimal decompression
	 * speed (a bigger table means better speed) and memory requirements.
	 */

	for (p = 0; p < numValues; p++) {
	    size = sizes[p];
      
	    if (size <= 8) {
		
		/*
		 * Compute the code that would correspond to reading 8 bits
		 */

		code = codes[p] << (8 - size);
		value = values[p];
		
		if (size < 8) {

		    last = code | MASKS[24 + size];
		    first = code;
		} else {

		    last = first = code;
		}

		for (i = first; i <= last; i++) {
		    this.lookupSize[i] = size;
		    this.lookupValue[i] = value;
		}
	    }
	}

	return pos;
    }
}
