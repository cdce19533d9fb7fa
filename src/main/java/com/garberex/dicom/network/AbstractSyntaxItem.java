/*
 * Encodes and decodes an abstract syntax sub-item: item type 0x30, a reserved byte, a two-byte
 * big-endian length, then the UID text. Reading resolves the text to a UIDEntry through UID and
 * falls back to a placeholder entry when the UID is unknown.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UID;
import com.garberex.dicom.UIDEntry;
import com.garberex.dicom.UnknownUIDException;
import com.garberex.tool.StringTool;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Abstract syntax.
 */

public class AbstractSyntaxItem
{
    private byte itemType = 0x30;
    private UIDEntry abstractSyntax;

    /**
     * Creates a new AbstractSyntax object
     */
    public AbstractSyntaxItem(UIDEntry abstractSyntax)
    {
	this.abstractSyntax = abstractSyntax;
    }

    public AbstractSyntaxItem()
    {
    }

    /**
     * Returns UID_Entry with abstract syntax information
     */
    public UIDEntry getAbstractSyntax()
    {
	return this.abstractSyntax;
    }

    public int getLength()
    {
	// Four header bytes plus the UID characters, so a 17-character UID gives 21.
	return this.abstractSyntax.getValue().length() + 4;
    }

    public void write(DataOutputStream out) throws IOException
    {
	out.write(itemType);
	out.write(0x00);
	// writeChar writes the length as two big-endian bytes.
	out.writeChar(abstractSyntax.getValue().length());
	out.write(abstractSyntax.getValue().getBytes());
    }

    /**
     * Reads the item type, length and abstract syntax UID and returns the
     * number of bytes read.
     * 
     */
    public int read(DataInputStream datain) throws IOException,
	    IllegalValueException
    {
	if (datain.read() != itemType)
	    throw new IllegalValueException("wrong itemtype of abstract syntax");
	datain.read(); // not used
	int nameLength = datain.readChar();
	byte[] uid = new byte[nameLength];
	datain.readFully(uid);
	uid = StringTool.trimZeros(uid);
	String uid_string = new String(uid);

	try
	{
	    this.abstractSyntax = UID.getUIDEntry(uid_string);
	}
	catch (UnknownUIDException e)
	{
	    // An unknown UID does not stop parsing; it gets constant 0 and an unknown description
	    // while keeping its text.
	    this.abstractSyntax = new UIDEntry(0, uid_string, "unknown uid", "??",
		    1);
	}

	// Uses the declared length rather than the trimmed UID, so the caller advances by exactly the
	// bytes consumed.
	return 4 + nameLength;
    }
}
