/*
 * Holds the channel and type values that the inherited byte2SignedInt reads from a header buffer:
 * the channel at the given offset and the type 12 bytes after it.
 */
package icatch.video.h264;

public class FrameAudioHeader_Moai extends BaseFrame
{
	private int m_ch;
	private int m_type;
	
	FrameAudioHeader_Moai()
	{
		m_ch = 0;
		m_type = 0;
	}
	
	FrameAudioHeader_Moai(byte[] src,int offset)
	{
		setChannel(src, offset);
		setType(src,offset+12);
	}
	
	public void setChannel(byte[] src,int offset)
	{
		m_ch = byte2SignedInt(src,offset);
	}
	
	public void setType(byte[] src,int offset)
	{
		m_type = byte2SignedInt(src,offset);
	}
	
	public int channel() 
	{
		return m_ch;
	}
	
	public int type()
	{
		return m_type;
	}
	
}
