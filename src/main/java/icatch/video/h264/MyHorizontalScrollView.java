package icatch.video.h264;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Root of the main toolbar layout; it scrolls the toolbar buttons sideways.
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

	/**
	 * Layout inflation calls this two-argument constructor.
	 */
	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
