/*
 * Encodes and decodes one transfer syntax item: a type byte, a reserved zero, a two-byte length
 * and the UID text. read checks the type byte, resolves the UID through UID.getUIDEntry, keeps an
 * unrecognised UID as an entry built from its text, and returns the bytes consumed so the caller
 * can track how far it has read.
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
 *   Class for dealing with the Transfer Syntax structure.
 */
public class TransferSyntaxItem {

  private byte itemType = 0x40;
  private UIDEntry transferSyntax;

  public TransferSyntaxItem() {
  }

  public TransferSyntaxItem(UIDEntry transferSyntax) {
    this.transferSyntax = transferSyntax;
  }

  public UIDEntry getTransferSyntax() {
    return transferSyntax;
  }

  /**
   *    The length of the complete Transfer Syntax Item is 4 + (uid length).
   */
  public int getLength() {
    // A 10-character UID gives 14; transferSyntax must be set, as the no-argument constructor
    // leaves it null until read runs.
    return 4 + transferSyntax.getValue().length();
  }

  /* WRITE METHOD */
  /**
   *    Write the Transfer Syntax Item as a byte array to 'outStream'.
   */
  public void write(DataOutputStream outStream) throws IOException {
    outStream.write(itemType);
    outStream.write(0x00);
    // The length field counts only the UID bytes that follow it.
    outStream.writeChar(transferSyntax.getValue().length());
    outStream.write(transferSyntax.getValue().getBytes());
  }

  /* READ METHOD */
  /**
   *    Read the Transfer Syntax Item from 'inStream' and store the retrieved
   * data in this Transfer Syntax Item. Finally return the length of this
   * complete Transfer Syntax Item.
   */
  public int read(DataInputStream inStream) throws IOException, IllegalValueException {
    int i = inStream.read();
    if (i != 0x40)
      throw new IllegalValueException(
        "itemtype field of received Transfer Syntax Item not " + itemType);
    inStream.skip(1L);
    int transferSyntaxLength = inStream.readChar();
    byte[] transferSyntaxByteArray = new byte[transferSyntaxLength];
    inStream.readFully(transferSyntaxByteArray);

    byte[] trimmed = StringTool.trimZeros(transferSyntaxByteArray);
    String transferSyntax = new String(trimmed);
    try {
    	this.transferSyntax = UID.getUIDEntry(transferSyntax);
    }  catch (UnknownUIDException e) {
       this.transferSyntax = new UIDEntry(0x0000, transferSyntax, "unknown uid", "??", 3);
    }
    // Uses the raw length field, so any bytes that trimZeros drops still count toward the total
    // consumed.
    return 4 + transferSyntaxLength;
  }
}
