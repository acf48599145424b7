/*
 * Checked exception for an unrecognised stream type; the no-argument form reports its class name.
 */
package icatch.video.h264.exception;

public class UnknowStreamTypeException extends BaseException{

	private static final long serialVersionUID = 4533494198659310718L;
	
	public UnknowStreamTypeException() {
		super();
		m_msg = "UnknowStreamTypeException";
	}

	public UnknowStreamTypeException(String msg) {
		super(msg);
	}
	
}
