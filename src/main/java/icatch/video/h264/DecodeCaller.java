package icatch.video.h264;

/**
 * Base class for decode callbacks.
 * 
 * @see H264Decoder
 */
abstract class DecodeCaller
{
	/**
	 * Subclasses read decoder, frame and bitmap in onDecode, so all three must be set first.
	 */
	protected H264Decoder m_decoder;
	protected Frame m_frame;
	protected BMPImage m_bmp;
	protected int m_decodeCount = 0;
	
	protected int m_decodeIndex = 0;
	
	/** increase 1 when decoded a frame */
	public void decodedCountAddOne()
	{
		m_decodeCount++;
	}

	/** get decoded count */
	public int decodedCount()
	{
		return m_decodeCount;
	}

	/**
	 * set decode index of DecodeCaller.
	 * 
	 * @param index
	 *            of image
	 */
	public void setDecodeIndex(int index)
	{
		m_decodeIndex = index;
	}

	/** get decode index of DecodeCaller. */
	public int decodeIndex()
	{
		return m_decodeIndex;
	}
	
	/** Constructor */
	DecodeCaller(){}
	
	/**
	 * Constructor
	 * 
	 * @param decoder
	 *            H264Decoder
	 */
	DecodeCaller(H264Decoder decoder)
	{
		m_decoder = decoder;
	}
	
	void setH264Decoder(H264Decoder decoder)
	{
		m_decoder = decoder;
	}
	
	void setFrame(Frame frame)
	{
		m_frame = frame;
	}
	
	void setBitMap(BMPImage bmp)
	{
		m_bmp = bmp;
	}
	
	H264Decoder getDecoder()
	{
		return m_decoder;
	}
	
	Frame getFrame()
	{
		return m_frame;
	}
	
	BMPImage getBitMap()
	{
		return m_bmp;
	}
	
	/** abstract method for Override */
	abstract void onDecode();
}
