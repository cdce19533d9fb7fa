/*
 * An SOP class UID with the application information negotiated for it.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.UIDEntry;

public class ExtendedNegotiation
{
    private UIDEntry abstractSyntax;
    private byte[] data;

    public UIDEntry getAbstractSyntax()
    {
        return abstractSyntax;
    }

    public void setAbstractSyntax(UIDEntry abstractSyntax)
    {
        this.abstractSyntax = abstractSyntax;
    }

    public byte[] getData()
    {
        return data;
    }

    public void setData(byte[] data)
    {
        this.data = data;
    }
}
