/*
 * Holds per-stream state for a worker thread: client, socket, request, video and audio frame
 * counters, and an optional H264 decoder created by newH264Decoder and released by
 * destoryH264Decoder. The decoded-frame queries return zero, requestStream does nothing, and
 * newThread and destroy only log.
 */
package icatch.video.h264;

import android.util.Log;

class StreamThread extends BaseThread {
	private final static String LOGTAG="__StreamThread__";
	//通过构造函数传人
	protected Client m_client;
	protected ClientSocket m_socket;
	protected String m_request;
	protected int m_videoFrameCount;
	protected int m_audioFrameCount;
	
	public int m_index;
	public boolean m_wait;
	public  H264DecodeCaller m_caller;
	
	/**
	 * Starts false and changes only through setFirstFrame.
	 */
	protected boolean m_first_I_coming;
    protected H264Decoder m_h264;


	StreamThread(Client client)
	{
		m_client = client;
		m_socket = null;
		m_videoFrameCount = 0;
		m_audioFrameCount = 0;
		m_wait = false;
		m_first_I_coming = false;
	}
	
	protected void setFirstFrame(boolean b)
	{
		m_first_I_coming = b;
	}
	
	/**
	 * Expects m_socket to have been assigned, since the constructor leaves it null.
	 */
	protected void socketDisconnect()
	{
		m_socket.disconnect();
	}
	public void newH264Decoder(){
	    m_h264 = new H264Decoder();
	}
	protected void destoryH264Decoder(){
	    // The null check and reset make repeated calls harmless.
	    if(null!=m_h264){
	        m_h264.destroy();
	        m_h264=null;
	    }
	}
	public H264Decoder h264Decoder(){
	    return m_h264;
	}
	protected void resetFrameCount()
	{
		m_videoFrameCount = 0;
		m_audioFrameCount = 0;
	}
	
	protected int videoFrameCount()
	{
		return m_videoFrameCount;
	}
	
	protected int decodedFrameCount()
	{
		return 0;
	}

	protected int decodedFrameIndex()
	{
		return 0;
	}
	protected int audioFrameCount()
	{
		return m_audioFrameCount;
	}
	
	protected void requestStream()
	{
	}
	
	void newThread()
	{
		Log.i(LOGTAG, "newThread");
	}

	public void destroy()
	{
		Log.i(LOGTAG, "StreamThread destroy");
	}
}
