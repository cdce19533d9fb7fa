/*
 * The UID registry: the transfer syntaxes and SOP classes the library works with, each under an
 * int constant, looked up by constant or by UID string.
 */
package com.garberex.dicom;

import java.util.HashMap;

public class UID
{
    /**
     * Type codes kept in each UIDEntry. The literal type 1 that ExtendedNegotiationSubItem gives
     * an unrecognised UID is the same value as SOP_CLASS.
     */
    public static final int SOP_CLASS = 1;
    public static final int TRANSFER_SYNTAX = 3;
    public static final int META_SOP_CLASS = 4;

    /**
     * The transfer syntax constants run one after another from ImplicitVRLittleEndian.
     * VR.isEncapsulated depends on that order: any constant above ExplicitVRBigEndian, which here
     * means the three JPEG ones, counts as compressed pixel data.
     */
    public static final int ImplicitVRLittleEndian = 8193;
    public static final int ExplicitVRLittleEndian = 8194;
    public static final int ExplicitVRBigEndian = 8195;
    public static final int JPEGBaseline = 8196;
    public static final int JPEGLossless = 8197;
    public static final int JPEGLosslessFirstOrder = 8198;

    /**
     * The SOP class constants lie in a range apart from the transfer syntaxes, so none of these
     * constants is used by both kinds.
     */
    public static final int Verification = 4097;
    public static final int CTImageStorage = 4098;
    public static final int MRImageStorage = 4099;
    public static final int SecondaryCaptureImageStorage = 4100;
    public static final int PatientRootQueryRetrieveFind = 4101;
    public static final int StudyRootQueryRetrieveFind = 4102;
    public static final int StudyRootQueryRetrieveMove = 4103;
    public static final int BasicGrayscalePrintManagementMeta = 4104;

    /**
     * Both lookup maps are filled from this table. Each row's constant and its UID string must be
     * unique across all rows, or a later row replaces an earlier one in the matching map.
     */
    private static final UIDEntry[] ENTRIES = {
        new UIDEntry(ImplicitVRLittleEndian, "1.2.840.10008.1.2", "Implicit VR Little Endian", "IVLE", TRANSFER_SYNTAX),
        new UIDEntry(ExplicitVRLittleEndian, "1.2.840.10008.1.2.1", "Explicit VR Little Endian", "EVLE", TRANSFER_SYNTAX),
        new UIDEntry(ExplicitVRBigEndian, "1.2.840.10008.1.2.2", "Explicit VR Big Endian", "EVBE", TRANSFER_SYNTAX),
        new UIDEntry(JPEGBaseline, "1.2.840.10008.1.2.4.50", "JPEG Baseline (Process 1)", "JPEG1", TRANSFER_SYNTAX),
        new UIDEntry(JPEGLossless, "1.2.840.10008.1.2.4.57", "JPEG Lossless, Non-Hierarchical (Process 14)", "JPEG14", TRANSFER_SYNTAX),
        new UIDEntry(JPEGLosslessFirstOrder, "1.2.840.10008.1.2.4.70", "JPEG Lossless, Non-Hierarchical, First-Order Prediction (Process 14, Selection Value 1)", "JPEG14SV1", TRANSFER_SYNTAX),
        new UIDEntry(Verification, "1.2.840.10008.1.1", "Verification SOP Class", "VER", SOP_CLASS),
        new UIDEntry(CTImageStorage, "1.2.840.10008.5.1.4.1.1.2", "CT Image Storage", "CT", SOP_CLASS),
        new UIDEntry(MRImageStorage, "1.2.840.10008.5.1.4.1.1.4", "MR Image Storage", "MR", SOP_CLASS),
        new UIDEntry(SecondaryCaptureImageStorage, "1.2.840.10008.5.1.4.1.1.7", "Secondary Capture Image Storage", "SC", SOP_CLASS),
        new UIDEntry(PatientRootQueryRetrieveFind, "1.2.840.10008.5.1.4.1.2.1.1", "Patient Root Query/Retrieve Information Model - FIND", "PRFIND", SOP_CLASS),
        new UIDEntry(StudyRootQueryRetrieveFind, "1.2.840.10008.5.1.4.1.2.2.1", "Study Root Query/Retrieve Information Model - FIND", "SRFIND", SOP_CLASS),
        new UIDEntry(StudyRootQueryRetrieveMove, "1.2.840.10008.5.1.4.1.2.2.2", "Study Root Query/Retrieve Information Model - MOVE", "SRMOVE", SOP_CLASS),
        new UIDEntry(BasicGrayscalePrintManagementMeta, "1.2.840.10008.5.1.1.9", "Basic Grayscale Print Management Meta SOP Class", "BGPM", META_SOP_CLASS),
    };

    /**
     * Raw maps that only the static block fills: byConstant is keyed by the boxed constant and
     * byValue by the exact UID string. Neither map changes after class initialisation.
     */
    private static final HashMap byConstant = new HashMap();
    private static final HashMap byValue = new HashMap();

    /**
     * Static initialisers run in text order, so this block runs after ENTRIES is built; if it were
     * moved above ENTRIES, it would find a null array.
     */
    static
    {
        for (int i = 0; i < ENTRIES.length; i++)
        {
            // Integer keys compare by value, so the key that getUIDEntry(int) boxes finds the key
            // stored here.
            byConstant.put(Integer.valueOf(ENTRIES[i].getConstant()), ENTRIES[i]);
            byValue.put(ENTRIES[i].getValue(), ENTRIES[i]);
        }
    }

    /**
     * An unknown constant, such as 0, raises IllegalValueException instead of returning null.
     */
    public static UIDEntry getUIDEntry(int constant) throws IllegalValueException
    {
        UIDEntry entry = (UIDEntry) byConstant.get(Integer.valueOf(constant));
        if (entry == null)
            throw new IllegalValueException("Unknown UID constant: " + constant);
        return entry;
    }

    public static UIDEntry getUIDEntry(String value) throws UnknownUIDException
    {
        // The value is trimmed before the lookup. String.trim removes leading and trailing
        // characters up to the space, including the NUL that VR.encode pads UI values with, so
        // "1.2.840.10008.1.2\0" finds Implicit VR Little Endian. A null value skips the map and
        // also ends in the exception.
        UIDEntry entry = value == null ? null : (UIDEntry) byValue.get(value.trim());
        if (entry == null)
            throw new UnknownUIDException("Unknown UID: " + value);
        return entry;
    }
}
