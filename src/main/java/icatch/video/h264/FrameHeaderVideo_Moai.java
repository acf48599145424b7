/*
 * Holds the channel, width and height that the inherited byte2SignedInt reads from a header
 * buffer, at the given offset and at 4 and 8 bytes past it, the same layout FrameHeaderJPEG_Moai
 * reads. The no-argument constructor sets all three to zero.
 */
package icatch.video.h264;

public class FrameHeaderVideo_Moai extends BaseFrame
{
	private int m_ch;
	private int m_width;
	private int m_height;
	
	FrameHeaderVideo_Moai()
	{
		m_ch = 0;
		m_width = 0;
		m_height = 0;
	}
	
	FrameHeaderVideo_Moai(byte[] src,int offset)
	{
		setChannel(src, offset);
		setWidth(src,offset+4);
		setHeight(src,offset+8);
	}
	
	public void setChannel(byte[] src,int offset)
	{
		m_ch = byte2SignedInt(src,offset);
	}
	
	public void setWidth(byte[] src,int offset)
	{
		m_width = byte2SignedInt(src,offset);
	}
	
	public void setHeight(byte[] src,int offset)
	{
		m_height = byte2SignedInt(src,offset);
	}
	
	public int channel()
	{
		return m_ch;
	}
	
	public int width()
	{
		return m_width;
	}
	
	public int height()
	{
		return m_height;
	}
	
}
