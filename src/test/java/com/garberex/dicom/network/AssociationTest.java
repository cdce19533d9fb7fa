/*
 * Tests association handling over loopback sockets. connect() runs the SCP side on an executor
 * thread and the SCU side on the test thread, each with its own Association on its end of the
 * socket. The tests cover: negotiation of titles, presentation contexts, PDU size, operation
 * counts, role selection and extended negotiation; rejection for unknown titles or unaccepted
 * contexts; and PDUs read one byte at a time with unknown items spliced in. They also cover a
 * fragmented command and data set followed by release, sending limited to accepted contexts,
 * abort, and the text of request, acknowledge and reject.
 */
package com.garberex.dicom.network;

import static org.junit.jupiter.api.Assertions.*;

import com.garberex.dicom.DDict;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.UID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class AssociationTest
{
    /**
     * Each side returns a value so the SCP's result can be handed back to the test.
     */
    interface Side<T>
    {
        T run(Association association) throws Exception;
    }

    /** Runs the SCP on a loopback server socket and the SCU on a client socket; returns the SCP's result. */
    static <T> T connect(Side<T> scp, Side<?> scu) throws Exception
    {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Port 0 picks a free port; a backlog of 1 on loopback is enough for the single client.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            // accept runs on the executor thread so the test thread can go on to connect as the
            // client.
            Future<T> provider = executor.submit(() -> {
                try (Socket socket = server.accept())
                {
                    // A 10-second read timeout makes a stalled exchange fail instead of hanging.
                    socket.setSoTimeout(10000);
                    return scp.run(new Association(socket.getInputStream(), socket.getOutputStream()));
                }
            });
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort()))
            {
                socket.setSoTimeout(10000);
                // An exception from the SCU side propagates straight out of connect.
                scu.run(new Association(socket.getInputStream(), socket.getOutputStream()));
            }
            // get waits at most 10 seconds and rethrows an SCP failure wrapped in an
            // ExecutionException.
            return provider.get(10, TimeUnit.SECONDS);
        } finally
        {
            // shutdownNow interrupts the SCP thread if it is still running.
            executor.shutdownNow();
        }
    }

    static Request request(String called, String calling) throws Exception
    {
        Request request = new Request();
        request.setCalledTitle(called);
        request.setCallingTitle(calling);
        // There are three contexts: Verification with two syntaxes, CT with big endian offered
        // first, and MR with one; the later tests rely on this order.
        request.addPresentationContext(UID.Verification, new int[] { UID.ImplicitVRLittleEndian, UID.ExplicitVRLittleEndian });
        request.addPresentationContext(UID.CTImageStorage, new int[] { UID.ExplicitVRBigEndian, UID.ExplicitVRLittleEndian });
        request.addPresentationContext(UID.MRImageStorage, new int[] { UID.ExplicitVRLittleEndian });
        request.setMaxPduSize(4096);
        return request;
    }

    /** The SCP side of the negotiation: accepts calls from WORKSTATION to STORE_SCP for verification and CT. */
    static Request answer(Association scp, int maxPduSize) throws Exception
    {
        Request received = scp.receiveAssociateRequest();
        // Only calls from WORKSTATION to STORE_SCP are accepted, only for Verification and CT, and
        // only with explicit VR little endian.
        Response response = ResponsePolicy.prepareResponse(received, "STORE_SCP", new String[] { "WORKSTATION" },
            new int[] { UID.Verification, UID.CTImageStorage }, new int[] { UID.ExplicitVRLittleEndian }, true);
        // Only an Acknowledge gets the extra user information; a Reject is sent as prepared.
        if (response instanceof Acknowledge)
        {
            ((Acknowledge) response).setMaxPduSize(maxPduSize);
            ((Acknowledge) response).setImplementationClassUID("1.2.3.4.99");
            ((Acknowledge) response).setImplementationVersionName("SCP_1");
            ((Acknowledge) response).setMaxOperationsInvoked(2);
        }
        scp.sendAssociateResponse(response);
        // The request is returned as the SCP received it, so the tests check what crossed the
        // wire.
        return received;
    }

    @Test
    void negotiatesAnAssociation() throws Exception
    {
        Request request = request("STORE_SCP", "WORKSTATION");
        request.setMaxOperationsInvoked(3);
        request.setMaxOperationsPerformed(2);
        request.setScuScpRoleSelection(UID.CTImageStorage, 1, 0);
        request.setExtendedNegotiationData(1, new byte[] { 1, 0, 1 });
        // A one-element array lets the lambda hand the response out, since it cannot assign a
        // local variable.
        Response[] atScu = new Response[1];

        Request atScp = connect(scp -> answer(scp, 16384), scu -> {
            scu.sendAssociateRequest(request);
            atScu[0] = scu.receiveAssociateResponse();
            return null;
        });

        assertEquals("STORE_SCP", atScp.getCalledTitle());
        assertEquals("WORKSTATION", atScp.getCallingTitle());
        assertEquals(4096, atScp.getMaxPduSize());
        assertEquals(3, atScp.getMaxOperationsInvoked());
        assertEquals(2, atScp.getMaxOperationsPerformed());
        assertEquals(1, atScp.getScuRole(UID.CTImageStorage));
        assertEquals(0, atScp.getScpRole(UID.CTImageStorage));
        assertArrayEquals(new byte[] { 1, 0, 1 }, atScp.getExtendedNegotiationData(1));
        assertEquals(UID.CTImageStorage, atScp.getExtendedNegotiations()[0].getAbstractSyntax().getConstant());
        // The first context offered two transfer syntaxes.
        assertEquals(2, atScp.getTransferSyntaxes(0));
        // The request arrives carrying Association.implementationClassUID, though the test set
        // none.
        assertEquals(Association.implementationClassUID, atScp.getImplementationClassUID());

        Acknowledge acknowledge = (Acknowledge) atScu[0];
        assertEquals(3, acknowledge.getPresentationContexts());
        // The first context has ID 1 and result 0, accepted.
        assertEquals(1, acknowledge.getID(0));
        assertEquals(0, acknowledge.getResult(0));
        // CT, the second context, is accepted with explicit VR little endian, the only syntax the
        // SCP allows, even though big endian was offered first.
        assertEquals(UID.ExplicitVRLittleEndian, acknowledge.getTransferSyntax(1).getConstant());
        // MR is not among the accepted abstract syntaxes, so its result is 3.
        assertEquals(3, acknowledge.getResult(2));
        assertEquals("1.2.3.4.99", acknowledge.getImplementationClassUID());
        assertEquals("SCP_1", acknowledge.getImplementationVersionName());
        assertEquals(16384, acknowledge.getMaxPduSize());
        assertEquals(2, acknowledge.getMaxOperationsInvoked());
        // The result is looked up by abstract syntax, mapping CT back to its context's result, 0.
        assertEquals(0, ResponsePolicy.getResultForAbstractSyntax(request, acknowledge, UID.CTImageStorage));
    }

    @Test
    void rejectsUnknownTitles() throws Exception
    {
        // Each row holds the called title, the calling title and the expected reason: an unknown
        // called title gives 7 and an unknown caller gives 3.
        for (String[] titles : new String[][] { { "OTHER_SCP", "WORKSTATION", "7" }, { "STORE_SCP", "INTRUDER", "3" } })
        {
            Response[] atScu = new Response[1];
            connect(scp -> answer(scp, 0), scu -> {
                scu.sendAssociateRequest(request(titles[0], titles[1]));
                atScu[0] = scu.receiveAssociateResponse();
                return null;
            });
            Reject reject = (Reject) atScu[0];
            assertEquals(Reject.RESULT_PERMANENT, reject.getResult());
            assertEquals(Reject.SOURCE_SERVICE_USER, reject.getSource());
            assertEquals(Integer.parseInt(titles[2]), reject.getReason());
        }
    }

    @Test
    void rejectsWhenNoContextIsAccepted() throws Exception
    {
        Request request = new Request();
        request.setCalledTitle("STORE_SCP");
        request.setCallingTitle("WORKSTATION");
        request.addPresentationContext(UID.MRImageStorage, new int[] { UID.ExplicitVRLittleEndian });
        request.addPresentationContext(UID.CTImageStorage, new int[] { UID.ImplicitVRLittleEndian });
        Response response = ResponsePolicy.prepareResponse(request, null, null, new int[] { UID.CTImageStorage },
            UID.ExplicitVRLittleEndian, true);
        // MR is not accepted (3), and CT was offered only with implicit VR while only explicit is
        // allowed (4).
        assertEquals(3, ((Acknowledge) response).getResult(0));
        assertEquals(4, ((Acknowledge) response).getResult(1));
        // With the last argument false, a request with no accepted context gets a Reject instead
        // of an Acknowledge.
        assertTrue(ResponsePolicy.prepareResponse(request, null, null, new int[] { UID.CTImageStorage },
            UID.ExplicitVRLittleEndian, false) instanceof Reject);
    }

    /** Hands out one byte per read and skips at most one byte, as a slow socket may. */
    static InputStream trickle(byte[] bytes)
    {
        return new FilterInputStream(new ByteArrayInputStream(bytes))
        {
            @Override
            public int read(byte[] b, int off, int len) throws IOException
            {
                // Returning at most one byte per read means the PDU reader must loop until each
                // length is filled.
                return super.read(b, off, Math.min(len, 1));
            }

            @Override
            public long skip(long n) throws IOException
            {
                return super.skip(Math.min(n, 1));
            }
        };
    }

    @Test
    void readsPdusInSmallPiecesAndSkipsUnknownItems() throws Exception
    {
        Request request = request("STORE_SCP", "WORKSTATION");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new AssociateRequestPdu(request).write(new DataOutputStream(out));
        byte[] pdu = out.toByteArray();

        // an unknown item after the application context item, and an unknown sub item opening the user information
        byte[] unknown = { 0x7f, 0, 0, 2, 9, 9 };
        // In an associate request the first item starts at 74, after the 6-byte PDU header and 68
        // fixed bytes. Its length is at 76, so the next item starts at 78 plus that length.
        int afterContext = 78 + ByteBuffer.wrap(pdu).getShort(76);
        int userInfo = afterContext;
        // This walks items by 4 plus their length until the user information item, type 0x50.
        while (pdu[userInfo] != 0x50)
            userInfo += 4 + ByteBuffer.wrap(pdu).getShort(userInfo + 2);
        ByteArrayOutputStream spliced = new ByteArrayOutputStream();
        spliced.write(pdu, 0, afterContext);
        spliced.write(unknown);
        // The copy runs through the user information item's 4-byte header, so the second unknown
        // becomes its first sub item.
        spliced.write(pdu, afterContext, userInfo + 4 - afterContext);
        spliced.write(unknown);
        spliced.write(pdu, userInfo + 4, pdu.length - userInfo - 4);
        ByteBuffer bytes = ByteBuffer.wrap(spliced.toByteArray());
        // The PDU length at offset 2 grows by both 6-byte insertions.
        bytes.putInt(2, bytes.getInt(2) + 2 * unknown.length);
        // The first insertion shifted the user information item by 6, so its length field is now
        // at userInfo + 8.
        bytes.putShort(userInfo + 8, (short) (bytes.getShort(userInfo + 8) + unknown.length));

        AssociateRequestPdu read = new AssociateRequestPdu();
        read.read(trickle(bytes.array()));
        assertEquals(3, read.getRequest().getPresentationContexts());
        assertEquals(4096, read.getRequest().getMaxPduSize());
        out.reset();
        read.write(new DataOutputStream(out));
        // Unknown items are skipped on read and not kept, so writing back gives the original
        // bytes.
        assertArrayEquals(pdu, out.toByteArray());

        out.reset();
        new AssociateAcknowledgePdu((Acknowledge) ResponsePolicy.prepareResponse(request, null, null,
            new int[] { UID.CTImageStorage }, UID.ExplicitVRLittleEndian, false)).write(out);
        AssociateAcknowledgePdu acknowledge = new AssociateAcknowledgePdu();
        acknowledge.read(trickle(out.toByteArray()));
        assertEquals(0, acknowledge.getAcknowledge().getResult(1));
        // Context 1 (CT) is accepted and context 2 (MR) gets result 3.
        assertEquals(3, acknowledge.getAcknowledge().getResult(2));
    }

    @Test
    void transfersFragmentedMessagesThenReleases() throws Exception
    {
        DicomObject command = new DicomObject();
        command.set(DDict.dAffectedSOPClassUID, UID.getUIDEntry(UID.CTImageStorage).getValue());
        command.set(DDict.dCommandField, Integer.valueOf(1));
        command.set(DDict.dMessageID, Integer.valueOf(7));
        command.set(DDict.dCommandDataSetType, Integer.valueOf(0));
        DicomObject data = new DicomObject();
        data.set(DDict.dPatientName, "Doe^Jane");
        // 5000 bytes of pixels exceed the 1024-byte PDU size the SCP announces, so the data set
        // must cross in several PDUs.
        byte[] pixels = new byte[5000];
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = (byte) (i * 7);
        data.set(DDict.dPixelData, pixels);

        DicomObject[] received = connect(scp -> {
            answer(scp, 1024);
            // peek tells the kind of the next message without consuming it: 10 before the command,
            // 11 before the release request.
            assertEquals(10, scp.peek());
            DicomObject receivedCommand = scp.receiveCommand();
            // The command came on context ID 3, the one negotiated for CT as the second offered
            // context.
            assertEquals(3, scp.getCurrentPresentationContext());
            assertEquals(UID.CTImageStorage, scp.getCurrentAbstractSyntax().getConstant());
            DicomObject receivedData = scp.receiveData();
            assertEquals(11, scp.peek());
            scp.receiveReleaseRequest();
            scp.sendReleaseResponse();
            return new DicomObject[] { receivedCommand, receivedData };
        }, scu -> {
            scu.sendAssociateRequest(request("STORE_SCP", "WORKSTATION"));
            scu.receiveAssociateResponse();
            scu.send(UID.CTImageStorage, command, data);
            scu.sendReleaseRequest();
            scu.receiveReleaseResponse();
            return null;
        });

        assertEquals(7, received[0].getI(DDict.dMessageID));
        assertEquals(UID.getUIDEntry(UID.CTImageStorage).getValue(), received[0].getS(DDict.dAffectedSOPClassUID));
        assertEquals("Doe^Jane", received[1].getS(DDict.dPatientName));
        assertArrayEquals(pixels, (byte[]) received[1].get(DDict.dPixelData));
    }

    @Test
    void sendsOnlyInAcceptedContexts() throws Exception
    {
        connect(scp -> answer(scp, 0), scu -> {
            scu.sendAssociateRequest(request("STORE_SCP", "WORKSTATION"));
            scu.receiveAssociateResponse();
            // MR was refused in negotiation and Secondary Capture never offered, so sending either
            // throws.
            assertThrows(com.garberex.dicom.IllegalValueException.class, () -> scu.send(UID.MRImageStorage, new DicomObject(), null));
            assertThrows(com.garberex.dicom.IllegalValueException.class, () -> scu.send(UID.SecondaryCaptureImageStorage, new DicomObject(), null));
            return null;
        });
    }

    @Test
    void abortsAnAssociation() throws Exception
    {
        // Nothing is negotiated first: the SCU aborts at once, and the SCP peeks 12 and reads the
        // source and reason back.
        Abort abort = connect(scp -> {
            assertEquals(12, scp.peek());
            return scp.receiveAbort();
        }, scu -> {
            scu.sendAbort(Abort.SOURCE_SERVICE_PROVIDER, Abort.REASON_UNEXPECTED_PDU);
            return null;
        });
        assertEquals(Abort.SOURCE_SERVICE_PROVIDER, abort.getSource());
        assertEquals(Abort.REASON_UNEXPECTED_PDU, abort.getReason());
    }

    @Test
    void describesRequestAcknowledgeAndReject() throws Exception
    {
        Request request = request("STORE_SCP", "WORKSTATION");
        request.setScuScpRoleSelection(UID.CTImageStorage, 1, 0);
        String requestText = request.toString();
        // Labels are padded to a fixed column, and transfer syntaxes appear as short names such as
        // IVLE and EVLE.
        assertTrue(requestText.contains("called title:                 STORE_SCP"), requestText);
        assertTrue(requestText.contains("IVLE,EVLE"), requestText);
        // An SCU role of 1 and an SCP role of 0 show as "SCU/NO-SCP".
        assertTrue(requestText.contains("SCU/NO-SCP"), requestText);

        Acknowledge acknowledge = (Acknowledge) ResponsePolicy.prepareResponse(request, null, null,
            new int[] { UID.Verification }, UID.ImplicitVRLittleEndian, false);
        String acknowledgeText = acknowledge.toString();
        // The acknowledge shows a syntax's short name with its UID in parentheses and names the
        // reason for contexts that are not accepted.
        assertTrue(acknowledgeText.contains("IVLE(1.2.840.10008.1.2)"), acknowledgeText);
        assertTrue(acknowledgeText.contains("unsupported abstract syntax"), acknowledgeText);

        String rejectText = new Reject(Reject.RESULT_TRANSIENT, Reject.SOURCE_SERVICE_USER,
            Reject.REASON_CALLED_AETITLE_NOT_RECOGNIZED).toString();
        // The reject text opens with a banner line and lists its result.
        assertTrue(rejectText.startsWith("******************* ASSOCIATE REJECT"), rejectText);
        assertTrue(rejectText.contains("result:"), rejectText);
    }
}
