/*
 * Draws camera frames on a GLSurfaceView through native GL calls. Each draw first serves pending
 * clear requests from the activity's panel. It then takes the next frame from the client's ring of
 * BMPImage slots, chosen by m_count modulo FRAME_BUFFER_LENGH. The H.264 type hands the slot's
 * bytes, size and dimensions straight to RenderSingle. Other types decode the stored image with
 * BitmapFactory, copy its ARGB pixels into m_bmpBuffer and render them as one view, or with a
 * channel label in channel mode 1. Surface changes feed Resize with an orientation-dependent
 * ratio.
 */
package icatch.video.h264;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.util.Log;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// Wrapper for native library

public class FrameRender implements GLSurfaceView.Renderer {
    private static final String LOGTAG = "__FrameRender__";
    /**
     * Reused pixel destination for decoded bitmaps; it is replaced by a larger buffer when a frame
     * needs more bytes, and never shrunk.
     */
    private ByteBuffer    m_bmpBuffer;
    private UIMainActivity    m_main;
    protected int             m_renderCount;
    protected int             m_renderIndex;
    /**
     * Hold the display's shorter and longer side whatever the current orientation, so the ratio in
     * onSurfaceChanged is always at most 1.
     */
    private float             m_screenWidth;
    private float             m_screenHeight;
    private int               m_textSize;
    /**
     * Frames rendered since the last wrap; compared with the client's frame count to pick the next
     * ring slot, and restarted when it catches up.
     */
    protected int   m_count;
    /**
     * When true, the next rendered frame posts message 24576 to the activity's handler once and
     * clears the flag.
     */
    protected boolean m_first;
    protected boolean m_orbitRenderRequest;
    long time = 0;

    static {
        // The native methods declared at the end resolve against this library, so it must be
        // loaded before any of them is called.
        System.loadLibrary("glview_jni");
    }

    FrameRender(Context context){
        Log.i(LOGTAG, "__FrameRender__");
        // The context must be a UIMainActivity; any other context throws ClassCastException here.
        m_main = (UIMainActivity) context;
        // Initial 1 MiB pixel buffer; an ARGB_8888 frame takes 4 bytes per pixel, so 640x400 needs
        // 1,024,000 bytes and fits, while larger frames make the buffer grow before copying.
        m_bmpBuffer = ByteBuffer.allocate(1024*1024);
        m_renderCount = 0;
        m_renderIndex = 0;
        m_textSize    = 20;
        m_orbitRenderRequest = false;
        m_count = 0;
        m_first = false;

        DisplayMetrics dm = m_main.getResources().getDisplayMetrics();
        // Example: a 1080x1920 display and a 1920x1080 display both give width 1080 and height
        // 1920.
        if (dm.widthPixels < dm.heightPixels){
            m_screenWidth  = dm.widthPixels;
            m_screenHeight = dm.heightPixels;
        }
        else {
            m_screenWidth  = dm.heightPixels;
            m_screenHeight = dm.widthPixels;
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // A pending clear uses up the whole draw call: one clear per call, decrementing the
        // panel's counter, and nothing is rendered until the counter reaches zero.
        if (m_main.panel()._requestClearCount > 0){
            synchronized (this) {
                gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
                m_main.panel()._requestClearCount--;
            }
            return;
        }

        if ((m_main._firstConnected == true) && (m_main.panel().SURFACE_DESTROYED == false)) {
            try {
                int streamFrameCount = m_main.client().streamVideoFrameCount();
                int index;
                int bmpFrameCH;
                int count = m_count;
                if (streamFrameCount > 0) {
                    // After m_count has reached the client's count, the newest frame is drawn and
                    // m_count restarts. With 5 frames and m_count 5, count becomes 4, slot 4 %
                    // FRAME_BUFFER_LENGH is drawn, and m_count ends at 1.
                    if (count >= streamFrameCount){
                        int c = m_main.client().streamVideoFrameCount();
                        // The count is read again here; a non-positive value ends this draw
                        // without rendering.
                        if (c <= 0)
                        {
                            return;
                        }
                        count = c - 1;
                        m_count = 0;
                    }
                    // The texture is emptied before the first frame of each pass, including the
                    // very first draw.
                    if (m_count == 0){
                        EmptyTexture();
                    }
                    if (m_main.client().type() == R.string.button_type_h264) {
                        BMPImage bmp;
                        index = (count) % Client.FRAME_BUFFER_LENGH;
                        bmp = m_main.client().bmp(index);
                        // Holding the image's monitor while rendering stops code that locks the
                        // same image from changing its bytes mid-read.
                        synchronized (bmp){
                            RenderSingle(bmp.getByte(), 0, bmp.size(), bmp.width(), bmp.height());
                            m_count++;
                        }

                    }
                    else {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        Bitmap bmpFrame;

                        index    = count % Client.FRAME_BUFFER_LENGH;
                        BMPImage bmpImage = m_main.client().bmp(index);
                        ByteBuffer frame;
                        synchronized (bmpImage){
                            frame = bmpImage.bytebuffer();
                            // Skips the first 54 bytes of the buffer and decodes the image that
                            // follows, up to position().
                            bmpFrame = BitmapFactory.decodeByteArray(frame.array(), 54, frame.position() - 54, options);
                            // The channel is read under the same lock, so it belongs to the frame
                            // just decoded.
                            bmpFrameCH = bmpImage.channel();
                        }
                        // A failed decode clears the screen and leaves m_count unchanged, so the
                        // same slot is tried again on the next draw.
                        if (bmpFrame == null){
                            gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
                            Log.i(LOGTAG, "JPEG to BMP is null");
                            return;
                        }
                        // A 1280x720 ARGB_8888 bitmap has 5120 row bytes, so it needs 3,686,400
                        // bytes and the 1 MiB buffer is replaced.
                        int needed = bmpFrame.getRowBytes() * bmpFrame.getHeight();
                        if (m_bmpBuffer.capacity() < needed) {
                            m_bmpBuffer = ByteBuffer.allocate(needed);
                        }
                        // Rewinding makes copyPixelsToBuffer write from index 0, which is the
                        // offset both render calls are given.
                        m_bmpBuffer.rewind();
                        // Mode 0 renders the frame as one view; mode 1 labels a copy and passes ch
                        // % 4 (channel 6 gives 2); any other mode renders nothing but m_count
                        // still advances.
                        if (m_main.client().channelMode() == 0)
                        {
                            bmpFrame.copyPixelsToBuffer(m_bmpBuffer);
                            RenderSingle(m_bmpBuffer.array(), 0, bmpFrame.getRowBytes() * bmpFrame.getHeight(), bmpFrame.getWidth(), bmpFrame.getHeight());
                        }
                        else if (m_main.client().channelMode() == 1){
                            // BitmapFactory returns an immutable bitmap by default, so a mutable
                            // copy is made for the Canvas to draw on.
                            Bitmap mutableBmp = bmpFrame.copy(options.inPreferredConfig, true);
                            drawChannelName(mutableBmp, m_main.getChannelName(bmpFrameCH));
                            mutableBmp.copyPixelsToBuffer(m_bmpBuffer);
                            RenderMultiJPEG(m_bmpBuffer.array(), 0, bmpFrame.getRowBytes() * bmpFrame.getHeight(), bmpFrame.getWidth(), bmpFrame.getHeight(), bmpFrameCH % 4);
                        }
                        m_count++;
                        // Recycling frees the decoded bitmap's pixels at once instead of waiting
                        // for garbage collection.
                        bmpFrame.recycle();
                        System.gc();
                    }


                    synchronized (m_main.client()) {
                        // Render first video
                        if (m_first == true) {
                            m_main.handler().sendEmptyMessage(24576);
                            m_first = false;
                        }

                        // Right after a restart m_count is 1; a client count that is not above the
                        // drawn index is only logged.
                        if (m_count == 1) {
                            streamFrameCount = m_main.client().streamVideoFrameCount();
                            if (streamFrameCount <= count) {
                                Log.i(LOGTAG, "race condition, count=" + Integer.toString(count) + ", streamFrameCount=" + Integer.toString(streamFrameCount));
                            }
                        }
                    }
                }// if > 0
            }
            catch (Exception e) {
            }
       }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs on the GL thread each time a surface and its GL context are created, so native
        // setup is repeated after a context loss.
        Init();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Acts only while the panel has pending surface changes, and uses up one per call.
        if (m_main.panel()._surface_changed_count >= 1){
            float ratio = 0;
            float oy    = 0;
            int realWidth = 0;
            int realHeight = 0;
            // Orientation flips between 1 and 2 on each handled change. From 1, ratio is 0.75, y
            // is 0.25 and width is the shorter side. Otherwise ratio is short over long side, e.g.
            // 1080/1920 = 0.5625, with y 0 and width the longer side.
            if (m_main.panel()._orientation == 1){
                ratio        = 0.75f;
                oy           = 0.25f;
                m_main.panel()._orientation = 2;
                realWidth  = Math.min(width, height);
                realHeight = Math.max(width, height);
            }
            else {
                ratio = m_screenWidth / m_screenHeight;
                m_main.panel()._orientation = 1;
                realWidth  = Math.max(width, height);
                realHeight = Math.min(width, height);
            }
            Log.i(LOGTAG, "realWidth=" + Integer.toString(realWidth) + ", realHeight=" + Integer.toString(realHeight));
            Resize(realWidth, realHeight, ratio, oy);
            m_main.panel()._surface_changed_count--;
        }
    }

    private void drawChannelName(Bitmap bmp, String name){
        Canvas canvas = new Canvas(bmp);
        Paint textPaint = new Paint();
        Rect textBound = new Rect();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(m_textSize);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.getTextBounds(name, 0, name.length(), textBound);
        // Right-aligns the name 5 pixels from the right edge, with its baseline at text height
        // plus 5. On a 640-wide bitmap, a 100-pixel-wide name starts at x 535.
        canvas.drawText(name, bmp.getWidth() - (textBound.width() + 5), textBound.height() + 5, textPaint);
    }

    public void setFirst(boolean first){
        m_first = first;
    }
    public boolean getFirst(){
        return m_first;
    }
    protected static native void Init();
    protected static native void Resize(int width, int height, float ratio, float y);
    protected static native void EmptyTexture();
    protected static native void RenderSingle(byte[] jpeg, int off, int len, int width, int height);
    protected static native void RenderMultiJPEG(byte[] jpeg, int off, int len, int width, int height, int ch);
    protected static native int  WhichOneBeTouchedWithPoint(float x, float y);
    protected static native void Destroy();
}
