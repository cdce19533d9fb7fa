/*
 * Text dumps of VRs, one line each: tag, VR, dictionary name and values, with the items of a
 * sequence indented below it; binary values are shown as hex bytes.
 */
package com.garberex.dicom;

public class DumpUtils
{
    /**
     * Byte arrays longer than this show only their first 16 bytes, followed by their full length
     * in parentheses.
     */
    private static final int MAX_HEX_BYTES = 16;

    /**
     * Pads with leading zeros, then keeps the last digits: hex(0x1A, 4) gives "001A", and hex(-1,
     * 4) cuts "FFFFFFFF" down to "FFFF", so a value too wide loses its high digits.
     */
    public static String hex(int value, int digits)
    {
        String text = Integer.toHexString(value).toUpperCase();
        while (text.length() < digits)
            text = "0" + text;
        return text.substring(text.length() - digits);
    }

    public static String hex(byte[] bytes)
    {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < bytes.length && i < MAX_HEX_BYTES; i++)
            text.append(i == 0 ? "" : " ").append(hex(bytes[i] & 0xff, 2));
        if (bytes.length > MAX_HEX_BYTES)
            text.append(" ... (" + bytes.length + " bytes)");
        return text.toString();
    }

    public static String dumpVR(VR vr, int level)
    {
        String indent = "";
        // Indents two spaces per level; the item headers of a sequence go one step in, and the
        // items' own VRs are dumped recursively at level + 2.
        for (int i = 0; i < level; i++)
            indent += "  ";
        StringBuffer text = new StringBuffer(indent + "(" + hex(vr.group, 4) + "," + hex(vr.element, 4) + ") "
            + DDict.VR_CODES[vr.type] + " " + DDict.getName(vr.group, vr.element));
        if (vr.type == DDict.tSQ)
        {
            text.append("\n");
            for (int i = 0; i < vr.values.size(); i++)
            {
                text.append(indent + "  > item " + (i + 1) + "\n");
                java.util.Enumeration items = ((DicomObject) vr.values.elementAt(i)).enumerateVRs(false);
                while (items.hasMoreElements())
                    text.append(dumpVR((VR) items.nextElement(), level + 2));
            }
            return text.toString();
        }
        text.append(" [");
        for (int i = 0; i < vr.values.size(); i++)
            text.append(i == 0 ? "" : "\\").append(ConvertUtils.convert(vr.values.elementAt(i), vr.type));
        return text.append("]\n").toString();
    }
}
