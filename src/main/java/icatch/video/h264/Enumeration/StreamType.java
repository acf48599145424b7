/*
 * Names the two stream formats, JPEG and H264, with no attached codes.
 */
package icatch.video.h264.Enumeration;

public enum StreamType {
	
	JPEG, 
	H264
}
