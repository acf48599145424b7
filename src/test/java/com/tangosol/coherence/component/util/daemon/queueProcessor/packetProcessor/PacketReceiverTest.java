/*
 * Drives a PacketPublisher and a PacketReceiver directly, with no threads or sockets. The
 * publisher's preparePackets splits a TestMessage into MessagePackets, and each packet is
 * serialized with write and rebuilt with Packet.instantiate, as if read off the wire. The
 * receiver's onPacket is then fed these packets in an order the test chooses. Anonymous
 * PacketReceiver subclasses override instantiateMessage and onMessage, so delivered Messages are
 * collected in a list instead of reaching a service.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.packetProcessor;

import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.Message;
import com.tangosol.coherence.component.net.Packet;
import com.tangosol.coherence.component.net.memberSet.actualMemberSet.MasterMemberSet;
import com.tangosol.coherence.component.net.packet.MessagePacket;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid;
import com.tangosol.io.MultiBufferReadBuffer;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * A Message larger than a packet is split by the publisher and put back
 * together by the receiver, whatever the order of its parts; repeated parts
 * and repeated packet ids are dropped; a member's directed Messages go on in
 * the order they were sent.
 */
public class PacketReceiverTest
    {
    @Test
    public void testSplitAndReassembleOutOfOrder()
            throws Exception
        {
        PacketPublisher publisher = new PacketPublisher();
        // A 200-byte limit with a 1000-byte body forces several parts, and wire asserts that each
        // serialized packet stays within these 200 bytes.
        publisher.setMaximumPacketLength(200);

        Grid        service = new Grid(null, null, false) {};
        TestMessage msgOut  = new TestMessage();
        byte[]      abBody  = new byte[1000];
        for (int i = 0; i < abBody.length; i++)
            {
            // The body gets a varying pattern (0, 7, 14, and so on, wrapping as a byte), so parts
            // joined in the wrong order would fail the array comparison at the end.
            abBody[i] = (byte) (i * 7);
            }
        msgOut.setBody(abBody);
        // The poll id is read back by readInternal rather than by read, so checking it at the end
        // covers the message header as well as the body.
        msgOut.setToPollId(42L);
        msgOut.setService(service);

        assertTrue(publisher.preparePackets(msgOut));
        int cParts = msgOut.getMessagePartCount();
        assertTrue("parts: " + cParts, cParts > 1);

        // over the wire, last part first, with part 1 twice
        InetSocketAddress addr = new InetSocketAddress(InetAddress.getLoopbackAddress(), 40000);
        List listIn = new ArrayList();
        // Walking the indexes downward sends the parts last to first. Part 1 is added twice in a
        // row, so the receiver sees exactly one repeated part; cParts > 1 guarantees index 1
        // exists.
        for (int i = cParts - 1; i >= 0; i--)
            {
            listIn.add(wire(msgOut.getPacket(i), addr));
            if (i == 1)
                {
                listIn.add(wire(msgOut.getPacket(i), addr));
                }
            }

        final List listDelivered = new ArrayList();
        PacketReceiver receiver = new PacketReceiver()
            {
            protected Message instantiateMessage(MessagePacket packet)
                {
                return new TestMessage();
                }

            protected void onMessage(Message msg)
                {
                listDelivered.add(msg);
                }
            };
        for (int i = 0; i < listIn.size(); i++)
            {
            receiver.onPacket((Packet) listIn.get(i));
            }

        // A single delivery despite the extra copy shows that the copy was dropped and not used in
        // a second assembly, and getStatsRepeated counts that one drop.
        assertEquals(1, listDelivered.size());
        assertEquals(1L, receiver.getStatsRepeated());

        TestMessage msgIn = (TestMessage) listDelivered.get(0);
        assertFalse(msgIn.isLocal());
        assertEquals(cParts, msgIn.getMessagePartCount());
        // The parts' buffers are chained in index order into one MultiBufferReadBuffer, so
        // readInternal and then read consume the header and then the body in the order the
        // publisher wrote them across the parts.
        ReadBuffer[] aBuf = new ReadBuffer[cParts];
        for (int i = 0; i < cParts; i++)
            {
            aBuf[i] = msgIn.getPacket(i).getReadBuffer();
            }
        ReadBuffer.BufferInput input = new MultiBufferReadBuffer(aBuf).getBufferInput();
        msgIn.readInternal(input);
        msgIn.read(input);
        assertEquals(42L, msgIn.getToPollId());
        assertArrayEquals(abBody, msgIn.getBody());
        }

    @Test
    public void testDirectedMessagesKeepTheirOrder()
            throws Exception
        {
        // member 2 sends a Message of several packets (ids 1..n) to member 1, then one of a
        // packet (id n+1), which arrives first
        PacketPublisher publisher = new PacketPublisher();
        // With the same 200-byte limit, msgFirst needs several packets and msgNext needs only one.
        publisher.setMaximumPacketLength(200);
        TestMessage msgFirst = new TestMessage();
        msgFirst.setBody(new byte[1000]);
        TestMessage msgNext  = new TestMessage();
        msgNext.setBody(new byte[] {7});
        InetSocketAddress addr = new InetSocketAddress(InetAddress.getLoopbackAddress(), 40000);
        List listIn = new ArrayList();
        long lId = 0L;
        for (TestMessage msg : new TestMessage[] {msgFirst, msgNext})
            {
            msg.setService(new Grid(null, null, false) {});
            assertTrue(publisher.preparePackets(msg));
            for (int i = 0; i < msg.getMessagePartCount(); i++)
                {
                MessagePacket packet = msg.getPacket(i);
                // Each packet is marked as directed from member 2, and ids are assigned
                // consecutively across both messages: if msgFirst has n parts, its packets take
                // ids 1..n and msgNext's single packet takes id n+1.
                packet.setPacketType(Packet.TYPE_DIRECTED);
                packet.setFromId(2);
                packet.getPacketIdMap().put(Integer.valueOf(1), Long.valueOf(++lId));
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                packet.write(new DataOutputStream(stream), addr, 1);
                // Inserting each packet at index 0 reverses the whole list. So packet n+1
                // (msgNext) is received first, and msgFirst's parts follow from n down to 1.
                listIn.add(0, Packet.instantiate(stream.toByteArray(), stream.size(), addr, null));
                }
            }

        Member memberFrom = new Member();
        memberFrom.setId(2);
        Member memberThis = new Member();
        memberThis.setId(1);
        MasterMemberSet setMember = new MasterMemberSet();
        setMember.setThisMember(memberThis);
        final List listDelivered = new ArrayList();
        // These overrides pin the member set and the sender to local objects and make scheduleAck
        // do nothing, so the receiver needs no real cluster membership and no Ack queue.
        PacketReceiver receiver = new PacketReceiver()
            {
            public MasterMemberSet getMemberSet()
                {
                return setMember;
                }

            protected Member findFromMember(MessagePacket packet)
                {
                return memberFrom;
                }

            protected void scheduleAck(Member member, Member memberThis, long lPacketId)
                {
                }

            protected Message instantiateMessage(MessagePacket packet)
                {
                return new TestMessage();
                }

            protected void onMessage(Message msg)
                {
                listDelivered.add(Integer.valueOf(msg.getMessagePartCount()));
                }
            };
        for (int i = 0; i < listIn.size(); i++)
            {
            receiver.onPacket((Packet) listIn.get(i));
            // After only packet n+1 has arrived, nothing may be delivered: msgNext has to wait
            // until msgFirst, which was sent earlier, is complete.
            if (i == 0)
                {
                assertTrue(listDelivered.isEmpty());
                }
            }
        // Deliveries are recorded as part counts, so the expected list [n, 1] means msgFirst came
        // first and the held msgNext followed it.
        assertEquals(java.util.Arrays.asList(Integer.valueOf(msgFirst.getMessagePartCount()), Integer.valueOf(1)),
                     listDelivered);
        }

    @Test
    public void testDuplicatePacketIdDropped()
        {
        PacketReceiver receiver = new PacketReceiver();
        assertFalse(receiver.isDuplicate(2, 1L));
        // Id 3 is accepted ahead of 2, leaving a gap. Repeats of 1 and 3 are then duplicates, the
        // missing 2 is still new, and id 1 from sender 3 is new because ids are tracked per
        // sender.
        assertFalse(receiver.isDuplicate(2, 3L));
        assertTrue(receiver.isDuplicate(2, 1L));
        assertFalse(receiver.isDuplicate(2, 2L));
        assertTrue(receiver.isDuplicate(2, 3L));
        assertFalse(receiver.isDuplicate(3, 1L));
        }

    // the packet as a receiver gets it from the wire
    private static Packet wire(MessagePacket packet, InetSocketAddress addr)
            throws IOException
        {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The packet is written as addressed to member id 0, since no member set is involved here.
        packet.write(new DataOutputStream(stream), addr, 0);
        byte[] ab = stream.toByteArray();
        assertTrue(ab.length <= 200);
        return Packet.instantiate(ab, ab.length, addr, null);
        }

    /**
     * A minimal Message shared with PacketPublisherTest. write emits a 4-byte length followed by
     * the bytes, and read allocates an array of that length and fills it. write reads
     * m_abBody.length, so a body must be set before the message is published.
     */
    public static class TestMessage
            extends Message
        {
        private byte[] m_abBody;

        public byte[] getBody()
            {
            return m_abBody;
            }

        public void setBody(byte[] ab)
            {
            m_abBody = ab;
            }

        public void read(ReadBuffer.BufferInput input)
                throws IOException
            {
            m_abBody = new byte[input.readInt()];
            input.readFully(m_abBody);
            }

        public void write(WriteBuffer.BufferOutput output)
                throws IOException
            {
            output.writeInt(m_abBody.length);
            output.write(m_abBody);
            }
        }
    }
