/*
 * Checked exception for I/O timeouts; the no-argument form reports its class name as the message.
 */
package icatch.video.h264.exception;

public class IOTimeoutException extends BaseException {
	
	private static final long serialVersionUID = 2848210912586689988L;
	
	public IOTimeoutException(){
		super();
		m_msg = "IOTimeoutException";
	}
	
	public IOTimeoutException(String msg){
		super(msg);
	}
	
}
