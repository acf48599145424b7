package icatch.video.h264;

/** Reads what the renderer stand-in (stubs/native/glview_jni.c) was handed to draw. */
class RenderedFrame {
    /** Frames drawn, then the last one's width, height, length in bytes and quarter tile. */
    static native int[] state();

    /**
     * The last frame's bytes; state()[3] gives their count.
     */
    static native byte[] pixels();
}
