/*
 * Renderer that passes all GL work to native code. When the surface is created, it splits
 * OpenGLActivity's static formAction at the first ".com" into host and path for nativeInit. It
 * then loads thirteen TGA assets in a fixed order into one shared buffer, handing each to native
 * code with its index before reading the next.
 */
package com.tencent.android.sdk.view;

import android.opengl.GLSurfaceView;
import android.util.Log;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class OpenRenderer implements GLSurfaceView.Renderer {
    /**
     * 512000 bytes are reused for every file; each file gets one read call, so iSize is at most
     * this length.
     */
    static byte[] buff = new byte[512000];

    public static native void nativeDone();

    private static native void nativeInit(String host, String path, String data);

    private static native void nativeRender();

    private static native void nativeResize(int width, int height);

    private static native void nativeSetPicBuff(byte[] buffer, int size, int index);

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.e("event outer", "init action:" + OpenGLActivity.formAction + " data:" + OpenGLActivity.formData);
        nativeInit(OpenGLActivity.formAction.substring(0, OpenGLActivity.formAction.indexOf(".com") + 4), OpenGLActivity.formAction.substring(OpenGLActivity.formAction.indexOf(".com") + 4), OpenGLActivity.formData);
        try {
            String[] filenames = {"ok.tga", "key_all.tga", "cancel.tga", "mosaic.tga", "inputbox.tga", "key_all_touched.tga", "key_top.tga", "letters.tga", "inputbox_touched.tga", "pass_label.tga", "banner.tga", "banner_text.tga", "rolingAH.tga"};
            // The index i is the file's position in this array, so reordering filenames changes
            // what native code receives at each index.
            for (int i = 0; i != filenames.length; i++) {
                int iSize = OpenGLActivity.mContex.getAssets().open(filenames[i]).read(buff);
                nativeSetPicBuff(buff, iSize, i);
            }
        } catch (IOException e) {
            // An IOException skips every file after the one that failed.
            e.printStackTrace();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        nativeResize(w, h);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        nativeRender();
    }
}
