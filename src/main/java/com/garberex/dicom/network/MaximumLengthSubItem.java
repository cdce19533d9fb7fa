/*
 * The maximum length sub item (0x51): type, a reserved byte, length 4 and the largest P-DATA PDU
 * length the sender receives, as a four-byte number.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MaximumLengthSubItem extends SubItem {

  private int itemType = 0x51;
  private int maxPduSize;

  public MaximumLengthSubItem() {
  }

  public MaximumLengthSubItem(int maxPduSize) {
    this.maxPduSize = maxPduSize;
  }

  public int getMaxPduSize() {
    return maxPduSize;
  }

  public int getLength() {
    return 8;
  }

  public void write(DataOutputStream outStream) throws IOException {
    writeHeader(outStream, itemType, 4);
    outStream.writeInt(maxPduSize);
  }

  public int read(DataInputStream inStream) throws IOException, IllegalValueException {
    int length = readHeader(inStream, itemType);
    maxPduSize = inStream.readInt();
    inStream.skipBytes(length - 4);
    return 4 + length;
  }
}
