/*
 * Makes one connection attempt to a DVR on its own thread, then passes channel and PTZ calls
 * through to a LiteDVRobot. run logs in with the client's address, port, user and password. On
 * success it records PTZ support, the DVR series and the request method, reports the series to the
 * main activity and asks the event thread to load channel names. isConnected, isPTZSupported,
 * getDVRSeries and getRequestMethod return their constructor defaults until run has succeeded.
 */
package icatch.video.h264;

import android.util.Log;

import icatch.video.h264.Enumeration.DVRSeries;
import icatch.video.h264.exception.LiteError;

public class DVRobot extends Thread
{
	private static final String LOGTAG = "__DVRobot__";
	
	/**
	 * There is one LiteDVRobot per DVRobot: run connects it, and every other method forwards to
	 * this same instance.
	 */
	private LiteDVRobot m_litedvr = new LiteDVRobot();
	private Client m_client;
	private boolean m_connect;
	private DVRSeries m_series;
	private int m_requestMethod;
	private boolean m_ptzSupported;
	
	public static final int PTZ_ENABLE = 1;
	public static final int PTZ_UNENABLE = 2;
	public static final int PTZ_UNSPPORTED = 3;
	
	DVRobot(Client client)
	{
		m_client = client;
		m_connect = false;
		m_ptzSupported = false;
		m_series = DVRSeries.Unknown;
	}
	
	/**
	 * Only the LiteDVRobot is told to destroy itself; this method leaves the flags that run set
	 * unchanged.
	 */
	public void destory()
	{
		Log.i(LOGTAG,"__destory__");
		m_litedvr.destroy();
	}
	
	public void run()
	{
		Log.i(LOGTAG,"user=" + m_client.user());
		// Only a mask is logged in place of the password.
		Log.i(LOGTAG,"password=***");
		Log.i(LOGTAG,"ip=" + m_client.ip());
		
		int ret = m_litedvr.connect(m_client.ip(),m_client.port(),m_client.user(),m_client.password());		
		// On failure the raw error code is forwarded to the main activity, and m_connect stays
		// false. A DVR without PTZ is connected.
		if(ret != LiteError.Ok.toInt() && ret != LiteError.PTZ_Unsupported.toInt())
		{
			Log.i(LOGTAG,"DVROBOT_CONNECT_FAILED: ret=" + Integer.toString(ret));
			m_client.getMainActivity().sendMessage(16386, ret);
		}
		else
		{
			// This branch is reached only on Ok or PTZ_Unsupported, so PTZ counts as supported
			// exactly when ret is Ok.
			m_ptzSupported = ret==LiteError.PTZ_Unsupported.toInt()?false:true;
			m_connect = true;
			m_series = DVRSeries.generate(m_litedvr.getSeries());
			m_requestMethod = m_litedvr.getRequestMethod();
			Log.i(LOGTAG,"connect to robot ok, series=" + m_series.toString());
			// The series is sent in its integer form, after generate has mapped the robot's raw
			// series value.
			m_client.getMainActivity().sendMessage(4098, m_series.toInt());
			// ask the event thread to fetch the channel names
			m_client.getMainActivity().event().sendMessage(16387);
		}
	}
	
	public boolean isConnected()
	{
		return m_connect;
	}
	
	public boolean isPTZSupported()
	{
		return m_ptzSupported;
	}
	
	public DVRSeries getDVRSeries()
	{
		return m_series;
	}
	
	public int getRequestMethod()
	{
		return m_requestMethod;
	}
	
	public void ack()
	{
		m_litedvr.ack();
	}
	
	public int getChannelCount()
	{
		return m_litedvr.getChannelCount();
	}
	
	public String getChannelName(int ch)
	{
		return m_litedvr.getChannelName(ch);
	}
	
	public void resetPTZ()
	{
		m_litedvr.resetPTZ();
	}
	
	public long getPTZ(int i)
	{
		return m_litedvr.getPTZ(i);
	}
	public long getPTZ()
	{
		return m_litedvr.getPTZ();
	}
	public int getPresetCount()
	{
		return m_litedvr.getPresentCount();
	}
	public void goPreset(int preset)
	{
		m_litedvr.goPreset(preset);
	}
	
	public void setPreset(int preset)
	{
		m_litedvr.setPreset(preset);
	}
	
	/**
	 * Event calls this with the screen width and height and a point taken from its message
	 * arguments.
	 */
	public void panTilt(int width,int height,int x,int y,boolean zoomStatus)
	{
		m_litedvr.panTilt(width,height,x,y,zoomStatus);
	}
	
	public void zoomIn(int width,boolean panTitle)
	{
		m_litedvr.zoomIn(width,panTitle);
	}
	
	public void zoomOut(int width,boolean panTitle)
	{
		m_litedvr.zoomOut(width,panTitle);
	}
	
	public void focusIn(int width,boolean panTitle)
	{
		m_litedvr.focusIn(width,panTitle);
	}
	
	public void focusOut(int width,boolean panTitle)
	{
		m_litedvr.focusOut(width,panTitle);
	}
	
	public void irisOpen(int width,boolean panTitle)
	{
		m_litedvr.irisOpen(width,panTitle);
	}
	public void irisClose(int width,boolean panTitle)
	{
		m_litedvr.irisClose(width,panTitle);
	}
	public void ptzStop()
	{
		m_litedvr.ptzStop();
	}
}
