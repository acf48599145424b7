/*
 * Holds the channel, width and height that the inherited byte2SignedInt reads from a header
 * buffer, at the given offset and at 4 and 8 bytes past it. The no-argument constructor leaves all
 * three at Java's default of 0.
 */
package icatch.video.h264;

public class FrameHeaderJPEG_Moai extends BaseFrame
{
	private int m_ch;
	private int m_width;
	private int m_height;
	
	FrameHeaderJPEG_Moai()
	{
	}
	
	FrameHeaderJPEG_Moai(byte[] src,int offset)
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
