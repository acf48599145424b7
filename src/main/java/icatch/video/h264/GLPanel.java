/*
 * Hosts the OpenGL video surface for UIMainActivity. A FrameRender draws frames only on request.
 * Touch input goes to a two-finger scale detector or a one-finger gesture detector: single taps
 * post toolbar visibility to the activity handler, double taps and horizontal flings switch
 * channels or quarter pages, and PTZ-mode drags and pinches become numbered event messages.
 * Surface callbacks record created/destroyed flags under the panel's lock. The m_scroll, m_scale
 * and m_time fields carry drag and pinch state across callbacks until ACTION_UP or a new pinch.
 */
package icatch.video.h264;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import icatch.video.h264.Enumeration.DVRSeries;

@SuppressLint("ClickableViewAccessibility")
@SuppressWarnings({
        "deprecation",
        "unused"
})
public class GLPanel extends GLSurfaceView {

    private static final String LOGTAG = "__GLPanel__";
    // Minimum horizontal distance in pixels between fling start and end before a fling switches
    // channel or page; vertical distance is ignored.
    private static final int FLING_MIN_DISTANCE = 100;

    private UIMainActivity m_main = null;
    private FrameRender m_render = null;
    private MyGestureDetector m_gestureDetector;
    private ScaleGestureDetector m_scaleGestureDetector;

    // Drag threshold in pixels: the X11 path adds it as an offset on the first drag event, and the
    // Moai path ignores drags shorter than it on both axes.
    private final int SCROLL_LENGTH = 50;
    // True from the first accepted PTZ drag event until ACTION_UP, which clears it and sends the
    // stop messages.
    private boolean m_scroll = false;
    // Set after the first zoom message of a pinch so that each pinch sends at most one zoom
    // message.
    private boolean m_scale = false;
    // Time of the last drag message; zeroed at drag start so the first event always passes the 100
    // ms throttle.
    private long m_time = 0;
    private boolean m_first = true;

    protected int _orientation = 0;
    public boolean SURFACE_DESTROYED = false;
    public boolean SURFACE_CREATED = false;
    public boolean SURFACE_CHANGED = false;

	protected int _surface_changed_count = 0;
	public boolean _requestEmpty = false;
	// Set to 2 by requestRenderClean before every channel or page switch.
	public int _requestClearCount = 0;

    // The context must be a UIMainActivity or the cast throws. Both detectors are built here
    // because onTouchEvent dereferences them on the first touch.
    public GLPanel(Context context) {
        super(context);
        m_main = (UIMainActivity) context;
        m_render = new FrameRender(context);
        setRenderer(m_render);
        // In this mode a frame is drawn only after requestFrameRender.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        handleTouchGesture();
        handleScaleGesture();
    }

	// First records down/up and pointer-up state in MyGestureDetector, then sends the event to
	// exactly one detector. The result of super is returned in every case.
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();

		// Masking strips the pointer index bits, so the POINTER_DOWN/UP cases match for any
		// finger.
		switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: {
				m_gestureDetector.setActionUp(false);
				break;
			}
			case MotionEvent.ACTION_UP: {
				m_gestureDetector.setActionUp(true);
				m_gestureDetector.setActionPointerUp(false);
				// Ends a PTZ drag by sending codes 16399 and 16396. Clearing m_scroll makes the
				// next drag reinitialise its throttle and offsets.
				if (m_scroll) {
					m_scroll = false;
					m_main.event().sendMessage(16399, 16396);
				}
				break;
			}
			case MotionEvent.ACTION_POINTER_DOWN: {
				m_gestureDetector.setActionPointerUp(false);
				break;
			}
			case MotionEvent.ACTION_POINTER_UP: {
				m_gestureDetector.setActionPointerUp(true);
				break;
			}
		}

		// During a two-finger pinch the one-finger detector gets nothing, so no scroll, tap or
		// fling fires.
		if (event.getPointerCount() == 2) {
			m_scaleGestureDetector.onTouchEvent(event);
		} else {
			//判断保证同一时间只有一个pointer进入
			if (m_gestureDetector.getActionPointerUp() && !m_gestureDetector.getActionUp()) {
				// A finger has lifted from a pinch while another is still down. The remaining
				// pointer is kept from the gesture detector so it is not read as a drag.
				m_scaleGestureDetector.resetCenterXY();
				return super.onTouchEvent(event);
			}
			m_gestureDetector.onTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}

    @Override
	public void surfaceCreated(SurfaceHolder holder) {
		super.surfaceCreated(holder);
		_orientation = m_main.getResources().getConfiguration().orientation;
		// All three flags are written under the panel's lock so that code locking on the panel
		// sees them together.
		synchronized (this) {
			SURFACE_DESTROYED = false;
			SURFACE_CREATED = true;
			SURFACE_CHANGED = false;
		}
	}

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// Until the activity reports a first connection, every change is dropped. The one change
		// caused by rotating after login, before the stream connects, is swallowed once and its
		// flag cleared.
		if (m_main._firstConnected) {
			if (m_main._returnFromLoginWithNothingAndRotate && m_main._firstConnected) {//登录后旋转屏幕,流还没接连上
				m_main._returnFromLoginWithNothingAndRotate = false;
			} else {
				_surface_changed_count += 1;
				super.surfaceChanged(holder, format, w, h);
			}
		}
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
		FrameRender.Destroy();
		// SURFACE_CHANGED is left untouched here; the next surfaceCreated resets it.
		synchronized (this) {
			SURFACE_DESTROYED = true;
			SURFACE_CREATED = false;
		}
    }

    public void requestFrameRender() {
        // Needed because of RENDERMODE_WHEN_DIRTY: each call schedules one draw.
        super.requestRender();
    }

	public void requestRenderClean() {
		_requestClearCount = 2;
	}

    public void setFirst(boolean first) {
        m_first = first;
    }

    public void RenderFirstFrame() {
        m_render.setFirst(true);
    }

    public void resetFrameCount() {
        m_render.m_renderCount = 0;
    }

    public int renderFrameCount() {
        return m_render.m_renderCount;
    }

    public void resetOrbitRequest() {
        m_render.m_orbitRenderRequest = false;
    }

    public boolean orbitRenderRequest() {
        return m_render.m_orbitRenderRequest;
    }

	public int renderIndex() {
		return m_render.m_renderIndex;
	}

    private GestureDetector.SimpleOnGestureListener m_gestureListener;
    private void handleTouchGesture() {
        m_gestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Taps act only outside portrait orientation, but they are consumed in every case.
                int orientation = getContext().getResources().getConfiguration().orientation;
                if (orientation != Configuration.ORIENTATION_PORTRAIT) {
                    // Every visibility starts as GONE, and the portrait PTZ toolbar is always sent
                    // as GONE from here.
                    int visibility_main = View.GONE;
                    int visibility_ptzp = View.GONE;
                    int visibility_ptzl = View.GONE;
                    int visibility_cp = View.GONE;
                    int visibility_ptzm = View.GONE;
                    // PTZ branch: toggles the landscape PTZ toolbar and forces the PTZ mode panel
                    // visible, while the main toolbar and channel panel stay GONE.
                    if (m_main.client().robot().getPTZ() != 0 && m_main.client().ptzMode()) {
                        if (m_main.getPTZToolbarLandscape().isShown()) {
                            visibility_ptzl = View.GONE;
                        } else {
                            visibility_ptzl = View.VISIBLE;
                        }
                        visibility_ptzm = View.VISIBLE;
                    } else {
                        // Otherwise the main toolbar toggles and the channel panel follows it,
                        // except in channel mode 1 where it stays hidden. Example: toolbar shown,
                        // mode 0 → both sent GONE.
                        if (m_main.getMainToorbar().isShown()) {
                            visibility_main = View.GONE;
                        } else {
                            visibility_main = View.VISIBLE;
                        }
                        if (m_main.client().channelMode() == 1) {
                            visibility_cp = View.GONE;
                        } else {
                            visibility_cp = visibility_main;
                        }
                    }
                    // Visibilities go to the activity's handler as message 4101, in a bundle keyed
                    // by string resources, instead of being set on views here.
                    Message msg = Message.obtain();
                    msg.what = 4101;
                    Bundle b = new Bundle();
                    b.putInt(m_main.getString(R.string.KEY_MAIN), visibility_main);
                    b.putInt(m_main.getString(R.string.KEY_PTZ_PORTRAINT), visibility_ptzp);
                    b.putInt(m_main.getString(R.string.KEY_PTZ_LANDSCAPE), visibility_ptzl);
                    b.putInt(m_main.getString(R.string.KEY_CHANNEL_PANEL), visibility_cp);
                    b.putInt(m_main.getString(R.string.KEY_PTZ_MODE), visibility_ptzm);
                    msg.setData(b);
                    m_main.handler().sendMessage(msg);
                }
                return true;
            }

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Double taps act only in channel mode 1. The touched quadrant index is mapped
				// through the current page. Example: turn 2, index 3 → ch = 3 + 4 = 7, switched
				// only if 7 < channel count.
				if (m_main.client().channelMode() == 1) {
					int index = FrameRender.WhichOneBeTouchedWithPoint(e.getX(), e.getY());
					if (index >= 0) {
						int ch = index + (m_main.client().channelTurn() - 1) * 4;
						if (ch < m_main.getChannelCount()) {
							requestRenderClean();
							m_main.switch2SingleChannel(ch);
						}
					}
				}
				return true;
			}

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                                   float velocityX, float velocityY) {
                // Flings are ignored in PTZ mode and while the port is -1.
                if (!m_main.client().ptzMode() && m_main.client().port() != -1) {
                    // A right-to-left swipe moves forward with wraparound. Example with 8
                    // channels: channel 7 → 0; with 2 pages: page 2 → 1.
                    if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE) {
                        switch (m_main.client().channelMode()) {
                            case 0: {
                                int ch = m_main.client().ch();
                                int tmp = (ch == m_main.getChannelCount() - 1) ? 0 : ch + 1;
                                // tmp equals ch only when there is a single channel, so no switch
                                // happens.
                                if (tmp != ch) {
                                    requestRenderClean();
                                    m_main.switch2SingleChannel(tmp);
                                }
                                break;
                            }
                            case 1: {
                                int turn = m_main.client().channelTurn();
                                int tmp = (turn == m_main.getChannelTurnCount()) ? 1 : turn + 1;
                                if (tmp != turn) {
                                    requestRenderClean();
                                    m_main.switch2Quarter(tmp);
                                }
                                break;
                            }
                        }
                    } else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE) {
                        switch (m_main.client().channelMode()) {
                            case 0: {
                                int ch = m_main.client().ch();
                                int tmp = (ch == 0) ? m_main.getChannelCount() - 1 : ch - 1;
                                if (tmp != ch) {
                                    requestRenderClean();
                                    m_main.switch2SingleChannel(tmp);
                                }
                                break;
                            }
                            case 1: {
                                int turn = m_main.client().channelTurn();
                                int tmp = (turn == 1) ? m_main.getChannelTurnCount() : turn - 1;
                                if (tmp != turn) {
                                    requestRenderClean();
                                    m_main.switch2Quarter(tmp);
                                }
                                break;
                            }
                        }
                    }
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!m_main.client().ptzMode()) return true;//放外层判断，内部减少判断

                // X11 and X11Z share a handler; drags on any other series are consumed without a
                // message.
                if (m_main.client().robot().getDVRSeries() == DVRSeries.X11) {
                    return doMove_X11(e1, e2);
                } else if (m_main.client().robot().getDVRSeries() == DVRSeries.X11Z) {
                    return doMove_X11(e1, e2);
                } else if (m_main.client().robot().getDVRSeries() == DVRSeries.Moai) {
                    return doMove_Moai(e1, e2);
                }
                return true;
            }

            // Drops the minor axis when the drag direction is within 22.5 degrees of an axis
            private void roughXY(float scope01, PointF org, PointF rough) {
                // max ≈ 2.414 and min ≈ 0.414 are the slope limits of 67.5° and 22.5°; scope01 is
                // the slope y/x.
                final float max = (float) (1 / Math.tan(Math.PI / 8));
                final float min = (float) Math.tan(Math.PI / 8);

                rough.x = org.x;
                rough.y = org.y;
                // Example: (10,30) has slope 3 ≥ 2.414 → (0,30); (30,10) has slope 0.33 ≤ 0.414 →
                // (30,0); (20,20) keeps both. If either coordinate is zero, no branch matches and
                // org is copied.
                if (org.x > 0 && org.y > 0) {
                    rough.x = scope01 >= max ? 0 : org.x;
                    rough.y = scope01 <= min ? 0 : org.y;
                } else if (org.x < 0 && org.y > 0) {
                    // With opposite signs the slope is negative, so both limits are mirrored.
                    rough.x = scope01 <= -max ? 0 : org.x;
                    rough.y = scope01 >= -min ? 0 : org.y;
                } else if (org.x < 0 && org.y < 0) {
                    rough.x = scope01 >= max ? 0 : org.x;
                    rough.y = scope01 <= min ? 0 : org.y;
                } else if (org.x > 0 && org.y < 0) {
                    rough.x = scope01 <= -max ? 0 : org.x;
                    rough.y = scope01 >= -min ? 0 : org.y;
                }
            }

            private boolean doMove_X11(MotionEvent e1, MotionEvent e2) {
                // When the finger leaves the screen, 16399 is sent; m_scroll stays set, so
                // ACTION_UP still sends its messages.
                if ((e2.getX() < 0) || (e2.getX() >= m_main.getScreenWidth()) ||
                        (e2.getY() < 0) || (e2.getY() >= m_main.getScreenHeight())) {
                    m_main.event().sendMessage(16399);
                    return true;
                }

                float xoffset = 0;
                float yoffset = 0;
                // xoffset and yoffset are locals, so only the first message of a drag carries
                // them. Example: drag from x=100 to x=40 gives dx=60 > 50, so x = -60 + 50 = -10.
                if (!m_scroll) {
                    m_time = 0;
                    if (Math.abs(e1.getX() - e2.getX()) > SCROLL_LENGTH)
                        xoffset = SCROLL_LENGTH;
                    if (Math.abs(e1.getY() - e2.getY()) > SCROLL_LENGTH)
                        yoffset = SCROLL_LENGTH;
                    m_scroll = true;
                }

                long ntime = System.currentTimeMillis();
                // Throttle of at most one move message per 100 ms; abs also lets a backward clock
                // step pass.
                if (Math.abs(ntime - m_time) > 100) {
                    m_time = ntime;
                    float x = e2.getX() - e1.getX() + xoffset;
                    // Y is negated so that an upward drag is positive.
                    float y = -e2.getY() + e1.getY() + yoffset;

                    PointF org = new PointF(x, y);
                    PointF rough = new PointF();
                    roughXY((float) y / x, org, rough);
                    // The filtered components are truncated to int before sending.
                    m_main.event().sendMessage(16396, (int) rough.x, (int) rough.y);
                }
                return true;
            }

            private boolean doMove_Moai(MotionEvent e1, MotionEvent e2) {
                if ((e2.getX() < 0) || (e2.getX() >= m_main.getScreenWidth()) ||
                        (e2.getY() < 0) || (e2.getY() >= m_main.getScreenHeight())) {
                    m_main.event().sendMessage(16399);
                    return true;
                }

                // Nothing is sent, and m_scroll stays false, until the drag exceeds SCROLL_LENGTH
                // on at least one axis; unlike X11, no offset is added.
                if (!m_scroll) {
                    if (Math.abs(e1.getX() - e2.getX()) < SCROLL_LENGTH && Math.abs(e1.getY() - e2.getY()) < SCROLL_LENGTH) {
                        return true;
                    } else {
                        m_time = 0;
                        m_scroll = true;
                    }
                }

                long ntime = System.currentTimeMillis();
                if (Math.abs(ntime - m_time) > 100) {
                    m_time = ntime;
                    float x = e2.getX() - e1.getX();
                    float y = -e2.getY() + e1.getY();

                    PointF org = new PointF(x, y);
                    PointF rough = new PointF();
                    roughXY((float) y / x, org, rough);
                    m_main.event().sendMessage(16396, (int) rough.x, (int) rough.y);
                }
                return true;
            }
        };

        m_gestureDetector = new MyGestureDetector(m_gestureListener);
        setLongClickable(true);
    }

    private ScaleGestureDetector.OnScaleGestureListener m_scaleListener;
    private void handleScaleGesture() {
        m_scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Returning false outside PTZ mode tells the detector the span change was not
                // consumed.
                if (!m_main.client().ptzMode()) return false;
                // Only the first direction seen in a pinch sends a message: spreading sends 16397
                // and pinching sends 16398. Later span changes are ignored until m_scale is
                // cleared.
                if (m_scaleGestureDetector.getCurrentSpan() > m_scaleGestureDetector.getPreviousSpan() && !m_scale) {
                    m_scale = true;
                    m_main.event().sendMessage(16397);
                } else if (m_scaleGestureDetector.getCurrentSpan() < m_scaleGestureDetector.getPreviousSpan() && !m_scale) {
                    m_scale = true;
                    m_main.event().sendMessage(16398);
                }
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                if (m_main.client().ptzMode()) {
                    // m_scale is cleared only when no drag is active, so a pinch started during a
                    // drag sends no zoom.
                    if (!m_scroll)
                        m_scale = false;
                }
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (!m_main.client().ptzMode() && m_main.client().channelMode() == 0) {
                    int ch = m_main.client().ch();
                    // The page containing the channel: ch 5 → ceil(6/4) = 2. In PTZ mode, or in
                    // quarter mode, 16399 is sent instead.
                    int tn = (int) Math.ceil((ch + 1) / 4.0);
                    requestRenderClean();
                    m_main.switch2Quarter(tn);
                } else {
                    m_main.event().sendMessage(16399);
                }
            }
        };
        m_scaleGestureDetector = new ScaleGestureDetector(getContext(), m_scaleListener);
    }
}
