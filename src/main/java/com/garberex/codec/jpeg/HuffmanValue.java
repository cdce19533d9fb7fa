package com.garberex.codec.jpeg;

/**
 ** HuffmanValue.
 **/

public class HuffmanValue {

    /**
     ** Code-length counts and symbol values.
     **/

    public byte[] counts;
    public byte[] values;

    /**
     ** Allocates the count and value arrays.
     **/

    public HuffmanValue() {
	this.counts = new byte[17];
	this.values = new byte[256];
    }
}
