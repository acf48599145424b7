package com.tangosol.coherence.component.util.daemon.queueProcessor.packetProcessor;

import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.Message;
import com.tangosol.coherence.component.net.Packet;
import com.tangosol.coherence.component.net.memberSet.actualMemberSet.MasterMemberSet;
import com.tangosol.coherence.component.net.packet.MessagePacket;
import com.tangosol.coherence.component.net.packet.notifyPacket.Ack;
import com.tangosol.coherence.component.util.Queue;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid;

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
 * A directed packet whose Ack is lost is sent again after the resend delay; the receiver
 * delivers its Message once, drops the copy and acknowledges it again; that Ack ends the
 * resends.
 */
public class PacketPublisherTest
    {
    @Test
    public void testLostAckResentAndDeliveredOnce()
            throws Exception
        {
        InetSocketAddress addr1 = new InetSocketAddress(InetAddress.getLoopbackAddress(), 40001);
        InetSocketAddress addr2 = new InetSocketAddress(InetAddress.getLoopbackAddress(), 40002);

        // member 1 sends, member 2 receives; each side has its own Member objects
        MasterMemberSet set1 = members(addr1, addr2, 1);
        MasterMemberSet set2 = members(addr1, addr2, 2);

        PacketPublisher publisher = new PacketPublisher();
        publisher.setMemberSet(set1);
        publisher.getResendQueue().setResendMillis(50);
        publisher.getResendQueue().setTimeoutMillis(60000);
        Queue queueWire = new Queue();
        publisher.setSendQueue(queueWire);

        final List listDelivered = new ArrayList();
        PacketReceiver receiver = new PacketReceiver()
            {
            protected Message instantiateMessage(MessagePacket packet)
                {
                return new PacketReceiverTest.TestMessage();
                }

            protected void onMessage(Message msg)
                {
                listDelivered.add(msg);
                }
            };
        receiver.setMemberSet(set2);
        Queue queueAcks = new Queue();
        receiver.setAckSendQueue(queueAcks);

        PacketReceiverTest.TestMessage msg = new PacketReceiverTest.TestMessage();
        msg.setBody(new byte[] {1, 2, 3});
        msg.setService(new Grid(null, null, false) {});
        msg.setToMember(set1.getMember(2));
        publisher.getQueue().add(msg);

        // sent once, delivered once; its Ack is lost
        publisher.onNotify();
        MessagePacket packet = (MessagePacket) queueWire.removeNoWait();
        assertNotNull(packet);
        assertNull(queueWire.removeNoWait());
        receiver.onPacket(wire(packet, addr1, 2));
        assertEquals(1, listDelivered.size());
        assertNotNull(queueAcks.removeNoWait());

        // no Ack: before the resend delay nothing goes out, after it the packet again
        publisher.onNotify();
        assertNull(queueWire.removeNoWait());
        Thread.sleep(80);
        publisher.onNotify();
        assertSame(packet, queueWire.removeNoWait());
        assertEquals(1L, publisher.getStatsResent());

        // the copy is dropped, and acknowledged again
        receiver.onPacket(wire(packet, addr1, 2));
        assertEquals(1, listDelivered.size());
        assertEquals(1L, receiver.getStatsRepeated());
        Ack ack = (Ack) queueAcks.removeNoWait();
        assertNotNull(ack);

        // that Ack arrives: the packet is done and not sent again
        publisher.getConfirmationQueue().add(wire(ack, addr2));
        publisher.onNotify();
        assertTrue(packet.isDone());
        Thread.sleep(80);
        publisher.onNotify();
        assertNull(queueWire.removeNoWait());
        assertEquals(1L, publisher.getStatsResent());

        // as each side counts for the other member
        Member member2 = set1.getMember(2);
        Member member1 = set2.getMember(1);
        assertEquals(1L, member2.getStatsSent());
        assertEquals(1L, member2.getStatsResent());
        assertEquals(2L, member1.getStatsReceived());
        assertEquals(1L, member1.getStatsRepeated());
        }

    // members 1 and 2 as member nThis sees them
    private static MasterMemberSet members(InetSocketAddress addr1, InetSocketAddress addr2, int nThis)
        {
        MasterMemberSet set = new MasterMemberSet();
        InetSocketAddress[] aAddr = {addr1, addr2};
        for (int i = 0; i < 2; i++)
            {
            Member member = new Member();
            member.setId(i + 1);
            member.setAddress(aAddr[i].getAddress());
            member.setPort(aAddr[i].getPort());
            set.add(member);
            if (i + 1 == nThis)
                {
                set.setThisMember(member);
                }
            }
        return set;
        }

    // a message packet as member nToId gets it from the wire
    private static Packet wire(MessagePacket packet, InetSocketAddress addrFrom, int nToId)
            throws IOException
        {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        packet.write(new DataOutputStream(stream), addrFrom, nToId);
        byte[] ab = stream.toByteArray();
        return Packet.instantiate(ab, ab.length, addrFrom, null);
        }

    // an Ack as its recipient gets it from the wire
    private static Packet wire(Ack ack, InetSocketAddress addrFrom)
            throws IOException
        {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        ack.write(new DataOutputStream(stream));
        byte[] ab = stream.toByteArray();
        return Packet.instantiate(ab, ab.length, addrFrom, null);
        }
    }
