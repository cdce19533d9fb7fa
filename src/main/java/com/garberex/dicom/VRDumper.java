/*
 * The one-line text of a VR that DicomObject.toString uses; the same text as DumpUtils gives.
 */
package com.garberex.dicom;

public class VRDumper
{
    public static String dump(VR vr, int level)
    {
        return DumpUtils.dumpVR(vr, level);
    }
}
