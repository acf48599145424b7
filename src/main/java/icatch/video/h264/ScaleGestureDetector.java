package icatch.video.h264;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Pinch detector for two-pointer events. A pinch begins when two pointers are first seen, reports
 * each span change, and ends when one of them goes up; resetCenterXY forgets the pinch, so that
 * the next two-pointer event begins a new one about its own centre.
 */
public class ScaleGestureDetector {

	public interface OnScaleGestureListener {
		boolean onScale(ScaleGestureDetector detector);
		boolean onScaleBegin(ScaleGestureDetector detector);
		void onScaleEnd(ScaleGestureDetector detector);
	}

	private final OnScaleGestureListener m_listener;
	private boolean m_inProgress = false;
	private float m_currentSpan;
	private float m_previousSpan;

	public ScaleGestureDetector(Context context, OnScaleGestureListener listener) {
		m_listener = listener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		if (event.getPointerCount() < 2) {
			return false;
		}
		// Only pointers 0 and 1 are measured, so a third finger does not change the span.
		float dx = event.getX(1) - event.getX(0);
		float dy = event.getY(1) - event.getY(0);
		float span = (float) Math.sqrt(dx * dx + dy * dy);

		int action = event.getActionMasked();
		// A pointer-up event still carries both pointers, which is why the span above can be
		// worked out before this check.
		if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL) {
			if (m_inProgress) {
				m_listener.onScaleEnd(this);
			}
			resetCenterXY();
			return true;
		}
		if (!m_inProgress) {
			// Both spans start equal, so the first onScale after a begin sees a ratio of 1.
			m_currentSpan = m_previousSpan = span;
			// If the listener refuses the begin, the next two-pointer event asks it again.
			m_inProgress = m_listener.onScaleBegin(this);
			return true;
		}
		m_previousSpan = m_currentSpan;
		m_currentSpan = span;
		m_listener.onScale(this);
		return true;
	}

	public float getCurrentSpan() {
		return m_currentSpan;
	}

	public float getPreviousSpan() {
		return m_previousSpan;
	}

	public void resetCenterXY() {
		m_inProgress = false;
	}
}
