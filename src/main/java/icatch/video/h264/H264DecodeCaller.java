/*
 * Connects an H264Decoder to DecodeCaller and holds its client; the decode hook only logs.
 */
package icatch.video.h264;

import android.util.Log;

public class H264DecodeCaller extends DecodeCaller {
    private final static String LOGTAG = "__H264DecodeCaller__";

    private Client m_client = null;

    H264DecodeCaller(Client client, H264Decoder decoder) {
        super(decoder);
        m_client = client;
    }

    @Override
    protected void onDecode() {
        Log.i(LOGTAG, "onDecode");
    }
}
