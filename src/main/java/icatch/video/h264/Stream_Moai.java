/*
 * Receives a live camera stream over HTTP on a background thread and hands each frame to the
 * client's rotating image slots for display. The thread picks H.264 or JPEG mode from the client's
 * type, opens a socket, sends an authenticated GET or DVRGET request, and reads a multipart
 * response into a 1 MiB cache. Each part is split into frames: H.264 frames are decoded into a
 * slot, while JPEG frames are copied into one. After each part, the cache is compacted, the next
 * part is read, and the robot is acked periodically. m_run controls every receive loop, and each
 * failure is reported to the main activity as message 12289 with a string resource.
 */
package icatch.video.h264;

import android.util.Log;

import icatch.video.h264.Enumeration.RequestMethod;
import icatch.video.h264.Enumeration.StreamType;
import icatch.video.h264.exception.ConnectFailedException;
import icatch.video.h264.exception.HTTPException;
import icatch.video.h264.exception.HTTPUnauthorizedException;
import icatch.video.h264.exception.StreamParseException;
import icatch.video.h264.exception.UnknowStreamTypeException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class Stream_Moai extends StreamThread {
    private static final String LOGTAG = "__Stream_Moai__";

    /**
     * Interval in milliseconds between robot acks; 60*1000 is one minute.
     */
    private long ACK_PERIOD = 60*1000;

    /**
     * Only builds the thread through newThread(); starting it is left to the caller.
     */
    Stream_Moai(Client client) {
        super(client);
        newThread();
    }

    @Override
    public void newThread() {
        // The body runs one receive mode until it returns or throws. Each exception type becomes a
        // different string resource in message 12289.
        m_thread = new Thread() {
            @Override
            public void run() {
                try {

                    m_run = true;

                    // Type 0 is handled like the JPEG button type, so a client with no type set
                    // streams JPEG.
                    if (m_client.type() == R.string.button_type_h264) {
                        startReceiveStream();
                    }
                    else if (m_client.type() == R.string.button_type_jpge ||
                             m_client.type() == 0) {
                        startReceiveJPEG();
                    }
                    else {
                        throw new UnknowStreamTypeException();
                    }

                } catch (UnknownHostException e) {
                    m_client.
                    getMainActivity().
                    sendMessage(12289,
                            R.string.exception_unknown_host);
                }
                catch (ConnectException e) {
                    m_client.
                    getMainActivity().
                    sendMessage(12289,
                            R.string.exception_connection_refused);
                }
                catch (SocketTimeoutException e) {
                    // Timeouts and I/O errors are reported only while m_run is still true, so
                    // errors caused after the loop was told to stop stay silent.
                    if(m_run)
                    m_client.
                    getMainActivity().
                    sendMessage(12289,
                            R.string.exception_socket_timeout);
                }
                catch (IOException e) {
                    if(m_run)
                    m_client.
                    getMainActivity().
                    sendMessage(12289,
                            R.string.exception_io);
                }
                catch (ConnectFailedException e) {
                    m_client.
                    getMainActivity().
                    sendMessage(12289,
                            R.string.exception_connect_failed);
                }
                catch (HTTPUnauthorizedException e) {
                    Log.i(LOGTAG, "HTTPUnauthorizedException"+e.getMessage());
                    m_client.
                    getMainActivity().
                    sendMessage(12289,
                            R.string.exception_http_401_unauthorized);
                }
                catch (UnknowStreamTypeException e) {
                    Log.i(LOGTAG, "UnknowStreamTypeException: "+e.getMessage());
                    // The extra argument 1 is passed for the stream, HTTP and parse failures and
                    // the catch-all, but not for the connection-level errors above.
                    m_client.
                    getMainActivity().
                    sendMessage(12289,
                            R.string.exception_receive_stream, 1);
                }
                catch (HTTPException e) {
                    Log.i(LOGTAG, "HTTPException: "+e.getMessage());
                    m_client.
                    getMainActivity().
                    sendMessage(12289,
                            R.string.exception_receive_stream, 1);
                }
                catch (StreamParseException e) {
                    Log.i(LOGTAG, "StreamParseException: "+e.getMessage());
                    m_client.
                    getMainActivity().
                    sendMessage(12289,
                            R.string.exception_receive_stream, 1);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    Log.i(LOGTAG, "Exception: Unknown Exception");
                    m_client.
                    getMainActivity().
                    sendMessage(12289,
                            R.string.exception, 1);
                }
            }
        };
    }


    /**
     * Builds the H.264 request path. iCH and pCH are used as given for the iframe and pframe
     * fields, and complete becomes 1 or 0; with mask 4 and complete false the query ends
     * "iframe=4&pframe=4&complete=0".
     */
    public String getURL(int iCH, int pCH, boolean complete) {
        String s = complete ? Integer.toString(1) : Integer.toString(0);
        return new String("/cgi-bin/net_video.cgi?hq=0&iframe="+Integer.toString(iCH)
                + "&pframe="+Integer.toString(pCH)
                + "&complete="+s);
    }

    /**
     * The push argument is not read; the path always carries push=1 with the given channel value.
     */
    public String getURL(int push, int ch) {
        return new String("/cgi-bin/net_jpeg.cgi?push=1&ch="+Integer.toString(ch));
    }

    /**
     * Returns a path with only the iframe field for H264, an empty string for JPEG and null for
     * any other type.
     */
    public String getURL(StreamType type, int ch) {
        if (type == StreamType.H264) {
            return new String("/cgi-bin/net_video.cgi?hq=0&iframe="+Integer.toString(ch));
        }
        else if (type == StreamType.JPEG) {
            return new String("");
        }
        else {
            return null;
        }
    }

    /**
     * Parses one multipart part of H.264 data. It skips the part headers up to the first CRLFCRLF,
     * reads a Header_Moai with the frame count, then walks that many frame headers, each followed
     * by its payload. It returns false on any size check that would read past len, on an unknown
     * frame type, or on a decode exception, and the caller turns false into a parse error while
     * m_run is set.
     */
    private boolean SplitH264(int len, ByteBuffer cache) {
        {
            int i,m = 0;
            int start = 0;
            // Counts consecutive delimiter bytes; a mismatch resets the count. If the delimiter
            // never appears, start stays 0 and parsing begins at the part's first byte.
            for(i=0; i<len; ++i) {
                final byte delimiter[] = new byte[] {0x0D, 0x0A, 0x0D, 0x0A};
                if(cache.array()[i] == delimiter[m]) {
                    ++m;
                }
                else
                {
                    m = 0;
                }
                if(m == delimiter.length) {
                    start = i+1;
                    break;
                }
            }
            i = start;
            if (Header_Moai.SIZE > len - i) {
                Log.i(LOGTAG, "Split(): Wrong header size: pos=" + Integer.toString(i)
                        + ", buffer len=" + Integer.toString(len));
                return false;
            }
            // header fields: frame count at +28, size at +24, type at +8
            Header_Moai moaih = new Header_Moai();
            moaih.setNum(cache.array(), i + 28);
            moaih.setSize(cache.array(), i + 24);
            moaih.setType(cache.array(), i + 8);
            // i now points at the first frame header; every later step advances i and checks the
            // remaining len - i before reading.
            i += Header_Moai.SIZE;

            for(m = 0; m < moaih.num(); ++m) {
                if (FrameHeader_Moai.SIZE > len - i) {
                    Log.i(LOGTAG, "Split(): Wrong frame header: pos=" + Integer.toString(i)
                            + ", buffer len=" + Integer.toString(len));
                    return false;
                }
                FrameHeader_Moai fhead = new FrameHeader_Moai(cache.array(), i);
                i+=FrameHeader_Moai.SIZE;

                // Type 2 frames are skipped; only the payload-size step after the switch moves
                // past them.
                switch (fhead.type()) {
                    case 2:
                        break;
                    case 0:
                    case 1: {
                        try {
                            FrameHeaderVideo_Moai videoh = (FrameHeaderVideo_Moai) fhead.Member();
                            // The first type 0 frame on the client's channel opens the gate;
                            // frames of type 0 or 1 before it, or on other channels, are not
                            // decoded.
                            if (!m_first_I_coming && fhead.type() == 0
                                    && videoh.channel() == m_client.ch()) {
                                m_first_I_coming = true;
                                m_client.getMainActivity().sendMessage(12292);
                            }
                            if(videoh.channel() == m_client.ch() && m_first_I_coming) {

                                if (fhead.actualSize() < 0 || fhead.actualSize() > len - i) {
                                    Log.i(LOGTAG, "Split(): Wrong frame size: pos=" + Integer.toString(i)
                                            + ", buffer len=" + Integer.toString(len));
                                    return false;
                                }
                                // Frames rotate through FRAME_BUFFER_LENGH slots; for example,
                                // with a length of 4, the tenth frame (count 9) goes to slot 1.
                                // The slot's lock is held across decoding and the count increment.
                                int pos = m_videoFrameCount % Client.FRAME_BUFFER_LENGH;
                                synchronized (m_client.bmp(pos)) {
                                    decodeVideoFrame(videoh.channel(), cache, i, fhead.actualSize(), m_client.bmp(pos));
                                    m_videoFrameCount++;
                                }
                                // This break leaves the switch, not the frame loop, so later
                                // frames in the part are still decoded but no render is requested.
                                if (m_client.getMainActivity().panel().SURFACE_DESTROYED) {
                                    break;
                                }
                                /*通知开始渲染*/
                                m_client.getMainActivity().panel().requestFrameRender();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if(m_client==null) {
                                m_run = false;
                            }
                            return false;
                        }
                        break;
                    }
                    default:
                        Log.i(LOGTAG, "Unknow stream type="+Integer.toString(fhead.type()));
                        return false;
                }

                // The offset advances by size(), not actualSize(); the decoded region and the
                // skipped region are checked separately against len.
                if (fhead.size() < 0 || fhead.size() > len - i) {
                    Log.i(LOGTAG, "Split(): Wrong stream size: pos=" + Integer.toString(i)
                            + ", buffer len=" + Integer.toString(len));
                    return false;
                }
                i+=fhead.size();
            }
        }
        return true;
    }

    /**
     * Opens the H.264 stream for the client's channel, using the bit mask 1<<ch for both iframe
     * and pframe (channel 3 gives 8). It marks the client as H.264 type before sending the
     * request.
     */
    public void receiveStream()
            throws Exception {

        boolean complete = false;
        String url = getURL(1<<m_client.ch(), 1<<m_client.ch(), complete);

        m_client.setType(R.string.button_type_h264);
        Log.i(LOGTAG, "url="+url);

        HTTP http = new HTTP(m_socket, this);

        // Unknown falls back to plain GET. For any other method value no Request_Begin is called
        // before the authentication and send.
        if (RequestMethod.Normal.toInt() == m_client.robot().getRequestMethod()) {
            /**
             * Normal http GET
             */
            http.Request_Begin("GET", url);
        } else if (RequestMethod.Tricky.toInt() == m_client.robot().getRequestMethod()) {
            /**
             * Tricky GET
             */
            http.Request_Begin("DVRGET", url);
        } else if (RequestMethod.Unknown.toInt() == m_client.robot().getRequestMethod()) {
            http.Request_Begin("GET", url);
        }

        http.Request_Authentication(m_client.user(), m_client.password());
        if (!http.Request()) {
            throw new HTTPException("failed to send request");
        }
        if (!http.Response_ReceiveHeader()) {
            throw new HTTPException("failed to send request");
        }
        // One-element arrays act as out-parameters that Response_ParseHeader fills; bundary
        // receives the multipart boundary used to find part ends.
        int [] code = new int[1];
        boolean bKeepAlive[] = new boolean[1];
        int [] contentLen = new int[1];
        StringBuffer bundary = new StringBuffer();
        boolean [] chunked = new boolean[1];
        code[0] = 0;
        bKeepAlive[0] = false;
        contentLen[0] = 0;
        chunked[0] = false;
        if (!http.Response_ParseHeader(code, bKeepAlive,
                contentLen, bundary, chunked) || code[0] != 200) {
            throw new HTTPException("failed to receive response");
        }
        ByteBuffer cache = ByteBuffer.allocate(1048576);
        final int [] tail = new int[1];
        final int [] uri = new int[1];
        int cacheTail = 0;
        // The first call starts with an empty cache (false, cacheTail 0). It fills tail with the
        // end of the buffered data and uri with the end of the first part.
        if (!http.Response_Multipart(
                false,
                bundary.toString(),
                cache.capacity(),
                cacheTail,
                cache,
                tail,
                uri)) {
            throw new HTTPException("failed to receive response");
        }
        final long [] ack = new long[1];
        ack[0] = System.currentTimeMillis();
        while (m_run) {
            // Writes a zero at the part end before splitting, so that byte is no longer the first
            // byte of the following boundary.
            cache.array()[uri[0]] = 0;
            if (SplitH264(uri[0], cache)) {
                // Moves past the boundary and four more bytes, then slides the unread bytes to the
                // start of the cache. For example, uri 5000, a boundary of 20 characters and tail
                // 7000 give uri 5024, and 1976 bytes are moved to index 0, making cacheTail 1976.
                uri[0] +=bundary.length()+4;
                cache.rewind();
                cache.put(cache.array(), uri[0], tail[0]-uri[0]);
                cacheTail = tail[0]-uri[0];
                tail[0] = 0;
                uri[0] = 0;
                // Passing true continues from the cacheTail bytes kept at the front instead of
                // starting fresh.
                if (!http.Response_Multipart(
                        true,
                        bundary.toString(),
                        cache.capacity(),
                        cacheTail,
                        cache,
                        tail,
                        uri)) {
                    throw new HTTPException("failed to receive response");
                }
                if(m_run)
                {
                    testAck(ack, ACK_PERIOD);
                }
            }
            else {
                if(m_run) {
                    throw new StreamParseException("Split error");
                }
                else {
                    break;
                }
            }
        }
    }

    private void startReceiveStream()
            throws Exception {

        // 12290 is the only accepted return from connect. Any other value is passed to getString
        // as a resource id and becomes the exception message.
        m_socket = new ClientSocket();
        int ret = m_socket.connect(m_client.ip(), m_client.port());
        if (ret != 12290) {
            throw new ConnectFailedException(m_client.getMainActivity().getString(ret));
        }
        receiveStream();
    }

    /**
     * Parses one JPEG part. Image data runs from just after the part headers to just past the
     * first FF D9 marker found in the cache, and a Moai frame header read right after the marker
     * supplies the channel. The bytes are copied into the current slot, and true is returned even
     * when the surface is destroyed, in which case only the render request is skipped.
     */
    private boolean SplitJPEG(int len, ByteBuffer cache) {
        int i;
        int m = 0;
        int start = 0;
        for(i=0; i<len; ++i) {
            final byte delimiter[] = new byte[] {0x0D, 0x0A, 0x0D, 0x0A};
            if(cache.array()[i] == delimiter[m]) {
                ++m;
            }
            else
            {
                m = 0;
            }
            if(m == delimiter.length) {
                start = i+1;
                break;
            }
        }

        /**
         * find JPEG EOI
         */
        ByteBuffer EOI = ByteBuffer.allocate(2);
        EOI.put((byte)0xFF);
        EOI.put((byte)0xD9);
        int last = HTTP.MemoryMemory(cache, EOI);
        // A result of zero or less counts as not found. Otherwise last is moved 2 bytes on, so the
        // marker itself is included in the copied image.
        if(0 >= last) {
            Log.i(LOGTAG, "SplitJPEG: not found JPEG EOI");
            return false;
        } else {
            last += 2;
        }

        FrameHeader_Moai fhead = new FrameHeader_Moai(cache.array(), last);
        FrameHeaderJPEG_Moai jpegh = (FrameHeaderJPEG_Moai) fhead.Member();
        if(jpegh == null) {
            return false;
        }
        {

            int pos = m_videoFrameCount % Client.FRAME_BUFFER_LENGH;
            try {
                BMPImage bmp = m_client.bmp(pos);
                synchronized (bmp) {
                    // The slot is rewound and refilled under its lock. The copied length must fit
                    // the space left after the reset position: start 120 and last 30120 need 30000
                    // free bytes.
                    bmp.resetPos();
                    bmp.setChannel(jpegh.channel());
                    ByteBuffer bb = bmp.bytebuffer();
                    {
                        final int s1 = bb.position();
                        final int s2 = bb.capacity() - s1;//剩余空间
                        final int s3 = last - start;//当前帧
                        if (!(s3 <= s2)) {
                            Log.i(LOGTAG, "Split: out-of-bounds");
                            return false;
                        }
                        bb.put(cache.array(), start, s3);
                        m_videoFrameCount++;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if(m_client==null) {
                    m_run = false;
                }
                return false;
            }

            // For JPEG the first frame of any channel clears the gate and sends 12292, unlike
            // H.264, which waits for a type 0 frame on the client's channel.
            if (!m_first_I_coming) {
                m_first_I_coming = true;
                m_client.getMainActivity().sendMessage(12292);
            }
            if(m_client.getMainActivity().panel().SURFACE_DESTROYED) {
                return true;
            }
            /*通知开始渲染*/
            m_client.getMainActivity().panel().requestFrameRender();
        }

        return true;
    }

    public void receiveJPEG()
            throws Exception {

        int ch;
        // Mode 0 asks for the single channel bit. Otherwise it asks for a group of four bits
        // chosen by channelTurn: turn 2 gives 15<<4 = 240, which is bits 4 to 7.
        if (m_client.channelMode()==0) {
            ch = 1 << m_client.ch();
        }
        else {
            ch = (15 << ((m_client.channelTurn()-1)*4));
        }

        String url = getURL(1, ch);

        HTTP http = new HTTP(m_socket, this);

        int method = m_client.robot().getRequestMethod();
        if (method == RequestMethod.Normal.toInt()) {
            /**
             * Normal http GET
             */
            http.Request_Begin("GET", url);
        } else if (method == RequestMethod.Tricky.toInt()) {
            /**
             * Tricky GET
             */
            http.Request_Begin("DVRGET", url);
        } else {
            Log.i(LOGTAG, "....=_=");
            http.Request_Begin("GET", url);
        }

        http.Request_Authentication(m_client.user(), m_client.password());
        if (!http.Request()) {
            throw new HTTPException("failed to send request");
        }
        if (!http.Response_ReceiveHeader()) {
            throw new HTTPException("failed to receive response");
        }
        int [] code = new int[1];
        boolean bKeepAlive[] = new boolean[1];
        int [] contentLen = new int[1];
        StringBuffer bundary = new StringBuffer();
        boolean [] chunked = new boolean[1];
        code[0] = 0;
        bKeepAlive[0] = false;
        contentLen[0] = 0;
        chunked[0] = false;
        if (!http.Response_ParseHeader(code, bKeepAlive, contentLen, bundary, chunked) || code[0] != 200) {
            throw new HTTPException("!failed to receive response");
        }
        ByteBuffer cache = ByteBuffer.allocate(1048576);
        final int [] tail = new int[1];
        final int [] uri = new int[1];

        int cacheTail = 0;
        if (!http.Response_Multipart(false, bundary.toString(), cache.capacity(), cacheTail, cache, tail, uri)) {
            throw new HTTPException("failed to receive response");
        }

        final long [] ack = new long[1];
        ack[0] = System.currentTimeMillis();
        // Same compaction and continuation steps as the H.264 loop, with SplitJPEG as the parser.
        while (m_run) {
            cache.array()[uri[0]] = 0;
            if (SplitJPEG(uri[0], cache)) {
                uri[0] +=bundary.length()+4;
                cache.rewind();
                cache.put(cache.array(), uri[0], tail[0]-uri[0]);
                cacheTail = tail[0]-uri[0];
                tail[0] = 0;
                uri[0] = 0;
                if (!http.Response_Multipart(true, bundary.toString(), cache.capacity(), cacheTail, cache, tail, uri)) {
                    throw new HTTPException("Response_Multipart error....=_=");
                }
                if(m_run)
                {
                    testAck(ack, ACK_PERIOD);
                }
            }
            else{
                if(m_run){
                    throw new StreamParseException("Split error");
                }
                else {
                    break;
                }
            }
        }
    }

    /**
     * Each pass opens a new socket and runs receiveJPEG. That method returns normally only after
     * its loop sees m_run false, so this loop then ends as well.
     */
    private void startReceiveJPEG()
            throws Exception {
        while (m_run) {
            m_socket = new ClientSocket();
            int ret = m_socket.connect(m_client.ip(), m_client.port());
            if (ret != 12290) {
                throw new ConnectFailedException(m_client.getMainActivity().getString(ret));
            } else {
                receiveJPEG();
            }
        }
    }

    /**
     * Acks when the stored time and the current time differ by at least period in either
     * direction, then restarts the interval from now.
     */
    private void testAck(long [] ack, long period) {
        if (((ack[0] - System.currentTimeMillis())>=period) ||
            ((System.currentTimeMillis() - ack[0])>=period)) {
            m_client.robot().ack();
            ack[0] = System.currentTimeMillis();
        }
    }

    /**
     * Returns the packed size from the decoder, or -1 on a bounds or decode failure. The first 54
     * bytes of the slot's buffer are left ahead of the decoded output.
     */
    public int decodeVideoFrame(int ch, ByteBuffer inframe, int offset, int length, BMPImage bmp) {
        if (offset < 0 || length < 0 || offset > inframe.array().length - length) {
            Log.i(LOGTAG, "decodeVideoFrame frame out of buffer bounds");
            return -1;
        }
        bmp.bytebuffer().clear();
        bmp.bytebuffer().position(54);
        int wh = m_h264.decodeOneFrame(inframe.array(), offset, length, bmp.bytebuffer());
        if(0 > wh) {
            Log.i(LOGTAG, "decodeVideoFrame width and height < 0");
            wh = -1;
        }
        else {
            // The high 16 bits hold the width and the low 16 the height; 0x028001E0 gives 640 by
            // 480.
            int width   = (wh>>16& 0xFFFF);
            int height  = (wh&0xFFFF);
            bmp.setChannel(ch);
            bmp.setSizeInfo(width, height);
        }
        return wh;
    }
}
