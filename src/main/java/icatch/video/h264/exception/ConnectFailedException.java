/*
 * Checked exception for a failed connection; without a message, the class name becomes the
 * message.
 */
package icatch.video.h264.exception;

public class ConnectFailedException extends BaseException {
	
	private static final long serialVersionUID = -8052071371021899184L;

	public ConnectFailedException() {
		super();
		m_msg = "ConnectFailedException";
	}

	public ConnectFailedException(String msg) {
		super(msg);
	}	
}
