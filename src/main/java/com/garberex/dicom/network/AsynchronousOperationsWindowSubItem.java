/*
 * The asynchronous operations window sub item (0x53): type, a reserved byte, length 4, then the
 * maximum numbers of operations invoked and performed, two bytes each.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AsynchronousOperationsWindowSubItem extends SubItem {

  /**
   * The item type that readHeader checks and writeHeader writes.
   */
  private int itemType = 0x53;
  /**
   * Both maxima default to 1 until set or read.
   */
  private int maxOperationsInvoked = 1;
  private int maxOperationsPerformed = 1;

  public int getMaxOperationsInvoked() {
    return maxOperationsInvoked;
  }

  public void setMaxOperationsInvoked(int maxOperationsInvoked) {
    this.maxOperationsInvoked = maxOperationsInvoked;
  }

  public int getMaxOperationsPerformed() {
    return maxOperationsPerformed;
  }

  public void setMaxOperationsPerformed(int maxOperationsPerformed) {
    this.maxOperationsPerformed = maxOperationsPerformed;
  }

  /**
   * The whole item size: 4 header bytes plus the 4 body bytes.
   */
  public int getLength() {
    return 8;
  }

  public void write(DataOutputStream outStream) throws IOException {
    writeHeader(outStream, itemType, 4);
    // writeChar writes two bytes, high byte first, so only the low 16 bits of each count are sent.
    outStream.writeChar(maxOperationsInvoked);
    outStream.writeChar(maxOperationsPerformed);
  }

  public int read(DataInputStream inStream) throws IOException, IllegalValueException {
    int length = readHeader(inStream, itemType);
    // readChar returns the two bytes as an unsigned value from 0 to 65535.
    maxOperationsInvoked = inStream.readChar();
    maxOperationsPerformed = inStream.readChar();
    // Skips any body bytes beyond the four known ones when the announced length is larger.
    inStream.skipBytes(length - 4);
    // Returns the bytes consumed, header included; this is 8 for a four-byte body.
    return 4 + length;
  }
}
