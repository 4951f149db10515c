/*
 * Collects device and app details once, then reports tracking events to a remote collector as HTTP
 * GET query strings, each carrying an MD5 hex signature. A single static instance created by
 * initTracker holds all state; the static entry points change its fields and hand off to protected
 * senders. The main senders post to the activity's UI thread, where an AsyncTask fetches the URL
 * in the background and onPostExecute passes the reply to onResponseService. Replies drive flags
 * kept in the activity's private SharedPreferences and start the repeating alive request after a
 * login reply. Other static calls read _inst, so initTracker has to run first.
 */
package com.zaltatia.tracker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every value lives in fields of the one _inst object, and the protected senders read those shared
 * fields when they build a URL.
 */
public class GSNTracker {
	
	// String-Constant
	private static final String KEY_FIRST_OPEN = "gsn_tracker_first_time_open";
	/**
	 * KEY_SOURCE keeps the URL-encoded source JSON until the server confirms it. KEY_SOURCE_LOG
	 * becomes true once it is confirmed, and from then on sendLogSource sends nothing.
	 */
	private static final String KEY_SOURCE = "gsn_tracker_source_download";
	private static final String KEY_SOURCE_LOG = "gsn_tracker_source_send_log";
	
	// URL,app info Parameter
	public static final String SDK_VERSION 									= "GSNTracker 3.2";
	public static final String SDK_VERSION_SHORT 							= "3.2";
	private static final String DEFAULT_PARTNER 							= "GSN";
	private static final String APP_OS 										= "Android";
	/**
	 * Each base URL ends with "?", so the builders append the query straight after it, starting
	 * with partnerid=.
	 */
	private static final String URL_TEST 									= "https://203.0.113.28/TrackClickInstall/log_directclient.php?";
	private static final String URL_DEBUG_TEST 								= "https://203.0.113.28/TrackClickInstall/log_direct_debug.php?";
	private static final String URL_PRODUCT 								= "https://collector.example/TrackClickInstall/log_directclient.php?";
	private static final String URL_DEBUG_PRODUCT							= "https://collector.example/TrackClickInstall/log_direct_debug.php?";
	private static final String URL_AMAZON 									= "https://collector-asia.example/TrackClickInstall/log_directclient.php?";
	private static final String URL_DEBUG_AMAZON 							= "https://collector.example/TrackClickInstall/log_direct_debug.php?"; 
	
	// Get url by local
	public static final int LOCAL_TEST 										= 0;
	public static final int LOCAL_VIETNAM 									= 1;
	public static final int LOCAL_AMAZON 									= 2;
	
	// String Action
	private static final String  ACTION_ALIVE								= "ALIVE";
	private static final String  ACTION_LOGIN								= "LOGIN";
	private static final String  ACTION_SOURCE								= "SOURCE";
	private static final String  ACTION_INSTALL								= "INSTALL";
	private static final String  ACTION_ACTIVE_APP							= "ACTIVE";
	/**
	 * Alive intervals are in milliseconds, 30 seconds and 2 minutes. clear() uses only the short
	 * one, as the default.
	 */
	private static final int TIME_REPEAT_LOG_ALIVE_SHORT 					= 30000;
	private static final int TIME_REPEAT_LOG_ALIVE_LONG 					= 120000;
	
	// Log Parameter
	public static final String LOG_LOAD_START 								= "LOAD_START";
	public static final String LOG_LOAD_SUCCESS 							= "LOAD_SUCCESS";
	public static final String LOG_UPDATE_ERROR 							= "UPDATE_ERROR";
	public static final String LOG_JS_ERROR 								= "JS_ERROR";
	public static final String LOG_IMAGE_LOADFAIL 							= "IMAGE_LOADFAIL";
	public static final String LOG_LOGIN_FAIL 								= "LOGIN_FAIL";
	
	// Characters that need to replace by none filter string
	private static final String[] FILTER_STRING							= {"\r","\n","|","%5Cr","%5Cn","%7C"};
	private static final String FILTER_REPLACE 								= "";
	
	// Instance GSNTracker
	private static GSNTracker _inst;
	
	// Install-referrer listener
	private IGSNListener listener;
	
	// Test-Mode control
	protected boolean _testSDK;
	/**
	 * Gates every debug-log sender and sendLogDebug. It defaults to false, so the log* entry
	 * points send nothing until setEnableLog(true) is called.
	 */
	protected boolean isEnableLog;
	
	// Enable log alive
	protected boolean _isEnableAliveLog;
	/**
	 * _isEnableAliveLog is checked on every alive tick. _isStartAliveLog lets onResponseService
	 * start the alive loop only once per instance.
	 */
	protected boolean _isStartAliveLog;

	// URL to Request server
	protected String urlRequest;
	protected String urlLog;
	
	// Info of App
	protected String partnerId;
	protected String appName;
	protected String appOS;
	protected String appVersion;
	/**
	 * Holds ANDROID_ID, or "uniqueId_error" when that lookup threw. It feeds both signature
	 * methods.
	 */
	protected String uniqueId;
	/**
	 * Set by login and read only by generateAliveURL.
	 */
	protected String zName;
	protected String zId;
	
	// Action API
	protected String actionTime;
	protected String actionType;
	
	// Detail Info of api
	protected String deviceInfo;
	protected String sourceInfo;
	protected String accountInfo;
	
	// Signature
	protected String signature;
	
	// Time-Repeat for alive-api
	protected int _timeAliveInterval;
	 
	// Callback use Interval
	protected Runnable _runnableAlive;
	protected Handler _handlerAlive;
	
	// Information of Device
	protected String osVersion;
	protected String deviceModel;
	
	// Manage by application
	protected boolean _isCacheSource;
	protected Activity _activity;
	protected Context  _context;
	
	public GSNTracker() {
		clear();
	}
	
	// Init Tracker
	public static void initTracker(Activity _a){
		try {
			Log.i(SDK_VERSION, "SDK Version " + SDK_VERSION_SHORT);
			_inst = new GSNTracker();
			_inst.initApp(_a);
			_inst.loadCache();
		} catch (Exception e) {
			Log.i(SDK_VERSION, "initTracker error "+e.getMessage());
		}
	}
	
	// Init set TestSDK
	public static void setTestSDK(boolean enabled){
		try {
			// Switches both URLs together between the test and production pairs. _testSDK also
			// decides whether clearCache does anything.
			_inst._testSDK 			= enabled;
			_inst.urlRequest 		= _inst._testSDK ? URL_TEST : URL_PRODUCT;
			_inst.urlLog 			= _inst._testSDK ? URL_DEBUG_TEST : URL_DEBUG_PRODUCT;
			Log.i(SDK_VERSION, "setTestSDK "+_inst.urlRequest);
		} catch (Exception e) {
			Log.i(SDK_VERSION, "setTestSDK Error");
		}
	}
	
	// Change URL by local
	public static void changeLocalURL(int local){
		try {
			// Example: LOCAL_AMAZON sends requests to URL_AMAZON, sends debug logs to
			// URL_DEBUG_PRODUCT, and leaves _testSDK false, so clearCache does nothing.
			_inst._testSDK 			= local == LOCAL_TEST;
			switch (local) {
				case LOCAL_TEST:
					_inst.urlRequest = URL_TEST;
					_inst.urlLog = URL_DEBUG_TEST;
					break;
				case LOCAL_VIETNAM:
					_inst.urlRequest = URL_PRODUCT;
					_inst.urlLog = URL_DEBUG_PRODUCT;
					break;
				case LOCAL_AMAZON:
					_inst.urlRequest = URL_AMAZON;
					_inst.urlLog = URL_DEBUG_PRODUCT;
					break;
				default:
					break;
			}
			Log.i(SDK_VERSION, "changeLocalURL "+local+" -> "+_inst.urlRequest);
		} catch (Exception e) {
			Log.i(SDK_VERSION, "changeLocalURL Error");
		}
	}
	
	// Set Alive-Interval
	public static void setTimeAliveInterval(int time){
		try {
			// No range check is applied. The value goes unchanged to Handler.postDelayed on each
			// alive tick.
			_inst._timeAliveInterval = time;
			Log.i(SDK_VERSION, "setTimeAliveInterval "+_inst._timeAliveInterval);
		} catch (Exception e) {
			Log.i(SDK_VERSION, "setTimeAliveInterval Error");
		}
	}
	
	// Set enable log debug
	public static void setEnableLog(boolean enabled){
		try {
			_inst.isEnableLog = enabled;
			Log.i(SDK_VERSION, "setEnableLog "+_inst.isEnableLog);
		} catch (Exception e) {
			Log.i(SDK_VERSION, "setEnableLog Error");
		}
	}
	
	// Set listener
	public static void setListener(IGSNListener newListener){
		try {
			// Only install() uses the listener. It is called on the caller's thread before the
			// source is stored or sent.
			_inst.listener = newListener;
		} catch (Exception e) {
			Log.i(SDK_VERSION, "setListener Error");
		}
	}
	
	// Set new parners id
	public static void setPartnerID(String pId){
		try {
			// partnerId goes into every URL and into the main signature, but not into
			// initSignatureLog's hash.
			_inst.partnerId = pId;
		} catch (Exception e) {
			Log.i(SDK_VERSION, "setPartnerId Error");
		}
	}
	
	// Set info of application
	public static void setAppInfo(String aName,String aVersion){
		try {
			// appOS stays empty from clear() until this runs, so any request built earlier has
			// empty appname, appVersion and appOS.
			_inst.appName = aName;
			_inst.appVersion = aVersion;
			_inst.appOS = APP_OS;
		} catch (Exception e) {
			Log.i(SDK_VERSION, "setAppInfo Error");
		}
	}
	
	// Set enable log alive
	public static void setEnableAlive(boolean enabled){
		try {
			_inst._isEnableAliveLog = enabled;
			Log.i(SDK_VERSION, "setEnableAlive "+_inst._isEnableAliveLog);
		} catch (Exception e) {
			Log.i(SDK_VERSION, "setEnableAlive Error");
		}
	}
	
	// Method set-info App _ send Active-App Log
	public static void activeGame(String aName,String aVersion){
		// It has no catch of its own, unlike the other entry points. The active report carries the
		// app info set on the line before.
		setAppInfo(aName, aVersion);
		_inst.sendLogActiveApp();
	}
	
	// First-send log open app
	public static void sendTracking(){
		try {
			// Sends INSTALL while the first-open flag is still true and ACTIVE after that. Then it
			// resends a source cached at startup, which sendLogSource skips if the source was
			// already confirmed.
			_inst.sendLogOpenApp();
		
			if (_inst._isCacheSource) 
				_inst.sendLogSource(); 
		} catch (Exception e) {
			Log.i(SDK_VERSION, "sendTracking Error");
		}
	}
	
	// Receive info of login account
	public static void login(
			String aId, 
			String aType, 
			String oId, 
			String zName
			){
		try {
			// Nulls become empty strings so the JSON below and the alive query never contain the
			// text null.
			if (aId 	== null) aId = "";
			if (aType	== null) aType = "";
			if (oId 	== null) oId = "";
			if (zName 	== null) zName = "";
			
			// zName and zId are also sent, encoded, by every later alive request.
			_inst.zName = zName;
			_inst.zId = aId;
			
			// JSONObject.quote wraps each value in quotes and escapes quotes and backslashes. For
			// example, aId of a"b gives "AccountID":"a\"b". filterString then removes CR, LF and
			// pipes before encoding.
			String aInfo = "";
			aInfo = aInfo + "{";
			aInfo = aInfo + "\"AccountID\":" + JSONObject.quote(aId) + ",";
			aInfo = aInfo + "\"AccountType\":" + JSONObject.quote(aType) + ",";
			aInfo = aInfo + "\"OpenAccount\":" + JSONObject.quote(oId) + ",";
			aInfo = aInfo + "\"ZingName\":" + JSONObject.quote(zName);
			aInfo = aInfo + "}";
			
			aInfo = filterString(aInfo);
			
			try {
				// The stored value is already encoded. If the encoding fails, accountInfo is left
				// empty and the login still goes out.
				_inst.accountInfo = URLEncoder.encode(aInfo, "utf-8");
			} catch (UnsupportedEncodingException e) {
				_inst.accountInfo = "";
			}

			// A parsed reply to this request starts the alive loop in onResponseService.
			_inst.sendLogLogin();
		} catch (Exception e) {
			Log.i(SDK_VERSION, "login Error");
		}
	}
	
	// Method install source download
	public static void install(String _source){
		try {
			// A null or empty source is ignored completely: the listener is not called and nothing
			// is stored or sent.
			if (_source == null || _source.equals("")) return;
			
			_inst.callListener(_source);
			
			String sInfo = "";
			sInfo = sInfo + "{";
			// The source goes between the quotes as given. For example, abc becomes
			// {"Source":"abc"} before filtering and encoding.
			sInfo = sInfo + "\"Source\":\"" + _source + "\"";
			sInfo = sInfo + "}";
			
			sInfo = filterString(sInfo);
			
			try {
				_inst.sourceInfo = URLEncoder.encode(sInfo, "utf-8");
			} catch (UnsupportedEncodingException e) {
				_inst.sourceInfo = "";
			}
			
			// sendLogSource saves sourceInfo before it sends. If the request fails, loadCache
			// finds the saved copy on the next start and sendTracking resends it.
			_inst.sendLogSource();
		} catch (Exception e) {
			Log.i(SDK_VERSION, "install error");
		}
	}
	
	//====================================================================
	// log inner game
	//====================================================================
	
	// Log for start load game , update
	public static void logLoadStart() {
		// Each log* entry point only forwards to its sender. The sender returns at once unless
		// setEnableLog(true) was called.
		try {
			_inst.sendLoadStart();
		} catch (Exception e) {
			Log.i(SDK_VERSION, "logLoadStartError");
		}
	}
	
	// Log for end load game, update
	public static void logLoadSuccess(boolean skipUpdate) {
		try {
			_inst.sendLoadSuccess(skipUpdate);
		} catch (Exception e) {
			Log.i(SDK_VERSION, "logLoadSuccessError");
		}
	}
	
	// Log for update error
	public static void logUpdateError(String message) {
		try {
			_inst.sendUpdateError(message);
		} catch (Exception e) {
			Log.i(SDK_VERSION, "logLoadSuccessError");
		}
	}
	
	// Log JS error
	public static void logJSError(String fileName, String lineNo, String message,String jsVersion) {
		try {
			_inst.sendLogJSError(fileName, lineNo, message, jsVersion);
		} catch (Exception e) {
			Log.i(SDK_VERSION, "logLoadSuccessError");
		}
	}
	
	// Log image load fail
	public static void logImageLoadFail(String filename) {
		try {
			_inst.sendLogImageLoadFail(filename);
		} catch (Exception e) {
			Log.i(SDK_VERSION, "logLoadSuccessError");
		}
	}
	
	// Log login fail
	public static void logLoginFail(String loginType, String errorType, String accountName, String message) {
		try {
			_inst.sendLogLoginFail(loginType, errorType, accountName, message);
		} catch (Exception e) {
			Log.i(SDK_VERSION, "logLoadSuccessError");
		}
	}
	
	//###################################################################
	//###################################################################
	// Behaviour
	//###################################################################
	//###################################################################
	
	// Clear data
	protected void clear(){
		
		_activity						= null;
		_context						= null;
		
		_testSDK						= false;
		isEnableLog						= false;
		// Alive reporting is on by default, but no alive request is sent until a login reply
		// arrives.
		_isEnableAliveLog				= true;
		_isStartAliveLog 				= false;
		
		// Production URLs are the default until setTestSDK or changeLocalURL changes them.
		urlRequest						= URL_PRODUCT;
		urlLog							= URL_DEBUG_PRODUCT;
		partnerId						= DEFAULT_PARTNER;
		appName							= "";
		appOS							= "";
		appVersion						= "";
		uniqueId						= "";
		zName							= "";
		zId								= "";
		 
		actionTime						= "";
		actionType						= "";
		
		deviceInfo						= "";
		sourceInfo						= "";
		accountInfo						= "";
		
		signature						= "";
		
		_timeAliveInterval				= TIME_REPEAT_LOG_ALIVE_SHORT;
	}
	
	// load Cache when main activity start
	protected void loadCache(){
		// Read cached source from SharedPreferences
        SharedPreferences sharedPref 	= _activity.getPreferences(Context.MODE_PRIVATE);
        
        // Uses contains rather than the stored value, so an empty string saved under KEY_SOURCE
        // still counts as a cached source. Activity.getPreferences is scoped to the activity's
        // class, so all keys belong to the activity passed to initTracker.
        _isCacheSource 					= sharedPref.contains(KEY_SOURCE);
        if (_isCacheSource) {
        	sourceInfo 					= sharedPref.getString(KEY_SOURCE, "");
		}
	}
	
	// Init _activity and Context from caller
	protected void initApp(Activity _a){
		_activity 				= _a;
		// The application context is kept for system services. Preference access still goes
		// through _activity.
		_context 				= _a.getApplicationContext();
		
		String _deviceId		= "uniqueId_error";
		try
		{
			// If this throws, the literal "uniqueId_error" stays and becomes uniqueId.
			_deviceId 			= Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID); 
		}
		catch (Exception e) {
			
		}
		
		// Device model
		String _deviceModel 	= "model_error";
		try {
			// Gives manufacturer and model joined by an underscore.
			_deviceModel         	= Build.MANUFACTURER + "_" + Build.MODEL; 
		}
		catch (Exception e) {
			
		}
		
		String _mac;
		String _ip;
		try {
			// Any exception here, including a null manager or info, sets both values to error
			// literals. formatIpAddress turns the int address into dotted form.
			WifiManager manager 	= (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo   info 		= manager.getConnectionInfo();
			_mac                	= info.getMacAddress(); 
		    _ip 					= Formatter.formatIpAddress(info.getIpAddress());
		}
		catch (Exception e) {
			_mac 				= "mac_error";
			_ip 				= "ip_error";
			Log.e("GSNTracker", "Network Error "+e.getMessage());
		}
		
		String _osVersion = Build.VERSION.RELEASE;
        
        // The device JSON is assembled by hand, with each value placed between quotes exactly as
        // read.
        String dInfo = "";
        dInfo = dInfo + "{";
        dInfo = dInfo + "\"IP\":\"" + _ip + "\",";
        dInfo = dInfo + "\"DeviceModel\":\"" + _deviceModel + "\",";
        dInfo = dInfo + "\"DeviceID\":\"" + _deviceId + "\",";
        dInfo = dInfo + "\"MAC\":\"" + _mac + "\",";
        dInfo = dInfo + "\"OSVersion\":\"" + _osVersion + "\"";
        dInfo = dInfo + "}";
		
        // Kept as separate filtered, URL-encoded copies for the OSVersion and DeviceModel
        // parameters of the debug logs.
        osVersion = formatString(_osVersion);
        deviceModel = formatString(_deviceModel);
        
        // Filtering happens before encoding, so raw CR, LF and pipe characters never reach the
        // encoded deviceinfo parameter.
        String s = filterString(dInfo);
        try {
        	deviceInfo 		= URLEncoder.encode(s, "utf-8");
        } catch (Exception e) {
			deviceInfo = "";
		}
        		
        uniqueId = _deviceId;  
	}
	
	// Create signature
	protected void initSignature(){
		
		// Create signature
        String md5_str 			= "";
        String a_Time 			= "";
        // Example: actionTime 1234567890123 gives a_Time 890123. A string of six characters or
        // fewer is used whole, and an empty one adds nothing.
        if (actionTime.length()>6) {
        	a_Time 				= actionTime.substring(actionTime.length()-6, actionTime.length());
		}
        else {
        	a_Time = actionTime;
		}
        
        md5_str = partnerId + appName + uniqueId + a_Time + actionType;
        
        //try to encrypt sig
        try {
        	MessageDigest md = MessageDigest.getInstance("MD5");
        	// getBytes uses the platform default charset, so the input bytes depend on it.
        	md.update(md5_str.getBytes());
        	byte[] messageDigest = md.digest();
        	StringBuilder hexString = new StringBuilder();
        	
        	for (byte finalData : messageDigest) {
        		
        		// The mask stops sign extension: byte -1 becomes ff rather than ffffffff. Padding
        		// turns a single digit such as a into 0a, so the result is always 32 hex
        		// characters.
        		String h = Integer.toHexString(0xFF & finalData);
        		
        		while (h.length() < 2) {
        			h = "0" + h;
				}
        		
        		hexString.append(h);
        	}
        	
        	signature = hexString.toString();
		} catch (Exception e) {
			// The error literal is sent as the sig value, so the request still goes out.
			signature = "md5_error_encrypt";
			Log.i(SDK_VERSION, "String-MD5 encrypt error");
		}
	}
	
	// Create signature log
	protected void initSignatureLog(){
		
		// Create signature
        String md5_str 			= "";
        String a_Time 			= "";
        if (actionTime.length()>6) {
        	a_Time 				= actionTime.substring(actionTime.length()-6, actionTime.length());
		}
        else {
        	a_Time = actionTime;
		}
        
        // This hash leaves out partnerId, which is the only difference from initSignature.
        md5_str = appName + uniqueId + a_Time + actionType;
        
        //try to encrypt sig
        try {
        	MessageDigest md = MessageDigest.getInstance("MD5");
        	md.update(md5_str.getBytes());
        	byte[] messageDigest = md.digest();
        	StringBuilder hexString = new StringBuilder();
        	
        	for (byte finalData : messageDigest) {
        		
        		String h = Integer.toHexString(0xFF & finalData);
        		
        		while (h.length() < 2) {
        			h = "0" + h;
				}
        		
        		hexString.append(h);
        	}
        	
        	signature = hexString.toString();
		} catch (Exception e) {
			signature = "md5_error_encrypt";
			Log.i(SDK_VERSION, "String-MD5 encrypt error");
		}
	}
	
	// Call listener if setListener
	protected void callListener(String _referrer) {
		// Nothing happens when no listener is set.
		if (listener != null) 
			listener.onInstallReferrer(_referrer);
	}
	
	// Behavior
	// Check Log install or active
	protected void sendLogOpenApp(){
		// The flag stays true until an INSTALL reply with Result 1, so every launch before that
		// sends INSTALL again instead of ACTIVE.
		if (checkFirstOpenApp()){
			sendLogInstall();
		}
		else {
			sendLogActiveApp();
		}
	}
	
	// Send log install
	protected void sendLogInstall(){
		
		try {
			// Make sure this is the first open application by getting parameter
            if (checkFirstOpenApp()) {
                
            	if (_activity!=null) {
            		// The URL is built inside run on the UI thread, so its timestamp and signature
            		// reflect the moment the request is sent. The AsyncTask is also started from
            		// that thread.
            		_activity.runOnUiThread(new Runnable() {
						
						public void run() {
							
							try {
								
								TrackerServices tServices = new TrackerServices();
				            	tServices.execute(generateInstallURL(), ACTION_INSTALL);
				            	
							} catch (Exception e) {
								Log.i(SDK_VERSION, "SendLogInstall Thread Exception "+e.getMessage());
							}
						}
					});
				}
            }
		} catch (Exception e) {
			Log.i(SDK_VERSION, "SendLogInstall Exception "+e.getMessage());
		}
        
	}
	
	// Send log get source
	protected void sendLogSource(){
		
		try {
			// Once the source is confirmed, neither a new install() source nor a cached one is
			// ever sent again. The source is saved before sending so it survives a failed request.
			if (!checkSourceLogged()) { // If this source not logged
				
				// update cache to shared preferences
				saveSource();
				if (_activity!=null) {
            		_activity.runOnUiThread(new Runnable() {
						
						public void run() {
							try {
								TrackerServices tServices = new TrackerServices();
								tServices.execute(generateSourceURL(), ACTION_SOURCE);
							} catch (Exception e) {
								Log.i(SDK_VERSION, "SendLogSource Thread Exception "+e.getMessage());
							}
							
						}
					});
				}
				
			}
		} catch (Exception e) {
			Log.i(SDK_VERSION, "SendLogSource Exception "+e.getMessage());
		}
		
	}
	 
	// Send log login
	protected void sendLogLogin(){
		
		try {
			// There is no flag check here, so every login() call sends a request.
			if (_activity!=null) {
        		_activity.runOnUiThread(new Runnable() {
					
					public void run() {
						try {
							TrackerServices tServices = new TrackerServices();
				    		tServices.execute(generateLoginURL(), ACTION_LOGIN);
						} catch (Exception e) {
							Log.i(SDK_VERSION, "SendLogLogin Thread Exception "+e.getMessage());
						}
						
					}
				});
			}
		} catch (Exception e) {
			Log.i(SDK_VERSION, "SendLogLogin Exception "+e.getMessage());
		}
	}
	
	// Send log active app
	protected void sendLogActiveApp(){
		
		try {
			// No flag is checked here, so every sendTracking or activeGame call that reaches this
			// sends ACTIVE.
			if (_activity!=null) {
        		_activity.runOnUiThread(new Runnable() {
					
					public void run() {
						try {
							TrackerServices tServices = new TrackerServices();
				    		tServices.execute(generateActiveAppURL(), ACTION_ACTIVE_APP);
						} catch (Exception e) {
							Log.i(SDK_VERSION, "sendLogActiveApp Thread Exception "+e.getMessage());
						}
						
					}
				});
			}
		} catch (Exception e) {
			Log.i(SDK_VERSION, "sendLogActiveApp Exception "+e.getMessage());
		}
	}
	
	// Send log alive
	protected void sendLogAlive(){
		// When alive reporting is disabled, only the request is skipped. The handler loop keeps
		// rescheduling itself.
		if (_isEnableAliveLog) {
			
			try {
				if (_activity!=null) {
	        		_activity.runOnUiThread(new Runnable() {
						
						public void run() {
							try {
								TrackerServices tServices = new TrackerServices();
					    		tServices.execute(generateAliveURL(), ACTION_ALIVE);
							}
							catch (Exception e) {
								Log.i(SDK_VERSION, "sendLogAlive Thread Exception "+e.getMessage());
							}
							
						}
					});
				}
			} catch (Exception e) {
				Log.i(SDK_VERSION, "sendLogAlive Exception "+e.getMessage());
			}
		}
	}
	
	// Log event load game start
	protected void sendLoadStart(){
		// Each debug sender follows the same steps. It stamps actionTime and actionType, signs
		// with initSignatureLog, builds on urlLog on the caller's thread, and passes the URL to
		// sendLogDebug.
		if (!isEnableLog) return;
		
		String url = "";
		try {
			actionTime = String.valueOf(System.currentTimeMillis());
	        actionType = LOG_LOAD_START;
	        initSignatureLog();
	        
	        url = urlLog;
	        
			url = url + "partnerid=" + partnerId;
			url = url + "&appname=" + appName;
			url = url + "&appOS=" + appOS;
			url = url + "&appVersion=" + appVersion;
			url = url + "&uniqueid=" + uniqueId;
			url = url + "&actiontype=" + actionType;
			url = url + "&actiontime=" + actionTime;
			
			url = url + "&OSVersion=" + osVersion;
			url = url + "&DeviceModel=" + deviceModel;
			
			url = url + "&sig=" + signature;
			
	        sendLogDebug(actionType, url);
		} catch (Exception e) {
			Log.i(SDK_VERSION, "sendLoadStart Exception "+e.getMessage());
		}
		
	}
	
	// Log event load game success
	protected void sendLoadSuccess(boolean skipUpdate){
		if (!isEnableLog) return;
		
		String url = "";
		try {
			actionTime = String.valueOf(System.currentTimeMillis());
	        actionType = LOG_LOAD_SUCCESS;
	        initSignatureLog(); 
	        
			url = urlLog;
	        
			url = url + "partnerid=" + partnerId;
			url = url + "&appname=" + appName;
			url = url + "&appOS=" + appOS;
			url = url + "&appVersion=" + appVersion;
			url = url + "&uniqueid=" + uniqueId;
			url = url + "&actiontype=" + actionType;
			url = url + "&actiontime=" + actionTime;
			
			url = url + "&OSVersion=" + osVersion;
			url = url + "&DeviceModel=" + deviceModel;
			
			// Message carries SKIP_UPDATE when skipUpdate is true and is empty otherwise.
			url = url + "&Message="+formatString(skipUpdate ? "SKIP_UPDATE" : "");
			
			url = url + "&sig=" + signature;
			
	        sendLogDebug(actionType, url);
		} catch (Exception e) {
			Log.i(SDK_VERSION, "sendLoadSuccess Exception "+e.getMessage());
		}
		
	}
	
	// Log update error 
	protected void sendUpdateError(String message){
		if (!isEnableLog) return;
		
		String url = "";
		try {
			actionTime = String.valueOf(System.currentTimeMillis());
	        actionType = LOG_UPDATE_ERROR;
	        initSignatureLog();
	        
			url = urlLog;
	        
			url = url + "partnerid=" + partnerId;
			url = url + "&appname=" + appName;
			url = url + "&appOS=" + appOS;
			url = url + "&appVersion=" + appVersion;
			url = url + "&uniqueid=" + uniqueId;
			url = url + "&actiontype=" + actionType;
			url = url + "&actiontime=" + actionTime;
			
			url = url + "&OSVersion=" + osVersion;
			url = url + "&DeviceModel=" + deviceModel;
			
			// formatString turns null into empty, filters, then URL-encodes. For example, a
			// message of a b| becomes a+b.
			url = url + "&ErrorMessage=" + formatString(message);
			
			url = url + "&sig=" + signature;
			
	        sendLogDebug(actionType, url);
		} catch (Exception e) {
			Log.i(SDK_VERSION, "sendUpdateError Exception "+e.getMessage());
		}
        
	}
	
	// Log JS error 
	protected void sendLogJSError(String fileName,String lineNo,String message,String jsVersion){
		if (!isEnableLog) return;
		
		String url = "";
		try {
			actionTime = String.valueOf(System.currentTimeMillis());
	        actionType = LOG_JS_ERROR;
	        initSignatureLog();
	        
			url = urlLog;
	        
			url = url + "partnerid=" + partnerId;
			url = url + "&appname=" + appName;
			url = url + "&appOS=" + appOS;
			url = url + "&appVersion=" + appVersion;
			url = url + "&uniqueid=" + uniqueId;
			url = url + "&actiontype=" + actionType;
			url = url + "&actiontime=" + actionTime;
			
			url = url + "&OSVersion=" + osVersion;
			url = url + "&DeviceModel=" + deviceModel;
			
			// All four caller values pass through formatString, so nulls become empty parameters.
			url = url + "&FileName=" + formatString(fileName);
			url = url + "&LineNo=" + formatString(lineNo);
			url = url + "&versionCode=" + formatString(jsVersion);
			url = url + "&ErrorMessage=" + formatString(message);
			
			url = url + "&sig=" + signature;
			
	        sendLogDebug(actionType, url);
		} catch (Exception e) {
			Log.i(SDK_VERSION, "sendLogJSError Exception "+e.getMessage());
		}
        
	}
	
	// Log image load fail
	protected void sendLogImageLoadFail(String fileName){
		if (!isEnableLog) return;
		String url = "";
		try {
			actionTime = String.valueOf(System.currentTimeMillis());
	        actionType = LOG_IMAGE_LOADFAIL;
	        initSignatureLog();
	        
			url = urlLog;
	        
			url = url + "partnerid=" + partnerId;
			url = url + "&appname=" + appName;
			url = url + "&appOS=" + appOS;
			url = url + "&appVersion=" + appVersion;
			url = url + "&uniqueid=" + uniqueId;
			url = url + "&actiontype=" + actionType;
			url = url + "&actiontime=" + actionTime;
			
			url = url + "&OSVersion=" + osVersion;
			url = url + "&DeviceModel=" + deviceModel;
			
			// The file name is sent under the ErrorMessage key.
			url = url + "&ErrorMessage=" + formatString(fileName);
			
			url = url + "&sig=" + signature;
			
	        sendLogDebug(actionType, url);
		} catch (Exception e) {
			Log.i(SDK_VERSION, "sendLogLoadFail Exception "+e.getMessage());
		}
        
	}
	
	/**
	 * Builds a LOGIN_FAIL debug URL from the same shared fields as the other debug senders, adding
	 * the four caller values, each formatted.
	 */
	protected void sendLogLoginFail(String loginType,String errorType,String accountName,String message){
		if (!isEnableLog) return;
		
		String url = "";
		try {
			actionTime = String.valueOf(System.currentTimeMillis());
	        actionType = LOG_LOGIN_FAIL;
	        initSignatureLog();
			
	        url = urlLog;
	        
			url = url + "partnerid=" + partnerId;
			url = url + "&appname=" + appName;
			url = url + "&appOS=" + appOS;
			url = url + "&appVersion=" + appVersion;
			url = url + "&uniqueid=" + uniqueId;
			url = url + "&actiontype=" + actionType;
			url = url + "&actiontime=" + actionTime;
			
			url = url + "&OSVersion=" + osVersion;
			url = url + "&DeviceModel=" + deviceModel;
			
			url = url + "&LoginType=" + formatString(loginType);
			url = url + "&ErrorType=" + formatString(errorType);
			url = url + "&AccountName=" + formatString(accountName);
			url = url + "&ErrorMessage=" + formatString(message);
			
			url = url + "&sig=" + signature;
			
	        sendLogDebug(actionType, url);
		} catch (Exception e) {
			Log.i(SDK_VERSION, "sendLogLoginFail Exception "+e.getMessage());
		}
        
	}
	
	// Helper send logDebug
	protected void sendLogDebug(String actionType,String url){
		
		// This repeats the callers' gate, so it also stops any other caller while logging is off.
		if (!isEnableLog) return;
		
		try {
			if (_activity!=null) {
        		_activity.runOnUiThread(new Runnable() {
					
					public void run() {
						try {
							TrackerServices tServices = new TrackerServices();
				    		// url and actionType here are the method parameters captured by the
				    		// runnable, not the shared actionType field. A later change to that
				    		// field does not affect this request.
				    		tServices.execute(url, actionType);
						}
						catch (Exception e) {
							Log.i(SDK_VERSION, "sendLogDebug Thread Exception "+e.getMessage());
						}
						
					}
				});
			}
		} catch (Exception e) {
			Log.i(SDK_VERSION, "sendLogDebug Exception "+e.getMessage());
		}
	}
	
	// Generator URL
	
	// Generate URL for Source API
	protected String generateSourceURL(){
		
		// It runs on the UI thread from sendLogSource's runnable, so the timestamp is taken when
		// the request is sent.
		actionTime = String.valueOf(System.currentTimeMillis());
        actionType = ACTION_SOURCE;
        
        initSignature();
        
        String url = "";
        
		url = url + "partnerid=" + partnerId;
		url = url + "&appname=" + appName;
		url = url + "&appOS=" + appOS;
		url = url + "&appVersion=" + appVersion;
		url = url + "&uniqueid=" + uniqueId;
		url = url + "&actiontype=" + actionType;
		url = url + "&actiontime=" + actionTime;
		// sourceInfo holds either a value just encoded by install or one read back from
		// preferences.
		url = url + "&sourceinfo=" + sourceInfo;
		
		url = url + "&sig=" + signature;
		
		// Full URL
        return urlRequest + url;
	}
	
	// Generate URL for Instal API
	protected String generateInstallURL(){
		
		actionTime = String.valueOf(System.currentTimeMillis());
        actionType = ACTION_INSTALL;
        
        initSignature();
        
        String url = "";
        
		url = url + "partnerid=" + partnerId;
		url = url + "&appname=" + appName;
		url = url + "&appOS=" + appOS;
		url = url + "&appVersion=" + appVersion;
		url = url + "&uniqueid=" + uniqueId;
		url = url + "&actiontype=" + actionType;
		url = url + "&actiontime=" + actionTime;
		// Install and active requests carry the same fields and differ only in actionType.
		url = url + "&deviceinfo=" + deviceInfo;
		
		url = url + "&sig=" + signature;
		
		// Full URL
        return urlRequest + url;
	}
	
	// Generator URL for ActiveApp API
	protected String generateActiveAppURL(){
		
		actionTime = String.valueOf(System.currentTimeMillis());
        actionType = ACTION_ACTIVE_APP;
        
        initSignature();
        
        String url = "";
        
		url = url + "partnerid=" + partnerId;
		url = url + "&appname=" + appName;
		url = url + "&appOS=" + appOS;
		url = url + "&appVersion=" + appVersion;
		url = url + "&uniqueid=" + uniqueId;
		url = url + "&actiontype=" + actionType;
		url = url + "&actiontime=" + actionTime;
		url = url + "&deviceinfo=" + deviceInfo;
		
		url = url + "&sig=" + signature;
		
		// Full URL
        return urlRequest + url;
	}
	
	// Generate URL for Alive api
	protected String generateAliveURL(){
		
		// This builder signs inline instead of calling initSignature. Its hash is partnerId,
		// appName, the last six characters of the time and ALIVE, with no uniqueId.
		actionTime = String.valueOf(System.currentTimeMillis());
        actionType = ACTION_ALIVE;
        
        // Create signature
        String md5_str 			= "";
        String a_Time 			= "";
        // The same six-character rule applies as in initSignature. For example, 1234567890123
        // gives 890123.
        if (actionTime.length()>6) {
        	a_Time 				= actionTime.substring(actionTime.length()-6, actionTime.length());
		}
        else {
        	a_Time = actionTime;
		}
        
        md5_str = partnerId + appName + a_Time + actionType;
        
        //try to encrypt sig
        try {
        	MessageDigest md = MessageDigest.getInstance("MD5");
        	md.update(md5_str.getBytes());
        	byte[] messageDigest = md.digest();
        	StringBuilder hexString = new StringBuilder();
        	
        	for (byte finalData : messageDigest) {
        		
        		// The same mask and padding apply as in initSignature, giving a 32-character hex
        		// string.
        		String h = Integer.toHexString(0xFF & finalData);
        		
        		while (h.length() < 2) {
        			h = "0" + h;
				}
        		
        		hexString.append(h);
        	}
        	
        	signature = hexString.toString();
		} catch (Exception e) {
			signature = "md5_error_encrypt";
			Log.i(SDK_VERSION, "String-MD5 encrypt error");
		}
        
        String url = "";
        
		url = url + "partnerid=" + partnerId;
		url = url + "&appname=" + appName;
		url = url + "&appOS=" + appOS;
		url = url + "&appVersion=" + appVersion;
		url = url + "&uniqueid=" + uniqueId;
		url = url + "&actiontype=" + actionType;
		url = url + "&actiontime=" + actionTime;
		
		// Both values are empty until login() runs. formatString encodes them here because login
		// stored them raw.
		url = url + "&ZingName=" + formatString(zName);
		url = url + "&ZingID=" + formatString(zId);
		url = url + "&SDKVersion=" + SDK_VERSION_SHORT;
		// fps is always sent as the fixed value 60.
		url = url + "&fps=60";
		
		url = url + "&sig=" + signature;
		
		// Full URL
        return urlRequest + url;
	}
	
	// Generate URL Login-API
	protected String generateLoginURL(){
		
		actionTime = String.valueOf(System.currentTimeMillis());
        actionType = ACTION_LOGIN;
        
        // The login signature uses the same hash input as install and active, with LOGIN as
        // actionType.
        initSignature();
        
        String url = "";
        
		url = url + "partnerid=" + partnerId;
		url = url + "&appname=" + appName;
		url = url + "&appOS=" + appOS;
		url = url + "&appVersion=" + appVersion;
		url = url + "&uniqueid=" + uniqueId;
		url = url + "&actiontype=" + actionType;
		url = url + "&actiontime=" + actionTime;
		url = url + "&deviceinfo=" + deviceInfo;
		// accountInfo is empty until login() has run, and login sends this request right after
		// setting it.
		url = url + "&accountinfo=" + accountInfo;
		
		url = url + "&sig=" + signature;
		
		// Full URL
        return urlRequest + url;
	}
	
	// Filter all string input
	protected static String filterString(String input){
		
		try {
			if (input != null) {
			
				String normalInput = input;
				String filterS = "";
				
				for (int i = 0; i < FILTER_STRING.length; i++) {
					
					filterS = FILTER_STRING[i];
					// The loop repeats while a match remains, because a removal can join new
					// matches. For example, %5C%5Crr becomes %5Cr and then the empty string.
					while (normalInput.indexOf(filterS) > -1) {
						normalInput = normalInput.replace(filterS, FILTER_REPLACE);
					}
					
				}
				
				input = normalInput;
			}
		} catch (Exception e) {
			Log.i(SDK_VERSION, "FilterString error !");
		}
		
		return input;
		
	}
	
	// Format string with filter and encode method
	protected static String formatString(String input){
		
		// Example: a b| is filtered to a b and encoded to a+b, because URLEncoder writes a space
		// as +.
		if (input == null)  input = "";
		
		try{
			
			input = filterString(input);
			
		}
		catch(Exception exd){
			
			// If filtering or encoding throws, the value is kept with a prefix so the parameter is
			// never dropped.
			input = "filter_" + input;
		}
		
		try {
			input = URLEncoder.encode(input, "utf-8");
		} catch (Exception e) {
			input = "exception_" + input;
		}
		
		return input;
	}
	
	
	//=================================================================================
	// Source Cache
	//=================================================================================
	
	// Save cache source
	protected void saveSource(){
		
		// commit writes synchronously on the calling thread, so the source is on disk before the
		// request is queued.
		SharedPreferences sharedPref = _activity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
        
		editor.putString(KEY_SOURCE, sourceInfo);
        editor.commit();
	}
	
	// Remove cache source
	protected void removeSource(){
		
		// Removing the cached source and setting the logged flag happen in one commit, so they
		// cannot end up half applied.
		SharedPreferences sharedPref = _activity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		
		editor.remove(KEY_SOURCE);
		editor.putBoolean(KEY_SOURCE_LOG, true);
		editor.commit();
	}
	
	
	// check logged source
	protected boolean checkSourceLogged(){
		SharedPreferences sharedPref = _activity.getPreferences(Context.MODE_PRIVATE);
		// A missing key reads as false, so sources are reported until a success reply arrives.
		return sharedPref.getBoolean(KEY_SOURCE_LOG, false);
	}
	
	
	//=================================================================================
	// First Flag open
	//=================================================================================
	
	// check first open of application
	protected boolean checkFirstOpenApp(){
		SharedPreferences sharedPref = _activity.getPreferences(Context.MODE_PRIVATE);
		// A missing key defaults to true, so a fresh install or cleared preferences counts as a
		// first open.
		return sharedPref.getBoolean(KEY_FIRST_OPEN, true);
	}
	
	// reset first-send log flag
	protected void firstOpenSuccess() {
        // Store first-open flag on SharedPreferences
        SharedPreferences sharedPref 	= _activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Called only after an INSTALL reply with Result 1. From then on sendLogOpenApp sends
        // ACTIVE.
        editor.putBoolean(KEY_FIRST_OPEN, false);
        editor.commit();
	}
	
	//=================================================================================
	// Receive Message from server
	//=================================================================================
	
	private class TrackerServices extends AsyncTask<String, Void, String> {
			
			/**
			 * Set in doInBackground and read in onPostExecute of the same task. Each request
			 * creates its own task, so values never mix between requests.
			 */
			private String actionType = "";
			
			@Override
			protected String doInBackground(String... params) {
			    
				String url = "";
				try {
					// If no URL is passed, url stays empty, and the override check below finds no
					// scheme and is skipped.
					url 			= params[0]; // set URL(api for request)
				} catch (Exception e) {
				}
				
				try {
					actionType 		= params[1]; // set(api for request)
				} catch (Exception e) {
					actionType = "";
				}
				
				// System property gsntracker.server (e.g. http://127.0.0.1:8801), when set, replaces
				// the scheme, host and port; path and query stay as written.
				String server = System.getProperty("gsntracker.server");
				int host = url.indexOf("://");
				if (server != null && host > -1 && url.indexOf('/', host + 3) > -1)
					url = server + url.substring(url.indexOf('/', host + 3));
            	
            	Log.i(SDK_VERSION, "TrackerService URL : "+url);
            	HttpGet request = new HttpGet(url);
            	HttpClient httpClient = new DefaultHttpClient();
            	String s;
            	// Any network or read failure gives {}. That parses but has no Result key, so
            	// onResponseService takes no action.
            	try {
					HttpResponse response = httpClient.execute(request);
					s = EntityUtils.toString(response.getEntity());
				} catch (Exception e) {
					Log.i(SDK_VERSION, "TrackerServices Error : "+e.getMessage());
					s = "{}";
				}
				// A new client is created and shut down for every request, so no connections are
				// reused.
				httpClient.getConnectionManager().shutdown();
				
            	return s;
		    }
		    
		    @Override
			protected void onPostExecute(String _result) {
		        super.onPostExecute(_result);
		        // The reply goes to the current _inst, which is the newest instance if initTracker
		        // ran again.
		        _inst.onResponseService(actionType,_result);
		    }
		}
	
	/**
	 * Result is read as a string and then parsed. The 999 value marks a reply with no usable
	 * Result, and such a reply causes no action.
	 */
	protected void onResponseService(String actType, String _result){
		
		Log.i(SDK_VERSION, "onResponseService with action "+actType+" : "+_result);
		
		int result 			= 999;
		JSONObject obj;
		
		try {
			obj = new JSONObject(_result);
			// A missing Result key throws JSONException here, which leaves obj null.
			result 			= Integer.valueOf(obj.getString("Result"));
		}
		catch (JSONException jsExe) {
			obj = null;
		}
		
		if (obj != null && result != 999) {
			
			// Install Action
			if (actType.equalsIgnoreCase(ACTION_INSTALL)) {
				// Only Result 1 clears the first-open flag. Any other code leaves it set, so
				// INSTALL is sent again on the next launch.
				if (result == 1) {
					firstOpenSuccess();
				}
			}
			// Login Action
			else if (actType.equalsIgnoreCase(ACTION_LOGIN)) {
				
				// Any parsed login Result starts the loop, not only 1. Creating the Handler on the
				// UI thread binds it to the main looper.
				_activity.runOnUiThread(new Runnable() {
					
					public void run() {
						
						if (!_isStartAliveLog) {
							
							Log.i(SDK_VERSION, "start log alive");
							
							// Define Interval-runnable
							_runnableAlive = new Runnable() {
								
								public void run() {
									
									sendLogAlive();
									// The runnable reschedules itself after each send. With the
									// default 30000, alive requests go out at 30 s, 60 s and so on
									// after the login reply.
									_handlerAlive.postDelayed(_runnableAlive, _timeAliveInterval);
									
								}
							};
							
							_handlerAlive = new Handler();
							_isStartAliveLog = true;
							_handlerAlive.postDelayed(_runnableAlive, _timeAliveInterval);
							
						}
						
					}
				});
				
			}
			// Source action
			else if (actType.equalsIgnoreCase(ACTION_SOURCE)) {
				// Only Result 1 removes the cached source and marks it logged.
				if (result == 1) {
					removeSource();
				}
			}
			
		}
		
	}
	
	//=================================================================================
	// Get result from log Response
	//=================================================================================
	
	protected int resultCodeResponse(String _result){
				
		// Returns the Result value, or 0 when the JSON has no Result or cannot be parsed.
		try {
			JSONObject obj 		= new JSONObject(_result);
			if (obj.has("Result")) {
				return Integer.valueOf(obj.getString("Result"));
			}
		} catch (JSONException jsExe) {
			
		}
		return 0;
	}
	
	//===============================
	// Clear Cache
	//===============================
	public static void clearCache() {
		// It acts only when _testSDK is true. Removing all three keys makes the next launch send
		// INSTALL again and allows a source to be reported again.
		if (_inst._testSDK) {
			
			SharedPreferences sharedPref 	= _inst._activity.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.remove(KEY_SOURCE);
			editor.remove(KEY_FIRST_OPEN);
			editor.remove(KEY_SOURCE_LOG);
	        editor.commit();
	        
		}
	}
	
}
