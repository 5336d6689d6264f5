package com.tencent.android.sdk.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PayProxyActivity extends Activity {
    private static String callBackUriParam = "cbtt=snscband";
    private static String callbackUrl = "http://www.portal.example?cbtt=snscband";
    private static String callback;
    private static String channel;
    private static String failCallback;
    private static final int FROMWEB = 1;
    private static String formData = " ";
    private WebView mWebView;

    /**
     * payWebViewClient继承自webviewclient类，拦截指定的url进行相应处理
     * 如果匹配指定url则直接finish返回，否则继续加载新的页面
     */
    private class payWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            boolean z = true;
            if (url.contains(PayProxyActivity.callBackUriParam)) {
                finish();
            } else {
                webView.loadUrl(url);
                z = false;
            }
            return z;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent loginIntent = getIntent();
        Bundle extras = loginIntent.getExtras();
        setRequestedOrientation(1);
        initWebView();
        if (extras == null || extras.getString("htmlcontent") == null || extras.getString("htmlcontent").equals("")) {
            Log.e("HTML", "test");
            mWebView.loadUrl("http://pay.example/h5/main.jsp?cpId=YOUR_CP_ID&gameId=YOUR_GAME_ID&info=YOUR_INFO_TOKEN&enc=16&chid=100&bus=#");
           } else {
        	Log.e("HTML", "real");
			mWebView.loadDataWithBaseURL(null,extras.getString("htmlcontent"),"text/html","UTF-8", null);
		}
        setContentView(mWebView);
    }
	public void initWebView() {
		mWebView = new WebView(this);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

		webSettings.setAppCacheMaxSize(8 * 1024 * 1024);
		String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
		webSettings.setAppCachePath(appCachePath);

		webSettings.setAllowFileAccess(true);
		webSettings.setAppCacheEnabled(true);

		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// Below 4.2 (17) a page's script reaches every public method of the bridge, getClass too;
		// from 4.2 on only the methods marked @JavascriptInterface.
		if (Build.VERSION.SDK_INT >= 17) {
			mWebView.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");
		}
		mWebView.setWebViewClient(new payWebViewClient());
		final WebChromeClient wvcc = new WebChromeClient() {
			@Override
			public void onReachedMaxAppCacheSize(long spaceNeeded,
					long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
				quotaUpdater.updateQuota(spaceNeeded * 2);
			}
		};
		mWebView.setWebChromeClient(wvcc);
	}

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case FROMWEB /*1*/:
                if (data != null) {
                    if (data.getExtras() != null) {
                        String sResult = data.getExtras().getString("resultvalue");
                        String html;
                        if (sResult == null || !sResult.equals("0")) {
                            if (sResult == null || !sResult.equals("1")) {
                                if (sResult != null) {
                                	 Log.d("HTML", "pass empty or unknow back!");
                                     Log.d("HTML", "javascript:" + failCallback + "('" + channel + "','" + formData + "','" + sResult + "');");
                                     mWebView.loadUrl("javascript:" + failCallback + "('" + escapeJs(channel) + "','" + escapeJs(formData) + "','" + escapeJs(sResult) + "');");

                                }
                            } else {
                                Log.d("HTML", "error back!");
                                Log.d("HTML", "javascript:" + failCallback + "('" + channel + "','" + formData + "','" + sResult + "');");
                                mWebView.loadUrl("javascript:" + failCallback + "('" + escapeJs(channel) + "','" + escapeJs(formData) + "','" + escapeJs(sResult) + "');");
                            }
                        } else {
                            html = data.getExtras().getString("resulthtml");
                            Log.d("HTML", "ok back!");
                            Log.d("HTML", "javascript:" + callback + "('" + channel + "','" + formData + "','" + html + "');");
                            mWebView.loadUrl("javascript:" + callback + "('" + escapeJs(channel) + "','" + escapeJs(formData) + "','" + escapeJs(html) + "');");
                        }
                    }
                }
                return;
            default:
                return;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        this.mWebView.saveState(outState);
    }

    final class InJavaScriptLocalObj {
        InJavaScriptLocalObj() {
        }

        @JavascriptInterface
        public void processFormData(String channelin, String func, String formAction, String formData, String callBack, String failCallBack) {
            /*
             * 调用后sdk会启动一个新的画面来处理动态密码的输入，并完成验证过程
             * 参数的说明： channelin：通道名称
             * formAction：表单提交地址
             * formData：动态密码的输入信息 callBack：处理成功后调用的回调函数
             * failCallBack：处理失败后调用的回调函数
             */
            formData = formData.replace("&qqPWD=", "");
            Log.d("HTML", formAction + formData);
            Intent i = new Intent(PayProxyActivity.this, OpenGLActivity.class);
            i.putExtra("func", func);
            i.putExtra("formaction", formAction);
            i.putExtra("formdata", formData);
            PayProxyActivity.channel = channelin;
            PayProxyActivity.callback = callBack;
            PayProxyActivity.failCallback = failCallBack;
            PayProxyActivity.formData = formData;
            startActivityForResult(i, PayProxyActivity.FROMWEB);
        }

        @JavascriptInterface
        public void printHtml(String htm) {
            Log.d("HTML", htm);
        }
    }
}
