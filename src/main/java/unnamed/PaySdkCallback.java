/*
 * Receives SDK call results. A failure shows an alert with the error message and internal error
 * code. A success with HTML content opens PayProxyActivity, passing that HTML along.
 */
package unnamed;

import android.content.Intent;

import com.tencent.android.sdk.SdkCallException;
import com.tencent.android.sdk.SdkHandler;
import com.tencent.android.sdk.common.CommonUtil;
import com.tencent.android.sdk.view.PayProxyActivity;

import util.MainMidlet;

public class PaySdkCallback implements SdkHandler {
	final MainMidlet midlet;

	public PaySdkCallback(MainMidlet midlet) {
		this.midlet = midlet;
	}

	@Override
	public void onFailure(SdkCallException e) {
		CommonUtil.showAlertDialog(MainMidlet.getActivity(), "接口调用", "接口调用失败,"
				+ "错误信息:" + e.getMessage() + " 内部错误码："
				+ e.getInternalErrorCode(), "确定", null, null, null, null);
	}

	@Override
	public void onSuccess(String htmlContent, int resultCode) {
		// Null or empty content opens nothing, whatever resultCode is.
		if (null != htmlContent && !"".equals(htmlContent)) {
			Intent it = new Intent(MainMidlet.getActivity(),PayProxyActivity.class);
			// SINGLE_TOP reuses a PayProxyActivity already at the top of the task instead of
			// stacking another.
			it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			it.putExtra("htmlcontent", htmlContent);
			MainMidlet.getActivity().startActivity(it);
		}
	}
}
