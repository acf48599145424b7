package com.tangosol.util.internal;

import com.tangosol.util.AtomicCounter;

import sun.misc.AtomicLong;

/**
* SunMiscCounter is an implementation of AtomicCounter based on
* sun.misc.AtomicLong.
* <p>
* <strong>NOTE:</strong> this implementation is not used on multiprocessor
* hosts running a HotSpot 1.4 Client VM, nor on BEA or IBM J9 JVMs, unless
* explicitly allowed via the "tangosol.coherence.atomiccounter.sunmisc"
* system property.
*/
public class SunMiscCounter
        extends AtomicCounter
    {
        public SunMiscCounter()
            {
            // is this JVM known to work with sun.misc.AtomicLong?
            if (!isUseable())
                {
                // Construction fails on a JVM that testUseable rejected, with the reason text as
                // the message.
                throw new RuntimeException(getReason());
                }

            m_counter = AtomicLong.newAtomicLong(0);
            }
        public long getCount()
            {
            return m_counter.get();
            }
        public boolean setCount(long cAssume, long cNew)
            {
            return m_counter.attemptUpdate(cAssume, cNew);
            }
        public long setCount(long cNew)
            {
            // The loop emulates getAndSet on top of attemptUpdate: it retries until no other
            // thread changed the value between the read and the update, then returns the value
            // that was replaced.
            long lCurr;
            AtomicLong counter = m_counter;
            do
                {
                lCurr = counter.get();
                }
            while(!counter.attemptUpdate(lCurr, cNew));
            return lCurr;
            }
        protected long adjust(long c)
            {
            long lCurr;
            long lNew;
            AtomicLong counter = m_counter;
            do
                {
                lCurr = counter.get();
                lNew  = lCurr + c;
                }
            while(!counter.attemptUpdate(lCurr, lNew));
            // Returns the value after the change, e.g. 5 adjusted by 3 returns 8.
            return lNew;
            }
        protected long postAdjust(long c)
            {
            long lCurr;
            long lNew;
            AtomicLong counter = m_counter;
            do
                {
                lCurr = counter.get();
                lNew  = lCurr + c;
                }
            while(!counter.attemptUpdate(lCurr, lNew));
            // Returns the value before the change, e.g. 5 adjusted by 3 returns 5 and leaves 8.
            return lCurr;
            }
        protected AtomicLong m_counter;

        /**
        * Report whether or not this implementation of AtomicCounter should be
        * used, using sun.misc.AtomicLong. If false, statically initialized
        * hints about how to make it work are available via
        * {@link #getReason}.
        */
        public static boolean isUseable()
            {
            return s_fUseable;
            }

        /**
        * Report whether this sun.misc.AtomicLong-based implementation of
        * Counter is known to work on this JVM. If not, this method sets
        * s_sReason to a String describing why, and possibly how to fix it.
        * getReason() returns that information.
        */
        public static boolean testUseable()
            {
            // give user ultimate say
            final String sAllow = System.getProperty(
                "tangosol.coherence.atomiccounter.sunmisc");

            boolean fUseable;
            if (sAllow == null)
                {
                final String sVendor  = System.getProperty("java.vm.vendor", "");
                final String sVersion = System.getProperty("java.version", "");
                final String sVmName  = System.getProperty("java.vm.name", "");

                // weed out all known non-working cases
                if (Runtime.getRuntime().availableProcessors() > 1 &&
                        sVmName.indexOf("HotSpot") != -1 &&
                        sVmName.indexOf("Client VM") != -1 &&
                        sVersion.startsWith("1.4"))
                    {
                    s_sReason = "Run the JVM in server mode (include -server on command line) to fix this issue.";
                    fUseable = false;
                    }
                else if (sVendor.indexOf("BEA") != -1)
                    {
                    s_sReason = "Though safe to ignore, you may upgrade to BEA's 1.5 JVM to fix this issue.";
                    fUseable = false;
                    }
                else if (sVendor.indexOf("IBM") != -1 &&
                        sVmName.indexOf("J9") != -1)
                    {
                    s_sReason = "Though safe to ignore, you may upgrade to IBM's 1.5 JVM to fix this issue.";
                    fUseable = false;
                    }
                else
                    {
                    fUseable = true;
                    }
                }
            else
                {
                // When the property decides, s_sReason stays null, so getReason returns null even
                // if the result is false.
                fUseable = Boolean.valueOf(sAllow).booleanValue();
                }
            return fUseable;
            }

        /**
        * If isUseable() returns false, getReason() returns a String describing
        * why and how (possibly) to fix it.
        *
        * @return a String containing the reason why this SunMiscCounter is
        *         not useable.
        */
        public static String getReason()
            {
            return s_sReason;
            }

        /**
         * Set only by testUseable, which runs in the static initializer before any constructor
         * call.
         */
        protected static String s_sReason; // info about why implementation cannot be used

        /**
        * Can the sun.misc.AtomicLong-based Counter implementation work on
        * this JVM?
        */
        protected static final boolean s_fUseable = testUseable();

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
        final AtomicLong atl = AtomicLong.newAtomicLong(0);
        for (int j = 0; j < cIters || cIters < 0; ++j)
            {
            // Retries until the reset to zero succeeds, since attemptSet reports whether it stored
            // the value.
            while (!atl.attemptSet(0)) {}

            final Thread[] aTest = new Thread[nThreads];
            int i;
            for (i = 0; i < nThreads; ++i)
                {
                aTest[i] = new Thread()
                    {
                    @Override
                    public void run()
                        {
                        long lCur;
                        long lNext;
                        // lStep is +1 or -1 following the sign of lBatch; a zero lBatch throws
                        // ArithmeticException here.
                        long lStep = lBatch / Math.abs(lBatch);
                        for (long i = 0; i != lBatch; i += lStep)
                            {
                            do
                                {
                                lCur  = atl.get();
                                lNext = lCur + lStep;
                                }
                            while (!atl.attemptUpdate(lCur, lNext));
                            }
                        }
                    };
                }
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

            final long lValue = atl.get();
            // A correct run ends at nThreads * lBatch, a multiple of lBatch; a remainder shows a
            // lost update.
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
            int nThreads = asArg.length > 0
                ? Integer.parseInt(asArg[0])
                : 10;
            final long lBatch = asArg.length > 1
                ? Long.parseLong(asArg[1])
                : 10000;
            int cIters = asArg.length > 2
                ? Integer.parseInt(asArg[2])
                : 1000;

            System.out.println("Testing sun.misc.AtomicLong on:");
            System.out.println("\t Java Version:   " + System.getProperty("java.version"));
            System.out.println("\t Vendor:         " + System.getProperty("java.vm.vendor"));
            System.out.println("\t VM Version:     " + System.getProperty("java.vm.version"));
            System.out.println("\t VM name:        " + System.getProperty("java.vm.name"));
            System.out.println("\t Processors:     " + Runtime.getRuntime().availableProcessors());
            System.out.println("\t Threads:        " + nThreads);
            System.out.println("\t Batch:          " + lBatch);
            System.out.println("\t Iterations:     " + cIters);
            // Prints which concrete class newAtomicLong returns on this JVM.
            System.out.println("\t Implementation: " + AtomicLong.newAtomicLong(0).getClass());

            testImpl(nThreads, lBatch, cIters);

            System.out.println("\nTest passed.");
            }
        catch (Exception e)
            {
            e.printStackTrace();
            }
        }
    }
