/*
 * Wraps one Android Bitmap and hands out a single drawing context for it. Pictures come from three
 * sources: an existing Bitmap, createEmpty (a new ARGB_8888 bitmap, which can be drawn on), or
 * decodeByteArray (returns null when the bytes fail to decode). getCanvas creates one
 * CanvasGraphics on first use and gives that same object to every later caller. release recycles
 * the pixels and drops the context, so no drawing may follow it.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * An image over an Android Bitmap. Pictures made by createEmpty can be drawn on through
 * getCanvas; decoded pictures are read-only.
 */
public class Picture {

    /**
     * Set once by the constructor; release recycles this bitmap but keeps the reference.
     */
    private Bitmap bitmap;
    /**
     * Cached drawing context; every getCanvas caller shares it until release clears it.
     */
    private CanvasGraphics graphics;

    public Picture(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * A mutable ARGB picture of the given size, fully transparent.
     */
    public static Picture createEmpty(int width, int height) {
        return new Picture(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    /**
     * Same as createEmpty.
     */
    public static Picture createImage(int width, int height) {
        return createEmpty(width, height);
    }

    /**
     * Decodes PNG (or other Android-supported) bytes; returns null when the bytes do not decode.
     */
    public static Picture decodeByteArray(byte[] data, int offset, int length) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, offset, length);
        // BitmapFactory returns null for data it cannot decode; the null is passed on here instead
        // of an empty picture.
        if (bitmap == null) {
            return null;
        }
        return new Picture(bitmap);
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    /**
     * Returns the wrapped Bitmap itself, so drawing on it changes this picture.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * A CanvasGraphics drawing into this picture's bitmap, made on first use.
     */
    public CanvasGraphics getCanvas() {
        // Created lazily, so pictures that are never drawn on never allocate a context.
        if (graphics == null) {
            graphics = new CanvasGraphics(bitmap);
        }
        return graphics;
    }

    public CanvasGraphics getGraphics() {
        return getCanvas();
    }

    /**
     * Frees the bitmap's pixels; the picture must not be drawn afterwards.
     */
    public void release() {
        if (bitmap != null) {
            bitmap.recycle();
        }
        // After this call, getCanvas would build a new context over the recycled bitmap.
        graphics = null;
    }
}
