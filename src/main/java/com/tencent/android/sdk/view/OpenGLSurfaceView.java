/*
 * GL view that sends touch presses to native code and drives the renderer set up at construction.
 * cancelPushed, OkPushed and HttpReturn put a resultvalue (and on success the page HTML) into an
 * Intent, set it as the result and finish the activity. They cast the context to OpenGLActivity,
 * so this view must only be built by that activity. PayProxyActivity reads only resultvalue, so
 * the differing result codes do not change its handling.
 */
package com.tencent.android.sdk.view;

import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

class OpenGLSurfaceView extends GLSurfaceView {
    Context OuterView;
    OpenRenderer mRenderer;

    private native void nativeTouch(int x, int y);

    public native void SendHttp(String host, String path, String data);

    public OpenGLSurfaceView(Context context) {
        super(context);
        this.OuterView = context;
        this.mRenderer = new OpenRenderer();
        setRenderer(this.mRenderer);
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // Action 0 is a press down. Only presses are forwarded, with coordinates truncated to
        // ints, and returning true consumes every event.
        if (me.getAction() == 0) {
            Log.d("event outer", "x:" + ((int) me.getX()) + " y:" + ((int) me.getY()));
            nativeTouch((int) me.getX(), (int) me.getY());
        }
        return true;
    }

    /**
     * The given string becomes resultvalue. Any value other than "0" leads PayProxyActivity to
     * call the page's failure callback.
     */
    public void cancelPushed(String str) {
        Log.d("event outer", "cancel:" + str);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("resultvalue", str);
        intent.putExtras(bundle);
        Log.d("outter", "back");
        ((OpenGLActivity) this.OuterView).setResult(1, intent);
        ((OpenGLActivity) this.OuterView).finish();
    }

    public void OkPushed(String sHtml) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("resultvalue", "0");
        bundle.putString("resulthtml", sHtml);
        intent.putExtras(bundle);
        ((OpenGLActivity) this.OuterView).setResult(1, intent);
        ((OpenGLActivity) this.OuterView).finish();
    }

    /**
     * Same as OkPushed except for result code 0; it finishes the invisible verify flow after
     * SendHttp.
     */
    public void HttpReturn(String sHtml) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("resultvalue", "0");
        bundle.putString("resulthtml", sHtml);
        intent.putExtras(bundle);
        ((OpenGLActivity) this.OuterView).setResult(0, intent);
        ((OpenGLActivity) this.OuterView).finish();
    }
}
