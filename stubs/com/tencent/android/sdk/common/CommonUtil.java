/*
 * Stand-in for the platform SDK's helpers (com.tencent.android.sdk.common.CommonUtil), an outside
 * party's library that is not part of this project. Only the members the program calls: a toast,
 * a plain alert dialog and an empty-text test.
 */
package com.tencent.android.sdk.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public class CommonUtil {

	public static void showWaningToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showAlertDialog(Context context, String title, String message,
			String okText, DialogInterface.OnClickListener okListener,
			String cancelText, DialogInterface.OnClickListener cancelListener,
			DialogInterface.OnCancelListener onCancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		if (okText != null) {
			builder.setPositiveButton(okText, okListener);
		}
		if (cancelText != null) {
			builder.setNegativeButton(cancelText, cancelListener);
		}
		builder.setOnCancelListener(onCancel);
		builder.show();
	}

	public static boolean ckIsEmpty(String text) {
		return text == null || text.length() == 0;
	}
}
