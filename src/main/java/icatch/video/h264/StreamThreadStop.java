/*
 * Stops a StreamThread on a separate thread: it halts the thread, closes its socket, waits for it
 * to end, then frees its decoder.
 */
package icatch.video.h264;

import android.util.Log;

public class StreamThreadStop extends Thread {
	private final static String LOGTAG="__StreamThreadStop__";
	private StreamThread m_stream;

	StreamThreadStop(StreamThread stream) {
		m_stream = stream;
	}

	public void run() {
		try {
			if(m_stream != null){
				m_stream.setRun(false);
				m_stream.socketDisconnect();	//socket有可能阻塞在read操作，只有把socket close掉，才能跳出read操作。
				// Waiting here means the decoder is freed only after the stream thread has
				// finished with it.
				m_stream.join();
                //destory H264Decoder
                m_stream.destoryH264Decoder();
                m_stream.destroy();
				m_stream = null;
				
			}
		} catch (Exception e) {
			Log.i(LOGTAG, "__run(): Exception");
			e.printStackTrace();
		}
	}

}
