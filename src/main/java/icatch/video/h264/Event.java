/*
 * Runs a looper thread that carries out client and DVR robot commands one at a time, in the order
 * their messages arrive. The constructor starts the thread, and run creates the handler on that
 * thread before looping, so handler() and the sendMessage methods work only after run has reached
 * that point. Each message code calls the matching Client or DVRobot method, and results the UI
 * needs are posted back to the main activity; codes not listed are ignored. destroy quits the
 * looper, which ends run.
 */
package icatch.video.h264;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class Event extends Thread implements BaseObject
{
	
	private Client m_client;
	private UIMainActivity m_main;
	private Handler m_handler;
	
	private static final String LOGTAG = "__Event__";
	
	Event(UIMainActivity main,Client client)
	{
		Log.i(LOGTAG,"__Event__");
		m_main = main;
		m_client = client;
		start();
	}
	
	public void run()
	{
		Looper.prepare();
		// The handler is created after Looper.prepare, so it is bound to this thread and every
		// case below runs here, not on the sender's thread.
		m_handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				switch(msg.what)
				{
				case 4097:
                   Log.i(LOGTAG,"AC_MAIN_CONNECT"); 
				   m_client.startConnect((int)msg.arg1);
				   break;
				/*   
				 * EVENT_FROM_CLIENT
				 */
				case 12289:
					Log.i(LOGTAG,"CLIENT_CONNECT_FAILED");
					m_client.stopConnect();
					break;
				case 12291:
					Log.i(LOGTAG,"CLIENT_CONNECT_STOP");
				    m_client.stopConnect();
					break;
					
				/*
				 * EVENT_FROM_DVROBO
				 */
				case 16384:
					Log.i(LOGTAG,"DVROBOT_CONNECT_START");
					// The main activity is notified before the robot is created and the playback
					// calendar store is reset.
					m_main.sendMessage(4100, 0);
					m_client.newRobot();
					m_client.resetPlaybackCanlendarStorage();
					break;
				case 16385:
					Log.i(LOGTAG,"DVROBOT_CONNECT_STOP");
					m_client.destoryRobot();
					break;
				case 16386:
					Log.i(LOGTAG,"DVROBOT_CONNECT_FAILED");
					break;
				case 16387:
					Log.i(LOGTAG,"DVROBOT_GET_CHANNEL_COUNT");
					int count = m_client.robot().getChannelCount();
					// With a count of 3, the names of channels 0, 1 and 2 go to the main activity
					// in one message under the key chname. A count of zero or less sends nothing
					// and only logs an error.
					if(count>0)
					{
						String[] chName = new String[count];
						for(int i=0;i<count;i++)
						{
							chName[i] = m_client.robot().getChannelName(i);
						}
						
						Message message = Message.obtain();
				        message.what = 4099;
				        Bundle data = new Bundle();
				        data.putStringArray("chname", chName);
				        message.setData(data);
				        m_main.handler().sendMessage(message);
					}
					else
					{
						Log.e(LOGTAG,"DVROBOT_GET_CHANNEL_COUNT=" + Integer.toString(count));
					}
					break;
				case 16390:
					Log.i(LOGTAG,"DVROBOT_PTZ_GO_PRESET");
					m_client.robot().goPreset(msg.arg1);
					break;
				case 16391:
					Log.i(LOGTAG,"DVROBOT_PTZ_SETPRESET");
					m_client.robot().setPreset(msg.arg1);
					break;
				case 16392:
					Log.i(LOGTAG,"DVROBOT_PTZ_IRIS_OPEN");
					// Each PTZ move first sleeps 100 ms on this thread, which also delays every
					// message queued behind it.
					delay(100);
					// The iris open, focus in and zoom in cases pass 1 as the first argument; the
					// iris close, focus out and zoom out cases pass -1.
					m_client.robot().irisOpen(1, false);
					break;
				case 16393:
					Log.i(LOGTAG,"DVROBOT_PTZ_IRIS_CLOSE");
					delay(100);
					m_client.robot().irisClose(-1, false);
					break;
				case 16394:
					Log.i(LOGTAG,"DVROBOT_PTZ_FOCUS_IN");
					delay(100);
					m_client.robot().focusIn(1, false);
					break;
				case 16395:
					Log.i(LOGTAG,"DVROBOT_PTZ_FOCUS_OUT");
					delay(100);
					m_client.robot().focusOut(-1, false);
					break;
				case 16396:
					Log.i(LOGTAG,"DVROBOT_PTZ_PANTILT");
					delay(100);
					m_client.robot().panTilt((int)m_main.getScreenWidth(),(int)m_main.getScreenHeight(),msg.arg1,msg.arg2,false);
					break;
				case 16397:
					Log.i(LOGTAG,"DVROBOT_PTZ_ZOOMIN");
					delay(100);
					m_client.robot().zoomIn(1, false);
					break;
				case 16398:
					Log.i(LOGTAG,"DVROBOT_PTZ_ZOOMOUT");
					delay(100);
					m_client.robot().zoomOut(-1, false);
					break;
				case 16399:
					Log.i(LOGTAG,"DVROBOT_PTZ_STOP");
					delay(100);
					m_client.robot().ptzStop();
					break;
				case 16400:
					Log.i(LOGTAG,"DVROBOT_GET_PTZ");
					long ptz = m_client.robot().getPTZ(msg.arg1);
					// A zero result replies PTZ_UNENABLE with 0; any other value replies
					// PTZ_ENABLE with the preset count in arg2.
					if(ptz == 0)
					{
						m_main.sendMessage(16401, DVRobot.PTZ_UNENABLE,0);
					}
					else
					{
						int presetCount = m_client.robot().getPresetCount();
						m_main.sendMessage(16401, DVRobot.PTZ_ENABLE,presetCount);
					}
					break;
				}
			}
		};
		Looper.loop();
	}
	
	public void destroy()
	{
		// Looper.quit drops messages still in the queue, so pending commands do not run after
		// destroy.
		m_handler.getLooper().quit();
		Log.i(LOGTAG,"__destnory__");
	}
	
	public Handler handler()
	{
		return m_handler;
	}
	
	public void sendMessage(int what,int arg1,int arg2)
	{
	    Message message = Message.obtain();
		message.what = what;
		message.arg1 = arg1;
		message.arg2 = arg2;
	    m_handler.sendMessage(message);
	}
	
	public void sendMessage(int what,int arg1)
	{
	    Message message = Message.obtain();
		message.what = what;
		message.arg1 = arg1;
	    m_handler.sendMessage(message);
	}
	
	public void sendMessage(int what)
	{
	    m_handler.sendEmptyMessage(what);
	}
	
	private void delay(int time)
	{
		try
		{
			// An interrupted sleep is only printed, so the command after it still runs.
			Thread.sleep(time);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
