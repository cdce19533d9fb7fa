/*
 * Tests Sequences, which edits elements inside the items of a DicomObject's sequence elements,
 * addressed by sequence tag, item index, element tag and optional value index. Setting into an
 * absent item creates it. Reads and deletes on absent items return null, -1 or Integer.MAX_VALUE
 * rather than throwing. A non-sequence tag used where items are expected raises DicomException.
 */
package com.garberex.dicom.tools;

import static org.junit.jupiter.api.Assertions.*;

import com.garberex.dicom.DDict;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

import org.junit.jupiter.api.Test;

class SequencesTest
{
    /**
     * SERIES and IMAGES hold items; UID is a plain element within them.
     */
    private static final int SERIES = DDict.dReferencedSeriesSequence;
    private static final int IMAGES = DDict.dReferencedImageSequence;
    private static final int UID = DDict.dReferencedSOPInstanceUID;

    @Test
    void editsElementsInItems() throws Exception
    {
        DicomObject dicom = new DicomObject();
        Sequences sequences = new Sequences(dicom);

        // Setting item 1 after item 0 grows the sequence to two items; append adds a second value
        // instead of replacing.
        sequences.set(SERIES, 0, UID, "1.1");
        sequences.set(SERIES, 1, UID, "2.1");
        sequences.append(SERIES, 1, UID, "2.2");
        sequences.set(SERIES, 0, DDict.dRows, Integer.valueOf(64));
        assertEquals(2, dicom.getSize(SERIES));
        assertEquals("1.1", sequences.getS(SERIES, 0, UID));
        assertEquals("2.2", sequences.get(SERIES, 1, UID, 1));
        assertEquals(64, sequences.getI(SERIES, 0, DDict.dRows));
        assertEquals(2, sequences.getSize(SERIES, 1, UID));

        // The trailing 0 replaces only value 0, leaving 2.2 at index 1; getS_ge then reads it by
        // group and element numbers.
        sequences.set(SERIES, 1, UID, "2.3", 0);
        assertEquals("2.3", sequences.getS_ge(SERIES, 1, 0x0008, 0x1155));
        assertEquals("2.2", sequences.deleteItem(SERIES, 1, UID, 1));
        // Without a value index every value is replaced, so two values become one; deleting the
        // whole element returns its values and leaves getSize at -1.
        sequences.set(SERIES, 1, UID, "only");
        assertEquals(1, sequences.getSize(SERIES, 1, UID));
        assertEquals("only", sequences.deleteItem(SERIES, 1, UID).elementAt(0));
        assertEquals(-1, sequences.getSize(SERIES, 1, UID));

        // Item 5 does not exist, so each accessor returns its empty marker.
        assertNull(sequences.get(SERIES, 5, UID));
        assertEquals(-1, sequences.getSize(SERIES, 5, UID));
        assertEquals(Integer.MAX_VALUE, sequences.getI(SERIES, 5, DDict.dRows));
        assertNull(sequences.deleteItem(SERIES, 5, UID));
    }

    @Test
    void editsElementsInNestedItems() throws Exception
    {
        DicomObject dicom = new DicomObject();
        Sequences sequences = new Sequences(dicom);

        sequences.set(SERIES, 0, IMAGES, 0, UID, "1.0.1");
        sequences.append(SERIES, 0, IMAGES, 0, UID, "1.0.2");
        // Inner item 1 is created on demand.
        sequences.set(SERIES, 0, IMAGES, 1, DDict.dRows, Integer.valueOf(5));
        assertEquals(2, sequences.getSize(SERIES, 0, IMAGES, 0, UID));
        assertEquals("1.0.2", sequences.getS(SERIES, 0, IMAGES, 0, UID, 1));
        assertEquals(5, sequences.getI(SERIES, 0, IMAGES, 1, DDict.dRows));
        // Without an element tag, get returns the item itself.
        DicomObject nested = (DicomObject) sequences.get(SERIES, 0, IMAGES, 1);
        assertEquals(Integer.valueOf(5), nested.get(DDict.dRows));

        sequences.set(SERIES, 0, IMAGES, 0, UID, "x", 1);
        assertEquals("x", sequences.get(SERIES, 0, IMAGES, 0, UID, 1));
        assertEquals("x", sequences.deleteItem(SERIES, 0, IMAGES, 0, UID, 1));
        assertEquals("1.0.1", sequences.deleteItem(SERIES, 0, IMAGES, 0, UID).elementAt(0));
        assertNull(sequences.get(SERIES, 0, IMAGES, 0, UID));
        assertNull(sequences.getS(SERIES, 0, IMAGES, 7, UID));
    }

    @Test
    void onlySequenceTagsHoldItems()
    {
        Sequences sequences = new Sequences(new DicomObject());
        // Rows is not a sequence; the message starts with its tag in hex.
        DicomException e = assertThrows(DicomException.class, () -> sequences.set(DDict.dRows, 0, UID, "1"));
        assertTrue(e.getMessage().startsWith("(0028,0010)"));
        assertThrows(DicomException.class, () -> sequences.get(SERIES, 0, DDict.dRows, 0, UID));
        assertThrows(DicomException.class, () -> sequences.deleteItem(DDict.dRows, 0, UID, 0));
    }
}
