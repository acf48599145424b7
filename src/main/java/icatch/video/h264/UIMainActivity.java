/*
 * Runs the main live-view screen: it hosts a GL video panel with channel, type, login, playback
 * and PTZ controls laid over it, and starts the login screen with request code 20480 as soon as it
 * is created. A successful login result hands the returned values to the Client and posts 16384 to
 * the UI handler, which shows a loading popup and forwards the request to the Event object. Event
 * and others report back through the sendMessage overloads, and the handler turns those codes into
 * popups, channel and type labels, PTZ button state and dialog lists. Channel, type and quarter
 * switches change the Client under its own lock, send 12291 to Event, then post 4097 so the
 * handler starts a new connection. Orientation decides which PTZ toolbar is used, and the cached
 * value must be kept current for the listeners that read it.
 */
package icatch.video.h264;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import icatch.video.h264.component.PresetPicker;
import icatch.video.h264.exception.LiteError;

import java.util.HashMap;

/**
 * Owns the Client, Event and GLPanel for the whole life of the screen and wires every toolbar
 * button to them; onCreate has to finish its setup steps in order before any message or click
 * arrives.
 */
public class UIMainActivity extends Activity {
    
    private static final String LOGTAG = "__UIMainActivity__";
    
    /**
     * Connection settings and stream state; channel, type, turn and PTZ mode changes happen while
     * holding its monitor.
     */
    private Client m_client;
    /**
     * Built in handleHandlerMessage on the thread running onCreate; every sendMessage overload and
     * showMessage(int) posts through it, so it must exist before either is used.
     */
    private Handler m_handler;
    /**
     * Null until the first showMessage call; each later call swaps in a fresh instance, and
     * message 24576, dismissMessage and onDestroy close it.
     */
    private ProgressShower m_popupShower;
    private Event m_event;
    private PowerManager m_powerManager;
    /**
     * Acquired in onResume and released in onPause, so the screen stays lit only while this
     * activity is in front.
     */
    private PowerManager.WakeLock m_wakeLock;
    /**
     * Added as the bottom child of surface_layout; its surface flags are written under its own
     * monitor in onPause.
     */
    private GLPanel m_panel;
    /**
     * Holds one map per channel name under the helper's item key, and a list index is read as the
     * channel number by getChannelName and getCurrentChannelName.
     */
    private DialogContentHelper m_channelDCHelpter;
    /**
     * Holds one label per group of four channels; its rows are filled from getChannelTurnCount, so
     * it has to be rebuilt after the channel list.
     */
    private DialogContentHelper m_quarterDCHelpter;
    /**
     * Set in onCreate, in onResume (landscape only) and in onConfigurationChanged; the PTZ enter
     * and exit code reads it to choose between the portrait and landscape toolbars.
     */
    private int m_orientation;
    /**
     * Go-to and set preset pickers, inflated separately from one layout; message 16401 sets their
     * upper limit to the reported preset count.
     */
    private PresetPicker m_setPresetView;
    private PresetPicker m_goPresetView;
    
    private MyHorizontalScrollView m_mainToolbar;
    private LinearLayout m_ptzToolbarPortrait;
    private FrameLayout m_ptzToolbarLandscape;
    private FrameLayout m_ptzModeImage;
    
    /**
     * Set in onConfigurationChanged when the orientation changes while the panel's surface is
     * marked destroyed.
     */
    protected boolean _returnFromLoginWithNothingAndRotate = false;
    /**
     * Becomes true on the first OK result from the login screen; from then on onPause waits for
     * the panel to clear its image.
     */
    protected boolean _firstConnected = false;
    /**
     * Read from the oem_start_shot boolean resource and passed only to the first login launch,
     * then reset so that launches from the login button send false.
     */
    private boolean m_startShot = false;
    
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        // Any exception during setup is logged and the activity finishes, so a partially built
        // screen is never left running.
        try {
            super.onCreate(savedInstanceState);
            
            // Window flags and the no-title feature must be set before setContentView, which is
            // why this call comes first.
            handleWindowsFeature();
            handleScreenPowerFeature();
            // The handler is created early because later setup steps and the Event object may post
            // to it.
            handleHandlerMessage();
            
            setContentView(R.layout.main);
            
            m_popupShower = null;
            
            m_orientation = getResources().getConfiguration().orientation;
            
            m_client = new Client(this);
            
            m_event = new Event(this, m_client);
            
            // Created before handleLayoutContext, which adds it to surface_layout.
            m_panel = new GLPanel(this);
            
            // Inflates and attaches the toolbars; the listener setup below finds its buttons
            // through the activity's view tree, so it has to come after this step.
            handleLayoutContext();
            
            handleMainEventListener();
            
            handlePTZPortraintEventListener();
            
            handlePTZLandscapeEventListener();
            
            m_startShot = this.getResources().getBoolean(R.bool.oem_start_shot);
            
            // to login activity
            handleToLoginActivity();
            
            // Cleared after the first launch so that later login launches pass false.
            if(m_startShot == true){
                m_startShot = false;
            }
            
        }catch(Exception e) {
            Log.i(LOGTAG, "OnCreate: " + e.toString());
            finish();
        }
    }
    
    @Override
    protected void onDestroy() {
        // Client and Event are released before super.onDestroy, and the null checks cover the case
        // where onCreate failed before creating them.
        if(m_client != null) {
            m_client.destroy();
        }
        if(m_event != null) {
            m_event.destroy();
        }
        // Closes a visible popup so it does not outlive the activity window.
        if(m_popupShower != null && m_popupShower.isShowing() == true){
            m_popupShower.dismiss();
        }
        super.onDestroy();
        Log.i(LOGTAG, "__onDestroy__");
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // lock wake lock
        m_wakeLock.acquire();
        
        m_panel.onResume();
        
        // The device may have turned while the activity was hidden, so landscape styling is
        // reapplied here; portrait styling is not reapplied on resume.
        if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            m_orientation = Configuration.ORIENTATION_LANDSCAPE;
            setToolbarStyle4Landscape();
        }
        
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // release wake lock
        m_wakeLock.release();
        
        // Marks the surface as gone under the panel's lock before the render wait below, so the
        // render side sees a consistent pair of flags.
        synchronized(m_panel) {
            m_panel.SURFACE_DESTROYED = true;
            m_panel.SURFACE_CREATED = false;
        }
        
        // Wait for clear image in openglview.
        if(_firstConnected == true) {
            while(m_panel._requestClearCount > 0) {
                m_panel.requestFrameRender();
                try {
                    Thread.sleep(3);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        
        // Called last, after the clear wait has finished.
        m_panel.onPause();
        
    }
    
    @Override
    public void onBackPressed() {
        
        // With no robot there is no PTZ state, so back behaves normally.
        if(m_client.robot()==null) {
            super.onBackPressed();
        }else {
            // When the robot reports PTZ and PTZ mode is on, back leaves PTZ mode and restores the
            // main toolbar and channel panel instead of closing the screen.
            if(m_client.robot().getPTZ() != 0 && m_client.ptzMode() == true) {
                setPTZToolbarVisibility(View.GONE, View.GONE, View.GONE);
                m_mainToolbar.setVisibility(View.VISIBLE);
                findViewById(R.id.channel_panel_layout).setVisibility(View.VISIBLE);
                synchronized(m_client) {
                    m_client.setPTZMode(false);
                }
            }else {
                super.onBackPressed();
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // 20480: result of the login activity
        if(requestCode == 20480 && resultCode == Activity.RESULT_OK) {
            
            // Only the first OK result flips this; it is never reset.
            if(_firstConnected == false) {
                _firstConnected = true;
            }
            
            // A result with no extras is only logged and no connection starts.
            Bundle bundle = data.getExtras();
            if(bundle == null) {
                Log.i(LOGTAG, "onActivityResult(): bundle == null, login info error....");
            }else {
                // connect to dvr
                if(bundle.getInt("action") == 20481) {
                    // Every channel or type switch in this class sends the same 12291 to Event
                    // before applying new settings; here it comes before the new login data.
                    m_event.sendMessage(12291);
                    
                    // Passes the login values with both extra arguments set to zero.
                    m_client.setLoginData(bundle.getStringArray("values"), 0, 0);
                    
                    // 16385 goes to Event only when the Client already has a robot after taking
                    // the login data.
                    if(m_client.robot() != null) {
                        m_event.sendMessage(16385);
                    }
                    
                    // Handled by the case 16384 in handleHandlerMessage, which shows the loading
                    // popup and then forwards 16384 to Event.
                    m_handler.sendEmptyMessage(16384);
                }
            }
        }
        
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Uses the same activity monitor as showMessage and dismissMessage.
        synchronized(this){
            m_orientation = this.getResources().getConfiguration().orientation;
            
            // Every view starts out hidden and each branch raises only what its orientation and
            // mode need.
            int mainToolVisibility  = View.GONE;
            int channelPanelVisibility = View.GONE;
            int landToolVisibility  = View.GONE;
            int portToolVisibility  = View.GONE;
            
            int mainModeVisibility = View.GONE;
            
            if(m_orientation == Configuration.ORIENTATION_LANDSCAPE) {
                Log.i(LOGTAG, "__ORIENTATION_LANDSCAPE__");
                
                if(m_panel.SURFACE_DESTROYED == true) {
                    _returnFromLoginWithNothingAndRotate = true;
                }
                
                setToolbarStyle4Landscape();
                
                // Without a robot only the toolbar styling changes and no visibility is applied.
                if(m_client.robot() == null) {
                    return;
                }else {
                    // In landscape the main toolbar, channel panel and both PTZ toolbars all stay
                    // GONE, and only the PTZ mode image is shown while in PTZ mode.
                    if(m_client.robot().getPTZ() != 0 && m_client.ptzMode() == true) {
                        mainModeVisibility = View.VISIBLE;
                        
                    }else {
                        portToolVisibility = View.GONE;
                        
                    }
                }
            }else {
                Log.i(LOGTAG, "__ORIENTATION_PORTRAIT__");
                
                if(m_panel.SURFACE_DESTROYED == true) {
                    _returnFromLoginWithNothingAndRotate = true;
                }
                
                setToolbarStyle4Portrait();
                
                if(m_client.robot() == null) {
                    return;
                }else {
                    // In portrait the channel panel is always shown, and PTZ mode shows the
                    // portrait PTZ toolbar and mode image instead of the main toolbar.
                    channelPanelVisibility = View.VISIBLE;
                    if(m_client.robot().getPTZ() != 0 && m_client.ptzMode() == true) {
                        landToolVisibility = View.GONE;
                        portToolVisibility = View.VISIBLE;
                        mainModeVisibility = View.VISIBLE;
                        
                    }else {
                        mainToolVisibility = View.VISIBLE;
                    }
                }
            }
            
            // The values are applied together at the end so each branch only has to decide them.
            m_mainToolbar.setVisibility(mainToolVisibility);
            findViewById(R.id.channel_panel_layout).setVisibility(channelPanelVisibility);
            setPTZToolbarVisibility(portToolVisibility, landToolVisibility, mainModeVisibility);
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;
        
        // showDialog caches each dialog by id, so this builder runs once per id and the picker
        // views are reused; an unknown id returns null.
        switch(id) {
        case R.id.main_dialog_quarter:
            Log.i(LOGTAG, "main_dialog_quarter");
            builder = new AlertDialog.Builder(UIMainActivity.this);
            // Row index is zero-based but quarter turns start at 1, because turn 0 means
            // single-channel view; picking the second row passes turn 2.
            dialog = builder.setTitle(R.string.button_quarter)
            .setAdapter(m_quarterDCHelpter.adapter(), new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    m_panel.requestRenderClean();
                    switch2Quarter(whichButton+1);
                }
            }).create();
            break;
            
        case R.id.main_dialog_ch:
            Log.i(LOGTAG, "R.id.main_dialog_channel");
            builder = new AlertDialog.Builder(UIMainActivity.this);
            dialog = builder.setTitle(R.string.button_channel)
            .setAdapter(m_channelDCHelpter.adapter(), new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    m_panel.requestRenderClean();
                    switch2SingleChannel(whichButton);
                }
            }).create();
            break;
            
        case R.id.main_dialog_ptz_go_present:
            Log.i(LOGTAG, "ptz_dialog_go_present");
            
            builder = new AlertDialog.Builder(UIMainActivity.this);
            // Sends 16390 to Event with the picker's current value as the preset to go to.
            dialog = builder.setTitle(R.string.button_go_preset)
            .setView(m_goPresetView)
            .setNeutralButton(R.string.button_go, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // go to preset
                    m_event.sendMessage(16390, m_goPresetView.getCurrent());
                }
            })
            .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .create();
            break;
            
        case R.id.main_dialog_ptz_set_present:
            Log.i(LOGTAG, "ptz_dialog_set_present");
            
            builder = new AlertDialog.Builder(UIMainActivity.this);
            // Sends 16391 to Event with the picker's current value as the preset to store.
            dialog = builder.setTitle(R.string.button_set_preset)
            .setView(m_setPresetView)
            .setNeutralButton(R.string.button_set, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // set preset
                    m_event.sendMessage(16391, m_setPresetView.getCurrent());
                }
            })
            .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .create();
            break;
        }
        return dialog;
    }
    
    public void switch2SingleChannel(int newCh) {
        Log.i(LOGTAG, "switchSingleChannel=" + Integer.toString(newCh));
        // Sets the channel and clears the first-frame flag before the reconnect.
        synchronized(m_client) {
            m_client.setChannel(newCh);
            m_client.setFirstFrame(false);
            // The type is either a string resource id for H.264 or JPEG, or 0 for quarter view;
            // any other value changes the channel but sends nothing.
            switch(m_client.type()) {
            case R.string.button_type_h264:
            case R.string.button_type_jpge:
                m_event.sendMessage(12291);

                m_handler.sendEmptyMessage(4097);
                break;

            case 0:
                // Leaving quarter view: the previous single-channel type is restored and the other
                // type is stored as old. For example, an old type of H.264 resumes H.264 and
                // records JPEG as old.
                if(m_client.oldType() == R.string.button_type_h264) {
                    m_client.setOldType(R.string.button_type_jpge);
                    m_client.setType(R.string.button_type_h264);
                }else if(m_client.oldType() == R.string.button_type_jpge) {
                    m_client.setOldType(R.string.button_type_h264);
                    m_client.setType(R.string.button_type_jpge);
                }
                m_event.sendMessage(12291);

                // Turn 0 marks single-channel view, and case 4097 in the handler then reconnects.
                m_client.setChannelTurn(0);

                m_handler.sendEmptyMessage(4097);

                break;
            }
        }
    }
    
    public void switch2Quarter(int turn) {
        Log.i(LOGTAG, "switch2Quarter=" + Integer.toString(turn));
        synchronized(m_client) {
            // Type 0 marks quarter view; the old type is always recorded as JPEG here, so a later
            // switch back through switch2SingleChannel resumes in JPEG. If the view is already
            // quarter, the old type is left alone.
            if(m_client.type() != 0) {
                m_client.setOldType(R.string.button_type_jpge);
                m_client.setType(0);
            }
            
            m_event.sendMessage(12291);
            
            // The turn picks the group of four channels, starting at 1.
            m_client.setChannelTurn(turn);
            
            m_handler.sendEmptyMessage(4097);
        }
    }
    
    //==================================
    public GLPanel panel() {
        return m_panel;
    }
    
    public Handler handler() {
        return m_handler;
    }
    
    public Client client() {
        return m_client;
    }
    
    public Event event() {
        return m_event;
    }
    
    public DialogContentHelper channelDialogContentHelper() {
        return m_channelDCHelpter;
    }
    
    public int getChannelCount() {
        // Equals the number of names last given by message 4099, and is 0 before that or after
        // 4100.
        return m_channelDCHelpter.list().size();
    }
    
    public int getChannelTurnCount() {
        
        // Rounds up to whole groups of four: 9 channels give ceil(2.25) = 3 groups, 8 give 2, and
        // 0 give 0.
        return (int) Math.ceil(m_channelDCHelpter.list().size() / 4.0);
    }
    
    public MyHorizontalScrollView getMainToorbar() {
        return m_mainToolbar;
    }
    
    public LinearLayout getPTZToolbarPortraint() {
        return m_ptzToolbarPortrait;
    }
    
    public FrameLayout getPTZToolbarLandscape() {
        return m_ptzToolbarLandscape;
    }
    
    //==================================
    
    private void setToolbarStyle4Portrait() {
        // Expects the scroll view's first child to be a LinearLayout whose children are all
        // TextViews with a top drawable, which is index 1 of the compound drawables.
        LinearLayout toolbarMainMenu = (LinearLayout)m_mainToolbar.getChildAt(0);
        
        toolbarMainMenu.setBackgroundColor(Color.WHITE);
        for(int i=0; i<toolbarMainMenu.getChildCount(); ++i) {
            
            TextView buttonMenu = (TextView)toolbarMainMenu.getChildAt(i);
            buttonMenu.setTextColor(Color.BLACK);
            buttonMenu.setBackgroundResource(R.drawable.tool_icon_selector_portraint);
            // Set drawables icon(white) color
            buttonMenu.getCompoundDrawables()[1].setColorFilter(0xffffffff, PorterDuff.Mode.DST_IN);
        }
    }
    
    private void setToolbarStyle4Landscape() {
        LinearLayout toolbarMainMenu = (LinearLayout)m_mainToolbar.getChildAt(0);
        
        toolbarMainMenu.setBackgroundColor(Color.TRANSPARENT);
        for(int i=0; i<toolbarMainMenu.getChildCount(); ++i) {
            
            TextView buttonMenu = (TextView)toolbarMainMenu.getChildAt(i);
            buttonMenu.setTextColor(Color.WHITE);
            buttonMenu.setBackgroundResource(R.drawable.tool_icon_selector_landscape);
            // SRC_IN paints the icon's shape in white at alpha 0xbf, about three quarters opacity.
            buttonMenu.getCompoundDrawables()[1].setColorFilter(0xbfffffff, PorterDuff.Mode.SRC_IN);
        }
    }
    
    private void handleToLoginActivity() {
        Intent intent = new Intent();
        // The request code 20480 is the one onActivityResult checks for.
        intent.setClass(this, LoginActivity.class);
        
        Bundle bundle = new Bundle();
        
        // The bundle added below is empty, so this flag is the only extra the login screen gets.
        intent.putExtra("oem_start_shot", m_startShot);
        intent.putExtras(bundle);
        this.startActivityForResult(intent, 20480);
    }
    
    private void handleToPlaybackActivity() {
        Intent intent = new Intent();
        intent.setClass(this, PlaybackActivity.class);
        
        Bundle bundle = new Bundle();
        
        intent.putExtras(bundle);
        // onActivityResult only acts on code 20480, so the result of this launch is not used.
        this.startActivityForResult(intent, 28672);
    }
    
    /**
     * Shows or hides the main toolbar and channel panel together with one visibility value.
     */
    protected void setLandscapeMainView(int visible) {
        m_mainToolbar.setVisibility(visible);
        findViewById(R.id.channel_panel_layout).setVisibility(visible);
    }
    
    /**
     * Lets a caller set both PTZ toolbars and the mode image in one call.
     */
    protected void setPTZToolbarVisibility(int portVisibility, int landVisibility, int modeVisibility) {
        m_ptzToolbarPortrait.setVisibility(portVisibility);
        m_ptzToolbarLandscape.setVisibility(landVisibility);
        m_ptzModeImage.setVisibility(modeVisibility);
    }
    
    private void handlePresetLayout() {
        LayoutInflater inflater = (LayoutInflater) this
                                               .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Two separate inflations so the go and set dialogs each keep their own value and limit.
        m_setPresetView = (PresetPicker)inflater.inflate(R.layout.preset_dialog, null);
        m_goPresetView = (PresetPicker)inflater.inflate(R.layout.preset_dialog, null);
    }
    
    /**
     * FrameLayout draws its children in the order they are added, so the video panel sits at the
     * bottom, the channel panel and the toolbars above it, and the PTZ mode image on top.
     */
    private void handleLayoutContext() {
        handlePresetLayout();
        
        FrameLayout layout = (FrameLayout)this.findViewById(R.id.surface_layout);
        layout.addView(m_panel);
        LayoutInflater inflater = (LayoutInflater) this
                                               .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View channelPanelLayout = inflater.inflate(R.layout.channel_panel, null);
        layout.addView(channelPanelLayout);
        
        // Shared by the three toolbars so they all fill the width and sit at the bottom centre,
        // overlapping each other.
        FrameLayout.LayoutParams bottomLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        
        m_mainToolbar = (MyHorizontalScrollView)inflater.inflate(R.layout.main_toolbar, null);
        m_ptzToolbarPortrait = (LinearLayout)inflater.inflate(R.layout.ptz_toolbar_portraint, null);
        m_ptzToolbarLandscape = (FrameLayout)inflater.inflate(R.layout.ptz_toolbar_landscape, null);
        
        layout.addView(m_mainToolbar, bottomLayoutParams);
        layout.addView(m_ptzToolbarPortrait, bottomLayoutParams);
        layout.addView(m_ptzToolbarLandscape, bottomLayoutParams);
        
        m_ptzModeImage = (FrameLayout)inflater.inflate(R.layout.ptz_mode_image, null);
        layout.addView(m_ptzModeImage);
        
        // Only the main toolbar starts visible; the PTZ views appear when PTZ mode is entered.
        setPTZToolbarVisibility(View.GONE, View.GONE, View.GONE);
    }
    
    private void handleWindowsFeature() {
        // set to full screen
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must be called before setContentView, which onCreate does.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
    
    private void handleScreenPowerFeature() {
        
        // For screen power
        m_powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen and keyboard lit at full brightness while held.
        m_wakeLock = m_powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "BackLight");
    }
    
    private void handleHandlerMessage() {
        // The no-argument Handler binds to the looper of the thread that builds it, the UI thread
        // here, so every case below may touch views.
        m_handler = new Handler() {
            
            public void handleMessage(Message msg) {
                switch(msg.what) {
                case 16384:
                    Log.i(LOGTAG, "DVROBOT_CONNECT_START");
                    
                    // The loading popup comes first; case 24576 closes it once the first frame has
                    // been drawn.
                    showMessage(R.string.loading);
                    
                    m_event.sendMessage(16384);
                    break;
                    
                case 24576:
                    Log.i(LOGTAG, "RENDER_FIRST_I_FRAME");
                    
                    // Assumes a popup was created by an earlier showMessage call.
                    m_popupShower.dismiss();
                    break;
                    
                case 12289:
                    // arg1 is a string resource id for the error text.
                    Log.i(LOGTAG, "CLIENT_CONNECT_FAILED: " + getString(msg.arg1));
                    
                    // disconnect
                    if(msg.arg2 != 1){
                        setCurrentTypeText(R.string.button_type);
                    }
                    
                    showMessage(msg.arg1);
                    // The failure is echoed back to Event as 12289 after the popup is shown.
                    m_event.sendMessage(12289);
                    
                    break;
                    
                case 12292:
                    Log.i(LOGTAG, "CLIENT_FIRST_I_FRAME");
                    
                    String name1 = "";
                                       
                    // A channel mode of 1 gets no PTZ query and no channel name; otherwise PTZ
                    // support is asked for with 16400 and the current channel.
                    if(m_client.channelMode() != 1) {
                        if(m_client.robot().isPTZSupported() == true) {
                            // search PTZ of the current channel
                            m_event.sendMessage(16400, m_client.ch());
                        }
                        
                        name1 = getCurrentChannelName();
                        
                    }else {
                        // In channel mode 1 the PTZ button and channel label are cleared, and the
                        // landscape channel panel is hidden.
                        findViewById(R.id.button_ptz).setVisibility(View.GONE);
                        
                        TextView ptzText = ((TextView)findViewById(R.id.ch_text));
                        ptzText.setText("");
                        if(m_orientation == Configuration.ORIENTATION_LANDSCAPE){
                            findViewById(R.id.channel_panel_layout).setVisibility(View.GONE);
                        }
                    }                   
                    
                    // name1 is still empty in channel mode 1, so the label stays blank.
                    setCurrentChannelName(name1);        
                                    
                    int type1 = R.string.button_type_h264;
                    // Any type other than H.264 shows the JPEG label, and that includes quarter
                    // view's type 0.
                    if(m_client.type() == R.string.button_type_h264) {
                        type1 = R.string.button_type_h264;
                    }else {
                        type1 = R.string.button_type_jpge;
                    }
                    setCurrentTypeText(type1);
                    
                    m_panel.RenderFirstFrame();
                    break;
                    
                case 16386:
                    Log.i(LOGTAG, "DVROBOT_CONNECT_FAILED");
                    
                    String error = "Unknow error";
                    
                    // arg1 is compared with LiteError codes; a code that matches none keeps the
                    // generic text.
                    if(msg.arg1 == LiteError.HTTP_401.toInt()){
                        error = getString(R.string.exception_http_401_unauthorized);
                    }else if(msg.arg1 == LiteError.Connect_Error.toInt()){
                        error = getString(R.string.exception_dvrobot_connect_failed);
                    }else if(msg.arg1 == LiteError.Error.toInt()) {
                        error = getString(R.string.exception_dvrobot_connect_failed);
                    }else if(msg.arg1 == LiteError.Get_Moai_Profile_Error.toInt()){
                        error = "Get_Moai_Profile_Error";
                    }else if(msg.arg1 == LiteError.Model_Not_Exit.toInt()){
                        error = getString(R.string.exception_model_not_exist) + ", or " + getString(R.string.exception_http_401_unauthorized);
                    }

                    showMessage(error);
                    break;
                    
                case 16401:
                    Log.i(LOGTAG, "DVROBOT_GOT_PTZ: preset count=" + Integer.toString(msg.arg2));
                    
                    int visibility = View.GONE;
                    // arg1 equal to 1 shows the PTZ button and any other value hides it; arg2 is
                    // the preset count.
                    if(msg.arg1 == 1) {
                        visibility = View.VISIBLE;
                    }else {
                        visibility = View.GONE;
                    }
                    
                    findViewById(R.id.button_ptz).setVisibility(visibility);
                    
                    m_goPresetView.setLimit(msg.arg2);
                    m_setPresetView.setLimit(msg.arg2);
                    break;
                    
                case 4097:
                    Log.i(LOGTAG, "AC_MAIN_CONNECT");
                    
                    showMessage(R.string.loading);
                    
                    // -1 is sent when there is no robot yet, in place of the DVR series code.
                    int series = -1;
                    if(m_client.robot()!=null) {
                        series = m_client.robot().getDVRSeries().toInt();
                    }
                    
                    m_event.sendMessage(4097, series);
                    
                    break;
                    
                case 4098:
                    Log.i(LOGTAG, "AC_MAIN_CONNECT_WITHOUT_POPUP");
                    
                    // Handled the same way as 4097: a loading popup is shown and 4097 is forwarded
                    // to Event.
                    showMessage(R.string.loading);
                    
                    int dvrSeries = -1;
                    if(m_client.robot()!=null) {
                        dvrSeries = m_client.robot().getDVRSeries().toInt();
                    }
                    
                    m_event.sendMessage(4097, dvrSeries);
                    
                    break;
                    
                case 4102:
                    // show the progress dialog
                    runOnUiThread(m_popupShower);
                    break;
                    
                case 4099:
                    Log.i(LOGTAG, "AC_MAIN_SET_DIALOG");
                    
                    String[] values = msg.getData().getStringArray("chname");
                    
                    // Without a chname array both lists keep their previous content.
                    if(values != null) {
                        m_channelDCHelpter.setContent(values);
                        
                        // Must follow the channel list update, because the quarter labels read
                        // getChannelCount.
                        m_quarterDCHelpter.setContent(getChannelTurnCount());
                    }
                    
                    break;
                    
                case 4100:
                    Log.i(LOGTAG, "AC_MAIN_RESET_DIALOG");
                    
                    m_channelDCHelpter.cleanList();
                    
                    m_quarterDCHelpter.cleanList();
                    
                    break;
                    
                case 4101:
                    Log.i(LOGTAG, "AC_MAIN_SET_LAYOUT_VISIBLE");
                    
                    Bundle data = msg.getData();
                    
                    // Bundle.getInt returns 0 for a missing key, and 0 is View.VISIBLE, so any key
                    // the sender leaves out makes that view visible.
                    m_mainToolbar.setVisibility(
                        (int)data.getInt(UIMainActivity.this.getString(R.string.KEY_MAIN)));
                    
                    m_ptzToolbarPortrait.setVisibility(
                        (int)data.getInt(UIMainActivity.this.getString(R.string.KEY_PTZ_PORTRAINT)));
                    
                    m_ptzToolbarLandscape.setVisibility(
                        (int)data.getInt(UIMainActivity.this.getString(R.string.KEY_PTZ_LANDSCAPE)));
                    
                    findViewById(R.id.channel_panel_layout).setVisibility(
                        (int)data.getInt(UIMainActivity.this.getString(R.string.KEY_CHANNEL_PANEL)));
                    
                                        
                    m_ptzModeImage.setVisibility(
                        (int)data.getInt(UIMainActivity.this.getString(R.string.KEY_PTZ_MODE)));
                    
                    break;
                    
                // Only logged; no label is changed.
                case 16389:
                    Log.i(LOGTAG, "DVROBOT_SET_CURRENT_CHANNEL_NAME");
                    
                    break;
                }
            }
        };
    }
    
    private void setCurrentChannelName(String name) {
        ((TextView)findViewById(R.id.ch_text)).setText(name);
    }
    
    /**
     * Takes a string resource id, not text.
     */
    private void setCurrentTypeText(int type) {
        ((TextView)findViewById(R.id.button_type)).setText(getString(type));
    }
    
    /**
     * The current channel number is used as the list index, so it must be below the list size; an
     * empty list gives an empty string.
     */
    public String getCurrentChannelName() {
        
        String result = new String("");
        
        if(m_channelDCHelpter.list().size() == 0){
          
                Log.i(LOGTAG, "DVR Channel List Size == 0" );            
                result = new String("");     
            
        } 
        else {
            
            HashMap<String, Object> hash1 = (HashMap<String, Object>)m_channelDCHelpter.list().get(m_client.ch());        
            result = hash1.get(m_channelDCHelpter.itemName()).toString();
            
        }
        
        return result;
    }
    
    /**
     * The same lookup as getCurrentChannelName for any channel index, with the same range rule.
     */
    public String getChannelName(int ch) {
        String result = new String("");
        
                
        if(m_channelDCHelpter.list().size() == 0){
            Log.i(LOGTAG, "DVR Channel List Size == 0" );            
            result = new String("");         
        } 
        else {
         
            HashMap<String, Object> hash1 = (HashMap<String, Object>)m_channelDCHelpter.list().get(ch);                
            result = hash1.get(m_channelDCHelpter.itemName()).toString();
            
        }        
        
        return result;
    }

    private void handleDialog() {
        // Replaces the channel list with one entry per name under the helper's item key, then
        // notifies the adapter so an open dialog refreshes.
        m_channelDCHelpter = new DialogContentHelper(this, "ch") {
            @Override
            public void setContent(String[] value) {
                Log.i(LOGTAG, "setDVRChList: channel count=" + Integer.toString(value.length));
                // Locks the helper so a rebuild does not interleave with another rebuild.
                synchronized(this){
                    list().clear();
                    for (int i = 0; i < value.length; ++i) {
                        HashMap<String, Object> hash = new HashMap<String, Object>();
                        hash.put(itemName(), value[i]);
                        list().add(hash);
                    }
                    
                    adapter().notifyDataSetChanged();
                }
            }
        };
        
        // Builds one label per channel group; count comes from getChannelTurnCount when handling
        // 4099.
        m_quarterDCHelpter = new DialogContentHelper(this, "quar") {
            @Override
            public void setContent(int count) {
                synchronized(this){
                    list().clear();
                    
                    for (int i = 0; i < count; ++i) {
                        
                        // start and end set the range shown, while first and last only decide zero
                        // padding; first always equals start.
                        int start = (i*4)+1;
                        int end = (i+1)*4;
                        
                        int first = (i*4)+1;
                        int last = (i+1)*4;
                        
                        String channel1 = "";
                        String channel2 = "";
                        
                        // Numbers below 10 get a leading zero, so the first group reads as 01 - 04
                        // after the abbreviation.
                        if(first < 10) {
                            channel1 = "0";
                        }
                        if(last < 10) {
                            channel2 = "0";
                        }
                        
                        String name = getString(R.string.button_channel_abbreviation) 
                                      + channel1 + Integer.toString((i*4)+1);
                        // The last group may hold fewer than four channels.
                        if((i == count-1) && end > getChannelCount()) {
                            if(getChannelCount() % 4 == 1) {
                                end = start;
                            }else {
                                end = getChannelCount();
                            }
                        }
                        if(end != start) {
                            name = name + " - " 
                                   + getString(R.string.button_channel_abbreviation)
                                   + channel2 + Integer.toString(end);
                        }
                        
                        HashMap<String, Object> hash = new HashMap<String, Object>();
                        hash.put(itemName(), name);
                        list().add(hash);
                    }
                    adapter().notifyDataSetChanged();
                }
            }
        };
    }
    
    private void handleMainEventListener() {
        // Creates the dialog helpers before any click can open a dialog that uses their adapters.
        handleDialog();
        
        View.OnClickListener quarterClickCallback = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(R.id.main_dialog_quarter);
            }
        };
        
        final View.OnClickListener loginClickCallback = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the panel empty and clears it before the login screen takes over, so the
                // old picture does not stay behind.
                m_panel._requestEmpty = true;
                m_panel.requestRenderClean();
                
                handleToLoginActivity();
            }
        };
        
        View.OnClickListener chClickCallback = new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(R.id.main_dialog_ch);
            }
        };
        
        View.OnClickListener typeClickCallback = new View.OnClickListener() {
            public void onClick(View v) {
                m_panel.requestRenderClean();
                
                // A negative port is taken as not connected, so only the render clear happens.
                if(m_client.port() < 0) {
                    return;
                }
                
                // Stops the current stream before the type is changed under the Client lock.
                m_event.sendMessage(12291);
                synchronized(m_client) {
                    switch(m_client.type()) {
                    case R.string.button_type_h264:
                        m_client.setOldType(m_client.type());
                        m_client.setType(R.string.button_type_jpge);
                        break;
                        
                    case R.string.button_type_jpge:
                        m_client.setOldType(m_client.type());
                        m_client.setType(R.string.button_type_h264);
                        break;
                        
                    // In quarter view the type goes to the opposite of the stored old type, so an
                    // old type of JPEG starts H.264; the old type itself stays as it was.
                    case 0:
                        // Quarter begin
                        if(m_client.oldType() == R.string.button_type_jpge) {
                            m_client.setType(R.string.button_type_h264);
                        }else {
                            m_client.setType(R.string.button_type_jpge);
                        }
                        m_client.setOldType(m_client.oldType());
                        break;
                        
                    default:
                        Log.i(LOGTAG, "__typeClickCallback.onClick: default error");
                        break;
                    }
                    // Turn 0 returns to single-channel view whatever the previous turn was.
                    m_client.setChannelTurn(0);
                }
                
                m_handler.sendEmptyMessage(4097);
                
            }
        };
        
        View.OnClickListener ptzClickCallback = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_client.setPTZMode(true);
                
                // INVISIBLE keeps the toolbar's space, unlike the GONE used in onBackPressed and
                // onConfigurationChanged.
                m_mainToolbar.setVisibility(View.INVISIBLE);
                // In landscape the channel panel is hidden as well; in portrait it stays shown
                // above the PTZ toolbar.
                if(m_orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    findViewById(R.id.channel_panel_layout).setVisibility(View.GONE);
                    m_ptzToolbarLandscape.setVisibility(View.VISIBLE);
                }else {
                    m_ptzToolbarPortrait.setVisibility(View.VISIBLE);
                }
                m_ptzModeImage.setVisibility(View.VISIBLE);
            }
        };
        
        View.OnClickListener playbackClickCallback = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleToPlaybackActivity();
            
            }
        };
        
        findViewById(R.id.button_quarter).setOnClickListener(quarterClickCallback);
        findViewById(R.id.button_login).setOnClickListener(loginClickCallback);
        findViewById(R.id.button_channel).setOnClickListener(chClickCallback);
        findViewById(R.id.button_type).setOnClickListener(typeClickCallback);
        findViewById(R.id.button_ptz).setOnClickListener(ptzClickCallback);
        findViewById(R.id.button_playback).setOnClickListener(playbackClickCallback);
    }
    
    /**
     * Hides only the PTZ toolbar for the cached orientation, using INVISIBLE, then restores the
     * channel panel and main toolbar.
     */
    private void exitPTZMode() {
        m_client.setPTZMode(false);
        if(m_orientation == Configuration.ORIENTATION_LANDSCAPE) {
            m_ptzToolbarLandscape.setVisibility(View.INVISIBLE);
        }else {
            m_ptzToolbarPortrait.setVisibility(View.INVISIBLE);
        }
        m_ptzModeImage.setVisibility(View.INVISIBLE);
        findViewById(R.id.channel_panel_layout).setVisibility(View.VISIBLE);
        m_mainToolbar.setVisibility(View.VISIBLE);
    }
    
    // PTZ touch messages: 16392 iris open, 16393 iris close, 16394 focus in,
    // 16395 focus out, 16399 stop.
    private void handlePTZPortraintEventListener() {
        // The portrait and landscape sets of PTZ listeners match and differ only in the buttons
        // they are bound to.
        View.OnClickListener exitPTZPortraintClickCallback = new View.OnClickListener() {
            public void onClick(View arg0) {
                exitPTZMode();
            }
        };
        
        View.OnClickListener goPresetPortraintClickCallback = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(R.id.main_dialog_ptz_go_present);
            }
        };
        
        View.OnClickListener setPresetPortraintClickCallback = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(R.id.main_dialog_ptz_set_present);
            }
        };
        
        // Pressing starts the action and lifting sends the stop message; returning false lets the
        // button keep its normal touch handling.
        View.OnTouchListener irisOpenPortraintTouchCallback = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch(action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN :
                    m_event.sendMessage(16392);
                    break;
                    
                case MotionEvent.ACTION_UP :
                    m_event.sendMessage(16399);
                    break;
                }
                return false;
            }
        };
        
        View.OnTouchListener irisClosePortraintTouchCallback = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch(action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN :
                    m_event.sendMessage(16393);
                    break;
                    
                case MotionEvent.ACTION_UP :
                    m_event.sendMessage(16399);
                    break;
                }
                return false;
            }
        };
        
        View.OnTouchListener focusOutPortraintTouchCallback = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch(action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN :
                    m_event.sendMessage(16395);
                    break;
                    
                case MotionEvent.ACTION_UP :
                    m_event.sendMessage(16399);
                    break;
                }
                return false;
            }
        };
        
        View.OnTouchListener focusInPortraintTouchCallback = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch(action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN :
                    m_event.sendMessage(16394);
                    break;
                    
                case MotionEvent.ACTION_UP :
                    m_event.sendMessage(16399);
                    break;
                }
                return false;
            }
        };
        
        // These ids live in the portrait PTZ toolbar that handleLayoutContext attached earlier.
        findViewById(R.id.button_exit_p).setOnClickListener(exitPTZPortraintClickCallback);
        findViewById(R.id.button_go_preset_p).setOnClickListener(goPresetPortraintClickCallback);
        findViewById(R.id.button_set_preset_p).setOnClickListener(setPresetPortraintClickCallback);
        findViewById(R.id.button_iris_open_p).setOnTouchListener(irisOpenPortraintTouchCallback);
        findViewById(R.id.button_iris_close_p).setOnTouchListener(irisClosePortraintTouchCallback);
        findViewById(R.id.button_focus_out_p).setOnTouchListener(focusOutPortraintTouchCallback);
        findViewById(R.id.button_focus_in_p).setOnTouchListener(focusInPortraintTouchCallback);
    }
    
    /**
     * Mirrors the portrait setup for the landscape PTZ toolbar's buttons, using the same message
     * codes.
     */
    private void handlePTZLandscapeEventListener() {
        View.OnClickListener exitPTZLandscapeClickCallback = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitPTZMode();
            }
        };
        
        View.OnClickListener goPresetLandscapeClickCallback = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(R.id.main_dialog_ptz_go_present);
            }
        };
        
        View.OnClickListener setPresetLandscapeClickCallback = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(R.id.main_dialog_ptz_set_present);
            }
        };
        
        View.OnTouchListener irisOpenLandscapeTouchCallback = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch(action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN :
                    m_event.sendMessage(16392);
                    break;
                    
                case MotionEvent.ACTION_UP :
                    m_event.sendMessage(16399);
                    break;
                }
                return false;
            }
        };
        
        View.OnTouchListener irisCloseLandscapeTouchCallback = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch(action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN :
                    m_event.sendMessage(16393);
                    break;
                    
                case MotionEvent.ACTION_UP :
                    m_event.sendMessage(16399);
                    break;
                }
                return false;
            }
        };
        
        View.OnTouchListener focusOutLandscapeTouchCallback = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch(action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN :
                    m_event.sendMessage(16395);
                    break;
                    
                case MotionEvent.ACTION_UP :
                    m_event.sendMessage(16399);
                    break;
                }
                return false;
            }
        };
        
        View.OnTouchListener focusInLandscapeTouchCallback = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch(action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN :
                    m_event.sendMessage(16394);
                    break;
                    
                case MotionEvent.ACTION_UP :
                    m_event.sendMessage(16399);
                    break;
                }
                return false;
            }
        };
        
        // Binds to the landscape button ids exactly as written, including those ending in 1.
        findViewById(R.id.button_exit_l).setOnClickListener(exitPTZLandscapeClickCallback);
        findViewById(R.id.button_go_preset_1).setOnClickListener(goPresetLandscapeClickCallback);
        findViewById(R.id.button_set_preset_l).setOnClickListener(setPresetLandscapeClickCallback);
        findViewById(R.id.button_iris_open_1).setOnTouchListener(irisOpenLandscapeTouchCallback);
        findViewById(R.id.button_iris_close_l).setOnTouchListener(irisCloseLandscapeTouchCallback);
        findViewById(R.id.button_focus_out_l).setOnTouchListener(focusOutLandscapeTouchCallback);
        findViewById(R.id.button_focus_in_l).setOnTouchListener(focusInLandscapeTouchCallback);
    }
    
    public void dismissMessage() {
        synchronized(this){
            // Only dismisses; the popup object is kept until the next showMessage replaces it.
            if(m_popupShower != null) {
                m_popupShower.dismiss();
            }
            
        }
    }
    
    /**
     * Replaces any current popup with a new one showing the given text, and shows it at once
     * through runOnUiThread instead of the handler.
     */
    public void showMessage(String msg) {
        synchronized(this){
            if(m_popupShower == null) {
                m_popupShower = new ProgressShower(this);
            }else {
                // A popup still on screen is closed before its reference is dropped, so only one
                // is shown.
                if(m_popupShower.isShowing() == true){
                    m_popupShower.dismiss();
                }
                m_popupShower = null;
                m_popupShower = new ProgressShower(this);
            }
            
            m_popupShower.setMessage(msg);
            runOnUiThread(m_popupShower);
            
        }
    }
    
    /**
     * Like the String version but takes a string resource id, and the popup is shown later when
     * the handler processes 4102.
     */
    public void showMessage(int msg) {
        synchronized(this){
            if(m_popupShower == null) {
                m_popupShower = new ProgressShower(this);
            }else {
                if(m_popupShower.isShowing() == true){
                    m_popupShower.dismiss();
                }
                m_popupShower = null;
                m_popupShower = new ProgressShower(this);
            }
            
            m_popupShower.setMessage(UIMainActivity.this.getString(msg));
            // show the progress dialog via the handler
            sendMessage(4102);
        }
    }
    
    /**
     * Posts to the UI handler so callers on any thread can reach the handleMessage cases;
     * Message.obtain reuses pooled messages.
     */
    public void sendMessage(int what, int arg1, int arg2) {
        Message message = Message.obtain();
        message.what = what;
        message.arg1 = arg1;
        message.arg2 = arg2;
        m_handler.sendMessage(message);
    }
    
    public void sendMessage(int what, int arg1) {
        Message message = Message.obtain();
        message.what = what;
        message.arg1 = arg1;
        m_handler.sendMessage(message);
    }
    
    /**
     * Sends a message with only the code, so arg1 and arg2 are 0.
     */
    public void sendMessage(int what) {
        m_handler.sendEmptyMessage(what);
    }
    
    /**
     * Reports the width in pixels for the current orientation, so it swaps with the height when
     * the device turns.
     */
    public float getScreenWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }
    
    public float getScreenHeight() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }
    
}
