/*
 * The data dictionary: each Data Element the library knows has an int constant (DDict.d...) that
 * maps to its group, element, type code and name. Type codes follow the value representations in
 * VR_CODES, SQ being 10; a tag not in the dictionary has group and element -1 and type UN.
 */
package com.garberex.dicom;

import java.util.HashMap;

/**
 * Every lookup goes through one of two maps, built once when the class loads from the rows of
 * ENTRIES: one keyed by dictionary constant, one keyed by packed group and element. The public
 * getters turn a missing row into -1, tUN, tUL or a fixed name, so callers never get null from
 * them.
 */
public class DDict
{
    /**
     * Type codes run from 0 to 26 without gaps because each is used directly as an index into
     * VR_CODES; tSQ is 10, so VR_CODES[tSQ] is "SQ". A new code has to take the same position in
     * both lists, or every VR printed from a later code gets the wrong name.
     */
    public static final int tUN = 0, tAE = 1, tAS = 2, tAT = 3, tCS = 4, tDA = 5, tDS = 6, tDT = 7,
        tFL = 8, tFD = 9, tSQ = 10, tIS = 11, tLO = 12, tLT = 13, tOB = 14, tOW = 15, tPN = 16,
        tSH = 17, tSL = 18, tSS = 19, tST = 20, tTM = 21, tUI = 22, tUL = 23, tUS = 24, tUT = 25, tOF = 26;

    /** The two-letter value representation of each type code, indexed by the code. */
    public static final String[] VR_CODES = { "UN", "AE", "AS", "AT", "CS", "DA", "DS", "DT", "FL",
        "FD", "SQ", "IS", "LO", "LT", "OB", "OW", "PN", "SH", "SL", "SS", "ST", "TM", "UI", "UL", "US",
        "UT", "OF" };

    /**
     * Dictionary constants are plain ints, not tags; the group and element come only from the
     * ENTRIES row that names the constant. Each value has to be unique among the d fields because
     * it keys both byConstant and NAMES, and a repeated value would let one entry or name replace
     * another.
     */
    public static final int dCommandGroupLength = 0;
    public static final int dAffectedSOPClassUID = 1;
    public static final int dRequestedSOPClassUID = 2;
    public static final int dCommandField = 3;
    public static final int dMessageID = 4;
    public static final int dMessageIDBeingRespondedTo = 5;
    public static final int dMoveDestination = 6;
    public static final int dPriority = 7;
    public static final int dCommandDataSetType = 8;
    public static final int dStatus = 9;
    public static final int dAffectedSOPInstanceUID = 10;
    public static final int dRequestedSOPInstanceUID = 11;
    public static final int dFileMetaInformationGroupLength = 27;
    public static final int dFileMetaInformationVersion = 28;
    public static final int dMediaStorageSOPClassUID = 29;
    public static final int dMediaStorageSOPInstanceUID = 30;
    public static final int dTransferSyntaxUID = 31;
    public static final int dImplementationClassUID = 32;
    public static final int dImplementationVersionName = 33;
    public static final int dSourceApplicationEntityTitle = 34;
    public static final int dSpecificCharacterSet = 35;
    public static final int dImageType = 36;
    public static final int dInstanceCreationDate = 37;
    public static final int dInstanceCreationTime = 38;
    public static final int dSOPClassUID = 62;
    public static final int dSOPInstanceUID = 63;
    public static final int dStudyDate = 64;
    public static final int dStudyTime = 65;
    public static final int dAccessionNumber = 66;
    public static final int dModality = 67;
    public static final int dManufacturer = 68;
    public static final int dReferringPhysicianName = 69;
    public static final int dReferencedStudySequence = 70;
    public static final int dReferencedSeriesSequence = 71;
    public static final int dReferencedImageSequence = 72;
    public static final int dReferencedSOPClassUID = 73;
    public static final int dReferencedSOPInstanceUID = 74;
    public static final int dDerivationDescription = 75;
    public static final int dPatientName = 100;
    public static final int dPatientID = 101;
    public static final int dPatientBirthDate = 102;
    public static final int dPatientSex = 103;
    public static final int dPatientAge = 104;
    public static final int dSliceThickness = 200;
    public static final int dSpacingBetweenSlices = 201;
    public static final int dReferencePixelX0 = 202;
    public static final int dPhysicalDeltaX = 203;
    public static final int dStudyInstanceUID = 300;
    public static final int dSeriesInstanceUID = 301;
    public static final int dStudyID = 302;
    public static final int dInstanceNumber = 303;
    public static final int dImagePositionPatient = 304;
    public static final int dImageOrientationPatient = 305;
    public static final int dImageComments = 306;
    public static final int dSamplesPerPixel = 460;
    public static final int dPhotometricInterpretation = 462;
    public static final int dPlanarConfiguration = 463;
    public static final int dNumberOfFrames = 464;
    public static final int dFrameIncrementPointer = 465;
    public static final int dRows = 466;
    public static final int dColumns = 467;
    public static final int dPixelSpacing = 470;
    public static final int dBitsAllocated = 475;
    public static final int dHighBit = 476;
    public static final int dBitsStored = 477;
    public static final int dPixelRepresentation = 478;
    public static final int dSmallestImagePixelValue = 479;
    public static final int dLargestImagePixelValue = 480;
    public static final int dWindowCenter = 485;
    public static final int dWindowWidth = 486;
    public static final int dRescaleIntercept = 487;
    public static final int dRescaleSlope = 488;
    public static final int dRedPaletteColorLookupTableDescriptor = 494;
    public static final int dGreenPaletteColorLookupTableDescriptor = 495;
    public static final int dBluePaletteColorLookupTableDescriptor = 496;
    public static final int dRedPaletteColorLookupTableData = 498;
    public static final int dGreenPaletteColorLookupTableData = 499;
    public static final int dBluePaletteColorLookupTableData = 500;
    /**
     * Group 0x7FE0 is the one group that GroupList's enumeration leaves without a computed group
     * length.
     */
    public static final int dPixelData = 1184;
    /**
     * The item and delimiter tags of group 0xFFFE carry no value representation of their own, so
     * they are listed as tUN.
     */
    public static final int dItem = 1185;
    public static final int dItemDelimitationItem = 1186;
    public static final int dSequenceDelimitationItem = 1187;

    /** constant, group, element, type code; the name is in the parallel NAMES array */
    private static final int[][] ENTRIES = {
        { dCommandGroupLength, 0x0000, 0x0000, tUL },
        { dAffectedSOPClassUID, 0x0000, 0x0002, tUI },
        { dRequestedSOPClassUID, 0x0000, 0x0003, tUI },
        { dCommandField, 0x0000, 0x0100, tUS },
        { dMessageID, 0x0000, 0x0110, tUS },
        { dMessageIDBeingRespondedTo, 0x0000, 0x0120, tUS },
        { dMoveDestination, 0x0000, 0x0600, tAE },
        { dPriority, 0x0000, 0x0700, tUS },
        { dCommandDataSetType, 0x0000, 0x0800, tUS },
        { dStatus, 0x0000, 0x0900, tUS },
        { dAffectedSOPInstanceUID, 0x0000, 0x1000, tUI },
        { dRequestedSOPInstanceUID, 0x0000, 0x1001, tUI },
        { dFileMetaInformationGroupLength, 0x0002, 0x0000, tUL },
        { dFileMetaInformationVersion, 0x0002, 0x0001, tOB },
        { dMediaStorageSOPClassUID, 0x0002, 0x0002, tUI },
        { dMediaStorageSOPInstanceUID, 0x0002, 0x0003, tUI },
        { dTransferSyntaxUID, 0x0002, 0x0010, tUI },
        { dImplementationClassUID, 0x0002, 0x0012, tUI },
        { dImplementationVersionName, 0x0002, 0x0013, tSH },
        { dSourceApplicationEntityTitle, 0x0002, 0x0016, tAE },
        { dSpecificCharacterSet, 0x0008, 0x0005, tCS },
        { dImageType, 0x0008, 0x0008, tCS },
        { dInstanceCreationDate, 0x0008, 0x0012, tDA },
        { dInstanceCreationTime, 0x0008, 0x0013, tTM },
        { dSOPClassUID, 0x0008, 0x0016, tUI },
        { dSOPInstanceUID, 0x0008, 0x0018, tUI },
        { dStudyDate, 0x0008, 0x0020, tDA },
        { dStudyTime, 0x0008, 0x0030, tTM },
        { dAccessionNumber, 0x0008, 0x0050, tSH },
        { dModality, 0x0008, 0x0060, tCS },
        { dManufacturer, 0x0008, 0x0070, tLO },
        { dReferringPhysicianName, 0x0008, 0x0090, tPN },
        { dReferencedStudySequence, 0x0008, 0x1110, tSQ },
        { dReferencedSeriesSequence, 0x0008, 0x1115, tSQ },
        { dReferencedImageSequence, 0x0008, 0x1140, tSQ },
        { dReferencedSOPClassUID, 0x0008, 0x1150, tUI },
        { dReferencedSOPInstanceUID, 0x0008, 0x1155, tUI },
        { dDerivationDescription, 0x0008, 0x2111, tST },
        { dPatientName, 0x0010, 0x0010, tPN },
        { dPatientID, 0x0010, 0x0020, tLO },
        { dPatientBirthDate, 0x0010, 0x0030, tDA },
        { dPatientSex, 0x0010, 0x0040, tCS },
        { dPatientAge, 0x0010, 0x1010, tAS },
        { dSliceThickness, 0x0018, 0x0050, tDS },
        { dSpacingBetweenSlices, 0x0018, 0x0088, tDS },
        { dReferencePixelX0, 0x0018, 0x6020, tSL },
        { dPhysicalDeltaX, 0x0018, 0x602C, tFD },
        { dStudyInstanceUID, 0x0020, 0x000D, tUI },
        { dSeriesInstanceUID, 0x0020, 0x000E, tUI },
        { dStudyID, 0x0020, 0x0010, tSH },
        { dInstanceNumber, 0x0020, 0x0013, tIS },
        { dImagePositionPatient, 0x0020, 0x0032, tDS },
        { dImageOrientationPatient, 0x0020, 0x0037, tDS },
        { dImageComments, 0x0020, 0x4000, tLT },
        { dSamplesPerPixel, 0x0028, 0x0002, tUS },
        { dPhotometricInterpretation, 0x0028, 0x0004, tCS },
        { dPlanarConfiguration, 0x0028, 0x0006, tUS },
        { dNumberOfFrames, 0x0028, 0x0008, tIS },
        { dFrameIncrementPointer, 0x0028, 0x0009, tAT },
        { dRows, 0x0028, 0x0010, tUS },
        { dColumns, 0x0028, 0x0011, tUS },
        { dPixelSpacing, 0x0028, 0x0030, tDS },
        { dBitsAllocated, 0x0028, 0x0100, tUS },
        { dBitsStored, 0x0028, 0x0101, tUS },
        { dHighBit, 0x0028, 0x0102, tUS },
        { dPixelRepresentation, 0x0028, 0x0103, tUS },
        { dSmallestImagePixelValue, 0x0028, 0x0106, tUS },
        { dLargestImagePixelValue, 0x0028, 0x0107, tUS },
        { dWindowCenter, 0x0028, 0x1050, tDS },
        { dWindowWidth, 0x0028, 0x1051, tDS },
        { dRescaleIntercept, 0x0028, 0x1052, tDS },
        { dRescaleSlope, 0x0028, 0x1053, tDS },
        { dRedPaletteColorLookupTableDescriptor, 0x0028, 0x1101, tUS },
        { dGreenPaletteColorLookupTableDescriptor, 0x0028, 0x1102, tUS },
        { dBluePaletteColorLookupTableDescriptor, 0x0028, 0x1103, tUS },
        { dRedPaletteColorLookupTableData, 0x0028, 0x1201, tOW },
        { dGreenPaletteColorLookupTableData, 0x0028, 0x1202, tOW },
        { dBluePaletteColorLookupTableData, 0x0028, 0x1203, tOW },
        { dPixelData, 0x7FE0, 0x0010, tOW },
        { dItem, 0xFFFE, 0xE000, tUN },
        { dItemDelimitationItem, 0xFFFE, 0xE00D, tUN },
        { dSequenceDelimitationItem, 0xFFFE, 0xE0DD, tUN },
    };

    /**
     * Both maps hold the very int[] rows of ENTRIES, so a row found by constant and one found by
     * tag are the same array; the maps are raw, so entry casts each result back to int[].
     */
    private static final HashMap byConstant = new HashMap();
    /**
     * The key is group << 16 | element as an int, so PatientName (0x0010,0x0010) becomes
     * 0x00100010. Group 0xFFFE gives a negative key (0xFFFE0000), which still matches because
     * entry(group, element) builds its key the same way.
     */
    private static final HashMap byTag = new HashMap();

    /**
     * Java runs static initializers in textual order, so this block has to stay below ENTRIES and
     * both map declarations, which must already be set when it runs.
     */
    static
    {
        for (int i = 0; i < ENTRIES.length; i++)
        {
            // If two rows shared a constant or a tag, put would keep only the later row, so each
            // constant and each group/element pair belongs in one row only.
            byConstant.put(Integer.valueOf(ENTRIES[i][0]), ENTRIES[i]);
            // The element is ORed into the low 16 bits, so it must fit in 0..0xFFFF; a larger
            // value would spill into the group bits and produce another tag's key.
            byTag.put(Integer.valueOf((ENTRIES[i][1] << 16) | ENTRIES[i][2]), ENTRIES[i]);
        }
    }

    /**
     * Returns null for a constant with no row; each getter below turns that into its own default.
     */
    private static int[] entry(int tag)
    {
        return (int[]) byConstant.get(Integer.valueOf(tag));
    }

    /**
     * Packs the key exactly as the static block does, so (0x0028,0x0010) finds the Rows row;
     * neither part is range-checked here.
     */
    private static int[] entry(int group, int element)
    {
        return (int[]) byTag.get(Integer.valueOf((group << 16) | element));
    }

    /**
     * An unlisted constant gives -1, which DicomException(tag, message) passes on;
     * DumpUtils.hex(-1, 4) then prints it as FFFF.
     */
    public static int getGroup(int tag)
    {
        int[] e = entry(tag);
        return e == null ? -1 : e[1];
    }

    /**
     * The element counterpart of getGroup, with the same -1 for an unlisted constant.
     */
    public static int getElement(int tag)
    {
        int[] e = entry(tag);
        return e == null ? -1 : e[2];
    }

    /**
     * Unlike getTypeCode(group, element), an unlisted constant always gives tUN, because a
     * constant carries no element number to test for a group length.
     */
    public static int getTypeCode(int tag)
    {
        int[] e = entry(tag);
        return e == null ? tUN : e[3];
    }

    /** Group lengths (element 0) are UL in every group, listed or not. */
    public static int getTypeCode(int group, int element)
    {
        int[] e = entry(group, element);
        // For example, (0x0009,0x0000) gives tUL and (0x0009,0x0010) gives tUN, while
        // (0x0000,0x0000) is listed and takes tUL from its row.
        if (e == null)
            return element == 0 ? tUL : tUN;
        return e[3];
    }

    /** The dictionary constant of a group and element, or -1 when the tag is not listed. */
    public static int getTagConstant(int group, int element)
    {
        int[] e = entry(group, element);
        // For example, (0x0028,0x0010) gives 466, the value of dRows.
        return e == null ? -1 : e[0];
    }

    /** The name of a group and element: the constant's name without its d, or a group length. */
    public static String getName(int group, int element)
    {
        int[] e = entry(group, element);
        // NAMES maps each constant to its field name without the leading d, so (0x0010,0x0010)
        // gives "PatientName". Every constant in ENTRIES has to be a public int field whose name
        // starts with d, or get returns null and toString throws NullPointerException.
        if (e != null)
            return NAMES.get(Integer.valueOf(e[0])).toString();
        // An unlisted element 0 of any group is named GroupLength, matching getTypeCode(group,
        // element), which gives it tUL; every other unlisted tag is named Unknown.
        return element == 0 ? "GroupLength" : "Unknown";
    }

    /**
     * Filled by reflection from the public d fields rather than from ENTRIES, so it can also name
     * constants that have no row. It is declared above the block that fills it because static
     * initializers run in textual order.
     */
    private static final HashMap NAMES = new HashMap();

    static
    {
        // getFields returns only public fields, so the private ENTRIES, maps and NAMES are never
        // seen; the t type codes fail the "d" prefix test and VR_CODES fails the int.class test.
        java.lang.reflect.Field[] fields = DDict.class.getFields();
        for (int i = 0; i < fields.length; i++)
        {
            // The test looks at name and type only, so any public int field whose name starts with
            // d is read as a dictionary constant.
            if (fields[i].getName().startsWith("d") && fields[i].getType() == int.class)
            {
                try
                {
                    // getInt(null) reads the static value, and substring(1) drops only the leading
                    // d, so dRows becomes "Rows". If two fields shared a value, the one met last
                    // in reflection order would win, and that order is not specified.
                    NAMES.put(Integer.valueOf(fields[i].getInt(null)), fields[i].getName().substring(1));
                } catch (IllegalAccessException e)
                {
                    // public constants are always readable
                }
            }
        }
    }
}
