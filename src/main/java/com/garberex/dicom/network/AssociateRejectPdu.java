/*
 * Reads and writes an associate reject PDU: type 3, a reserved byte and a 4-byte length, followed
 * by a reserved byte and the one-byte result, source and reason codes. getReject wraps those three
 * codes in a Reject.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

public class AssociateRejectPdu {
	private int pduType = 3;
	private int pduLength;
	private int result;
	private int source;
	private int reason;

	public AssociateRejectPdu() {
	}

	public AssociateRejectPdu(int result, int source, int reason) {
		this.result = result;
		this.source = source;
		this.reason = reason;
	}

	public Reject getReject() {
		return new Reject(this.result, this.source, this.reason);
	}

	public void read(InputStream stream) throws IOException,
				IllegalValueException {
		PushbackInputStream pushbackStream = new PushbackInputStream(
					stream);
		DataInputStream dataStream = new DataInputStream(
					pushbackStream);
		int type = dataStream.read();
		if (type != this.pduType)
			throw new IllegalValueException(
						"PDU-type field of Associate Reject PDU not "
									+ this.pduType);
		dataStream.read();
		// The body is read as four fixed bytes whatever length the header gives.
		this.pduLength = dataStream.readInt();
		dataStream.read();
		this.result = stream.read();
		this.source = stream.read();
		this.reason = stream.read();
	}

	public void write(OutputStream stream) throws IOException {
		DataOutputStream dataStream = new DataOutputStream(
					stream);
		stream.write(this.pduType);
		stream.write(0);
		// Length 4 covers the reserved byte and the three one-byte codes; OutputStream.write keeps
		// only the low 8 bits of each code.
		dataStream.writeInt(4);
		stream.write(0);
		stream.write(this.result);
		stream.write(this.source);
		stream.write(this.reason);
		stream.flush();
	}
}
