/*
 * Reads the parts of Data Elements in the encoding of a transfer syntax: byte order and explicit
 * or implicit VR follow the syntax set (big endian for ExplicitVRBigEndian, implicit VR for
 * ImplicitVRLittleEndian and the fallback 8192, all others explicit VR little endian). It counts
 * the bytes read, starting from the offset given, so getOffset tells the position in the whole
 * stream.
 */
package com.garberex.dicom;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MultiVRInputStream extends FilterInputStream
{
    private long offset;
    private int transferSyntax;

    public MultiVRInputStream(InputStream in)
    {
        this(in, 0);
    }

    public MultiVRInputStream(InputStream in, int offset)
    {
        super(in);
        this.offset = offset;
        setTransferSyntax(UID.ImplicitVRLittleEndian);
    }

    public void setTransferSyntax(int transferSyntax)
    {
        this.transferSyntax = transferSyntax;
    }

    public int getTransferSyntax()
    {
        return transferSyntax;
    }

    public boolean isExplicitVR()
    {
        return transferSyntax != UID.ImplicitVRLittleEndian && transferSyntax != 8192;
    }

    public boolean isBigEndian()
    {
        return transferSyntax == UID.ExplicitVRBigEndian;
    }

    public long getOffset()
    {
        return offset;
    }

    public int read() throws IOException
    {
        int b = in.read();
        if (b != -1)
            offset++;
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        int n = in.read(b, off, len);
        if (n > 0)
            offset += n;
        return n;
    }

    public long skip(long n) throws IOException
    {
        long skipped = in.skip(n);
        offset += skipped;
        return skipped;
    }

    public void readFully(byte[] b) throws IOException
    {
        int done = 0;
        while (done < b.length)
        {
            int n = read(b, done, b.length - done);
            if (n < 0)
                throw new EOFException("End of stream after " + offset + " bytes");
            done += n;
        }
    }

    private long readNumber(int size) throws IOException
    {
        byte[] b = new byte[size];
        readFully(b);
        long value = 0;
        for (int i = 0; i < size; i++)
        {
            int shift = isBigEndian() ? 8 * (size - 1 - i) : 8 * i;
            value |= (long) (b[i] & 0xff) << shift;
        }
        return value;
    }

    public int readUnsigned16() throws IOException
    {
        return (int) readNumber(2);
    }

    public long readUnsigned32() throws IOException
    {
        return readNumber(4);
    }
}
