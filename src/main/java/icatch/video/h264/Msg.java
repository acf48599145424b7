/*
 * Integer codes, grouped so that each family shares a high hex digit: 0x1000 main, 0x2000 decode,
 * 0x3000 client, 0x4000 DVR and PTZ, 0x5000 login, 0x6000 render, 0x7000 playback. The EXCEPTION_
 * codes instead hold string resource ids. Every value in the class is distinct, so a switch over
 * them cannot hit duplicate labels.
 */
package icatch.video.h264;

public class Msg {
	public static final int ID  									= -1;

	/**
	 * The login family also includes ACTION_CONNECT at 0x5001, declared further down, between
	 * these two.
	 */
	public static final int AC_LOGIN  								= 0x5000;
	public static final int AC_LOGIN_BACK_PRESS						= 0x5002;
	
	public static final int AC_MAIN  								= 0x1000;
	public static final int AC_MAIN_CONNECT							= 0x1001;
	public static final int AC_MAIN_CONNECT_WITHOUT_POPUP			= 0x1002;
	public static final int AC_MAIN_SET_DIALOG						= 0x1003;
	public static final int AC_MAIN_RESET_DIALOG					= 0x1004;
	public static final int AC_MAIN_SET_LAYOUT_VISIBLE				= 0x1005;
	public static final int AC_MAIN_POPUP							= 0x1006;
	
	public static final int AC_PLAYBACK  							= 0x7000;

	public static final int ACTION_CONNECT						= 0x5001;

	/**
	 * Each family has a base value ending in 000, with its sub-events numbered upward from 1.
	 */
	public static final int DECODE  								= 0x2000;
	public static final int DECODE_KEEP_DRAW						= 0x2001;
	public static final int DECODE_STOP_DRAW						= 0x2002;
	public static final int DECODE_START_DRAW						= 0x2003;
	public static final int DECODE_STREAM_END						= 0x2004;
	public static final int DECODE_FIRST_I_FRAME					= 0x2005;
	
	public static final int RENDER_FIRST_I_FRAME				    = 0x6000;
	
	public static final int CLIENT  								= 0x3000;
	public static final int CLIENT_CONNECT_FAILED					= 0x3001;	
	public static final int CLIENT_CONNECT_SUCCESS					= 0x3002;
	public static final int CLIENT_CONNECT_STOP						= 0x3003;
	public static final int CLIENT_FIRST_I_FRAME					= 0x3004;

	/**
	 * This family has no separate base constant: CONNECT_START takes 0x4000 itself. The PTZ
	 * commands run from 0x4006 to 0x400F, and the PTZ query pair sits at 0x4010 and 0x4011.
	 */
	public static final int DVROBOT_CONNECT_START					= 0x4000;
	public static final int DVROBOT_CONNECT_STOP					= 0x4001;
	public static final int DVROBOT_CONNECT_FAILED					= 0x4002;	
	public static final int DVROBOT_GET_CHANNEL_COUNT				= 0x4003;	
	public static final int DVROBOT_SET_CHANNLE_DIALOG				= 0x4004;
	public static final int DVROBOT_SET_CURRENT_CHANNEL_NAME		= 0x4005;
	public static final int DVROBOT_PTZ_GO_PRESET					= 0x4006;
	public static final int DVROBOT_PTZ_SET_PRESET					= 0x4007;	
	public static final int DVROBOT_PTZ_IRIS_OPEN					= 0x4008;
	public static final int DVROBOT_PTZ_IRIS_CLOSE					= 0x4009;
	public static final int DVROBOT_PTZ_FOCUS_IN					= 0x400A;
	public static final int DVROBOT_PTZ_FOCUS_OUT					= 0x400B;
	public static final int DVROBOT_PTZ_PANTILT						= 0x400C;
	public static final int DVROBOT_PTZ_ZOOMIN						= 0x400D;
	public static final int DVROBOT_PTZ_ZOOMOUT						= 0x400E;
	public static final int DVROBOT_PTZ_STOP						= 0x400F;	
	public static final int DVROBOT_GET_PTZ							= 0x4010;
	public static final int DVROBOT_GOT_PTZ							= 0x4011;
	
	// exception codes are string resource ids of the matching messages
	public static final int EXCEPTION  								= 2131099683;
	/**
	 * These literals must equal the generated R.string ids, so adding or reordering string
	 * resources means updating them to match.
	 */
	public static final int EXCEPTION_CHANNEL_UNAVAILABLE			= 2131099692;
	public static final int EXCEPTION_HTTP_401_UNAUTHORIZED			= 2131099693;
	public static final int EXCEPTION_SOCKET_TIMEOUT				= 2131099684;
	public static final int EXCEPTION_UNKNOWN_HOST                  = 2131099685;
	public static final int EXCEPTION_IO             				= 2131099686;
	public static final int EXCEPTION_IO_TIMEOUT             		= 2131099687;
	public static final int EXCEPTION_BAD_ADDRESS            		= 2131099688;
	public static final int EXCEPTION_CONNECT_REFUSED          		= 2131099689;
	public static final int EXCEPTION_OUT_OUT_MEMORY          		= 2131099690;
	public static final int EXCEPTION_RECEIVE_STREAM          		= 2131099691;
	public static final int EXCEPTION_CONNECT_FAILED          		= 2131099697;
	public static final int EXCEPTION_MODEL_NOT_EXIST          		= 2131099698;
	public static final int EXCEPTION_IP_OR_PASSWORD_EMPTY     		= 2131099700;
	
	/**
	 * Unlike the codes above, this is a small hex value in the 0x9000 range rather than a resource
	 * id.
	 */
	public static final int EXCEPTION_THREAD_RUN_FALSE = 0x9009;
}
