/*
 * Splits a byte stream into DICOM P-DATA-TF PDUs, each carrying one presentation data value for
 * one presentation context. Writes collect bytes in a buffer sized so that a full fragment's PDU
 * length field equals the maximum PDU length. A full buffer is sent as a non-final fragment only
 * when more data arrives, and close sends whatever remains with the last-fragment bit set. Headers
 * go through a DataOutputStream layered on the same BufferedOutputStream that takes the payload,
 * so header and payload bytes stay in order.
 */
package com.garberex.dicom.network;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PduOutputStream extends FilterOutputStream
{
    private int maxPduLength;
    private DataOutputStream dataOutput;
    private BufferedOutputStream bufferedOutput;
    /**
     * Payload of the fragment being built; bytes 0 to bufferPosition-1 are pending and not yet
     * sent.
     */
    private byte[] buffer;
    private int bufferPosition;
    private byte messageControlHeader;
    private int presentationContextId;

    public PduOutputStream(OutputStream outputStream, int maxPduLength, int presentationContextId, byte messageControlHeader)
    {
        super(outputStream);
        // Header writes and payload writes share this one buffered stream, and DataOutputStream
        // adds no buffering of its own, so each PDU header precedes its payload on the wire.
        this.bufferedOutput = new BufferedOutputStream(outputStream);
        this.dataOutput = new DataOutputStream(this.bufferedOutput);
        
        // A zero argument means no limit was given, and 100000 is then used to size the buffer.
        if (maxPduLength == 0)
        {
            maxPduLength = 100000;
        }
        else 
        {
            this.maxPduLength = maxPduLength;
        }
        
        this.messageControlHeader = messageControlHeader;
        this.presentationContextId = presentationContextId;
        // Six bytes of each PDU go to the PDV item length (4), the context ID and the control
        // header. A limit of 16384 therefore gives a 16378-byte buffer, and a full fragment
        // carries a PDU length of exactly 16384.
        this.buffer = new byte[maxPduLength - 6];
    }

    @Override
    public synchronized void write(int value) throws IOException
    {
        // A full buffer is sent only when another byte arrives, so the last buffered bytes are
        // left for close to mark as final.
        if (bufferPosition >= buffer.length)
        {
            writeFragment();
        }
        buffer[bufferPosition++] = (byte)value;
    }

    @Override
    public synchronized void write(byte[] value) throws IOException
    {
        write(value, 0, value.length);
    }

    @Override
    public synchronized void write(byte[] value, int offset, int length) throws IOException
    {
        if (bufferPosition >= buffer.length)
        {
            writeFragment();
        }
        // Data that does not fit is sent in chunks. With a 10-byte buffer holding 7 bytes and a
        // 25-byte write, 3 bytes fill and send the buffer, 22 remain, two full 10-byte fragments
        // go out, and the last 2 bytes stay buffered.
        if (length > buffer.length - bufferPosition)
        {
            System.arraycopy(value,offset, buffer, bufferPosition, buffer.length - bufferPosition);
            offset += buffer.length - bufferPosition;
            length -= (buffer.length - bufferPosition);
            bufferPosition += (buffer.length - bufferPosition);
            writeFragment();

            // When the remaining length is an exact multiple of the buffer size, the buffer ends
            // empty, and close then sends a final fragment with no payload.
            for (int i = 0, nFullNPDUs = length / buffer.length; i < nFullNPDUs; i++)
            {
                System.arraycopy(value, offset, this.buffer, 0, buffer.length);
                offset += buffer.length;
                length -= buffer.length;
                bufferPosition += buffer.length;
                writeFragment();
            }

            if (length > 0)
            {
                System.arraycopy(value, offset, buffer, 0, length);
                bufferPosition += length;
            }
        }
        else
        {
            System.arraycopy(value, offset, buffer, bufferPosition, length);
            bufferPosition += length;
        }
    }

    /**
     * Emits one PDU: type 0x04, a reserved byte and the PDU length (payload plus 6), then a PDV
     * item whose length counts the context ID, the control header and the payload (payload plus
     * 2). The stream is flushed and the buffer reset.
     */
    private void writeFragment() throws IOException
    {
        dataOutput.writeByte(0x04);
        dataOutput.writeByte(0x00);
        dataOutput.writeInt(bufferPosition + 6);
        dataOutput.writeInt(bufferPosition + 2);
        dataOutput.writeByte(presentationContextId);
        dataOutput.writeByte(messageControlHeader);
        
        bufferedOutput.write(buffer, 0, bufferPosition);
        bufferedOutput.flush();
        bufferPosition = 0;
    }

    @Override
    public void close() throws IOException
    {
        if (bufferPosition > 0)
        {
            dataOutput.writeByte(0x04);
            dataOutput.writeByte(0x00);
            dataOutput.writeInt(bufferPosition + 6);
            dataOutput.writeInt(bufferPosition + 2);
            dataOutput.writeByte(presentationContextId);
            // Adding 0x02 sets the last-fragment bit of the control header; this requires that bit
            // to be clear in the header byte the caller supplied.
            dataOutput.writeByte(messageControlHeader + 0x02);
            
            bufferedOutput.write(buffer, 0, bufferPosition);
            bufferedOutput.flush();
        }
        else
        {
            // With nothing buffered, a final PDV with no payload is still sent (PDU length 6, item
            // length 2), so the receiver sees the message end.
            dataOutput.writeByte(0x04);
            dataOutput.writeByte(0x00);
            dataOutput.writeInt(6);
            dataOutput.writeInt(2);
            dataOutput.writeByte(presentationContextId);
            dataOutput.writeByte(messageControlHeader + 0x02);
            dataOutput.flush();
        }
    }
}
