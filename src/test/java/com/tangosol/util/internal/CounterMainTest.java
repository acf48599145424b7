/*
 * Runs the main methods of two counter classes with standard output captured, and checks that each
 * prints "Test passed."; the second test also checks SunMiscCounter's return values directly.
 */
package com.tangosol.util.internal;

import static org.junit.Assert.*;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class CounterMainTest {

    /** Runs a counter's self-test as its users run it, and returns what it printed. */
    private static String run(Runnable main) {
        // The original stream is restored in finally, so later tests print normally even if main
        // throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on, so println output reaches the buffer without an explicit flush.
        System.setOut(new PrintStream(printed, true));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    public void concurrentCounterSelfTestPasses() {
        assertTrue(run(() -> ConcurrentCounter.main(new String[]{"4", "2000", "20"})).contains("Test passed."));
    }

    @Test
    public void sunMiscCounterSelfTestPasses() {
        assertTrue(SunMiscCounter.isUseable());
        assertTrue(run(() -> SunMiscCounter.main(new String[]{"4", "-2000", "20"})).contains("Test passed."));
        SunMiscCounter counter = new SunMiscCounter();
        // adjust returns the new count, 0 + 5 = 5, while postAdjust returns the value before, 5,
        // and leaves 3.
        assertEquals(5, counter.adjust(5));
        assertEquals(5, counter.postAdjust(-2));
        // setCount returns the old value 3 and sets 9, so setCount(3, 1) fails against 9, and
        // setCount(9, 1) succeeds and leaves 1.
        assertEquals(3, counter.setCount(9));
        assertFalse(counter.setCount(3, 1));
        assertTrue(counter.setCount(9, 1));
        assertEquals(1, counter.getCount());
    }
}
