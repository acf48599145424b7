/*
 * Wraps one TCP socket to a host. connect resolves the address, opens the socket with the current
 * timeouts and keeps its input and output streams; send and recv then write and read through those
 * streams. Set the timeouts before connect, because they are applied only while the socket is
 * being created.
 */
package icatch.video.h264;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class ClientSocket
{
	
	private static final String LOGTAG = "__ClientSocket__";
	
	private InetAddress m_addr;
	
	/**
	 * Both timeouts are in milliseconds. They are read only inside connect, so calling the setters
	 * later does not change a socket that is already open.
	 */
	public int CONNECT_TIMEOUT = 20000;
	public int RECV_TIMEOUT = 20000;
	
	private InputStream m_reader = null;
	private OutputStream m_writer = null;
	private Socket m_socket = null;
	
	
	ClientSocket()
	{
		
	}
	
	public int connect(String addr,int port) throws Exception 
	{
		m_addr = InetAddress.getByName(addr);
		SocketAddress remoteAddr = new InetSocketAddress(m_addr, port);
		
        m_socket = new Socket();
        // TCP_NODELAY makes short requests go out at once instead of waiting to be combined with
        // later writes.
        m_socket.setTcpNoDelay(true);
        // With this read timeout, recv throws SocketTimeoutException once a read blocks longer
        // than RECV_TIMEOUT milliseconds.
        m_socket.setSoTimeout(RECV_TIMEOUT);
        m_socket.connect(remoteAddr,CONNECT_TIMEOUT);
		
		m_reader = m_socket.getInputStream();
		m_writer = m_socket.getOutputStream();
		
		return 12290;
	}

	public int disconnect()
	{
		try
		{
			if(m_socket != null)
			{
				
				if(m_socket.isConnected())
				{
					m_socket.close();
				}
				m_socket = null;
			}
			return 0;
		} 
		catch (IOException e)
		{
			Log.i(LOGTAG,"disconnect: IOException");
			e.printStackTrace();
		    // Failures come back as a string resource id instead of an exception; success returns
		    // 0.
		    return R.string.exception_io;
		}
		catch (Exception e)
		{
			Log.i(LOGTAG,"disconnect: Exception");
			e.printStackTrace();
			return R.string.exception;
		} 
	}
	
	/**
	 * Returns the number of bytes actually read, which may be less than length, or -1 once the
	 * peer closes the stream.
	 */
	public int recv(byte[] b, int offset, int length) throws Exception
	{
		return m_reader.read(b, offset, length);
	}
	
	public int send(String request)throws Exception
	{
		// getBytes() encodes the request with the platform default charset.
		byte[] r = request.getBytes();
		m_writer.write(r);
		m_writer.flush();
		return 0;
	}
	
	public String getIP()
	{
		return m_addr.getHostAddress();
	}
	
	public int getConnectTimeout()
	{
		return CONNECT_TIMEOUT;
	}
	
	public int getRcevTimeout()
	{
		return RECV_TIMEOUT;
	}
	
	public void setConnectTimeout(int timeout)
	{
		CONNECT_TIMEOUT = timeout;
	}
		
	public void setRecvTimeout(int timeout)
	{
		RECV_TIMEOUT = timeout;
	}
	
}
