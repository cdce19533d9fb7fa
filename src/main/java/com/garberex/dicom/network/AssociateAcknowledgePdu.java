/*
 * Converts an associate acknowledge between an Acknowledge object and its wire form as a type-2
 * PDU. The Acknowledge constructor maps each presentation context to a response item and each
 * setting to a user information sub-item, then totals the PDU length. write emits the header,
 * titles, application context item, response items and user information item in that order. read
 * parses the same layout and then buildAcknowledge turns the parsed items back into the
 * Acknowledge that getAcknowledge returns. The presentationContextResponseItem field only holds
 * the item most recently built or read.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UID;
import com.garberex.dicom.UIDEntry;
import com.garberex.dicom.UnknownUIDException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.Vector;

public class AssociateAcknowledgePdu {
	private int pduType = 2;
	/**
	 * Length of everything after the 6-byte PDU header; read counts it down as fields and items
	 * are consumed.
	 */
	private int pduLength;
	private int protocolVersion;
	private String calledTitle;
	private String callingTitle;
	private ApplicationContextItem applicationContextItem;
	private UserInfoItem userInfoItem;
	private PresentationContextResponseItem presentationContextResponseItem;
	private Vector presentationContextResponseItems;
	private Acknowledge acknowledge;

	public AssociateAcknowledgePdu() {
		this.presentationContextResponseItems = new Vector();
	}

	public AssociateAcknowledgePdu(Acknowledge ack) throws IllegalValueException {
		this.calledTitle = ack.getCalledTitle();
		this.callingTitle = ack.getCallingTitle();
		this.applicationContextItem = new ApplicationContextItem();
		this.presentationContextResponseItems = new Vector();
		for (int i = 0; i < ack.getPresentationContexts(); i++) {
			UIDEntry transferSyntax = ack.getTransferSyntax(i);
			if (transferSyntax == null) {
				this.presentationContextResponseItem = new PresentationContextResponseItem(
							ack.getID(i), ack.getResult(i), null);
			} else {
				this.presentationContextResponseItem = new PresentationContextResponseItem(
							ack.getID(i), ack.getResult(i),
							new TransferSyntaxItem(transferSyntax));
			}
			this.presentationContextResponseItems
						.addElement(this.presentationContextResponseItem);
		}
		// Sub-items are added in this order: maximum length, implementation class UID,
		// implementation version name, then role selections, extended negotiations and, last, the
		// asynchronous operations window.
		this.userInfoItem = new UserInfoItem();
		MaximumLengthSubItem maxLengthItem = new MaximumLengthSubItem(
					ack.getMaxPduSize());
		ImplementationClassUIDSubItem classUidItem = new ImplementationClassUIDSubItem(
					ack.getImplementationClassUID());
		ImplementationVersionNameSubItem versionNameItem = new ImplementationVersionNameSubItem(
					ack.getImplementationVersionName());
		this.userInfoItem.addSubItem(maxLengthItem);
		this.userInfoItem.addSubItem(classUidItem);
		this.userInfoItem.addSubItem(versionNameItem);
		for (int j = 0; j < ack.getRoleCount(); j++) {
			UIDEntry entry = ack.getRoleEntry(j);
			int scuRole = ack.getScuRole(entry.getConstant());
			int scpRole = ack.getScpRole(entry.getConstant());
			// A role sub-item is sent only when both roles are set; a UID with either role at -1
			// sends no role selection.
			if ((scuRole != -1) && (scpRole != -1)) {
				ScuScpRoleSubItem roleItem = new ScuScpRoleSubItem(
							entry, scuRole, scpRole);
				this.userInfoItem.addSubItem(roleItem);
			}
		}
		ExtendedNegotiation[] negotiations = ack
					.getExtendedNegotiations();
		if (negotiations != null) {
			for (int n = 0; n < negotiations.length; n++) {
				ExtendedNegotiationSubItem negotiationItem = new ExtendedNegotiationSubItem(
							negotiations[n].getAbstractSyntax(),
							negotiations[n].getData());
				this.userInfoItem.addSubItem(negotiationItem);
			}
		}
		// The window sub-item is left out when both limits are 1, their default in Acknowledge.
		if ((ack.getMaxOperationsInvoked() != 1)
					|| (ack.getMaxOperationsPerformed() != 1)) {
			AsynchronousOperationsWindowSubItem windowItem = new AsynchronousOperationsWindowSubItem();
			windowItem.setMaxOperationsInvoked(ack
						.getMaxOperationsInvoked());
			windowItem.setMaxOperationsPerformed(ack
						.getMaxOperationsPerformed());
			this.userInfoItem.addSubItem(windowItem);
		}
		// 68 bytes of fixed fields come before the items: 2 for the protocol version, 2 reserved,
		// 16 for the called title, 16 for the calling title and 32 reserved. This matches what
		// write emits before the application context item.
		this.pduLength = 68;
		this.pduLength += this.applicationContextItem.getLength();
		for (int k = 0; k < this.presentationContextResponseItems.size(); k++) {
			this.pduLength += ((PresentationContextResponseItem) this.presentationContextResponseItems
						.elementAt(k)).getLength();
		}
		this.pduLength += this.userInfoItem.getLength();
	}

	public Acknowledge getAcknowledge() {
		return this.acknowledge;
	}

	/**
	 * Called at the end of read and needs userInfoItem set by a type-80 item. Each response item
	 * becomes a presentation context, and each known sub-item type sets the matching Acknowledge
	 * field. Other sub-item types are ignored, and a later sub-item of one kind overwrites an
	 * earlier one.
	 */
	private void buildAcknowledge() throws IllegalValueException {
		this.acknowledge = new Acknowledge();
		this.acknowledge.setCalledTitle(this.calledTitle);
		this.acknowledge.setCallingTitle(this.callingTitle);
		Vector subItems = this.userInfoItem.getSubItems();
		for (int i = 0; i < this.presentationContextResponseItems.size(); i++) {
			PresentationContextResponseItem responseItem = (PresentationContextResponseItem) this.presentationContextResponseItems
						.elementAt(i);
			// Only accepted contexts (result 0) read the item's transfer syntax; any other result
			// passes implicit VR little endian.
			if (responseItem.getResult() == 0) {
				this.acknowledge.addPresentationContext(
							responseItem.getID(),
							responseItem.getResult(),
							responseItem
										.getTransferSyntax().getConstant());
			} else {
				this.acknowledge.addPresentationContext(
							responseItem.getID(),
							responseItem.getResult(),
							UID.ImplicitVRLittleEndian);
			}
		}
		// Extended negotiations are gathered in arrival order and copied into an array. The array
		// is empty rather than null when none arrived, so setExtendedNegotiations always takes it.
		Vector negotiationList = new Vector();
		for (int j = 0; j < subItems.size(); j++) {
			SubItem subItem = (SubItem) subItems.elementAt(j);
			if ((subItem instanceof ImplementationClassUIDSubItem)) {
				this.acknowledge
							.setImplementationClassUID(((ImplementationClassUIDSubItem) subItem)
										.getImplementationClassUID());
			} else if ((subItem instanceof ImplementationVersionNameSubItem)) {
				this.acknowledge
							.setImplementationVersionName(((ImplementationVersionNameSubItem) subItem)
										.getImplementationVersionName());
			} else if ((subItem instanceof MaximumLengthSubItem)) {
				this.acknowledge
							.setMaxPduSize(((MaximumLengthSubItem) subItem)
										.getMaxPduSize());
			} else if ((subItem instanceof ScuScpRoleSubItem)) {
				ScuScpRoleSubItem roleItem = (ScuScpRoleSubItem) subItem;
				this.acknowledge.setScuScpRoleSelection(roleItem
							.getAbstractSyntax().getConstant(),
							roleItem.getScuRole(),
							roleItem.getScpRole());
			} else if ((subItem instanceof AsynchronousOperationsWindowSubItem)) {
				AsynchronousOperationsWindowSubItem windowItem = (AsynchronousOperationsWindowSubItem) subItem;
				this.acknowledge
							.setMaxOperationsInvoked(windowItem
										.getMaxOperationsInvoked());
				this.acknowledge
							.setMaxOperationsPerformed(windowItem
										.getMaxOperationsPerformed());
			} else if ((subItem instanceof ExtendedNegotiationSubItem)) {
				ExtendedNegotiationSubItem negotiationItem = (ExtendedNegotiationSubItem) subItem;
				ExtendedNegotiation negotiation = new ExtendedNegotiation();
				negotiation
							.setAbstractSyntax(negotiationItem
										.getUIDEntry());
				negotiation
							.setData(negotiationItem
										.getApplicationInfo());
				negotiationList.add(negotiation);
			}
		}
		ExtendedNegotiation[] negotiations = new ExtendedNegotiation[negotiationList
					.size()];
		for (int k = 0; k < negotiationList.size(); k++) {
			negotiations[k] = (ExtendedNegotiation) negotiationList
						.elementAt(k);
		}
		this.acknowledge.setExtendedNegotiations(negotiations);
	}

	/**
	 * Adds the 6-byte header: type byte, reserved byte and 4-byte length.
	 */
	public int getLength() {
		return this.pduLength + 6;
	}

	public Vector getPresentationContextResponseItems() {
		return this.presentationContextResponseItems;
	}

	/**
	 * Needs calledTitle and callingTitle set, as the Acknowledge constructor does.
	 * DataOutputStream writes straight through to stream, so mixing direct writes and
	 * DataOutputStream writes keeps the byte order.
	 */
	public void write(OutputStream stream) throws IOException,
				IllegalValueException {
		DataOutputStream dataStream = new DataOutputStream(
					stream);
		stream.write(this.pduType);
		stream.write(0);
		// The length field excludes the 6-byte header, so it equals pduLength.
		dataStream.writeInt(getLength() - 6);
		dataStream.writeChar(1);
		dataStream.writeChar(0);
		stream.write(this.calledTitle.getBytes());
		// Pads each title with spaces to 16 bytes; a 5-character title gets 11 spaces, and none
		// are added once the length reaches 16.
		for (int i = 0; i < 16 - this.calledTitle.length(); i++) {
			stream.write(32);
		}
		stream.write(this.callingTitle.getBytes());
		for (int j = 0; j < 16 - this.callingTitle.length(); j++) {
			stream.write(32);
		}
		stream.write(new byte[32]);
		this.applicationContextItem.write(dataStream);
		for (int k = 0; k < this.presentationContextResponseItems.size(); k++) {
			((PresentationContextResponseItem) this.presentationContextResponseItems
						.elementAt(k)).write(dataStream);
		}
		this.userInfoItem.write(dataStream);
	}

	public void read(InputStream stream) throws IOException,
				IllegalValueException, UnknownUIDException {
		// The pushback stream lets the item loop read a type byte and push it back, so the item's
		// own read sees its type.
		PushbackInputStream pushbackStream = new PushbackInputStream(
					stream);
		DataInputStream dataStream = new DataInputStream(
					pushbackStream);
		if (dataStream.read() != this.pduType)
			throw new IllegalValueException(
						"PDU-type field of Associate Acknowledge PDU not "
									+ this.pduType);
		dataStream.read();
		this.pduLength = dataStream.readInt();
		this.protocolVersion = dataStream.readChar();
		this.pduLength -= 2;
		// The 66 skipped bytes are the 2 reserved bytes, both 16-byte titles and the 32 reserved
		// bytes, so the received titles are not kept on this object.
		dataStream.readFully(new byte[66]);
		this.pduLength -= 66;
		ApplicationContextItem contextItem = new ApplicationContextItem();
		this.pduLength -= contextItem.read(dataStream);
		// Items of type 33 and 80 are pushed back and parsed whole; -1 from read means the stream
		// ended inside the PDU.
		while (this.pduLength > 0) {
			int itemType = dataStream.read();
			if (itemType == 33) {
				pushbackStream.unread(33);
				this.presentationContextResponseItem = new PresentationContextResponseItem();
				this.pduLength -= this.presentationContextResponseItem
							.read(dataStream);
				this.presentationContextResponseItems
							.addElement(this.presentationContextResponseItem);
			} else if (itemType == 80) {
				pushbackStream.unread(80);
				this.userInfoItem = new UserInfoItem();
				this.pduLength -= this.userInfoItem
							.read(pushbackStream);
			} else if (itemType == -1) {
				throw new EOFException(
							"end of stream inside Associate Acknowledge PDU");
			} else {
				// Any other item is skipped as reserved byte, 2-byte length and body; for example,
				// length 10 consumes 14 bytes.
				dataStream.read();
				int itemLength = dataStream.readUnsignedShort();
				dataStream.readFully(new byte[itemLength]);
				this.pduLength -= 4 + itemLength;
			}
		}
		buildAcknowledge();
	}
}
