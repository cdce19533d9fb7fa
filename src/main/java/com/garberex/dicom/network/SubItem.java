/*
 * Common contract for user information sub items: write emits the item, read parses it and returns
 * the bytes consumed, and getLength gives its encoded size.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UnknownUIDException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class SubItem {

  public abstract void write (DataOutputStream dataOut) throws IOException;
  public abstract int read (DataInputStream dataIn ) throws IOException, IllegalValueException, UnknownUIDException;
  public abstract int getLength();

  /** Writes the item type, a reserved zero byte and the item length. */
  protected static void writeHeader(DataOutputStream outStream, int itemType, int length) throws IOException {
    outStream.write(itemType);
    outStream.write(0x00);
    outStream.writeChar(length);
  }

  /** Checks the item type, skips the reserved byte and returns the item length. */
  protected int readHeader(DataInputStream inStream, int itemType) throws IOException, IllegalValueException {
    if (inStream.read() != itemType)
      throw new IllegalValueException("itemtype field of received " + getClass().getSimpleName() + " not " + itemType);
    inStream.read();
    return inStream.readChar();
  }

}
