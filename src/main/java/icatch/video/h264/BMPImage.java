/*
 * Builds an uncompressed 32-bit BMP image inside one heap ByteBuffer: a 14-byte file header, a
 * 40-byte info header, then the pixel bytes. The sized constructors and setSizeInfo write both
 * headers from the bi/bf fields. The no-arg constructor only reserves space and places the
 * position after the headers. pushByte and getByte(byte[]) restore the saved m_pos/m_limit before
 * each write, so every frame overwrites the same pixel area. Height is stored negated, which marks
 * top-down rows, and height() negates it back. Index, channel and decoded-flag fields only tag the
 * frame for callers.
 */
package icatch.video.h264;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class BMPImage
{
	private static final int  BITMAPFILEHEADER_SIZE = 14;
	private static final int  BITMAPINFOHEADER_SIZE	= 40;
	/**
	 * Pixels begin right after the 14 + 40 header bytes, so 54 serves both as bfOffBits and as the
	 * pixel write start.
	 */
	public static final int START_POSITION = 54;
	
	/**
	 * Capacity of the buffer from the no-arg constructor; a pixel put larger than the room left
	 * throws BufferOverflowException.
	 */
	public static int BUFFER_MAX_SIZE =  942134;
	
	private byte[]	bfType 			= {66 ,77};			//BMP file mark. char: 'B' 'M'
	private int	bfSize 			= 0;				// File size
	private int	bfReserved1 	= 0;				//Reserved
	private int	bfReserved2 	= 0;				
	private int	bfOffBits 		= START_POSITION;

	private int	biSize 			= BITMAPINFOHEADER_SIZE;
	private int	biWidth 		= 0;
	private int	biHeight 		= 0;
	private int	biPlanes 		= 1;
	private int	biBitCount 		= 32;
	private int	biCompression	= 0;
	// 0 = BI_RGB
	private int	biSizeImage 	= 0;		
	private int	biXPelsPerMeter = 0;
	private int	biYPelsPerMeter = 0;
	private int	biClrUsed 		= 0;
	private int	biClrImportant 	= 0;

	private ByteBuffer bmpBuffer = null;
	/**
	 * m_pos and m_limit are the position and limit restored before each pixel write.
	 */
	private int m_pos = 0;
	private int m_limit = 0;
	private int m_ch = 0;
	private int m_index = 0;
	private boolean m_decoded = false;

	public BMPImage()
	{
		// No header is written here; bytes 0..53 stay zero until setSizeInfo fills them.
		bmpBuffer = ByteBuffer.allocate(BUFFER_MAX_SIZE);
		((Buffer) bmpBuffer).position(START_POSITION);
		m_pos = START_POSITION;
		m_limit = bmpBuffer.limit();
	}
	
	public BMPImage(int width, int height)
	{
		// For 320x240 at 32 bits: 320*240*4 = 307200 pixel bytes, and bfSize = 307200 + 54 =
		// 307254, which exactly fits the buffer.
		biSizeImage = width * height * (biBitCount/8);
		bfSize = biSizeImage + BITMAPFILEHEADER_SIZE + BITMAPINFOHEADER_SIZE;
		
		bmpBuffer = ByteBuffer.allocate(bfSize);
		
		biWidth 	= width;
		biHeight 	= -height;

		writeBitmapFileHeader();
		writeBitmapInfoHeader();
		
		// After both headers the position is 54, the pixel start saved for later writes.
		m_pos = bmpBuffer.position();
		m_limit = bmpBuffer.limit();
	}
	
	public BMPImage(byte[] src, int width, int height)
	{		
		biWidth 	= width;
		biHeight 	= height;

		biSizeImage = biWidth * biHeight * (biBitCount/8);
		bfSize = biSizeImage + BITMAPFILEHEADER_SIZE + BITMAPINFOHEADER_SIZE;
		
		bmpBuffer = ByteBuffer.allocate(bfSize);
		
		// Sizes were computed from the positive height; only the stored header value is negated.
		biHeight 	= -height;

		writeBitmapFileHeader();
		writeBitmapInfoHeader();
		
		// This reads src starting at index 54, the buffer position, so src needs at least 54 +
		// biSizeImage bytes or put throws IndexOutOfBoundsException.
		bmpBuffer.put(src, bmpBuffer.position(), biSizeImage);
	}
	
	public int headerSize()
	{
		return BITMAPFILEHEADER_SIZE + BITMAPINFOHEADER_SIZE;
	}
	
	public void setSizeInfo(int width, int height)
	{
		biWidth 	= width;
		biHeight 	= height;

		biSizeImage = biWidth * biHeight * (biBitCount/8);
		bfSize = biSizeImage + BITMAPFILEHEADER_SIZE + BITMAPINFOHEADER_SIZE;
		
		((Buffer) bmpBuffer).clear();
		
		biHeight 	= -height;
		
		writeBitmapFileHeader();
		writeBitmapInfoHeader();
	}
	
	/**
	 * Restores the full limit and places the position at 54, without touching the saved
	 * m_pos/m_limit.
	 */
	public void resetPos()
	{
		((Buffer) bmpBuffer).clear();
		((Buffer) bmpBuffer).position(START_POSITION);
	}
	
	public void setWidth(int width)
	{
		biWidth = width;
	}
	
	public void setHeight(int height)
	{
		biHeight = -height;
	}
	
	public void setIndex(int index)
	{
		m_index = index;
	}
	
	public int index()
	{
		return m_index;
	}
	
	public void setDecodedDone(boolean done)
	{
		m_decoded = done;
	}
	
	public boolean decodedDone()
	{
		return m_decoded;
	}
	
	public int width()
	{
		return biWidth;
	}
	
	public int height()
	{
		return -biHeight;
	}
	
	public int size()
	{
		return bfSize;
	}
	
	public int channel()
	{
		return m_ch;
	}
	
	public void setChannel(int ch)
	{
		m_ch = ch;
	}
	
	public ByteBuffer bytebuffer()
	{
		return bmpBuffer;		
	}
	
	public byte[] getByte()
	{
		// allocate() gives a heap buffer, so array() returns the backing bytes, headers included.
		return bmpBuffer.array();
	}
	
	public int position()
	{
		return bmpBuffer.position();
	}
	
	public byte[] getByte(byte[] src)
	{
		((Buffer) bmpBuffer).position(m_pos);
		((Buffer) bmpBuffer).limit(m_limit);
		bmpBuffer.put(src);
		return bmpBuffer.array();
	}
	
	
	public void pushByte(byte[] src, int off, int len)
	{
		((Buffer) bmpBuffer).position(m_pos);
		((Buffer) bmpBuffer).limit(m_limit);
		bmpBuffer.put(src, off, len);
	}
	
	/**
	 * Low byte first: 0x1234 becomes {0x34, 0x12}.
	 */
	private byte[] intToWord(int parValue) 
	{
		byte retValue[] = {
	   		(byte)(parValue & 0x00FF),
	   		(byte)((parValue >> 8) & 0x00FF)
		};
		return retValue ;
	} 
			
	/**
	 * Little-endian four bytes: 54 becomes {54,0,0,0}, and a height of -240 (0xFFFFFF10) becomes
	 * {0x10,0xFF,0xFF,0xFF}.
	 */
	private byte[] intToDWord( int parValue) 
	{
		byte retValue[] = {
			(byte)(parValue & 0x00FF),
			(byte)((parValue >> 8) & 0x000000FF),
			(byte)((parValue >> 16) &0x000000FF),
			(byte)((parValue >> 24) &0x000000FF)
		};
		return retValue;
	}    
	
	/**
	 * Writes 2+4+2+2+4 = 14 bytes at the current position.
	 */
	private void writeBitmapFileHeader()
	{
		bmpBuffer.put(bfType);
		bmpBuffer.put(intToDWord(bfSize));
		bmpBuffer.put(intToWord(bfReserved1));
		bmpBuffer.put(intToWord(bfReserved2));
		bmpBuffer.put(intToDWord(bfOffBits));
	}

	/**
	 * Writes 3*4 + 2*2 + 6*4 = 40 bytes, ending at position 54 when it follows the file header.
	 */
	private void writeBitmapInfoHeader()
	{
		bmpBuffer.put(intToDWord(biSize));
		bmpBuffer.put(intToDWord(biWidth));
		bmpBuffer.put(intToDWord(biHeight));
		
		bmpBuffer.put(intToWord(biPlanes));
		bmpBuffer.put(intToWord(biBitCount));
		
		bmpBuffer.put(intToDWord(biCompression));
		bmpBuffer.put(intToDWord(biSizeImage));
		bmpBuffer.put(intToDWord(biXPelsPerMeter));
		bmpBuffer.put(intToDWord(biYPelsPerMeter));
		bmpBuffer.put(intToDWord(biClrUsed));
		bmpBuffer.put(intToDWord(biClrImportant));
	}
}
