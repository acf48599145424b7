/*
 * Checked exception for stream parse failures; without a message, the class name is reported.
 */
package icatch.video.h264.exception;

public class StreamParseException extends BaseException {

	private static final long serialVersionUID = -7570623273704372748L;

	public StreamParseException() {
		super();
		m_msg = "StreamParseException";
	}

	public StreamParseException(String msg) {
		super(msg);
	}	
}
