/*
 * Reads a 44-byte frame header out of a byte array, starting at offset head. It reads three int
 * fields with byte2SignedInt: type at offset 0, actual size at offset 36 and size at offset 40.
 * Types 0 and 1 then parse a video sub-header from offset 4, and type 3 parses a JPEG sub-header
 * from the same offset. Type 2 and any other type leave Member() returning null, and types other
 * than 0 to 3 are also logged.
 */
package icatch.video.h264;

import android.util.Log;

public class FrameHeader_Moai extends BaseFrame {
    public static int         SIZE = 44;
    private int               m_type;
    private int               m_actualSize;
    private int               m_size;
    private BaseFrame         m_member;
    private static final      String LOGTAG = "__FrameHeader_Moai__";

    FrameHeader_Moai(){
        m_member = null;
    }

    FrameHeader_Moai(byte[] b, int head){

        setType(   b, head + 0);
        setActualSize(b, head + 36);
        setSize(     b, head + 40);

        // m_type must already be set here, because the choice of sub-header class depends on it
        // alone.
        if ((m_type != 0) && (m_type != 1)){
            if (m_type == 2){
            }
            else if (m_type == 3){
                m_member = new FrameHeaderJPEG_Moai(b, head + 4);
            }
            else{
                Log.i(LOGTAG, "Unknow header type=" + Integer.toString(m_type));
            }
        }
        else {
            m_member = new FrameHeaderVideo_Moai(b, head + 4);
        }
    }

    public BaseFrame Member(){
        return m_member;
    }

    public void setType(byte[] b, int head){
        m_type = byte2SignedInt(b, head);
    }
    public void setActualSize(byte[] b, int head){
        m_actualSize = byte2SignedInt(b, head);
    }
    public void setSize(byte[] b, int head){
        m_size = byte2SignedInt(b, head);
    }

    public int type(){
        return m_type;
    }
    public int actualSize(){
        return m_actualSize;
    }
    public int size(){
        return m_size;
    }
}
