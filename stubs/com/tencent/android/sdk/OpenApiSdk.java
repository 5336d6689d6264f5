/*
 * Stand-in for the platform SDK's entry class (com.tencent.android.sdk.OpenApiSdk), an outside
 * party's sign-in and payment service that is not part of this project. Only the members the
 * program calls. Sign-in answers success with the values in the public fields below (a run or
 * test may set them first); payment answers unpaid unless a test calls setPayAnswer. Results
 * arrive later on the main looper, as a real service answers.
 */
package com.tencent.android.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class OpenApiSdk {

	public static Context mContext;

	// Values sign-in answers with.
	public static String token = "";
	public static String secret = "";
	public static String userId = "";
	public static String openKey = "";
	// "host%3Aport" entries; the QQ-hall channels connect to the first one.
	public static String proxyIpList = "127.0.0.1%3A9100";
	public static String gameHallChannel = "";
	public static String gameHallPayChannel = "";

	// HTML a paid order answers with; null answers unpaid.
	private static String payAnswer;

	private static OpenApiSdk instance;

	public static void setmContext(Context context) {
		mContext = context;
	}

	public static Context getmContext() {
		return mContext;
	}

	public static synchronized OpenApiSdk getInstance() {
		if (instance == null) {
			instance = new OpenApiSdk();
		}
		return instance;
	}

	public static OpenApiSdk getInstance_2() {
		return getInstance();
	}

	/** For a test only: the next orders answer paid with this HTML (null: unpaid again). */
	public static void setPayAnswer(String html) {
		payAnswer = html;
	}

	public void doRequestLogin(final SdkHandler handler, int type) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				handler.onSuccess("", 0);
			}
		});
	}

	public void doPayProxy(final SdkHandler handler, String retUrl, String linkId) {
		final String html = payAnswer;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (html == null) {
					handler.onFailure(new SdkCallException("not paid", -1));
				} else {
					handler.onSuccess(html, 0);
				}
			}
		});
	}

	public void unregisterResultReceiver() {
	}

	public String getTokenFromShare() {
		return token;
	}

	public String getSecretFromShare() {
		return secret;
	}

	public String getUserId() {
		return userId;
	}

	public String getOpenKey() {
		return openKey;
	}

	public String getProxyIpList() {
		return proxyIpList;
	}

	public String getGameHallChannel() {
		return gameHallChannel;
	}

	public String getGameHallPayChannel() {
		return gameHallPayChannel;
	}
}
