/*
 * Models the presentation context item (type 0x20) of an association request: an ID, one abstract
 * syntax sub-item and a list of transfer syntax sub-items. write serializes it. read parses it and
 * returns the byte count consumed, so an enclosing parser can track how much is left. getLength
 * yields the same count when building a request.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class PresentationContextItem
{
    private byte itemType = 0x20;
    private int id;
    /**
     * Holds TransferSyntaxItem objects. It stays null after the no-argument constructor until read
     * fills it, so addTransferSyntaxItem needs the three-argument constructor or read first.
     */
    private Vector transferSyntaxes;
    private AbstractSyntaxItem abstractSyntax;

    public PresentationContextItem()
    {
    }

    public PresentationContextItem(int id, AbstractSyntaxItem abstractSyntax, Vector transferSyntaxes)
    {
        this.id = id;
        this.abstractSyntax = abstractSyntax;
        this.transferSyntaxes = transferSyntaxes;
    }

    public int getID()
    {
        return this.id;
    }

    /**
     * Adds the 4-byte item header (type, reserved byte, 2-byte length) to the content length.
     */
    public int getLength()
    {
        return 4 + getContentLength();
    }

    public AbstractSyntaxItem getAbstractSyntaxItem()
    {
        return this.abstractSyntax;
    }

    public Vector getTransferSyntaxes()
    {
        return this.transferSyntaxes;
    }

    public void addTransferSyntaxItem(TransferSyntaxItem transferSyntaxItem)
    {
        transferSyntaxes.addElement(transferSyntaxItem);
    }

    /**
     * Content is the ID byte plus three reserved bytes (4), plus every sub-item. For example, a
     * 22-byte abstract syntax sub-item and two 23-byte transfer syntax sub-items give 72.
     */
    private int getContentLength()
    {
        int contentLength = 4;
        contentLength += abstractSyntax.getLength();
        
        for (int i = 0; i < transferSyntaxes.size(); i++)
        {
            contentLength += ((TransferSyntaxItem)transferSyntaxes.elementAt(i)).getLength();
        }
        
        return contentLength;
    }

    public void write(DataOutputStream dataOutput) throws IOException
    {
        dataOutput.write(itemType);
        dataOutput.write(0);
        // writeChar emits the length as two big-endian bytes, so the content must stay below 65536
        // bytes.
        dataOutput.writeChar(getContentLength());
        dataOutput.write(id);
        dataOutput.write(0);
        dataOutput.write(0);
        dataOutput.write(0);
        
        abstractSyntax.write(dataOutput);
        
        for (int i = 0; i < transferSyntaxes.size(); i++)
        {
            ((TransferSyntaxItem)transferSyntaxes.elementAt(i)).write(dataOutput);
        }
    }

    public int read(DataInputStream dataInput) throws IOException, IllegalValueException
    {
        if (dataInput.read() != itemType)
        {
            throw new IllegalValueException("wrong item type of presentation context item");
        }
        dataInput.read(); // reserved
        
        // readChar reads the two-byte length as an unsigned value.
        int contentLength = dataInput.readChar();
        int length = contentLength;
        
        this.id = dataInput.read();
        
        dataInput.read(); // reserved
        dataInput.read(); // reserved
        dataInput.read(); // reserved
        contentLength = contentLength - 4;
        abstractSyntax = new AbstractSyntaxItem();
        // Subtracting the 4 bytes of ID and reserved fields, and then the abstract syntax
        // sub-item, leaves the bytes that belong to transfer syntax sub-items.
        int contentLengthRemaining = contentLength - abstractSyntax.read(dataInput);
        transferSyntaxes = new Vector();
        
        // Relies on each TransferSyntaxItem.read returning the bytes it consumed; sub-items are
        // read until the declared length is used up.
        while (contentLengthRemaining > 0)
        {
            TransferSyntaxItem transferSyntaxItem = new TransferSyntaxItem();
            int transferSyntaxItemLength = transferSyntaxItem.read(dataInput);
            transferSyntaxes.addElement(transferSyntaxItem);
            contentLengthRemaining -= transferSyntaxItemLength;
        }

        // Returns the whole item size with its header, e.g. 76 for a content length of 72.
        return length + 4;
    }
}
