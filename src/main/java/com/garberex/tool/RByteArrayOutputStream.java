/*
 * The byte array output stream the network code creates.
 */
package com.garberex.tool;

import java.io.ByteArrayOutputStream;

public class RByteArrayOutputStream extends ByteArrayOutputStream
{
}
