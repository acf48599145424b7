/*
 * Checked BaseException subclass, not an HTTPException one; without a message it reports its class
 * name.
 */
package icatch.video.h264.exception;

public class HTTPUnauthorizedException extends BaseException {

	private static final long serialVersionUID = 508117300000995685L;
	
	public HTTPUnauthorizedException(){
		super();
		m_msg = "HTTPUnauthorizedException";
	}
	
	public HTTPUnauthorizedException(String msg){
		super(msg);
	}	
}
