/*
 * Shows a full-screen, title-less layout and closes itself about one second later from a
 * background thread.
 */
package icatch.video.h264;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

public class StartShotActivity extends Activity {

	private final static String LOGTAG="__StartShotActivity__";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(LOGTAG, "__onCreate__");
		super.onCreate(savedInstanceState);
		handleWindowsFeature();
		setContentView(R.layout.start_shot_activity);
		// The thread still calls finish if the sleep is interrupted, so the screen closes either
		// way, only sooner.
		new Thread(){
			public void run(){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Log.i(LOGTAG, "thread interrutpted exception");
					e.printStackTrace();
				}
				StartShotActivity.this.finish();
			}
		}.start();
	}

	private void handleWindowsFeature() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);			
		// Android requires window features to be requested before setContentView, which is why
		// onCreate calls this helper first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
}
