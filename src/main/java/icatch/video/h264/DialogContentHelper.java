/*
 * Backs a selection dialog with a SimpleAdapter over a list of maps. The value stored under the
 * item key is shown in the text1 view of the platform select_dialog_item layout. Callers fill
 * list() with maps keyed by itemName() and hand adapter() to the dialog.
 */
package icatch.video.h264;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class DialogContentHelper
{
	private ArrayList<HashMap<String, Object> > m_list;
	private SimpleAdapter m_adapter;
	private String m_item; 
	
	DialogContentHelper(Context main,String item)
	{
		 m_item = item;
		 m_list = new ArrayList<HashMap<String,Object> >();
		 
		 m_adapter = 
			new SimpleAdapter(main,
					  m_list,
					  android.R.layout.select_dialog_item,
					  new String[]{m_item}, 
					  new int[] {android.R.id.text1});
		 
	}
	
	public SimpleAdapter adapter()
	{
		return m_adapter;
	}
	
	public ArrayList<HashMap<String, Object> > list()
	{
		return m_list;
	}
	
	public String itemName()
	{
		return m_item;
	}
	
	public void setContent(int count)
	{

	}
	
	public void setContent(String value[])
	{

	}
	
	public void cleanList()
	{
		// Clearing the list alone would leave stale rows on screen; the notify call makes the
		// adapter redraw from the now empty list.
		m_list.clear();
		m_adapter.notifyDataSetChanged();
	}
}
