/*
 * Wraps a native H.264 decoder handle from the h264decoder library. The constructor creates it,
 * the decode overloads pass it with the input bytes and an output ByteBuffer, and destroy frees it
 * and zeroes the handle.
 */
package icatch.video.h264;

import android.util.Log;

import java.nio.ByteBuffer;

public class H264Decoder implements BaseObject {

    private static final String LOGTAG = "__H264Decoder__";

    static {
        // Loaded once at class initialisation, before any native call; if it fails, an
        // UnsatisfiedLinkError is thrown.
        System.loadLibrary("h264decoder");
    }

    /**
     * Zero means no native decoder is held.
     */
    private long m_decoder = 0;

    public H264Decoder() {
        Log.i(LOGTAG, "__H264Decoder__");
        m_decoder = Init();
    }

    @Override
    public void destroy() {
        // After Destory the handle is set to 0, so a second destroy or a decode afterwards
        // sees no handle.
        synchronized (this) {
            if (m_decoder == 0) {
                Log.i(LOGTAG, "__destory: decoder is null");
            } else {
                Destory(m_decoder);
                m_decoder = 0;
            }
        }
    }

    public void reset() {
        // After destroy the handle is 0, so reset only logs; otherwise it swaps in a fresh native
        // decoder.
        if (m_decoder == 0) {
            Log.i(LOGTAG, "__reset: decoder is null");
        } else {
            Destory(m_decoder);
            m_decoder = Init();
        }
    }

    public int decodeOneFrame(byte[] inBuf, int inSize, ByteBuffer outBuf) {
        // The native result is returned unchanged; the overload below reads inBuf from the given
        // offset.
        return DecodeOneFrame2(m_decoder, inBuf, inSize, outBuf);
    }

    public int decodeOneFrame(byte[] inBuf, int offset, int inSize, ByteBuffer outBuf) {
        return DecodeOneFrame3(m_decoder, inBuf, offset, inSize, outBuf);
    }

    private native static long Init();
    private native static void Destory(long decoder);
    private native static int DecodeOneFrame(long decoder, byte[] inBuf, int inSize, byte[] outBuf, int nOutBufSize);
    private native static int DecodeOneFrame2(long decoder, byte[] inBuf, int inSize, ByteBuffer outBuf);
    private native static int DecodeOneFrame3(long decoder, byte[] inBuf, int offset, int inSize, ByteBuffer outBuf);
}
