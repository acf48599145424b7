package com.tangosol.coherence.component.util.queue.concurrentQueue;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * DualQueue hands out elements in FIFO order across the swap of its head and tail lists, with
 * addHead elements first.
 */
public class DualQueueTest
    {
    @Test
    public void fifoAcrossSwap()
        {
        DualQueue queue = new DualQueue();
        queue.add("1");
        queue.add("2");
        assertEquals("1", queue.removeNoWait());   // head refilled from the tail

        queue.add("3");                              // lands in the tail while "2" is in the head
        // addHead puts "0" in front of "2" in the head list.
        queue.addHead("0");
        assertEquals(3, queue.size());
        assertEquals("0", queue.peekNoWait());
        assertEquals("0", queue.removeNoWait());
        // "2" was already in the head list, so it comes before "3", which is still in the tail.
        assertEquals("2", queue.removeNoWait());
        assertEquals("3", queue.removeNoWait());
        assertNull(queue.removeNoWait());
        assertEquals(0, queue.size());
        }
    }
