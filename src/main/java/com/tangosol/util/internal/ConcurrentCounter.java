/*
 * Implements the AtomicCounter operations by handing each one to a single java.util.concurrent
 * AtomicLong, so every read, compare-and-set, swap and addition is one atomic call with no
 * locking. A static stress test, runnable from main, has several threads step a shared AtomicLong
 * through compare-and-set loops and then checks that the total is a multiple of the batch size.
 */
package com.tangosol.util.internal;

import com.tangosol.util.AtomicCounter;

import java.util.concurrent.atomic.AtomicLong;

public class ConcurrentCounter
        extends AtomicCounter
    {
        public ConcurrentCounter()
            {
            // The counter starts at zero, because a new AtomicLong holds 0.
            m_counter = new AtomicLong();
            }
        public long getCount()
            {
            return m_counter.get();
            }
        /**
         * Stores cNew and returns true only when the current value equals cAssume at the moment of
         * the swap; otherwise nothing changes and false is returned.
         */
        public boolean setCount(long cAssume, long cNew)
            {
            return m_counter.compareAndSet(cAssume, cNew);
            }
        /**
         * An unconditional swap that returns the value held just before cNew was stored.
         */
        public long setCount(long cNew)
            {
            return m_counter.getAndSet(cNew);
            }
        /**
         * Returns the value after adding, so from 5 with c = 3 it returns 8.
         */
        protected long adjust(long c)
            {
            return m_counter.addAndGet(c);
            }
        /**
         * Returns the value before adding, so from 5 with c = 3 it returns 5 and leaves the
         * counter at 8.
         */
        protected long postAdjust(long c)
            {
            return m_counter.getAndAdd(c);
            }
        protected AtomicLong m_counter;

    // ----- quick test helpers ---------------------------------------------

    /**
    * Basic concurrency test implementation.
    *
    * @param nThreads  the number of threads to run test
    * @param lBatch    the number of increments by each thread
    * @param cIters    the number of iterations of this test
    */
    @SuppressWarnings("UnusedDeclaration")
    public static void testImpl(int nThreads, final long lBatch, int cIters)
        {
        final AtomicLong atl = new AtomicLong();
        // A negative cIters keeps this loop running until an exception stops it. Each pass resets
        // the shared value to zero before it creates new threads.
        for (int j = 0; j < cIters || cIters < 0; ++j)
            {
            atl.set(0);
            final Thread[] aTest = new Thread[nThreads];
            int i;
            for (i = 0; i < nThreads; ++i)
                {
                aTest[i] = new Thread()
                    {
                    @Override
                    public void run()
                        {
                        // lStep is +1 or -1, following the sign of lBatch, so lBatch = -3 visits i
                        // = 0, -1, -2 and stops at -3. With lBatch = 0 this division throws
                        // ArithmeticException inside each thread.
                        long lStep = lBatch / Math.abs(lBatch);
                        for (long i = 0; i != lBatch; i += lStep)
                            {
                            long lCur;
                            long lNext;
                            // The read, the step and the compare-and-set retry until no other
                            // thread has changed the value in between, so no step is lost.
                            do
                                {
                                lCur  = atl.get();
                                lNext = lCur + lStep;
                                }
                            while (!atl.compareAndSet(lCur, lNext));
                            }
                        }
                    };
                }
            // Every thread is created before any is started, and all of them are joined before the
            // value is read.
            for (i = 0; i < nThreads; ++i)
                {
                aTest[i].start();
                }
            for (i = 0; i < nThreads; ++i)
                {
                try
                    {
                    aTest[i].join();
                    }
                catch (InterruptedException e)
                    {
                    ensureRuntimeException(e);
                    }
                }

            long lValue = atl.get();
            // Each thread adds exactly lBatch, so the expected total is nThreads * lBatch, for
            // example 10 * 10000 = 100000. The check only requires a multiple of lBatch, and with
            // lBatch = 0 this modulo itself throws ArithmeticException.
            if (lValue % lBatch != 0)
                {
                throw new IllegalStateException(
                    "AtomicLong is broken, value is " + lValue);
                }
            }
        }

    /**
    * Basic concurrency test.
    *
    * @param asArg the optional arguments:
    *                - the number of threads to run test
    *                - the value of the increment by each thread
    *                - the number of test iterations
    */
    public static void main(String[] asArg)
        {
        try
            {
            // The defaults are 10 threads, a batch of 10000 and 1000 iterations. A non-numeric
            // argument throws NumberFormatException, which the catch below prints.
            int nThreads = asArg.length > 0
                ? Integer.parseInt(asArg[0])
                : 10;
            long lBatch = asArg.length > 1
                ? Long.parseLong(asArg[1])
                : 10000;
            int cIters = asArg.length > 2
                ? Integer.parseInt(asArg[2])
                : 1000;

            System.out.println("Testing java.util.concurrent.atomic.AtomicLong on:");
            System.out.println("\t Java Version:   " + System
                .getProperty("java.version"));
            System.out.println("\t Vendor:         " + System
                .getProperty("java.vm.vendor"));
            System.out.println("\t VM Version:     " + System
                .getProperty("java.vm.version"));
            System.out.println("\t VM name:        " + System
                .getProperty("java.vm.name"));
            System.out.println("\t Processors:     " + Runtime.getRuntime()
                .availableProcessors());
            System.out.println("\t Threads:        " + nThreads);
            System.out.println("\t Batch:          " + lBatch);
            System.out.println("\t Iterations:     " + cIters);

            testImpl(nThreads, lBatch, cIters);

            System.out.println("\nTest passed.");
            }
        catch (Exception e)
            {
            // Every failure, including the IllegalStateException from the check, is printed with
            // its stack trace rather than rethrown, so main still returns normally.
            System.out.println("");
            e.printStackTrace();
            }
        }
    }
