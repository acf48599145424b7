package com.tangosol.io.lh;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * An operating-system file of an LH table, read and written at given offsets. Each call is
 * atomic, so several threads may share the file.
 */
class LHOSFile
    {
    /**
     * Open the file for reading only, or for reading and writing, creating it if it is missing.
     */
    LHOSFile(String Path, boolean ReadOnly)
            throws IOException
        {
        // Mode "rw" creates a missing file, while "r" throws FileNotFoundException for one.
        m_file = new RandomAccessFile(Path, ReadOnly ? "r" : "rw");
        }

    /**
     * Read Length bytes at Offset; what lies past the end of the file reads as zeros.
     */
    synchronized void read(long Offset, byte[] Buffer, int Length)
            throws IOException
        {
        // seek and read run under this object's monitor, so no other thread's seek can move the
        // position between them.
        m_file.seek(Offset);
        int Read = 0;
        while (Read < Length)
            {
            int n = m_file.read(Buffer, Read, Length - Read);
            if (n < 0)
                {
                // Past the end of a short file, the rest of the buffer is filled with zeros rather
                // than left stale.
                Arrays.fill(Buffer, Read, Length, (byte) 0);
                break;
                }
            Read += n;
            }
        }

    synchronized void write(long Offset, byte[] Buffer, int Length)
            throws IOException
        {
        // Writing at or past the end extends the file.
        m_file.seek(Offset);
        m_file.write(Buffer, 0, Length);
        }

    synchronized long length()
            throws IOException
        {
        return m_file.length();
        }

    /**
     * Set the length of the file, cutting or extending it.
     */
    synchronized void chsize(long Length)
            throws IOException
        {
        m_file.setLength(Length);
        }

    /**
     * Force what was written onto the device.
     */
    synchronized void flush()
            throws IOException
        {
        m_file.getFD().sync();
        }

    synchronized void close()
            throws IOException
        {
        m_file.close();
        }

    private final RandomAccessFile m_file;
    }
