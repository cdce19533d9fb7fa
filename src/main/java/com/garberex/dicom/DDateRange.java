/*
 * A date range as used in queries: start-end, where either side may be left open.
 */
package com.garberex.dicom;

public class DDateRange
{
    private DDate start;
    private DDate end;

    public DDateRange(String value) throws DicomException
    {
        int dash = value.indexOf('-');
        if (dash == -1)
            throw new DicomException("Not a date range: " + value);
        String first = value.substring(0, dash).trim();
        String second = value.substring(dash + 1).trim();
        if (first.length() > 0)
            start = new DDate(first);
        if (second.length() > 0)
            end = new DDate(second);
    }

    public String toString()
    {
        return (start == null ? "" : start.toString()) + "-" + (end == null ? "" : end.toString());
    }
}
