/*
 * Static helpers: an in-place pairwise byte swap and an ascending, in-place bubble sort of a
 * Vector of Integer.
 */
package com.garberex.dicom;

import java.util.Vector;

/** This class contains a few helper methods;
 *
 */
public class DicomUtils {


    public DicomUtils() {
    }
    
    
    /** This method byteswaps an byte[].
     * It is done in-place. 
     */
    public static void swapBytes(byte[] bytes)
    {
        byte tempByte;
        // Swaps each pair of neighbouring bytes, e.g. {1,2,3,4} becomes {2,1,4,3}; expects an even
        // length, since each step also reads bytes[i+1].
        for (int i = 0; i < bytes.length; i+=2) {
            tempByte = bytes[i];
            bytes[i] = bytes[i+1];
            bytes[i+1] = tempByte;
        }
    }
    
    /**
     * Sorts in place and returns the same vector; every element must be an Integer for the casts
     * to succeed.
     */
    public static Vector bubbleSort(Vector theVector)
    {
        int i,j;
        boolean gesorteerd;
        Integer smaller;
        int grootte=theVector.size();
        for (i=0;i<grootte;i++)
        {
            // A pass without swaps sets i to grootte and ends the outer loop, e.g. [3,1,2] becomes
            // [1,2,3] in the first pass and the second pass stops it.
            gesorteerd=true;
            for (j=0;j<(grootte-1);j++)
            {
                if ( ( (Integer) theVector.elementAt(j)).intValue() 
                     > ( (Integer) theVector.elementAt(j+1)).intValue())
                {
                  smaller=(Integer) theVector.elementAt(j+1);
                  theVector.setElementAt(theVector.elementAt(j),j+1  );
                  theVector.setElementAt( smaller,j  );
                  gesorteerd=false;
                }
            }
            // stop as soon as a pass made no swaps
            if (gesorteerd)
                i=grootte;
        }
        
        return theVector;
    }
    
}
