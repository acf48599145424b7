package com.tangosol.util;

import com.tangosol.io.ByteArrayReadBuffer;
import com.tangosol.io.ReadBuffer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * An immutable sequence of bytes, with byte array helpers.
 */
public class Binary implements ReadBuffer, Comparable, java.io.Serializable {

    private final byte[] m_ab;

    /**
     * Construct an empty Binary.
     */
    public Binary() {
        m_ab = new byte[0];
    }

    /**
     * Construct a Binary holding a copy of the bytes.
     */
    public Binary(byte[] ab) {
        // Copied, so later changes to the caller's array do not reach this Binary. A null array
        // throws NullPointerException.
        m_ab = ab.clone();
    }

    /**
     * Return a copy of the bytes.
     */
    public byte[] toByteArray() {
        return m_ab.clone();
    }

    /**
     * Return a copy of the cb bytes from offset of.
     */
    public byte[] toByteArray(int of, int cb) {
        // cb is clamped to the bytes left: length 10, of 8 and cb 5 give 2 bytes. An offset past
        // the end gives a negative size and throws.
        byte[] ab = new byte[Math.min(cb, m_ab.length - of)];
        System.arraycopy(m_ab, of, ab, 0, ab.length);
        return ab;
    }

    public int length() {
        return m_ab.length;
    }

    public byte byteAt(int of) {
        return m_ab[of];
    }

    public void copyBytes(int ofBegin, int ofEnd, byte[] abDest, int ofDest) {
        new ByteArrayReadBuffer(m_ab).copyBytes(ofBegin, ofEnd, abDest, ofDest);
    }

    public Binary toBinary() {
        return this;
    }

    public ReadBuffer.BufferInput getBufferInput() {
        return new ByteArrayReadBuffer(m_ab).getBufferInput();
    }

    /**
     * Return a stream that reads the bytes.
     */
    public InputStream getInputStream() {
        // The stream reads the held array without copying it and cannot write to it.
        return new ByteArrayInputStream(m_ab);
    }

    /**
     * @return the index of the first byte b in ab[of, of+cb), or -1 when there is none
     */
    public static int memchr(byte[] ab, int of, int cb, byte b) {
        // The range is not checked against the array, so reading past its end throws.
        for (int i = of, iEnd = of + cb; i < iEnd; ++i) {
            if (ab[i] == b) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Compares two byte ranges as unsigned bytes, the shorter first when one is a prefix of the
     * other.
     *
     * @return 0 when equal, a negative number when the first is less, else a positive one
     */
    public static int memcmp(byte[] abA, int ofA, int cbA, byte[] abB, int ofB, int cbB) {
        for (int i = 0, c = Math.min(cbA, cbB); i < c; ++i) {
            // Masking compares unsigned, so 0x80 sorts after 0x7F. The result is the byte
            // difference, not only -1 or 1.
            int n = (abA[ofA + i] & 0xFF) - (abB[ofB + i] & 0xFF);
            if (n != 0) {
                return n;
            }
        }
        // All shared bytes are equal, so the shorter sorts first: {1,2} against {1,2,3} gives -1.
        return cbA - cbB;
    }
    public boolean equals(Object o) {
        // Equality is by content, which matches the hashCode below.
        return o == this || o instanceof Binary && java.util.Arrays.equals(m_ab, ((Binary) o).m_ab);
    }

    public int hashCode() {
        return java.util.Arrays.hashCode(m_ab);
    }

    /**
     * Order by unsigned bytes, a prefix first.
     */
    public int compareTo(Object o) {
        // A non-Binary throws ClassCastException, and null throws NullPointerException.
        byte[] ab = ((Binary) o).m_ab;
        return memcmp(m_ab, 0, m_ab.length, ab, 0, ab.length);
    }

    public String toString() {
        return "Binary(length=" + m_ab.length + ")";
    }
}
