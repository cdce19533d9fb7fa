/*
 * Works out where a Data Element of a DicomObject starts in the stream that writing it gives: the
 * sizes of the elements enumerated before it in the same encoding are added up.
 */
package com.garberex.dicom;

import java.util.Enumeration;

public class Offsets
{
    private DicomObject dicomObject;

    public Offsets(DicomObject dicomObject)
    {
        this.dicomObject = dicomObject;
    }

    /**
     * @param endianType the transfer syntax the data set is written in
     * @param floating true counts from the start of the data set; false from the start of the
     *        file, past preamble, DICM and the file meta information when the object has one
     * @param VRIsExplicit whether the VRs are written explicitly
     * @param allGroupsExceptPixel whether group lengths are written, as in writeVRs
     * @return the offset of the element's tag, or -1 when the object does not hold it
     */
    public long calculateOffset(int group, int element, int endianType, boolean floating,
            boolean VRIsExplicit, boolean allGroupsExceptPixel)
    {
        long offset = 0;
        if (!floating && dicomObject.fileMetaInformation != null)
            offset = 132 + sizeOf(dicomObject.fileMetaInformation.enumerateVRs(true, UID.ExplicitVRLittleEndian, true),
                true, UID.ExplicitVRLittleEndian, -1, -1);
        long size = sizeOf(dicomObject.enumerateVRs(allGroupsExceptPixel, endianType, VRIsExplicit), VRIsExplicit, endianType, group, element);
        return size < 0 ? -1 : offset + size;
    }

    /** The size of the enumerated VRs up to the given tag; -1 if a tag was given and not found. */
    private static long sizeOf(Enumeration vrs, boolean explicitVR, int transferSyntax, int group, int element)
    {
        long size = 0;
        while (vrs.hasMoreElements())
        {
            VR vr = (VR) vrs.nextElement();
            if (vr.group == group && vr.element == element)
                return size;
            size += vr.getSize(explicitVR, transferSyntax);
        }
        return group == -1 ? size : -1;
    }
}
