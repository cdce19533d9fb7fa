/*
 * Collects the parameters of an association request: AE titles, implementation identifiers,
 * maximum PDU size, asynchronous-operation limits, presentation contexts, SCU/SCP role selections
 * and extended negotiation. Presentation contexts live in four parallel vectors indexed by the
 * same position, and role selections live in three parallel vectors indexed by the UID's position,
 * so every add must append to all vectors of its group. ResponsePolicy reads contexts by position
 * to build an answer, and toString prints them as a table.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UID;
import com.garberex.dicom.UIDEntry;
import com.garberex.tool.StringTool;

import java.util.Vector;

public class Request
{
    private String calledTitle;
    private String callingTitle;
    /**
     * One Integer ID per presentation context, at the same positions as abstractSyntaxes,
     * transferSyntaxLists and extendedNegotiationData.
     */
    private Vector presentationContextIds = new Vector();
    private Vector abstractSyntaxes = new Vector();
    /**
     * Each element is a Vector of UIDEntry holding the transfer syntaxes proposed for the context
     * at that position.
     */
    private Vector transferSyntaxLists = new Vector();
    private String implementationClassUid;
    private String implementationVersionName;
    /**
     * One byte[] per context, null until setExtendedNegotiationData stores one.
     */
    private Vector extendedNegotiationData = new Vector();
    /**
     * Stays 0 until setMaxPduSize is called.
     */
    private int maxPduSize;
    private int maxOperationsInvoked = 1;
    private int maxOperationsPerformed = 1;
    /**
     * One UIDEntry per role selection; scuRoles and scpRoles hold the Integer roles at the same
     * index.
     */
    private Vector scuScpRoleUids = new Vector();
    private Vector scuRoles = new Vector();
    private Vector scpRoles = new Vector();
    private ExtendedNegotiation[] extendedNegotiations;

    /**
     * Presets the implementation class UID and version name from Association.implementationClassUID and Association.implementationVersionName;
     * the setters can replace them.
     */
    public Request()
    {
        setImplementationClassUID(Association.implementationClassUID);
        setImplementationVersionName(Association.implementationVersionName);
    }

    public String getCallingTitle()
    {
        return callingTitle;
    }

    public String getCalledTitle()
    {
        return calledTitle;
    }

    public void setCalledTitle(String calledTitle)
    {
        this.calledTitle = calledTitle;
    }

    public void setCallingTitle(String callingTitle)
    {
        this.callingTitle = callingTitle;
    }

    public String getImplementationClassUID()
    {
        return implementationClassUid;
    }

    public String getImplementationVersionName()
    {
        return implementationVersionName;
    }

    public void setImplementationClassUID(String implementationClassUid)
    {
        this.implementationClassUid = implementationClassUid;
    }

    public void setImplementationVersionName(String implementationVersionName)
    {
        this.implementationVersionName = implementationVersionName;
    }

    public int getMaxPduSize()
    {
        return maxPduSize;
    }

    public void setMaxPduSize(int maxPduSize)
    {
        this.maxPduSize = maxPduSize;
    }

    public void setMaxOperationsInvoked(int maxOperationsInvoked)
    {
        this.maxOperationsInvoked = maxOperationsInvoked;
    }

    public int getMaxOperationsInvoked()
    {
        return maxOperationsInvoked;
    }

    public void setMaxOperationsPerformed(int maxOperationsPerformed)
    {
        this.maxOperationsPerformed = maxOperationsPerformed;
    }

    public int getMaxOperationsPerformed()
    {
        return maxOperationsPerformed;
    }

    /**
     * Returns the stored SCU role for the UID constant, or -1 when no selection exists for it. The
     * lookup relies on UIDEntry equality, and UID.getUIDEntry may throw IllegalValueException for
     * the constant.
     */
    public int getScuRole(int scuScpRoleUid) throws IllegalValueException
    {
        int index = scuScpRoleUids.indexOf(UID.getUIDEntry(scuScpRoleUid));
        
        if (index == -1)
        {
            return -1;
        }
        
        return ((Integer)scuRoles.elementAt(index)).intValue();
    }

    public UIDEntry getScuScpRoleUid(int position)
    {
        return (UIDEntry)scuScpRoleUids.elementAt(position);
    }

    public int getScuScpRoleCount()
    {
        return scuScpRoleUids.size();
    }

    public int getScpRole(int scuScpRoleUid) throws IllegalValueException
    {
        int index = scuScpRoleUids.indexOf(UID.getUIDEntry(scuScpRoleUid));
        
        if (index == -1)
        {
            return -1;
        }
        
        return ((Integer)scpRoles.elementAt(index)).intValue();
    }

    /**
     * byteValue keeps only the low 8 bits, so an ID of 257 comes back as 1; getID returns the full
     * int.
     */
    public byte getPresentationContextID(int position)
    {
        // presentation context ids are stored as Integer
        return ((Integer)presentationContextIds.elementAt(position)).byteValue();
    }

    public int getID(int position)
    {
        return (Integer)presentationContextIds.elementAt(position);
    }

    public int getPresentationContexts()
    {
        return presentationContextIds.size();
    }

    public UIDEntry getAbstractSyntax(int position)
    {
        return (UIDEntry)abstractSyntaxes.elementAt(position);
    }

    /**
     * Returns how many transfer syntaxes were proposed for the context at that position, not the
     * syntaxes themselves.
     */
    public int getTransferSyntaxes(int position)
    {
        return ((Vector)transferSyntaxLists.elementAt(position)).size();
    }

    public UIDEntry getTransferSyntax(int position, int index)
    {
        return (UIDEntry)((Vector)transferSyntaxLists.elementAt(position)).elementAt(index);
    }

    public byte[] getExtendedNegotiationData(int position)
    {
        return (byte[])extendedNegotiationData.elementAt(position);
    }

    public ExtendedNegotiation[] getExtendedNegotiations()
    {
        return extendedNegotiations;
    }

    /**
     * A null argument is ignored, so negotiations already set cannot be cleared to null through
     * this method.
     */
    public void setExtendedNegotiations(ExtendedNegotiation[] extendedNegotiations)
    {
        if (extendedNegotiations != null)
        {
            this.extendedNegotiations = extendedNegotiations;
        }
    }

    /**
     * Derives the next odd ID from the context count: the first context gets 1, the second 3 and
     * the third 5. The count also includes contexts added with explicit IDs.
     */
    public void addPresentationContext(int abstractSyntaxUid, int[] transferSyntaxUids) throws IllegalValueException
    {
        addPresentationContext(2 * abstractSyntaxes.size() + 1, abstractSyntaxUid, transferSyntaxUids);
    }

    public void addPresentationContext(int id, int abstractSyntaxUid, int[] transferSyntaxUids) throws IllegalValueException
    {
        UIDEntry abstractSyntax = UID.getUIDEntry(abstractSyntaxUid);
        UIDEntry[] ts = new UIDEntry[transferSyntaxUids.length];
        
        for (int i = 0; i < transferSyntaxUids.length; i++)
        {
            ts[i] = UID.getUIDEntry(transferSyntaxUids[i]);
        }
        
        addPresentationContext(id, abstractSyntax, ts);
    }

    /**
     * Appends to all four context vectors together so that positions stay aligned, and the
     * extended negotiation slot starts as null. The array's elements are copied into a new Vector,
     * so later changes to the array are not seen.
     */
    public void addPresentationContext(int id, UIDEntry abstractSyntax, UIDEntry[] transferSyntaxes)
    {
        abstractSyntaxes.addElement(abstractSyntax);
        extendedNegotiationData.addElement(null);
        presentationContextIds.addElement(new Integer(id));
        
        Vector transferSyntaxesVector = new Vector();
        for (int i = 0; i < transferSyntaxes.length; i++)
        {
            transferSyntaxesVector.addElement(transferSyntaxes[i]);
        }
        transferSyntaxLists.addElement(transferSyntaxesVector);
    }

    /**
     * Replaces the slot of an existing context. A position at or beyond the number of added
     * contexts makes Vector throw ArrayIndexOutOfBoundsException.
     */
    public void setExtendedNegotiationData(int position, byte[] extendedNegotiationData)
    {
        this.extendedNegotiationData.setElementAt(extendedNegotiationData, position);
    }

    /**
     * When the UID already has a selection, its roles are updated in place, so each UID appears
     * once; otherwise an entry is appended to all three role vectors.
     */
    public void setScuScpRoleSelection(int scuScpRoleUid, int scuRole, int scpRole) throws IllegalValueException
    {
        UIDEntry uid = UID.getUIDEntry(scuScpRoleUid);
        int index = scuScpRoleUids.indexOf(uid);
        
        if (index != -1)
        {
            scuRoles.setElementAt(new Integer(scuRole), index);
            scpRoles.setElementAt(new Integer(scpRole), index);
        }
        else
        {
            scuScpRoleUids.addElement(uid);
            scuRoles.addElement(new Integer(scuRole));
            scpRoles.addElement(new Integer(scpRole));
        }
    }

    public String toString()
    {
        int maxLengthToConsider = 30;
        int spacingWidth = 55;
        String stringToReturn = "****************** ASSOCIATE REQUEST *******************\n";
        
        stringToReturn += StringTool.fstr("called title:", maxLengthToConsider) + calledTitle + "\n";
        stringToReturn += StringTool.fstr("calling title:", maxLengthToConsider) + callingTitle + "\n";
        stringToReturn += StringTool.fstr("implementation class UID:", maxLengthToConsider) + implementationClassUid + "\n";
        stringToReturn += StringTool.fstr("implementation version name:", maxLengthToConsider) + implementationVersionName + "\n";
        stringToReturn += StringTool.fstr("max PDU size:", maxLengthToConsider) + maxPduSize + "\n";
        // The header row fixes the column widths: 5 for the row number, 6 for the ID, 32 for the
        // abstract syntax UID, 12 for transfer syntaxes and 55 for the description.
        stringToReturn += StringTool.fstr("max operations invoked:", maxLengthToConsider) + maxOperationsInvoked + "\n" + StringTool.fstr("max operations performed:", maxLengthToConsider) + maxOperationsPerformed + "\n" + StringTool.fstr("# presentation contexts:", maxLengthToConsider) + presentationContextIds.size() + "\n" + StringTool.fstr("nr", 5) + StringTool.fstr("pcid", 6) + StringTool.fstr("abstract syntax", 32) + StringTool.fstr("trasyn", 12) + StringTool.fstr("description", spacingWidth) + "\n";
        
        for (int i = 0; i < getPresentationContexts(); i++)
        {
            stringToReturn += StringTool.fstr("" + i, 5);
            stringToReturn += StringTool.fstr("" + getID(i), 6);
            stringToReturn += StringTool.fstr(getAbstractSyntax(i).getValue(), 32);
            String transferSyntaxString = "";
            
            // The short names of the proposed transfer syntaxes are joined with commas into one
            // column.
            for (int j = 0; j < getTransferSyntaxes(i); j++)
            {
                if (j > 0)
                {
                    transferSyntaxString += ",";
                }
                
                transferSyntaxString += getTransferSyntax(i, j).getShortName();
            }
            stringToReturn += StringTool.fstr(transferSyntaxString, 12);
            stringToReturn += StringTool.fstr(getAbstractSyntax(i).getName(), spacingWidth) + "\n";
        }
        stringToReturn += "non-default roles set:\n";
        boolean atLeastOneNonDefaultRole = false;

        try
        {
            for (int i = 0; i < getScuScpRoleCount(); i++)
            {
                UIDEntry uidEntry = getScuScpRoleUid(i);
                // A UID is skipped only when both of its stored roles are -1.
                if (getScpRole(uidEntry.getConstant()) != -1 || getScuRole(uidEntry.getConstant()) != -1)
                {
                    atLeastOneNonDefaultRole = true;
                    stringToReturn += StringTool.fstr(uidEntry.getName() + "", spacingWidth);
                    String tmpStr = "";
                    
                    // A role of 1 prints SCU, 0 prints NO-SCU and -1 prints DEFAULT; any other
                    // stored value leaves this part empty. For example, SCU role 1 and SCP role 0
                    // give SCU/NO-SCP.
                    if (getScuRole(uidEntry.getConstant()) == 1)
                    {
                        tmpStr = "SCU";
                    }
                    else
                    {
                        if (getScuRole(uidEntry.getConstant()) == 0)
                        {
                            tmpStr = "NO-SCU";
                        }
                        else
                        {
                            if (getScuRole(uidEntry.getConstant()) == -1)
                            {
                                tmpStr = "DEFAULT";
                            }
                        }
                    }
                    
                    tmpStr += "/";
                    
                    if (getScpRole(uidEntry.getConstant()) == 1)
                    {
                        tmpStr += "SCP";
                    }
                    else
                    {
                        if (getScpRole(uidEntry.getConstant()) == 0)
                        {
                            tmpStr += "NO-SCP";
                        }
                        else
                        {
                            if (getScpRole(uidEntry.getConstant()) == -1)
                            {
                                tmpStr += "DEFAULT";
                            }
                        }
                    }
                    stringToReturn += StringTool.fstr(tmpStr, 30) + "\n";
                }
            }
            if (!atLeastOneNonDefaultRole)
            {
                stringToReturn += "none\n";
            }
        }
        catch (IllegalValueException e)
        {
            // A failed UID lookup ends the role section early, yet the closing banner is still
            // appended, so the text may lack the none line.
            e.printStackTrace();
        }
        
        stringToReturn += "********************************************************";
        return stringToReturn;
    }
}
