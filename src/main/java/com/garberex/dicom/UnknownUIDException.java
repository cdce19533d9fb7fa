/*
 * Checked exception for a UID string that the UID registry does not hold.
 */
package com.garberex.dicom;

public class UnknownUIDException extends Exception
{
    public UnknownUIDException(String message)
    {
        super(message);
    }
}
