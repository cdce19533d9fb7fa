/*
 * Static debug level and message output shared by the library: a level of 0 prints nothing, and
 * higher levels let the callers print more detail.
 */
package com.garberex.dicom;

public class Debug
{
    public static int level = 0;

    public static void printMessage(String message)
    {
        System.err.println(message);
    }

    public static void printMessage(String message, int group, int element)
    {
        System.err.println("(" + DumpUtils.hex(group, 4) + "," + DumpUtils.hex(element, 4) + ") " + message);
    }
}
