package com.tangosol.io.lh;

import com.tangosol.io.AbstractBinaryStore;
import com.tangosol.util.Binary;
import com.tangosol.util.WrapperException;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Properties;

/**
 * An implementation of the {@link com.tangosol.io.BinaryStore} interface that
 * is backed by an LH file.
 */
public class LHBinaryStore
        extends AbstractBinaryStore {
    /**
     * Construct a LHBinaryStore that will be backed by a new temporary LH
     * file in the system default temporary directory.
     */
    public LHBinaryStore() {
        this(null, null);
    }

    /**
     * Construct a LHBinaryStore that will be backed by the specified LH file.
     * If the file does not already exist, it will be created by the
     * {@link LHSession#createFile createFile} method of the underlying
     * LHSession. If either argument is null, a new temporary LH file is used
     * instead.
     *
     * @param dir   The base directory name for the LH file. If null, the
     *              system default temporary directory is used for a
     *              temporary file.
     * @param sName The LH file name. If null, a temporary file is created in
     *              the given directory.
     */
    public LHBinaryStore(File dir, String sName) {
        if (dir != null && !dir.isDirectory()) {
            throw new IllegalArgumentException("Not a directory: " + dir);
        }

        try {
            // pick a default LH session to use
            synchronized (LHBinaryStore.class) {
                LHSession session = s_session;
                if (session == null) {
                    s_session = new JLHServer().NewSession(null);
                }
                s_cFiles++;
            }

            // create an LHFile to back this LH binary store
            createLHFile(dir, sName);
        } catch (IOException e) {
            close();
            throw new WrapperException(e);
        }
    }

    // ----- AbstractBinaryStore methods ------------------------------------

    /**
     * Obtain the content that was previousely stored in the associated binary
     * store under the specified key.
     *
     * @param binKey   the Binary key under which the associated {@link Binary}
     *                 content could have been stored
     * @return  previousely stored Binary content or null if nothing was
     *          stored under that key
     *
     * @exception WrapperException if an LHException occurs
     */
    public Binary load(Binary binKey) {
        try {
            byte[] abValue = getLHFile().readRecord(binKey.toByteArray());
            return abValue == null ? null : new Binary(abValue);
        } catch (LHException e) {
            throw new WrapperException(e);
        }
    }


    /**
     * Store, and make durable, the binary content uniquely identified by the
     * specified key. If previous content had been stored under that key, it
     * will be replaced with the new Binary content.
     *
     * @param binKey      the Binary key for the associated content
     * @param binValue    the Binary content
     *
     * @exception WrapperException if an LHException occurs
     */
    public void store(Binary binKey, Binary binValue) {
        try {
            getLHFile().writeRecord(binKey.toByteArray(),
                    binValue.toByteArray());
        } catch (LHException e) {
            throw new WrapperException(e);
        }
    }

    /**
     * Erase one stored entry.
     *
     * @param binKey   the key to remove along with its corresponding value
     */
    public void erase(Binary binKey) {
        try {
            getLHFile().deleteRecord(binKey.toByteArray());
        } catch (LHRecordNotFoundException ignore) {
        } catch (LHException e) {
            throw new WrapperException(e);
        }
    }

    /**
     * Erase all stored entries by deleting the backing file and creating a
     * new one.
     */
    public synchronized void eraseAll() {
        try {
            File file = new File(getLHFile().getFileName());
            boolean fTemp = m_fDeleteOnClose;
            try {
                // delete calls close, which decreases s_cFiles; the increase here keeps the shared
                // session open while the file is created again.
                synchronized (LHBinaryStore.class) {
                    s_cFiles++;
                }
                delete();

            } catch (RuntimeException ignore) {}

            // A temporary store gets a new temporary name rather than reusing the deleted one.
            createLHFile(file.getParentFile(), (fTemp ? null : file.getName()));
        } catch (IOException e) {
            throw new WrapperException(e);
        }
    }

    /**
     * Obtain an iterator of all BinaryStore keys contained in this BinaryStore.
     *
     * @return an Iterator of all keys contained in the store
     */
    public Iterator keys() {
        try {
            final LHSelect cursor = getLHFile().select();
            return new Iterator() {
                public boolean hasNext() {
                    return m_binNext != null;
                }

                public Object next() {
                    Binary binKey = m_binNext;
                    if (binKey == null) {
                        throw new NoSuchElementException();
                    }
                    m_binNext = readNext();
                    return binKey;
                }

                public void remove() {
                    throw new UnsupportedOperationException();
                }

                private Binary readNext() {
                    byte[] abKey = null;
                    try {
                        abKey = cursor.readNext();
                    } catch (LHException ignore) {
                    }
                    Binary binary;
                    if (abKey == null) {
                        invalidate();
                        binary = null;
                    } else {
                        binary = new Binary(abKey);
                    }
                    return binary;
                }

                private void invalidate() {
                    try {
                        cursor.close();
                    } catch (Throwable ignore) {
                    }
                }

                protected void finalize() {
                    invalidate();
                }

                // The first key is read ahead when the iterator is built, so hasNext only tests
                // for null; reaching the end, or any read error, closes the cursor.
                private Binary m_binNext = readNext();
            };
        } catch (LHException e) {
            throw new WrapperException(e);
        }
    }

    /**
     * Ensure a backing file is associated with this LHBinaryStore.
     *
     * @param dir      the directory to create the file under
     * @param sName    the LH file name
     */
    private void createLHFile(File dir, String sName)
            throws IOException {
        // pick a default LH session to use
        LHSession session = s_session;
        File fileTemp = null;
        try {
            // create an LHFile to back this LH binary store
            Properties propCreateOptions = null;
            Properties propSelectOptions = null;
            File file;
            if (dir == null || sName == null) {
                // schedule deletion of the file on close
                fileTemp = File.createTempFile("lh0", "~", dir);
                file = fileTemp;

                // LH create options
                propCreateOptions = new Properties();
                propCreateOptions.setProperty("Temporary", "true");

                m_fDeleteOnClose = true;
            } else {
                file = new File(dir, sName);
                m_fDeleteOnClose = false;
            }

            // find or create the file
            LHFile lhfile;
            while (true) {
                try {
                    lhfile = session.openFile(file.getPath(), propSelectOptions);

                    // if it is a temp file, we want a new file
                    if (fileTemp != null) {
                        try {
                            lhfile.close();
                        } catch (Exception ignore) {
                        }
                        fileTemp.delete();
                        fileTemp = File.createTempFile("lh0", "~", dir);
                        file = fileTemp;
                    } else {
                        break;
                    }
                } catch (LHFileNotFoundException e) {
                    // create the file
                    session.createFile(file.getPath(), propCreateOptions);
                    lhfile
                            = session.openFile(file.getPath(), propSelectOptions);

                    break;
                }
            }

            m_lhfile = lhfile;
        } finally {
            if (fileTemp != null) {
                fileTemp.delete();
            }
        }
    }


    // -----  LHBinaryStore methods -----------------------------------------

    /**
     * Obtain the backing LH file.
     */
    protected synchronized LHFile getLHFile() {
        LHFile lhfile = m_lhfile;
        if (lhfile == null) {
            throw new IllegalStateException("LHBinaryStore has been closed");
        }
        return lhfile;
    }

    /**
     * Delete the backing LH file.
     */
    public synchronized void delete() {
        if (s_session == null || m_lhfile == null) {
            throw new IllegalStateException("Already closed");
        }

        m_fDeleteOnClose = true;
        close();
    }

    public synchronized void close() {
        LHSession    session = s_session;
        LHFile       lhfile  = m_lhfile;
        if (session != null && lhfile != null) {
            // close the file
            try
                {lhfile.close();} catch (Exception ignore) {}

            // delete the file if necessary
            if (m_fDeleteOnClose) {
                try {
                    session.deleteFile(lhfile.getFileName());
                } catch (Exception ignore) {}
            }

            m_lhfile = null;

            // close the session on the way out, if necessary
            synchronized (LHBinaryStore.class) {
                // When the last store closes, the shared session is closed and cleared so the next
                // store creates a new one.
                if (--s_cFiles == 0) {
                    closeSession();
                }
            }
        }
    }

    public static synchronized void closeSession() {
        try
            {s_session.close();} catch (Exception ignore) {}
        s_session = null;
        s_cFiles = 0;
    }

    // ----- Object methods -------------------------------------------------

    public String toString() {
        LHFile lhfile = m_lhfile;
        return "LHBinaryStore: "
               + (lhfile == null ? "[closed]" : lhfile.getFileName());
    }

    // ----- Object finalization --------------------------------------------

    protected void finalize() {
        // if we have an open file, close it
        close();
    }


    // ----- data members ---------------------------------------------------

    /**
     * The backing LH file.
     */
    private LHFile m_lhfile;

    /**
     * A flag to indicate if the file should be deleted on close. It is set
     * for temporary files and by {@link #delete}.
     */
    protected boolean m_fDeleteOnClose;

    /**
     * All LHBinaryStore's share the same underlying LHSession. This
     * forces LHSession to be set by any LHBinaryStore and reset to null
     * by the last open LHBinaryStore. This reference must not be
     * exposed, since LHBinaryStore assumes that it is for its own use.
     */
    private static LHSession s_session;

    /**
     * The number of open files. This is (LHBinaryStore.class) sync protected.
     * When it reaches zero, the session is closed and nulled.
     */
    private static volatile int s_cFiles;
}
