/*
 * Measures text widths and line height through an Android Paint, with create turning numeric face,
 * style and size codes into a typeface and text size. A paint must be set, by a constructor that
 * takes one or by applyStyle, before any measuring call. Widths are rounded up to whole pixels
 * after a fixed scale of 1.
 */
package unnamed;

import android.graphics.Paint;
import android.graphics.Typeface;

public class TextMeasurer {
    private Paint paint;
    private int size;
    private Paint.FontMetricsInt metrics;

    /**
     * Leaves the paint unset; create completes it through applyStyle.
     */
    protected TextMeasurer(int size) {
        this.size = size;
    }

    protected TextMeasurer(Paint paint, int size) {
        this.setPaint(paint);
        this.size = size;
    }

    protected TextMeasurer(Typeface typeface, int size) {
        this(createPaint(typeface), size);
    }

    private static Paint createPaint(Typeface typeface) {
        Paint paint = new Paint();
        paint.setTypeface(typeface);
        return paint;
    }

    /**
     * Size 0 matches no size code, so the paint keeps its default text size.
     */
    public static TextMeasurer createDefault() {
        return new TextMeasurer(Typeface.DEFAULT, 0);
    }

    public static TextMeasurer create(int face, int style, int size) {
        return applyStyle(new TextMeasurer(size), face, style, size);
    }

    /**
     * Face codes 0, 32 and 64 select the default, monospace and sans-serif faces, and any other
     * code throws. Style bit 1 adds bold and bit 2 adds italic to the typeface, while bit 4 makes
     * the paint underline text, so style 5 gives bold underlined text. Size 16 maps to 40, size 8
     * to the display's text size, and any other size to 30.
     */
    protected static TextMeasurer applyStyle(TextMeasurer measurer, int face, int style, int size) {
        Typeface baseFace = null;
        switch (face) {
            case 0:
                baseFace = Typeface.DEFAULT;
                break;
            case 32:
                baseFace = Typeface.MONOSPACE;
                break;
            case 64:
                baseFace = Typeface.SANS_SERIF;
                break;
            default:
                throw new IllegalArgumentException("unknown face " + face);
        }

        int typefaceStyle = 0;
        int paintFlags = 0;
        if ((style & 1) != 0) {
            typefaceStyle |= 1;
        }

        if ((style & 4) != 0) {
            paintFlags = 0 | 8;
        }

        if ((style & 2) != 0) {
            typefaceStyle |= 2;
        }

        Typeface typeface = Typeface.create(baseFace, typefaceStyle);
        Paint paint = new Paint(paintFlags);
        if (size == 16) {
            paint.setTextSize(40.0F);
        } else if (size == 8) {
            paint.setTextSize(Display.getInstance().getTextSize());
        } else {
            paint.setTextSize(30.0F);
        }

        paint.setTypeface(typeface);
        measurer.setPaint(paint);
        return measurer;
    }

    public int measureChar(char c) {
        return this.measureChars(new char[]{c}, 0, 1);
    }

    public int measureText(String text) {
        return (int) Math.ceil(this.paint.measureText(text) * this.getScale());
    }

    public int measureChars(char[] chars, int start, int count) {
        int width = (int) Math.ceil(this.paint.measureText(chars, start, count) * this.getScale());
        return width + 0;
    }

    public void setPaint(Paint paint) {
        this.paint = paint;
        // Caches the integer metrics of the paint as it is when set.
        this.metrics = paint.getFontMetricsInt();
    }

    public float getScale() {
        return 1.0F;
    }

    public Paint getPaint() {
        return this.paint;
    }

    /**
     * ascent is negative, so descent - ascent is the full glyph height: ascent -28.5 and descent
     * 7.2 give 35.7, rounded up to 36, plus 2 makes 38.
     */
    public int getLineHeight() {
        Paint.FontMetrics fontMetrics = this.paint.getFontMetrics();
        return (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent) + 2;
    }
}
