package com.tangosol.coherence.component.util.daemon.queueProcessor.packetProcessor;

import com.tangosol.coherence.component.net.memberSet.actualMemberSet.MasterMemberSet;
import com.tangosol.coherence.component.net.packet.notifyPacket.Ack;
import com.tangosol.util.Base;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Acks leave the publisher's AckQueue in the order of their scheduled times,
 * however they were added.
 */
public class AckQueueTest
    {
    @Test
    public void testAcksLeaveInScheduledOrder()
            throws Exception
        {
        PacketPublisher publisher = new PacketPublisher();
        publisher.setMemberSet(new MasterMemberSet());
        PacketPublisher$AckQueue queue = publisher.getAckQueue();
        long ldtNow = Base.getSafeTimeMillis();

        // three acks due in 100 ms, moved to the head list by a peek
        queue.setDelayMillis(100);
        for (int i = 0; i < 3; i++)
            {
            queue.add(new Ack());
            }
        assertNull(queue.removeNoWait());

        // two due ones go in front
        queue.addHead(ack(ldtNow - 100));
        queue.addHead(ack(ldtNow - 50));

        // two later ones in the tail list, then one between them and the first three
        queue.setDelayMillis(300);
        queue.add(new Ack());
        queue.add(new Ack());
        queue.addHead(ack(ldtNow + 200));

        Thread.sleep(400);

        List listOut = new ArrayList();
        for (Ack ack = (Ack) queue.removeNoWait(); ack != null; ack = (Ack) queue.removeNoWait())
            {
            listOut.add(ack);
            }
        assertEquals(8, listOut.size());
        for (int i = 1; i < listOut.size(); i++)
            {
            assertTrue("ack " + i + " left before an earlier one",
                ((Ack) listOut.get(i - 1)).getScheduledMillis() <= ((Ack) listOut.get(i)).getScheduledMillis());
            }
        }

    private static Ack ack(long ldtScheduled)
        {
        Ack ack = new Ack();
        ack.setScheduledMillis(ldtScheduled);
        return ack;
        }
    }
