/*
 * Static helpers that post a what/arg1 Message to the main activity's handler, and decode a byte
 * array as UTF-8 text to search it or return it.
 */
package icatch.video.h264;

import android.os.Message;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

public class Utilty {

	public static void sendExceptionMsg(int what, int arg1, UIMainActivity main) {
		Message msg = new Message();
		msg.what = what;
		msg.arg1 = arg1;
		main.handler().sendMessage(msg);

	}	

	/**
	 * Returns a char index into the decoded text, not a byte offset, or -1 if the delimiter is
	 * absent.
	 */
	public static int findDelimiter(byte[] src, String delimiter) {
		
		StringBuffer strbuff=new StringBuffer();
		
		char csrc[] = new char[src.length];
		try {
			InputStreamReader ir = new InputStreamReader(new ByteArrayInputStream(src), "utf8");	
			int bytes=ir.read(csrc);
			strbuff.append(csrc,0,bytes);
		}
		catch(Exception e)
		{
			// On failure the text appended so far is still used.
			e.printStackTrace();
		}
		
		
		return strbuff.toString().indexOf(delimiter);
	
	}
	
	public static String byte2String(byte[] data) {
		
		StringBuffer strbuff=new StringBuffer();
		char cdata[] = new char[data.length];
		
		try {
			InputStreamReader ir = new InputStreamReader(new ByteArrayInputStream(data), "utf8");	
			int bytes=ir.read(cdata);
			strbuff.append(cdata,0,bytes);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		
		return new String(strbuff.toString()); 
		
	}

}
