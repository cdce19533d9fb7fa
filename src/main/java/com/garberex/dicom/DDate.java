/*
 * A date (DA) in the DICOM form YYYYMMDD; the older form YYYY.MM.DD is read as well.
 */
package com.garberex.dicom;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

public class DDate
{
    private LocalDate date;

    public DDate(String value) throws DicomException
    {
        try
        {
            date = LocalDate.parse(value.trim().replace(".", ""), DateTimeFormatter.BASIC_ISO_DATE);
        } catch (DateTimeParseException e)
        {
            throw new DicomException("Not a valid date: " + value);
        }
    }

    public String toString()
    {
        return date.format(DateTimeFormatter.BASIC_ISO_DATE);
    }
}
