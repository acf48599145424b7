/*
 * Shows DVR entries stored in the login table of the SQLite database dvr.db and lets the user add,
 * edit, delete or pick one. Each list row is a map of name, address and database id kept in
 * m_dvrList, which backs the adapter. Adding and editing open ModifyDVRActivity, and its result,
 * keyed by an action code in the returned bundle, updates both the database and the list. Tapping
 * a row outside edit mode returns that entry's values to the calling activity and finishes.
 */
package icatch.video.h264;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import icatch.video.h264.Enumeration.ModifyAction;

import java.util.ArrayList;
import java.util.HashMap;

public class LoginActivity extends ListActivity {
	private static final String LOGTAG = "__LoginActivity__";
	private SimpleAdapter m_adapter;
	private ArrayList<HashMap<String, Object>> m_dvrList;
	private DatabaseHelper m_dbHelper = null;
	/**
	 * Edit while edit mode is on and New after the new button; an item tap opens the editor only
	 * when it is Edit.
	 */
	private ModifyAction m_action = ModifyAction.Unknown;
	/**
	 * Index of the last tapped row; Edit and Delete results use it to find the row.
	 */
	private int m_select = -1;
	/**
	 * Mirrors edit mode so it survives the trip to another activity.
	 */
	private boolean EDITABLE = false;
	
	public void onCreate(Bundle savedInstanceState) {
		Log.i(LOGTAG, "__onCreate__");
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Android needs window features requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.login_activity);

		m_dvrList = new ArrayList<HashMap<String, Object>>();
		m_adapter = new SimpleAdapter(this, m_dvrList, R.layout.list_row, 
			new String[]{"dvr", "ip", "id"}, new int[]{R.id.text1, R.id.text2, -1});
		((ListView)findViewById(android.R.id.list)).setAdapter(m_adapter);
		m_dbHelper = new DatabaseHelper(this, "dvr.db", null, 1);

		queryAll();
		handleEventListener();
		((ListView)findViewById(android.R.id.list)).setFocusable(true);
		((ListView)findViewById(android.R.id.list)).requestFocus();
		findViewById(R.id.button_edit).setNextFocusUpId(android.R.id.list);
		findViewById(R.id.button_new).setNextFocusUpId(android.R.id.list);
		
		// When launched with the oem_start_shot extra, opens StartShotActivity first; its result
		// goes through the same action handling, as requestCode is never checked.
		if (getStartShot()){
			Intent Intent = new Intent(this, StartShotActivity.class);
			Bundle bundle = new Bundle();
			Intent.putExtras(bundle);
			startActivityForResult(Intent, 0x5000);
		}
	}
	
	boolean getStartShot(){
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			// getBoolean yields false when the key is absent.
			return bundle.getBoolean("oem_start_shot");
		}
		else{
			return false;
		}
	}
	
	protected void onActivityResult (int requestCode, int resultCode, Intent Intent){
		super.onActivityResult(requestCode, resultCode, Intent);

		if (resultCode != RESULT_OK){
			return;
		}
		Bundle bundle = Intent.getExtras();
		if (bundle == null){
			return;
		}
		
		// New replaces m_action, so returning with edit mode still on restores Edit and the
		// pressed look of the edit button.
		if (EDITABLE){
			TextView button = (TextView)findViewById(R.id.button_edit);
			button.setPressed(true);
			button.setBackgroundColor(0xffcccccc);
			m_action = ModifyAction.Edit;
		}

		ModifyAction action = ModifyAction.generate(bundle.getInt("action"));
		if (action == ModifyAction.New){
			// values[0] is the name and values[3] the address; the new row's id is read from maxID
			// after the insert.
			final String[] value = bundle.getStringArray("values");
			m_dbHelper.insert(value, bundle.getInt("type"));
			final HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("dvr", value[0]);
			map.put("ip", value[3]);
			map.put("id", m_dbHelper.maxID());
			m_dvrList.add(map);
			m_adapter.notifyDataSetChanged();

			if (!EDITABLE){
				setListItemIcon(View.GONE);
			}
			else{
				setListItemIcon(View.VISIBLE);
			}
		}
		else if (action == ModifyAction.Edit){
			final String[] value = bundle.getStringArray("values");
			// The row's map is rewritten in place, keeping its list position and database id.
			HashMap<String, Object> map = m_dvrList.get(m_select);
			String id = map.get("id").toString();
			
			m_dbHelper.update(id, value, bundle.getInt("type"));
			map.clear();
			map.put("dvr", value[0]);
			map.put("ip", value[3]);
			map.put("id", id);
			m_adapter.notifyDataSetChanged();

			if (!EDITABLE){
				setListItemIcon(View.GONE);
			}
			else{
				setListItemIcon(View.VISIBLE);
			}
		}
		else if (action == ModifyAction.Cancel){
		}
		else if (action == ModifyAction.Delete){
			// Removes row m_select from both the list and the database by its stored id.
			HashMap<String, Object> map = m_dvrList.remove(m_select);
			String id = map.get("id").toString();
			m_dbHelper.delete(id);
			m_adapter.notifyDataSetChanged();
		}
		else{
			Log.i(LOGTAG, "ModifyAction Unknow");
		}
	}
	
	protected void onDestroy(){
		Log.i(LOGTAG, "__onDestroy__");
		
		SQLiteDatabase db = m_dbHelper.getReadableDatabase();
		if(db != null && db.isOpen()){
			db.close();
			SQLiteDatabase.releaseMemory();
		}
		
		super.onDestroy();
	}

	/**
	 * Loads every login row in ascending id order: column 0 is the id, 1 the name, 4 the address.
	 * setMaxID is called for each row, so the last, largest id remains. With 3 rows the cursor
	 * visits positions 0, 1, 2 and stops at 3, which equals the count.
	 */
	private void queryAll(){
		SQLiteDatabase db = m_dbHelper.getWritableDatabase();
		Cursor cursor = null;
		
		try{
			String orderby = "id asc";
			cursor = db.query("login", null, null, null, null, null, orderby);
			if (cursor.moveToFirst()){
				while (cursor.getPosition() != cursor.getCount()){
					final HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("dvr", cursor.getString(1));
					map.put("ip", cursor.getString(4));
					map.put("id", cursor.getString(0));
					m_dbHelper.setMaxID(cursor.getInt(0));
					m_dvrList.add(map);
					cursor.moveToNext();
				}
			}
		}
		catch (SQLException e){
			Log.i(LOGTAG, "__queryDBAll: Exception");
			e.printStackTrace();
			// Rows read before the error stay in the list.
			return;
		}
		finally{
			if (cursor != null){
				cursor.close();
			}
		}
	}
	
	/**
	 * With no address (values[3]) or port (values[4]), shows an error through ProgressShower on
	 * the UI thread and stays; otherwise hands values to the caller with action 0x5001 and closes
	 * this screen.
	 */
	private void connected(String[] values){
		if (values[3] == null || values[4] == null ){
			ProgressShower ps = new ProgressShower(this);
			ps.setMessage(getString(R.string.exception_ip_or_port_empty));
			runOnUiThread(ps);
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putInt("action", 0x5001);
		bundle.putStringArray("values", values);
		Intent Intent = new Intent();
		Intent.putExtras(bundle);
		setResult(RESULT_OK, Intent);
		finish();
	}
	
	private void handleEventListener(){
		ListView.OnItemClickListener lvItemClickCallback = new ListView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				m_select = position;
				HashMap<String, Object> map = m_dvrList.get(m_select);
				String id = map.get("id").toString();
				// The full stored record is read by the row's id, not from the list map.
				String[] value = m_dbHelper.queryDB(id);

				/* Edit */
				if (m_action == ModifyAction.Edit){
					Intent Intent = new Intent(LoginActivity.this, ModifyDVRActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("action", m_action.toInt());
					/* value[0] = dvr name; 
					 * value[3] = Connect Address and value[4] = Connect Port */
					bundle.putInt("select", m_select);
					bundle.putStringArray("values", value);
					Intent.putExtras(bundle);
					startActivityForResult(Intent, ModifyAction.Edit.toInt());
				}
				else{
					connected(value);
				}
			}
		};
		
		// Switches m_action to New; only EDITABLE remembers whether edit mode was on.
		View.OnClickListener newClickCallback = new View.OnClickListener(){
			public void onClick(View v) {
				Intent Intent = new Intent(LoginActivity.this, ModifyDVRActivity.class);
				Bundle bundle = new Bundle();
				m_action = ModifyAction.New;
				bundle.putInt("action", m_action.toInt());
				bundle.putInt("select", m_select);
				Intent.putExtras(bundle);
				startActivityForResult(Intent, ModifyAction.New.toInt());
			}
		};
		
		View.OnClickListener editClickCallback = new View.OnClickListener(){
			public void onClick(View v){
				TextView b = (TextView)findViewById(R.id.button_edit);
				// Toggles edit mode, keeping m_action, EDITABLE, the button colour and row icons
				// in step.
				if (m_action == ModifyAction.Edit){
					m_action = ModifyAction.Unknown;
					EDITABLE = false;
					b.setPressed(false);
					b.setBackgroundColor(0xffffffff);
					setListItemIcon(View.GONE);
				}
				else{
					m_action = ModifyAction.Edit;
					EDITABLE = true;
					b.setBackgroundColor(0xffcccccc);
					setListItemIcon(View.VISIBLE);
				}
			}
		};
		
		((ListView)findViewById(android.R.id.list)).setOnItemClickListener(lvItemClickCallback);
		findViewById(R.id.button_new).setOnClickListener(newClickCallback);
		findViewById(R.id.button_edit).setOnClickListener(editClickCallback);
	}

	/**
	 * Touches only the row views the ListView currently holds.
	 */
	private void setListItemIcon(int visibility){
		final ListView lv = (ListView)findViewById(android.R.id.list);
		for (int i=0; i<lv.getChildCount(); i++){
			lv.getChildAt(i).findViewById(R.id.edit_mode_image).setVisibility(visibility);
		}
	}
}
