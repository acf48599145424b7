/*
 * Builds a Message from a what code and up to two int arguments and posts it to the given Handler.
 * The two-argument overload is an instance method, unlike the static overloads.
 */
package icatch.video.h264;

import android.os.Handler;
import android.os.Message;

public class MessageFactory
{
	
	public void sendMessage(Handler hander,int what,int arg1,int arg2){
		Message message = new Message();
		message.what = what;
		message.arg1 = arg1;
		message.arg2 = arg2;
		hander.sendMessage(message);
	}
	
	public static void sendMessage(Handler hander,int what,int arg1){
		Message message = new Message();
		message.what = what;
		message.arg1 = arg1;
		hander.sendMessage(message);
	}
	
	public static void sendMessage(Handler hander,int what){
		// Both arguments of the resulting message stay zero.
		hander.sendEmptyMessage(what);
	}
	
}
