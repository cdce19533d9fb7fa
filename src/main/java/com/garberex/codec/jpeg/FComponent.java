package com.garberex.codec.jpeg;

/**
 ** class FComponent. Contains all information about a frame component.
 **/

public class FComponent {
    
    /**
     ** The horizontal sampling factor as found in the frame
     ** header (SOF) of the JPEG stream.
     **/

    public int horizontalSampling;

    /**
     ** The vertical sampling factor as found in the frame
     ** header (SOF) of the JPEG stream.
     **/

    public int verticalSampling;

    /**
     ** The id of the quantisation table for this component.
     **/

    public int quantTableId;
}
