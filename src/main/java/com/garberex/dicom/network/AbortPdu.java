/*
 * Reads and writes the fixed ten-byte abort PDU: type 0x07, a reserved byte, a four-byte
 * big-endian length, two reserved bytes, then source and reason. getAbort turns the parsed values
 * into an Abort.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

/**
 * Abort Pdu parser.
 */

public class AbortPdu
{
    private int pduType = 0x07;
    private int length;

    private int source;
    private int reason;


    /**
     * Creates a new AbortPdu object
     */
    public AbortPdu()
    {
    }

    /**
     * Creates a new AbortPdu object
     */
    public AbortPdu(int source, int reason)
    {
	this.source = source;
	this.reason = reason;
    }

    /**
     * Returns this AbortPdu as Abort object
     * 
     */
    public Abort getAbort()
    {
	return new Abort(source, reason);
    }

    /**
     * Parses the	InputStream, parses it and
     * constructs this AbortPdu.
     * 
     */
    public void read(InputStream in) throws IOException, IllegalValueException
    {

	// The pushback stream never has bytes unread into it, so reads made directly on in stay in
	// order with those made through datain. At end of stream, in.read returns -1, which is stored
	// as the source or reason.
	PushbackInputStream pin = new PushbackInputStream(in);
	DataInputStream datain = new DataInputStream(pin);

	// reading pdu:
	if (datain.read() != pduType)
	    throw new IllegalValueException("PDU-type field of Abort PDU not " + pduType);

	in.read(); // not used
	// Stored but not checked against the four bytes that follow.
	length = datain.readInt();
	in.read(); // not used
	in.read(); // not used
	source = in.read();
	reason = in.read();
    }

    /**
     * Writes this AbortPdu to the OutputStream.
     * 
     */
    public void write(OutputStream out) throws IOException
    {
	DataOutputStream dataout = new DataOutputStream(out);
	out.write(pduType);
	out.write(0); // reserved
	// Always 4, counting the two reserved bytes plus source and reason. OutputStream.write keeps
	// only the low byte of source and reason.
	dataout.writeInt(4);
	out.write(0);
	out.write(0); // reserved
	out.write(source);
	out.write(reason);
    }
}
