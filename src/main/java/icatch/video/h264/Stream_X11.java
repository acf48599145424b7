/*
 * Runs a worker thread that connects to a server through a ClientSocket, sends an HTTP-style
 * request with Basic authorization and reads the reply header up to its blank line. It then either
 * reads a framed H.264 stream or fetches single JPEG images channel by channel. Received frames go
 * into the client's ring of BMPImage buffers, at slot m_videoFrameCount modulo
 * Client.FRAME_BUFFER_LENGH, and the panel is asked to render. Writers and the decode caller lock
 * on the same BMPImage objects, and m_run is checked throughout so that clearing it ends every
 * read loop. The constructor builds the thread, but nothing in this file starts it.
 */
package icatch.video.h264;

import android.util.Log;

import icatch.video.h264.Enumeration.RequestMethod;
import icatch.video.h264.exception.ChannelUnavailableException;
import icatch.video.h264.exception.ConnectFailedException;
import icatch.video.h264.exception.HTTPUnauthorizedException;
import icatch.video.h264.exception.IOTimeoutException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.StringTokenizer;

public class Stream_X11 extends StreamThread{
	
	private static String LOGTAG = "__Stream_X11__";
	/**
	 * Incremented for each decoded bitmap in onDecode and each stored stream frame in
	 * receiveStream; receiveStream resets it to 0 about once a second.
	 */
	int frameNum = 0;	
	/**
	 * Overwritten by either setHTTPRequest overload and sent immediately afterwards, so it only
	 * ever holds the latest request.
	 */
	private String m_request;
	/**
	 * Milliseconds of negative recv results, with no progress, that receiveStream tolerates before
	 * it throws IOTimeoutException.
	 */
	public static long TIME_PERIOD = 3000;
    /**
     * Handed to the decode caller below and released in destroy.
     */
    private H264Decoder m_decoder;

	Stream_X11(Client client) {
		super(client);

		newThread();
		m_index = 0;
        m_decoder = new H264Decoder();
        // Each onDecode call decodes at most one buffered bitmap, and only while the caller's
        // decoded count is behind the client's stream frame count.
        m_caller = new H264DecodeCaller(client, m_decoder) {
			@Override
			protected void onDecode() {
				
				Log.i(LOGTAG, "onDecode");
				if (decodedCount() >= m_client.streamVideoFrameCount() ) {
					Log.i(LOGTAG, "decodedCount=" + Integer.toString(decodedCount()) + " >= streamVideoFrameCount=" + Integer.toString(m_client.streamVideoFrameCount()));
				} else {

					// Locking the bitmap keeps decoding from overlapping the writers in
					// receiveStream and startReceiveJPEG, which lock the buffer they get from
					// m_client.bmp.
					BMPImage bmp = m_client.bmp(decodeIndex());
					synchronized (bmp) {

						// On failure the index is not advanced, so the next onDecode retries the
						// same slot.
						if (decodeVideoFrame(getDecoder(), bmp) > 0) {
							
							Log.i(LOGTAG, "onDecode, index=" + Integer.toString(decodeIndex()));

							/* update index and video frame count */
							int index = (decodeIndex() + 1) % Client.FRAME_BUFFER_LENGH;
							// The index wraps around the ring: with a ring of 8, slot 7 is
							// followed by slot 0.
							setDecodeIndex(index);
							decodedCountAddOne();
							
							frameNum++;
							
							bmp.setDecodedDone(true);
							
						} else {
							// error
							Log.i(LOGTAG, "decode=_=, index=" + Integer.toString(decodeIndex()));

						}

					}
				}
			}
		};
	}
	/**
	 * Releases only the decoder. It neither clears m_run nor closes the socket.
	 */
	public void destroy() {
		
		Log.i(LOGTAG, "Stream_X11 destroy");
		m_decoder.destroy();

	}
	public void newThread() {
		Log.i(LOGTAG, "newThread");
		// Set before the thread is built so the loops inside run see it as true until a stop
		// clears it.
		m_run = true;
		m_thread = new Thread() {

			public void run() {

				try {
					
					if (m_client.channelTurn() > 0){
						m_client.getMainActivity().panel().setFirst(false);
					} else {
						m_client.getMainActivity().panel().setFirst(true);
					}
									
					// The JPEG polling path is chosen when the type equals the JPEG button string
					// id or is 0. Any other type uses the continuous stream.
					if (   (m_client.type() == R.string.button_type_jpge) ||
						   (m_client.type() == 0)) {
					   startReceiveJPEG();
					} else{
						startReceiveStream();

					}

				} catch (UnknownHostException e) {

					m_client.getMainActivity().sendMessage(
							12289,
							R.string.exception_unknown_host);

				} catch (ConnectException e) {

					m_client.getMainActivity().sendMessage(
							12289,
							R.string.exception_connection_refused);

				} catch (SocketTimeoutException e) {

					// Once m_run has been cleared, a timeout is taken to be a deliberate stop and
					// is only logged.
					if (!m_run) {
						Log.i(LOGTAG,
								"__SocketTimeoutException: stop socket normally by Event");
					} else {

						m_client.getMainActivity().sendMessage(
								12289,
								R.string.exception_socket_timeout);
					}

				} catch (IOException e) {

					if (!m_run) {
						Log.i(LOGTAG,
								"IOException: stop socket normally by Event");
					} else {

						m_client.getMainActivity().sendMessage(
								12289,
								R.string.exception_io);
					}

				} catch (ConnectFailedException e) {

					m_client.getMainActivity().sendMessage(
							12289,
							R.string.exception_connect_failed);

				} catch (HTTPUnauthorizedException e) {

					m_client.getMainActivity().sendMessage(
							12289,
							R.string.exception_http_401_unauthorized);

				} catch (ChannelUnavailableException e) {
					
					
					Log.i(LOGTAG, "ChannelUnavailableException: " + e.getMessage());
					m_client.getMainActivity().sendMessage(
							12289,
							R.string.exception_channel_unavailable, 1);
					

				} catch (IOTimeoutException e) {
					
					Log.i(LOGTAG, "IOTimeoutException: " + e.getMessage());
					m_client.getMainActivity().sendMessage(
							12289,
							R.string.exception_receive_stream, 1);
					

				}catch (Exception e) {

					if (!m_run) {
						Log.i(LOGTAG,
								"Exception: stop socket normally by Event");
					} else {

						e.printStackTrace();
						m_client.getMainActivity().sendMessage(
								12289,
								R.string.exception, 1);
					}
				}
			}
		};
		m_thread.setPriority(Thread.MIN_PRIORITY);
	}

	/*
	 * header: GET /cgi-bin/net_video.cgi?chbits=1 HTTP/1.1 \r\n Authorization:
	 * Basic XXXXXXXXXXX
	 */

	public void setHTTPRequest(String auth) {

		 String RM = null;
		// The request verb follows the robot's request method: Normal gives GET and Tricky gives
		// DVRGET.
		if (m_client.robot().getRequestMethod() == RequestMethod.Normal.toInt()) {
			RM = "GET";
		} else if (m_client.robot().getRequestMethod() == RequestMethod.Tricky
				.toInt()) {
			RM = "DVRGET";
		} else {
			Log.i(LOGTAG, RM + "....=_=");
		}

		// chbits is a one-bit mask of the selected channel. For example, ch 3 gives 1 << 3 = 8.
		// The request ends with an empty line, CRLF CRLF.
		m_request = RM + " /cgi-bin/net_video.cgi?chbits="
				+ Integer.toString(1 << m_client.ch())
				+ " HTTP/1.1\r\nAuthorization: " + "Basic " + auth
				+ "\r\nAccept: */*\r\nAccept-Language: UTF-8\r\n\r\n";

	}
	
    /*
     * header: GET /cgi-bin/net_jpeg.cgi?ch=xxx HTTP/1.1 \r\n
     *         Authorization: Basic XXXXXXXXXXX
     */

    public void setHTTPRequest(String auth, int ch) {

        String RM = null;
		if (m_client.robot().getRequestMethod() == RequestMethod.Normal.toInt()) {
			RM = "GET";
		} else if (m_client.robot().getRequestMethod() == RequestMethod.Tricky
				.toInt()) {
			RM = "DVRGET";
		} else {
			Log.i(LOGTAG, RM + "....=_=");
		}

        

        // Unlike the stream request, the channel is sent as a plain number.
        m_request = RM + " /cgi-bin/net_jpeg.cgi?ch=" + Integer.toString(ch)
                + " HTTP/1.1\r\nAuthorization: " + "Basic " + auth
                + "\r\nAccept: */*\r\nAccept-Language: UTF-8\r\n\r\n";

    }
    
    /**
     * Returns only a path, with no host or request verb.
     */
    public String getURL(int ch) {

        return new String("/cgi-bin/net_jpeg.cgi?push=1&ch=" + Integer.toString(ch)); 
    }    

	/**
	 * Reads the reply one byte at a time into a 1024-byte buffer. step counts how much of CR LF CR
	 * LF has been seen in a row, and any other byte resets it to 0.
	 */
	public int receiveHTTPHeader() throws Exception {

		int ret;
		int step = 0;
		byte[] header = new byte[1024];
		int headerLength = 0;
		int numBytesRead;

		while (m_run) {

			// If no blank line appears within 1024 bytes, or m_run is cleared, step stays below 4
			// and the fallback code at the end is returned.
			if (headerLength >= header.length) {
				break;
			}

			// A negative result becomes SocketTimeoutException. A result of 0 is logged and
			// retried without advancing headerLength.
			numBytesRead = m_socket.recv(header, headerLength, 1);
			if (numBytesRead >= 0) {

				if (numBytesRead != 1) {
					Log.i(LOGTAG, "__receviceHTTPHeader: numBytesRead error");
					continue;
				}

				switch (step) {
				case 0:
					if (header[headerLength] != 0x0D) {
						step = 0;
					} else {
						step++;
					}
					break;
				case 1:
					if (header[headerLength] != 0x0A) {
						step = 0;
					} else {
						step++;
					}
					break;
				case 2:
					if (header[headerLength] != 0x0D) {
						step = 0;
					} else {
						step++;
					}
					break;
				case 3:
					if (header[headerLength] != 0x0A) {
						step = 0;
					} else {
						step++;
					}
					break;
				default:
					step = 0;
					break;
				}
				headerLength++;

				if (step == 4) {
					break;
				}

			} else {
				throw new SocketTimeoutException();
			}
		}

		if (step == 4) {

			// The status is the second space-separated token of the buffer. For example, "HTTP/1.1
			// 200 OK" gives 200. Every numeric status is returned as read. A reply with a single
			// token returns the R.string.exception resource id instead.
			String strHead = new String(header);
			StringTokenizer token = new StringTokenizer(strHead, " ");
			if (token.hasMoreTokens()) {
				token.nextToken();
				if (token.hasMoreTokens()) {
					int status = Integer.parseInt(token.nextToken());
					if( status == 200) {
						ret = 200;
					} else if (status == 401){
						ret = 401;
					} else {
						ret = status;
					}
				} else {
					ret = R.string.exception;
					Log.i(LOGTAG, strHead);
				}
			} else {
				ret = R.string.exception;

			}
		} else {
			ret = 36873;
		}
		return ret;
	}

	public void startReceiveStream() throws Exception {

		int ret;

		/* 0.socket connect */
		m_socket = new ClientSocket();
		// The connect result is used only for logging here.
		if(m_socket.connect(m_client.ip(), m_client.port()) == 12290) {
			Log.i(LOGTAG, "socket is connected");
		}

		/* 1.send http get request */
		setHTTPRequest(m_client.auth());
		m_socket.send(m_request);

		/* 2.receive http reply */
		ret = receiveHTTPHeader();
		switch(ret)
		{
		case 200:
			receiveStream();
			break;
			
		case 401:
			throw new HTTPUnauthorizedException();
			
		// Anything other than 200 or 401, including the non-HTTP fallback codes from
		// receiveHTTPHeader, is reported as a failed connection.
		default:
			throw new ConnectFailedException();
		}

	}

	public void receiveStream() throws Exception {

		int headTokenSize = 4;
		int numBytesRead;
		int readP;
		int needBytesRead;
		int byteZeroNum;
		byte[] headerToken = new byte[headTokenSize];

		long t, m, time;
		Frame frame;
		long FrameSizeTotal = 0;
		
		time = System.currentTimeMillis();
		
		while (m_run) {
			readP = 0;
			// The zero-byte counter starts over for every frame, so a channel is declared
			// unavailable only after two lone zero bytes while searching for one marker.
			byteZeroNum = 0;
			t = System.currentTimeMillis();
			frame = new Frame();
			
			needBytesRead = headTokenSize;

			/* search magic number */
			while (m_run) {

				// A full read of needBytesRead is compared with the marker. A mismatch refreshes t
				// and reads again into the same positions.
				numBytesRead = m_socket.recv(headerToken, readP, needBytesRead);
				if (numBytesRead == needBytesRead) {

					if (headerToken[0] == (byte) 0xE4
							&& headerToken[1] == (byte) 0xF6
							&& headerToken[2] == 0x4E
							&& headerToken[3] == 0x03) {
						break;
					} else {

						t = System.currentTimeMillis();

					}

				} else if (numBytesRead >= 0) {

					if (numBytesRead == 1 && headerToken[0] == 0x00) {

						byteZeroNum++;
						if (byteZeroNum > 1)
							throw new ChannelUnavailableException();
						continue;
					} else {
						// On a partial read only non-zero bytes advance readP. For example, 3
						// non-zero bytes give readP 3 and need 1, so the next one-byte read
						// completes the four bytes for comparison.
						for (int i = readP, end = readP + numBytesRead; i < end; i++) {
							Log.i(LOGTAG, "sync[" + Integer.toString(i)
									+ "]= " + (int)headerToken[i]);
							if (headerToken[i] != 0) {
								readP++;
								needBytesRead--;
							}
						}
						t = System.currentTimeMillis();
					}
					
					Log.i(LOGTAG, "needBytesRead=" + Integer.toString(needBytesRead));
				}  else { // numBytesRead < 0

					m = System.currentTimeMillis();
					// A negative read ends the stream only after more than TIME_PERIOD has passed
					// since the last progress recorded in t.
					if (Math.abs(t - m) > TIME_PERIOD) {
						throw new IOTimeoutException();
					}
				}
			}

			frame.resetHeaderPos();
			/* read head data */
			t = System.currentTimeMillis();
			needBytesRead = 64;
			numBytesRead = m_socket.recv(frame.header(), 0,
					needBytesRead);

			// Partial header reads are accumulated in headerPos. If 40 bytes arrive first, the
			// next read asks for 24 at offset 40, and a full 24-byte reply ends the loop.
			while (m_run && numBytesRead != needBytesRead) {

				if (numBytesRead < 0) {
					m = System.currentTimeMillis();
					if (Math.abs(t - m) > TIME_PERIOD) {
						throw new IOTimeoutException();
					}
				} else {
					t = System.currentTimeMillis();
				}

				frame.setHeaderPos(frame.headerPos() + Math.max(numBytesRead, 0));
				if (frame.headerPos() == 64) {
					break;
				}

				needBytesRead = 64 - frame.headerPos();
				numBytesRead = m_socket.recv(frame.header(), frame.headerPos(),
						needBytesRead);
			}

			// These are called only once the header bytes are in place, because the size check and
			// the payload read depend on them.
			frame.setCH();
			frame.setSize();
			frame.setType();
			frame.resetImagePos();
			t = System.currentTimeMillis();
			// The size is checked before reading so that recv can never be asked to write past the
			// image array.
			if (frame.size() < 0 || frame.size() > frame.image().length) {
				throw new IOException("invalid frame size: " + Integer.toString(frame.size()));
			}
			needBytesRead = frame.size();
			numBytesRead = m_socket.recv(frame.image(), frame.imagePos(),
					needBytesRead);

			while (m_run && numBytesRead != needBytesRead) {

				if (numBytesRead < 0) {
					m = System.currentTimeMillis();
					if (Math.abs(t - m) > TIME_PERIOD) {
						throw new IOTimeoutException();
					}
				} else {
					t = System.currentTimeMillis();
				}

				frame.setImagePos(frame.imagePos() + Math.max(numBytesRead, 0));
				
				if (frame.imagePos() == frame.size()) {
					break;
				}

				needBytesRead = frame.size() - frame.imagePos();
				numBytesRead = m_socket.recv(frame.image(),
						frame.imagePos(), needBytesRead);
			}
			
			if((frame.type() == Frame.HEADER_TYPE_I) || (frame.type() == Frame.HEADER_TYPE_P)){
				
				if(m_first_I_coming == false && frame.type() == Frame.HEADER_TYPE_I && frame.ch() == m_client.ch()) {
					m_first_I_coming = true;
					m_client.getMainActivity().handler().sendEmptyMessage(12292);
						
				}
							
				if (m_run == false) return;			
				
				if (frame.ch() == m_client.ch() && m_first_I_coming == true){

					// The slot comes from the running count. For example, count 10 with a ring of
					// 8 gives slot 2.
					int index = m_videoFrameCount % Client.FRAME_BUFFER_LENGH;
	
					synchronized (m_client.bmp(index)) {
						// The decode result is ignored: the index and counts advance even if
						// decoding fails.
						this.decodeVideoFrame(frame, m_client.bmp(index));
		                m_index = index;
		                m_videoFrameCount++;
	                    m_caller.decodedCountAddOne();
	                    frameNum++;									
					}	
	
					// Counts the payload plus the 64 header bytes and the 4 sync bytes.
					FrameSizeTotal += frame.size() + 64 + headTokenSize;
					
					long timeUsed = Math.abs(time - System.currentTimeMillis());
					// Truncates to whole seconds, so 1500 ms gives 1 and the counters reset.
					timeUsed = (long) (timeUsed/1000.0);
					if(timeUsed >= 1) {
						frameNum = 0;
						FrameSizeTotal = 0;
						time = System.currentTimeMillis();
					}
                    // Rendering is requested only while the panel's surface has not been
                    // destroyed.
                    if(m_client.getMainActivity().panel().SURFACE_DESTROYED == false)
					m_client.getMainActivity().panel().requestFrameRender();
					}

			}


			
		}
	}

	public void startReceiveJPEG() throws Exception {

		Log.i(LOGTAG, "__startReceiveJPEG__");
		
		int ret, turn, mode;
		// turn and mode are read together under the client lock so they come from a consistent
		// state.
		synchronized(m_client){
			turn = m_client.channelTurn();
			mode = m_client.channelMode();
		}
		
		int ch;
		int interval;
		if( mode == 0 ) {
			ch = m_client.ch();
			interval = 1;
		} else {
			// In group mode, four consecutive channels are polled from (turn-1)*4. For example,
			// turn 2 polls channels 4 to 7, and channels at or above the channel count are
			// skipped.
			ch = (turn-1) * 4;
			interval = 4;
		}
		
		while(m_run)
		{
			
			long base = System.currentTimeMillis();
			
			if( mode == 0 )
				ch = m_client.ch();
			
			/* 1.send http get request */
			int ch_min = ch;
			for(int i=0 ; i < interval ; i++)
			{
				
				int index;
				int target = ch_min + i;
				
				if( target < m_client.getMainActivity().getChannelCount() ) {
					
					setHTTPRequest(m_client.auth(), target);
					
					// Each image uses a new connection, so the previous socket is disconnected
					// first.
					if(m_socket != null)
						m_socket.disconnect();
					m_socket = new ClientSocket();
					m_socket.connect(m_client.ip(), m_client.port());
					
					
					m_socket.send(m_request);
					
					/* 2.receive http reply */
					ret = receiveHTTPHeader();
					
					switch(ret)
					{
					case 200:
						// The JPEG is written into the next ring slot under that slot's lock, with
						// its position reset and its channel recorded, before the count advances.
						index = m_videoFrameCount % Client.FRAME_BUFFER_LENGH;
						synchronized(m_client.bmp(index))
						{
							m_client.bmp(index).resetPos();
							m_client.bmp(index).setChannel(target);
							receiveJPEG(m_client.bmp(index).bytebuffer());
							m_videoFrameCount++;							
						}
						break;
						
					case 401:
						throw new HTTPUnauthorizedException();

					default:
						throw new Exception("receiveHTTPHeader status code=" + Integer.toString(ret));
					}
				}
			}
			
			// In group mode each pass is padded to about one second by sleeping in 10 ms steps.
			if( mode == 1 ) {
			
				while((System.currentTimeMillis() - base) <= 1000)
				{
					Thread.sleep(10);
				}
			}
			

		}
	}

	/**
	 * Reads into the buffer's backing array from its current position until the last two bytes
	 * received are the end marker.
	 */
	public void receiveJPEG(ByteBuffer image) throws Exception
	{
		int numBytesRead;
		int pos = image.position();
		int left = image.capacity() - pos;
		
		while (m_run)
		{
		
			numBytesRead = m_socket.recv(image.array(), pos , left);
			if(numBytesRead >= 0)
			{
				if(numBytesRead > 0)
				{
					left -= numBytesRead ;
					pos += numBytesRead ;
				}
			
				// stop at the JPEG end-of-image marker
				if(pos >= 2 && image.array()[pos-2] == (byte)0xFF && image.array()[pos-1] == (byte)0xD9) {
					break;
				}
				
			} else {
				// A negative read fails immediately here, without the TIME_PERIOD grace used by
				// receiveStream.
				throw new IOTimeoutException();
			}
		}
		
		if(m_first_I_coming == false) {
			m_first_I_coming = true; 
			m_client.getMainActivity().handler().sendEmptyMessage(12292);
		}
		
		// The position marks how many bytes the image holds, for whoever reads the buffer.
		image.position(pos);

		m_client.getMainActivity().panel().requestFrameRender();
	}

	/**
	 * Decodes the bitmap's own bytes after its 54-byte prefix and writes the result back into the
	 * same buffer. The result packs width in the high 16 bits and height in the low 16. For
	 * example, 0x028001E0 gives 640 by 480.
	 */
	public int decodeVideoFrame(H264Decoder h264, BMPImage bmp) 
	{		
		// The first 54 bytes stand for the info of bmp
		int wh = h264.decodeOneFrame(bmp.getByte(), 54 ,
				bmp.position() - 54, bmp.bytebuffer());	

		if(wh < 0) {
			Log.i(LOGTAG, "decodeVideoFrame width and height < 0");
			wh = -1;
		} else {
			bmp.setSizeInfo((wh>>16) & 0xffff, wh & 0xffff);
		}

		return wh;	
		
	}

	/**
	 * Null arguments are only logged. The buffer is cleared and positioned past the 54-byte prefix
	 * before the frame payload is decoded into it.
	 */
	public int decodeVideoFrame(H264Decoder h264, Frame frame, BMPImage bmp) 
	{
		if(h264 == null) Log.i(LOGTAG, "h264 == null" );
		if(frame == null) Log.i(LOGTAG, "frame == null" );
		if(bmp == null) Log.i(LOGTAG, "bmp == null" );
		
		// The first 54 bytes stand for the info of bmp
		bmp.bytebuffer().clear();
		bmp.bytebuffer().position(54);
		int wh = h264.decodeOneFrame(frame.image(), 0 ,
				frame.size(), bmp.bytebuffer());	

		if(wh < 0) {
			Log.i(LOGTAG, "decodeVideoFrame width and height < 0");
			wh = -1;
		} else {
			bmp.setChannel(frame.ch());
			bmp.setSizeInfo((wh>>16) & 0xffff, wh & 0xffff);
		}

		return wh;	
		
	}
	
	/**
	 * Same as the overload above, but uses the inherited m_h264 decoder instead of a passed one.
	 */
	public int decodeVideoFrame(Frame inframe, BMPImage bmp) 
	{			
		bmp.bytebuffer().clear();
		bmp.bytebuffer().position(54);
		int wh = m_h264.decodeOneFrame(inframe.image(), 0 ,
				inframe.size(), bmp.bytebuffer());	

		if(wh < 0) {
			Log.i(LOGTAG, "decodeVideoFrame width and height < 0");
			wh = -1;
		} else {
			bmp.setChannel(inframe.ch());
			bmp.setSizeInfo((wh>>16) & 0xffff, wh & 0xffff);
		}

		return wh;
	}

	public int decodedFrameCount() {
		// Reads the count under the caller's lock.
		synchronized (m_caller) {
			return m_caller.decodedCount();
		}
	}

	public int decodedFrameIndex() {
		synchronized (m_caller) {
			return m_caller.decodeIndex();
		}
	}

	/**
	 * Clears m_wait and wakes every thread waiting on this object.
	 */
	@Override
	public void requestStream() {
		
			synchronized (this) {
				m_wait = false;
				this.notifyAll();
			}
		
	}

}
