/*
 * String helpers for the network code: fixed-width columns and UIDs with their zero padding
 * removed.
 */
package com.garberex.tool;

public class StringTool
{
    /** The text padded with spaces to width; longer text is kept whole. */
    public static String fstr(String text, int width)
    {
        StringBuffer result = new StringBuffer(String.valueOf(text));
        while (result.length() < width)
            result.append(' ');
        return result.toString();
    }

    /** The bytes without the trailing zero bytes that pad a UID to even length. */
    public static byte[] trimZeros(byte[] bytes)
    {
        int length = bytes.length;
        while (length > 0 && bytes[length - 1] == 0)
            length--;
        return java.util.Arrays.copyOf(bytes, length);
    }
}
