/*
 * The implementation class UID sub item (0x52) of the user information.
 */
package com.garberex.dicom.network;

public class ImplementationClassUIDSubItem extends TextSubItem {

  public ImplementationClassUIDSubItem() {
    this(null);
  }

  public ImplementationClassUIDSubItem(String implementationClassUID) {
    super(0x52, implementationClassUID);
  }

  public String getImplementationClassUID() {
    return text;
  }
}
