/*
 * A spinner ProgressDialog that is also a Runnable whose run shows it. It can therefore be handed
 * to runOnUiThread so that it appears on the UI thread.
 */
package icatch.video.h264;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressShower extends ProgressDialog implements Runnable {
    
    private static final String LOGTAG = "__ProgressDialog__";

    ProgressShower(Context context){
        super(context);
        setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }
    
    ProgressShower(Context context, String msg){
        super(context);
        setMessage(msg);
        setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

	@Override
	public void run() {
		this.show();
	}

}
