/*
 * A horizontal LinearLayout that inflates modify_dvr_toolbar into itself when built from XML. The
 * Context-only constructor skips both steps and leaves the layout empty.
 */
package icatch.video.h264;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

public class ModifyDVRToolbar extends LinearLayout {
	public ModifyDVRToolbar(Context context) {
		super(context);
    }
	
	public ModifyDVRToolbar(Context con, AttributeSet attrs) {
        super(con, attrs);
        this.setOrientation(LinearLayout.HORIZONTAL);
        LayoutInflater inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.modify_dvr_toolbar, this);
    }
}
