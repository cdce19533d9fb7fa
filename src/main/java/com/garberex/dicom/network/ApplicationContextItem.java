/*
 * Writes and checks the application context item of an association PDU: a type byte 16, a reserved
 * byte, a 2-byte big-endian length and the fixed context name, which read requires to match
 * exactly after StringTool.trimZeros.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;
import com.garberex.tool.StringTool;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ApplicationContextItem {
	private byte itemType = 16;
	private String applicationContextName = "1.2.840.10008.3.1.1.1";

	/**
	 * Four header bytes plus the name; the 21-character default name gives 25.
	 */
	public int getLength() {
		return this.applicationContextName.length() + 4;
	}

	public void write(DataOutputStream stream) throws IOException {
		stream.write(this.itemType);
		stream.write(0);
		stream.writeChar(this.applicationContextName.length());
		stream.write(this.applicationContextName.getBytes());
	}

	public int read(DataInputStream stream) throws IOException,
				IllegalValueException {
		if (stream.read() != this.itemType) {
			throw new IllegalValueException(
						"itemtype field of received Application Context Item  not "
									+ this.itemType);
		}
		stream.read();
		int length = stream.readChar();
		byte[] bytes = new byte[length];
		stream.readFully(bytes);
		String name = new String(StringTool.trimZeros(bytes));
		if (!this.applicationContextName.equals(name)) {
			throw new IllegalValueException(
						"received Application Context Name  not "
									+ this.applicationContextName);
		}
		// Reports the bytes consumed, header included, so the caller can subtract it from the
		// remaining PDU length.
		return 4 + length;
	}
}
