/*
 * Tests LHBinaryStore with values larger than a frame: 1500 are stored, a third overwritten, the
 * primary .tp file checked for growth, then all reread, half erased and the rest cleared. A second
 * test checks that a store built with no folder keeps its files under the name in its toString and
 * removes them on close. Values come from seeded Random, so the same index always rebuilds the
 * same bytes.
 */
package com.tangosol.io.lh;

import static org.junit.Assert.*;

import com.tangosol.util.Binary;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

public class LHBinaryStoreTest {
    @Rule
    public TemporaryFolder m_dir = new TemporaryFolder();

    private static Binary key(int i) {
        return new Binary(("key-" + i).getBytes());
    }

    /** A value of 3 to 20 KB, more than a frame of 8 KB for most. */
    private static byte[] value(int i) {
        // Length is 3000 plus a seeded draw below 17000, and the content uses a second seed, so
        // value(i) can be rebuilt for comparison.
        byte[] ab = new byte[3000 + new Random(i).nextInt(17000)];
        new Random(i * 31L).nextBytes(ab);
        return ab;
    }

    private static Set<String> keys(LHBinaryStore store) {
        Set<String> keys = new HashSet<>();
        for (Iterator iter = store.keys(); iter.hasNext(); ) {
            keys.add(new String(((Binary) iter.next()).toByteArray()));
        }
        return keys;
    }

    @Test
    public void largeValuesSurviveResizing() throws Exception {
        LHBinaryStore store = new LHBinaryStore(m_dir.getRoot(), "store");
        File primary = new File(m_dir.getRoot(), "store.tp");
        long size = primary.length();
        int n = 1500;
        for (int i = 0; i < n; i++) {
            store.store(key(i), new Binary(value(i)));
        }
        for (int i = 0; i < n; i += 3) {
            // Every third key gets value(i + n), other bytes and length, which the check below
            // expects when i % 3 == 0.
            store.store(key(i), new Binary(value(i + n)));
        }
        // The length is polled for up to 30 seconds instead of read once, so growth that shows up
        // later still counts.
        long end = System.currentTimeMillis() + 30000;
        while (primary.length() == size && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("the file resized", primary.length() > size);

        for (int i = 0; i < n; i++) {
            assertArrayEquals("key " + i, value(i % 3 == 0 ? i + n : i), store.load(key(i)).toByteArray());
        }
        assertEquals(n, keys(store).size());

        // Erasing the 750 even keys leaves n / 2; erasing key n + 1, never stored, raises no
        // error.
        for (int i = 0; i < n; i += 2) {
            store.erase(key(i));
        }
        store.erase(key(n + 1));
        assertNull(store.load(key(0)));
        assertArrayEquals(value(1), store.load(key(1)).toByteArray());
        assertEquals(n / 2, keys(store).size());

        // After eraseAll the store still takes new writes.
        store.eraseAll();
        assertEquals(Set.of(), keys(store));
        assertNull(store.load(key(1)));
        store.store(key(7), new Binary(new byte[]{7}));
        assertArrayEquals(new byte[]{7}, store.load(key(7)).toByteArray());
        store.close();
    }

    @Test
    public void temporaryStoreGoesAwayOnClose() {
        LHBinaryStore store = new LHBinaryStore();
        String name = store.toString().substring("LHBinaryStore: ".length());
        store.store(key(1), new Binary(value(1)));
        assertArrayEquals(value(1), store.load(key(1)).toByteArray());
        assertTrue(new File(name + ".tp").exists());
        store.close();
        assertFalse(new File(name + ".tp").exists());
        // Neither the .tp file nor a .to entry remains in the folder after close.
        assertFalse(Arrays.asList(new File(name).getParentFile().list()).contains(new File(name).getName() + ".to"));
    }
}
