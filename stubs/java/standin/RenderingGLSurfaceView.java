package standin;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the GL host of GLSurfaceView under Robolectric, where nothing draws by itself: a
 * render thread calls the renderer when a render is requested, with a GL that does nothing (the
 * app's native renderer does the drawing). The host makes the view's surface, the size of the
 * display, when the view resumes, and takes it away when the view pauses, as Android does.
 */
@Implements(GLSurfaceView.class)
public class RenderingGLSurfaceView extends ShadowSurfaceView {
    private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[]{GL10.class}, (proxy, method, args) -> null);

    @RealObject
    private GLSurfaceView m_view;
    private GLSurfaceView.Renderer m_renderer;
    private final ExecutorService m_thread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "GLThread stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicBoolean m_requested = new AtomicBoolean();

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        m_renderer = renderer;
    }

    /**
     * The mode is ignored: frames come only from requestRender, though Android's
     * RENDERMODE_CONTINUOUSLY redraws unasked.
     */
    @Implementation
    protected void setRenderMode(int renderMode) {
    }

    @Implementation
    protected void requestRender() {
        if (m_requested.compareAndSet(false, true)) {
            m_thread.execute(() -> {
                m_requested.set(false);
                m_renderer.onDrawFrame(GL);
            });
        }
    }

    @Implementation
    protected void surfaceCreated(SurfaceHolder holder) {
        // The EGLConfig is null here, where Android passes the config it chose.
        m_thread.execute(() -> m_renderer.onSurfaceCreated(GL, null));
    }

    @Implementation
    protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        m_thread.execute(() -> m_renderer.onSurfaceChanged(GL, w, h));
    }

    /** Returns once the render thread has finished what it was asked, as Android's does. */
    @Implementation
    protected void surfaceDestroyed(SurfaceHolder holder) {
        try {
            m_thread.submit(() -> { }).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void onResume() {
        DisplayMetrics display = m_view.getResources().getDisplayMetrics();
        m_view.surfaceCreated(m_view.getHolder());
        m_view.surfaceChanged(m_view.getHolder(), PixelFormat.RGB_565, display.widthPixels,
                display.heightPixels);
    }

    @Implementation
    protected void onPause() {
        m_view.surfaceDestroyed(m_view.getHolder());
    }
}
