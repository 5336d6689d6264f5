/*
 * Downloads the file at MainMidlet.apkUrl into MainMidlet.apkPath on a worker thread. It first
 * asks the midlet for the file size, then streams the file through the shared static copyBuffer.
 * Progress is posted to the MainActivity handler at most about once a second, and the outcome is
 * reported by message 18 on success or message 16 on any failure.
 */
package unnamed;

import android.os.Bundle;
import android.os.Message;

import com.renbebex.MainActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import util.MainMidlet;

public class DownloadThread extends Thread {
	final MainMidlet midlet;

	public DownloadThread(MainMidlet midlet) {
		super();
		this.midlet = midlet;
	}

	@Override
	public void run() {
		try {
			midlet.fetchFileSize();
			// A size of -1 stops the thread before any file is created, after posting message 16
			// with a tip.
			if (midlet.fileSize == -1) {
				Message msg = MainActivity.getInstance().getHandler()
						.obtainMessage(16);
				Bundle b = new Bundle();
				b.putString("tip", "获取文件长度失败,检查下网络吧...");
				msg.setData(b);
				MainActivity.getInstance().getHandler().sendMessage(msg);
				return;
			}
			else {
				File saveFile = new File(MainMidlet.apkPath);
				FileOutputStream os = new FileOutputStream(saveFile);
				Tools.logDebug("file size = " + midlet.fileSize);
				URL mUrl = new URL(MainMidlet.apkUrl);
				HttpURLConnection httpGreq = (HttpURLConnection) mUrl
						.openConnection();
				// 网络连接
				BufferedInputStream bis = new BufferedInputStream(
						httpGreq.getInputStream());
				int readLen = 0;
				// left counts the bytes still expected, and sum counts the bytes read since the
				// last progress report.
				int left = midlet.fileSize;
				long time = System.currentTimeMillis();
				int sum = 0;
				boolean isFinish = false;
				while (left >= 0) {
					readLen = bis.read(MainMidlet.copyBuffer);
					// A read of 0 or less ends the loop, and it counts as finished only if exactly
					// fileSize bytes arrived.
					if (readLen <= 0) {
						Tools.logDebug("start check !!!");
						if (left == 0) {
							Tools.logDebug("isFinish = true");
							isFinish = true;
						} else {
							Tools.logDebug("isFinish = false");
							isFinish = false;
						}
						break;
					}
					sum += readLen;
					if (readLen > 0) {
						os.write(MainMidlet.copyBuffer, 0, readLen);
						left -= readLen;
					}
					if (readLen > 0) {
						// A report is also forced when left reaches 0, so the final 100% is always
						// posted even inside the one-second window.
						if (System.currentTimeMillis() - time > 1000 || left == 0) {
							time = System.currentTimeMillis();
							Message msg = MainActivity.getInstance()
									.getHandler().obtainMessage(19);
							Bundle b = new Bundle();
							b.putInt("c1", midlet.fileSize - left);
							b.putInt("c2", midlet.fileSize);
							// speed carries the bytes read since the previous report, which is
							// roughly one second's worth, and is reset to 0 once it has been sent.
							b.putInt("speed", sum);
							msg.setData(b);
							MainActivity.getInstance().getHandler()
									.sendMessage(msg);
							sum = 0;
							// the same progress in the download's notification
							msg = MainActivity.getInstance().getHandler().obtainMessage(2);
							b = new Bundle();
							b.putInt("tyte", 0);
							// The percentage is computed in long because int would overflow. For
							// example, 30,000,000 bytes received times 100 exceeds the int range,
							// while the long result divided by a 50,000,000 size gives 60.
							b.putInt("count", (int) ((midlet.fileSize - left) * 100L / midlet.fileSize));
							b.putInt("c1", midlet.fileSize - left);
							b.putInt("c2", midlet.fileSize);
							msg.setData(b);
							MainActivity.getInstance().getHandler().sendMessage(msg);
							Tools.logDebug("sum = " + 0 + ", count = " + 0);
						}
					}
				}
				if (isFinish) {
					Message msg = MainActivity.getInstance().getHandler()
							.obtainMessage(18);
					MainActivity.getInstance().getHandler().sendMessage(msg);
				} else {
					Message msg = MainActivity.getInstance().getHandler()
							.obtainMessage(16);
					Bundle b = new Bundle();
					b.putInt("type", 2);
					b.putString("tip", "下载出错,请手动更新");
					msg.setData(b);
					MainActivity.getInstance().getHandler().sendMessage(msg);
				}
				httpGreq.disconnect();
				os.close();
				bis.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Message msg = MainActivity.getInstance().getHandler()
					.obtainMessage(16);
			Bundle b = new Bundle();
			b.putString("tip", "更新失败,请检查网络!");
			msg.setData(b);
			MainActivity.getInstance().getHandler().sendMessage(msg);
		}
		Tools.logDebug("------down finished !!!");
	}
}
