/*
 * Checks that swapBytes swaps each adjacent byte pair in place and that bubbleSort sorts a Vector
 * of Integers ascending in place, keeping duplicates and returning the same Vector.
 */
package com.garberex.dicom;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class DicomUtilsTest
{
    @Test
    void swapsBytePairsAndSortsIntegers()
    {
        byte[] bytes = { 1, 2, 3, 4 };
        DicomUtils.swapBytes(bytes);
        assertArrayEquals(new byte[] { 2, 1, 4, 3 }, bytes);

        Vector numbers = new Vector(Arrays.asList(3, -1, 2, 2, 0));
        assertSame(numbers, DicomUtils.bubbleSort(numbers));
        assertEquals(Arrays.asList(-1, 0, 2, 2, 3), numbers);
    }
}
