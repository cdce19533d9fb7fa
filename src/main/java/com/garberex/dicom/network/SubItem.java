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

}
