/*
 * Holds one DVR connection's login data and owns its stream, its PTZ robot, a pool of BMPImage
 * frame buffers and a playback calendar store. startConnect chooses a stream class from the DVR
 * series and OEM resource flags, then creates the decoder and starts the stream. stopConnect stops
 * the stream on a separate thread and forgets it at once. Most stream getters delegate to m_stream
 * without a null check, so they need a live stream, as streamAlive reports. newRobot must run
 * before startConnect, which resets the robot's PTZ.
 */
package icatch.video.h264;

import android.util.Log;

import icatch.video.h264.Enumeration.DVRSeries;
import icatch.video.h264.widget.Calendar.DayMarkerStorage;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.commons.codec.binary.Base64;

public class Client implements BaseObject
{
	private static final String LOGTAG = "__Client__";
	public static final int TYPE_H264 = R.string.button_type_h264;
	public static final int TYPE_SINGLE_JPEG = R.string.button_type_jpge;
	public static final int TYPE_MULT_JPEG = 0;
	public static final int MODE_SINGLE_CHANNEL = 0;
	public static final int MODE_MULTI_CHANNEL = 1;
	/**
	 * Pool size, read both when the frame buffers are built and when destroy clears them.
	 */
	public static int FRAME_BUFFER_LENGH = 8;

	// 登录数据
	private int m_port = -1;
	private String m_user;
	private String m_password;
	private String m_ip;
	private String m_localIP;
	private int m_type = TYPE_SINGLE_JPEG;
	private int m_old_type = TYPE_SINGLE_JPEG;
	private int m_ch = 0;
	private int m_turn = 0;
	private boolean m_ptzMode = false;
	
	private UIMainActivity m_main;
	private StreamThread m_stream;
	private DVRobot m_robot;
	private BMPImage[] m_bmps;
	private DayMarkerStorage m_playbackCalendarStorage;

	Client(UIMainActivity main)
	{
		Log.i(LOGTAG, "__Client__");
		m_main = main;
		m_stream = null;
		m_robot = null;
		m_bmps = new BMPImage[FRAME_BUFFER_LENGH];
		for( int i = 0; i< FRAME_BUFFER_LENGH; ++i)
		{			
			// Each no-arg BMPImage allocates BUFFER_MAX_SIZE bytes, so the pool holds eight such
			// buffers.
			m_bmps[i] = new BMPImage();
		}
		m_playbackCalendarStorage = new DayMarkerStorage(m_main);
	}

	public void destroy()
	{
		Log.i(LOGTAG, "__destroy__");
		stopConnect();
		// m_robot is null if newRobot was never called or destoryRobot already ran.
		if (m_robot != null)
		{
			m_robot.destory();
		}
		for( int i = 0; i< FRAME_BUFFER_LENGH; ++i)
		{			
			m_bmps[i] = null;
		}
		m_bmps = null;
	}

	public String auth()
	{
		String data = m_user + ":" + m_password;
		Base64 base64 = new Base64();
		// Encodes "user:password" with the platform default charset; user "a" and password "b"
		// give "YTpi".
		return new String(base64.encode(data.getBytes()));
	}

	public boolean streamAlive()
	{
		return m_stream != null;
	}

	public void startConnect(int series)
	{
		synchronized(this)
		{
			m_main.panel().resetFrameCount();
			// m_robot must exist here, or a NullPointerException is thrown while holding the lock.
			m_robot.resetPTZ();
			m_ptzMode = false;
			m_localIP = getLocalIpAddress();
			Log.i(LOGTAG, "__startConnect: " + m_localIP);
			// A stream is made only when the series matches and its OEM boolean resource is true;
			// X11 and X11Z share Stream_X11. Otherwise the method returns and m_stream keeps its
			// old value.
			if((series == DVRSeries.X11.toInt()) && (m_main.getResources().getBoolean(R.bool.oem_stream_x11)))
			{	
				m_stream = new Stream_X11(this);
			}
			else if((series == DVRSeries.X11Z.toInt()) && (m_main.getResources().getBoolean(R.bool.oem_stream_x11z)))
			{
				m_stream = new Stream_X11(this);
			}
			else if((series == DVRSeries.Moai.toInt()) && (m_main.getResources().getBoolean(R.bool.oem_stream_x13)))
			{
				m_stream = new Stream_Moai(this);
			}
			else
			{
				Log.i(LOGTAG, "startConnect(): Unknow DVR series");
				return;
			}
			// The decoder is created before the stream thread starts.
			m_stream.newH264Decoder();
			m_stream.start();			
		}
	}

	public void stopConnect()
	{
		try
		{
			if (m_stream != null)
			{
				// The stop runs on its own thread, so this returns before the stream has stopped;
				// nulling m_stream makes streamAlive false at once.
				new StreamThreadStop(m_stream).start();
				m_stream = null;
			}
		}
		catch (Exception e)
		{
			Log.i(LOGTAG, "__stopConnect: Exception");
			e.printStackTrace();
		}
	}

	public void setLoginData(String[] values, int turn, int ch)
	{
		synchronized(this)
		{
			// values[1..5] hold user, password, ip, port and type; index 0 is not read. parseInt
			// throws NumberFormatException on non-numeric port or type.
			m_user = values[1];
			m_password = values[2];
			m_ip = values[3];
			if (values[4] != null)
			{
				// A null or empty port string leaves the previous port unchanged.
				if (values[4].length() != 0)
				{
					m_port = Integer.parseInt(values[4]);
				}
			}
			m_type = Integer.parseInt(values[5]);
			m_turn = turn;
			m_ch = ch;
		}
	}

	public void setUser(String user)
	{
		m_user = user;
	}
	
	public void setPassword(String password)
	{
		m_password = password;
	}
	
	public void setIP(String ip)
	{
		m_ip = ip;
	}
	
	public void setPort(int port)
	{
		m_port = port;
	}
	
	public String user()
	{
		return m_user;
	}

	public String password()
	{
		return m_password;
	}

	public String ip()
	{
		return m_ip;
	}

	public int port()
	{
		return m_port;
	}

	public boolean ptzMode()
	{
		return m_ptzMode;
	}

	public void setPTZMode(boolean mode)
	{
		m_ptzMode = mode;
	}

	public void setType(int type)
	{
		m_type = type;
	}

	public int type()
	{
		return m_type;
	}

	public int oldType()
	{
		return m_old_type;
	}

	public void setOldType(int type)
	{
		m_old_type = type;
	}

	public void setChannelTurn(int turn)
	{
		m_turn = turn;
	}

	public int channelTurn()
	{
		return m_turn;
	}

	public int channelMode()
	{
		// Turn 0 gives single-channel mode; any positive turn, such as 4, gives multi-channel
		// mode.
		return m_turn > 0 ? MODE_MULTI_CHANNEL : MODE_SINGLE_CHANNEL;
	}

	public String getLocalIpAddress()
	{
		try
		{
			// Returns the first non-loopback address of the first interface that has one, which
			// may be IPv6. It returns null when none exists or on SocketException.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
			{
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
				{
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress())
					{
						String ipaddress = inetAddress.getHostAddress().toString();
						return ipaddress;
					}
				}
			}
		}
		catch (SocketException e)
		{
			Log.e(LOGTAG, "getLocalIpAddress: " + e.toString());
		}
		return null;
	}

	public boolean isDeadNetwork()
	{
		// Reflects only the address read by the last startConnect.
		return m_localIP == null;
	}

	public DVRobot robot()
	{
		return m_robot;
	}

	public int ch()
	{
		return m_ch;
	}

	public void setChannel(int ch)
	{
		m_ch = ch;
	}

	public void setFirstFrame(boolean value)
	{
		if (m_stream == null)
		{
			Log.i(LOGTAG, "setFirstFrame(): m_stream == null");
		}
		else
		{
			m_stream.setFirstFrame(value);
		}
	}

	public int streamVideoFrameCount()
	{
		// Throws NullPointerException when no stream is live; the same holds for the other getters
		// that read m_stream directly.
		return m_stream.videoFrameCount();
	}
	
	public int streamVideoFrameIndex()
	{
		return m_stream.m_index;
	}
	
	public boolean waitingStream()
	{
		return m_stream.m_wait;
	}
	
	public void resetStreamWait()
	{
		// Clears the wait flag while locking the stream object itself.
		synchronized(m_stream)
		{
			m_stream.m_wait = false;
		}
	}
	
	public void requestStream()
	{
		m_stream.requestStream();
	}

	public int streamAudioFrameCount()
	{
		return m_stream.audioFrameCount();
	}

	public int decodedVideoFrameCount()
	{
		return m_stream.decodedFrameCount();
	}

	public int decodedVideoFrameIndex()
	{
		return m_stream.decodedFrameIndex();
	}

	public BMPImage[] bmpBuffer()
	{
		return m_bmps;
	}
	
	public BMPImage bmp(int index)
	{
		return m_bmps[index];
	}

	public void onDecode()
	{
		if (m_stream != null)
		{
			 m_stream.m_caller.onDecode();
		}
	}

	public void newRobot()
	{
		Log.i(LOGTAG, "__newRobot__");
		m_robot = new DVRobot(this);
		m_robot.start();
	}

	public void destoryRobot()
	{
		Log.i(LOGTAG, "__destoryRobot__");
		try
		{
			// If join or destory throws, the exception is printed and m_robot stays set.
			m_robot.join();
			m_robot.destory();
			m_robot = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		Log.i(LOGTAG, "__destoryRobot done__");
	}

	public UIMainActivity getMainActivity()
	{
		return m_main;
	}
	
	public void resetPlaybackCanlendarStorage()
	{
		m_playbackCalendarStorage.clear();
	}
}
