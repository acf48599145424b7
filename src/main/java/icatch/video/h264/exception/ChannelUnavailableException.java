/*
 * Checked exception for an unavailable channel; the no-argument form uses its class name as the
 * message.
 */
package icatch.video.h264.exception;

public class ChannelUnavailableException extends BaseException {

	private static final long serialVersionUID = -1281190341287017682L;
	
	public ChannelUnavailableException() {
		super();
		m_msg = "ChannelUnavailableException";
	}
	
	public ChannelUnavailableException(String msg) {
		super(msg);
	}	
}
