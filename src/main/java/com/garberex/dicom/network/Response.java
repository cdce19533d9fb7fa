/*
 * The answer to an associate request: an Acknowledge, a Reject or an Abort.
 */
package com.garberex.dicom.network;

public abstract class Response
{
}
