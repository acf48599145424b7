/*
 * Form screen for creating, editing or deleting one DVR connection entry, returning its outcome to
 * the activity that started it. The starting intent supplies an action code and, for edits, a
 * string array whose six fields fill the form in onCreate. Save, delete and cancel each finish
 * with RESULT_OK and a bundle whose "action" field tells the caller which one happened. Save also
 * returns the five text fields and the chosen stream type, which is encoded as a string resource
 * id.
 */
package icatch.video.h264;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import icatch.video.h264.Enumeration.ModifyAction;

public class ModifyDVRActivity extends Activity {

	static final String LOGTAG = "__ModifyDVRActivity__";
	EditText m_dvr;
	EditText m_user;
	EditText m_password;
	EditText m_ip;
	EditText m_port;
	RadioButton m_jpeg;
	RadioButton m_h264;
	int m_select = -1;
	/**
	 * Starts as the action from the intent and is sent back as the result's action code; cancel
	 * and delete overwrite it before finishing.
	 */
	ModifyAction m_action;
	/**
	 * Holds either the JPEG label id or the H.264 label id and defaults to JPEG; the value is
	 * returned as "type" on save.
	 */
	int m_type = R.string.button_type_jpge;


	@Override
    public void onCreate(Bundle savedInstanceState) {
		Log.i(LOGTAG, "__onCreate__");
		
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,	WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The platform requires window features to be requested before setContentView, which is
		// why this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.modify_dvr_activity);
        m_dvr = (EditText)findViewById(R.id.dvr_edit);
        m_user = (EditText)findViewById(R.id.user_edit);
        m_password = (EditText)findViewById(R.id.pass_edit);
        m_ip = (EditText)findViewById(R.id.ip_edit);
        m_port = (EditText)findViewById(R.id.port_edit);
        m_jpeg = (RadioButton)findViewById(R.id.jpeg_radio);
        m_h264 = (RadioButton)findViewById(R.id.h264_radio);
        // Besides returning the values, this sets m_action and m_select, so it must run before the
        // New check below.
        String[] values = getParentActivityResult();
        if(values != null)
        	setUIValue(values);
   
        // A new entry has no delete button, and user, password and port are blanked, while DVR
        // name and IP keep whatever the layout set.
        if(m_action == ModifyAction.New){
        	this.findViewById(R.id.button_delete).setVisibility(View.GONE);
        	m_user.setText("");
        	m_password.setText("");
        	m_port.setText("");
        }

		handleEventListener();
    }
    
	@Override
	protected void onDestroy() {
		Log.i(LOGTAG, "__onDestroy__");
		super.onDestroy();

	}

	@Override
	public void onBackPressed(){
		cancel();
	}
	
	/**
	 * Returns the stored values only for Edit. For other actions it returns null, and when there
	 * are no extras it also returns null and leaves m_action unset.
	 */
	private String[]  getParentActivityResult(){
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			m_action = ModifyAction.generate(bundle.getInt("action"));
			m_select = bundle.getInt("select");
			if(m_action == ModifyAction.Edit)
				return bundle.getStringArray("values");
		}
		return null;
	}
	
	/**
	 * Needs at least six entries: the five text fields in order, then the type as a decimal
	 * resource id. Any type other than the JPEG id selects H.264, so the clear button's "0" checks
	 * the H.264 radio. A non-numeric type throws NumberFormatException.
	 */
	private void setUIValue(String[] values){
		m_dvr.setText(values[0]);
		m_user.setText(values[1]);
		m_password.setText(values[2]);
		m_ip.setText(values[3]);
		m_port.setText(values[4]);
		if(Integer.parseInt(values[5]) == R.string.button_type_jpge){
			m_type = R.string.button_type_jpge;
			m_jpeg.setChecked(true);
		}
		else{
			m_type = R.string.button_type_h264;
			m_h264.setChecked(true);
		}
	}
	
	/**
	 * Cancel is reported with RESULT_OK rather than RESULT_CANCELED, so the caller tells outcomes
	 * apart by the "action" field; back press also ends here.
	 */
	private void cancel(){
		Bundle bundle = new Bundle();
		m_action = ModifyAction.Cancel;
		bundle.putInt("action", m_action.toInt());
		Intent intent = new Intent();
		intent.putExtras(bundle);
		this.setResult(Activity.RESULT_OK, intent);
		this.finish();
	}
	
	private void handleEventListener(){
		//callbacks
		View.OnClickListener saveClickCallback = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Save is refused while IP or port is empty. The screen stays open, and
				// runOnUiThread calls the ProgressShower's run, which shows the message in a
				// spinner dialog.
				if(!(m_ip.getText().toString().length() != 0
						&& m_port.getText().toString().length() != 0)){
					ProgressShower ps = new ProgressShower(v.getContext());
					ps.setMessage(getString(R.string.exception_ip_or_port_empty));
					runOnUiThread(ps);
					return;
				}
				
				Bundle bundle = new Bundle();
				bundle.putInt("action", m_action.toInt());
				// The order matches setUIValue's indices 0 to 4; the type is sent separately as an
				// int under "type", not as a sixth string.
				bundle.putStringArray("values", new String[]{
						m_dvr.getText().toString(), 
						m_user.getText().toString(), 
						m_password.getText().toString(), 
						m_ip.getText().toString(), 
						m_port.getText().toString()});
				bundle.putInt("type", m_type);
				Intent intent = new Intent();
				intent.putExtras(bundle);
				setResult(Activity.RESULT_OK, intent);				
				finish();
			}
		};
		View.OnClickListener clearClickCallback = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				setUIValue(new String[]{"", "", "", "", "", "0"});
			}
		};
		View.OnClickListener cancelClickCallback = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				cancel();
			}
		};
		
		View.OnClickListener deleteClickCallback = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// Only the action code is returned, with no field values.
				m_action = ModifyAction.Delete;
				bundle.putInt("action", m_action.toInt());
				Intent intent = new Intent();
				intent.putExtras(bundle);
				setResult(Activity.RESULT_OK, intent);				
				finish();
			}
		};
		
		RadioGroup.OnCheckedChangeListener typeCheckCallback= new RadioGroup.OnCheckedChangeListener(){

			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any id other than the JPEG button's, including -1 when the group is cleared,
				// maps to H.264.
				if(checkedId == m_jpeg.getId())
					m_type = R.string.button_type_jpge;
				else
					m_type = R.string.button_type_h264;
			}
			
		};

		//setListeners
        this.findViewById(R.id.button_save).setOnClickListener(saveClickCallback);
        this.findViewById(R.id.button_clear).setOnClickListener(clearClickCallback);
        this.findViewById(R.id.button_cancel).setOnClickListener(cancelClickCallback);
        this.findViewById(R.id.button_delete).setOnClickListener(deleteClickCallback);
        RadioGroup group = (RadioGroup)this.findViewById(R.id.type_radio);
        group.setOnCheckedChangeListener(typeCheckCallback);
	}
	
}
