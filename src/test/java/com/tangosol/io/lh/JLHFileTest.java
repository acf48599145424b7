/*
 * Tests JLHServer sessions and the LHFile they open: writes, reads, updates and deletes across
 * reopening, selects of keys or records, locks between two sessions, and the errors for opening,
 * creating or deleting in the wrong state. Each test gets a fresh session and a newly created file
 * in a temporary folder with Modulo 3 and a 256-byte FrameSize, closing the session afterwards; a
 * created file is then opened separately.
 */
package com.tangosol.io.lh;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class JLHFileTest {
    @Rule
    public TemporaryFolder m_dir = new TemporaryFolder();
    private final JLHServer m_server = new JLHServer();
    private LHSession m_session;
    private String m_path;

    @Before
    public void open() throws Exception {
        m_session = m_server.NewSession(null);
        m_path = new File(m_dir.getRoot(), "file").getPath();
        Properties options = new Properties();
        options.setProperty("Modulo", "3");
        options.setProperty("FrameSize", "256");
        m_session.createFile(m_path, options);
    }

    @After
    public void close() throws Exception {
        m_session.close();
    }

    private static byte[] b(String s) {
        return s.getBytes();
    }

    private static Set<String> all(LHSelect select) throws LHException {
        Set<String> read = new HashSet<>();
        // readNext returns null after the last entry; the select is closed once drained.
        for (byte[] ab = select.readNext(); ab != null; ab = select.readNext()) {
            read.add(new String(ab));
        }
        select.close();
        return read;
    }

    @Test
    public void recordsAreKeptAcrossReopenAndGoWithTheFile() throws Exception {
        LHFile file = m_session.openFile(m_path, null);
        assertEquals(m_path, file.getFileName());
        // Value i carries i * 20 spaces, so the value of k39 is 8 + 780 = 788 bytes, several times
        // the 256-byte frame.
        for (int i = 0; i < 40; i++) {
            file.writeRecord(b("k" + i), b("value " + i + " ".repeat(i * 20)));
        }
        file.writeRecord(b("k1"), b("one"));
        file.deleteRecord(b("k2"));
        assertNull(file.readRecord(b("k2")));
        // updateRecord returns the value it replaces, "one" from the rewrite just before.
        assertArrayEquals(b("one"), file.updateRecord(b("k1"), b("uno"), false));
        // 40 keys written, k1 rewritten and k2 deleted leave 39 records, a count that survives
        // reopening.
        assertEquals(39, file.getRecordCount());
        file.close();

        file = m_session.openFile(m_path, null);
        assertArrayEquals(b("uno"), file.readRecord(b("k1")));
        assertArrayEquals(b("value 39" + " ".repeat(39 * 20)), file.readRecord(b("k39")));
        assertEquals(39, file.getRecordCount());
        file.close();

        m_session.deleteFile(m_path);
        // deleteFile removes the .tp file from disk, and the path can no longer be opened.
        assertFalse(new File(m_path + ".tp").exists());
        assertThrows(LHFileNotFoundException.class, () -> m_session.openFile(m_path, null));
    }

    @Test
    public void selectsReadKeysOrRecords() throws Exception {
        LHFile file = m_session.openFile(m_path, null);
        for (int i = 0; i < 10; i++) {
            file.writeRecord(b("k" + i), b("v" + i));
        }
        Set<String> keys = new HashSet<>(), values = new HashSet<>();
        for (int i = 0; i < 10; i++) {
            keys.add("k" + i);
            values.add("v" + i);
        }
        assertEquals(keys, all(file.select()));
        file.close();

        // Without options a select yields keys; with Fields set to Record it yields the stored
        // values.
        Properties records = new Properties();
        records.setProperty("Fields", "Record");
        file = m_session.openFile(m_path, records);
        assertEquals(values, all(file.select()));
        file.clear();
        assertEquals(Set.of(), all(file.select()));
        assertEquals(0, file.getRecordCount());
        file.close();
    }

    @Test
    public void locksConflictBetweenSessions() throws Exception {
        LHSession other = m_server.NewSession(null);
        assertEquals(2, m_server.GetActiveSessionsCount());
        LHFile mine = m_session.openFile(m_path, null);
        LHFile theirs = other.openFile(m_path, null);

        // A lock on a with false blocks the other session even with true, while two true locks on
        // b coexist.
        assertTrue(mine.lockRecord(b("a"), false));
        assertFalse(theirs.lockRecord(b("a"), true));
        assertTrue(theirs.lockRecord(b("b"), true));
        assertTrue(mine.lockRecord(b("b"), true));
        // A file lock with false fails while the other session holds b, one with true succeeds,
        // and the other session then cannot take the file with false.
        assertFalse(mine.lockFile(false));
        assertTrue(mine.lockFile(true));
        assertFalse(theirs.lockFile(false));

        // unlockAll frees this session's locks on a and on the file, so the other takes both with
        // false, and a file lock with true here fails until it calls unlockFile.
        m_session.unlockAll();
        assertTrue(theirs.lockRecord(b("a"), false));
        assertTrue(theirs.lockFile(false));
        assertFalse(mine.lockFile(true));
        theirs.unlockFile();
        assertTrue(mine.lockFile(true));

        // Closing the other session ends it on the server and releases its lock on a.
        other.close();
        assertEquals(1, m_server.GetActiveSessionsCount());
        assertTrue(mine.lockRecord(b("a"), false));
    }

    @Test
    public void anOpenFileIsNotDeletedAndAMissingOneNotOpened() throws Exception {
        LHFile file = m_session.openFile(m_path, null);
        assertThrows(LHInUseException.class, () -> m_session.deleteFile(m_path));
        file.close();
        assertThrows(LHFileNotFoundException.class, () -> m_session.openFile(m_path + "-missing", null));
        assertThrows(LHFileFoundException.class, () -> m_session.createFile(m_path, null));
    }
}
