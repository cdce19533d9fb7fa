/*
 * Reads, writes and deletes data elements inside sequence items of one DicomObject, either one
 * level deep, seq[item], or two levels deep, seq[item][subSeq][subItem]. Before touching an item,
 * the code checks through the dictionary type code that the sequence tag it indexes is an SQ
 * element, then fetches the item and works on it as a DicomObject. Tag overloads split the tag
 * with DDict.getGroup and DDict.getElement and forward to the _ge forms, and keyless overloads use
 * key 0. Nested access reuses the single-level get and set, treating the nested item as value
 * subItem of element subSeq inside item (seq, item).
 */
package com.garberex.dicom.tools;

import com.garberex.dicom.DDict;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

import java.util.Vector;

/**
 * Helper class for getting, setting and deleting data elements in the items
 * of a sequence, or of a sequence nested in a sequence, of a DicomObject.
 * Each item of a sequence is a DicomObject; this class saves the calls for
 * getting that item from the original DicomObject, changing it and setting
 * it back.
 *
 * @see DicomObject 
 * @see DDict
 * @see DicomException
 */
public class Sequences {

  /**
   * Public and mutable: every call reads from and writes into whatever object the field holds at
   * that moment, so reassigning it redirects later calls.
   */
  public DicomObject dicomObject;


  /**
   * Class constructor.
   */
  public Sequences(DicomObject dicomObject) {
    this.dicomObject = dicomObject;
  }

  /* variant taking a tag instead of group and element
   */
  public int getSize(int seq, int item, int tag) throws DicomException {
    // Splits the tag and forwards; all the work happens in getSize_ge.
    return getSize_ge(seq, item, DDict.getGroup(tag), DDict.getElement(tag));
  }

  /**
   * Return the number of values of the data element (group, element) in
   * item <b>item</b> of sequence <b>seq</b>.
   *
   * @param seq sequence tag
   * @param item number of item
   * @param group data element group
   * @param element data element element
   * @exception DicomException if seq is not of type SQ.
   * @return -1 if the item does not exist, otherwise the size of the
   *         data element in the item.
   */
  public int getSize_ge(int seq, int item, int group, int element) throws DicomException {

    if (DDict.getTypeCode(seq) != DDict.tSQ) {
      // The type check consults only the dictionary entry for seq, not the contents of
      // dicomObject, so a wrong tag fails before any lookup.
      throw new DicomException(seq, "Data element not of type SQ");
    }

    // seqList gets the item of this sequence
    Object seqList = dicomObject.get(seq, item);

    // if the item does not exist return -1
    if (seqList == null) {
      // -1 tells a missing item apart from a size reported by an existing item; append_ge turns it
      // into key 0.
      return -1;
    }

    // seqValue is the specific sequence entry we are looking for
    DicomObject seqValue = (DicomObject) seqList;

    // The cast assumes every value stored under an SQ tag is a DicomObject; anything else throws
    // ClassCastException.
    return seqValue.getSize_ge(group, element);
  }

  /* variant taking a tag instead of group and element
   */
  public Vector deleteItem(int seq, int item, int tag) throws DicomException {
    // Tag form of deleting the whole element; see deleteItem_ge.
    return deleteItem_ge(seq, item, DDict.getGroup(tag), DDict.getElement(tag));
  }

  /**
   * Remove a data element from item.
   * @param seq sequence tag
   * @param item number of item
   * @param group data element group
   * @param element data element element
   * @exception DicomException if seq is not of type SQ.
   * @return null if the item does not exist, otherwise the result of
   *         deleting the data element from the item.
   */
  public Vector deleteItem_ge(int seq, int item, int group, int element) throws DicomException {

    if (DDict.getTypeCode(seq) != DDict.tSQ) {
      throw new DicomException(seq, "Data element not of type SQ");
    }

    // seqList gets the item of this sequence
    Object seqList = dicomObject.get(seq, item);

    // if the item does not exist return null
    if (seqList == null) {
      // A missing item stays missing; no empty item is created just to delete from it.
      return null;
    }

    // seqValue is the specific sequence entry we are looking for
    DicomObject seqValue = (DicomObject) seqList;

    // The deletion acts on the fetched item object itself; nothing is stored back into dicomObject
    // afterwards.
    return seqValue.deleteItem_ge(group, element);
  }

  /**
   * Remove the value at position key of a data element from item.
   * @param seq sequence tag
   * @param item number of item
   * @param tag data element tag
   * @param key position of the value
   * @exception DicomException if seq is not of type SQ.
   * @return null if the item does not exist, otherwise the deleted value.
   */
  // variant taking a tag instead of group and element
  public Object deleteItem(int seq, int item, int tag, int key) throws DicomException {
    // Tag form of the keyed delete, which targets one value rather than the whole element.
    return deleteItem_ge(seq, item, DDict.getGroup(tag), DDict.getElement(tag), key);
  }
  /**
   * Another actual method
   */
  public Object deleteItem_ge(int seq, int item, int group, int element, int key) throws DicomException {

    if (DDict.getTypeCode(seq) != DDict.tSQ) {
      throw new DicomException("Data element 'seq' not of type SQ");
    }

    // seqList gets the item of this sequence
    Object seqList = dicomObject.get(seq, item);

    // if the item does not exist return null
    if (seqList == null) {
      // As with the whole-element delete, a missing item yields null and is not created.
      return null;
    }

    // seqValue is the specific sequence entry we are looking for
    DicomObject seqValue = (DicomObject) seqList;

    // Removes the value at position key from the fetched item in place; the item itself is not set
    // again.
    return seqValue.deleteItem_ge(group, element, key);
  }

  /**
   * Set a data element in item, replacing its former values. If the item
   * does not exist, a new item is created.
   * @param seq sequence tag
   * @param item number of item
   * @param tag data element tag
   * @param tdata the new data
   * @exception DicomException if unable to set data, or mismatch:
   *           (data vs. corresponding dictionary entry)
   */
  // variant taking a tag instead of group and element
  public void set(int seq, int item, int tag, Object tdata) throws DicomException {
    // The replacing set: the keyed overload further down skips the delete step.
    set_ge(seq, item, DDict.getGroup(tag), DDict.getElement(tag), tdata);
  }

  /**
   * And its actual method.
   */
  public void set_ge(int seq, int item, int group, int element, Object tdata) throws DicomException {

    if (DDict.getTypeCode(seq) != DDict.tSQ) {
      // A non-SQ seq throws before any item is fetched or created.
      throw new DicomException(seq, "Data element not of type SQ");
    }

    // seqList gets the item of this sequence
    Object seqList = dicomObject.get(seq, item);

    // seqValue is the specific sequence entry we are looking for
    boolean newitem = false;
    DicomObject seqValue;
    if (seqList == null) {
      // The new item is filled first and stored last, so if seqValue.set_ge throws, dicomObject is
      // left without a half-built item.
      seqValue = new DicomObject();
      newitem = true;
    }
    else
      {
        // An existing item is changed in place and is not passed to dicomObject.set again.
        seqValue = (DicomObject) seqList;
        newitem = false;
      }

    // The delete clears the former values, so the write at key 0 starts the element afresh; an
    // element with three values ends up with tdata alone.
    seqValue.deleteItem_ge(group, element);
    seqValue.set_ge(group, element, tdata, 0);

    // Only a newly built item is stored, at position item of seq.
    if (newitem)
      dicomObject.set(seq, seqValue, item);

  }

  /**
   * Set the value at position key of a data element in item. If the
   * item does not exist, a new item is created.
   *
   * @param seq sequence tag
   * @param item number of item
   * @param tag data element tag
   * @param tdata the new data
   * @param key position of the value
   * @exception DicomException if unable to set data, or mismatch:
   *           (data vs. corresponding dictionary entry)
   */
  // variant taking a tag instead of group and element
  public void set(int seq, int item, int tag, Object tdata, int key) throws DicomException {
  	// Tag form of the keyed set; unlike the replacing set, no delete runs first.
  	set_ge(seq, item, DDict.getGroup(tag), DDict.getElement(tag), tdata, key);
  }

  /**
   * Ah, the actual method.
   */
  public void set_ge(int seq, int item, int group, int element, Object tdata, int key) throws DicomException {

    if (DDict.getTypeCode(seq) != DDict.tSQ) {
      // append_ge also ends here, after getSize_ge has already run the same check.
      throw new DicomException(seq, "Data element not of type SQ");
    }

    // seqList gets the item of this sequence
    Object seqList = dicomObject.get(seq, item);

    // seqValue is the specific sequence entry we are looking for
    boolean newitem = false;
    DicomObject seqValue;
    if (seqList == null) {
      // A missing item is created empty and stored only after the value is in it.
      seqValue = new DicomObject();
      newitem = true;
    }
    else
      {
        seqValue = (DicomObject) seqList;
        newitem = false;
      }

    // No delete precedes this write, which is the only difference from the replacing set_ge.
    seqValue.set_ge(group, element, tdata, key);
    if (newitem)
      dicomObject.set(seq, seqValue, item);
  }

  /**
   * Adds a value after the existing values of a data element in item.
   * If the item does not exist, a new item is created.
   * @param seq sequence tag
   * @param item number of item
   * @param tag data element tag
   * @param tdata the new data
   * @exception DicomException if unable to set data, or mismatch:
   *           (data vs. corresponding dictionary entry)
   */
  // variant taking a tag instead of group and element
  public void append(int seq, int item, int tag, Object tdata) throws DicomException {
    append_ge(seq, item, DDict.getGroup(tag), DDict.getElement(tag), tdata);
  }

  /**
   * Ah, the actual method.
   */
  public void append_ge(int seq, int item, int group, int element, Object tdata) throws DicomException {

    // The current value count is the first free position: an element holding 2 values gives key 2,
    // so tdata becomes the third value, at position 2.
    int key = getSize_ge(seq, item, group, element);
    // -1 means the item is missing; key 0 then makes tdata the first value of the item that set_ge
    // creates.
    if (key == -1)
      key = 0;
    set_ge(seq, item, group, element, tdata, key);
  }

  // The following methods get data
  
  /* variant taking a tag instead of group and element
   */
  public Object get(int seq, int item, int tag) throws DicomException {
  	// Key 0 asks for the first value of the element.
  	return get(seq, item, tag, 0);
  }

  /**
   * Ditto, with group and element (note the _ge).
   */
  public Object get_ge(int seq, int item, int group, int element) throws DicomException {
  	// Same default of key 0, for callers holding group and element separately.
  	return get_ge(seq, item, group, element, 0);
  }

  /**
   * Retrieves the value at position key of a data element in item
   * <b>item</b> of sequence <b>seq</b>.
   *
   * @param seq the sequence tag
   * @param item the item number
   * @param tag the data element tag
   * @param key position of the value
   * @exception DicomException if seq is not of type SQ.
   * @return null if the item does not exist, otherwise the value.
   */
  public Object get(int seq, int item, int tag, int key) throws DicomException {
  	// Tag form; each single-level get route, with or without a key, ends in get_ge below.
  	return get_ge(seq, item, DDict.getGroup(tag), DDict.getElement(tag), key);
  }

  /**
   * Ditto, with group and element (note the _ge).
   */
  public Object get_ge(int seq, int item, int group, int element, int key) throws DicomException {

    if (DDict.getTypeCode(seq) != DDict.tSQ) {
      // Checked before the lookup, so a non-SQ tag throws even when no item exists.
      throw new DicomException(seq, "Data element not of type SQ");
    }

    // seqList gets the item of this sequence
    Object seqList = dicomObject.get(seq, item);

    // if the item does not exist return null
    if (seqList == null) {
      // A missing item gives null rather than an exception, and reading never creates it.
      return null;
    }

    // seqValue is the specific sequence entry we are looking for
    DicomObject seqValue = (DicomObject) seqList;

    // Whatever the item returns for an absent element or position is passed through unchanged.
    return seqValue.get_ge(group, element, key);
  }

  /**
   * Returns the value of a data element in item as a String.
   * @param seq the sequence tag
   * @param item the item number
   * @param tag the data element tag
   * @exception DicomException if seq is not of type SQ.
   * @return null if the item does not exist, otherwise the value as String.
   */
  // variant taking a tag instead of group and element
  public String getS(int seq, int item, int tag) throws DicomException {
  	// String form of get with key 0.
  	return getS(seq, item, tag, 0);
  }

  /**
   * Ditto, with group and element (note the _ge).
   */
  public String getS_ge(int seq, int item, int group, int element) throws DicomException {
  	// Key 0 again: the first value as a String.
  	return getS_ge(seq, item, group, element, 0);
  }

  /**
   * Ditto a convenience function.
   */
  public String getS(int seq, int item, int tag, int key) throws DicomException {

    // Splits the tag and forwards to getS_ge.
    return getS_ge(seq, item, DDict.getGroup(tag), DDict.getElement(tag), key);
  }

  /**
   * Returns the value at position key of the data element (group, element)
   * in item <b>item</b> of sequence <b>seq</b> as a String.
   * @param seq the sequence tag
   * @param item the item number
   * @param group the data element group
   * @param element the data element element
   * @param key position of the value
   * @exception DicomException if seq is not of type SQ.
   * @return null if the item does not exist, otherwise the value as String.
   */
  public String getS_ge(int seq, int item, int group, int element, int key) throws DicomException {

    if (DDict.getTypeCode(seq) != DDict.tSQ) {
      throw new DicomException(seq, "Data element not of type SQ");
    }
    // seqList gets the item of this sequence
    Object seqList = dicomObject.get(seq, item);

    // if the item does not exist return null
    if (seqList == null) {
      // As in get_ge, a missing item gives null rather than an empty String.
      return null;
    }

    // seqValue is the specific sequence entry we are looking for
    DicomObject seqValue = (DicomObject) seqList;

    // The String conversion happens inside the item's own getS_ge; this class only locates the
    // item.
    return seqValue.getS_ge(group, element, key);
  }

  /**
   * Returns the value of a data element in item as an int.
   * @param seq the sequence tag
   * @param item the item number
   * @param tag the data element tag
   * @exception DicomException if seq is not of type SQ.
   * @return Integer.MAX_VALUE if the item does not exist, otherwise the
   *         value as int.
   */
  // variant taking a tag instead of group and element
  public int getI(int seq, int item, int tag) throws DicomException {
    // Int form of get with key 0.
    return getI(seq, item, tag, 0);
  }

  /**
   * Ditto, with group and element (note the _ge).
   */
  public int getI_ge(int seq, int item, int group, int element) throws DicomException {
    // The first value as an int, by group and element.
    return getI_ge(seq, item, group, element, 0);
  }

  /**
   * Ditto a convenience function.
   */
  public int getI(int seq, int item, int tag, int key) throws DicomException {

    // Splits the tag and forwards to getI_ge.
    return getI_ge(seq, item, DDict.getGroup(tag), DDict.getElement(tag), key);
  }

  /**
   * Returns the value at position key of the data element (group, element)
   * in item <b>item</b> of sequence <b>seq</b> as an int.
   * @param seq the sequence tag
   * @param item the item number
   * @param group the data element group
   * @param element the data element element
   * @param key position of the value
   * @exception DicomException if seq is not of type SQ.
   * @return Integer.MAX_VALUE if the item does not exist, otherwise the
   *         value as int.
   */
  public int getI_ge(int seq, int item, int group, int element, int key) throws DicomException {

    if (DDict.getTypeCode(seq) != DDict.tSQ) {
      throw new DicomException(seq, "Data element not of type SQ");
    }

    // seqList gets the item of this sequence
    Object seqList = dicomObject.get(seq, item);

    // if the item does not exist return Integer.MAX_VALUE
    if (seqList == null) {
      // Integer.MAX_VALUE stands in for null because an int cannot be null; a stored value equal
      // to Integer.MAX_VALUE reads the same, while getSize_ge returns -1 only for a missing item.
      return Integer.MAX_VALUE;
    }

    // seqValue is the specific sequence entry we are looking for
    DicomObject seqValue = (DicomObject) seqList;

    // The int conversion is done by the item's own getI_ge.
    return seqValue.getI_ge(group, element, key);
  }

  // The same methods for a sequence (subSeq, subItem) nested in item
  // (seq, item).

  /* variant taking a tag instead of group and element
   */
  public int getSize(int seq, int item, int subSeq, int subItem, int tag) throws DicomException {
    // Nested form: splits the tag of the element inside the nested item and forwards.
    return getSize_ge(seq, item, subSeq, subItem, DDict.getGroup(tag), DDict.getElement(tag));
  }

  /**
   * Return the number of values of the data element (group, element) in
   * the nested item seq[item][subSeq][subItem].
   *
   * @exception DicomException if subSeq is not of type SQ.
   * @return -1 if the nested item does not exist, otherwise the size of
   *         the data element.
   */
  public int getSize_ge(int seq, int item, int subSeq, int subItem, int group, int element) throws DicomException {

    // Only subSeq is checked here; seq is checked by get_ge when the call below fetches the nested
    // item.
    if (DDict.getTypeCode(subSeq) != DDict.tSQ) {
      throw new DicomException(subSeq, "Data element not of type SQ");
    }

    // get the nested item (subSeq, subItem) in item (seq, item)
    Object seqList = get(seq, item, subSeq, subItem);

    // if the nested item does not exist return -1
    if (seqList == null) {
      // The four-int get above resolves to get(seq, item, tag, key) with subSeq as the tag and
      // subItem as the key, so the nested item is value subItem of element subSeq in item (seq,
      // item); a missing outer item also gives null, so both levels map to -1.
      return -1;
    }

    DicomObject seqValue = (DicomObject) seqList;

    // The nested item is asked for the size just as a single-level item would be.
    return seqValue.getSize_ge(group, element);
  }

  /* variant taking a tag instead of group and element
   */
  public Vector deleteItem(int seq, int item, int subSeq, int subItem, int tag) throws DicomException {
    // Nested tag form of the whole-element delete.
    return deleteItem_ge(seq, item, subSeq, subItem, DDict.getGroup(tag), DDict.getElement(tag));
  }

  /**
   * Remove a data element from the nested item seq[item][subSeq][subItem].
   * @param seq sequence tag
   * @param item number of item
   * @param subSeq nested sequence tag
   * @param subItem number of nested item
   * @param group data element group
   * @param element data element element
   * @exception DicomException if subSeq is not of type SQ.
   * @return null if the nested item does not exist, otherwise the result of
   *         deleting the data element from the nested item.
   */
  public Vector deleteItem_ge(int seq, int item, int subSeq, int subItem, int group, int element) throws DicomException {

    if (DDict.getTypeCode(subSeq) != DDict.tSQ) {
      // Throws for a non-SQ subSeq even if neither item exists.
      throw new DicomException(subSeq, "Data element not of type SQ");
    }

    // get the nested item (subSeq, subItem) in item (seq, item)
    Object seqList = get(seq, item, subSeq, subItem);

    if (seqList == null) {
      // Null for a missing outer item and for a missing nested item alike; neither one is created.
      return null;
    }

    DicomObject seqValue = (DicomObject) seqList;

    // Deletes from the nested item object in place; neither the nested nor the outer item is
    // stored back.
    return seqValue.deleteItem_ge(group, element);
  }

  /* variant taking a tag instead of group and element
   */
  public Object deleteItem(int seq, int item, int subSeq, int subItem, int tag, int key) throws DicomException {
    // Nested tag form of the keyed delete.
    return deleteItem_ge(seq, item, subSeq, subItem, DDict.getGroup(tag), DDict.getElement(tag), key);
  }

  /**
   * Remove the value at position key of a data element from the nested
   * item seq[item][subSeq][subItem].
   * @param seq sequence tag
   * @param item number of item
   * @param subSeq nested sequence tag
   * @param subItem number of nested item
   * @param group data element group
   * @param element data element element
   * @param key position of the value
   * @exception DicomException if subSeq is not of type SQ.
   * @return null if the nested item does not exist, otherwise the deleted
   *         value.
   */
  public Object deleteItem_ge(int seq, int item, int subSeq, int subItem, int group, int element, int key) throws DicomException {

    if (DDict.getTypeCode(subSeq) != DDict.tSQ) {
      throw new DicomException(subSeq, "Data element not of type SQ");
    }

    // get the nested item (subSeq, subItem) in item (seq, item)
    Object seqList = get(seq, item, subSeq, subItem);

    // if the nested item does not exist return null
    if (seqList == null) {
      // Same null result as the whole-element nested delete when either level is absent.
      return null;
    }

    DicomObject seqValue = (DicomObject) seqList;

    // Removes the value at position key from the nested item in place.
    return seqValue.deleteItem_ge(group, element, key);
  }

  /* variant taking a tag instead of group and element
   */
  public void set(int seq, int item, int subSeq, int subItem, int tag, Object tdata) throws DicomException {
    // Nested tag form of the replacing set.
    set_ge(seq, item, subSeq, subItem, DDict.getGroup(tag), DDict.getElement(tag), tdata);
  }

  /**
   * Store data value for this data element, replacing its former values.
   * If the nested item seq[item][subSeq][subItem] does not exist, a new
   * one is created.
   *
   * @param seq sequence tag
   * @param item number of item
   * @param subSeq nested sequence tag
   * @param subItem number of nested item
   * @param group data element group
   * @param element data element element
   * @param tdata the new data
   * @exception DicomException if unable to set data, or mismatch:
   *           (data vs. corresponding dictionary entry)
   */
  public void set_ge(int seq, int item, int subSeq, int subItem, int group, int element, Object tdata) throws DicomException {

    if (DDict.getTypeCode(subSeq) != DDict.tSQ) {
      // A non-SQ subSeq throws before anything is created at either level.
      throw new DicomException(subSeq, "Data element not of type SQ");
    }

    // get the nested item (subSeq, subItem) in item (seq, item)
    Object seqList = get(seq, item, subSeq, subItem);

    // if the nested item does not exist, create a new one
    boolean newitem = false;
    DicomObject seqValue;
    if (seqList == null) {
      // The new nested item is filled before it is attached, so a failing set_ge leaves both
      // levels unchanged.
      seqValue = new DicomObject();
      newitem = true;
    }
    else
      {
        seqValue = (DicomObject) seqList;
        newitem = false;
      }

    // Same delete-then-write order as the single-level replacing set, for the same reason.
    seqValue.deleteItem_ge(group, element);
    seqValue.set_ge(group, element, tdata, 0);

    // Attaching goes through the keyed single-level set with subSeq as the tag and subItem as the
    // key, so seqValue becomes value subItem of element subSeq; that call also creates item (seq,
    // item) if it is missing.
    if (newitem)
      set(seq, item, subSeq, seqValue, subItem);

  }

  /**
   * Store data value for this data element at position key. If the nested
   * item seq[item][subSeq][subItem] does not exist, a new one is created.
   *
   * @param seq sequence tag
   * @param item number of item
   * @param subSeq nested sequence tag
   * @param subItem number of nested item
   * @param tag data element tag
   * @param tdata the new data
   * @param key position of the value
   * @exception DicomException if unable to set data, or mismatch:
   *           (data vs. corresponding dictionary entry)
   */
  public void set(int seq, int item, int subSeq, int subItem, int tag, Object tdata, int key) throws DicomException {
    // Nested tag form of the keyed set.
    set_ge(seq, item, subSeq, subItem, DDict.getGroup(tag), DDict.getElement(tag), tdata, key);
  }

  /**
   * Ditto the previous method.
   */
  public void set_ge(int seq, int item, int subSeq, int subItem, int group, int element, Object tdata, int key) throws DicomException {

    if (DDict.getTypeCode(subSeq) != DDict.tSQ) {
      throw new DicomException(subSeq, "Data element not of type SQ");
    }

    // get the nested item (subSeq, subItem) in item (seq, item)
    Object seqList = get(seq, item, subSeq, subItem);

    // if the nested item does not exist, create a new one
    boolean newitem = false;
    DicomObject seqValue;
    if (seqList == null) {
      seqValue = new DicomObject();
      newitem = true;
    }
    else
      {
        // An existing nested item is updated in place, without being set again.
        seqValue = (DicomObject) seqList;
        newitem = false;
      }

    // No delete first: only position key of the element is written.
    seqValue.set_ge(group, element, tdata, key);
    // Attaching a new nested item may also create the outer item, as in the replacing nested set.
    if (newitem)
      set(seq, item, subSeq, seqValue, subItem);
  }

  /**
   * Adds a value after the existing values of a data element in the nested
   * item seq[item][subSeq][subItem]. If the nested item does not exist, a
   * new one is created.
   * @param seq the sequence tag
   * @param item the item number for the sequence
   * @param subSeq the subsequence tag
   * @param subItem the subitem number for the subsequence
   * @param tag the data element to append
   * @param tdata the data to append
   */
  // variant taking a tag instead of group and element
  public void append(int seq, int item, int subSeq, int subItem, int tag, Object tdata) throws DicomException {
    // Nested tag form of append.
    append_ge(seq, item, subSeq, subItem, DDict.getGroup(tag), DDict.getElement(tag), tdata);
  }

  public void append_ge(int seq, int item, int subSeq, int subItem, int group, int element, Object tdata) throws DicomException {

    // The element's size in the nested item is its next free position; -1, for a missing outer or
    // nested item, becomes key 0 so tdata starts a new nested item.
    int key = getSize_ge(seq, item, subSeq, subItem, group, element);
    if (key == -1)
      key = 0;
    set_ge(seq, item, subSeq, subItem, group, element, tdata, key);
  }

  /* variant taking a tag instead of group and element
   */
  public Object get(int seq, int item, int subSeq, int subItem, int tag) throws DicomException {
    // Nested get with key 0, the first value.
    return get(seq, item, subSeq, subItem, tag, 0);
  }

  /**
   * Ditto, with group and element (note the _ge).
   */
  public Object get_ge(int seq, int item, int subSeq, int subItem, int group, int element) throws DicomException {
    // Group and element form of the nested get with key 0.
    return get_ge(seq, item, subSeq, subItem, group, element, 0);
  }

  /**
   * Retrieves the value at position key of a data element in the nested
   * item seq[item][subSeq][subItem].
   *
   * @param tag a data element tag.
   * @exception DicomException if subSeq is not of type SQ.
   * @return null if the nested item does not exist, otherwise the value.
   */
  public Object get(int seq, int item, int subSeq, int subItem, int tag, int key) throws DicomException {
    // Splits the tag; all nested get routes end in the seven-argument get_ge.
    return get_ge(seq, item, subSeq, subItem, DDict.getGroup(tag), DDict.getElement(tag), key);
  }

  /**
   * Ditto, with group and element (note the _ge).
   */
  public Object get_ge(int seq, int item, int subSeq, int subItem, int group, int element, int key) throws DicomException {

    if (DDict.getTypeCode(subSeq) != DDict.tSQ) {
      // Checks subSeq only; seq is checked one level down when the outer item is read.
      throw new DicomException(subSeq, "Data element not of type SQ");
    }

    // get the nested item (subSeq, subItem) in item (seq, item)
    Object seqList = get(seq, item, subSeq, subItem);

    // if the nested item does not exist return null
    if (seqList == null) {
      // Null when the outer item, the nested item, or both are absent.
      return null;
    }

    DicomObject seqValue = (DicomObject) seqList;

    // Reads position key from the nested item itself.
    return seqValue.get_ge(group, element, key);
  }

  /* variant taking a tag instead of group and element
   */
  public String getS(int seq, int item, int subSeq, int subItem, int tag) throws DicomException {
    // Nested String get with key 0.
    return getS(seq, item, subSeq, subItem, tag, 0);
  }

  /**
   * Ditto, with group and element (note the _ge).
   */
  public String getS_ge(int seq, int item, int subSeq, int subItem, int group, int element) throws DicomException {
    // First value as a String, by group and element.
    return getS_ge(seq, item, subSeq, subItem, group, element, 0);
  }

  /**
   * Returns the value at position key of a data element in the nested
   * item seq[item][subSeq][subItem] as a String.
   * @param seq the sequence tag
   * @param item the item number
   * @param subSeq the nested sequence tag
   * @param subItem the nested item number
   * @param tag the data element tag
   * @param key position of the value
   * @exception DicomException if subSeq is not of type SQ.
   * @return null if the nested item does not exist, otherwise the value as
   *    String.
   */
  public String getS(int seq, int item, int subSeq, int subItem, int tag, int key) throws DicomException {
    // Splits the tag and forwards to the nested getS_ge.
    return getS_ge(seq, item, subSeq, subItem, DDict.getGroup(tag), DDict.getElement(tag), key);
  }

  /**
   * Ditto, with group and element (note the _ge).
   */
  public String getS_ge(int seq, int item, int subSeq, int subItem, int group, int element, int key) throws DicomException {

    if (DDict.getTypeCode(subSeq) != DDict.tSQ) {
      throw new DicomException(subSeq, "Data element not of type SQ");
    }

    // get the nested item (subSeq, subItem) in item (seq, item)
    Object seqList = get(seq, item, subSeq, subItem);

    // if the nested item does not exist return null
    if (seqList == null) {
      // A missing nested item gives null here, as in the nested get_ge.
      return null;
    }

    DicomObject seqValue = (DicomObject) seqList;

    // Conversion to String is left to the nested item's getS_ge.
    return seqValue.getS_ge(group, element, key);
  }

  /* variant taking a tag instead of group and element
   */
  public int getI(int seq, int item, int subSeq, int subItem, int tag) throws DicomException {
    // Nested int get with key 0.
    return getI(seq, item, subSeq, subItem, tag, 0);
  }

  /**
   * Ditto, with group and element (note the _ge).
   */
  public int getI_ge(int seq, int item, int subSeq, int subItem, int group, int element) throws DicomException {
    // First value as an int, by group and element.
    return getI_ge(seq, item, subSeq, subItem, group, element, 0);
  }

  /**
   * Returns the value at position key of a data element in the nested
   * item seq[item][subSeq][subItem] as an int.
   * @param seq the sequence tag
   * @param item the item number
   * @param subSeq the nested sequence tag
   * @param subItem the nested item number
   * @param tag the data element tag
   * @param key position of the value
   * @exception DicomException if subSeq is not of type SQ.
   * @return Integer.MAX_VALUE if the nested item does not exist, otherwise
   *    the value as int.
   */
  public int getI(int seq, int item, int subSeq, int subItem, int tag, int key) throws DicomException {
    // Splits the tag and forwards to the nested getI_ge.
    return getI_ge(seq, item, subSeq, subItem, DDict.getGroup(tag), DDict.getElement(tag), key);
  }

  /**
   * Ditto, with group and element (note the _ge).
   */
  public int getI_ge(int seq, int item, int subSeq, int subItem, int group, int element, int key) throws DicomException {

    if (DDict.getTypeCode(subSeq) != DDict.tSQ) {
      throw new DicomException(subSeq, "Data element not of type SQ");
    }

    // get the nested item (subSeq, subItem) in item (seq, item)
    Object seqList = get(seq, item, subSeq, subItem);

    // if the nested item does not exist return Integer.MAX_VALUE
    if (seqList == null) {
      // Integer.MAX_VALUE marks a missing outer or nested item, and a stored Integer.MAX_VALUE
      // cannot be told apart from it.
      return Integer.MAX_VALUE;
    }

    DicomObject seqValue = (DicomObject) seqList;

    // Conversion to int is done by the nested item's getI_ge.
    return seqValue.getI_ge(group, element, key);
  }

}
