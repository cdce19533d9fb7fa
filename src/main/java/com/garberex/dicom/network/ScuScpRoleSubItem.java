/*
 * Holds one SCU/SCP role selection sub item, an abstract syntax UID with an SCU role byte and an
 * SCP role byte, and converts it to and from bytes. write emits the type, a reserved zero, a
 * two-byte item length, a two-byte UID length, the UID text and both role bytes. read parses the
 * same layout and returns the bytes it consumed, which UserInfoItem subtracts from its remaining
 * count.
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
 *  Class for storing / interpreting the received ScuScpRoleSubItem.
 */
public class ScuScpRoleSubItem extends SubItem {

  private int itemType = 0x54;
  private UIDEntry abstractSyntax;
  private int scuRole;
  private int scpRole;

  public ScuScpRoleSubItem(UIDEntry abstractSyntax, int scuRole, int scpRole) {
    this.abstractSyntax = abstractSyntax;
    this.scuRole = scuRole;
    this.scpRole = scpRole;
  }

  public ScuScpRoleSubItem() {
  }

  /**
  *    Return the length of this item: the fixed fields plus (if available)
  * the length of the abstract syntax uid.
  */
  public int getLength() {
    // Eight fixed bytes: type, reserved, item length (2), UID length (2) and the two role bytes; a
    // 10-character UID gives 18.
    int length = 8;
    if (abstractSyntax != null)
      length += abstractSyntax.getValue().length();      // the abstractsyntax length
    return length;
  }

  public UIDEntry getAbstractSyntax () {
    return abstractSyntax;
  }

  public int getScuRole() {
    return scuRole;
  }


  public int getScpRole() {
    return scpRole;
  }

  /* WRITE METHOD */
  public void write(DataOutputStream outStream) throws IOException {
    outStream.write(itemType);
    outStream.write(0x00);
    // The item length leaves out the first four bytes, so a 10-character UID writes 14 here; write
    // needs abstractSyntax set, which the no-argument constructor leaves null until read fills it.
    outStream.writeChar(abstractSyntax.getValue().length()+4);
    outStream.writeChar(abstractSyntax.getValue().length());
    outStream.write(abstractSyntax.getValue().getBytes());
    outStream.write(scuRole);
    outStream.write(scpRole);
  }

  /* READ METHOD */
  public int read(DataInputStream inStream) throws IOException, IllegalValueException {
    int i = inStream.read();
    if (i != itemType)
      throw new IllegalValueException(
       "itemtype field of received ScuScpRoleSubItem  not " + itemType);
    inStream.read();
    // The item length is read and dropped; the UID length that follows decides how much is parsed.
    inStream.readChar();
    int abstractSyntaxLength = inStream.readChar();
    byte abstractSyntaxByte[] = new byte[abstractSyntaxLength];
    inStream.readFully(abstractSyntaxByte);
    byte[] trimmed = StringTool.trimZeros(abstractSyntaxByte);
    String abstractSyntax = new String(trimmed);
    try {
      this.abstractSyntax = UID.getUIDEntry(abstractSyntax);
    }
    catch (UnknownUIDException e) {
      // An unrecognised UID is kept as its received text instead of failing the read.
      this.abstractSyntax = new UIDEntry(0x0000, abstractSyntax, "unknown uid", "??", 1);
    }
    scuRole = inStream.read();
    scpRole = inStream.read();
    // Six header bytes, the UID bytes as received and the two role bytes.
    return 6 + abstractSyntaxLength + 2;
  }
}
