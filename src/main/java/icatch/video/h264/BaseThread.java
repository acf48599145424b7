/*
 * Base for objects that own one worker Thread. A subclass creates it in newThread before start
 * runs it. join clears m_run, waits for the thread to end and drops the reference.
 */
package icatch.video.h264;

import android.util.Log;

import java.net.SocketException;

abstract class BaseThread implements BaseObject
{
	private static final String LOGTAG = "__BaseThread__";

	protected Thread m_thread;
	
	protected boolean m_run = false;
	
	protected void setRun(boolean run)
	{
		m_run = run;
	}

	protected void start()
	{
		// Needs m_thread already created, as by newThread; otherwise this throws
		// NullPointerException.
		m_thread.start();
	}
	
	protected void join()
	{
		m_run = false;
		try
		{
			m_thread.join();
			// Reached only when join returns normally; after an interrupt m_thread stays set.
			m_thread = null;
		}
		catch (InterruptedException e)
		{
			Log.i(LOGTAG, "join: Exception");
			e.printStackTrace();
		}
	}
	
	abstract void newThread();
	
	protected void stop() throws SocketException, InterruptedException
	{
		try
		{
			Log.i(LOGTAG, "stop");
		}
		catch(NullPointerException e)
		{
			Log.i(LOGTAG, "stop: NullPointerException");
			e.printStackTrace();
		}
	}
}
