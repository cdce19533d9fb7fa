/*
 * Holds the result, source and reason of an association rejection, such as the ones ResponsePolicy
 * builds, and renders them as a labelled text block. Values are stored as given without checks.
 * toString maps each value it knows to a name and prints UNKNOWN for anything else.
 */
package com.garberex.dicom.network;

import com.garberex.tool.StringTool;

public class Reject extends Response
{
    /**
     * Result values: 1 is permanent, 2 is transient.
     */
    public static int RESULT_PERMANENT = 1;
    public static int RESULT_TRANSIENT = 2;
    /**
     * Source values name the party that rejected: the service user (1), the ACSE provider (2) or
     * the presentation provider (3).
     */
    public static int SOURCE_SERVICE_USER = 1;
    public static int SOURCE_SERVICE_PROVIDER_ACSE = 2;
    public static int SOURCE_SERVICE_PROVIDER_PRESENTATION = 3;
    /**
     * Reason values used with the service-user source.
     */
    public static int REASON_NO_REASON_GIVEN = 1;
    public static int REASON_APPLICATION_CONTEXT_NAME_NOT_SUPPORTED = 2;
    public static int REASON_CALLING_AETITLE_NOT_RECOGNIZED = 3;
    public static int REASON_CALLED_AETITLE_NOT_RECOGNIZED = 7;
    /**
     * Reason values for the ACSE source. They reuse the numbers 1 and 2 of the service-user
     * reasons, so a reason number only has a fixed meaning together with its source.
     */
    public static int REASON_ACSE_NO_REASON_GIVEN = 1;
    public static int REASON_PROTOCOL_NOT_SUPPORTED = 2;
    /**
     * Reason values for the presentation source, again reusing the numbers 1 and 2.
     */
    public static int REASON_TEMPORARY_CONGESTION = 1;
    public static int REASON_LOCAL_LIMIT_EXCEEDED = 2;
    private int result;
    private int source;
    private int reason;

    /**
     * Any int is accepted for each field; values outside the constants print as UNKNOWN in
     * toString.
     */
    public Reject(int result, int source, int reason)
    {
        this.result = result;
        this.source = source;
        this.reason = reason;
    }

    public int getResult()
    {
        return result;
    }

    public int getSource()
    {
        return source;
    }

    public int getReason()
    {
        return reason;
    }

    @Override
    public String toString()
    {
        // Label column width passed to StringTool.fstr for each of the three lines.
        int maxLengthToConsider = 15;
        String stringToReturn = "******************* ASSOCIATE REJECT *******************\n";
        
        stringToReturn  += StringTool.fstr("result:", maxLengthToConsider);
        
        // Example: result 1, source 1 and reason 7 print REJECTED_PERMANENT, DICOM_UL_SERVICE_USER
        // and CALLED_AETITLE_NOT_RECOGNIZED on three labelled lines between the banners.
        if (result == RESULT_PERMANENT)
        {
            stringToReturn += "REJECTED_PERMANENT";
        }
        else
        {
            if (result == RESULT_TRANSIENT)
            {
                stringToReturn += "REJECTED_TRANSIENT";
            }
            else
            {
                stringToReturn += "UNKNOWN";
            }
        }
        
        stringToReturn += "\n";
        stringToReturn += StringTool.fstr("source:", maxLengthToConsider);
        
        if (source == SOURCE_SERVICE_USER)
        {
            stringToReturn += "DICOM_UL_SERVICE_USER";
        }
        else if (source == SOURCE_SERVICE_PROVIDER_ACSE)
        {
            stringToReturn += "DICOM_UL_SERVICE_PROVIDER_ACSE";
        }
        else if (source == SOURCE_SERVICE_PROVIDER_PRESENTATION)
        {
            stringToReturn += "DICOM_UL_SERVICE_PROVIDER_PRESENTATION";
        }
        else
        {
            stringToReturn += "UNKNOWN";
        }
        
        stringToReturn += "\n";
        stringToReturn += StringTool.fstr("reason:", maxLengthToConsider);
        
        // A reason matching none of the constants, such as 0 or 5, falls through every branch and
        // prints UNKNOWN.
        if (reason == REASON_NO_REASON_GIVEN && source == SOURCE_SERVICE_USER)
        {
            stringToReturn += "NO_REASON_GIVEN";
        }
        else
        {
            if (reason == REASON_APPLICATION_CONTEXT_NAME_NOT_SUPPORTED && source == SOURCE_SERVICE_USER)
            {
                stringToReturn += "APPLICATIONCONTEXTNAME_NOT_SUPPORTED";
            }
            else
            {
                if (reason == REASON_CALLING_AETITLE_NOT_RECOGNIZED)
                {
                    stringToReturn += "CALLING_AETITLE_NOT_RECOGNIZED";
                }
                else
                {
                    if (reason == REASON_CALLED_AETITLE_NOT_RECOGNIZED)
                    {
                        stringToReturn += "CALLED_AETITLE_NOT_RECOGNIZED";
                    }
                    else
                    {
                        if (reason == REASON_ACSE_NO_REASON_GIVEN && source == SOURCE_SERVICE_PROVIDER_ACSE)
                        {
                            stringToReturn += "NO_REASON_GIVEN";
                        }
                        else
                        {
                            if (reason == REASON_PROTOCOL_NOT_SUPPORTED && source == SOURCE_SERVICE_PROVIDER_ACSE)
                            {
                                stringToReturn += "PROTOCOL_NOT_SUPPORTED";
                            }
                            else
                            {
                                if (reason == REASON_TEMPORARY_CONGESTION)
                                {
                                    stringToReturn += "TEMPORARY_CONGESTION";
                                }
                                else
                                {
                                    if (reason == REASON_LOCAL_LIMIT_EXCEEDED)
                                    {
                                        stringToReturn += "LOCAL_LIMIT_EXCEEDED";
                                    }
                                    else
                                    {
                                        stringToReturn += "UNKNOWN";
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        
        stringToReturn += "\n";
        stringToReturn += "********************************************************";
        
        return stringToReturn;
    }
}
