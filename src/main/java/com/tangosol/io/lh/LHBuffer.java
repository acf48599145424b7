/*
 * Holds one LH frame as a byte array and reads or writes its header fields at fixed offsets as
 * little-endian unsigned integers of one, two or four bytes. Layouts share offsets: offset 9 is
 * both the primary modulo and the overflow group, and offset 1 is both the data forward and the
 * free-list size. The caller must therefore know which kind of frame it holds. GetNextByte,
 * PutNextByte and EndOfGroup share the index cursor.
 */
package com.tangosol.io.lh;

/** Defines a buffer of bytes for a Lighthouse Frame. */
class LHBuffer {
    static final int FREELIST_ELEMENT_SIZE = 4; // bytes
    /**
     * One type byte, two size bytes and four next-list bytes; element i then starts at 7 + 4*i, so
     * element 2 is at offset 15.
     */
    static final int FREELIST_HEADER_SIZE = 7;  // bytes
    static final int END_OF_GROUP = 128;
    /**
     * The group 0 fields end with the four-byte record count at offset 22, giving 26.
     */
    static final int GROUP0_HEADER_SIZE = 26;
    /**
     * The type byte, data forward, skip and the four bytes at offset 9 end at 13.
     */
    static final int PRIMARY_HEADER_SIZE = 13;
    static final int OVERFLOW_HEADER_SIZE = 14;
    static final int VER1_GROUP0_HEADER_SIZE = 22;
    static final int RECORD_MARK = 0xFF;

    LHBuffer(int framesize) {
        buffer = new byte[framesize];
    }

    int getType() {
        return getInt(0, 1);
    }

    void putType(int value) {
        putInt(0, 1, value);
    }

    int getDataForward() {
        return getInt(1, 4);
    }

    void putDataForward(int value) {
        putInt(1, 4, value);
    }

    int getDataForwardSkip() {
        return getInt(5, 4);
    }

    void putDataForwardSkip(int value) {
        putInt(5, 4, value);
    }

    int getPrimaryModulo() {
        return getInt(9, 4);
    }

    void putPrimaryModulo(int value) {
        putInt(9, 4, value);
    }

    int getGroup0FrameSize() {
        return getInt(13, 2);
    }

    void putGroup0FrameSize(int value) {
        putInt(13, 2, value);
    }

    int getGroup0Alpha() {
        return getInt(15, 4);
    }

    void putGroup0Alpha(int value) {
        putInt(15, 4, value);
    }

    int getGroup0Threshold() {
        return getInt(19, 1);
    }

    void putGroup0Threshold(int value) {
        putInt(19, 1, value);
    }

    int getGroup0SizeLock() {
        return getInt(20, 2);
    }

    void putGroup0SizeLock(int value) {
        putInt(20, 2, value);
    }

    int getGroup0RecordCount() {
        return getInt(22, 4);
    }

    void putGroup0RecordCount(int value) {
        putInt(22, 4, value);
    }

    int getOverflowGroup() {
        return getInt(9, 4);
    }

    void putOverflowGroup(int value) {
        putInt(9, 4, value);
    }

    int getFreeListSize() {
        return getInt(1, 2);
    }

    void putFreeListSize(int value) {
        putInt(1, 2, value);
    }

    int getFreeListNextList() {
        return getInt(3, 4);
    }

    void putFreeListNextList(int value) {
        putInt(3, 4, value);
    }

    int getFreeListElement(int index) {
        return getInt(FREELIST_HEADER_SIZE + index * FREELIST_ELEMENT_SIZE, 4);
    }

    void putFreeListElement(int index, int value) {
        putInt(FREELIST_HEADER_SIZE + index * FREELIST_ELEMENT_SIZE, 4, value);
    }

    /**
     * Looks at the byte under index without advancing it.
     */
    boolean EndOfGroup() {
        return getInt(index, 1) == END_OF_GROUP;
    }

    int GetNextByte() {
        return getInt(index++, 1);
    }

    void PutNextByte(int value) {
        putInt(index++, 1, value);
    }

    /**
     * Reads from the last byte backward, so the byte at offset is least significant; bytes 0x34
     * 0x12 give 0x1234. A four-byte value with its top bit set comes back negative.
     */
    int getInt(int offset, int length) {
        int value = 0;
        int end = offset + length;
        while (length > 0) {
            value = (value << 8) | ((int) buffer[--end] & 0xff);
            --length;
        }
        return value;
    }

    /**
     * Writes the low byte first and drops bits beyond length bytes, so 0x1234 stored in one byte
     * becomes 0x34.
     */
    void putInt(int offset, int length, int value) {
        while (length > 0) {
            buffer[offset] = (byte) value;
            value >>= 8;
            --length;
            ++offset;
        }
    }

    void fill(int offset, int length, int ch) {
        while (length > 0) {
            buffer[offset] = (byte) ch;
            --length;
            ++offset;
        }
    }


    byte[] buffer;
    boolean overflow;
    int group;
    int frame;
    int index;
}
