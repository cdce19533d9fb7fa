/*
 * Holds the content of an associate acknowledge: both titles, implementation identity, maximum PDU
 * size, asynchronous operation limits, per-context results with transfer syntaxes, SCU/SCP role
 * choices per UID and extended negotiations. Presentation contexts live in three parallel Vectors
 * (ids, results, transfer syntaxes) that addPresentationContext keeps aligned by index. Role
 * choices live in roleUids, scuRoles and scpRoles, which setScuScpRoleSelection keeps aligned.
 * AssociateAcknowledgePdu fills one from a received PDU and turns one into a PDU to send, and
 * toString renders it as a text table.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UID;
import com.garberex.dicom.UIDEntry;
import com.garberex.tool.StringTool;

import java.util.Vector;

public class Acknowledge extends Response {
	private String calledTitle;
	private String callingTitle;
	private Vector transferSyntaxes;
	private Vector results;
	private Vector presentationContextIds;
	private String implementationClassUID;
	private String implementationVersionName;
	private ExtendedNegotiation[] extendedNegotiations;
	private int maxPduSize;
	private int maxOperationsInvoked = 1;
	private int maxOperationsPerformed = 1;
	private Vector roleUids = new Vector();
	private Vector scuRoles;
	private Vector scpRoles;

	public Acknowledge() {
		this.transferSyntaxes = new Vector();
		this.results = new Vector();
		this.presentationContextIds = new Vector();
		this.scuRoles = new Vector();
		this.scpRoles = new Vector();
		// Every new instance starts with implementation values from Association. buildAcknowledge
		// replaces them when the received user information carries those sub-items.
		this.setImplementationClassUID(Association.implementationClassUID);
		this.setImplementationVersionName(Association.implementationVersionName);
	}

	public String getCallingTitle() {
		return this.callingTitle;
	}

	public String getCalledTitle() {
		return this.calledTitle;
	}

	public void setCalledTitle(String title) {
		this.calledTitle = title;
	}

	public void setCallingTitle(String title) {
		this.callingTitle = title;
	}

	public String getImplementationClassUID() {
		return this.implementationClassUID;
	}

	public String getImplementationVersionName() {
		return this.implementationVersionName;
	}

	public void setImplementationClassUID(String implClassId) {
		this.implementationClassUID = implClassId;
	}

	public void setImplementationVersionName(String implVersionName) {
		this.implementationVersionName = implVersionName;
	}

	public int getMaxPduSize() {
		return this.maxPduSize;
	}

	public void setMaxPduSize(int maxPduSize) {
		this.maxPduSize = maxPduSize;
	}

	public void setMaxOperationsInvoked(int nr) {
		this.maxOperationsInvoked = nr;
	}

	public int getMaxOperationsInvoked() {
		return this.maxOperationsInvoked;
	}

	public void setMaxOperationsPerformed(int nr) {
		this.maxOperationsPerformed = nr;
	}

	public int getMaxOperationsPerformed() {
		return this.maxOperationsPerformed;
	}

	/**
	 * Inserts or updates a role pair keyed by the UIDEntry for constant. indexOf finds an existing
	 * entry through equals, and then both values are replaced in place; otherwise the entry and
	 * both values are appended so the three Vectors stay index-aligned. Calling twice for one
	 * constant keeps a single entry with the latest values. If UID.getUIDEntry throws, nothing is
	 * stored.
	 */
	public void setScuScpRoleSelection(int constant, int scuRole, int scpRole)
				throws IllegalValueException {
		UIDEntry entry = UID.getUIDEntry(constant);
		int index = this.roleUids.indexOf(entry);
		if (index != -1) {
			this.scuRoles.setElementAt(new Integer(scuRole), index);
			this.scpRoles.setElementAt(new Integer(scpRole), index);
		} else {
			this.roleUids.addElement(entry);
			this.scuRoles.addElement(new Integer(scuRole));
			this.scpRoles.addElement(new Integer(scpRole));
		}
	}

	/**
	 * Returns -1 when no role was set for the UID, and toString treats that as DEFAULT. A stored
	 * value of -1 cannot be told apart from it.
	 */
	public int getScuRole(int constant) throws IllegalValueException {
		UIDEntry entry = UID.getUIDEntry(constant);
		int index = this.roleUids.indexOf(entry);
		return index == -1 ? -1 : ((Integer) this.scuRoles.elementAt(index))
					.intValue();
	}

	public int getScpRole(int constant) throws IllegalValueException {
		UIDEntry entry = UID.getUIDEntry(constant);
		int index = this.roleUids.indexOf(entry);
		return index == -1 ? -1 : ((Integer) this.scpRoles.elementAt(index))
					.intValue();
	}

	public UIDEntry getRoleEntry(int i) {
		return (UIDEntry) this.roleUids.elementAt(i);
	}

	public int getRoleCount() {
		return this.roleUids.size();
	}

	public ExtendedNegotiation[] getExtendedNegotiations() {
		return this.extendedNegotiations;
	}

	public void setExtendedNegotiations(ExtendedNegotiation[] negotiations) {
		// A null argument is ignored, leaving the previous array, which is null until first set.
		if (negotiations != null)
			this.extendedNegotiations = negotiations;
	}

	/**
	 * Narrows the stored int to a byte, so ids above 127 come back negative; for example, 200
	 * gives -56, while getID returns the full int.
	 */
	public byte getPresentationContextID(int i) {
		return (byte) (((Integer) this.presentationContextIds.elementAt(i))
					.intValue());
	}

	public int getID(int i) {
		return ((Integer) this.presentationContextIds.elementAt(i)).intValue();
	}

	public int getResult(int i) {
		return ((Integer) this.results.elementAt(i)).intValue();
	}

	public int getPresentationContexts() {
		return this.presentationContextIds.size();
	}

	public UIDEntry getTransferSyntax(int i) {
		return (UIDEntry) this.transferSyntaxes.elementAt(i);
	}

	/**
	 * The byte id is widened with sign extension, so a byte of -56 is stored and later returned by
	 * getID as -56, not 200.
	 */
	public void addPresentationContext(byte id, int result, int transferSyntax)
				throws IllegalValueException {
		UIDEntry entry = UID.getUIDEntry(transferSyntax);
		// stored as Integer, since the getters read the ids back as Integer
		this.presentationContextIds.addElement(new Integer(id));
		this.results.addElement(new Integer(result));
		this.transferSyntaxes.addElement(entry);
	}

	public void addPresentationContext(int id, int result, int transferSyntax)
				throws IllegalValueException {
		UIDEntry entry = UID.getUIDEntry(transferSyntax);
		this.presentationContextIds.addElement(new Integer(id));
		this.results.addElement(new Integer(result));
		this.transferSyntaxes.addElement(entry);
	}

	/**
	 * Each presentation context becomes one row whose wording comes from its result code: 0
	 * accepted, 1 user rejection, 2 no reason, 3 unsupported abstract syntax, 4 unsupported
	 * transfer syntaxes. Only accepted rows show the transfer syntax, as its short name followed
	 * by the entry in parentheses.
	 */
	public String toString() {
		int width = 30;
		String text = "**************** ASSOCIATE ACKNOWLEDGE *****************\n";
		text = text
					+ StringTool.fstr("implementation class UID:", width)
					+ this.implementationClassUID + "\n";
		text = text
					+ StringTool.fstr("implementation version name:",
								width) + this.implementationVersionName
					+ "\n";
		text = text
					+ StringTool.fstr("max PDU size:", width)
					+ this.maxPduSize + "\n";
		text = text
					+ StringTool
								.fstr("max operations invoked:", width)
					+ this.maxOperationsInvoked + "\n";
		text = text
					+ StringTool.fstr("max operations performed:", width)
					+ this.maxOperationsPerformed + "\n";
		text = text
					+ StringTool.fstr("# presentation contexts:", width)
					+ this.presentationContextIds.size() + "\n";
		text = text + StringTool.fstr("nr", 5)
					+ StringTool.fstr("pcid", 6)
					+ StringTool.fstr("result", 32)
					+ StringTool.fstr("transfer syntax", 20) + "\n";
		// A result outside 0 to 4 gets no row, though the count line above includes it.
		for (int i = 0; i < getPresentationContexts(); i++) {
			if (getResult(i) == 0) {
				text = text
							+ StringTool.fstr(i + "", 5)
							+ StringTool.fstr("" + getID(i), 6)
							+ StringTool.fstr("accepted", 32)
							+ StringTool.fstr("" + getTransferSyntax(i)
										.getShortName() + "("
										+ getTransferSyntax(i) + ")", 30)
							+ "\n";
			} else if (getResult(i) == 3) {
				text = text
							+ StringTool.fstr(i + "", 5)
							+ StringTool.fstr("" + getID(i), 6)
							+ StringTool.fstr("unsupported abstract syntax",
										32) + "\n";
			} else if (getResult(i) == 4) {
				text = text
							+ StringTool.fstr(i + "", 5)
							+ StringTool.fstr("" + getID(i), 6)
							+ StringTool.fstr(
										"unsupported transfer syntaxes", 32)
							+ "\n";
			} else if (getResult(i) == 1) {
				text = text
							+ StringTool.fstr(i + "", 5)
							+ StringTool.fstr("" + getID(i), 6)
							+ StringTool.fstr("user rejection", 32) + "\n";
			} else if (getResult(i) == 2) {
				text = text
							+ StringTool.fstr(i + "", 5)
							+ StringTool.fstr("" + getID(i), 6)
							+ StringTool.fstr("no reason", 32) + "\n";
			}
		}
		text = text + "non-default roles set:\n";
		boolean rolesFound = false;
		try {
			for (int j = 0; j < getRoleCount(); j++) {
				UIDEntry entry = getRoleEntry(j);
				// An entry is listed only when at least one of its two stored roles is not -1.
				if ((getScpRole(entry.getConstant()) != -1)
							|| (getScuRole(entry.getConstant()) != -1)) {
					rolesFound = true;
					text = text
								+ StringTool.fstr(entry.getName() + "",
											55);
					// Role values print as 1 for SCU/SCP, 0 for NO-SCU/NO-SCP and -1 for DEFAULT;
					// any other value leaves that half empty. For example, scu 1 and scp 0 give
					// SCU/NO-SCP.
					String roles = "";
					if (getScuRole(entry.getConstant()) == 1) {
						roles = "SCU";
					} else if (getScuRole(entry.getConstant()) == 0) {
						roles = "NO-SCU";
					} else if (getScuRole(entry.getConstant()) == -1) {
						roles = "DEFAULT";
					}
					roles = roles + "/";
					if (getScpRole(entry.getConstant()) == 1) {
						roles = roles + "SCP";
					} else if (getScpRole(entry.getConstant()) == 0) {
						roles = roles + "NO-SCP";
					} else if (getScpRole(entry.getConstant()) == -1) {
						roles = roles + "DEFAULT";
					}
					text = text
								+ StringTool.fstr(roles, width) + "\n";
				}
			}
			if (!rolesFound)
				text = text + "none\n";
		} catch (IllegalValueException e) {
			e.printStackTrace();
		}
		text = text
					+ "********************************************************";
		return text;
	}
}
