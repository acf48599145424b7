package com.tangosol.coherence.component.util.daemon.queueProcessor.packetProcessor;

import com.tangosol.coherence.component.net.Message;
import com.tangosol.coherence.component.net.Packet;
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
 * and repeated packet ids are dropped.
 */
public class PacketReceiverTest
    {
    @Test
    public void testSplitAndReassembleOutOfOrder()
            throws Exception
        {
        PacketPublisher publisher = new PacketPublisher();
        publisher.setMaximumPacketLength(200);

        Grid        service = new Grid(null, null, false) {};
        TestMessage msgOut  = new TestMessage();
        byte[]      abBody  = new byte[1000];
        for (int i = 0; i < abBody.length; i++)
            {
            abBody[i] = (byte) (i * 7);
            }
        msgOut.setBody(abBody);
        msgOut.setToPollId(42L);
        msgOut.setService(service);

        assertTrue(publisher.preparePackets(msgOut));
        int cParts = msgOut.getMessagePartCount();
        assertTrue("parts: " + cParts, cParts > 1);

        // over the wire, last part first, with part 1 twice
        InetSocketAddress addr = new InetSocketAddress(InetAddress.getLoopbackAddress(), 40000);
        List listIn = new ArrayList();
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

        assertEquals(1, listDelivered.size());
        assertEquals(1L, receiver.getStatsRepeated());

        TestMessage msgIn = (TestMessage) listDelivered.get(0);
        assertFalse(msgIn.isLocal());
        assertEquals(cParts, msgIn.getMessagePartCount());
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
    public void testDuplicatePacketIdDropped()
        {
        PacketReceiver receiver = new PacketReceiver();
        assertFalse(receiver.isDuplicate(2, 1L));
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
        packet.write(new DataOutputStream(stream), addr, 0);
        byte[] ab = stream.toByteArray();
        assertTrue(ab.length <= 200);
        return Packet.instantiate(ab, ab.length, addr, null);
        }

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
