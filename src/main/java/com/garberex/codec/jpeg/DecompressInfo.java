package com.garberex.codec.jpeg;

/**
 ** class DecompressInfo. This is an object that contains all information necessary to
 ** decompress a JPEG image.
 **/

public class DecompressInfo {
    
    /**
     ** All frame components of this image.
     **/

    public FComponent[] frameComponents;

    /**
     ** The scan components of this image.
     **/

    public SComponent[] scanComponents;

    /**
     ** The four huffman tables.
     **/

    public HuffmanTable[] huffmanTables;

    /**
     ** The predictor.
     **/

    public int predictor;

    /**
     ** The restart interval.
     **/

    public int restartInterval;

    /**
     ** The number of rows per restart interval.
     **/

    public int restartsPerRow;

    /**
     ** The number of rows left before the next restart marker.
     **/

    public int restartsLeft;

    /**
     ** Which restart marker should appear next.
     **/

    public int restartIndex;

    /**
     ** Allocates the huffman table slots.
     **/

    public DecompressInfo() {
        this.huffmanTables = new HuffmanTable[4];
    }
}
