package com.tangosol.util;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

/**
 * Base class of the project's classes, holding the helpers they share.
 */
public class Base
    {
    /**
    * Create a thread, not yet started.
    *
    * @param group     the thread group, or null for the current thread's
    * @param runnable  what the thread runs
    * @param sName     the thread name
    */
    public static Thread makeThread(ThreadGroup group, Runnable runnable, String sName)
        {
        return new Thread(group, runnable, sName);
        }

    /**
    * Throw an AssertionError if the condition is false.
    */
    public static void azzert(boolean f)
        {
        if (!f)
            {
            throw new AssertionError("Assertion failed");
            }
        }

    /**
    * Print a line on the standard output.
    */
    public static void out(String s)
        {
        System.out.println(s);
        }

    /**
    * Print an object's string on the standard output.
    */
    public static void out(Object o)
        {
        out(String.valueOf(o));
        }

    /**
    * Print a value on the standard output.
    */
    public static void trace(boolean f)
        {
        out(String.valueOf(f));
        }

    /**
    * Return the exception itself if it is unchecked, else a WrapperException around it.
    */
    public static RuntimeException ensureRuntimeException(Throwable e)
        {
        return e instanceof RuntimeException ? (RuntimeException) e : new WrapperException(e);
        }
    

    /**
    * Return e itself if it is unchecked and needs no message, else a WrapperException around it
    * with the message.
    */
    public static RuntimeException ensureRuntimeException(Throwable e, String sMsg)
        {
        // With a message, even an unchecked exception is wrapped rather than returned as is.
        return sMsg == null ? ensureRuntimeException(e) : new WrapperException(e, sMsg);
        }

    /**
    * Return the original exception that a WrapperException carries, else e itself.
    */
    public static Throwable getOriginalException(RuntimeException e)
        {
        return e instanceof WrapperException ? ((WrapperException) e).getOriginalException() : e;
        }

    /**
    * Return true if both are null or they are equal.
    */
    public static boolean equals(Object o1, Object o2)
        {
        return o1 == null ? o2 == null : o1.equals(o2);
        }

    /**
    * Return the current thread's context class loader, else the loader of this class.
    */
    public static ClassLoader getContextClassLoader()
        {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // Falls back to this class's loader when the thread has no context loader.
        return loader == null ? Base.class.getClassLoader() : loader;
        }

    /**
    * Return the time in milliseconds; unlike the system clock it never goes back.
    */
    public static long getSafeTimeMillis()
        {
        long ldtNow = System.currentTimeMillis();
        long ldtLast;
        // The shared value only moves forward. The compare-and-set retries when another thread
        // changes it first. If the clock reads 990 after 1000 was returned, 1000 is returned
        // again.
        while (ldtNow > (ldtLast = s_ldtLast.get()))
            {
            if (s_ldtLast.compareAndSet(ldtLast, ldtNow))
                {
                return ldtNow;
                }
            }
        // Another thread may have stored a value past ldtNow, so the stored value is returned.
        return ldtLast;
        }

    /**
    * Return the time that getSafeTimeMillis returned last, without reading the clock.
    */
    public static long getLastSafeTimeMillis()
        {
        return s_ldtLast.get();
        }

    /**
    * Return a random number generator shared by the process.
    */
    public static Random getRandom()
        {
        return s_random;
        }

    public static Integer makeInteger(int n)
        {
        return Integer.valueOf(n);
        }

    public static Long makeLong(long l)
        {
        return Long.valueOf(l);
        }

    /**
    * Log the message as information, through the node's log.
    */
    public static void log(String sMsg)
        {
        com.tangosol.net.CacheFactory.log(sMsg, com.tangosol.net.CacheFactory.LOG_INFO);
        }

    /**
    * Log the exception with its stack trace as an error.
    */
    public static void log(Throwable e)
        {
        com.tangosol.net.CacheFactory.log(e);
        }

    /**
    * Split the string at each delimiter; empty parts are kept.
    */
    public static String[] parseDelimitedString(String s, char chDelim)
        {
        List<String> list = new ArrayList<>();
        int of = 0;
        // Empty parts are kept: "a,,b," with ',' gives "a", "", "b", "". An empty string gives one
        // empty part.
        for (int ofNext; (ofNext = s.indexOf(chDelim, of)) >= 0; of = ofNext + 1)
            {
            list.add(s.substring(of, ofNext));
            }
        list.add(s.substring(of));
        return list.toArray(new String[0]);
        }

    /**
    * Parse a time: a decimal number with an optional unit "ms", "s", "m", "h" or "d" (any case);
    * milliseconds when none.
    *
    * @return the time in milliseconds
    */
    public static long parseTime(String s)
        {
        // Nanoseconds are divided down, so fractions of a millisecond are dropped: "1500us" gives
        // 1.
        return parseTimeNanos(s, UNIT_MS) / 1000000L;
        }

    /**
    * Parse a time: a decimal number with an optional unit "ns", "us", "ms", "s", "m", "h" or "d"
    * (any case); nanoseconds when none.
    *
    * @return the time in nanoseconds
    */
    public static long parseTimeNanos(String s)
        {
        return parseTimeNanos(s, 1L);
        }

    private static long parseTimeNanos(String s, long cDefaultNanos)
        {
        String sLower = s.trim().toLowerCase();
        // The two-letter units must come before "s", or "5ms" would be read as "5m" in seconds and
        // fail to parse.
        String[] asUnit = {"ns", "us", "ms", "s", "m", "h", "d"};
        // Factors are in nanoseconds. UNIT_MS is 1,000,000 ns, so "s" is 10^9 and "d" is UNIT_D ×
        // UNIT_MS, 8.64 × 10^13.
        long[]   anUnit = {1L, 1000L, UNIT_MS, 1000L * UNIT_MS, 60000L * UNIT_MS, 3600000L * UNIT_MS, UNIT_D * UNIT_MS};
        for (int i = 0; i < asUnit.length; i++)
            {
            if (sLower.endsWith(asUnit[i]))
                {
                return parseScaled(sLower.substring(0, sLower.length() - asUnit[i].length()), anUnit[i]);
                }
            }
        return parseScaled(sLower, cDefaultNanos);
        }

    /**
    * Parse a memory size: a decimal number with an optional unit "k", "m", "g" or "t" (powers of
    * 1024, any case, optionally followed by "b"); bytes when none.
    *
    * @return the size in bytes
    */
    public static long parseMemorySize(String s)
        {
        String sLower = s.trim().toLowerCase();
        // The "b" is stripped first, so "10kb" and "10k" match. "b" alone leaves nothing and is
        // rejected.
        if (sLower.endsWith("b"))
            {
            sLower = sLower.substring(0, sLower.length() - 1);
            }
        // nPower is -1 when there is no unit, giving a factor of 1. "k" gives 1024 and "t" gives
        // 2^40. "1.5k" is 1536.
        int nPower = sLower.isEmpty() ? -1 : "kmgt".indexOf(sLower.charAt(sLower.length() - 1));
        if (nPower >= 0)
            {
            sLower = sLower.substring(0, sLower.length() - 1);
            }
        return parseScaled(sLower, 1L << (10 * (nPower + 1)));
        }

    /**
    * Return the byte count in the largest unit (B, KB, MB, GB, TB) that leaves at least 1, with
    * one decimal; with fExact only a unit that divides it exactly.
    */
    public static String toMemorySizeString(long cb, boolean fExact)
        {
        String sUnits = "KMGT";
        int    nPower = 0;
        // Moves up a unit while the count reaches it and, with fExact, divides by it. 1536 gives
        // "1.5KB", but with fExact it gives "1536B". A negative count stays in bytes.
        while (nPower < sUnits.length() && cb >= 1L << (10 * (nPower + 1))
               && (!fExact || cb % (1L << (10 * (nPower + 1))) == 0))
            {
            ++nPower;
            }
        if (nPower == 0)
            {
            return cb + "B";
            }
        double dfl = cb / (double) (1L << (10 * nPower));
        // String.format uses the default locale, so the decimal separator follows it.
        return (fExact ? String.valueOf(cb >> (10 * nPower)) : String.format("%.1f", dfl))
            + sUnits.charAt(nPower - 1) + "B";
        }

    /**
    * Return the bytes per second as a memory size per second ("2.4KB/s", or with fVerbose
    * "2.4KB per second").
    */
    public static String toBandwidthString(long cbps, boolean fVerbose)
        {
        return toMemorySizeString(cbps, false) + (fVerbose ? " per second" : "/s");
        }

    private static long parseScaled(String s, long lFactor)
        {
        String sNumber = s.trim();
        // Empty and negative text is rejected. BigDecimal also accepts forms such as "1e3".
        if (sNumber.isEmpty() || sNumber.startsWith("-"))
            {
            throw new IllegalArgumentException("not a non-negative number: \"" + s + "\"");
            }
        // longValueExact throws ArithmeticException when the scaled result has a fraction or
        // exceeds a long, as "0.5ns" does.
        return new BigDecimal(sNumber).multiply(BigDecimal.valueOf(lFactor)).longValueExact();
        }

    /**
    * Return the lowest cDigits hexadecimal digits of n, upper case.
    */
    public static String toHexString(int n, int cDigits)
        {
        StringBuilder sb = new StringBuilder();
        for (int i = cDigits - 1; i >= 0; i--)
            {
            // An int has eight hex digits, so positions above them are '0'. toHexString(255, 4) is
            // "00FF".
            sb.append(HEX.charAt(i < 8 ? (n >>> (i * 4)) & 0xF : 0));
            }
        return sb.toString();
        }

    /**
    * Parse hexadecimal digit pairs, with an optional "0x" prefix.
    */
    public static byte[] parseHex(String s)
        {
        if (s.startsWith("0x") || s.startsWith("0X"))
            {
            s = s.substring(2);
            }
        if (s.length() % 2 != 0)
            {
            throw new IllegalArgumentException("odd number of hex digits");
            }
        byte[] ab = new byte[s.length() / 2];
        for (int i = 0; i < ab.length; i++)
            {
            // Pairs above 7F wrap to negative bytes through the cast.
            ab[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
            }
        return ab;
        }

    /**
    * Read the stream to its end; the stream is not closed.
    */
    public static byte[] read(InputStream stream)
            throws IOException
        {
        return stream.readAllBytes();
        }

    /**
    * Return the CRC-32 of the bytes.
    */
    public static int toCrc(byte[] ab)
        {
        CRC32 crc = new CRC32();
        crc.update(ab);
        // getValue lies in 0 to 2^32-1, and the cast keeps the low 32 bits, so large CRCs come out
        // negative.
        return (int) crc.getValue();
        }

    /**
    * Return the bytes as "0x" and two hex digits each.
    */
    public static String toHexEscape(byte[] ab)
        {
        StringBuilder sb = new StringBuilder(2 + ab.length * 2).append("0x");
        for (int i = 0; i < ab.length; i++)
            {
            // Bytes are signed, so the shift is masked: 0xF0 shifted gives -1, and the mask makes
            // it 15, giving "F0".
            sb.append(HEX.charAt((ab[i] >> 4) & 0xF)).append(HEX.charAt(ab[i] & 0xF));
            }
        return sb.toString();
        }

    /**
    * Return the iterated objects' strings joined by the delimiter.
    */
    public static String toDelimitedString(java.util.Iterator iter, String sDelim)
        {
        StringBuilder sb = new StringBuilder();
        while (iter.hasNext())
            {
            sb.append(iter.next());
            // No delimiter follows the last item, and an empty iterator gives "".
            if (iter.hasNext())
                {
                sb.append(sDelim);
                }
            }
        return sb.toString();
        }

    /**
    * Milliseconds in a day.
    */
    public static final long UNIT_D = 86400000L;

    /**
     * Nanoseconds per millisecond, while UNIT_D is in milliseconds.
     */
    private static final long   UNIT_MS = 1000000L;
    private static final String HEX     = "0123456789ABCDEF";

    /**
     * Starts at 0 and is shared by every caller, which keeps getSafeTimeMillis monotonic across
     * threads.
     */
    private static final AtomicLong s_ldtLast = new AtomicLong();
    private static final Random     s_random  = new Random();
    }
