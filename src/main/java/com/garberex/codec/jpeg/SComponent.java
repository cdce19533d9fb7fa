package com.garberex.codec.jpeg;

/**
 ** class SComponent. Contains all information about a scan component.
 **/

public class SComponent {
    
    /**
     ** The table id for the dc component of this scan component.
     **/

    public int dcTableId;
    
    /**
     ** The table id for the ac components of this scan component.
     **/

    public int acTableId;
}
