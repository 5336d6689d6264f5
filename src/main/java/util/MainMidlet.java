/*
 * Hosts the game canvas on Android and moves work from background threads and the engine onto
 * MainActivity's handler: static helpers and worker methods post numbered Messages, and
 * handleMessage turns each code into a dialog, toast, notification update, music change,
 * preference write or engine state change. Resource updating runs as a chain: checkFirstRun or
 * copyAssetsToDisk seeds md5.txt and bac.txt in app storage, checkUpdate compares the server md5
 * with the local one, and on a mismatch syncResourceList and computeDiff fetch the changed files
 * and rewrite bac.txt entry by entry before message 11 opens the title. The APK update uses
 * startDownload and fetchFileSize, while handler codes 2, 4, 5 and 19 drive its notification,
 * progress text and install. Login fields, sound choice and account type live in the "MD"
 * SharedPreferences file.
 */
package util;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.renbebex.MainActivity;
import com.renbebex.R;
import com.tencent.android.sdk.OpenApiSdk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import stubs.ChannelPayKit;

import unnamed.Display;
import unnamed.DisplayManager;
import unnamed.GameEngine;
import unnamed.MainCanvas;
import unnamed.PaySdkCallback;
import unnamed.FileCheckThread;
import unnamed.CancelHandler;
import unnamed.ClickHandler;
import unnamed.DownloadThread;
import unnamed.UpdateClickListener;
import unnamed.ReturnClickListener;
import unnamed.Tools;

/**
 * Android-side host of the game: owns the MainCanvas, the two MediaPlayers, the download
 * notification and the resource-sync state, and reacts to handler message codes.
 */
public class MainMidlet extends Display {

	/**
	 * Created in initEngine and cleared by releaseEngine; many handler cases dereference it, so
	 * those messages must arrive while it is set.
	 */
	private MainCanvas gameEngine;

	public static byte[] copyBuffer = new byte[1024];
	// 保存升级文件的路径
	public static String apkPath = "";

	/**
	 * Values stored under opKey in each diffList map; computeDiff and applyDiffEntry compare them
	 * with equals, so the four strings only need to stay distinct.
	 */
	public static String opUpdate = "update";
	public static String opAdd = "add";
	public static String opDelete = "delete";

	public static String opSame = "same";
	public static String opKey = "opr";

	// 获取手机运营商信息
	public static int getOperatorIndex() {
		// Maps the subscriber ID's leading digits to an index: 46000 or 46002 gives 0, 46001 gives
		// 1, 46003 gives 2, and a null, empty or other ID gives -1; for example "46001..." returns
		// 1.
		TelephonyManager localTelephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
		String msid = localTelephonyManager.getSubscriberId();

		Tools.logDebug("msid = " + msid);
		if (msid != null && msid.length() != 0) {
			if (msid.startsWith("46000") || msid.startsWith("46002")) {
				// 中国移动
				return 0;
			} else if (msid.startsWith("46001")) {
				// 中国联通
				return 1;
			} else if (msid.startsWith("46003")) {
				// 中国电信
				return 2;
			}
		}

		return -1;
	}

	/**
	 * Ensures tickEngine starts only one check thread; no shown code resets it.
	 */
	private boolean versionChecked = false;

	// gameState 19 calls this every frame: the first call starts the version check, ver.txt
	// against MainCanvas.clientVersion, answered with message 17 (optional update) or 15 (latest)
	public void tickEngine() {
		if (versionChecked) {
			return;
		}
		versionChecked = true;
		new Thread() {
			public void run() {
				// Message 13 (update failed) is prepared first, so a network or number-format
				// exception falls through and still sends a reply.
				Message msg = MainActivity.getInstance().getHandler().obtainMessage(13);
				try {
					String ver = new String(downloadBytes(verUrl), "UTF-8").trim();
					// Versions compare as floats, so "1.10" against "1.9" reads as 1.1 < 1.9 and
					// answers 15 (latest); the server string rides along for the dialog of case
					// 17.
					msg = MainActivity.getInstance().getHandler().obtainMessage(Float.valueOf(ver) > Float.valueOf(MainCanvas.clientVersion) ? 17 : 15);
					msg.getData().putString("ver", ver);
				} catch (Exception e) {
					Tools.logDebug("version check failed " + e);
				}
				MainActivity.getInstance().getHandler().sendMessage(msg);
			}
		}.start();
	}

	Notification notification;
	public static void notifyEngine(MainCanvas engine, String operatorId, int itemId) {
	}

	/**
	 * Last background track asked for, kept so onResume can restart it; -1 means none has been
	 * requested yet.
	 */
	public static int pendingSound = -1;
	public static void playBgMusic(int soundIndex) {
		// Recorded before the checks, so a request made while paused is still replayed by the next
		// onResume.
		pendingSound = soundIndex;
		if (MainCanvas.autoLogin2 && !isPaused) {
			Message msg = MainActivity.getInstance().getHandler().obtainMessage(22);
			Bundle bundle = new Bundle();
			bundle.putInt("soundIndex", soundIndex);

			msg.setData(bundle);
			MainActivity.getInstance().getHandler().sendMessage(msg);
		}
	}

	/**
	 * Code 21 releases bgPlayer on the handler's thread; onPause relies on this to silence music
	 * when the app leaves the foreground.
	 */
	public static void stopMusic() {
		Message msg = MainActivity.getInstance().getHandler().obtainMessage(21);
		MainActivity.getInstance().getHandler().sendMessage(msg);
	}

	/**
	 * Unlike playBgMusic, this neither remembers the index nor checks isPaused, so effects are
	 * dropped rather than replayed.
	 */
	public static void playSfx(int soundIndex) {
		if (MainCanvas.autoLogin2) {
			Message msg = MainActivity.getInstance().getHandler().obtainMessage(20);
			Bundle bundle = new Bundle();
			bundle.putInt("soundIndex", soundIndex);

			msg.setData(bundle);
			MainActivity.getInstance().getHandler().sendMessage(msg);
		}
	}

	/**
	 * Code 7 carries the cost id as "linkId"; case 7 passes only that value on to payForLink.
	 */
	public static void startPayment(String costId) {
		Message msg = MainActivity.getInstance().getHandler().obtainMessage(7);
		Bundle bundle = new Bundle();
		bundle.putString("linkId", costId);
		bundle.putString("goodID", "172");

		msg.setData(bundle);
		MainActivity.getInstance().getHandler().sendMessage(msg);
	}

	// The other channels' recharges (ShopPanel): each hands its order (server|role|time, as the
	// platform's) and the amount to that channel's payment kit, which answers like the platform
	// (PaySdkCallback: the pay page when paid, the failure alert when not).
	public static void payAlipay(int amount) {
		payChannel("alipay", amount);
	}

	public static void pay91Bean(int amount) {
		payChannel("91bean", amount);
	}

	public static void payTBao(int amount) {
		payChannel("tbao", amount);
	}

	public static void openBaoruanPay() {
		payChannel("baoruan", 0);
	}

	public static void payUc(int amount) {
		payChannel("uc", amount);
	}

	public static void payLeQuan(int amount) {
		payChannel("lequan", amount);
	}

	public static void payHuawei(int amount) {
		payChannel("huawei", amount);
	}

	/**
	 * The order is port|roleId|seconds, so port 8001, role 42 and a clock of 1,000,000 ms give
	 * "8001|42|1000"; the callback is bound to the canvas's midlet.
	 */
	private static void payChannel(String channel, int amount) {
		String order = MainCanvas.getInstance().getSelectedServerPort() + "|" + GameEngine.getHero().roleId + "|" + System.currentTimeMillis() / 1000L;
		ChannelPayKit.pay(channel, order, amount, new PaySdkCallback(MainCanvas.getInstance().midlet));
	}

	/**
	 * The toast itself is built in handleMessage case 3, so worker threads can call this instead
	 * of touching the UI directly.
	 */
	public static void showToast(String tip) {
		Message msg = MainActivity.getInstance().getHandler().obtainMessage(3);
		Bundle bundle = new Bundle();
		bundle.putString("toast_key", tip);

		msg.setData(bundle);
		MainActivity.getInstance().getHandler().sendMessage(msg);
	}

	public static void onMusicStopped(int soundIndex) {
	}

	public static void onMusicPaused(int soundIndex) {
	}

	public static void onMusicResumed(int soundIndex) {
	}

	public static void onSfxStopped(int soundIndex) {
	}

	public static void onSfxPaused(int soundIndex) {
	}

	public static void onSoundTick(int playingSoundIndex) {
	}

	public static MainCanvas getGameEngine(MainMidlet main) {
		return main.gameEngine;
	}

	/**
	 * Set by onResume and onPause; playBgMusic reads it so a track requested in the background is
	 * only recorded, not started.
	 */
	static boolean isPaused;

	//显示通知id
	int notificationId = 1;

	@Override
	public void handleMessage(Message msg) {
		// Codes 20–23 are sound and preference work, 1–19 cover screens, updates and downloads,
		// and 7 is payment; unknown codes are ignored.
		switch (msg.what) {
		case 21:
			this.releaseBgMusic();
			break;
		case 22:
			int soundIndex = msg.getData().getInt("soundIndex");
			this.playBgLoop(soundIndex);
			break;
		case 23:
			this.saveUserPrefs(msg);
			break;
		case 20:
			int soundIndex2 = msg.getData().getInt("soundIndex");
			this.playSfxOnce(soundIndex2);
			break;

		// Optional-update prompt; each listener receives this midlet so the chosen path can
		// continue from it.
		case 17: {

			String ver = msg.getData().getString("ver");
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
			builder.setMessage("版本已更新到" + ver + ", 本次更新是非强制更新, 您可以更新到最新版本,也可以跳过本次更新.");
			builder.setPositiveButton("更新", new UpdateClickListener(this));
			builder.setNegativeButton("跳过", new ClickHandler(this));
			builder.setOnCancelListener(new CancelHandler(this));
			builder.create().show();
		}
			break;
		// Exit confirmation; the cancel button has no listener, so the dialog just closes.
		case 14: {
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
			builder.setMessage("是否确认退出?");
			builder.setPositiveButton("退出", new ReturnClickListener(this));// 确定
			builder.setNegativeButton("取消", null);
			builder.create().show();
		}

			break;
		// The failure text also goes into charName, the status line the other cases write to.
		case 13:
			Toast.makeText(MainActivity.instance, "更新失败,请检查网络!", 3000).show();
			gameEngine.charName = "更新失败,请检查网络!";
			Tools.logDebug(" check failed  !!");
			break;
		// Opens the file at apkPath with the package-installer MIME type; case 4 repeats these
		// steps after stopping the download thread.
		case 18:
			Toast.makeText(MainActivity.getInstance(), "准备安装<魔与道>", 3000).show();
			File file = new File(apkPath);
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			MainActivity.getInstance().startActivity(intent);
			break;
		// Resources are current: the title's resources load and the canvas moves to gameState 1.
		case 11:
			gameEngine.loadTitleResources();
			gameEngine.gameState = 1;
			break;
		// Two-line status sent by showTips; tip2 may be "" to clear the second line.
		case 12: {
			Bundle b = msg.getData();
			String tip1 = b.getString("tip1");
			String tip2 = b.getString("tip2");
			gameEngine.charName = tip1;
			gameEngine.charInfo = tip2;
		}

			break;
		// Download notification update; startDownload must have built notification first, or this
		// dereferences null.
		case 2:

			Bundle bundle = msg.getData();
			int tyte = bundle.getInt("tyte");
			if (tyte == 0) {
				int cur = bundle.getInt("count");
				int c1 = bundle.getInt("c1");
				int c2 = bundle.getInt("c2");
				String text = "";
				// c2 of -1 means the total size is unknown and c1 of 0 means nothing has arrived
				// yet; either shows the "preparing" text.
				if (c2 != -1 && c1 != 0) {
					// A size that prints shorter than four characters (1.0) is padded with zeros
					text = "正在下载:" + (String.valueOf((c1 / (1024 * 1024f))) + "000").substring(0, 4) + "M/" + (String.valueOf((c2 / (1024 * 1024f))) + "000").substring(0, 4) + "M";
				} else {
					//准备下载
					text = "准备下载..";
				}
				notification.contentView.setTextViewText(R.id.down_tv, text);
				// The bar's maximum is 100, so "count" is expected as a percentage.
				notification.contentView.setProgressBar(R.id.down_pb, 100, cur, false);

			} else if (tyte == 2) {

				String text = bundle.getString("text");
				notification.contentView.setTextViewText(R.id.down_tv, text);
			}
			showNotification();
			break;
		case 16: {
			Bundle bundle1 = msg.getData();
			String title = bundle1.getString("tip");
			gameEngine.charName = title;
		}

			break;
		case 6: {
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
			Bundle bundle2 = msg.getData();
			builder.setIcon(R.drawable.icon);
			builder.setTitle("提示");
			builder.setMessage(bundle2.getString("text"));
			builder.setPositiveButton("知道了", null);
			builder.create().show();
		}
			break;
		// Network failure: the thread is interrupted and, after a one-second wait, the
		// notification is removed and the thread reference dropped.
		case 5:
			Tools.logDebug("error !!!");
			downloadThread.interrupt(); //停止线程
			SystemClock.sleep(1000);

			NotificationManager manager = (NotificationManager) MainActivity.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
			manager.cancel(notificationId);
			downloadThread = null;

			Toast.makeText(MainActivity.getInstance(), "网络错误, 下载将自动退出!!", 5000).show();
			break;

		// Download finished: the thread is stopped, the installer is launched on apkPath, and the
		// progress notification is cancelled.
		case 4:

			downloadThread.interrupt(); //停止线程
			SystemClock.sleep(1000);

			downloadThread = null;

			Toast.makeText(MainActivity.getInstance(), "准备安装<魔与道>", 3000).show();
			File file1 = new File(apkPath);
			Intent intent1 = new Intent();
			intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent1.setAction(Intent.ACTION_VIEW);
			intent1.setDataAndType(Uri.fromFile(file1), "application/vnd.android.package-archive");
			MainActivity.getInstance().startActivity(intent1);

			//关闭通知
			NotificationManager manager1 = (NotificationManager) MainActivity.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
			manager1.cancel(notificationId);

			break;
		// Progress goes to charName instead of the notification; speed is in bytes per second, so
		// 2048 prints as "2.00k/s".
		case 19:
			Bundle bundle3 = msg.getData();
			int c1 = bundle3.getInt("c1");
			int c2 = bundle3.getInt("c2");
			int speed = bundle3.getInt("speed");

			// A size or speed that prints shorter than four characters (1.0) is padded with zeros
			String c1MB = (String.valueOf((c1 / (1024 * 1024f))) + "000").substring(0, 4);
			String c2MB = (String.valueOf((c2 / (1024 * 1024f))) + "000").substring(0, 4);

			StringBuffer sb = new StringBuffer();
			sb.append("正在下载:").append(c1MB).append("M/").append(c2MB).append("M").append(", 当前网速:")
					.append((String.valueOf((speed) / (1024f)) + "000").substring(0, 4)).append("k/s");
			gameEngine.charName = sb.toString();
			break;
		// Reached when ver.txt is not newer: after the toast the engine exits.
		case 15:
			Toast.makeText(MainActivity.instance, "当前已是最新版本", 3000).show();
			gameEngine.exitGame();
			break;
		// Puts the canvas's view on screen and gives it key focus.
		case 1:
			Tools.logDebug("go canvas !!!");
			MainActivity.getInstance().setContentView(gameEngine.getView());
			gameEngine.getView().requestFocus();
			break;
		case 3:
			String tip = msg.getData().getString("toast_key");
			Toast.makeText(MainActivity.getInstance(), tip, 3000).show();
			break;
		case 7:
			Bundle bundle4 = msg.getData();
			String linkIdStr = bundle4.getString("linkId");
			String goodID = bundle4.getString("goodID");
			payForLink(linkIdStr);
			break;
		default:
			break;
		}
	}


	@Override
	protected void onResume() {
		// Cleared first, so a playBgMusic call made from this method is allowed through.
		isPaused = false;
		// resume engine
		if (DisplayManager.getInstance(this).getCurrent() == null) {
			DisplayManager.getInstance(this).setCurrent(gameEngine);

			gameEngine.startRenderThread();
		} else {
			Tools.logDebug("-----startApp  ");
			DisplayManager.getInstance(this).setCurrent(gameEngine);
			if(pendingSound != -1){
				this.playBgMusic(pendingSound);
			}
		}
	}

	@Override
	protected void onPause() {
		// Set before stopMusic so music requests arriving after this are only recorded.
		isPaused = true;
		// pause engine
		stopMusic();
	}

	/** Display 0 is the game canvas, made current when the game login succeeds. */
	public void switchDisplay(int index) {
		// Only index 0 is handled; other values do nothing.
		if (index == 0) {
			DisplayManager.getInstance(this).setCurrent(gameEngine);
		}
	}

	/**
	 * gameEngine is null after this, so handler cases that use it must not arrive later;
	 * onFlagChanged has an empty body here.
	 */
	public void releaseEngine() {
		gameEngine = null;
		onFlagChanged(true);
		this.exitApp();
	}

	public void runEngineAction() {
		// The canvas's loop runs (releaseEngine is its end).
		gameEngine.startRenderThread();
	}

	// ////////////////////////////////////////////////////////////////////
	// helpers
	//

	private void releaseBgMusic() {
		// Stopped only when autoLogin2 is set and it is playing, but always released and nulled so
		// playBgLoop starts from a fresh player.
		if (bgPlayer != null) {
			if (MainCanvas.autoLogin2 && bgPlayer.isPlaying()) {
				bgPlayer.stop();
			}

			bgPlayer.release();
			bgPlayer = null;
		}
	}

	@Override
	protected void onFlagChanged(boolean paused) {

	}

	@Override
	public void initEngine() {
		//engine
		gameEngine = new MainCanvas(this);
		gameEngine.initTitle();
	}

	public void onVolumeChange(int vol) {
	}


	@Override
	public float getTextSize() {
		// Size by layout: mode 0 gives 0x16, mode 1 gives 14, any other mode 23.
		if (MainCanvas.layoutMode == 0) {
			return 0x16;
		} else if (MainCanvas.layoutMode == 1) {
			return 14;
		} else {

			return 23;
		}
	}

	public void showNotification() {
		// Reposting under the same notificationId replaces the shown notification instead of
		// adding another.
		NotificationManager manager = (NotificationManager) MainActivity.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		//添加一个通知
		manager.notify(notificationId, notification);
	}

	// 检测服务器上APK文件大小
	public void fetchFileSize() throws IOException {
		// 判断文件大小
		Message msg = MainActivity.getInstance().getHandler().obtainMessage(16);
		// Posts status 16, then sends a HEAD request to apkUrl; on 200 it stores Content-Length in
		// fileSize (keeping the old value if the header is absent), otherwise it sets fileSize to
		// -1.
		Bundle bundle = new Bundle();
		bundle.putString("tip", "获取文件长度中...");
		msg.setData(bundle);
		MainActivity.getInstance().getHandler().sendMessage(msg);

		HttpClient httpClient = new DefaultHttpClient();
		HttpHead httpHead = new HttpHead(apkUrl);
		HttpResponse httpResponse = httpClient.execute(httpHead);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {

			// 获取数据文件的长度
			Header[] headers = httpResponse.getHeaders("Content-Length");

			//头列表
			Tools.logDebug("****************************%%%%%%%%%%%%%%%%%%%*********************************");
			Header[] header = httpResponse.getAllHeaders();

			for (Header h : header) {
				Tools.logDebug(h.getName() + "----->" + h.getValue());
			}
			Tools.logDebug("****************************%%%%%%%%%%%%%%%%%%%*********************************");
			if (headers.length > 0) {
				fileSize = Integer.parseInt(headers[0].getValue());
			}
			// 判断看看能不能用Range这个特性

			httpHead.addHeader("Range", "bytes=0-" + (fileSize - 1));

			httpResponse = httpClient.execute(httpHead);
			int code = httpResponse.getStatusLine().getStatusCode();
			Tools.logDebug("isRange response code ===>" + httpResponse.getStatusLine().getStatusCode());

			// Abort releases the HEAD request's connection, since no body is read.
			httpHead.abort();

		} else {
			fileSize = -1;
			Tools.logDebug("the File size is -1 , the Download exit ....");
		}
	}

	/**
	 * Set by startDownload; cases 4 and 5 interrupt it and drop the reference.
	 */
	private Thread downloadThread;

	/**
	 * -1 after a non-200 HEAD reply; otherwise the server's Content-Length.
	 */
	public int fileSize;

	// apk下载地址
	public static String apkUrl = "";

	// update host (apk, md5.txt, ver.txt, bac.txt, back<name>); modao.txt key update_url sets it
	public static String updateUrl = "http://203.0.113.10:801/";

	public void startDownload() {
		// 下载apk
		apkUrl = updateUrl + "ad" + (int) MainCanvas.channelId + "/Modao_Android.apk";

		//存放路径
		apkPath = Environment.getExternalStorageDirectory() + "/modao.apk";

		// Without mounted external storage only a status tip is shown and no download starts.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Message msgE = MainActivity.getInstance().getHandler().obtainMessage(16);
			Bundle bundleE = new Bundle();
			bundleE.putString("tip", "sd卡不存在, 请先插入SD卡..");
			msgE.setData(bundleE);
			MainActivity.getInstance().getHandler().sendMessage(msgE);

		} else {
			Tools.logDebug("main pah = " + apkPath);

			File f = new File(apkPath);
			// Any older file at apkPath is removed so the download begins from an empty file.
			if (f.exists() && !f.isDirectory()) {
				f.delete();
			}

			// the download's progress shows in this notification (layout notification: down_tv, down_pb)
			NotificationManager manager = (NotificationManager) MainActivity.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
			// Notification.Builder with a channel id needs this channel to exist; creating it
			// again with the same id does not duplicate it.
			manager.createNotificationChannel(new NotificationChannel("down", "下载", NotificationManager.IMPORTANCE_LOW));
			notification = new Notification.Builder(MainActivity.getInstance(), "down").setSmallIcon(R.drawable.icon)
					.setCustomContentView(new RemoteViews(MainActivity.getInstance().getPackageName(), R.layout.notification)).build();

			// 启动线程开始下载
			downloadThread = new DownloadThread(this);
			downloadThread.start();
		}
	}

	//资源下载url
	String md5Url = updateUrl + "md5.txt";
	/**
	 * These URLs are fixed from updateUrl when the object is built, so changing updateUrl later
	 * does not affect them.
	 */
	String verUrl = updateUrl + "ver.txt";

	public void checkResources() {
		// 检查资源
		this.gameEngine.charName = "检查资源中...";
		// The check runs on FileCheckThread because checkUpdate does network and file I/O.
		FileCheckThread thread = new FileCheckThread(this);
		thread.start();
	}

	public void checkUpdate() throws IOException {
		// A match goes straight to the title via message 11; a mismatch shows a tip and syncs the
		// file list.
		if (isMd5Matching()) {
			// 资源无更新
			Tools.logDebug(" check succ !!");
			Message msg = MainActivity.getInstance().getHandler().obtainMessage(11);
			MainActivity.getInstance().getHandler().sendMessage(msg);
		} else {
			// 资源有更新
			showTips("资源有更新!获取差异文件列表中...", "");
			Tools.logDebug(" check failed !!");
			syncResourceList();
		}
	}

	byte[] serverMd5;
	public boolean isMd5Matching() throws IOException {
		boolean result = false;

		// The server file is fetched again until at least 32 bytes arrive; only the first 32 bytes
		// of each side are compared, byte by byte.
		this.serverMd5 = this.downloadBytes(this.md5Url);
		Tools.logDebug("server md5 = " + serverMd5.length);
		while (serverMd5.length < 32) {
			serverMd5 = this.downloadBytes(this.md5Url);
		}

		// 读取本地保存的md5
		FileInputStream fis = MainActivity.instance.openFileInput("md5.txt");
		byte[] localmd5 = new byte[32];

		fis.read(localmd5);
		for (int ii = 0; ii < localmd5.length; ii++) {
			if (serverMd5[ii] != localmd5[ii]) {
				return result; // return false on first difference
			}
		}

		result = true;

		return result;
	}

	byte[] bacData;

	String bacUrl = updateUrl + "bac.txt";

	/**
	 * bac.txt is a Properties file mapping each resource name to its md5; the server and local
	 * copies both become lists of key/value/hashcode maps.
	 */
	private void syncResourceList() throws IOException {
		// 差异文件列表
		// 获取远程bac.txt
		this.bacData = this.downloadBytes(this.bacUrl);

		// 转换为输入流
		InputStream is = new ByteArrayInputStream(bacData);
		// 输入流转换为 Properties
		Properties data = new Properties();
		data.load(is);

		// 获取服务器bac.txt的列表
		Vector server_list = propertiesToList(data);

		// 从本地bac.txt加载进来
		Vector local_list = loadLocalBaclist();

		// 同步
		// 检测并生成差异列表
		computeDiff(server_list, local_list);

	}

	// 保存bac.txt文件
	private void saveBacList(Vector newList) throws IOException {
		// Rewrites the whole local bac.txt from the list; a key listed twice keeps its later
		// value.
		Properties property = new Properties();
		ListIterator pointer = newList.listIterator();
		while (pointer.hasNext()) {
			HashMap item = (HashMap) pointer.next();
			property.put(item.get("key"), item.get("value"));
		}

		FileOutputStream fos = MainActivity.instance.openFileOutput("bac.txt", Context.MODE_PRIVATE);
		property.store(fos, "keys and md5");
		fos.close();
	}

	/**
	 * Collects maps of "name" and opKey: checkEntryChanged adds "update" entries and computeDiff
	 * adds "delete" and "add" entries.
	 */
	Vector diffList = new Vector();
	/*
	 * 比较并生成差异移动列表
	 */
	private void computeDiff(Vector server_list, Vector local_list) throws IOException {
		// loop in local list to find files that are missing on the server
		// and files whose md5 changed
		int itemSize = local_list.size();
		HashMap item;
		// First pass: checkEntryChanged queues an update when the md5 differs and returns -1 when
		// the server lacks the name, which becomes a delete.
		ListIterator pointer = local_list.listIterator();
		while (pointer.hasNext()) {
			item = (HashMap) pointer.next();
			int foundIndex = this.checkEntryChanged(item, server_list);

			if (foundIndex == -1) {
				String name = (String) item.get("key");
				String md5code = (String) item.get("value");

				HashMap map = new HashMap();
				map.put("name", name);
				map.put(opKey, opDelete);
				Tools.logDebug("will delete " + name);
				diffList.add(map);
			}
		}

		// Second pass adds server names missing locally; local {a=1, b=2} and server {b=3, c=4}
		// yield delete a and update b (in local-list order), then add c.
		ListIterator updatePointer = server_list.listIterator();
		while (updatePointer.hasNext()) {
			item = (HashMap) updatePointer.next();
			int foundIndex = this.findEntryIndex(item, local_list);

			if (foundIndex == -1) {
				String name = (String) item.get("key");
				String md5code = (String) item.get("value");
				HashMap map = new HashMap();
				map.put("name", name);
				map.put(opKey, opAdd);
				Tools.logDebug("will add " + name);
				diffList.add(map);
			}
		}

		int size = diffList.size();
		Tools.logDebug("diff size  = " + size);

		ListIterator diffListPionter = diffList.listIterator();
		while (diffListPionter.hasNext()) {
			HashMap map = (HashMap) diffListPionter.next();
			String name = (String) map.get("name");
			String opr = (String) map.get(opKey);

			Tools.logDebug("diff : name = " + name + ", opr = " + map.get(opKey));
			// Deletes are always kept; added or updated files under "320/" are dropped in layout
			// mode 0 and those under "480/" in mode 1.
			if (!opr.equals(opDelete)) {
				// 按当前布局模式过滤分辨率目录
				if (name.contains("320/") && MainCanvas.layoutMode == 0) {
					diffListPionter.remove();
				} else if (name.contains("480/") && MainCanvas.layoutMode == 1) {
					diffListPionter.remove();
				}

			}
		}

		int diffListSize = diffList.size();
		Tools.logDebug("diff size2  = " + diffListSize);

		// Each entry updates bac.txt as soon as it is applied, while md5.txt is written only after
		// the loop, so an exception part way leaves the md5 mismatched and the next check syncs
		// again.
		if (diffListSize != 0) {
			// 准备完毕, 开始下载升级文件
			for (int i = 0; i < diffListSize; i++) {
				// The counter i starts at 0, so the first file shows as number 0.
				showTips("共有" + diffListSize + "个文件需要更新,当前第" + i + "个", "");

				HashMap map = (HashMap) diffList.elementAt(i);
				String name = (String) map.get("name");
				String opr = (String) map.get(opKey);

				if (opr.equals(opDelete)) {
					showTips("共有" + diffListSize + "个文件需要更新,当前第" + i + "个", "正在删除文件:" + name);

					this.applyDiffEntry(server_list, local_list, name, opr);

				} else if (opr.equals(opAdd)) {

					showTips("共有" + diffListSize + "个文件需要更新,当前第" + i + "个", "正在添加文件:" + name);

					byte[] updateFileData = this.downloadBytes(updateUrl + "back" + name);

					// Files are stored under the decimal name.hashCode(), possibly negative,
					// matching the "hashcode" field that copyAssetsToDisk uses as file names.
					FileOutputStream fos = MainActivity.instance.openFileOutput(name.hashCode() + "", Context.MODE_PRIVATE);
					fos.write(updateFileData);
					fos.close();

					this.applyDiffEntry(server_list, local_list, name, opr);
				} else if (opr.equals(opUpdate)) {
					showTips("共有" + diffListSize + "个文件需要更新,当前第" + i + "个", "正在更新文件:" + name);
					byte[] updateFileData = this.downloadBytes(updateUrl + "back" + name);

					FileOutputStream fos = MainActivity.instance.openFileOutput(name.hashCode() + "", Context.MODE_PRIVATE);
					fos.write(updateFileData);
					fos.close();

					// apply
					this.applyDiffEntry(server_list, local_list, name, opr);
				}
			}

			showTips("更新完成!!!", "");
			// 保存md5.txt
			FileOutputStream fos = MainActivity.instance.openFileOutput("md5.txt", Context.MODE_PRIVATE);
			fos.write(serverMd5);
			fos.close();

			// Dropped once the update is complete.
			bacData = null;

			Message msg = MainActivity.getInstance().getHandler().obtainMessage(11);
			MainActivity.getInstance().getHandler().sendMessage(msg);
		} else {

			// No differences left after filtering: only the server md5 is saved so the next check
			// matches.
			showTips("检验完成,保存中...", "");

			// 保存md5.txt
			FileOutputStream fos = MainActivity.instance.openFileOutput("md5.txt", Context.MODE_PRIVATE);
			fos.write(serverMd5);
			fos.close();
			Tools.logDebug(" check succ2 !!");

			Message msg = MainActivity.getInstance().getHandler().obtainMessage(11);
			MainActivity.getInstance().getHandler().sendMessage(msg);
		}
	}

	/**
	 * Delete removes every local entry with the name; add appends the server's entry for it;
	 * update does both, and every branch rewrites bac.txt.
	 */
	private void applyDiffEntry(Vector server_list, Vector local_list, String name, String opr) throws IOException {
		HashMap temp = null;

		if (opr.equals(opDelete)) {
			Tools.logDebug("dealDiff will del " + name);

			ListIterator iterator = local_list.listIterator();
			while (iterator.hasNext()) {
				HashMap item = (HashMap) iterator.next();
				Object key = item.get("key");
				if (key.equals(name)) {
					// remove entry
					iterator.remove();
				}
			}

			// write to bac.txt
			saveBacList(local_list);
		} else if (opr.equals(opAdd)) {
			ListIterator iterator = server_list.listIterator();
			while (iterator.hasNext()) {
				HashMap item = (HashMap) iterator.next();
				Object key = item.get("key");
				// No break, so with duplicate names the last server match wins.
				if (key.equals(name)) {
					temp = item;
				}
			}
			// add entry
			local_list.add(temp);

			// write to bac.txt
			this.saveBacList(local_list);

		} else if (opr.equals(opUpdate)) {
			ListIterator iterator = local_list.listIterator();
			while (iterator.hasNext()) {
				HashMap item = (HashMap) iterator.next();
				Object key = item.get("key");
				if (key.equals(name)) {
					iterator.remove();
				}
			}

			ListIterator updatePointer = server_list.listIterator();
			while (updatePointer.hasNext()) {
				HashMap item = (HashMap) updatePointer.next();
				Object key = item.get("key");
				if (key.equals(name)) {
					temp = item;
				}
			}
			//add
			local_list.add(temp);

			// write to bac.txt
			this.saveBacList(local_list);
		}
	}


	private boolean fileExists(String fileName) throws IOException {
		// Only FileNotFoundException means absent; any other IOException from opening or closing
		// propagates.
		boolean exist = false;
		FileInputStream is = null;
		try {
			is = MainActivity.instance.openFileInput(fileName);
			is.close();
			exist = true;
		} catch (FileNotFoundException fnfe) {
			;
		}

		return exist;
	}


	public void checkFirstRun() throws IOException {
		// Shares the "isWriten" flag with copyAssetsToDisk, so whichever runs first does the
		// first-run work.
		SharedPreferences prefs = MainActivity.instance.getSharedPreferences("MD", 0);

		if (!prefs.getBoolean("isWriten", false)) {
			// write md5
			FileOutputStream fos = MainActivity.instance.openFileOutput("md5.txt", Context.MODE_PRIVATE);
			// Placeholder 32-byte md5.txt and empty bac.txt, so isMd5Matching and loadLocalBaclist
			// find their files.
			fos.write(new byte[32]);
			fos.close();

			// write bac

			FileOutputStream fos2 = MainActivity.instance.openFileOutput("bac.txt", Context.MODE_PRIVATE);
			fos2.write(new byte[0]);
			fos2.close();

			prefs.edit().putBoolean("isWriten", true).commit();

			// check resources
			this.checkUpdate();
		} else {
			// check resources
			this.checkUpdate();
		}

	}


	public void copyAssetsToDisk() {
		// Copies each file listed in the bundled bac.txt to app storage under its hashcode name,
		// skipping those present, then copies the bundled md5.txt and bac.txt.
		SharedPreferences prefs = MainActivity.instance.getSharedPreferences("MD", 0);

		if (!prefs.getBoolean("isWriten", false)) {

			AssetManager assetManager = MainActivity.instance.getAssets();

			Vector bacList;

			try {
				// 执行循环copy到磁盘
				bacList = this.loadAssetBaclist();
				int bacListSize = bacList.size();

				Tools.logDebug("copy size = " + bacListSize);

				for (int i = 0; i < bacListSize; i++) {

					HashMap item = (HashMap) bacList.elementAt(i);

					String key = (String) item.get("key");
					String hash = (String) item.get("hashcode");

					// for debug info
					Tools.logDebug("table : " + i + ", name = " + key + ", hash = " + hash);

					// 判断文件是否存在
					boolean isInRom = this.fileExists(hash + "");
					if (!isInRom) {
						//read from asset
						InputStream in = assetManager.open(key.substring(1));

						// 写入文件
						FileOutputStream fos = MainActivity.instance.openFileOutput(hash, Context.MODE_PRIVATE);

						byte[] buffer = new byte[1024];
						int count = 0;
						// read returns -1 at end of stream, which ends the loop.
						while ((count = in.read(buffer)) > 0) {
							fos.write(buffer, 0, count);
						}
						in.close();
						fos.close();
					} else {
						Tools.logDebug("file is in rom, dont need to copy ");
					}
				}

				// write md5.txt

				InputStream in = assetManager.open("vip/common/md5.txt");
				FileOutputStream fos = MainActivity.instance.openFileOutput("md5.txt", Context.MODE_PRIVATE);
				byte[] buffer = new byte[1024];
				int count = 0;
				while ((count = in.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
				}
				in.close();
				fos.close();

				// write bac
				InputStream inBac = assetManager.open("vip/common/bac.txt");
				FileOutputStream fosBac = MainActivity.instance.openFileOutput("bac.txt", Context.MODE_PRIVATE);
				byte[] bufferBac = new byte[1024];
				int countBac = 0;
				while ((countBac = inBac.read(bufferBac)) > 0) {
					fosBac.write(bufferBac, 0, countBac);
				}
				inBac.close();
				fosBac.close();

				// The flag is set only after every copy succeeds, so an exception leaves it unset
				// and the copy runs again next time.
				prefs.edit().putBoolean("isWriten", true).commit();
			} catch (FileNotFoundException fnfe) {
				fnfe.printStackTrace();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}

		}

	}

	//tip
	void showTips(String tip1, String tip2) {
		// Code 12 writes tip1 to charName and tip2 to charInfo on the handler's thread.
		Message msg = MainActivity.getInstance().getHandler().obtainMessage(12);
		Bundle bundle = new Bundle();
		bundle.putString("tip1", tip1);
		bundle.putString("tip2", tip2);
		msg.setData(bundle);
		MainActivity.getInstance().getHandler().sendMessage(msg);
	}

	/**
	 * Created empty so the first playBgLoop or playSfxOnce has a player to release.
	 */
	MediaPlayer bgPlayer = new MediaPlayer();
	MediaPlayer sfxPlayer = new MediaPlayer();

	/**
	 * soundIndex from playBgMusic indexes this array (0 to 5); sfxIds takes 0 to 2 from playSfx.
	 */
	int[] bgMusicIds = {
			R.raw.m_login, R.raw.m_game_battle,
			R.raw.m_game_town, R.raw.m_game_outdoor,
			R.raw.m_game_menpai, R.raw.m_game_fuben, };

	int[] sfxIds = { R.raw.m_battle_weapon, R.raw.m_battle_pet, R.raw.m_battle_skill, };

	private void playBgLoop(int soundIndex) {
		// Each call releases the previous player and creates a new one for the track, looping
		// until releaseBgMusic.
		if (bgPlayer != null) {
			bgPlayer.release();
		}

		Tools.logDebug("midlet playSoundLoop , soundIndexsBackGround[bgIdx] = " + bgMusicIds[soundIndex]);
		bgPlayer = MediaPlayer.create(getContext(), bgMusicIds[soundIndex]);
		bgPlayer.setLooping(true);
		bgPlayer.start();
	}

	private void playSfxOnce(int soundIndex) {
		if (sfxPlayer != null) {
			sfxPlayer.release();
		}

		// A new non-looping player per effect, so a second effect cuts off the first.
		sfxPlayer = MediaPlayer.create(getContext(), sfxIds[soundIndex]);
		sfxPlayer.setLooping(false);
		sfxPlayer.start();
	}

	/**
	 * Returns the index of the first entry with the same key whatever its md5 (both branches
	 * return i), or -1, so computeDiff's second pass only adds missing names.
	 */
	public int findEntryIndex(HashMap item, Vector list) {
		int result = -1;

		String name = (String) item.get("key");
		String check = (String) item.get("value");

		ListIterator iterator = list.listIterator();
		while (iterator.hasNext()) {
			int i = iterator.nextIndex();
			HashMap curItem = (HashMap) iterator.next();
			Object listName = curItem.get("key");
			Object listCheck = curItem.get("value");
			if (name.equals(listName)) {
				if (check.equals(listCheck)) {
					result = i;
					return result;
				} else {
					result = i;
					return result;
				}
			}
		}

		return result;

	}

	/**
	 * Same lookup as findEntryIndex, but also queues an "update" in diffList when the md5 differs;
	 * -1 means the name is absent.
	 */
	public int checkEntryChanged(HashMap item, Vector list) {
		int result = -1;

		String name = (String) item.get("key");
		String check = (String) item.get("value");

		ListIterator iterator = list.listIterator();
		while (iterator.hasNext()) {
			int currentIndex = iterator.nextIndex();

			HashMap curItem = (HashMap) iterator.next();

			Object item_key = curItem.get("key");
			Object item_val = curItem.get("value");
			if (name.equals(item_key)) {
				if (!check.equals(item_val)) {
					//add to difflist
					HashMap map = new HashMap();
					map.put("name", name);
					map.put(opKey, opUpdate);
					Tools.logDebug("will update " + name);
					diffList.add(map);
				}
				result = currentIndex;
				return result;
			}
		}
		return result;
	}

	/**
	 * saveUserPrefs stores soundOn as an int; it is narrowed back to byte here, with 0 when never
	 * saved.
	 */
	public byte getSavedSoundOn() {
		byte savedSoundOn;

		SharedPreferences prefs = MainActivity.instance.getSharedPreferences("MD", 0);

		savedSoundOn = (byte) prefs.getInt("soundOn", 0);

		return savedSoundOn;
	}

	/**
	 * Empty string when no server name has been saved.
	 */
	public String getSavedServer() {
		String savedServer;
		SharedPreferences prefs = MainActivity.instance.getSharedPreferences("MD", 0);

		savedServer = prefs.getString("sv_name", "");
		return savedServer;
	}

	public String getSavedUser() {
		String savedUser;

		SharedPreferences prefs = MainActivity.instance.getSharedPreferences("MD", 0);
		savedUser = prefs.getString("user", "");
		return savedUser;
	}

	public String getSavedPass() {
		String savedPass;
		SharedPreferences prefs = MainActivity.instance.getSharedPreferences("MD", 0);

		savedPass = prefs.getString("pass", "");
		return savedPass;
	}

	/**
	 * Each map holds "key", "value" and "hashcode" (key.hashCode() as a string); list order
	 * follows keySet iteration, not the file's order.
	 */
	public Vector propertiesToList(Properties property) {

		Vector receiving_list = new Vector();

		//读取数据，通过keys来获取keys
		@SuppressWarnings("unchecked")
		Set<String> keys = (Set<String>) (Set) property.keySet();
		int count = 0;
		for (String key : keys) {

			//获取keys通过keys来获取
			String value = (String) property.get(key);

			HashMap map = new HashMap();
			map.put("key", key);
			map.put("value", value);
			int keyHash = key.hashCode();
			map.put("hashcode", keyHash + "");
			receiving_list.add(map);

			count++;
		}

		return receiving_list;

	}

	public Vector loadAssetBaclist() throws IOException {
		String data_name = "/bac.txt";

		InputStream is = Tools.openCommonAsset(data_name);

		// 输入流转换为 Properties
		Properties data = new Properties();
		data.clear();
		data.load(is);

		Vector list = propertiesToList(data);

		return list;
	}

	public Vector loadLocalBaclist() throws IOException {
		// Throws FileNotFoundException when bac.txt is absent, which is why first run writes an
		// empty one; an empty file gives an empty list.
		FileInputStream fis = MainActivity.instance.openFileInput("bac.txt");

		// 输入流转换为 Properties
		Properties data = new Properties();
		data.clear();
		data.load(fis);

		Vector list = propertiesToList(data);

		data = null;

		return list;
	}

	public void saveUser(String userName, String userPass, String svName, byte soundOn, byte accountType) {

		// Writing is deferred to saveUserPrefs through code 23; the byte arguments are widened to
		// ints in the bundle.
		Message msg = MainActivity.getInstance().getHandler().obtainMessage(23);
		Bundle bundle = new Bundle();
		bundle.putString("user", userName);
		bundle.putString("pass", userPass);
		bundle.putString("sv_name", svName);
		bundle.putInt("soundOn", soundOn);
		bundle.putInt("m_accountType", accountType);

		msg.setData(bundle);
		MainActivity.getInstance().getHandler().sendMessage(msg);

		Tools.logDebug("main saveuser m_name = " + userName);
	}

	private void saveUserPrefs(Message msg) {

		Tools.logDebug("main saveuser in msg");
		Bundle bundle = msg.getData();

		// commit writes synchronously, so the values are on disk when the handler returns.
		SharedPreferences.Editor editor = MainActivity.instance.getSharedPreferences("MD", 0).edit();
		editor.putString("user", bundle.getString("user"));
		editor.putString("pass", bundle.getString("pass"));
		editor.putString("sv_name", bundle.getString("sv_name"));
		editor.putInt("soundOn", bundle.getInt("soundOn"));
		editor.putInt("m_accountType", bundle.getInt("m_accountType"));
		editor.commit();
	}

	public byte getAccountType() {
		byte accountType = 0;

		SharedPreferences prefs = MainActivity.instance.getSharedPreferences("MD", 0);

		accountType = (byte) prefs.getInt("m_accountType", 0);

		return accountType;
	}

	// The title list's entries and the world's 账号设置 of the other login variants open the program's pages,
	// as the default variant's entries do (the title's homepage entry, the world's 账号设置).
	private static final String TITLE_PAGE = "http://wap.game-portal.example";
	private static final String GAME_PAGE = "http://wap.game.example";

	/**
	 * The common, empty-login and extra entries open TITLE_PAGE; the account, contact-help and
	 * contact-page entries open GAME_PAGE.
	 */
	public void accountLoginOption() {
		openAccountCenter();
	}

	public void contactDetailOption() {
		openContactHelp();
	}

	public void commonOption() {
		openLink(TITLE_PAGE);
	}

	public void contactCsOption() {
		openContactPage();
	}

	public void emptyLoginOption() {
		openLink(TITLE_PAGE);
	}

	public void extraOption() {
		openLink(TITLE_PAGE);
	}

	public void openAccountCenter() {
		openLink(GAME_PAGE);
	}

	public void openContactHelp() {
		openLink(GAME_PAGE);
	}

	public void openContactPage() {
		openLink(GAME_PAGE);
	}

	/////////////////////////////////////////////////////////////////////////

	private void payForLink(String linkId) {

		// linkId goes to the payment SDK with a callback bound to this midlet, which handles the
		// result.
		OpenApiSdk.getInstance_2().doPayProxy(new PaySdkCallback(this) , "http://android-ret" , linkId);

	}

	/**
	 * Reads the whole body one byte at a time into memory; an HTTP error status makes
	 * getInputStream throw IOException, which callers propagate.
	 */
	private byte[] downloadBytes(String url) throws IOException {

		Tools.logDebug("start down " + url);

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		URL con = new URL(url);
		HttpURLConnection connec = (HttpURLConnection) con.openConnection();
		connec.connect();
		DataInputStream stream = new DataInputStream(connec.getInputStream());

		while (true) {
			int ch = stream.read();

			if (ch > -1) {
				os.write(ch);
			} else {
				break;
			}
		}
		//将data写流
		Tools.logDebug("finish down " + url);
		byte[] data = os.toByteArray();
		os.close();
		connec.disconnect();

		return data;
	}

	/////////////////////////////////////////////////////////////////////////

	// The other login variants' Start and back buttons sign in and leave the way the default title's do.
	public void accountLoginStart() {
		// Start and back buttons of each login variant all call the canvas's shared touch
		// handlers.
		gameEngine.onStartTouched();
	}

	public void contactCsStart() {
		gameEngine.onStartTouched();
	}

	public void contactDetailStart() {
		gameEngine.onStartTouched();
	}

	public void emptyLoginStart() {
		gameEngine.onStartTouched();
	}

	public void accountLoginBack() {
		gameEngine.onBackTouched();
	}

	public void contactCsBack() {
		gameEngine.onBackTouched();
	}

	public void contactDetailBack() {
		gameEngine.onBackTouched();
	}

	public void emptyLoginBack() {
		gameEngine.onBackTouched();
	}

	/** Opens the page in the phone's browser. */
	public void openLink(String url) {
		// Throws ActivityNotFoundException if no app can view the URL.
		MainActivity.getInstance().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
