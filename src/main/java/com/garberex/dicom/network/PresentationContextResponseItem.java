/*
 * Models the presentation context item (type 0x21) of an association reply: ID, result code and,
 * optionally, one transfer syntax sub-item. The three-argument constructor precomputes the content
 * length used by getLength and write. read fills every field from a stream and returns the bytes
 * consumed.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UIDEntry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PresentationContextResponseItem
{
    private byte itemType = 0x21;
    private int id;
    private int contentLength;
    private int result;
    /**
     * Created up front so read can fill it in place. The three-argument constructor may replace it
     * with null, and getTransferSyntax then cannot be used.
     */
    public TransferSyntaxItem transferSyntax = new TransferSyntaxItem();

    public PresentationContextResponseItem()
    {
    }

    public PresentationContextResponseItem(int id, int result, TransferSyntaxItem transferSyntax)
    {
        this.id = id;
        this.result = result;
        this.transferSyntax = transferSyntax;
        // Four bytes cover ID, reserved, result and reserved; a null transfer syntax adds nothing.
        contentLength = 4;
        
        if (transferSyntax != null)
        {
            contentLength += transferSyntax.getLength();
        }
    }

    public int getID()
    {
        return id;
    }

    public int getResult()
    {
        return result;
    }

    public UIDEntry getTransferSyntax()
    {
        return transferSyntax.getTransferSyntax();
    }

    public int getLength()
    {
        return 4 + contentLength;
    }

    public void write(DataOutputStream dataOutput) throws IOException, IllegalValueException
    {
        dataOutput.write(itemType);
        dataOutput.write(0);
        dataOutput.writeChar(contentLength);
        dataOutput.write(id);
        dataOutput.write(0);
        dataOutput.write(result);
        dataOutput.write(0);
        
        if (transferSyntax != null)
        {
            transferSyntax.write(dataOutput);
        }
    }

    public int read(DataInputStream dataInput) throws IllegalValueException, IOException
    {
        if (dataInput.read() != itemType)
        {
            throw new IllegalValueException("itemtype field of received Presentation Context Item  not " + itemType);
        }
        
        dataInput.skip(1); // reserved
        contentLength = dataInput.readChar();
        id = dataInput.read();
        dataInput.skip(1); // reserved
        result = dataInput.read();
        dataInput.skip(1); // reserved
        
        // Only an accepted context (result 0) has its transfer syntax sub-item parsed. Otherwise
        // the rest of the declared content is skipped, and transferSyntax keeps its earlier value.
        if (result == 0)
        {
            transferSyntax.read(dataInput);
        }
        else
        {
          dataInput.readFully(new byte[contentLength - 4]);
        }
        
        // Item size including its 4-byte header.
        return contentLength + 4;
    }
}
