package com.garberex.dicom.network;

import com.garberex.dicom.Debug;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UID;
import com.garberex.dicom.UIDEntry;
import com.garberex.dicom.UnknownUIDException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.Vector;

/**
 * The Association class represents a 'protocol machine' as defined in the 
 * DICOM 3.0 standard.
 */
public class Association {
    
    public static String implementationClassUID = "1.2.276.0.37.1.2.60.0.1";
    public static String implementationVersionName = "dicomnet_2_4";

    private int maxPduLength;  // from associate request or response

    private InputStream inputStream;
    private OutputStream outputStream;
    private PushbackInputStream pushbackInputStream;
    private Request request; // the request
    private Acknowledge acknowledge; // the response
    private ByteArrayOutputStream commandBuffer;
    private ByteArrayOutputStream dataBuffer;

    private AssociateRequestPdu associateRequestPdu;
    private AssociateAcknowledgePdu associateAcknowledgePdu;
    private Vector presentationContextResponseItems;


    private boolean commandComplete = false;
    private boolean dataComplete = false;
    private int currentPresentationContextId;  // the pres. ctx. id of last received pdv
    private boolean sequenceUndefLen = true;


    /**
     * Create an Association object. Associations are for accepting or 
     * requesting presentation contexts and for the use of sending and 
     * receiving messages.
     * 
     * @param inputStream An InputStream to use.
     * @param outputStream An OutputStream to use.
     */
    public Association(InputStream inputStream, OutputStream outputStream) {
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        pushbackInputStream = new PushbackInputStream(inputStream);
        commandBuffer = new ByteArrayOutputStream();
        dataBuffer = new ByteArrayOutputStream();
    }
    
    
    public void setImplementationVersionName(String implementationVersionName) {
        Association.implementationVersionName = implementationVersionName;      
    }
    
    
    public String getImplementationVersionName() {
        return implementationVersionName;
    }
    
    
    public void setImplementationClassUID(String implementationClassUID) {
        Association.implementationClassUID = implementationClassUID;      
    }
    
    
    public String getImplementationClassUID() {
        return implementationClassUID;
    }

    
    public void setSequenceUndefLen(boolean sequenceUndefLen) {
        this.sequenceUndefLen = sequenceUndefLen;
    }
    
    
    public boolean isSequenceUndefLen() {
        return sequenceUndefLen;
    }

    /**
     * Wait for a new command dataset on the association.
     * 
     * @return The new DicomObject, null if something arrived on the stream
     *      that isn't compatible.
     * @exception IOException An I/O error occurred.
     * @exception IllegalValueException An illegally formatted field was read.
     * @exception DicomException An error occurred somewhere in 
     *      com.garberex.dicom.
     * @exception UnknownUIDException An unknown Unique Identifier was found.
     */    
    public DicomObject receiveCommand() throws IOException, 
            IllegalValueException, DicomException, UnknownUIDException {
        byte[] buffer = receiveCommandAsByteArray();
        if (buffer != null) {
            DicomObject dicomObject = new DicomObject();
            dicomObject.read(new ByteArrayInputStream(buffer), UID.ImplicitVRLittleEndian, true);
            buffer = null;
            return dicomObject;
        }
        return null;
    }
    
    
    /**
     * Wait for a new command dataset on the association.
     * 
     * @return A byte array which contains the new command dataset on the
     *      association, null if something arrived on the stream that isn't 
     *      compatible.
     * @exception IOException An I/O error occurred.
     * @exception IllegalValueException An illegally formatted field was read.
     */
    public byte[] receiveCommandAsByteArray() 
                    throws IOException, IllegalValueException {
        
        if (commandComplete) {
            byte[] buffer = commandBuffer.toByteArray();
            commandBuffer.reset();
            commandComplete = false;
            return buffer;
        } else {
            int completed = readPdvs();
            if (completed == 8) { // command set complete
                byte[] buffer = commandBuffer.toByteArray();
                commandBuffer.reset();
                commandComplete = false;
                return buffer;
            } else {
                return null;
            }
        }
    }
    
    
    /**
     * Wait for a new dataset on the association.
     * 
     * @return The new DicomObject, null if something arrived on the stream
     *      that isn't compatible.
     * @exception IOException An I/O error occurred.
     * @exception IllegalValueException An illegally formatted field was read.
     * @exception DicomException An error occurred somewhere in 
     *      com.garberex.dicom.
     * @exception UnknownUIDException An unknown Unique Identifier was found.
     */    
    public DicomObject receiveData() throws IOException, IllegalValueException,
                    DicomException, UnknownUIDException {
        byte[] buffer = receiveDataAsByteArray();
        int transferSyntaxConstant = UID.ImplicitVRLittleEndian;
        
        int currentPresentationContext = getCurrentPresentationContext();
        
        if (Debug.level > 0) {
            Debug.printMessage("current presentation context: " + currentPresentationContext);
        }
        try {
            if (acknowledge != null) {
                for (int i = 0; i < acknowledge.getPresentationContexts(); i++) {
                    if (currentPresentationContext == acknowledge.getID(i)) {
                        transferSyntaxConstant = acknowledge.getTransferSyntax(i).getConstant();
                    }
                }
            }
            if (Debug.level > 0) {
                Debug.printMessage("current transfer syntax: " + UID.getUIDEntry(transferSyntaxConstant).getName());
            }
        } catch (Throwable t) {
            if (Debug.level > 0) {
                t.printStackTrace();
                System.err.println("could not derive transfer syntax from current pc " + currentPresentationContext + ", trying with ImplicitLittleEndian");
            }
        }
        
        if (buffer != null) {
            DicomObject dicomObject = new DicomObject();
            dicomObject.read(new ByteArrayInputStream(buffer), 
                    transferSyntaxConstant, true);

            buffer = null;
            return dicomObject;
        }
        return null;
    }
    

    /**
     * Wait for a new dataset on the association.
     * 
     * @return A byte array which contains the new dataset on the
     *      association, null if something arrived on the stream that isn't 
     *      compatible.
     * @exception IOException An I/O error occurred.
     * @exception IllegalValueException An illegally formatted field was read.
     */    
    public byte[] receiveDataAsByteArray() 
                    throws IOException, IllegalValueException {
        
        if (dataComplete) {
            byte[] buffer = dataBuffer.toByteArray();
            dataBuffer.reset();
            dataComplete = false;
            return buffer;
        } else {
            int completed = readPdvs();
            if (completed == 9) { // data set complete
                byte[] buffer = dataBuffer.toByteArray();
                dataBuffer.reset();
                dataComplete = false;
                return buffer;
            } else {
                return null;
            }
        }
    }
    

    /**
     * Respond to the Associate Request as the Service Provider.
     * 
     * @param associateResponse The associate response, can be one of the 
     *      following objects: reject, abort, or acknowledge.
     * @exception IOException An I/O error occurred.
     * @exception IllegalValueException An illegally formatted field was read.
     */
    public void sendAssociateResponse(Response associateResponse) 
                    throws IOException, IllegalValueException {
        if (associateResponse instanceof Abort) {
            Abort abort = (Abort)associateResponse;
            AbortPdu abortPdu = 
                    new AbortPdu(abort.getSource(), abort.getReason());
            abortPdu.write(outputStream);
        } else if (associateResponse instanceof Reject) {
            Reject reject = (Reject)associateResponse;
            AssociateRejectPdu associateRejectPdu =
                    new AssociateRejectPdu(reject.getResult(),
                    reject.getSource(), reject.getReason());
            associateRejectPdu.write(outputStream);
        } else if (associateResponse instanceof Acknowledge) {
            this.acknowledge = (Acknowledge)associateResponse;
            associateAcknowledgePdu = 
                        new AssociateAcknowledgePdu(acknowledge);
            associateAcknowledgePdu.write(outputStream);
            presentationContextResponseItems = 
                        associateAcknowledgePdu.getPresentationContextResponseItems();
        }
    }

    
    /**
     * Release the association as the Service Provider.
     * 
     * @exception IOException An I/O error occurred.
     * @exception IllegalValueException An illegally formatted field was read.
     */
    public void sendReleaseResponse() throws IOException, IllegalValueException {
        int pduType = 0x06;
        DataOutputStream dataOutputStream = 
                    new DataOutputStream(outputStream);
        outputStream.write(pduType);
        outputStream.write(0);
        dataOutputStream.writeInt(4);
        dataOutputStream.writeInt(0);
    }


    
    /**
     * Send a DicomObject pair in a suitable presentation context.
     * 
     * @param abstractSyntaxConstant The abstract syntax constant of the 
     *          presentation context to use.
     * @param commandDicomObject A DicomObject containing the command part.
     * @param dataDicomObject A DicomObject containing the data part.
     * @exception IOException An I/O error occurred.
     * @exception IllegalValueException An illegally formatted field was read 
     *          or an illegal value was provided.
     * @exception DicomException An error occurred somewhere in 
     *      com.garberex.dicom.
     */
    public void send(int abstractSyntaxConstant, 
                     DicomObject commandDicomObject, 
                     DicomObject dataDicomObject) throws IOException,
            IllegalValueException, DicomException {
        
        int presentationContextID = -1;
                
        // now search the pres. ctx. id to use in the requested and acknowledged
        // presentation contexts
        
        // first, some sanity checks
        UIDEntry abstractSyntax = UID.getUIDEntry(abstractSyntaxConstant);
        
        if (abstractSyntax.getType() != UID.META_SOP_CLASS
                && abstractSyntax.getType() != UID.SOP_CLASS) {
            throw new IllegalValueException(
                    "first argument should be Meta SOP Class or SOP Class");
        }

        // select an acceptable abstract syntax that is also accepted by the SP
        search: for (int j = 0; j < request.getPresentationContexts(); j++) {
            if (request.getAbstractSyntax(j).getConstant() == abstractSyntaxConstant) {
                presentationContextID = request.getID(j);
                for (int i = 0; i < acknowledge.getPresentationContexts(); i++) {
                    if (acknowledge.getID(i) == presentationContextID) {
                        if (acknowledge.getResult(i) == 0) { // accepted
                            break search;
                        }
                    }
                }                
            }
        }     

        if (presentationContextID == -1) {
            throw new IllegalValueException(
                    "no accepted presentation context with specified " 
                    + "abstract syntax");
        }
        
        sendInPresentationContext(presentationContextID, 
                commandDicomObject, dataDicomObject);
    }


    
    /**
     * Send a DicomObject pair in a presentation context with a certain 
     * presentation context id.
     * 
     * @param presentationContextIdConstant The id of the presentation context 
     *          to use.
     * @param commandDicomObject A DicomObject containing the command part.
     * @param dataDicomObject A DicomObject containing the data part.
     * @exception IOException An I/O error occurred.
     * @exception IllegalValueException An illegally formatted field was read 
     *          or an illegal value was provided.
     * @exception DicomException An error occurred somewhere in 
     *      com.garberex.dicom.
     */
    public void send(byte presentationContextIdConstant,
            DicomObject commandDicomObject,
            DicomObject dataDicomObject) throws IOException,
            IllegalValueException, DicomException {
        
        sendInPresentationContext((int)presentationContextIdConstant, 
                commandDicomObject, dataDicomObject);
    }


    
    /**
     * Send a DicomObject pair in a presentation context with a certain 
     * presentation context id.
     * 
     * @param presentationContextIdConstant The id of the presentation context 
     *          to use.
     * @param commandDicomObject A DicomObject containing the command part.
     * @param dataDicomObject A DicomObject containing the data part.
     * @exception IOException An I/O error occurred.
     * @exception IllegalValueException An illegally formatted field was read 
     *          or an illegal value was provided.
     * @exception DicomException An error occurred somewhere in 
     *      com.garberex.dicom.
     */
    public void sendInPresentationContext(byte presentationContextIdConstant,
            DicomObject commandDicomObject,
            DicomObject dataDicomObject) throws IOException,
            IllegalValueException, DicomException {
        
         sendInPresentationContext((int)presentationContextIdConstant, 
                commandDicomObject, dataDicomObject);
    }
    
    
    /**
     * Send a DicomObject pair in a presentation context with a certain 
     * presentation context id.
     * 
     * @param presentationContextIdConstant The id of the presentation context 
     *          to use.
     * @param commandDicomObject A DicomObject containing the command part.
     * @param dataDicomObject A DicomObject containing the data part.
     * @exception IOException An I/O error occurred.
     * @exception IllegalValueException An illegally formatted field was read 
     *          or an illegal value was provided.
     * @exception DicomException An error occurred somewhere in 
     *      com.garberex.dicom.
     */
    public void sendInPresentationContext(int presentationContextIdConstant, 
            DicomObject commandDicomObject,
            DicomObject dataDicomObject) throws IOException,
            IllegalValueException, DicomException {
                
        int contextIndex = -1;
        for (int i = 0; i < acknowledge.getPresentationContexts(); i++) {
            if (presentationContextIdConstant == acknowledge.getID(i)) {
                contextIndex = i;
            }
        }
        
        if (contextIndex == -1) {
            throw new IllegalValueException("presentation context with " 
                    + "specified id not present in Acknowledge");
        }
        if (acknowledge.getResult(contextIndex) != 0) {
            throw new IllegalValueException("not an accepted presentation "
                    + "context");
        }
        UIDEntry transferSyntax = acknowledge.getTransferSyntax(
                    contextIndex);
        if (transferSyntax == null) {
            System.out.println("NULL");
        }
        PduOutputStream pduOutputStream = new PduOutputStream(outputStream, 
                maxPduLength, presentationContextIdConstant, (byte)1);
        commandDicomObject.write(pduOutputStream, false, UID.ImplicitVRLittleEndian, sequenceUndefLen);
        pduOutputStream.close();
        if (dataDicomObject != null) {
            pduOutputStream = new PduOutputStream(outputStream, maxPduLength, 
                    presentationContextIdConstant, (byte)0);
            dataDicomObject.write(pduOutputStream, false, 
                    transferSyntax.getConstant(), true);
            pduOutputStream.close();
        }             
    }

    

    /**
     * Look at the first byte of the incoming stream. This method can be used 
     * by the service provider to handle the received association messages. The
     * incoming stream <em>must</em> contain an association message when this 
     * method is called for a first time. 
     * 
     * @return 14 for an associate request, 15 for an associate acknowledge,
     *      16 for an associate reject, 10 for a data message, 11 for a
     *      release request, 13 for a release response or 12 for an abort.
     * @exception IOException An I/O error occurred.
     * @exception IllegalValueException An illegally formatted field was read.
     */
    public int peek() throws IOException, IllegalValueException {  
        int data = pushbackInputStream.read();
        if (data == -1) {
            throw new IOException("end of stream reached");
        }
        pushbackInputStream.unread(data);
        
        if (data == 0x01) {
            return 14;
        } else if (data == 0x02) {
            return 15;
        } else if (data == 0x03) {
            return 16;
        } else if (data == 0x04) {
            return 10;
        } else if (data == 0x05) {
            return 11;
        } else if (data == 0x06) {
            return 13;
        } else if (data == 0x07) {
            return 12;
        } else {
            throw new IllegalValueException("Unexpected byte read: " + data);
        }
    }    
    
    
    /**
     * Read P-DATA PDUs until a command or data set is complete.
     * 
     * @return 8 if a command set is complete, 9 if a data set is complete.
     */
    private int readPdvs() throws IOException, IllegalValueException {
               
        int pduType;
        int pduLength;
        int itemLength;
        byte header;
        DataInputStream dataInputStream = 
                new DataInputStream(pushbackInputStream);
        DataOutputStream dataOutputStream = 
                new DataOutputStream(outputStream);
        
        do {
            pduType = pushbackInputStream.read();
            if (Debug.level > 0) {
                System.out.println("incoming PDU");
                System.out.println("PDU type: " + pduType);
            }
                
            if (pduType != 0x04) {
                throw new IllegalValueException(
                        "first byte of PDATA-PDU not 0x04 but '" + pduType
                        + "'");
            }

            dataInputStream.skipBytes(1);

            pduLength = dataInputStream.readInt();
            if (Debug.level > 0)
                System.out.println("PDU length: " + pduLength);
            
            while (pduLength > 0) {

                itemLength = dataInputStream.readInt();
                if (Debug.level > 0)
                    System.out.println("item length: " + itemLength);
                if (itemLength < 2 || itemLength > pduLength - 4) {
                    throw new IllegalValueException("illegal item length of "
                            + "PDV item: " + itemLength);
                }
                
                // presentation context id
                pduLength -= (itemLength + 4);
                currentPresentationContextId = dataInputStream.readUnsignedByte();
                if (Debug.level > 0) {
                    System.out.println("presentation context id: " 
                            + currentPresentationContextId);
                }
                
                header = dataInputStream.readByte();
                if (Debug.level > 0) {
                    System.out.println("header value: " + header);
                }
                
                if (header == 0) { // data fragment
                    copyBytes(dataInputStream, dataBuffer, itemLength - 2);
                } else if (header == 1) { // command fragment
                    copyBytes(dataInputStream, commandBuffer, itemLength - 2);
                } else if (header == 2) { // last data fragment
                    copyBytes(dataInputStream, dataBuffer, itemLength - 2);
                    dataComplete = true;
                } else if (header == 3) { // last command fragment
                    copyBytes(dataInputStream, commandBuffer, itemLength - 2);
                    commandComplete = true;
                } else {
                    throw new IllegalValueException("illegal value for header "
                            + "of PDV item");
                }   
            }
            if (commandComplete) {
                return 8;
            }
        } while (dataComplete == false);
        return 9;
    }


    private static void copyBytes(DataInputStream in, ByteArrayOutputStream out,
            int length) throws IOException {
        byte[] chunk = new byte[Math.min(length, 8192)];
        while (length > 0) {
            int n = Math.min(length, chunk.length);
            in.readFully(chunk, 0, n);
            out.write(chunk, 0, n);
            length -= n;
        }
    }

    
    /**
     * The presentation context currently used for the most recently received
     * message.
     * 
     * @return integer value of presentation context id
     */
    public int getCurrentPresentationContext() {
        return currentPresentationContextId;
    }
    
    
    public UIDEntry getCurrentAbstractSyntax() throws IllegalValueException{
        for (int i = 0; i < request.getPresentationContexts(); i++) {
            if (currentPresentationContextId == request.getID(i)) {
                return request.getAbstractSyntax(i);
            }
        }
        throw new IllegalValueException("no abstract syntax in request found "
                + "for received presentation context id: " 
                + currentPresentationContextId);
    }



    /**
     * Receive an Associate Request.
     *
     * @return The Request object associated with the AssociateRequestPdu.
     * @exception IOException An I/O error occurred.
     * @exception UnknownUIDException An unknown Unique Identifier was found.
     * @exception IllegalValueException An illegally formatted field was read 
     *          or an illegal value was provided.
     */
    public Request receiveAssociateRequest() 
            throws IOException, UnknownUIDException, IllegalValueException {

        associateRequestPdu = new AssociateRequestPdu();
        associateRequestPdu.read(pushbackInputStream);
        maxPduLength = associateRequestPdu.getRequest().getMaxPduSize();
        request = associateRequestPdu.getRequest();
        return request;
    }


    /**
     * Receive an Associate Response.
     * 
     * @return A Response (either an Acknowledge, Reject, or Abort object).
     * @exception IOException An I/O error occurred.
     * @exception UnknownUIDException An unknown Unique Identifier was found.
     * @exception IllegalValueException An illegally formatted field was read 
     *          or an illegal value was provided.
     */
    public Response receiveAssociateResponse()
                    throws IOException, UnknownUIDException, IllegalValueException {
        int pduType;
        
        pduType = pushbackInputStream.read();
        pushbackInputStream.unread(pduType);
        if (pduType == 0x02) { // associate acknowledge
            associateAcknowledgePdu = new AssociateAcknowledgePdu();
            associateAcknowledgePdu.read(pushbackInputStream);            
            maxPduLength = associateAcknowledgePdu.getAcknowledge().getMaxPduSize();
            presentationContextResponseItems = associateAcknowledgePdu.getPresentationContextResponseItems();
            acknowledge = associateAcknowledgePdu.getAcknowledge();
            return associateAcknowledgePdu.getAcknowledge();
        } else if (pduType == 0x03) { // associate reject
            AssociateRejectPdu associateRejectPdu = new AssociateRejectPdu();
            associateRejectPdu.read(pushbackInputStream);
            return associateRejectPdu.getReject();
        } else if (pduType == 0x07) { // abort
            AbortPdu abortPdu = new AbortPdu();
            abortPdu.read(pushbackInputStream);
            return abortPdu.getAbort();
        } else {
            throw new IllegalValueException("first byte of PDATA-PDU not 0x04 "
                    + "but '" + pduType + "'");
        }
    }
    

    /**
     * Send an Associate Request as the Service User.
     *
     * @param request The Associate Request.
     * @exception IOException An I/O error occurred.
     * @exception IllegalValueException An illegally formatted field was read 
     *          or an illegal value was provided.
     */ 
    public void sendAssociateRequest(Request request) 
                    throws IOException, IllegalValueException {
        this.request = request;
        this.request.setImplementationClassUID(Association.implementationClassUID);
        this.request.setImplementationVersionName(Association.implementationVersionName);
        
        associateRequestPdu = new AssociateRequestPdu(this.request);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        associateRequestPdu.write(dos);
        outputStream.write(baos.toByteArray());
    }
    

    /**
     * Release the association as the Service User.
     * 
     * @exception IOException An I/O error occurred.
     * @exception IllegalValueException An illegally formatted field was read 
     *          or an illegal value was provided.
     */    
    public void sendReleaseRequest() 
                    throws IOException, IllegalValueException {
        int pduType = 0x05;
        DataOutputStream dataOutputStream = 
                    new DataOutputStream(outputStream);
        outputStream.write(pduType);
        outputStream.write(0);
        dataOutputStream.writeInt(4);
        dataOutputStream.writeInt(0);
    }

    
    /**
     * Receive a release request.
     * 
     * @exception IOException An I/O error occurred.
     * @exception IllegalValueException An illegal value was read.
     */
    public void receiveReleaseRequest() 
                    throws IOException, IllegalValueException {        
        DataInputStream dataInputStream = 
                    new DataInputStream(pushbackInputStream);
        
        int pduType = pushbackInputStream.read();
        if (pduType != 0x05) {
            throw new IllegalValueException(
                        "wrong first byte for expected Release Request: " 
                        + pduType);
        }
        pushbackInputStream.read();
        dataInputStream.readInt();
        dataInputStream.readInt();        
    }    
    
    
    /**
     * Receive a release response as the Service User.
     * 
     * @exception IOException An I/O error occurred.
     * @exception IllegalValueException An illegal value was read.
     */
    public void receiveReleaseResponse() 
                    throws IOException, IllegalValueException {
        
        DataInputStream dataInputStream = 
                    new DataInputStream(pushbackInputStream);
                
        int pduType = pushbackInputStream.read();
        if (pduType != 0x06) {
            throw new IllegalValueException(
                        "wrong first byte for expected Release Response: " 
                        + pduType);
        }
        pushbackInputStream.read();
        dataInputStream.readInt();
        dataInputStream.readInt();        
    }


    
    /**
     * Abort the association.
     * 
     * @param source The source of the abort.
     * @param reason The reason of the abort.
     * @exception IOException An I/O error occurred.
     */
    public void sendAbort(int source, int reason) 
                    throws IOException { 
        (new AbortPdu(source, reason)).write(outputStream);
    }

    
    /**
     * Receive an abort.
     * 
     * @return The received Abort.
     * @exception IOException An I/O error occurred.
     * @exception IllegalValueException An illegal value was read.
     */
    public Abort receiveAbort() 
                    throws IllegalValueException, IOException { 
        AbortPdu abortPdu;

        abortPdu = new AbortPdu();
        abortPdu.read(pushbackInputStream);
        return abortPdu.getAbort();
    }
    
}
