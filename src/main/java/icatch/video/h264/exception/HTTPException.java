/*
 * Checked exception for HTTP failures; the no-argument form defaults its message to the class
 * name.
 */
package icatch.video.h264.exception;

public class HTTPException extends BaseException{

	private static final long serialVersionUID = 3002626275673553868L;

	public HTTPException(){
		super();
		m_msg = "HTTPException";
	}
	
	public HTTPException(String msg){
		super(msg);
	}
}
