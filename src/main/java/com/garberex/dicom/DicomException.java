/*
 * Checked exception for errors in DICOM objects and their encoding; the group/element and tag
 * forms put the Data Element concerned in front of the message.
 */
package com.garberex.dicom;

public class DicomException extends Exception
{
    public DicomException(String message)
    {
        super(message);
    }

    public DicomException(int group, int element, String message)
    {
        super("(" + DumpUtils.hex(group, 4) + "," + DumpUtils.hex(element, 4) + ") " + message);
    }

    public DicomException(int tag, String message)
    {
        this(DDict.getGroup(tag), DDict.getElement(tag), message);
    }
}
