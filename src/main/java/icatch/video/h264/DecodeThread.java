package icatch.video.h264;

import android.util.Log;

public class DecodeThread extends BaseThread
{
	
	private static final String LOGTAG = "__DecodeThread__";

	private H264Decoder m_decoder;
	private Client m_client;
    private GLPanel m_panel;
	private boolean m_run;
	private boolean m_requestDecode;
	private DecodeCaller m_caller;
	private int m_decodeMode;
	 
	public static final int DECODEMODE_WHEN_DIRTY = 0;
	public static final int DECODEMODE_CONTINUOUSLY = 1;
	
	DecodeThread(H264Decoder decoder,DecodeCaller caller,Client client,GLPanel panel)
	{
		m_client = client;
		m_panel = panel;
		m_decoder = decoder;
		m_run = false;
		m_requestDecode = false;
		m_caller = caller;
		m_decodeMode = DECODEMODE_WHEN_DIRTY;
		newThread();
		
	}
	
	
    /** 
     * destory the decode thread. 
     */
	@Override
	public void destroy()
	{
		// Stops the loop and wakes the waiter, then joins without holding the monitor.
		synchronized(this)
		{
			m_run = false;
			notifyAll();
		}
		join();
	}
	
	
	
    /** 
     * create a new decode thread
     */
	@Override
	void newThread() 
	{
		Log.i(LOGTAG,"newThread");
		m_thread = new Thread()
		{
			@Override
			public void run()
			{
				// m_run becomes true only once the thread runs; a requestDecode made before that
				// is still kept in m_requestDecode.
				m_run = true;
				try
				{
					process();
				}
				catch(InterruptedException e)
				{
					Log.i(LOGTAG,"InterruptedException");
				}
				catch(Exception e)
				{
					Log.i(LOGTAG,"Exception");
					e.printStackTrace();
				}
			}
		};
		
		// Lowest priority so decoding yields to UI and network threads.
		m_thread.setPriority(Thread.MIN_PRIORITY);
		
	}

    /**
     * main process of decode thread.
     * 
     * @throws Exception
     */
	private void process() throws Exception
	{
		Log.i(LOGTAG,"process");
		while(m_run)
		{
			synchronized(this)
			{
				// Loops on the condition so spurious wakeups and notifies for other reasons do not
				// trigger a decode.
				while(needToWait())
				{
					wait();
				}
				
				if(!m_run)break;

				// Cleared before onDecode, so a request that arrives during decoding is kept for
				// the next pass.
				m_requestDecode = false;
			}//synchronized
			
			m_caller.onDecode();
		}
		
		Log.i(LOGTAG,"process end....");
	}//process
	
	/**
	 * get the H264Decoder
	 * 
	 * @return H264Decoder
	 */
	public H264Decoder decoder()
	{
		return m_decoder;
	}
	
	/**
	 * set the decode mode of the decode thread
	 * 
	 * DECODEMODE_WHEN_DIRTY
	 * DECODEMODE_CONTINUOUSLY 
	 * 
	 * @param decodeMode decode mode
	 */
	public void setDecodeMode(int decodeMode)
	{
		
		if(decodeMode!=DECODEMODE_CONTINUOUSLY && decodeMode!=DECODEMODE_WHEN_DIRTY)
		{
			throw new IllegalArgumentException("decodeMode");
		}
		
		synchronized(this)
		{
			m_decodeMode = decodeMode;
			if(decodeMode == DECODEMODE_CONTINUOUSLY)
			{
				// Wakes the waiter so continuous mode starts without waiting for a request.
				notify();
			}
		}
		
	}
	
	
	/**
	 * get the decode mode of the decode thread
	 * 
	 * DECODEMODE_WHEN_DIRTY
	 * DECODEMODE_CONTINUOUSLY 
	 * 
	 * @return decode mode
	 */
	public int getDecodeMode()
	{
		synchronized(this)
		{
		   return m_decodeMode;
		}
	}
	
	/**
	 * need to wait?
	 * 
	 * @return true=need to wait
	 *         false=don't wait
	 */
	private boolean needToWait()
	{
		// A stopped thread must not wait, so it can leave the loop.
		if(!m_run)
		{
			return false;
		}
		
		if(m_requestDecode)
		{
			return false;
		}
		
		if(m_decodeMode == DECODEMODE_CONTINUOUSLY)
		{
			return false;
		}
		
		return true;
	}
	
	/** 
	 * request to decode video
	 */
	public void requestDecode()
	{
		synchronized(this)
		{
			m_requestDecode = true;
			notifyAll();
		}
	}
}
