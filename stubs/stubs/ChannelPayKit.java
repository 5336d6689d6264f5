/*
 * Stand-in for the channels' payment kits (Alipay, 91 beans, T bao, Baoruan, UC, LeQuan, Huawei
 * wallet), outside billing services that are not part of this project. One plain kit for all of
 * them: it takes the order and answers unpaid, later on the main looper as a real kit answers,
 * unless a test's own call has set a paid answer (setPayAnswer). It keeps each order it was handed.
 */
package stubs;

import android.os.Handler;
import android.os.Looper;

import com.tencent.android.sdk.SdkCallException;
import com.tencent.android.sdk.SdkHandler;

import java.util.ArrayList;
import java.util.List;

public class ChannelPayKit {

	// "channel order amount" of each order handed in, for a test to read.
	public static final List<String> orders = new ArrayList<String>();

	// HTML a paid order answers with; null answers unpaid.
	private static String payAnswer;

	/** For a test only: the next orders answer paid with this HTML (null: unpaid again). */
	public static void setPayAnswer(String html) {
		payAnswer = html;
	}

	public static void pay(String channel, String order, int amount, final SdkHandler handler) {
		orders.add(channel + " " + order + " " + amount);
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
}
