package com.tangosol.coherence.component.util.queue;

import com.tangosol.coherence.component.util.Daemon;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * With batch size n, adds wake the waiting notifier daemon only at the n-th add or at an
 * explicit flush.
 */
public class ConcurrentQueueTest
    {
    public static class Counter
            extends Daemon
        {
        final AtomicInteger m_cNotify = new AtomicInteger();

        public Counter()
            {
            super("Counter", null, true);
            }

        protected void onNotify()
            {
            m_cNotify.incrementAndGet();
            }
        }

    // wait up to 5s for the count, then give it a moment to go past it
    private static void awaitCount(Counter daemon, int c)
            throws InterruptedException
        {
        for (long ldtEnd = System.currentTimeMillis() + 5000L;
             daemon.m_cNotify.get() < c && System.currentTimeMillis() < ldtEnd; )
            {
            Thread.sleep(5L);
            }
        // The extra 200 ms gives a wake that should not happen time to arrive before the count is
        // checked; without it a wait for 0 or for an unchanged count would pass at once.
        Thread.sleep(200L);
        assertEquals(c, daemon.m_cNotify.get());
        }

    @Test
    public void batchAndFlush()
            throws InterruptedException
        {
        Counter daemon = new Counter();
        ConcurrentQueue queue = new ConcurrentQueue();
        queue.setBatchSize(3);
        queue.setNotifier(daemon);
        daemon.start();
        try
            {
            queue.add("a");
            queue.add("b");
            // Two adds of a batch of three, so no wake yet.
            awaitCount(daemon, 0);
            queue.add("c");
            awaitCount(daemon, 1);

            queue.add("d");
            awaitCount(daemon, 1);
            queue.flush();
            awaitCount(daemon, 2);
            queue.flush();                 // nothing pending: no wake
            awaitCount(daemon, 2);
            // Wakes only notify the daemon; nothing removes elements, so all four are still
            // queued.
            assertEquals(4, queue.size());
            }
        finally
            {
            daemon.stop();
            }
        }
    }
