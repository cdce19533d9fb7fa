/*
 * Holds the user information item as a list of sub items and converts it to and from bytes. read
 * peeks at each sub item's type byte, pushes it back, and lets the matching SubItem class parse
 * the whole sub item, subtracting the byte count it returns from the declared length until nothing
 * remains. Sub items with other types are skipped and not kept.
 * getLength sums the header and every stored sub item, and write uses it for
 * the length field before writing each stored sub item in order.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UnknownUIDException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.util.Vector;

/**
 *  A UserInfoItem consists of sub items:
 * <br> "Maximum Length Sub Item"
 * <br> "Implementation Class UID Sub Item"
 * <br> "Asynchronous Operations Window sub Item"
 * <br> "SCP/SCU Role Selection Sub-Item"
 * <br> "Implementation Version Name Sub Item"
 * <br> "Extended Negotiation Sub Item"
 * <br> Sub items of an unknown type are skipped while reading.
 */
public class UserInfoItem {

  private int itemType = 0x50;
  /**
   * Holds SubItem instances in the order they were added or read; read appends to it without
   * clearing it first.
   */
  private Vector subItems;

  public UserInfoItem() {
    subItems = new Vector();
  }

  public void addSubItem(SubItem subItem) {
    subItems.addElement(subItem);
  }

  public Vector getSubItems() {
  	return subItems;
  }

  /* Get length of this item, including the 4 header bytes (itemType,
   * reserved byte and length); skipped unknown sub items are not written and not counted.
   */
  public int getLength() {
    int length = 0;
    length += 4;
    for (int i=0; i < subItems.size(); i++) {
      length += ((SubItem)subItems.elementAt(i)).getLength();
    }
    return length;
  }

  /* WRITE METHOD */
  /**
    *    Write the UserInfoItem to outStream.
    */
  public void write(DataOutputStream outStream) throws IOException {
    outStream.write(itemType);
    outStream.write(0x00);
    int length = getLength();
    // The length field leaves out the four bytes of this item's own header.
    outStream.writeChar(length-4);
    for (int j=0; j < subItems.size(); j++) {
      ((SubItem)subItems.elementAt(j)).write(outStream);
    }
  }

  /* READ METHOD */
  /**
  *    Read all incoming information and store the information in the correct
  * sub items. Finally return the length of this complete UserInfo Item,
  * including the head (itemType field and length field) of the PDU.
  */
  public int read(PushbackInputStream inStream) throws IOException, IllegalValueException, UnknownUIDException {
    // DataInputStream adds no buffering of its own, so a byte pushed back into inStream is the
    // next one read through dis.
    DataInputStream dis = new DataInputStream(inStream);
    if (dis.read() != itemType)
      throw new IllegalValueException(
        "itemtype field of received User Info Item  not " + itemType);
    dis.read();
    // Declared length of all sub items together, not counting this item's four-byte header.
    int remainingLengthUserInfoSubItems = dis.readChar();
    int userInfoSubItemLength = remainingLengthUserInfoSubItems;
    // Each branch subtracts what its sub item consumed; the loop stops once the count reaches zero
    // or below.
    while (remainingLengthUserInfoSubItems > 0) {
      // 1. Look what the current type is starting here
      int currType = dis.read();
      // Pushing the type byte back lets each sub item's own read see and check its type byte.
      inStream.unread(currType);
      // 2.a. Creation of Max PDU Length SUB Item
      if (currType == 0x51) {
        MaximumLengthSubItem maximumLengthSubItem = new MaximumLengthSubItem();
        int lengthMaximumLengthSubItem = maximumLengthSubItem.read(dis);
        addSubItem(maximumLengthSubItem);
        remainingLengthUserInfoSubItems -= lengthMaximumLengthSubItem;
      }
      // 2.b. Creation of Implementation Class Uid SUB Item
      else if (currType == 0x52) {
        ImplementationClassUIDSubItem implementationClassUIDSubItem = new ImplementationClassUIDSubItem();
        int lengthImplementationClassUIDSubItem = implementationClassUIDSubItem.read(dis);
        addSubItem(implementationClassUIDSubItem);
        remainingLengthUserInfoSubItems -= lengthImplementationClassUIDSubItem;
      }
      // 2.c.  Creation of Asynchronous Operations Window Negotiation SUB Item
      else if (currType == 0x53) {
        AsynchronousOperationsWindowSubItem asynchronousOperationsWindowSubItem = new AsynchronousOperationsWindowSubItem();
        int lengthAsynchronousOperationsWindowSubItem = asynchronousOperationsWindowSubItem.read(dis);
        addSubItem(asynchronousOperationsWindowSubItem);
        remainingLengthUserInfoSubItems -= lengthAsynchronousOperationsWindowSubItem;
      }
      // 2.d. Creation of SCU/SCP Role Select Negotiation SUB Item
      else if (currType == 0x54) {
        ScuScpRoleSubItem scuScpRoleSubItem = new ScuScpRoleSubItem();
        int lengthScuScpRoleSubItem = scuScpRoleSubItem.read(dis);
        addSubItem(scuScpRoleSubItem);
        remainingLengthUserInfoSubItems -= lengthScuScpRoleSubItem;
      }
      // 2.e.  Creation of Implementation Version Name SUB Item
      else if (currType == 0x55) {
        ImplementationVersionNameSubItem implementationVersionNameSubItem = new ImplementationVersionNameSubItem();
        int lengthImplementationVersionNameSubItem = implementationVersionNameSubItem.read(dis);
        addSubItem(implementationVersionNameSubItem);
        remainingLengthUserInfoSubItems -= lengthImplementationVersionNameSubItem;
      }
      // 2.f.  Creation of Extended Negotiation SUB Item
      else if (currType == 0x56) {
        ExtendedNegotiationSubItem extendedNegotiationSubItem = new ExtendedNegotiationSubItem();
        int lengthExtendedNegotiationSubItem = extendedNegotiationSubItem.read(dis);
        addSubItem(extendedNegotiationSubItem);
        remainingLengthUserInfoSubItems -= lengthExtendedNegotiationSubItem;
      }
      // 2.g.  unknown/unimplemented item-type
      else { /* unknown item: skip it */
        // Skips the type and reserved bytes, reads the two-byte length and skips the content; an
        // unknown sub item with length 6 removes 10 from the remaining count.
        dis.read();
        dis.read();
        int unknownUserInfoSubItemLength = dis.readChar();
        dis.readFully(new byte[unknownUserInfoSubItemLength]);
        remainingLengthUserInfoSubItems = remainingLengthUserInfoSubItems - unknownUserInfoSubItemLength - 4;
      }
     
    }
    // Computed from the declared length, not from the sum of the parsed sub item sizes.
    return 4 + userInfoSubItemLength;
  }
}
