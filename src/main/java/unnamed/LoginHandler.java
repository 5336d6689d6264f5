/*
 * Receives the login SDK's result. On failure it warns the user, finishes the activity and kills
 * the process, so nothing runs after this callback. On success it copies the token, secret, user
 * id and first proxy host into MainCanvas statics, and raises loginPending as the final step.
 */
package unnamed;

import android.os.Process;

import com.renbebex.MainActivity;
import com.tencent.android.sdk.OpenApiSdk;
import com.tencent.android.sdk.SdkCallException;
import com.tencent.android.sdk.SdkHandler;
import com.tencent.android.sdk.common.CommonUtil;

/**
 * Login callback: failure ends the app, success copies credentials and proxy host into MainCanvas.
 */
public class LoginHandler implements SdkHandler {
	final MainActivity activity;

	public LoginHandler(MainActivity gamingActivity) {
		this.activity = gamingActivity;
	}

	@Override
	public void onFailure(SdkCallException e) {
		Tools.logDebug("doRequestLogin onFailure");
		CommonUtil.showWaningToast(this.activity, "还未登陆,请登陆!");
		
		this.activity.finish();
		// Killing the process and exiting after finish makes sure the app ends with the activity.
		Process.killProcess(Process.myPid());
		System.exit(0);
	}

	@Override
	public void onSuccess(String data, int code) {
		CommonUtil.showWaningToast(this.activity, "登录成功");
		
		Tools.logDebug("登录获取token成功了....");
		
		// Every value comes from the SDK singleton; the open key and both channel values are only
		// logged, never stored.
		String token = OpenApiSdk.getInstance_2().getTokenFromShare();
		Tools.logDebug("token received: " + (token != null));

		String secret = OpenApiSdk.getInstance_2().getSecretFromShare();
		Tools.logDebug("secret received: " + (secret != null));

		String userId = OpenApiSdk.getInstance_2().getUserId();

		Tools.logDebug("userId: " + userId);

		String openId = OpenApiSdk.getInstance_2().getOpenKey();

		Tools.logDebug("openKey received: " + (openId != null));

		// Token, secret and user id go into MainCanvas.accountPassword, accountEmail and
		// accountName3.
		MainCanvas.accountPassword = token;
		MainCanvas.accountEmail = secret;
		MainCanvas.accountName3 = userId;
		
		String proxyip = OpenApiSdk.getInstance_2().getProxyIpList();
		Tools.logDebug("proxyip: " + proxyip);
		// "%3A" becomes ":" and "%3B" is removed, then the host is cut at the first remaining ';';
		// a null list would throw here.
		String proxyHost = proxyip.replace("%3A", ":").replace("%3B", "");
		// Example: "h1%3A80;h2%3A81" becomes "h1:80;h2:81" and is cut to "h1:80". A list with no
		// literal ';' is kept whole.
		int separator = proxyHost.indexOf(";");
		if(separator >= 0){
			proxyHost = proxyHost.substring(0, separator);
		}
		MainCanvas.savedName = proxyHost;
		Tools.logDebug("proxyip: " + MainCanvas.savedName);

		String gamehallChannle = OpenApiSdk.getInstance_2()
				.getGameHallChannel();
		Tools.logDebug("gameHallChanel: " + gamehallChannle);

		String gamehallPayChannle = OpenApiSdk.getInstance_2()
				.getGameHallPayChannel();
		Tools.logDebug("gameHallPayChanel:" + gamehallPayChannle);
		
		// Set last, after all MainCanvas values are in place.
		MainCanvas.loginPending = true;
	}
}
