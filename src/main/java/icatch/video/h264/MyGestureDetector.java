/*
 * A GestureDetector with two extra boolean flags, one for a pointer-up event and one for an up
 * event. Callers set and read them through the accessors; the detector never changes them itself,
 * and both start false.
 */
package icatch.video.h264;

import android.content.Context;
import android.view.GestureDetector;

public class MyGestureDetector extends GestureDetector {
	private boolean m_ACTION_POINTER_UP = false;
	private boolean m_ACTION_UP = false;
	
	private static final String LOGTAG = "__MyGestureDetector__";
	public MyGestureDetector(OnGestureListener listener) {
		super(listener);
	}

	public MyGestureDetector(Context context, OnGestureListener listener) {
		super(context, listener);
	}
	
	public boolean getActionPointerUp(){
		return m_ACTION_POINTER_UP;
	}
	
	public boolean getActionUp(){
		return m_ACTION_UP;

	}

	public void setActionPointerUp(boolean pointer){
		 m_ACTION_POINTER_UP=pointer;
	}
	
	public void setActionUp(boolean pointer){
		m_ACTION_UP=pointer;
	}

}
