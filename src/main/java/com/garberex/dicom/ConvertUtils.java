/*
 * Converts the Java values a caller hands to DicomObject into the form stored for a type code, and
 * stored values back to String or int. Stored forms: String for the text types (DS and IS kept as
 * their text), Person for PN, DDate or DDateRange for DA, Integer for US, SL and AT (group << 16 |
 * element), Short for SS, Long for UL, Float for FL, Double for FD, byte[] for OB, OW, OF and UN,
 * and DicomObject for SQ.
 */
package com.garberex.dicom;

public class ConvertUtils
{
    private static boolean isText(int type)
    {
        switch (type)
        {
        case DDict.tAE: case DDict.tAS: case DDict.tCS: case DDict.tDS: case DDict.tDT:
        case DDict.tIS: case DDict.tLO: case DDict.tLT: case DDict.tSH: case DDict.tST:
        case DDict.tTM: case DDict.tUI: case DDict.tUT:
            return true;
        default:
            return false;
        }
    }

    private static boolean isBinary(int type)
    {
        return type == DDict.tOB || type == DDict.tOW || type == DDict.tOF || type == DDict.tUN;
    }

    private static DicomException mismatch(Object value, int type)
    {
        return new DicomException(value.getClass().getName() + " value not allowed for VR " + DDict.VR_CODES[type]);
    }

    public static Object convert(String value, int type) throws DicomException
    {
        if (isText(type))
            return value;
        if (type == DDict.tPN)
            return new Person(value);
        if (type == DDict.tDA)
            return value.indexOf('-') == -1 ? (Object) new DDate(value) : new DDateRange(value);
        if (isBinary(type))
            return value.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        try
        {
            if (type == DDict.tFL || type == DDict.tFD)
                return convert(Double.valueOf(value.trim()), type);
            if (type == DDict.tAT)
                return Integer.valueOf((int) Long.parseLong(value.trim(), 16));
            return convert(Long.valueOf(value.trim()), type);
        } catch (NumberFormatException e)
        {
            throw new DicomException("Not a number for VR " + DDict.VR_CODES[type] + ": " + value);
        }
    }

    public static Object convert(byte[] value, int type) throws DicomException
    {
        if (isBinary(type))
            return value;
        if (isText(type) || type == DDict.tPN || type == DDict.tDA)
            return convert(new String(value, java.nio.charset.StandardCharsets.ISO_8859_1), type);
        throw mismatch(value, type);
    }

    /** Integer, Float, Double, Short and Long values. */
    public static Object convert(Number value, int type) throws DicomException
    {
        switch (type)
        {
        case DDict.tUS: case DDict.tSL: case DDict.tAT:
            return Integer.valueOf(value.intValue());
        case DDict.tSS:
            return Short.valueOf(value.shortValue());
        case DDict.tUL:
            return Long.valueOf(value.longValue());
        case DDict.tFL:
            return Float.valueOf(value.floatValue());
        case DDict.tFD:
            return Double.valueOf(value.doubleValue());
        case DDict.tIS:
            return String.valueOf(value.longValue());
        case DDict.tDS:
            return value instanceof Float || value instanceof Double ? String.valueOf(value.doubleValue()) : value.toString();
        default:
            throw mismatch(value, type);
        }
    }

    public static Object convert(Person value, int type) throws DicomException
    {
        if (type != DDict.tPN)
            throw mismatch(value, type);
        return value;
    }

    public static Object convert(DDate value, int type) throws DicomException
    {
        if (type != DDict.tDA)
            throw mismatch(value, type);
        return value;
    }

    public static Object convert(DDateRange value, int type) throws DicomException
    {
        if (type != DDict.tDA)
            throw mismatch(value, type);
        return value;
    }

    /** An int[] holds a group and an element, the value of an AT element. */
    public static Object convert(int[] value, int type) throws DicomException
    {
        if (type != DDict.tAT || value.length != 2)
            throw mismatch(value, type);
        return Integer.valueOf((value[0] << 16) | (value[1] & 0xFFFF));
    }

    public static Object convert(DicomObject value, int type) throws DicomException
    {
        if (type != DDict.tSQ)
            throw mismatch(value, type);
        return value;
    }

    /** A stored value as text: AT as ggggeeee in hex, binary values as hex bytes. */
    public static String convert(Object value, int type)
    {
        if (value instanceof byte[])
            return DumpUtils.hex((byte[]) value);
        if (type == DDict.tAT)
            return DumpUtils.hex(((Integer) value).intValue(), 8);
        return value.toString();
    }

    public static int convertToInt(Object value, int type) throws DicomException
    {
        if (value instanceof Number)
            return ((Number) value).intValue();
        if (value instanceof String)
        {
            try
            {
                return (int) Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e)
            {
                throw new DicomException("Not a number: " + value);
            }
        }
        throw mismatch(value, type);
    }
}
