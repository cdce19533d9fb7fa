/*
 * The shape shared by the user information sub items that carry one text: type, a reserved byte,
 * a two-byte length and the text.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;
import com.garberex.tool.StringTool;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

abstract class TextSubItem extends SubItem {

  private int itemType;
  protected String text;

  TextSubItem(int itemType, String text) {
    this.itemType = itemType;
    this.text = text;
  }

  public int getLength() {
    return 4 + text.length();
  }

  public void write(DataOutputStream outStream) throws IOException {
    writeHeader(outStream, itemType, text.length());
    outStream.write(text.getBytes());
  }

  public int read(DataInputStream inStream) throws IOException, IllegalValueException {
    int length = readHeader(inStream, itemType);
    byte[] bytes = new byte[length];
    inStream.readFully(bytes);
    text = new String(StringTool.trimZeros(bytes)).trim();
    return 4 + length;
  }
}
