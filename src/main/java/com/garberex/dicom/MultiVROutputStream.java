/*
 * Writes the parts of Data Elements in the encoding of a transfer syntax, the counterpart of
 * MultiVRInputStream. setTransferSyntax sets the byte order and, with it, explicit or implicit VR
 * (implicit for ImplicitVRLittleEndian alone), replacing what setExplicitVR set before.
 */
package com.garberex.dicom;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MultiVROutputStream extends FilterOutputStream
{
    private int transferSyntax = UID.ImplicitVRLittleEndian;
    private boolean explicitVR = false;

    public MultiVROutputStream(OutputStream out)
    {
        super(out);
    }

    public void setTransferSyntax(int transferSyntax)
    {
        this.transferSyntax = transferSyntax;
        this.explicitVR = transferSyntax != UID.ImplicitVRLittleEndian;
    }

    public int getTransferSyntax()
    {
        return transferSyntax;
    }

    public void setExplicitVR(boolean explicitVR)
    {
        this.explicitVR = explicitVR;
    }

    public boolean isExplicitVR()
    {
        return explicitVR;
    }

    public boolean isBigEndian()
    {
        return transferSyntax == UID.ExplicitVRBigEndian;
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        out.write(b, off, len);
    }

    private void writeNumber(long value, int size) throws IOException
    {
        for (int i = 0; i < size; i++)
        {
            int shift = isBigEndian() ? 8 * (size - 1 - i) : 8 * i;
            out.write((int) (value >> shift) & 0xff);
        }
    }

    public void writeUnsigned16(int value) throws IOException
    {
        writeNumber(value, 2);
    }

    public void writeUnsigned32(long value) throws IOException
    {
        writeNumber(value, 4);
    }
}
