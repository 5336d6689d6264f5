/*
 * Runs a native OpenGL screen for entering a code and hands the outcome back to the calling
 * activity through setResult. onCreate stores the formaction and formdata extras in static fields,
 * which OpenRenderer reads when its surface is created, so they must be set before the view
 * renders. When func is "verify", the view is built but never made the content view, and only its
 * native SendHttp is called. The native library loads once with the class, and onDestroy releases
 * native state through OpenRenderer.
 */
package com.tencent.android.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.KeyEvent;

public class OpenGLActivity extends Activity {
    public static String formAction;
    public static String formData;
    public static Context mContex;
    private GLSurfaceView mGLView;

    static {
        System.loadLibrary("openglview");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // 1 is portrait orientation.
        setRequestedOrientation(1);
        formData = extras.getString("formdata");
        formAction = extras.getString("formaction");
        String func = extras.getString("func");
        // Dropping the scheme makes the split below yield the host and then the path: the host
        // runs through the first ".com" and the path is the rest. Without ".com", indexOf gives
        // -1, so the host is the first 3 characters.
        formAction = formAction.replace("http://", "");
        if (func == null || !func.equals("verify")) {
            this.mGLView = new OpenGLSurfaceView(this);
            setContentView(this.mGLView);
        } else {
            this.mGLView = new OpenGLSurfaceView(this);
            ((OpenGLSurfaceView) this.mGLView).SendHttp(formAction.substring(0, formAction.indexOf(".com") + 4), formAction.substring(formAction.indexOf(".com") + 4), formData);
        }
        // OpenRenderer reads this static to open its assets when the surface is created.
        mContex = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.mGLView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.mGLView.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        OpenRenderer.nativeDone();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Key code 4 is the back key. It records result "1" before the default back handling
            // runs, and PayProxyActivity routes that value to the page's failure callback.
            case 4:
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("resultvalue", "1");
                intent.putExtras(bundle);
                setResult(1, intent);
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
