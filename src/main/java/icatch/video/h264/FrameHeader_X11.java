/*
 * Reads three int fields of a 64-byte frame header with byte2SignedInt, at fixed offsets from
 * head: size at 16, type at 36 and channel at 40. The no-argument constructor reads nothing and
 * leaves all three at zero.
 */
package icatch.video.h264;

public class FrameHeader_X11 extends BaseFrame {
    public static int         SIZE = 64;
    private int               m_size;
    private int               m_type;
    private int               m_ch;
    private static final      String LOGTAG = "__FrameHeader_X11__";

    FrameHeader_X11(){
    }
    FrameHeader_X11(byte[] b, int head){
        setSize(     b, head + 16);
        setType(     b, head + 36);
        setChannel(  b, head + 40);
    }

    public void setType(byte[] b, int head){
        m_type = byte2SignedInt(b, head);
    }
    public void setSize(byte[] b, int head){
        m_size = byte2SignedInt(b, head);
    }
    public void setChannel(byte[] b, int head){
        m_ch = byte2SignedInt(b, head);
    }

    public int type(){
        return m_type;
    }
    public int size(){
        return m_size;
    }
    public int channel(){
        return m_ch;
    }
}
