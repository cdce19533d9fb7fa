/*
 * The SOP class extended negotiation sub item (0x56): type, a reserved byte, the item length, the
 * length of the SOP class UID, the UID and the application information filling the rest.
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

public class ExtendedNegotiationSubItem extends SubItem {

  private int itemType = 0x56;
  private UIDEntry uidEntry;
  /**
   * The bytes after the UID up to the end of the item, kept unparsed.
   */
  private byte[] applicationInfo;

  public ExtendedNegotiationSubItem() {
  }

  public ExtendedNegotiationSubItem(UIDEntry uidEntry, byte[] applicationInfo) {
    this.uidEntry = uidEntry;
    this.applicationInfo = applicationInfo;
  }

  public UIDEntry getUIDEntry() {
    return uidEntry;
  }

  public byte[] getApplicationInfo() {
    return applicationInfo;
  }

  /**
   * The size is 4 header bytes, 2 for the UID length, the UID and then the info; a 17-character
   * UID with 3 info bytes gives 26. Both fields must be set, as after the two-argument constructor
   * or read.
   */
  public int getLength() {
    return 6 + uidEntry.getValue().length() + applicationInfo.length;
  }

  public void write(DataOutputStream outStream) throws IOException {
    // The header length leaves out the 4 header bytes, so it is 22 in the example.
    writeHeader(outStream, itemType, getLength() - 4);
    // The UID length as two bytes, the field that read takes with readChar.
    outStream.writeChar(uidEntry.getValue().length());
    outStream.write(uidEntry.getValue().getBytes());
    outStream.write(applicationInfo);
  }

  public int read(DataInputStream inStream) throws IOException, IllegalValueException {
    int length = readHeader(inStream, itemType);
    int uidLength = inStream.readChar();
    byte[] uid = new byte[uidLength];
    inStream.readFully(uid);
    String uidString = new String(StringTool.trimZeros(uid));
    try {
      uidEntry = UID.getUIDEntry(uidString);
    } catch (UnknownUIDException e) {
      // An unrecognised UID still lets the item be read: it gets a new entry with constant 0, type
      // 1 and its own string.
      uidEntry = new UIDEntry(0, uidString, "unknown uid", "??", 1);
    }
    // The info fills the rest of the body: 22 - 2 - 17 = 3 bytes in the example.
    applicationInfo = new byte[length - 2 - uidLength];
    inStream.readFully(applicationInfo);
    // Returns the whole item size, which equals getLength after this read: 26 in the example.
    return 4 + length;
  }
}
