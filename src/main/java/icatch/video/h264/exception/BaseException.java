/*
 * Base checked exception whose getMessage returns m_msg, which stays null unless a constructor or
 * subclass sets it.
 */
package icatch.video.h264.exception;

public class BaseException extends Exception {
	
	private static final long serialVersionUID = 3601875373924571195L;
	
	protected String m_msg = null;

	public BaseException() {
		
	}

	public BaseException(String msg) {
		m_msg = msg;
	}

	@Override
	public String getMessage() {
		return m_msg;
	}
	
}
