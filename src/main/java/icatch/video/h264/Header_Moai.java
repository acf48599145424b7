/*
 * Holds four int values (num, time, type, size) of a frame header, each decoded by the inherited
 * byte2SignedInt from a caller's byte array at a given offset; getters return 0 until the matching
 * setter runs, and SIZE is a public static 288.
 */
package icatch.video.h264;

public class Header_Moai extends BaseFrame {
	public static int SIZE = 288;
	
	private int m_size = 0;
	private int m_num = 0;
	private int m_time = 0;
	private int m_type = 0;
	
	Header_Moai(){
	}
	
	public void setNum(byte[] bytes, int off){
		m_num = byte2SignedInt(bytes, off);
	}
	
	public void setTime(byte[] bytes, int off){
		m_time = byte2SignedInt(bytes, off);
	}
	
	public void setType(byte[] bytes, int off){
		m_type = byte2SignedInt(bytes, off);
	}
	
	public void setSize(byte[] bytes, int off){
		m_size = byte2SignedInt(bytes, off);
	}
	
	public int num(){
		return m_num;
	}
	
	public int time(){
		return m_time;
	}
	
	public int type(){
		return m_type;
	}
	
	public int size(){
		return m_size;
	}
}
