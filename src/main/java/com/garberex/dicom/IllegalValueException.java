/*
 * Checked exception for a value or field that is not allowed, such as a malformed PDU field or an
 * unknown UID constant.
 */
package com.garberex.dicom;

public class IllegalValueException extends Exception
{
    public IllegalValueException(String message)
    {
        super(message);
    }
}
