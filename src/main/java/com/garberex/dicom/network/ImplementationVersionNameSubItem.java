/*
 * The implementation version name sub item (0x55) of the user information.
 */
package com.garberex.dicom.network;

public class ImplementationVersionNameSubItem extends TextSubItem {

  public ImplementationVersionNameSubItem() {
    this(null);
  }

  public ImplementationVersionNameSubItem(String implementationVersionName) {
    super(0x55, implementationVersionName);
  }

  public String getImplementationVersionName() {
    return text;
  }
}
