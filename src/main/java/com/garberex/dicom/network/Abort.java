/*
 * Holds the source and reason codes of a DICOM upper-layer abort; both are set only by the
 * constructor, and toString renders them as readable names.
 */
package com.garberex.dicom.network;

/**
 * Abort.
 *
 */

public class Abort extends Response
{
    public static int SOURCE_SERVICE_USER = 0;
    public static int SOURCE_SERVICE_PROVIDER = 2;

    public static int REASON_NOT_SPECIFIED = 0;
    public static int REASON_UNRECOGNIZED_PDU = 1;
    public static int REASON_UNEXPECTED_PDU = 2;
    public static int REASON_UNRECOGNIZED_PDU_PARAMETER = 4;
    public static int REASON_UNEXPECTED_PDU_PARAMETER = 5;
    public static int REASON_INVALID_PDU_PARAMETER_VALUE = 6;

    private int source;
    private int reason;

    /**
     * Creates a new Abort object
     */
    public Abort(int source, int reason)
    {
	this.source = source;
	this.reason = reason;
    }

    /**
     * Returns the source, either SERVICE_USER or SERVICE_PROVIDER
     */
    public int getSource()
    {
	return source;
    }

    /**
     * Returns the reason exactly as given; the constructor does not check it against the REASON
     * constants.
     */
    public int getReason()
    {
	return reason;
    }

    /**
     * Returns the information contained in this object, formatted into a String
     * 
     */
    public String toString()
    {
	String s = "[abort, source: ";

    	// Source value 1 and any other unlisted source print as UNKNOWN. Reason 3 has no constant
    	// and also prints as UNKNOWN.
    	if (source == SOURCE_SERVICE_USER)
	    s += "DICOM_UL_SERVICE_USER";
	else if (source == SOURCE_SERVICE_PROVIDER)
	    s += "DICOM_UL_SERVICE_PROVIDER";
	else
	    s += "UNKNOWN";

	s += ", reason: ";

	if (reason == REASON_NOT_SPECIFIED)
	    s += "REASON_NOT_SPECIFIED";
	else if (reason == REASON_UNRECOGNIZED_PDU)
	    s += "UNRECOGNIZED_PDU";
	else if (reason == REASON_UNEXPECTED_PDU)
	    s += "UNEXPECTED_PDU";
	else if (reason == REASON_UNRECOGNIZED_PDU_PARAMETER)
	    s += "UNRECOGNIZED_PDU_PARAMETER";
	else if (reason == REASON_UNEXPECTED_PDU_PARAMETER)
	    s += "UNEXPECTED_PDU_PARAMETER";
	else if (reason == REASON_INVALID_PDU_PARAMETER_VALUE)
	    s += "INVALID_PDU_PARAMETER_VALUE";
	else
	    s += "UNKNOWN";

	return s + "]";
    }
}
