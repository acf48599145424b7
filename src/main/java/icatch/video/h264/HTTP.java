/*
 * Builds HTTP/1.1 requests in a 2 KB byte buffer, sends them over a ClientSocket and reads the
 * device's replies back from it. Request_Begin must come first, since it clears the buffer, then
 * any header adders, then Request. Replies reuse the same buffer: Response_ReceiveHeader fills it
 * up to the blank line and Response_ParseHeader reads only that. The body then comes through
 * Response_Content, Response_Multipart or the chunked readers, and receive loops stop once the
 * stream thread's m_run turns false.
 */
package icatch.video.h264;

import android.util.Log;

import com.tangosol.util.Binary;

import java.nio.ByteBuffer;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.StringTokenizer;

import org.apache.commons.codec.binary.Base64;

public class HTTP {
	private static final String LOGTAG = "__HTTP__";
	ClientSocket m_socket;
	/**
	 * Holds the request header being built and later the received response header; its position is
	 * the number of valid bytes.
	 */
	ByteBuffer m_header;
	/**
	 * Only Request_Content sets it, so a later Request resends the last body unless it is
	 * replaced.
	 */
	String m_content;
	StreamThread m_stream;
	
	/**
	 * 
	 * @param socket 		A client socket object
	 */
	HTTP(ClientSocket socket, StreamThread stream){
		m_socket = socket;
		m_content = "";
		m_header = ByteBuffer.allocate(2*1024);
		m_stream = stream;
	}
	
	/***************************************************************
	 ************************* Request *****************************
	 ***************************************************************/
	/**
	 * Prepare a HTTP Header
	 * @param cmd			Request method
	 * @param parameter		Request URL
	 */
	public void Request_Begin(String cmd, String parameter){
		String buffer;
		buffer = cmd + " "		//Request line
				+ parameter + " "
				+ "HTTP/1.1\r\n";
		m_header.clear();
		m_header.put(buffer.getBytes(), 0, buffer.length());
	}
	
	/**
	 * @param host 			Host IP address
	 * @param port 			Host port
	 */
	public void Request_Host(String host, int port){
		String buffer;
		buffer = "Host: " + host + ":"
				+ Integer.toString(port) + "\r\n";
		m_header.put(buffer.getBytes(), 0, buffer.length());
	}
	
	/**
	 * @param user 			Username
	 * @param password 		Password
	 */
	public void Request_Authentication(String user, String password){
		String buffer;
		Base64 bas64 = new Base64();
		
		// Basic scheme: Base64 of "user:password", so user "a" and password "b" give "YTpi".
		buffer = "Authorization: Basic ";
		String auth = user + ":" + password;
		String auth64 = new String(bas64.encode(auth.getBytes()));
		buffer = buffer + auth64 + "\r\n";
		m_header.put(buffer.getBytes(), 0, buffer.length());
	}
	
	/**
	 * @param magic 		Magic
	 */
	public void Request_Magic(String magic){
		String buffer;
		buffer = "Magic: " + magic + "\r\n";
		m_header.put(buffer.getBytes(), 0, buffer.length());
	}
	
	/**
	 * @param ContentType 	sample = "text/xml"
	 * @param Content 		Content in string type
	 */
	public void Request_Content(String ContentType, String Content){
		String buffer;
		buffer = "Content-Length: "	
				+ Integer.toString(Content.length()) + "\r\n"
				+ "Content-Type: " + ContentType + "\r\n";
		m_header.put(buffer.getBytes(), 0, buffer.length());
		m_content = new String(Content);
	}
	
	/**
	 * Progress above functions, finally send it out
	 * @return boolean flags
	 * 			True 	if success
	 * 			False 	if fail, a socket may fail
	 */
	public boolean Request(){
		// The empty line ends the header block; the body, possibly empty, is sent by a separate
		// call.
		m_header.put("\r\n".getBytes());
		try{
			String buffer = new String(m_header.array(), 0, m_header.position());
			Send(buffer.length(), buffer);
			Send(m_content.length(), m_content);
		}
		catch (Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/***************************************************************
	 ************************* Response ****************************
	 ***************************************************************/
	/**
	 * Receive header from LiteDVR device
	 * @return flag
	 * 			True 	if success
	 * 			False 	if fail, an exception may be arise 
	 */
	public boolean Response_ReceiveHeader(){
		return ReceiveHeader();
	}
	
	public boolean Response_ParseHeader(int[] status, boolean[] keepAlive, 
				int[] contentLength, StringBuffer boundary, boolean[] chunked) throws Exception{
		return Parse(status, keepAlive, contentLength, boundary, chunked);
	}
	
	/**
	 * Loops because one recv may return fewer bytes than asked, filling content's array from index
	 * 0 until contentLength bytes arrive. Returns false on a failed read, and true when done or
	 * when m_run stops the loop; content's position is not moved.
	 */
	public boolean Response_Content(int contentLength, ByteBuffer content) throws Exception{
		int len;
		int n = 0;
		
		while((n<contentLength) && ((StreamThread) m_stream).m_run){
			len = m_socket.recv(content.array(), n, contentLength - n);
			if (len <= 0){
				return false;
			}
			n += len;
		}
		return true;
	}
	
	/**
	 * Reads into content's array from current[0] up to limit until CRLF, boundary, CRLF appears,
	 * putting its offset in multipartEnd[0] (0 if none) and the fill level in current[0]. With
	 * keep set, bytes already held up to content's position are searched first. Boundary "--b"
	 * gives the 7-byte pattern "\r\n--b\r\n".
	 */
	public boolean Response_Multipart(boolean keep, String boundary, int limit, 
				int pos, ByteBuffer content, int[] current, int[] multipartEnd) throws Exception{
		int position = 0, len;

		ByteBuffer multipartBegin = ByteBuffer.allocate(boundary.length() + 4);
		
		byte[] CRLF = new byte[2];
		CRLF[0] = 0x0d;	//\r
		CRLF[1] = 0x0a;	//\n
		
		multipartBegin.put(CRLF);
		multipartBegin.put(boundary.getBytes());
		multipartBegin.put(CRLF);
		
		position = pos;
		current[0] = position;
		multipartEnd[0] = 0;
		
		if (keep){
			if ((position = MemoryMemory(content, multipartBegin)) > -1){
				pos = position;
				multipartEnd[0] = pos;
				return true;
			}
		}
		
		while(((StreamThread) m_stream).m_run){
		len = m_socket.recv(content.array(), current[0], limit - current[0]);
			if (len <= 0){
				return false;
			}
			current[0] += len;
			content.position(current[0]);
			if (current[0] > content.capacity()){
				Log.i(LOGTAG, "content length=" + Integer.toString(current[0]) + 
						", capacity=" + Integer.toString(content.capacity()));
				return true;
			}
			if ((position = MemoryMemory(content, multipartBegin)) > -1){
				multipartEnd[0] = position;
				return true;
			}
		}
		return true;
	}
	
	/**
	 * Reads the chunk-size line byte by byte up to CRLF (at least one digit first), then parses
	 * the text before any ';' as hex: "1a3;x\r\n" yields 419. Returns false on socket failure or
	 * after 4096 bytes without a line end.
	 */
	public boolean Reponse_ChunkedLength(int[] chunkedLength) throws Exception{
		int n=0, len, pos=0;
		byte[] buffer = new byte[4096];
		byte[] delimer = new byte[2];
		delimer[0] = 0x0d;
		delimer[1] = 0x0a;
		
		while(true){
			if (n >= buffer.length){
				return false;
			}
			len = m_socket.recv(buffer, n, 1);
			if (len <= 0){
				return false;
			}
			if (buffer[n] == delimer[pos]){
				pos++;
			}
			else{
				pos = 0;
			}
			
			n++;
			if (n > 2){
				if (pos == delimer.length){
					break;
				}
			}
		}
		
		String strbuffer = new String(buffer);
		StringTokenizer sstoken = new StringTokenizer(strbuffer, ";");
		
		String token = sstoken.nextToken();
		if(token == null){
			Log.i(LOGTAG, "Parse: token == null");
			return false;
		}
		
		Scanner sc=new Scanner(token);
		chunkedLength[0] = sc.nextInt(16);
		return true;
	}

	/**
	 * Because two bytes count as matched, a bare "\r\n" after the last chunk finishes at once;
	 * with trailer lines, a mismatch resets the match and a full CRLF CRLF is needed. Returns
	 * false on failure or after 4096 bytes.
	 */
	public boolean Response_ChunkedEnd() throws Exception{
		// the leading CRLF counts as already matched
		int n=2, len, pos=2;
		byte[] buffer = new byte[4096];
		byte[] delimer = new byte[4];
		delimer[0] = 0x0d;
		delimer[1] = 0x0a;
		delimer[2] = 0x0d;
		delimer[3] = 0x0a;
		
		buffer[0] = 0x0d;
		buffer[1] = 0x0a;
		
		while(true){
			if (n >= buffer.length){
				return false;
			}
			len = m_socket.recv(buffer, n, 1);
			if (len <= 0){
				return false;
			}
			
			if (buffer[n] == delimer[pos]){
				pos++;
			}
			else{
				pos = 0;
			}
			
			n++;
			if (pos == delimer.length){
				break;
			}
		}
		return true;
	}
	
	/**
	 * Only a negative len is refused; an empty msg is still handed to the socket.
	 */
	public boolean Send(int len, String msg) throws Exception{
		if (len < 0) {
			return false;
		}
		
		m_socket.send(msg);
		
		return true;
	}
	
	/**
	 * Reads one byte at a time so no body byte is consumed, with i counting how much of CRLF CRLF
	 * has matched. The position then equals the header length, 19 for "HTTP/1.1 200 OK\r\n\r\n".
	 * Returns false on a failed read or exception, and true also if m_run stops the loop.
	 */
	public boolean ReceiveHeader(){
		int position = 0, len;
		byte[] delimer = null;
		m_header.clear();
		m_header.rewind();
		
		try{
			//recv because len can't guarantee receive all bytes we want
			for(int i=0;((StreamThread) m_stream).m_run;){
				len = m_socket.recv(m_header.array(), position, 1); //recv one byte
				if(len <= 0){
					Log.i(LOGTAG, "socket recv len <=0");
					return false;
				}
				
				delimer = new byte[4];
				delimer[0] = 0x0d;
				delimer[1] = 0x0a;
				delimer[2] = 0x0d;
				delimer[3] = 0x0a;
				if (m_header.array()[position] == delimer[i]){
					i++;
				}
				else{
					i = 0;
				}
				position++;

				if (i == delimer.length){
					m_header.position(position);
					break;
				}
			}
		}
		catch (Exception e){
			return false;
		}
		
		return true;
	}
	
	/**
	 * Each out-parameter is written only when its header appears, so callers must preset defaults;
	 * a status line without a numeric second field returns false.
	 */
	private boolean Parse(int[] status, boolean[] keepAlive, int[] contentLength, 
			StringBuffer boundary, boolean[] chunked){
		String strHeader = new String(m_header.array(), 0, m_header.position());
		
		// CR and LF each act as a delimiter, so no empty tokens appear; i ends as the number of
		// header lines.
		StringTokenizer sstoken = new StringTokenizer(strHeader, "\r\n");
		String token = sstoken.nextToken();
		if(token == null){
			Log.i(LOGTAG, "Parse: token == null");
			return false;
		}
		
		String[] StringBufer = new String[100];
		int i=0;
		while(true){
			try{
				StringBufer[i] = token;
				token = sstoken.nextToken();
				i++;
			}
			catch (NoSuchElementException e){
				i++;
				if (i <= 0){
					e.printStackTrace();
					return false;
				}
				break;
			}
		}

		// The second field is the status: "HTTP/1.1 200 OK" gives 200.
		sstoken = new StringTokenizer(StringBufer[0], " ");
		try{
			if (sstoken.nextToken() != null){
				if((token = sstoken.nextToken()) != null){
					status[0] = Integer.parseInt(token);
				}
			}
		}
		catch (NoSuchElementException e){
			Log.i(LOGTAG, "Parse: NoSuchElementException");
			return false;
		}
		catch (Exception e){
			Log.i(LOGTAG, "Parse: UnknowException");
			return false;
		}
		for (int k=1; k<i; k++){
			sstoken = new StringTokenizer(StringBufer[k]);
			try{
				String name, value;

				// The name ends at the first ':' or space; the value is the rest of the line with
				// leading colons and spaces stripped.
				name = sstoken.nextToken(": ");
				value = sstoken.nextToken("\r\n").replaceFirst("^[: ]+", "");
				if (name == null || value == null){
					continue;
				}
				if (name.equalsIgnoreCase("Content-Length")){
					contentLength[0] = Integer.parseInt(value);
					continue;
				}
				if (name.equalsIgnoreCase("Connection")){
					keepAlive[0] = value.equalsIgnoreCase("Keep-Alive") ? true : false;
					continue;
				}
				if (name.equalsIgnoreCase("Content-Type")){
					String Boundary = "boundary=";
					int position;
					// Example: "multipart/x-mixed-replace; boundary=myb" replaces boundary's text
					// with "myb".
					if ((position = value.indexOf(Boundary)) > -1){
						boundary.delete(0, boundary.length());
						boundary.append(value.substring(position + Boundary.length()));
					}
					continue;
				}
				if (name.compareToIgnoreCase("Transfer-Encoding") == 0){
					chunked[0] = value.compareToIgnoreCase("chunked") == 0 ? true : false;
					continue;
				}
			}
			catch (NoSuchElementException e){
				// A line without a value is skipped here; a non-numeric Content-Length reaches the
				// next catch and returns false.
				e.printStackTrace();
			}
			catch (Exception e){
				Log.i(LOGTAG, "Parse: UnknowException");
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Search pattern in a memory
	 * @param dst	Search destination
	 * @param pattern 
	 * @return		-1 if not found
	 */
	public static int MemoryMemory(ByteBuffer dst, ByteBuffer pattern){
		int p;
		// Both buffers' positions, not limits, act as their lengths. Each byte equal to the
		// pattern's first is compared in full: dst "xxAB" with pattern "AB" returns 2, while an
		// empty pattern or a match running past dst's position gives -1.
		int len = pattern.position();
		int offset = 0;

		if (len < 1){
			return -1;
		}
		
		while (offset < dst.position()){
			p = Binary.memchr(dst.array(), offset, dst.position() - offset, pattern.array()[0]);
			if (p < 0){
				return -1;
			}
			else if (p + pattern.position() > dst.position()){
				return -1;
			}
			else{
				if (Binary.memcmp(dst.array(), p, 
						pattern.position(), pattern.array(),0, pattern.position()) == 0){
					return p;
				}
				offset = p + 1;
			}
		}
		return -1;
	}
}
