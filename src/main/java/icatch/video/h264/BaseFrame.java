/*
 * Static helpers that read four bytes as a little-endian 32-bit integer, either at the array start
 * or at an offset. They return -1 when fewer than four bytes are available.
 */
package icatch.video.h264;

import android.util.Log;

public class BaseFrame
{
	private static final String LOGTAG = "__BaseFrame__";
	
		public static long byte2UnsignedInt(byte[] src)
		{
			if(src.length<4){
				return -1L;
			}
			
			int mask = 0xFF;
			int value1 = (src[3] & mask) & 0xffffffff;
			int value2 = (src[2] & mask) & 0xffffffff;
			int value3 = (src[1] & mask) & 0xffffffff;
			int value4 = (src[0] & mask) & 0xffffffff;
			
			// Bytes {0x01,0x00,0x00,0x80} give 0x80000001 = 2147483649; the long mask keeps the
			// top bit from making the result negative.
			return ((value1<<24) | (value2<<16)| (value3<<8) | (value4)) & 0xffffffffL;
		}
		
		public static long byte2UnsignedInt(byte[] src, int offset)
		{
			// Needs offset+4 <= length; for an 8-byte array, offsets 0..4 are read and offset 5
			// returns -1.
			if((offset+4) > src.length){
				return -1L;
			}
			
			int mask = 0xFF;
			int value1 = (src[(offset+3)] & mask) & 0xffffffff;
			int value2 = (src[(offset+2)] & mask) & 0xffffffff;
			int value3 = (src[(offset+1)] & mask) & 0xffffffff;
			int value4 = (src[(offset+0)] & mask) & 0xffffffff;
			
			return ((value1<<24) | (value2<<16)| (value3<<8) | (value4)) & 0xffffffffL;
		}
				
		public static int byte2SignedInt(byte[] src)
		{
			if(src.length<4){
				return -1;
			}
			
			int mask = 0xFF;
			int value1 = (src[3] & mask) & 0xffffffff;
			int value2 = (src[2] & mask) & 0xffffffff;
			int value3 = (src[1] & mask) & 0xffffffff;
			int value4 = (src[0] & mask) & 0xffffffff;
			
			// The bits are the same as in the unsigned form but kept as an int, so bytes
			// {0xFF,0xFF,0xFF,0xFF} also give -1, the same value as the short-array result.
			return ((value1<<24) | (value2<<16)| (value3<<8) | (value4)) & 0xffffffff;
		}
		
		public static int byte2SignedInt(byte[] src, int offset)
		{
			if(offset+4 > src.length){
				// Only the offset variant logs the array length before returning -1.
				Log.i(LOGTAG, "src array length="+Integer.toString(src.length));
				return -1;
			}
			
			int mask = 0xFF;
			int value1 = (src[offset+3] & mask) & 0xffffffff;
			int value2 = (src[offset+2] & mask) & 0xffffffff;
			int value3 = (src[offset+1] & mask) & 0xffffffff;
			int value4 = (src[offset+0] & mask) & 0xffffffff;
			
			return ((value1<<24) | (value2<<16)| (value3<<8) | (value4)) & 0xffffffff;
		}
}
