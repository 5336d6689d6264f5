/*
 * Sends requests from the host app as broadcasts whose action and package come from
 * ActionResString, and turns the replies into Handler messages. The caller first runs init
 * (context, package name, OauthKey), then sets a result Handler and calls registerResultReceiver,
 * which listens on an action formatted from the host package name. Every request except
 * destroyLogger carries that same action in the callbackaction extra. LoginResultReceiver reads
 * the integer result extra, copies tokens into this singleton and the shared OauthKey on success,
 * and forwards each code as the what of an empty message. Most state is static and shared, and
 * each request method catches and only logs its own exceptions.
 */
package com.tencent.sdk.snsjar;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import java.util.List;

public class Sdk2OpenSns {

	/**
	 * Extra keys for request intents; the token keys, OID, OPEN_ID, PROXY_IPLIST, OPEN_KEY,
	 * DOWN_LOGGER_URL and LOGGER_VERSION_CODE are also read back from replies in
	 * LoginResultReceiver.
	 */
	public static final String ACCESS_TOKEN = "token";
	public static final String ACCESS_TOKEN_SECRET = "tokenSecret";

	public static final String OID = "oid";
	public static final String CONSUMER_KEY = "consumerKey";
	public static final String CONSUMER_SECRET = "consumerSecret";

	public static final String CALL_BACK_ACTION = "callbackaction";
	public static final String REQUEST_ID = "requestID";

	/**
	 * Reply extra holding an int code; a reply without it counts as ERRO_LOGIN_EXCEPTION (0).
	 */
	public static final String RESULT = "result";

	public static final String OPEN_ID = "open_id";
	public static final String APP_ID = "appid";
	public static final String APP_PACKAGE_NAME = "appPackage";
	public static final String LOGIN_PLATFORM_ID = "loginPlatformId";

	public static final String PROXY_IPLIST = "proxy_ip";
	public static final String OPEN_KEY = "openkey";
	public static final String DOWN_LOGGER_URL = "durl";
	public static final String LOGGER_VERSION_CODE = "loggerVersionCode";

	/**
	 * Sent as the boolean mEnvironment; setTestLoggerEnv maps a string such as "test" to that
	 * boolean.
	 */
	public static final String INTENT_LOGGER_IS_TESTVERSION = "loggerEnvType";
	public static final String REQUEST_LOGGER_VERSION_TEST = "test";
	public static final String REQUEST_LOGGER_VERSION_FORMAL = "formal";
	
	public static final String SDK_VERSION_CODE = "sdkVersionCode";

	// below for check environment
	public static final String REQUEST_TYPE_ID = "requestId";
	/**
	 * Values put under requestId to pick the operation; checkEnvironment, login, payproxy and
	 * destroyLogger are each sent by one request method.
	 */
	public static final String REQUEST_TYPE_VALUE_CONNECT = "connect";
	public static final String REQUEST_TYPE_VALUE_LOGIN = "login";
	public static final String REQUEST_TYPE_VALUE_DESTROYLOGGER = "destroyLogger";
	public static final String REQUEST_TYPE_VALUE_CHCKENVIRONMENT = "checkEnvironment";
	public static final String REQUEST_TYPE_VALUE_PAYPROXY = "payproxy";
	public static final String IS_SDK_FIT_LOGGER = "bSdkFitLogger";

	// below for common param
	public static final String PARAM_COMMON_CHANNEL_ID = "channelId";
	public static final String PARAM_COMMON_CHID = "chId";
	public static final String PARAM_EXT_PARAM = "extParam";
	public static final String PARAM_EXT_PARAM2 = "extParam2";
	public static final String PARAM_GAME_TYPE = "gt";

	public static final String SELF_DEFINE_LOGIN_UI = "selfDefineLoginUI";

	public static final String SELF_RESOUCE_PATH = "selfResoucePath";
	public static final String SELF_SCREEN_ORITATION = "SelfScreenOritation";

	/**
	 * These codes share one number space with the success and error codes below, because they
	 * arrive in the same result extra or go out as a Handler message what; LOGGER_NEED_UPDATE is
	 * raised locally when a reply has a download URL.
	 */
	public static final int KEY_PRESS_RETURN = 8000;
	public static final int KEY_PRESS_HOME = 8001;
	public static final int SDKVERSION_UNFIT_LOGGERVERSION = 8002;
	public static final int LOGGER_NEED_UPDATE = 8003;

	public static final int MAIN_ACTIVITY_REQUEST_CODE = 2001;

	/**
	 * Success codes read from the reply's result extra; SUCC_GET_START_TO_LOGIN is accepted
	 * without any message to the handler.
	 */
	public static final int SUCC_GET_START_TO_LOGIN = 2;
	public static final int SUCC_GET_TOKEN_SECRET = 4;
	public static final int SUCC_GET_OPENSDK_CORE_ENVIRONMENT = 10;

	/**
	 * -9000 and -9001 are produced locally instead of sending a broadcast; -9002, -1 and 0 arrive
	 * in replies and are relayed unchanged.
	 */
	public static final int ERRO_CONSUMERINFO_TOKEN_INFO_INCOMPLETE = -9000;
	public static final int ERRO_NETWORK_NOT_CONNECTED = -9001;
	public static final int ERRO_REQUESTID_CANNOT_RECOGNITION = -9002;
	public static final int ERRO_CONNECT_LOGIN_FAIL = -9003;
	public static final int ERRO_GET_TOKEN_SECRET_FAIL = -1;
	public static final int ERRO_LOGIN_EXCEPTION = 0;

	// this variable is used to jude whether register loginResultReceiver.
	// Thus, can only create one receiver.
	private static boolean bIsRegistMidLogin = false;

	// single Sdk2OpenSns.
	private static Sdk2OpenSns instance = null;

	/**
	 * Created once and kept across unregister and register cycles, so the same receiver object is
	 * reused.
	 */
	private static LoginResultReceiver resultReceiver = null;
	/**
	 * Context used to register the receiver and send every broadcast; it is set by init and
	 * required before any request, and the key-press cases cast it to Activity.
	 */
	private static Context mContext = null;
	private static Context mMainContext = null;
	private static String mAppPackageName = null;
	private static String mAppName;
	private static String mSdkVersionCode = null;
	private static String mLoggerVersionCode = null;
	private static OauthKey mOauth = null;
	/**
	 * Receives every outcome as an empty message whose what is the code; it must be set before
	 * requests that can fail locally and before replies arrive.
	 */
	private static Handler mResultHandler = null;
	private String TAG = "middleLayerJar";
	private boolean mEnvironment = true;

	/**
	 * Empty until a SUCC_GET_TOKEN_SECRET reply; after that each holds the matching extra, which
	 * is null if that extra was absent.
	 */
	private String accessToken = "";
	private String accessTokenSecret = "";
	private String openId = "";
	private String oidKey = "";
	private String downLoggerUrl = "";
	private String openKey = "";
	private String proxyIpList = "";
	private boolean bSdkFitLogger = true;

	private String mSelfUIResoucePath = null;

	private boolean bSelfDefineLoginUi = false;
	private int iScreenOrientation = 0;

	/**
	 * Lazily creates one shared instance; the inner receiver is bound to it, so the token getters
	 * return what that receiver stored.
	 */
	public static Sdk2OpenSns getInstance() {
		if (instance == null) {
			instance = new Sdk2OpenSns();
		}

		return instance;
	}

	/**
	 * Stores the values in static fields, so a later init replaces them for every caller; it
	 * registers nothing and sends nothing.
	 */
	public void init(Context context, boolean environmentType,
			String appPackage, String appName, String sdkVersionCode,
			int screenOrientation, OauthKey oauth) {
		mContext = context;
		mEnvironment = environmentType;
		mAppPackageName = appPackage;
		mAppName = appName;
		mSdkVersionCode = sdkVersionCode;
		iScreenOrientation = screenOrientation;
		mOauth = oauth;
	}

	public void setMainActivityContext(Context mainActivityContext) {
		mMainContext = mainActivityContext;
	}

	public void setScreenOrientation(int screenOrientation) {
		iScreenOrientation = screenOrientation;
	}

	public void setSelfDefinLoginUi(boolean bIsSelfDefinUi) {
		bSelfDefineLoginUi = bIsSelfDefinUi;
	}

	/**
	 * Case is ignored: "TEST" gives true, while "formal" or any other string gives false; a null
	 * argument throws out of this method because nothing here catches it.
	 */
	public void setTestLoggerEnv(String environmentType) {
		if (environmentType.equalsIgnoreCase("test")) {
			mEnvironment = true;
		} else {
			mEnvironment = false;
		}
	}

	/**
	 * Writes into the current OauthKey, so init or setOauthKey must run first; it is the same
	 * object LoginResultReceiver overwrites on success.
	 */
	public void setTokenAndTokenSecret(String token, String secret) {
		mOauth.setTokenKey(token);
		mOauth.setTokenSecrect(secret);
	}

	public void setResultHandler(Handler resultHandler) {
		mResultHandler = resultHandler;
	}

	public void setOauthKey(OauthKey oauth) {
		mOauth = oauth;
	}

	/**
	 * The receiver object is built only once, and the static flag prevents a second
	 * registerReceiver call. The filter action comes from getLoginResultAction, so init must have
	 * set mAppPackageName first.
	 */
	public void registerResultReceiver() {
		try {
			if (resultReceiver == null) {
				resultReceiver = new LoginResultReceiver();
			} else {
				Log.e(TAG,
						"on registerResultReceiver, resultReceiver had been created..");
			}

			if (mContext == null) {
				Log.e(TAG,
						"on registerResultReceiver, mContext is null !!");
			} else {
				if (bIsRegistMidLogin) {
					Log.e(TAG,
							"on registerResultReceiver, resultReceiver had been registed..");
				} else {
					Log.d(TAG,
							"on jar.registerResultReceiver.registerReceiver");
					IntentFilter filter = new IntentFilter(
							getLoginResultAction());
					mContext.registerReceiver(resultReceiver, filter);
					bIsRegistMidLogin = true;
				}
			}
		} catch (Exception e) {
			Log.e(TAG,
					"on registerResultReceiver excepion happend");
		}
	}

	/**
	 * Clearing the flag lets registerResultReceiver register again; if the receiver was not
	 * registered, the platform throws, the catch only logs, and the flag is left unchanged.
	 */
	public void unregisterResultReceiver() {
		try {
			if (mContext == null) {
				Log.e(TAG,
						"on unregisterResultReceiver, mContext is null !!");
			} else {
				mContext.unregisterReceiver(resultReceiver);
				bIsRegistMidLogin = false;
			}
		} catch (Exception e) {
			Log.e(TAG,
					"on unregisterResultReceiver exception happend,msg:" + e.getMessage());
		}
	}

	/**
	 * Only appId is checked, and without trimming: an appId of " " passes here but fails
	 * requestPayProxy. Missing data reaches the handler as -9000 and no broadcast is sent.
	 */
	public void requestLogin() {
		try {
			if (mOauth == null || mOauth.getAppId() == null
					|| mOauth.getAppId().length() == 0) {
				mResultHandler.sendEmptyMessage(ERRO_CONSUMERINFO_TOKEN_INFO_INCOMPLETE);
			} else {
				Intent loginIntent = new Intent(ActionResString.getInstance()
						.getOpenSnsCoreIntentFilterName());
				loginIntent.setPackage(ActionResString.getInstance()
						.getOpenSnsCorePackageName());
				loginIntent.putExtra(REQUEST_TYPE_ID, REQUEST_TYPE_VALUE_LOGIN);
				parseOauthKey2Intent(mOauth, loginIntent);
				loginIntent.putExtra(INTENT_LOGGER_IS_TESTVERSION, mEnvironment);
				loginIntent.putExtra(SELF_DEFINE_LOGIN_UI, bSelfDefineLoginUi);
				loginIntent.putExtra(SELF_SCREEN_ORITATION,
						iScreenOrientation);
				Log.d("jar", "requestLogin ...");
				mContext.sendBroadcast(loginIntent);
			}
		} catch (Exception e) {
			Log.d(TAG, "on Sdk2OpenSns.requestLogin exception, msg:" + e.getMessage());
		}
	}

	/**
	 * All of appId, consumer key and secret, token and token secret must be non-blank; the tokens
	 * come from setTokenAndTokenSecret or a SUCC_GET_TOKEN_SECRET reply.
	 */
	public void requestPayProxy() {
		try {
			if (mOauth == null || ckIsEmpty(mOauth.getAppId())
					|| ckIsEmpty(mOauth.getConsumerKey())
					|| ckIsEmpty(mOauth.getConsumerScrect())
					|| ckIsEmpty(mOauth.getTokenKey())
					|| ckIsEmpty(mOauth.getTokenSecrect())) {
				mResultHandler.sendEmptyMessage(ERRO_CONSUMERINFO_TOKEN_INFO_INCOMPLETE);
			} else {
				Intent payIntent = new Intent(ActionResString.getInstance()
						.getOpenSnsCoreIntentFilterName());
				payIntent.setPackage(ActionResString.getInstance()
						.getOpenSnsCorePackageName());
				payIntent.putExtra(REQUEST_TYPE_ID, REQUEST_TYPE_VALUE_PAYPROXY);
				payIntent.putExtra(INTENT_LOGGER_IS_TESTVERSION, mEnvironment);
				parseOauthKey2Intent(mOauth, payIntent);
				Log.d("jar", "requestPayProxy ...");
				mContext.sendBroadcast(payIntent);
			}
		} catch (Exception e) {
			Log.d(TAG, "on Sdk2OpenSns.requestPayProxy exception, msg:" + e.getMessage());
		}
	}

	public void requestCheckEnvironment() {
		try {
			// Sends the explicit wake-up broadcast first; this happens even when the network check
			// below fails.
			callLoggerActive();
			Intent ckEnvIntent = new Intent(ActionResString.getInstance()
					.getOpenSnsCoreIntentFilterName());
			ckEnvIntent.setPackage(ActionResString.getInstance()
					.getOpenSnsCorePackageName());
			ckEnvIntent.putExtra(REQUEST_TYPE_ID,
					REQUEST_TYPE_VALUE_CHCKENVIRONMENT);
			ckEnvIntent.putExtra(CALL_BACK_ACTION, getLoginResultAction());
			ckEnvIntent.putExtra(APP_PACKAGE_NAME, mAppPackageName);
			ckEnvIntent.putExtra(INTENT_LOGGER_IS_TESTVERSION, mEnvironment);
			ckEnvIntent.putExtra(SDK_VERSION_CODE, mSdkVersionCode);
			Log.d(TAG, "sendCheckEnvironment ...");
			// The network is checked only after the intent is built; with no active connected
			// network the handler gets -9001 and no check request is sent.
			ConnectivityManager connectivity = (ConnectivityManager) mContext
					.getSystemService("connectivity");
			NetworkInfo netinfo = connectivity.getActiveNetworkInfo();
			if (netinfo != null && netinfo.isConnected() == true) {
				mContext.sendBroadcast(ckEnvIntent);
			} else {
				Log.d(TAG, "network not conneted");
				mResultHandler.sendEmptyMessage(ERRO_NETWORK_NOT_CONNECTED);
			}
		} catch (Exception e) {
			Log.d(TAG, "on Sdk2OpenSns.requestCheckEnvironment exception, msg:" + e.getMessage());
		}
	}

	public void requestDestroyLogger() {
		try {
			// Unlike the other requests, this carries no callbackaction or credentials, only the
			// request type.
			Intent destroyIntent = new Intent(ActionResString.getInstance()
					.getOpenSnsCoreIntentFilterName());
			destroyIntent.setPackage(ActionResString.getInstance()
					.getOpenSnsCorePackageName());
			destroyIntent.putExtra(REQUEST_TYPE_ID, REQUEST_TYPE_VALUE_DESTROYLOGGER);
			Log.d(TAG, "requestDestroyLogger ...");
			mContext.sendBroadcast(destroyIntent);
		} catch (Exception e) {
			Log.d(TAG,
					"on Sdk2OpenSns.requestDestroyLogger exception, msg:" + e.getMessage());
		}
	}

	/**
	 * Copies the shared request fields, then always adds the callback action and the SDK version;
	 * OauthKey fields that are null are put as null extras.
	 */
	private void parseOauthKey2Intent(OauthKey oauthKey, Intent intent) {
		if (null != intent && null != oauthKey) {
			intent.putExtra(APP_ID, oauthKey.getAppId());

			intent.putExtra(CONSUMER_KEY, oauthKey.getConsumerKey());
			intent.putExtra(CONSUMER_SECRET, oauthKey.getConsumerScrect());

			intent.putExtra(ACCESS_TOKEN, oauthKey.getTokenKey());
			intent.putExtra(ACCESS_TOKEN_SECRET, oauthKey.getTokenSecrect());

			intent.putExtra(LOGIN_PLATFORM_ID, oauthKey.getPlatformId());
			intent.putExtra(PARAM_GAME_TYPE, oauthKey.getGameType());
			intent.putExtra(PARAM_EXT_PARAM, oauthKey.getExtParam());
			intent.putExtra(PARAM_EXT_PARAM2, oauthKey.getExtParam2());
			intent.putExtra(PARAM_COMMON_CHANNEL_ID, oauthKey.getChannelId());
			intent.putExtra(PARAM_COMMON_CHID, oauthKey.getChId());
			intent.putExtra(CALL_BACK_ACTION, getLoginResultAction());
			intent.putExtra(SDK_VERSION_CODE, mSdkVersionCode);

		}else{
			Log.e(TAG,"parseOauthKey2Intent error. bundle or oauth is null!");
		}
	}
	
	/**
	 * Trims before comparing, so whitespace-only input such as "  " counts as empty, just like
	 * null.
	 */
	private boolean ckIsEmpty(String s) {
		if (s == null || s.trim().equals("")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * setClassName fixes both package and component, so this broadcast goes to that one receiver
	 * class rather than to every receiver matching the action.
	 */
	private void callLoggerActive() {
		try {
			Intent callIntent = new Intent(ActionResString.getInstance()
					.getOpenSnsCoreIntentFilterName());
			callIntent.setClassName(ActionResString.getInstance()
					.getOpenSnsCorePackageName(),
					"com.tencent.android.snscore.RequestBroadCastReceiver");
			mContext.sendBroadcast(callIntent);
		} catch (Exception e) {
			Log.d(TAG,
					"callLoggerActive exception, msg:" + e.getMessage());
		}
	}

	public static String getOpenSnsCorePackageName() {
		return ActionResString.getInstance().getOpenSnsCorePackageName();
	}

	/**
	 * An inner class, so it writes the outer instance's token fields, while mOauth and
	 * mResultHandler are static state shared with every caller.
	 */
	class LoginResultReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// The default 0 equals ERRO_LOGIN_EXCEPTION, so a reply without a result extra is
				// reported as a login exception.
				int result = intent.getIntExtra(RESULT,ERRO_LOGIN_EXCEPTION);
				Log.d("request result:", result + "");
				switch (result) {
				case ERRO_GET_TOKEN_SECRET_FAIL:
					mResultHandler.sendEmptyMessage(ERRO_GET_TOKEN_SECRET_FAIL);
					break;
				case ERRO_REQUESTID_CANNOT_RECOGNITION:
					mResultHandler.sendEmptyMessage(ERRO_REQUESTID_CANNOT_RECOGNITION);
					break;
				case ERRO_LOGIN_EXCEPTION:
					mResultHandler.sendEmptyMessage(ERRO_LOGIN_EXCEPTION);
					break;
				case SUCC_GET_START_TO_LOGIN:
					break;
				case SUCC_GET_TOKEN_SECRET:
					accessToken = intent.getStringExtra(ACCESS_TOKEN);
					accessTokenSecret = intent
							.getStringExtra(ACCESS_TOKEN_SECRET);
					openId = intent.getStringExtra(OPEN_ID);
					oidKey = intent.getStringExtra(OID);
					downLoggerUrl = intent.getStringExtra(DOWN_LOGGER_URL);
					openKey = intent.getStringExtra(OPEN_KEY);
					proxyIpList = intent.getStringExtra(PROXY_IPLIST);
					// A non-blank download URL sends LOGGER_NEED_UPDATE before
					// SUCC_GET_TOKEN_SECRET, so the handler sees the update notice first.
					if (!ckIsEmpty(downLoggerUrl)) {
						mResultHandler.sendEmptyMessage(LOGGER_NEED_UPDATE);
					}
					// Writing the values back lets a later requestPayProxy find the token pair
					// already set.
					if (mOauth != null) {
						mOauth.setDownLoggerUrl(downLoggerUrl);
						mOauth.setTokenKey(accessToken);
						mOauth.setTokenSecrect(accessTokenSecret);
						mOauth.setOidKey(oidKey);
						mOauth.setOpen_id(openId);
						mOauth.setOpenKey(openKey);
						mOauth.setProxy_ip(proxyIpList);
					}
					mResultHandler.sendEmptyMessage(SUCC_GET_TOKEN_SECRET);
					break;
				case SUCC_GET_OPENSDK_CORE_ENVIRONMENT:
					mLoggerVersionCode = intent
							.getStringExtra(LOGGER_VERSION_CODE);
					Log.d(TAG,
							"LoggerVersion" + mLoggerVersionCode);
					mResultHandler.sendEmptyMessage(SUCC_GET_OPENSDK_CORE_ENVIRONMENT);
					break;
				// Posts the code, finishes both Activities and kills this process; both contexts
				// must be Activity instances, or the cast throws into the catch before the kill.
				case KEY_PRESS_RETURN:
					mResultHandler.sendEmptyMessage(KEY_PRESS_RETURN);
					if (mContext != null) {
						((Activity) mContext).finish();
					}
					if (mMainContext != null) {
						((Activity) mMainContext).finish();
					}
					android.os.Process.killProcess(android.os.Process.myPid());
					break;
				case KEY_PRESS_HOME:
					mResultHandler.sendEmptyMessage(KEY_PRESS_HOME);
					if (mContext != null) {
						((Activity) mContext).finish();
					}
					if (mMainContext != null) {
						((Activity) mMainContext).finish();
					}
					android.os.Process.killProcess(android.os.Process.myPid());
					break;
				case SDKVERSION_UNFIT_LOGGERVERSION:
					break;
				default:
					break;
				}
			} catch (Exception e) {
				Log.e(TAG,
						"LoginResultReceiver excepton,msg:" + e.getMessage());
			}
		}
	}

	/**
	 * Fills the native format with mAppPackageName, which gives each host package its own result
	 * action.
	 */
	public String getLoginResultAction() {
		return String.format(ActionResString.getInstance()
				.getOpenSnsJarIntentFilterFormat(), mAppPackageName);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getAccessTokenSecret() {
		return accessTokenSecret;
	}

	public String getOpenId() {
		return openId;
	}

	public String getOpenKey() {
		return openKey;
	}

	public String getProxyIpList() {
		return proxyIpList;
	}

	public String getOidKey() {
		return oidKey;
	}

	/**
	 * Scans every installed app, including uninstalled ones whose data is kept
	 * (GET_UNINSTALLED_PACKAGES), and stops at the first package name equal to the core package;
	 * an empty list returns false.
	 */
	public static boolean checkOpenSnsAppExist(Context context) {
		boolean isInstalled = false;
		List<ApplicationInfo> installedAppList = context.getPackageManager()
				.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
		int allAppSize = installedAppList.size();
		String snsHomePackageName = getOpenSnsCorePackageName();
		for (int i = 0; i < allAppSize; i++) {
			ApplicationInfo applicationInfo = installedAppList.get(i);
			String packagename = applicationInfo.packageName;
			if (packagename.equals(snsHomePackageName)) {
				isInstalled = true;
				break;
			} else {
				isInstalled = false;
			}
		}

		return isInstalled;
	}

}
