package icatch.video.h264;

/**
 * Frame data sturct.
 *
 */
public class Frame
{
	private byte[] buff = new byte[4];
	/** header of frame */
	private byte[] m_header = new byte[64];
	private int m_headerPos;
	
	/** image data of frame */
	private byte[] m_img = new byte[30000];
	private int m_imgPos;
	private int m_width = 0;
	private int m_height = 0;
	
	private int m_size;
	private int m_ch;
	private int m_type;
	
	public static int HEADER_TYPE_NONE  = 0;
	public static int HEADER_TYPE_I    = 1;
	public static int HEADER_TYPE_P    = 2;
	public static int HDEADER_TYPE_AUDIO = 3;
	
	/** 
	 * get the width of frame. 
	 */
	public int width()
	{
	  return m_width;
	}
	
    /** 
     * get the height of frame. 
     */
	public int height()
	{
	  return m_height;
	}
	
	/** 
	 * set the width of frame. 
	 */
	public void setWidth(int value)
	{
	  // Width is the high 16 bits of value; 0x01400F0 gives width 0x14 = 20.
	  m_width = (value>>16)&0xFFFF;
	}
	
    /** 
     * set the height of frame. 
     */
	public void setHeight(int value)
	{
	  // Height is the low 16 bits; the same 0x01400F0 gives 0xF0 = 240.
	  m_height = 0xFFFF&value;	
	}
	
	/** 
     * get data from H264VideoStream
     * @param - src
     * @param - offset of src
     * @param - len
	 */
	
	public void setImage(byte[] src,int offset,int len)
	{
		// Input that would overrun m_img is dropped whole after a log line; m_imgPos is not moved.
		if(!fits(src, offset, m_img, m_imgPos, len))
		{
			System.out.print("image data out array bound(" + m_size + ")\n");
			return;
		}
		System.arraycopy(src, offset, m_img, m_imgPos, len);
		m_imgPos+= len;
	}
	
	/** 
     * get data from H264VideoStream
     * @param - src
     * @param - srcPos - position of src
     * @param - offset (not used)
     * @param - len
	 */
	public void setImage2(byte[] src,int srcPos,int offset,int len)
	{
		
		if(!fits(src, srcPos, m_img, 0, len))
		{
			System.out.print("image data out array bound\n");
			return;
		}
		
		// Always writes at index 0 and ignores m_imgPos; offset is not used.
		System.arraycopy(src, srcPos, m_img, 0, len);
	}
	
	public void setImage3(byte[] src,int offset,int len)
	{
		if(!fits(src, 0, m_img, 0, len))
		{
			System.out.print("image data out array bound\n");
			return;
		}
		
		// Copies from src index 0; offset is ignored.
		System.arraycopy(src, 0, m_img, 0, len);
	}
	
	/**
	 * get current pos of image data
	 * 
	 * @return current pos of image data
	 */
	public int imagePos()
	{
		return m_imgPos;
	}
	
	/**
	 * reset Image pos
	 */
	public void resetImagePos()
	{
		m_imgPos = 0;
	}
	
	/**
	 * set image pos
	 * 
	 * @param pos
	 */
	public void setImagePos(int pos)
	{
		m_imgPos = pos;
	}
	
	/**
	 * get image data of frame
	 * 
	 * @return image data
	 */
	public byte[]  image()
	{
		return m_img;
	}
	
	/**
	 * get header from H264VideoStream
	 * 
	 * @param src
	 * @param offset  offset of src
	 * @param len
	 */
	public void setHeader(byte[] src,int offset,int len)
	{
		if(!fits(src, offset, m_header, 0, len))
		{
		    System.out.print("Frame data out arry bound\n");
		    return;
		}
		System.arraycopy(src, offset, m_header, 0, len);
		
		// Type, size and channel are read from bytes 36, 16 and 40, so len must cover at least 44
		// bytes or stale bytes are used.
		setType();
		setSize();
		setCH();
	}
	
	
	/**
	 * get header from H264VideoStream
	 * 
	 * @param src
	 * @param offset offset of src
	 * @param len
	 */
	public void setHeader2(byte[] src,int offset,int len)
	{
		if(!fits(src, offset, m_header, m_headerPos, len))
		{
		    System.out.print("Frame data out arry bound\n");
		    return;
		}
		System.arraycopy(src, offset, m_header, m_headerPos, len);
		// Appends at m_headerPos and does not parse fields; call setHeader or the setters after
		// it.
		m_headerPos+= len;
	}
	
	/**
	 * get the pos of header
	 * 
	 * @return header pos
	 */
	public int headerPos()
	{
		return m_headerPos;
	}
	
	/**
	 * get header of frame
	 * 
	 * @return header
	 */
	public byte[]   header()
	{
		return m_header;
	}
	
	public void setHeaderPos(int pos)
	{
		m_headerPos = pos;
	}
	
	public void resetHeaderPos()
	{
		m_headerPos = 0;
	}
	
	public long magic()
	{
		resetBuff();
		System.arraycopy(m_header, 0, buff, 0, 4);
	    return byte2UnsignedInt(buff);
	}
	
	public void setSize(int size)
	{
		m_size = size; 
	}
	
	public void setSize()
	{
		resetBuff();
		System.arraycopy(m_header, 16, buff, 0, 4);
	    m_size = byte2SignedInt(buff);
	}
	
	public void setType(int type)
	{
		m_type = type;
	}
	
	public void setType()
	{
		resetBuff();
		System.arraycopy(m_header, 36, buff, 0, 4);
		m_type = byte2SignedInt(buff);
	}
	
	public void setCH(int ch)
	{
		m_ch = ch;
	}
	
	public void setCH()
	{
		resetBuff();
		System.arraycopy(m_header, 40, buff, 0, 4);
	    m_ch = byte2SignedInt(buff);
	}
	
	public int size()
	{
		return m_size;
	}
	
	public int ch()
	{
		return m_ch;
	}
	
	public int type()
	{
		return m_type;
	}	
	
	/**
	 * Widening to long keeps pos + len from overflowing past Integer.MAX_VALUE.
	 */
	private static boolean fits(byte[] src, int srcPos, byte[] dest, int destPos, int len)
	{
		return src != null && len >= 0 && srcPos >= 0 && destPos >= 0
			&& (long)srcPos + len <= src.length
			&& (long)destPos + len <= dest.length;
	}
	
	private void resetBuff()
	{
		buff[0] = 0;
		buff[1] = 0;
		buff[2] = 0;
		buff[3] = 0;
	}
	
	public long byte2UnsignedInt(byte[] data)
	{ 
	    // Little-endian: bytes {1,0,0,0} give 1.
	    int firstByte = (0x000000FF & ((int)data[3]));
	    int secondByte = (0x000000FF & ((int)data[2]));
	    int thirdByte = (0x000000FF & ((int)data[1]));
	    int fourthByte = (0x000000FF & ((int)data[0]));
	    // The mask keeps values such as 0xFFFFFFFF positive, 4294967295 instead of -1.
	    long r = (((int)firstByte << 24 | (int)secondByte << 16 | (int)thirdByte << 8 | (int)fourthByte)) & 0xFFFFFFFFL;
	    return r;
	}
	
	public int byte2SignedInt(byte[] data)
	{
	    int firstByte = (0x000000FF & ((int)data[3]));
	    int secondByte = (0x000000FF & ((int)data[2]));
	    int thirdByte = (0x000000FF & ((int)data[1]));
	    int fourthByte = (0x000000FF & ((int)data[0]));
	   
	    int r = (((int)firstByte << 24 | (int)secondByte << 16 | (int)thirdByte << 8 | (int)fourthByte)) & 0xFFFFFFFF;
	    return r;
	}
	
	public char[] byte2Char(byte[] data)
	{
		String str = new String(data);
		return str.toCharArray();
	}
	
	public void printInfo()
	{
		System.out.print("size=" + m_size + ", ");
		System.out.print("ch=" + m_ch + ", ");
		System.out.print("type=" + m_type+ "\n");
	}
}
