package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UIDEntry;
import com.garberex.dicom.UnknownUIDException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Vector;

/**
 * The AssociateRequestPdu class represents the Associate Request PDU message 
 * shown in the DICOM 3.0 standard.
 */
public class AssociateRequestPdu {

    private int pduType = 0x01;
    private char protocolVersion = 0x0001;
    public String calledTitle, callingTitle;
    public ApplicationContextItem applicationContextItem; 
    public Vector presentationContextItems; 
    public UserInfoItem userInfoItem;
    public Request request;


    /**
     * Create a AssociateRequestPdu object. 
     */
    public AssociateRequestPdu() {
        presentationContextItems = new Vector();
    }


    /**
     * Create a new AssociateRequestPdu object based upon the specified 
     * Request object.
     * 
     * @param request An Request object to use.
     * @exception IllegalValueException The specified Request object has 
     *      invalid parameters.
     */
    public AssociateRequestPdu(Request request)
            throws IllegalValueException {
        this.request = request;
        this.calledTitle = request.getCalledTitle();
        this.callingTitle = request.getCallingTitle(); 
        
        // presentation contexts
        presentationContextItems = new Vector();
        applicationContextItem = new ApplicationContextItem();
        for (int pc = 0; pc < request.getPresentationContexts(); pc++) {
            AbstractSyntaxItem abstractSyntaxItem = new AbstractSyntaxItem(
                    request.getAbstractSyntax(pc));
            Vector transferSyntaxItems = new Vector();
            for (int i = 0; i < request.getTransferSyntaxes(pc); i++) {
                transferSyntaxItems.addElement(
                        new TransferSyntaxItem(request.getTransferSyntax(pc, i)));
            }
            PresentationContextItem presentationContextItem = 
                    new PresentationContextItem(request.getID(pc),
                    abstractSyntaxItem, transferSyntaxItems);    
            presentationContextItems.addElement(presentationContextItem);
        }    

        // user information
        userInfoItem = new UserInfoItem();
        MaximumLengthSubItem maximumLengthItem =
                new MaximumLengthSubItem(request.getMaxPduSize());
        ImplementationClassUIDSubItem implementationClassItem =
                new ImplementationClassUIDSubItem(request.getImplementationClassUID());
        ImplementationVersionNameSubItem versionNameItem =
                new ImplementationVersionNameSubItem(request.getImplementationVersionName());
        userInfoItem.addSubItem(maximumLengthItem);
        userInfoItem.addSubItem(implementationClassItem);
        userInfoItem.addSubItem(versionNameItem);
        
        // add the scu/scp role selection sub-items:
        for (int i = 0; i < request.getScuScpRoleCount(); i++) {
            UIDEntry uidEntry = request.getScuScpRoleUid(i);
            int scuRole = request.getScuRole(uidEntry.getConstant());
            int scpRole = request.getScpRole(uidEntry.getConstant());
            if (scuRole != -1 && scpRole != -1) {
                ScuScpRoleSubItem scuScpRoleSubItem =
                        new ScuScpRoleSubItem(uidEntry, scuRole, scpRole);
                userInfoItem.addSubItem(scuScpRoleSubItem);  
            }      
        }
        
        // add the extended negotiations on a per-presentation-context basis
        // as sub items:
        for (int i = 0; i < request.getPresentationContexts(); i++) {
            byte[] data = request.getExtendedNegotiationData(i);
            if (data != null) {
                UIDEntry abstractSyntax = request.getAbstractSyntax(i);
                ExtendedNegotiationSubItem extendedNegotiationSubItem =
                        new ExtendedNegotiationSubItem(abstractSyntax, data);
                userInfoItem.addSubItem(extendedNegotiationSubItem);
            }
        }
        
        // for completeness, add all the generic extended negotiations:
        ExtendedNegotiation[] extendedNegotiations = 
                request.getExtendedNegotiations();
        if (extendedNegotiations != null) {
            for (int i = 0; i < extendedNegotiations.length; i++) {
                ExtendedNegotiationSubItem extendedNegotiationSubItem =
                        new ExtendedNegotiationSubItem(
                                extendedNegotiations[i].getAbstractSyntax(),
                                extendedNegotiations[i].getData());
                userInfoItem.addSubItem(extendedNegotiationSubItem);       
            }
        }

        // add asynchronous operations window subitem
        if (request.getMaxOperationsInvoked() == 1 &&
                request.getMaxOperationsPerformed() == 1) {
            // this is the default and does not need to be in the pdu
        } else {
            AsynchronousOperationsWindowSubItem asynchronousOperationsWindowSubItem =
                new AsynchronousOperationsWindowSubItem();
            asynchronousOperationsWindowSubItem.setMaxOperationsInvoked(
                        request.getMaxOperationsInvoked());
            asynchronousOperationsWindowSubItem.setMaxOperationsPerformed(
                        request.getMaxOperationsPerformed());
            userInfoItem.addSubItem(asynchronousOperationsWindowSubItem);
        }
    }
    
    
    /**
     * Get a Request object which represents this AssociateRequestPdu.
     * 
     * @return A Request object.
     * @exception IllegalValueException The data in this AssociateRequestPdu
     *      was not valid.
     */
    public Request getRequest() throws IllegalValueException {
        return request;
    }


    private void updateRequest() {
        request = new Request();
        request.setCalledTitle(calledTitle);
        request.setCallingTitle(callingTitle);
        
        // general user info
        Vector subItems = userInfoItem.getSubItems();
        
        // presentation contexts
        for (int i = 0; i < presentationContextItems.size(); i++) {
            PresentationContextItem presentationContextItem =
                    (PresentationContextItem)presentationContextItems.elementAt(i);
            Vector transferSyntaxes = presentationContextItem.getTransferSyntaxes();
            UIDEntry abstractSyntax = presentationContextItem.getAbstractSyntaxItem().getAbstractSyntax();
            UIDEntry[] transferSyntaxEntries = new UIDEntry[transferSyntaxes.size()];
            
            for (int j = 0; j < transferSyntaxes.size(); j++) {
                TransferSyntaxItem transferSyntaxItem =
                        (TransferSyntaxItem)transferSyntaxes.elementAt(j);
                transferSyntaxEntries[j] = transferSyntaxItem.getTransferSyntax();
            }

            request.addPresentationContext(presentationContextItem.getID(), abstractSyntax, transferSyntaxEntries);
        }
                
        // handle the sub items
        Vector extendedNegotiationsVector = new Vector();
        for (int i = 0; i < subItems.size(); i++) {
            SubItem subItem = (SubItem)subItems.elementAt(i);
            if (subItem instanceof ImplementationClassUIDSubItem) {
                request.setImplementationClassUID(((ImplementationClassUIDSubItem)subItem).getImplementationClassUID());
            } else if (subItem instanceof ImplementationVersionNameSubItem) {
                request.setImplementationVersionName(((ImplementationVersionNameSubItem)subItem).getImplementationVersionName());
            } else if (subItem instanceof MaximumLengthSubItem) {
                request.setMaxPduSize(((MaximumLengthSubItem)subItem).getMaxPduSize());
            } else if (subItem instanceof ScuScpRoleSubItem) {
                ScuScpRoleSubItem scuScpRoleSubItem = 
                        (ScuScpRoleSubItem)subItem;
                try {
                    request.setScuScpRoleSelection(
                            scuScpRoleSubItem.getAbstractSyntax().getConstant(),
                            scuScpRoleSubItem.getScuRole(),
                            scuScpRoleSubItem.getScpRole());
                } catch (IllegalValueException e) {
                    e.printStackTrace(System.err);
                }
            } else if (subItem instanceof AsynchronousOperationsWindowSubItem) {
                AsynchronousOperationsWindowSubItem windowSubItem =
                        (AsynchronousOperationsWindowSubItem)subItem;
                request.setMaxOperationsInvoked(windowSubItem.getMaxOperationsInvoked());
                request.setMaxOperationsPerformed(windowSubItem.getMaxOperationsPerformed());         
            } else if (subItem instanceof ExtendedNegotiationSubItem) {
                ExtendedNegotiationSubItem negotiationSubItem =
                        (ExtendedNegotiationSubItem)subItem;
                // copy the data to the presentation contexts
                UIDEntry uidEntry = negotiationSubItem.getUIDEntry();
                for (int j = 0; j < request.getPresentationContexts(); j++) {
                    if (request.getAbstractSyntax(j).getValue().equals(uidEntry.getValue())) {
                        request.setExtendedNegotiationData(j, negotiationSubItem.getApplicationInfo());
                    }
                }
                
                // and save the items to be put in the request as ExtendedNegotiation objects

                ExtendedNegotiation extendedNegotiation = new ExtendedNegotiation();
                extendedNegotiation.setAbstractSyntax(negotiationSubItem.getUIDEntry());
                extendedNegotiation.setData(negotiationSubItem.getApplicationInfo());
                extendedNegotiationsVector.add(extendedNegotiation);
            }
        }
        
        // finally, put all the ExtendedNegotiation sub items in the request
        ExtendedNegotiation[] extendedNegotiations =
                new ExtendedNegotiation[extendedNegotiationsVector.size()];
        for (int i = 0; i < extendedNegotiationsVector.size(); i++) {
            extendedNegotiations[i] = (ExtendedNegotiation)
                extendedNegotiationsVector.elementAt(i);
        }
        request.setExtendedNegotiations(extendedNegotiations);
    }


    /**
     * Get the called title (called AE-title).
     * 
     * @return The called title.
     */
    public String getCalledTitle() {
        return calledTitle;
    }


    /**
     * Get the calling title (calling AE-title).
     * 
     * @return The calling title.
     */
    public String getCallingTitle() {
        return callingTitle;
    }


    /**
     * Get the Application context item.
     * 
     * @return The Application context item.
     */
    public ApplicationContextItem getApplicationContextItem() {
        return applicationContextItem;
    }


    /**
     * Get the Presentation context items.
     * 
     * @return A vector containing the Presentation context items.
     */
    public Vector getPresentationContextItems() {
        return presentationContextItems;
    }


    /**
     * Get the User information item.
     * 
     * @return The User information item.
     */
    public UserInfoItem getUserInfoItem() {
        return userInfoItem;
    }


    /**
     * Set the Application context item.
     * 
     * @param applicationContextItem The Application context item.
     */
    public void setApplicationContextItem(ApplicationContextItem applicationContextItem) {
        this.applicationContextItem = applicationContextItem;
    }


    /**
     * Set the User information item.
     * 
     * @param userInfoItem The User information item.
     */
    public void setUserInfoItem(UserInfoItem userInfoItem) {
        this.userInfoItem = userInfoItem;
    }


    /**
     * Add a Presentation context item.
     * 
     * @param presentationContextItem A Presentation context item.
     */
    public void addPresentationContextItem(PresentationContextItem presentationContextItem) {
        presentationContextItems.addElement(presentationContextItem);
    }


    /**
     * Get the length of this pdu.
     * 
     * @return The length of this pdu.
     */
    public int getLength() {
        int length = 0;
        length += 74;
        
        length += applicationContextItem.getLength();
        for (int i = 0; i < presentationContextItems.size(); i++) {
            length += ((PresentationContextItem)presentationContextItems.elementAt(i)).getLength();
        }   
        length += userInfoItem.getLength();
        
        return length;
    }


    /**
     * Write the Associate Request PDU into the specified dataoutputstream.
     * 
     * @param dataOutputStream A DataOutputStream object.
     * @exception IOException An I/O error occurred.
     */
    public void write(DataOutputStream dataOutputStream) throws IOException {
        int i;
        
        dataOutputStream.write(pduType);
        dataOutputStream.write(0);
        dataOutputStream.writeInt(getLength() - 6);
        dataOutputStream.writeChar(1);
        dataOutputStream.writeChar(0);
         
        dataOutputStream.write(calledTitle.getBytes());
        for (i = 0; i < (16 - calledTitle.length()); i++) 
            dataOutputStream.write(' ');
        dataOutputStream.write(callingTitle.getBytes());
        for (i = 0; i < (16-callingTitle.length()); i++) 
            dataOutputStream.write(' ');
        dataOutputStream.write(new byte[32]);

        applicationContextItem.write(dataOutputStream);
        for (i = 0; i < presentationContextItems.size(); i++) {
            ((PresentationContextItem)presentationContextItems.elementAt(i)).write(dataOutputStream);
        }  
        
        userInfoItem.write(dataOutputStream);
    }


    /**
     * Read the Associate Request PDU from the specified inputstream.
     * 
     * @param inputStream An InputStream object.
     * @exception IOException An I/O error occurred.
     * @exception IllegalValueException An illegally formatted field was read.
     * @exception UnknownUIDException An unknown or unsupported UID was read.
     */
    public void read(InputStream inputStream) throws IOException, IllegalValueException, UnknownUIDException {
        int i;
        byte[] buffer;
        PushbackInputStream pushbackInputStream = new PushbackInputStream(inputStream);
        DataInputStream dataInputStream = new DataInputStream(pushbackInputStream);
        
        i = dataInputStream.read();
        if (i != pduType)
            throw new IllegalValueException("PDU-type field of Associate Request PDU not "+pduType);
        
        i = dataInputStream.read();
        int pduLength = dataInputStream.readInt();
        protocolVersion = dataInputStream.readChar();
        pduLength -= 2;
        dataInputStream.readChar();
        buffer = new byte[16];
        dataInputStream.readFully(buffer);
        calledTitle = new String(buffer);
        calledTitle = calledTitle.trim();
        dataInputStream.readFully(buffer);
        callingTitle = new String(buffer);
        callingTitle = callingTitle.trim();
        dataInputStream.readFully(new byte[32]);
        pduLength -= 2+16+16+32;
        applicationContextItem = new ApplicationContextItem();
        int len = applicationContextItem.read(dataInputStream);
        pduLength = pduLength - len; 
        
        while (pduLength > 0) {
            i = dataInputStream.read();
            if (i == 0x20) { // HEX 20
                pushbackInputStream.unread(0x20);
                PresentationContextItem presentationContextItem = new PresentationContextItem();
                len = presentationContextItem.read(dataInputStream);
                presentationContextItems.addElement(presentationContextItem);
                pduLength -= len;
            } else if (i == 0x50) { // HEX 50
                pushbackInputStream.unread(0x50);
                userInfoItem = new UserInfoItem(); 
                len = userInfoItem.read(pushbackInputStream);
                pduLength -= len;   
            } else if (i == -1) {
                throw new EOFException("end of stream inside Associate Request PDU");
            } else { // any other item: reserved byte, 2-byte length and body are skipped
                dataInputStream.read();
                int itemLength = dataInputStream.readUnsignedShort();
                dataInputStream.readFully(new byte[itemLength]);
                pduLength -= 4 + itemLength;
            }
        }
        
        updateRequest();
    }
  
}
