/*
 * Wraps an Android Canvas and one shared Paint to give integer-coordinate drawing of rectangles,
 * arcs, lines, text and bitmaps, with positions adjusted by anchor bit flags. Color, style, font
 * and text alignment all live on that single Paint, so each draw call sets the style it needs and
 * later calls inherit whatever color or alignment was last set. The constructors save the canvas
 * once, which gives setClipRect a base level to restore to when it replaces the clip.
 * drawImageRegion copies a sub-rectangle of a bitmap through one of eight mirror or rotate
 * transforms.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

public class CanvasGraphics {

    /**
     * @return the canvas
     */
    public Canvas getCanvas() {
        return canvas;
    }
    private TextMeasurer font;
    private Paint paint;
    private Canvas canvas;

    public CanvasGraphics(Bitmap bitmap) {
        this(new Canvas(bitmap));
        // Set after the delegating constructor returns; stays null when the object is built
        // straight from a Canvas.
        this.bitmap = bitmap;
    }
    Bitmap bitmap;

    public CanvasGraphics(Canvas canvas) {
        // paint is still null here, so setFont creates the Paint; every drawing method depends on
        // this running first.
        setFont(TextMeasurer.createDefault());

        this.canvas = canvas;
        // Raises the save count from 1 to 2, the level that setClipRect pops and re-creates.
        canvas.save();
    }

    public int getColor() {
        // Alpha is masked off, so the result is 0xRRGGBB; setColor puts full opacity back.
        return paint.getColor() & 0x00FFFFFF;

    }

    public void setColor(int rgb) {
        // Any alpha bits in rgb are overwritten, e.g. 0x123456 becomes 0xFF123456.
        paint.setColor(rgb | 0xFF000000);

    }

    public void setColorRgb(int red, int green, int blue) {
        paint.setARGB(255, red, green, blue);

    }

    public void fillRect(int x, int y, int width, int height) {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x, y, x + width, y + height, paint);
    }

    public void fillArc(int x, int y, int width, int height, int startAngle,
            int arcAngle) {
        paint.setStyle(Paint.Style.FILL);
        // Angles are negated, so positive values run counterclockwise on the Canvas; useCenter
        // true draws a filled wedge from the oval's center.
        canvas.drawArc(new RectF(x, y, x + width, y + height), -startAngle,
                -arcAngle, true, paint);
    }

    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    public void drawImage(Picture image, int x, int y, int anchor) {
        if (image == null) {
            return;
        }
        // When bit 0x04 is set, x is the left edge; otherwise 0x01 shifts by half the width and
        // 0x08 by the full width, e.g. width 40 with 0x01 moves x back 20.
        if ((anchor & 0x04) == 0) {
            if ((anchor & 0x01) != 0) {
                x -= image.getWidth() / 2;
            } else if ((anchor & 0x08) != 0) {
                x -= image.getWidth();

            }
        }

        if ((anchor & 0x10) == 0) {
            if ((anchor & 0x02) != 0) {
                y -= image.getHeight() / 2;
            } else if ((anchor & 0x20) != 0) {
                y -= image.getHeight();
            }
        }
        // A Picture without a bitmap draws nothing.
        if (image.getBitmap() != null) {
            canvas.drawBitmap(image.getBitmap(), x, y, null);
        }
    }

    /**
     * Shared across calls and reset at the start of each drawImageRegion.
     */
    private Matrix matrix = new Matrix();

    public void drawImageRegion(Picture image, int x, int y, int regionWidth, int regionHeight, int name, int dstX, int dstY, int anchor) {
        if (image == null) {
            return;
        }
        matrix.reset();
        // offset of the region inside the transformed bitmap
        int offsetX;
        int offsetY;
        // Each case builds the transform and an offset that brings the source region's top-left to
        // the origin after transforming. For case 3, a 180-degree turn maps a region at x=16,
        // width 32 to [-48,-16], and offsetX 48 moves it to [0,32]. Cases 4-7 turn by a quarter
        // turn, so width and height are swapped.
        switch (name) {
            case 1:
                matrix.preScale(-1, 1);
                matrix.preRotate(-180);
                offsetX = -x;
                offsetY = regionHeight + y;
                break;
            case 2:
                matrix.preScale(-1, 1);
                offsetX = regionWidth + x;
                offsetY = -y;
                break;
            case 3:
                matrix.preRotate(180);
                offsetX = regionWidth + x;
                offsetY = regionHeight + y;
                break;
            case 4:
                matrix.preScale(-1, 1);
                matrix.preRotate(-270);
                offsetX = -y;
                offsetY = -x;
                int tmp = regionHeight;
                regionHeight = regionWidth;
                regionWidth = tmp;
                break;
            case 5:
                matrix.preRotate(90);
                offsetX = regionHeight + y;
                offsetY = -x;
                tmp = regionHeight;
                regionHeight = regionWidth;
                regionWidth = tmp;
                break;
            case 6:
                matrix.preRotate(270);
                offsetX = -y;
                offsetY = regionWidth + x;
                tmp = regionHeight;
                regionHeight = regionWidth;
                regionWidth = tmp;
                break;
            case 7:
                matrix.preScale(-1, 1);
                matrix.preRotate(-90);
                offsetX = regionHeight + y;
                offsetY = regionWidth + x;
                tmp = regionHeight;
                regionHeight = regionWidth;
                regionWidth = tmp;
                break;
            default:
                offsetX = -x;
                offsetY = -y;
                break;
        }

        // Anchoring uses the post-transform size, so a rotated 32x16 region anchored at the bottom
        // moves up by 32.
        if ((anchor & 0x20) != 0) {
            dstY -= regionHeight;
        } else if ((anchor & 0x02) != 0) {

            dstY -= regionHeight >> 1;
        }
        if ((anchor & 0x08) != 0) {
            dstX -= regionWidth;
        } else if ((anchor & 0x01) != 0) {
            dstX -= regionWidth >> 1;
        }
        // Keeps the clip and translation local to this call, leaving the setClipRect clip in place
        // afterwards.
        canvas.save();
        // The whole bitmap is drawn through the matrix, so this clip is what limits output to the
        // region.
        canvas.clipRect(dstX, dstY, dstX + regionWidth, dstY + regionHeight);
        canvas.translate(offsetX + dstX, offsetY + dstY);
        canvas.drawBitmap(image.getBitmap(), matrix, paint);
        canvas.restore();
    }

    public void drawRegion(Picture image, int x, int y, int regionWidth, int regionHeight, int name, int dstX, int dstY, int anchor) {
        drawImageRegion(image, x, y, regionWidth, regionHeight, name, dstX, dstY, anchor);
    }

    public void setFont(TextMeasurer font) {
        Paint p = font.getPaint();
        // Only typeface, underline and size are copied, so color, style and alignment survive a
        // font change; the first call copies the font's whole Paint.
        if (paint != null) {
            paint.setTypeface(p.getTypeface());
            paint.setUnderlineText(p.isUnderlineText());
            paint.setTextSize(p.getTextSize());
        } else {
            paint = new Paint(p);
        }
        paint.setAntiAlias(true);


        this.font = font;
    }

    public void drawString(String text, int x, int y, int anchor) {
        if (text == null) {
            return;
        }
        if (anchor == 0) {

            // 20 is 0x14, the 0x10 and 0x04 bits.
            anchor = 20; // left | top

        }
        // Alignment stays on the shared Paint, so with no horizontal bit the previous call's
        // alignment is used.
        if ((anchor & 0x04) != 0) {
            paint.setTextAlign(Paint.Align.LEFT);
        } else if ((anchor & 0x01) != 0) {
            paint.setTextAlign(Paint.Align.CENTER);
        } else if ((anchor & 0x08) != 0) {
            paint.setTextAlign(Paint.Align.RIGHT);
        }
        int y2 = y;
        // FontMetrics.top is negative, so this moves the baseline down and puts the text top near
        // y; top -12 gives y2 = y + 11.
        y2 -= paint.getFontMetrics().top + 1;
        // The top-based shift is kept unless bit 0x20 is set, which undoes it and makes y the
        // baseline.
        if ((anchor & 0x10) != 0) {
        } else if ((anchor & 0x20) != 0) {
            y2 += paint.getFontMetrics().top + 1;
        }
        canvas.drawText(text, x, y2, paint);
    }

    public void drawSubstring(String str, int offset, int len, int x, int y, int anchor) {
        // Takes offset and length, not a start and end index; substring throws when the range is
        // outside str.
        drawString(str.substring(offset, offset + len), x, y, anchor);

    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    /**
     * @return the paint
     */
    public Paint getPaint() {
        return paint;
    }

    public void drawRect(int x, int y, int width, int height) {
        // Stroke style stays on the Paint until a fill call resets it.
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(x, y, x + width, y + height, paint);
    }

    public void setClipRect(int x, int y, int width, int height) {

        // The new clip replaces any earlier one: Android 9+ refuses Region.Op.REPLACE for apps
        // targeting it, so go back to the unclipped state and intersect from there.
        canvas.restoreToCount(1);
        // New level for this clip, popped again by the next setClipRect.
        canvas.save();
        canvas.clipRect(x, y, x + width, y + height);
    }

    public void setClip(int x, int y, int width, int height) {
        setClipRect(x, y, width, height);
    }
}
