/*
 * The attribute store of a DicomObject: its VRs keyed by group and element, enumerated in tag
 * order. With group lengths asked for, the enumeration puts a fresh group length element (gggg,0000)
 * in front of every group but the pixel data group 7FE0, computed for the encoding given.
 */
package com.garberex.dicom;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

public class GroupList
{
    private TreeMap vrs = new TreeMap();

    private static Long key(int group, int element)
    {
        return Long.valueOf(((long) (group & 0xFFFF) << 16) | (element & 0xFFFF));
    }

    public void addVR(VR vr)
    {
        vrs.put(key(vr.group, vr.element), vr);
    }

    public VR getVR(int group, int element)
    {
        return (VR) vrs.get(key(group, element));
    }

    public VR removeVR(int group, int element)
    {
        return (VR) vrs.remove(key(group, element));
    }

    /** Group lengths, if asked for, are computed for implicit VR little endian. */
    public Enumeration enumerateVRs(boolean allGroupsExceptPixel)
    {
        return enumerateVRs(allGroupsExceptPixel, UID.ImplicitVRLittleEndian, false);
    }

    public Enumeration enumerateVRs(boolean allGroupsExceptPixel, int transferSyntax, boolean explicitVR)
    {
        Vector result = new Vector();
        if (!allGroupsExceptPixel)
        {
            result.addAll(vrs.values());
            return result.elements();
        }
        VR groupLength = null;
        for (Iterator i = vrs.values().iterator(); i.hasNext();)
        {
            VR vr = (VR) i.next();
            if (vr.element == 0)
                continue; // replaced by the computed one
            if (vr.group != 0x7FE0 && (groupLength == null || groupLength.group != vr.group))
            {
                groupLength = new VR(vr.group, 0, DDict.tUL);
                groupLength.values.addElement(Long.valueOf(0));
                groupLength.empty = false;
                result.addElement(groupLength);
            }
            if (vr.group != 0x7FE0)
            {
                long length = ((Long) groupLength.values.elementAt(0)).longValue();
                groupLength.values.setElementAt(Long.valueOf(length + vr.getSize(explicitVR, transferSyntax)), 0);
            }
            result.addElement(vr);
        }
        return result.elements();
    }
}
