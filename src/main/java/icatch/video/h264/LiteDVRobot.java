/*
 * Wraps the native litedvrobot library, which is loaded when the class is first initialized. The
 * constructor obtains a native robot handle from Init, and connection and channel queries pass
 * that handle. Pan, tilt, zoom, focus, iris and preset calls pass a separate PTZ handle that only
 * getPTZ(int) fills, so it must run before those camera calls. destroy frees the robot handle and
 * zeroes both handles.
 */
package icatch.video.h264;

import icatch.video.h264.exception.LiteError;

public class LiteDVRobot {
	static {
		// A missing or unloadable library makes class initialization fail with
		// UnsatisfiedLinkError.
		System.loadLibrary("litedvrobot");
	}
	
	private static final String LOGTAG = "__LiteDVRobot__";
    /**
     * Native pointer from Init; 0 after destroy.
     */
    private long m_robot = 0;
    private long m_ptz = 0;
	/**
	 * Set only by connect and cleared by destroy.
	 */
	private boolean m_connect = false;

	LiteDVRobot(){
		m_robot = Init();
	}
	
	public void destroy(){
		Destroy(m_robot);
		m_connect = false;
		m_ptz = m_robot = 0;
	}
	
	public long robot(){
		return m_robot;
	}
	
	public boolean isConnected(){
		return m_connect;
	}
	
	/**
	 * 
	 * @param ip 		IP address
	 * @param port 		Port
	 * @param user		User name
	 * @param pwd		Password
	 * @return			Result code
	 */
	public int connect(String ip, int port, String user, String pwd){
		int rc = Connect(m_robot, ip, port, user, pwd);
		// Counts as connected only when the native code equals LiteError.Ok's value; the raw code
		// is returned either way.
		m_connect = (rc == LiteError.Ok.toInt()) ? true : false;
		return rc;
	}
	
	public int getSeries(){
		return GetSeries(m_robot);
	}
	
	public void ack(){
		Ack(m_robot);
	}
	
	public int getRequestMethod(){
		return GetRequestMethod(m_robot);
	}
	
	public int getChannelCount(){
		return GetChannelCount(m_robot);
	}
	
	public String getChannelName(int channel){
		return GetChannelName(m_robot, channel);
	}
	
	/**
	 * Clears only the cached handle; nothing is released natively.
	 */
	public void resetPTZ(){
		m_ptz = 0;
	}
	
	/**
	 * Caches the handle so the argument-free getPTZ and every camera call use it.
	 */
	public long getPTZ(int channel){
		return m_ptz = GetPTZ(m_robot, channel);
	}
	
	public long getPTZ(){
		return m_ptz;
	}
	
	/**
	 * x and y go to the native PanSpeed and TiltSpeed slots, pan and tilt to Width and Height.
	 */
	public void panTilt(int x, int y, int pan, int tilt, boolean moveContinue){
		PanTilt(m_ptz, x, y, pan, tilt, moveContinue);
	}
	
	/**
	 * Returns the preset count of the current PTZ handle.
	 */
	public int getPresentCount(){
		return GetPresetCount(m_ptz);
	}
	
	public void setPreset(int id){
		SetPreset(m_ptz, id);
	}
	
	public void goPreset(int id){
		GoPreset(m_ptz, id);
	}
	
	public void zoomIn(int speed, boolean moveContinue){
		ZoomIn(m_ptz, speed, moveContinue);
	}
	
	public void zoomOut(int speed, boolean moveContinue){
		ZoomOut(m_ptz, speed, moveContinue);
	}
	
	public void focusIn(int speed, boolean moveContinue){
		FocusIn(m_ptz, speed, moveContinue);
	}
	
	public void focusOut(int speed, boolean moveContinue){
		FocusOut(m_ptz, speed, moveContinue);
	}
	
	public void irisOpen(int speed, boolean moveContinue){
		IrisOpen(m_ptz, speed, moveContinue);
	}
	
	public void irisClose(int speed, boolean moveContinue){
		IrisClose(m_ptz, speed, moveContinue);
	}
	
	public void ptzStop(){
		PTZStop(m_ptz);
	}
	
	private static native long Init();
	private static native void Destroy(long p);
	private static native int Connect(long p, String ip, int port, String user, String pwd);
	private static native int GetSeries(long p);
	private static native void Ack(long p);
	private static native int GetRequestMethod(long p);
	private static native int GetChannelCount(long p);
	private static native String GetChannelName(long p, int channel);
	private static native long GetPTZ(long p, int channel);
	private static native int GetPresetCount(long p);
	private static native void GoPreset(long p, int PresetID);
	private static native void SetPreset(long p, int PresetID);
	private static native int GetRelayCount(long p);
	private static native void RelayOn(long p, int relay, int state);
	
	private static native void PanTilt(long PtzA, int PanSpeed, int TiltSpeed, int Width, int Height, boolean Persistent);
	private static native void ZoomIn(long PtzA, int Speed, boolean Persistent);
	private static native void ZoomOut(long PtzA, int Speed, boolean Persistent);
	private static native void FocusIn(long PtzA, int Speed, boolean Persistent);
	private static native void FocusOut(long PtzA, int Speed, boolean Persistent);
	private static native void IrisOpen(long PtzA, int Speed, boolean Persistent);
	private static native void IrisClose(long PtzA, int Speed, boolean Persistent);
	private static native void PTZStop(long PtzA);
}
