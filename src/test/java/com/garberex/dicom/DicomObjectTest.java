/*
 * Tests DicomObject: setting, appending, reading and deleting values of several kinds, and
 * refusing values that do not fit an element. It round-trips Part 10 files under transfer syntax
 * constants 8193 to 8195 and reads bare data sets with and without pixel data. It also covers byte
 * offsets of elements and sequence items, and the text dump. Most tests start from sample(), which
 * fills one data set with a value of each kind.
 */
package com.garberex.dicom;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class DicomObjectTest
{
    /**
     * The data set mixes strings, a Person, a DDate, a date range string, a two-valued ImageType,
     * a negative integer, a Double, a tag pair as int[], a Float and pixel bytes.
     */
    static DicomObject sample() throws DicomException
    {
        DicomObject dicom = new DicomObject();
        dicom.set(DDict.dSOPClassUID, "1.2.840.10008.5.1.4.1.1.7");
        dicom.set(DDict.dSOPInstanceUID, "1.2.3.4.5");
        dicom.set(DDict.dPatientName, new Person("Doe^John"));
        dicom.set(DDict.dPatientBirthDate, new DDate("19700102"));
        // The dash-separated string is stored as a DDateRange, as asserted below.
        dicom.set(DDict.dStudyDate, "20200101-20201231");
        dicom.set(DDict.dImageType, "ORIGINAL");
        dicom.append(DDict.dImageType, "PRIMARY");
        dicom.set(DDict.dRows, Integer.valueOf(2));
        dicom.set(DDict.dReferencePixelX0, Integer.valueOf(-7));
        dicom.set(DDict.dPhysicalDeltaX, Double.valueOf(0.25));
        // The pair is a group and an element; getS renders it as "00280008".
        dicom.set(DDict.dFrameIncrementPointer, new int[] { 0x0028, 0x0008 });
        // getI on this Float gives 1, with the fraction dropped.
        dicom.set(DDict.dSliceThickness, Float.valueOf(1.5f));
        dicom.set(DDict.dPixelData, new byte[] { 1, 2, 3, 4 });
        return dicom;
    }

    @Test
    void setAppendGetAndDeleteValues() throws Exception
    {
        DicomObject dicom = sample();
        assertEquals("Doe^John", dicom.getS(DDict.dPatientName));
        assertEquals("19700102", dicom.getS(DDict.dPatientBirthDate));
        assertTrue(dicom.get(DDict.dStudyDate) instanceof DDateRange);
        assertEquals("20200101-20201231", dicom.getS(DDict.dStudyDate));
        assertEquals(2, dicom.getSize(DDict.dImageType));
        assertEquals("PRIMARY", dicom.getS(DDict.dImageType, 1));
        assertEquals(2, dicom.getI(DDict.dRows));
        assertEquals(-7, dicom.getI(DDict.dReferencePixelX0));
        assertEquals("00280008", dicom.getS(DDict.dFrameIncrementPointer));
        assertEquals(1, dicom.getI(DDict.dSliceThickness));

        // With index 0 only the first value is replaced; getS_ge reads it back by raw group and
        // element numbers.
        dicom.set(DDict.dImageType, "DERIVED", 0);
        assertEquals("DERIVED", dicom.getS_ge(0x0008, 0x0008));
        // set without an index replaces every value, so the size drops from 2 to 1.
        dicom.set(DDict.dImageType, "ONE");
        assertEquals(1, dicom.getSize(DDict.dImageType));

        // Deleting by index returns the removed value and leaves the element with zero values,
        // which differs from an absent element.
        assertEquals("ONE", dicom.deleteItem(DDict.dImageType, 0));
        assertEquals(0, dicom.getSize(DDict.dImageType));
        // Deleting without an index removes the whole element and returns its value Vector. After
        // that getSize gives -1, get gives null and getI gives Integer.MAX_VALUE.
        Vector removed = dicom.deleteItem(DDict.dRows);
        assertEquals(Integer.valueOf(2), removed.elementAt(0));
        assertEquals(-1, dicom.getSize(DDict.dRows));
        assertNull(dicom.get(DDict.dRows));
        assertEquals(Integer.MAX_VALUE, dicom.getI(DDict.dRows));
    }

    @Test
    void rejectsValuesThatDoNotFitTheElement() throws Exception
    {
        DicomObject dicom = new DicomObject();
        // The message begins with the element's tag in (gggg,eeee) form.
        DicomException wrongType = assertThrows(DicomException.class, () -> dicom.set(DDict.dRows, new Person("Doe")));
        assertTrue(wrongType.getMessage().startsWith("(0028,0010)"));
        // Month 13 and day 45 are refused, as is a non-number for an integer element.
        assertThrows(DicomException.class, () -> dicom.set(DDict.dStudyDate, "2020-13-45"));
        assertThrows(DicomException.class, () -> dicom.set(DDict.dRows, "many"));
        // Index 1 on an element with no values is refused; after all these failures Rows is still
        // absent.
        assertThrows(DicomException.class, () -> dicom.set(DDict.dRows, Integer.valueOf(1), 1));
        assertEquals(-1, dicom.getSize(DDict.dRows));

        // A null value creates the element with zero values, and getS on it gives null.
        dicom.set(DDict.dPatientID, null);
        assertEquals(0, dicom.getSize(DDict.dPatientID));
        assertNull(dicom.getS(DDict.dPatientID));
    }

    @ParameterizedTest
    @ValueSource(ints = { 8193, 8194, 8195 })
    void writesAndReadsBackAPart10File(int transferSyntax) throws Exception
    {
        DicomObject dicom = sample();
        DicomObject sequenceItem = new DicomObject();
        sequenceItem.set(DDict.dReferencedSOPInstanceUID, "1.2.3");
        // A nested DicomObject set as the value becomes a sequence item.
        dicom.set(DDict.dReferencedImageSequence, sequenceItem);
        dicom.setTransferSyntax(transferSyntax);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        dicom.write(out, true, transferSyntax, true);

        DicomObject read = new DicomObject();
        read.read(new ByteArrayInputStream(out.toByteArray()));
        // The meta information is built on write: the syntax UID matches the constant, the media
        // storage instance UID is copied from the SOP Instance UID, and implementation UID and
        // name are filled in.
        assertEquals(UID.getUIDEntry(transferSyntax).getValue(), read.getFileMetaInformation().getS(DDict.dTransferSyntaxUID));
        assertEquals("1.2.3.4.5", read.getFileMetaInformation().getS(DDict.dMediaStorageSOPInstanceUID));
        assertNotNull(read.getFileMetaInformation().getS(DDict.dImplementationClassUID));
        assertNotNull(read.getFileMetaInformation().getS(DDict.dImplementationVersionName));
        assertEquals("Doe^John", read.getS(DDict.dPatientName));
        assertEquals("20200101-20201231", read.getS(DDict.dStudyDate));
        assertEquals("PRIMARY", read.getS(DDict.dImageType, 1));
        assertEquals(-7, read.getI(DDict.dReferencePixelX0));
        // The Double comes back as an equal Double object.
        assertEquals(0.25, read.get(DDict.dPhysicalDeltaX));
        assertEquals("00280008", read.getS(DDict.dFrameIncrementPointer));
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, (byte[]) read.get(DDict.dPixelData));
        assertEquals("1.2.3", ((DicomObject) read.get(DDict.dReferencedImageSequence)).getS(DDict.dReferencedSOPInstanceUID));
    }

    @Test
    void writesWithTheSyntaxOfItsMetaInformation() throws Exception
    {
        DicomObject dicom = sample();
        // The two-argument write takes its transfer syntax from the meta information that
        // setTransferSyntax filled in.
        dicom.setTransferSyntax(8195);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        dicom.write(out, true);

        DicomObject read = new DicomObject();
        // Given the whole written stream, readAfterHeader still yields the data set values.
        read.readAfterHeader(new ByteArrayInputStream(out.toByteArray()), true);
        assertEquals("Doe^John", read.getS(DDict.dPatientName));
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, (byte[]) read.get(DDict.dPixelData));
    }

    @Test
    void readsABareDataSetAndStopsBeforePixelDataWhenPartial() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With no meta header the syntax is not in the stream, so the reads below must be told
        // 8194.
        sample().write(out, false, 8194, true);
        byte[] bytes = out.toByteArray();

        DicomObject whole = new DicomObject();
        whole.read(new ByteArrayInputStream(bytes), 8194, true);
        assertNull(whole.getFileMetaInformation());
        assertEquals("1.2.3.4.5", whole.getS(DDict.dSOPInstanceUID));

        DicomObject partial = new DicomObject();
        // With false the read stops before pixel data: PixelData is absent (-1) while the earlier
        // PatientName is present.
        partial.read(new ByteArrayInputStream(bytes), 8194, false);
        assertEquals("Doe^John", partial.getS(DDict.dPatientName));
        assertEquals(-1, partial.getSize(DDict.dPixelData));

        DicomObject implicit = new DicomObject();
        ByteArrayOutputStream implicitOut = new ByteArrayOutputStream();
        sample().write(implicitOut, false, 8193, false);
        // A bare stream with no preamble is still read by the one-argument read; hasDicmPreamble
        // reports false on it.
        implicit.read(new ByteArrayInputStream(implicitOut.toByteArray()));
        assertFalse(implicit.hasDicmPreamble(new ByteArrayInputStream(implicitOut.toByteArray())));
        assertEquals("Doe^John", implicit.getS(DDict.dPatientName));
    }

    @Test
    void readAtContinuesAfterTheHeader() throws Exception
    {
        DicomObject dicom = sample();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        dicom.write(out, true, 8194, true);
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());

        assertTrue(dicom.hasDicmPreamble(new ByteArrayInputStream(out.toByteArray())));
        DicomObject read = new DicomObject();
        // readHeader returns the offset where the data set begins, which must equal the computed
        // offset of group 0008's first element; readAt then continues on the same stream from
        // there.
        long offset = read.readHeader(in);
        assertEquals(dicom.calculateOffset(0x0008, 0x0000, 8194, false, true), offset);
        read.readAt(offset, in, true);
        assertEquals("1.2.3.4.5", read.getS(DDict.dSOPInstanceUID));
    }

    @Test
    void notDicomGivesTheReadersException() throws Exception
    {
        byte[] junk = new byte[200];
        // The 'X' sits where the four preamble letters would start at byte 128, so the header
        // check fails.
        junk[128] = 'X';
        assertThrows(DicomException.class, () -> new DicomObject().readHeader(new ByteArrayInputStream(junk)));

        DicomObject missingSop = new DicomObject();
        // Writing with meta information needs the SOP UIDs, so an empty object is refused.
        assertThrows(DicomException.class, () -> missingSop.write(new ByteArrayOutputStream(), true));
    }

    @Test
    void offsetsCountThePrecedingElements() throws Exception
    {
        DicomObject dicom = new DicomObject();
        dicom.set(DDict.dSOPClassUID, "1.2");
        dicom.set(DDict.dSOPInstanceUID, "1.2.3");
        dicom.set(DDict.dPatientName, "A^B");

        // group length 12, SOP class 8 + 4, SOP instance 8 + 6: patient group starts at 38
        assertEquals(38, dicom.calculateOffset(0x0010, 0x0000, 8194, true, true));
        // SOP Class UID sits right after the 12-byte group length element, so its offset is 12.
        assertEquals(12, dicom.calculateOffset(0x0008, 0x0016, 8193, true, false));
        // An element that is not present gives -1.
        assertEquals(-1, dicom.calculateOffset(0x0010, 0x0020, 8194, true, true));

        DicomObject item = new DicomObject();
        item.set(DDict.dReferencedSOPInstanceUID, "1.2.3");
        dicom.set(DDict.dReferencedImageSequence, item);
        // The same item twice gives a two-item sequence.
        dicom.append(DDict.dReferencedImageSequence, item);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        dicom.write(out, false, 8194, true);
        DicomObject read = new DicomObject();
        read.read(new ByteArrayInputStream(out.toByteArray()), 8194, true);
        long sequence = dicom.calculateOffset(0x0008, 0x1140, 8194, true, true);
        // The first item begins 12 bytes into the sequence element, after its tag, VR, reserved
        // bytes and length.
        assertEquals(sequence + 12, read.getOffset(DDict.dReferencedImageSequence, 0));
        // The second item adds 8 + 14 + 8: the first item's 8-byte header, its 14-byte element (8
        // of header plus "1.2.3" padded to 6), and 8 more bytes before the next item.
        assertEquals(sequence + 12 + 8 + 14 + 8, read.getOffset(DDict.dReferencedImageSequence, 1));
        // A missing item index and a non-sequence element both give 0.
        assertEquals(0, read.getOffset(DDict.dReferencedImageSequence, 2));
        assertEquals(0, read.getOffset(DDict.dPatientName, 0));
    }

    @Test
    void dumpsEveryElementWithItsName() throws Exception
    {
        DicomObject dicom = sample();
        dicom.setTransferSyntax(8194);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // Each line is "(gggg,eeee) VR Name [value]", with bytes shown as hex pairs. Meta elements
        // are left out unless the second argument is true, which puts them first.
        dicom.dumpVRs(plain);
        String text = plain.toString("ISO-8859-1");
        assertTrue(text.contains("(0010,0010) PN PatientName [Doe^John]"), text);
        assertTrue(text.contains("(7FE0,0010) OW PixelData [01 02 03 04]"), text);
        assertFalse(text.contains("TransferSyntaxUID"));

        ByteArrayOutputStream withMeta = new ByteArrayOutputStream();
        dicom.dumpVRs(withMeta, true);
        assertTrue(withMeta.toString("ISO-8859-1").startsWith("(0002,0001) OB FileMetaInformationVersion [00 01]"));
        // toString uses the same format and joins several values with a backslash.
        assertTrue(dicom.toString().contains("(0008,0008) CS ImageType [ORIGINAL\\PRIMARY]"));
    }
}
