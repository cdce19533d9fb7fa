/*
 * Holds a DICOM data set as a list of VRs keyed by group and element, plus an optional second
 * DicomObject holding the file meta information. Tag-based setters and getters split a tag into
 * group and element through DDict and funnel into addValue, getVR and removeVR, while ConvertUtils
 * coerces values to and from each element's type code. Reading marks the stream and looks for a
 * 128-byte preamble followed by DICM. It then either parses the meta group with readHeader or
 * starts at offset zero, and in both cases readVRs loads elements through a MultiVRInputStream.
 * Writing can first emit preamble, marker and meta group, then writes each VR the enumeration
 * yields through a MultiVROutputStream.
 */
package com.garberex.dicom;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A DICOM object (file). An instance of this class can be read/output in a
 * dicom file format.<BR>
 * Using a DicomObject you can achieve a public view on the Dicom attributes and
 * some of their methods.
 */
public class DicomObject extends GroupList
{

    /**
     * This is a DicomObject filled with the information extracted from the DICOM File Meta Information.
     */
    public DicomObject fileMetaInformation=null;

    /*
     * Offset of this object.
     */
    public long offset = 0;
    public int index = 0;

    /**
     * Set a single value for a Data Element. The single value can be a String,
     * byte[], Long, Integer, Short, Float, Double, Person, DDate, DDateRange, int[] or
     * DicomObject. Normally this value is the first value for a
     * Data Element; ie index = 0. But there is a special case when a Data
     * Element already exist its value can be added to extend the existing
     * values. Use the set(tag, value, index) method for this purpose.
     *@param tag The tag to of the Data Element
     *@param value The value for the Data Element
     */
    public void set(int tag, Object value) throws DicomException
    {
        // Delegates to the replacing set_ge, so any earlier values of the element are discarded
        // rather than extended.
        set_ge(DDict.getGroup(tag), DDict.getElement(tag), value);
    }

    /**
     * This method is to set the single value for a Data Element, replacing
     * the values it had before.
     * The single value can be either a String, byte[], 
     * Long, Integer, Short, Float, Double, Person, DDate, DDateRange, int[] or DicomObject. 
     *@param group The group of the Data Element
     *@param element The element within the group of the Data Element
     *@param value The value for the Data Element
     */
    public void set_ge(int group, int element, Object value) throws DicomException
    {
        // Removing the element first means the next call finds no VR and creates a fresh one; with
        // a null value the element is recreated with no values and its empty flag set.
        deleteItem_ge(group, element);
        set_ge(group, element, value, 0);
    }

    /**
     * This method is to append a value to a Data Element. This method is exactly
     * like set(tag, value) but instead of replacing the current value it will
     * append the new value to the current values.
     *@param tag The tag to of the Data Element
     *@param value The value for the Data Element
     */
    public void append(int tag, Object value) throws DicomException
    {
        append_ge(DDict.getGroup(tag), DDict.getElement(tag), value);
    }

    /**
     * This method is to append a value to a Data Element. This method is exactly
     * like set(tag, value) but instead of replacing the current value it will
     * append the new value to the current values.
     *@param group The group of the Data Element
     *@param element The element within the group of the Data Element
     *@param value The value for the Data Element
     */
    public void append_ge(int group, int element, Object value) throws DicomException
    {
        // A null value is ignored here, unlike set_ge, where null leaves an empty element behind.
        if (value != null)
        {
            // The current count is the append position: an element holding 2 values receives the
            // new one at index 2, and a missing element reports -1, which becomes 0 so addValue
            // creates it.
            int size = getSize_ge(group, element);
            if (size == -1)
                size = 0;
            set_ge(group, element, value, size);
        }
    }

    /**
     * Set a value for a Data Element. The single value can be a String,
     * byte[], Long, Integer, Short, Float, Double, Person, DDate, DDateRange, int[] or DicomObject. 
     * Normally this value is the first value for
     * a Data Element; i.e. index = 0. But there is a special case when a Data
     * Element already exist its value can be added to extend the existing
     * values. Use the set(tag, value, index) method for this purpose.
     *@param tag Tag of the Data Element of which the value is to be set.
     *@param value The value to be given to the Data Element.
     *@param index The index at which the value is to be put.
     */
    public void set(int tag, Object value, int index) throws DicomException
    {
        set_ge(DDict.getGroup(tag), DDict.getElement(tag), value, index);
    }

    /**
     * Set a value for a Data Element. The single value can be a String,
     * byte[], Long, Integer, Short, Float, Double, Person, DDate, DDateRange, int[] or DicomObject. 
     * Normally this value is the first value for
     * a Data Element; i.e. index = 0. But there is a special case when a Data
     * Element already exist its value can be added to extend the existing
     * values. Use the set(tag, value, index) method for this purpose.
     *@param group The group of the Data Element of which the value is to be set.
     *@param element The element within the group
     *@param value The value to be given to the Data Element.
     *@param index The index at which the value is to be put.
     */
    public void set_ge(int group, int element, Object value, int index) throws DicomException
    {
        // The type code from DDict is only used when the element does not exist yet; an existing
        // element keeps its own type for the conversion.
        addValue(group, element, DDict.getTypeCode(group, element), value, index);
    }

    /**
     * Here the new value in value(s)[index] will be put. If the index lies
     * beyond the existing values or the type of the value is not supported
     * a DicomException will be thrown.
     * @param groupNr The Data Element's group number
     * @param elemNr The element within the group
     * @param newType The type used when the Data Element has to be created
     * @param value The value to enter
     * @param index Denotes the place where the value should be inserted.
     */
    private void addValue(int groupNr, int elemNr, int newType, Object value, int index) throws DicomException
    {
        // doubleGE records whether the element already existed, which decides below between
        // registering a new VR and editing the existing one in place.
        boolean doubleGE = false;

        VR originalDE = getVR(groupNr, elemNr);

        if (originalDE == null)
        {
            if (Debug.level >= 5)
                if (value != null)
                    Debug.printMessage("DicomObject.addValue <new>, index: "+index
                            +", type: "+value.getClass().getName(), groupNr, elemNr);
                else
                    Debug.printMessage("DicomObject.addValue <new>, index: "+index
                            +", type: null", groupNr, elemNr);

            // Data Element does not exist, so make it
            doubleGE = false;

            // The fresh VR is only registered with addVR after the value has converted, so a
            // conversion failure leaves the list unchanged.
            originalDE = new VR(groupNr, elemNr, newType);
        } else
        {
            if (Debug.level >= 5)
                if (value != null)
                    Debug.printMessage("DicomObject.addValue <old>, index: "+index
                            +", type: "+value.getClass().getName(), groupNr, elemNr);
                else
                    Debug.printMessage("DicomObject.addValue <old>, index: "+index
                            +", type: null", groupNr, elemNr);

            doubleGE = true;
        }

        // An index equal to the current count is allowed and means append; anything larger throws,
        // e.g. with 3 values index 3 appends and index 4 fails.
        if (index > originalDE.values.size())
            throw new DicomException("Index ("+index+") exceeds bounds of Data Element");

        //  Is the value given in a conform value?
        Object result = null;
        // Each supported Java type is converted against the element's type code, and any other
        // class ends in the DicomException below.
        try
        {
            if (value == null)
                result = null;
            else if (value instanceof String)
                result = ConvertUtils.convert((String) value, originalDE.type);
            else if (value instanceof byte[])
                result = ConvertUtils.convert((byte[]) value, originalDE.type);
            else if (value instanceof Integer)
                result = ConvertUtils.convert((Integer) value, originalDE.type);
            else if (value instanceof Float)
                result = ConvertUtils.convert((Float) value, originalDE.type);
            else if (value instanceof Double)
                result = ConvertUtils.convert((Double) value, originalDE.type);
            else if (value instanceof Person)
                result = ConvertUtils.convert((Person) value, originalDE.type);
            else if (value instanceof DDate)
                result = ConvertUtils.convert((DDate) value, originalDE.type);
            else if (value instanceof DDateRange)
                result = ConvertUtils.convert((DDateRange) value, originalDE.type);
            else if (value instanceof Short)
                result = ConvertUtils.convert((Short) value, originalDE.type);
            else if (value instanceof Long)
                result = ConvertUtils.convert((Long) value, originalDE.type);
            else if (value instanceof int[])
                result = ConvertUtils.convert((int[]) value, originalDE.type);
            else if (value instanceof DicomObject)
                result = ConvertUtils.convert((DicomObject) value, originalDE.type);
            else
                throw new DicomException("Unsupported type given: "+value.getClass().getName());
        } catch (DicomException e)
        {
            // Rethrown with group and element so the caller can tell which Data Element rejected
            // the value.
            throw new DicomException(groupNr, elemNr, e.getMessage());
        }

        // For a new element the index matters only for the bounds check: the converted value is
        // appended, or for null the values are reset and the element is marked empty but still
        // added.
        if (!doubleGE)
        {
            if (result == null)
            {
                originalDE.values = new Vector();
                originalDE.empty = true;
            }else
            {
                originalDE.values.addElement(result);
                originalDE.empty = false;
            }
            addVR(originalDE);
        } else
        {
            // On an existing element a null value changes nothing; a non-null one overwrites at
            // index, or appends when index equals the count, and clears the empty flag.
            if (result != null)
            {
                if (index < originalDE.values.size())// overwrite old value
                    originalDE.values.setElementAt(result, index);
                else
                    originalDE.values.addElement(result);
                if (originalDE.empty == true)
                    originalDE.empty = false;
            }
        }
    }

    /**
     * Gets the number of values in a Data Element.
     *@param tag The tag of the Data Element from which the number of values has to be determined.
     *@return The number of values in the Data Element, specified by the tag. If the Data Element does not exist -1 is returned.
     */
    public int getSize(int tag)
    {
        return getSize_ge(DDict.getGroup(tag), DDict.getElement(tag));
    }

    /**
     * Gets the number of values in a Data Element.
     *@param group The group in which the Data Element can be found.
     *@param element The element in the group.
     *@return The number of values in the Data Element, specified by the tag. If the Data Element does not exist -1 is returned.
     */
    public int getSize_ge(int group, int element)
    {
        // Returning -1 distinguishes a missing element from one that exists without values, which
        // returns 0.
        VR vr = getVR(group, element);
        if (vr == null)
            return -1;
        return vr.values.size();
    }

    /**
     * Calculates the offset of a Data Element in this DicomObject.
     *@param group The group in which the Data Element can be found.
     *@param element The element in the group.
     */
    public long calculateOffset(int group, int element, int endianType, boolean floating, boolean VRIsExplicit)
    {
        // A new Offsets helper is built over this object on each call, so the result reflects the
        // current contents; the trailing true is passed straight through.
        Offsets offsets = new Offsets(this);
        return offsets.calculateOffset(group, element, endianType, floating, VRIsExplicit, true);
    }

    /**
     * Gets the offset of a DicomObject held as a value of a Data Element
     * whose values are DicomObjects.
     *@return The offset of a Dicom object inside the list of Dicom objects described by the DataElement, or zero 
     */
    public long getOffset(int tag, int index)
    {
        // Each guard returns 0, so 0 comes back for a missing element, an index past the last
        // value, or a type other than SQ; only then is the value cast to DicomObject and its
        // offset field read.
        VR vr = getVR(DDict.getGroup(tag), DDict.getElement(tag));
        if (vr == null)
            return 0;
        if (index >= vr.values.size())
            return 0;
        if (vr.type != DDict.tSQ)
            return 0;
        DicomObject theobject = (DicomObject) vr.values.elementAt(index);
        return theobject.offset;
    }

    /**
     * Gets the first value of a Data Element.
     * Depending on the type of the value the returned object can be a: String, byte[], Long, 
     * Integer, Short, Float, Double, Person, Date, DateRange or DicomObject.
     *@param tag The tag of the Data Element of which one would like the value.
     *@return The first value of the specified Data Element.
     */
    public Object get(int tag)
    {
        return get(tag, 0);
    }

    /**
     * Gets the first value of a Data Element.
     * Depending on the type of the value the returned object can be a: String, byte[], Long, 
     * Integer, Short, Float, Double, Person, Date, DateRange or DicomObject.
     *@param group The group in which the Data Element can be found.
     *@param element The element in the group.
     *@return The first value of the specified Data Element.
     */
    public Object get_ge(int group, int element)
    {
        return get_ge(group, element, 0);
    }
    
    /**
     * This methods returns a certain value from a Data Element.
     * The type of the returned object can be a: String, byte[], Long, 
     * Integer, Short, Float, Double, Person, Date, DateRange or DicomObject.
     *@param tag The tag of the Data Element of which the value is wanted.
     *@param index The index at which the value is wanted.
     *@return The requested value. If the requested value does not exist null is returned.
     */
    public Object get(int tag, int index)
    {
        return get_ge(DDict.getGroup(tag), DDict.getElement(tag), index);
    }

    /**
     * This methods returns a certain value from a Data Element.
     * The type of the returned object can be a: String, byte[], Long, 
     * Integer, Short, Float, Double, Person, Date, DateRange or DicomObject.
     *@param group The group in which the Data Element can be found.
     *@param element The element in the group.
     *@param index The index at which the value is wanted.
     *@return The requested value. If the requested value does not exist null is returned.
     */
    public Object get_ge(int group, int element, int index)
    {
        VR vr = getVR(group, element);
        // An element flagged empty yields null even if its vector holds entries, so here an empty
        // element looks the same as a missing one; getSize tells them apart.
        if (vr == null || vr.empty)
            return null;
        // An index past the last value returns null rather than throwing.
        if (index >= vr.values.size())
            return null;
        return vr.values.elementAt(index);
    }

    /**
     * This method returns the first value from a Data Element as a String.
     *@param tag The tag of the Data Element of which the value is wanted.
     *@return The first value of the specified Data Element as a String, if the Data Element does not exist null is returned.
     */
    public String getS(int tag) throws DicomException
    {
        return getS(tag, 0);
    }

    /**
     * This method returns the first value from a Data Element as a String.
     *@param group The group in which the Data Element can be found.
     *@param element The element in the group.
     *@return The first value of the specified Data Element as a String, if the Data Element does not exist null is returned.
     */
    public String getS_ge(int group, int element) throws DicomException
    {
        return getS_ge(group, element, 0);
    }

    /**
     * This methods returns a certain value from a Data Element as a String.
     *@param tag The tag of the Data Element of which the value is wanted.
     *@param index The index at which the value is wanted.
     *@return The requested value. If the requested value does not exist null is returned.
     */
    public String getS(int tag, int index) throws DicomException
    {
        return getS_ge(DDict.getGroup(tag), DDict.getElement(tag), index);
    }

    /**
     * This methods returns a certain value from a Data Element as a String.
     *@param group The group in which the Data Element can be found.
     *@param element The element in the group.
     *@param index The index at which the value is wanted.
     *@return The requested value. If the requested value does not exist null is returned.
     */
    public String getS_ge(int group, int element, int index) throws DicomException
    {
        // Reads the raw stored object and converts it to text with the element's type code; getVR
        // is only called after a non-null result, so the element is known to exist at that point.
        Object result = get_ge(group, element, index);

        if (result != null)
            return ConvertUtils.convert(result, getVR(group, element).type);
        else
            return null;
    }

    /**
     * This methods returns the first value from a Data Element as an int.
     *@param tag The tag of the Data Element of which the value is wanted.
     *@return The requested value. If the requested value does not exist Integer.MAX_VALUE is returned.
     */
    public int getI(int tag) throws DicomException
    {
        return getI(tag, 0);
    }

    /**
     * This methods returns the first value from a Data Element as an int.
     *@param group The group in which the Data Element can be found.
     *@param element The element in the group.
     *@return The requested value. If the requested value does not exist Integer.MAX_VALUE is returned.
     */
    public int getI_ge(int group, int element) throws DicomException
    {
        return getI_ge(group, element, 0);
    }

    /**
     * This methods returns a certain value from a Data Element as an int.
     *@param tag The tag of the Data Element of which the value is wanted.
     *@param index The index at which the value is wanted.
     *@return The requested value. If the requested value does not exist Integer.MAX_VALUE is returned.
     */
    public int getI(int tag, int index) throws DicomException
    {
        return getI_ge(DDict.getGroup(tag), DDict.getElement(tag), index);
    }

    /**
     * This methods returns a certain value from a Data Element as an int.
     *@param group The group in which the Data Element can be found.
     *@param element The element in the group.
     *@param index The index at which the value is wanted.
     *@return The requested value. If the requested value does not exist Integer.MAX_VALUE is returned.
     */
    public int getI_ge(int group, int element, int index) throws DicomException
    {
        // Integer.MAX_VALUE doubles as the not-found marker, so a stored value equal to it cannot
        // be told apart from a missing one.
        Object result = get_ge(group, element, index);
        if (result != null)
            return ConvertUtils.convertToInt(result, getVR(group, element).type);
        else
            return Integer.MAX_VALUE;
    }

    /**
     * This method deletes an entire VR.
     *@param tag The tag of the Data Element to be deleted.
     *@return A Vector with all values which were linked to the Data Element, if the Data Element does not exist null is returned.
     */
    public Vector deleteItem(int tag)
    {
        return deleteItem_ge(DDict.getGroup(tag), DDict.getElement(tag));
    }

    /**
     * This method deletes an entire VR.
     *@param group The group in which the Data Element can be found.
     *@param element The element in the group to be deleted.
     *@return A Vector with all values which were linked to the Data Element, if the Data Element does not exist null is returned.
     */
    public Vector deleteItem_ge(int group, int element)
    {
        // removeVR takes the whole element out of the list, and its values vector is returned as
        // is.
        VR vr = removeVR(group, element);
        if (vr == null)
            return null;

        return vr.values;
    }

    /**
     * This method deletes one single value from a DataElement.
     *@param tag The tag of the Data Element from which the value has to be deleted.
     *@return The deleted value
     */
    public Object deleteItem(int tag, int index)
    {
        return deleteItem_ge(DDict.getGroup(tag), DDict.getElement(tag), index);
    }

    /**
     * This method deletes one single value from a DataElement.
     *@param group The group in which the Data Element can be found.
     *@param element The element in the group from which the value has to be deleted.
     *@return The deleted value
     */
    public Object deleteItem_ge(int group, int element, int index)
    {
        // Only one value is removed; the element stays even when this leaves it with no values,
        // and later values shift down one index.
        VR vr = getVR(group, element);
        if (vr == null)
            return null;

        if (index >= vr.values.size())
            return null;

        Object deletedobject = vr.values.elementAt(index);
        vr.values.removeElementAt(index);
        return deletedobject;
    }

    /**
     * Instantiates the DicomObject and scans its contents in.
     * A DICOMfile must have the following format: <UL>
     * <LI>Offset: 0 	- 127 	: Preamble or junk</LI>
     * <LI>Offset: 128 - 131 	: "DICM"</LI>
     * <LI>Offset: 132 ->    	: DICOMStream</LI></UL>
     *@param aInputStream The InputStream from which the DicomObject has to be read.
     */
    public void read(InputStream aInputStream) throws IOException, DicomException
    {
        // Reads the whole object, pixel data included.
        read(aInputStream, true);
    }
    
    /**
     * Instantiates the DicomObject and scans its contents in.
     * A DICOMfile must have the following format: <UL>
     * <LI>Offset: 0 	- 127 	: Preamble or junk</LI>
     * <LI>Offset: 128 - 131 	: "DICM"</LI>
     * <LI>Offset: 132 ->    	: DICOMStream</LI></UL>
     *@param aInputStream The InputStream from which the DicomObject has to be read.
     *@param readAll Indicates whether the DICOM object must be read completely or partially;<br>
     *				if <CODE>true</CODE> it is read completely else it is not (partial reading) 
     */
    public void read(InputStream aInputStream, boolean readAll) throws IOException, DicomException
    {
        // Get an InputStream that can be marked and reset.
        InputStream in;
        // mark and reset are needed to peek at the preamble and rewind; streams without that
        // support are wrapped in a BufferedInputStream, which then also carries every later read.
        if (aInputStream.markSupported()) {
            in = aInputStream;
        } else {
            in = new BufferedInputStream(aInputStream);
        }
        // The 256-byte read limit covers the 132 bytes hasDicmPreamble consumes, so reset still
        // works afterwards.
        in.mark(256);
 
        boolean isDicmObject = false; 
        try {
            // Any failure while peeking, such as an EOF on a short stream, is treated as no
            // preamble.
            isDicmObject = hasDicmPreamble(in);
        } catch (Exception e) {
            // There are too few bytes in the stream.
        }
        // Rewind the stream.
        in.reset();
        
        // After the rewind readHeader consumes the preamble and marker itself; without a marker
        // the stream is parsed as bare data elements from offset 0.
        if (isDicmObject) {
            // The stream contains   DICM
            readAfterHeader(in, readAll);
        } else {
            readAt(0,in, readAll);
        }
    }
    
    /**
     * Scans in the meta information of a DICOM object.
     *@param in The InputStream from which the information has to be read.
     * @return The offset of the stream after the meta information.
     */ 
    public long readHeader(InputStream in) throws IOException,
            DicomException {
        if (Debug.level > 3)
            Debug.printMessage("DicomObject.readHeader.");
 
        // Preamble and marker are read in explicit VR little endian, the same syntax writeHeader
        // uses for them, and the meta group is parsed in that syntax until the element
        // 0x0002,0x0010 switches it.
        byte preamble[] = new byte[128];
        byte DICM[] = new byte[4];
 
        // Everything up to the data set is read through this one stream, so its getOffset spans
        // preamble, marker and meta elements and can be returned as the data set's start.
        MultiVRInputStream aMultiVRInputStream = new MultiVRInputStream(in);
 
        aMultiVRInputStream.setTransferSyntax(UID.ExplicitVRLittleEndian);
        aMultiVRInputStream.readFully(preamble);
        aMultiVRInputStream.readFully(DICM);
 
        // Byte-wise comparison of the marker; any other four bytes end in the DicomException at
        // the bottom.
        if (DICM[0] == 0x44 && // 'D'
                DICM[1] == 0x49 && // 'I'
                DICM[2] == 0x43 && // 'C'
                DICM[3] == 0x4D) { // 'M'
            fileMetaInformation = new DicomObject();
 
            // Read the first data element of the file meta information group
            VR vr = new VR();
            vr.readTag(aMultiVRInputStream);
            vr.readValue(aMultiVRInputStream);
            // Only with a group length is its value taken as a byte count that bounds the meta
            // group; any other first element forces scanning element by element until the group
            // number changes.
            if (vr.getKind() != DDict.dFileMetaInformationGroupLength) {
                // No group length: read until a data element of another group is found
                fileMetaInformation.addVR(vr);
                // Without a byte count the loop can only find the end by reading one element too
                // far; that element belongs to the data set, so it is stored in this object, not
                // in the meta information, before breaking.
                while (true) {
                    vr = new VR();
                    vr.readTag(aMultiVRInputStream);
                    vr.readValue(aMultiVRInputStream);
                    if (vr.getGroup() != 0x0002) {
                        // This is already the first data element of the data set
                        addVR(vr);
                        break;
                    }
                    fileMetaInformation.addVR(vr);
                    // Switching right after this element means every later element, including the
                    // first data set element, is decoded in the syntax it names; an unknown UID
                    // falls back to 8192.
                    if (vr.getGroup() == 0x0002 && vr.getElement() == 0x0010) {
                        // The data set is encoded in the transfer syntax just read
                        try {
                            aMultiVRInputStream.setTransferSyntax(UID.getUIDEntry(fileMetaInformation.getS(DDict.dTransferSyntaxUID).trim()).getConstant());
                        } catch (UnknownUIDException e) {
                            aMultiVRInputStream.setTransferSyntax(8192);
                        }
                    }
                } // End while
            } else {
                // Group length given: read the meta information up to its end
                long endPos = ((Long) vr.values.elementAt(0)).longValue() + aMultiVRInputStream.getOffset();
                // endPos counts from the offset just after the length element, e.g. a count of 180
                // read when the offset is 144 reads elements until the offset reaches or passes
                // 324.
                while (aMultiVRInputStream.getOffset() < endPos) {
                    vr = new VR();
                    vr.readTag(aMultiVRInputStream);
                    vr.readValue(aMultiVRInputStream);
                    fileMetaInformation.addVR(vr);
                } // End while
            }
            // The byte-count path leaves the stream at the data set's first element, while the
            // scanning path has already consumed that element into this object.
            return aMultiVRInputStream.getOffset();
        } else {
            throw new DicomException("Not a valid Dicom-file");
        }
    }
    
    /**
     * Instantiates the DicomObject and scans its contents in.
     * A DICOMfile must have the following format: <UL>
     * <LI>Offset: 0 	- 127 	: Preamble or junk</LI>
     * <LI>Offset: 128 - 131 	: "DICM"</LI>
     * <LI>Offset: 132 ->    	: DICOMStream</LI></UL>
     *@param in The InputStream from which the DicomObject has to be read.
     *@param readAll Indicates whether the DICOM object must be read completely or partially;<br>
     *				if <CODE>true</CODE> it is read completely else it is not (partial reading)
     */
    public void readAfterHeader(InputStream in, boolean readAll) throws IOException, DicomException {
    	// The stream must be positioned at the first preamble byte; readAt then continues on the
    	// same stream with the offset readHeader returned.
    	long offset = readHeader(in);
    	readAt(offset, in, readAll);
    }


    /**
     * Instantiates the DicomObject and scans its contents in.
     *@param offset The offset of the stream after the header.
     *@param in The InputStream from which the DicomObject has to be read.
     *@param readAll Indicates whether the DICOM object must be read completely or partially:
     *			     if <CODE>true</CODE> it is read completely else it is not (partial reading)
     */
    public void readAt(long offset, InputStream in, boolean readAll)
    throws IOException, DicomException
    {
    	// Implicit VR little endian only applies when there is no file meta information, because
    	// readDICOMStream otherwise replaces it with the meta information's syntax.
    	readDICOMStream(offset, in, UID.ImplicitVRLittleEndian, readAll);
    }

    /**
     * Instantiates the DicomObject and scans its contents in. Only useful reading
     * files which doesn't contain a DICM header.
     *@param in The InputStream from which the DicomObject has to be read.
     *@param transferSyntax The transfer syntax used to encode the Dicom object.
     *@param readAll Indicates whether the DICOM object must be read completely or partially;<br>
     *				if <CODE>true</CODE> it is read completely else it is not (partial reading)
     */
    public void read(InputStream in, int transferSyntax, boolean readAll)
    throws IOException, DicomException
    {
    	// Starts at offset 0, but the given syntax is still overridden if fileMetaInformation was
    	// set beforehand.
    	readDICOMStream(0, in, transferSyntax, readAll);
    }

    /**
     * This method reads a Dicom stream (read all the Dicom data elements till end of stream).
     * If file meta information is present its transfer syntax is used instead of the given one.
     *@param offset The offset of the stream.
     *@param inputStream The InputStream from which the DicomObject has to be read.
     *@param transferSyntax The transfer syntax used to encode the Dicom object.
     *@param readAll Indicates whether the DICOM object must be read completely or partially;<br>
     *				if <CODE>true</CODE> it is read completely else it is not (partial reading)
     */
    public void readDICOMStream(long offset,InputStream inputStream, int transferSyntax, boolean readAll)
    throws IOException, DicomException
    {
        if (Debug.level > 3)
            Debug.printMessage("DicomObject.readDICOMStream.");

        // The transfer syntax UID stored in the meta information wins over the argument; if
        // that UID is unknown, 8192 is used.
        if (fileMetaInformation != null)
        {
            try
            {
                transferSyntax = UID.getUIDEntry(fileMetaInformation.getS(DDict.dTransferSyntaxUID).trim()).getConstant();
            } catch (UnknownUIDException e) {
                transferSyntax = 8192;
            }
        }

        // The offset is narrowed to int for the new stream, which receives the position the header
        // ended at.
        MultiVRInputStream multiVRIn = new MultiVRInputStream(inputStream, (int)offset);
        multiVRIn.setTransferSyntax(transferSyntax);
        readVRs(multiVRIn, readAll);
    }

    
    /**
     * This method reads all the Dicom data elements till end of stream or, when
     * reading partially, till the pixel data is encountered.
     *@param stream The MultiVRInputStream from which the VRs has to be read.
     *@param readAll Indicates whether the DICOM object must be read completely or partially;<br>
     *				if <CODE>true</CODE> it is read completely else it is not (partial reading)
     */
    public void readVRs(MultiVRInputStream stream, boolean readAll)
    throws IOException, DicomException
    {
        // Loops until EOF or, on a partial read, the pixel data tag; any exception other than
        // EOFException propagates and leaves the elements read so far in place.
        VR aVR;
        boolean done = false;
    	while (done == false) {
        	try {
        		aVR = new VR();
			    //read the tag
			    if (aVR.readTag(stream)) { // skip the item tags
			        // and if desired the pixel data
			        if (readAll == false 
			        		&& aVR.group == 0x7FE0
			        		&& aVR.element == 0x0010) {
			            // On a partial read the pixel data tag has been consumed but not its
			            // value, and the element is not stored.
			            done = true;
			        } else {
			            // read the value
			            aVR.readValue(stream);
			            // Elements numbered 0 are still read, which keeps the stream aligned, but
			            // they are not stored.
			            if (aVR.element != 0) {
			                addVR(aVR);
			            }
			        }
			    }
        	} catch (EOFException e) {
        	    // An EOFException anywhere, even inside a partly read element, ends the loop
        	    // quietly; this is how a complete read finishes.
        	    done = true;
        	}
    	}
    }
    

    /**
     * This method returns true if the Dicom object has a DICM preamble or false otherwise.
     *@param in The InputStream from which the preamble is read.
     *@return True if the Dicom object has a DICM preamble, false otherwise
     */
    public boolean hasDicmPreamble(InputStream in) throws IOException, DicomException
    {
        // available() counts only bytes readable without blocking, so a stream whose data arrives
        // later can be judged to have no preamble.
        if (in.available() < 132)
            return false; // fewer than 132 bytes available
        byte[] preamble = new byte[128];
        byte[] marker = new byte[4];
 
        DataInputStream dis = new DataInputStream( in );
        dis.readFully(preamble);
        dis.readFully(marker);
 
        // The 4 bytes after the preamble are decoded with the platform charset and compared to
        // DICM.
        String DICMTitle = new String(marker);
        if (DICMTitle.equals("DICM"))
            return true;
        else
            return false;
    }
    

    /**
     * Writes the DICOM Object to the provided OutputStream in the transfer syntax
     * of its file meta information.
     *@param out The OutputStream to which the data has to be written.
     *@param file Whether the preamble and the file meta information are written first.
     */
    public void write(OutputStream out, boolean file) throws DicomException, IOException
    {
        // With file true and no meta information, one is built for implicit VR little endian; it
        // needs exactly one SOP class UID and one SOP instance UID, or a DicomException is thrown.
        if (file)
        {
            if (fileMetaInformation == null) //if it is null, make a new ONE. 
                setTransferSyntax(UID.ImplicitVRLittleEndian);
        
            writeHeader(out);
        }
        // The body syntax is read back from the meta information; a null fileMetaInformation or
        // any lookup failure lands in the catch and leaves implicit VR little endian.
        int exportType=UID.ImplicitVRLittleEndian;
		try
		{
			exportType=UID.getUIDEntry(fileMetaInformation.getS(DDict.dTransferSyntaxUID)).getConstant();				
		} catch (Exception e)
		{
			// missing or unknown transfer syntax, use the default
			exportType=UID.ImplicitVRLittleEndian;
		}
    
        MultiVROutputStream multiVROut = new MultiVROutputStream(out);
        // The transfer syntax set after it decides the VR encoding.
        multiVROut.setExplicitVR(true);
        multiVROut.setTransferSyntax(exportType);

        if (Debug.level > 3)
            Debug.printMessage("DicomObject.writeTags. transfer syntax: "+exportType);

        // Passing true here matches the five-argument write called with allGroupsExceptPixel true.
        writeVRs(multiVROut, true);
    }

    /** 
     * Writes the DICOM header to the provided OutputStream.
     * @param out The OutputStream to which the data has to be written.
     */
    public void writeHeader(OutputStream out) throws IOException, DicomException
    {
        if (Debug.level > 3)
            Debug.printMessage("DicomObject.writeHeader.");

        // Requires fileMetaInformation to be set; the write methods create it first when needed.
        byte preamble[] = new byte[128];
 
        MultiVROutputStream multiVROut = new MultiVROutputStream(out);
        // The preamble, marker and meta group always use explicit VR little endian, independent of
        // the syntax used for the data set that follows.
        multiVROut.setTransferSyntax(UID.ExplicitVRLittleEndian);
 
        for (int i = 0; i < 128; i++)
            preamble[i] = 0;
 
        // 128 zero bytes followed by the ASCII bytes of DICM give the 132-byte prefix
        // hasDicmPreamble looks for.
        multiVROut.write(preamble);
        // end write preamble
        multiVROut.write(68); // 'D'
        multiVROut.write(73); // 'I'
        multiVROut.write(67); // 'C'
        multiVROut.write(77); // 'M'
        
        // The meta group is written through its own writeVRs on the same stream, so it directly
        // follows the marker.
        fileMetaInformation.writeVRs(multiVROut, true);
    }

    /**
     * Writes the DICOM Object to the provided OutputStream in the specified transfersyntax.
     *@param out The OutputStream to which the data has to be written.
     *@param file Whether the preamble and the file meta information are written first.
     *@param transferSyntax The transfer syntax used to encode the Dicom object.
     */
    public void write(OutputStream out, boolean file, int transferSyntax, boolean explicitVRType) throws DicomException, IOException
    {
        // An existing fileMetaInformation is written unchanged; only a missing one is created with
        // the given syntax.
        if (file)
        {
            if (fileMetaInformation == null) { //if it is null, make a new ONE. 
                setTransferSyntax(transferSyntax);
            }
        
            writeHeader(out);
        }
 
        // A separate output stream over the same OutputStream encodes the body with the caller's
        // syntax and VR mode.
        MultiVROutputStream multiVROut = new MultiVROutputStream(out);
        multiVROut.setExplicitVR(explicitVRType);
        multiVROut.setTransferSyntax(transferSyntax);

        if (Debug.level > 3)
            Debug.printMessage("DicomObject.writeTags. transfer syntax: "+transferSyntax);
        writeVRs(multiVROut, true);
    }  	

    /**
     * Writes the DICOM Object to the provided OutputStream in the specified transfersyntax.
     *@param out The OutputStream to which the data has to be written.
     *@param file Whether the preamble and the file meta information are written first.
     *@param transferSyntax The transfer syntax used to encode the Dicom object.
     */
    public void write(OutputStream out, boolean file, int transferSyntax, boolean explicitVRType, boolean allGroupsExceptPixel) throws DicomException, IOException
    {
        // Same as the four-argument write except that the flag for the VR enumeration comes from
        // the caller.
        if (file)
        {
            if (fileMetaInformation == null) //if it is null, make a new ONE. 
                setTransferSyntax(transferSyntax);
        
            writeHeader(out);
        }

        MultiVROutputStream multiVROut = new MultiVROutputStream(out);
        multiVROut.setExplicitVR(explicitVRType);
        multiVROut.setTransferSyntax(transferSyntax);

        if (Debug.level > 3)
            Debug.printMessage("DicomObject.writeTags. transfer syntax: "+transferSyntax);
        writeVRs(multiVROut, allGroupsExceptPixel);
    }  	

    /**
     * Writes the VRs in the DICOMObject to the multiVROut stream.
     *@param multiVROut The MultiVROutputStream to which the VRs has to be written.
     *@param allGroupsExceptPixel Passed on to the enumeration of the VRs to be written.
     */
    public void writeVRs(MultiVROutputStream multiVROut, boolean allGroupsExceptPixel)
    throws IOException, DicomException
    {
        // Which VRs appear, and in which order, is decided by enumerateVRs from the flag and from
        // the stream's syntax and VR mode; each one is then written as tag followed by value.
        Enumeration enumVRs = enumerateVRs(allGroupsExceptPixel, multiVROut.getTransferSyntax(), multiVROut.isExplicitVR());
        VR aVR;
 
        while (enumVRs.hasMoreElements())
        {
            aVR = (VR) enumVRs.nextElement();
            aVR.writeTag(multiVROut);
            aVR.writeValue(multiVROut);
        }
    }

    /**
     * Sets the transferSyntax of this object by adapting the fileMetaInformation object,
     * which is created when it does not exist yet.
     */
    public void setTransferSyntax(int constantTransferSyntax) throws DicomException
    {
        // With no meta information the whole group is built; otherwise only the transfer syntax
        // UID is replaced by the UID string for the constant, and an IllegalValueException
        // is printed and swallowed, keeping the old value.
        if (fileMetaInformation == null) {
            makeFileMetaInformation(constantTransferSyntax);
        } else {
            try {
                fileMetaInformation.set(DDict.dTransferSyntaxUID, UID.getUIDEntry(constantTransferSyntax).getValue(), 0);
            } catch (IllegalValueException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * This method makes a fileMetaInformation for a DicomObject in order to be
     * able to save it to disc. An existing encapsulated transfer syntax
     * cannot be changed.
     *@param transferSyntax The transferSyntax to be used
     */
    private void makeFileMetaInformation(int transferSyntax) throws DicomException
    {
        if (Debug.level > 3)
            Debug.printMessage("DicomObject.makeDICOMFileMetaInformation. transfer syntax: "+transferSyntax);

        if (fileMetaInformation == null)
        {
            fileMetaInformation = new DicomObject();
        }
            
        // Exactly one SOP class UID and one SOP instance UID are required; they are copied into the
        // media storage UIDs, and anything else ends in the exception at the bottom.
        if (getSize(DDict.dSOPClassUID) == 1 && getSize(DDict.dSOPInstanceUID) == 1)
        {
            byte[] version;

            // The meta information version receives the two bytes 0 and 1.
            version = new byte[2];
            version[0] = 0;
            version[1] = 1;

            fileMetaInformation.set(DDict.dFileMetaInformationVersion, version, 0);
            fileMetaInformation.set(DDict.dMediaStorageSOPClassUID, get(DDict.dSOPClassUID), 0);
            fileMetaInformation.set(DDict.dMediaStorageSOPInstanceUID, get(DDict.dSOPInstanceUID), 0);

            String oldTransferSyntax;
            // A syntax already recorded in the meta information may only be replaced when it is
            // one of the three uncompressed syntaxes; an unknown UID or any other constant throws.
            oldTransferSyntax = fileMetaInformation.getS(DDict.dTransferSyntaxUID);
            if (oldTransferSyntax != null)
            {
                int constantOldTransferSyntax = 0;
                try
                {
                    constantOldTransferSyntax = UID.getUIDEntry(oldTransferSyntax).getConstant();
                } catch (UnknownUIDException e)
                {
                    throw new DicomException("Cannot change unknown transfersyntax into new one");
                }
            
                // Only an uncompressed transfer syntax can be changed
                if (constantOldTransferSyntax != UID.ImplicitVRLittleEndian &&
                        constantOldTransferSyntax != UID.ExplicitVRLittleEndian &&
                        constantOldTransferSyntax != UID.ExplicitVRBigEndian)
                    throw new DicomException("Cannot change encapsulated transfersyntax, use Compression.decompress().");
            }
            
            try
            {
                // A failure to set the new UID is printed and swallowed, so the method can return
                // without the syntax value having been set.
                fileMetaInformation.set(DDict.dTransferSyntaxUID, UID.getUIDEntry(transferSyntax).getValue(), 0);
            } catch (IllegalValueException e)
            {
                e.printStackTrace();
            }
            
            
            if (fileMetaInformation.getSize(DDict.dImplementationClassUID) <= 0) // missing (-1) or empty
            {
                // implementationClassUID
                fileMetaInformation.set(DDict.dImplementationClassUID, "1.2.826.0.1.3680043.2.60.0.1.888");
            }

            if (fileMetaInformation.getSize(DDict.dImplementationVersionName) <= 0)
                fileMetaInformation.set(DDict.dImplementationVersionName, "SoftLink JDT 1.0");
        } else
        {
            throw new DicomException("This DicomObject can't be written to a Dicom File: Unable to find SOP Common Info");
        }
    }

    /** This is a DicomObject filled with the information extracted from the DICOM File Meta Information.
     ** 
     * @return DicomObject: This is a DicomObject filled with the information
     *         extracted from the DICOM File Meta Information. Returns null if
     *         there is no File Meta Information.
     */
    public DicomObject getFileMetaInformation()
    {
        return fileMetaInformation;
    }

    /**
     * @param theFileMetaInformation
     *          DicomObject with fileInformation
     * @return the old fileMetaInformation
     */
    public DicomObject setFileMetaInformation(DicomObject theFileMetaInformation)
    {
        // Swaps in the new meta object, which may be null, and returns the previous one;
        // readDICOMStream and write use whichever object is set at call time.
        DicomObject returnObject = fileMetaInformation;
        fileMetaInformation = theFileMetaInformation;
        return returnObject;
    }

    /**
     * Dumps without the meta information.
     */
    public void dumpVRs(OutputStream outputStream) throws IOException {
    	dumpVRs(outputStream, false);
    }
    
    /** This method writes the content of this DicomObject to an OutputStream.
     * The content is converted to Strings.
     * @param withFileMetaInformation if true, the fileMetaInformation is dumped first.
     */
    public void dumpVRs(OutputStream outputStream, boolean withFileMetaInformation)
    throws IOException
    {
        // writeBytes keeps only the low byte of each char, so characters beyond Latin-1 in dumped
        // text come out truncated.
        DataOutputStream out = new DataOutputStream(outputStream);
        
        // The meta object is dumped with the one-argument form, so any meta information it holds
        // of its own is skipped.
        if (withFileMetaInformation == true && fileMetaInformation != null) {
        	fileMetaInformation.dumpVRs(outputStream);
        }
        
        // The dump enumerates as if writing in implicit VR little endian, explicit VR and the flag
        // false, whatever syntax the object was read in.
        Enumeration enumVRs = enumerateVRs(false, UID.ImplicitVRLittleEndian, true);
        
	    while (enumVRs.hasMoreElements()) {
            out.writeBytes( DumpUtils.dumpVR((VR) enumVRs.nextElement(), 0) );
	    }
    }
            
    /** This method returns the contents of this DicomObject as a String.
     * The fileMetaInformation is NOT included in the String.
     *@return String: The contents of this DicomObject as a String.
     */
    public String toString()
    {
		// Uses the one-argument enumerateVRs and VRDumper instead of DumpUtils, so the text can
		// differ from what dumpVRs produces.
		Enumeration e = enumerateVRs(false);
		StringBuffer text = new StringBuffer();
        // A failure while dumping is printed, and the text gathered up to that point is still
        // returned.
        try 
		{
			while (e.hasMoreElements())
			{
            	text.append(VRDumper.dump((VR)e.nextElement(), 0) );
			}
		} catch (Exception err)
		{
			err.printStackTrace();
		}
		// A line separator is prepended so the dump starts on its own line when concatenated.
		return System.getProperty("line.separator")+text.toString();
    }
    
}
