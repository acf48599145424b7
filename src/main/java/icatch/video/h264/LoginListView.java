/*
 * A ListView that, on gaining focus from a neighbouring view, moves its selection to the nearest
 * enabled row on the side the focus arrived from. Moving up selects the last enabled row and
 * moving down selects the first. Focus arriving from left or right, or with no previous rect,
 * leaves the selection unchanged.
 */
package icatch.video.h264;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class LoginListView extends ListView {

	public LoginListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void onFocusChanged(boolean gainFocus,int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus,direction,previouslyFocusedRect);
	    if(gainFocus){
	    	// A null rect means focus did not come from another view, so there is no direction to
	    	// honour.
	    	if(previouslyFocusedRect != null){
	    		ListAdapter adapter = getAdapter();
	    		// An adapter must already be set, since getCount is called on it directly; an
	    		// empty adapter, or one with every row disabled, leaves the selection unchanged.
	    		int count = adapter.getCount();
    			switch(direction){
    			case View.FOCUS_UP:
    				// coming from below: select the last enabled item
    				for(int i=count-1;i>=0;i--){
    					if(adapter.isEnabled(i)){
    						setSelection(i);
    						break;
    					}
    				}
    				break;
    			case View.FOCUS_DOWN:
    				// coming from above: select the first enabled item
    				for(int i=0;i<count;i++){
    					if(adapter.isEnabled(i)){
    						setSelection(i);
    						break;
    					}
    				}
    				break;
    			}//switch
		    }//if

	    }//if
	}//public void onFocusChanged(

}
