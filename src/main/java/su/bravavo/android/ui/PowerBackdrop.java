/*
 * Draws a round power button whose ring and icon take a status color. onBoundsChange derives the
 * center, radius and gradients from the bounds, and draw paints them as stacked circles plus a
 * power symbol. apply installs or reuses the drawable on a view and sets the color from a status
 * string. Nothing is drawn until bounds with a positive size arrive.
 */
package su.bravavo.android.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;

public final class PowerBackdrop extends Drawable {
    private final RectF arc = new RectF();
    private Shader face;
    private int color = Color.rgb(120, 130, 141);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Shader rim;
    private float radius;
    private Shader shell;
    private float x;
    private float y;

    /**
     * A view that already has this backdrop keeps it, so repeated calls only change the color;
     * "on", "busy" and "error" pick their own colors, and anything else, null included, falls back
     * to the initial color.
     */
    public static void apply(View view, String str) {
        Drawable background = view.getBackground();
        PowerBackdrop powerBackdrop;
        int color;
        if (background instanceof PowerBackdrop) {
            powerBackdrop = (PowerBackdrop) background;
        } else {
            powerBackdrop = new PowerBackdrop();
            view.setBackground(powerBackdrop);
        }
        if ("on".equals(str)) {
            color = Color.rgb(16, 185, 129);
        } else if ("busy".equals(str)) {
            color = Color.rgb(245, 158, 11);
        } else if ("error".equals(str)) {
            color = Color.rgb(237, 52, 69);
        } else {
            color = Color.rgb(120, 130, 141);
        }
        // Invalidating only on a real change avoids redraws when the same status repeats.
        if (powerBackdrop.color != color) {
            powerBackdrop.color = color;
            powerBackdrop.invalidateSelf();
        }
    }

    @Override // android.graphics.drawable.Drawable
    public void draw(Canvas canvas) {
        if (radius <= 0.0f) {
            return;
        }
        // The paint is shared across calls and ends each draw in stroke mode, so fill has to be
        // set again here.
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(shell);
        canvas.drawCircle(x, y, radius, paint);
        paint.setShader(rim);
        // Each circle is drawn smaller over the last, so only outer bands stay visible; for
        // instance the status ring shows between 0.852 and 0.878 of the radius.
        canvas.drawCircle(x, y, radius * 0.956f, paint);
        // The shader must be cleared, or it would override the solid color.
        paint.setShader(null);
        paint.setColor(color);
        canvas.drawCircle(x, y, radius * 0.878f, paint);
        paint.setShader(shell);
        canvas.drawCircle(x, y, radius * 0.852f, paint);
        paint.setShader(face);
        canvas.drawCircle(x, y, radius * 0.825f, paint);
        paint.setShader(null);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(radius * 0.047f);
        // Starting at -45 degrees and sweeping 270 leaves a 90 degree gap centered on the top,
        // where the vertical line below is drawn.
        canvas.drawArc(arc, -45.0f, 270.0f, false, paint);
        canvas.drawLine(x, y - (radius * 0.32f), x, y - (radius * 0.025f), paint);
    }

    @Override // android.graphics.drawable.Drawable
    public int getOpacity() {
        // Translucent, since everything outside the circle is transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override // android.graphics.drawable.Drawable
    protected void onBoundsChange(Rect rect) {
        x = rect.exactCenterX();
        y = rect.exactCenterY();
        // For example bounds from (0,0) to (200,100) give center (100, 50) and radius 36.5, an arc
        // box with a half side of about 8.9, and a stroke width in draw of about 1.7.
        float min = Math.min(rect.width(), rect.height()) * 0.365f;
        radius = min;
        // A zero size keeps the old shaders, but draw then returns early.
        if (min <= 0.0f) {
            return;
        }
        shell = new LinearGradient(
            x,
            y - min,
            x,
            y + min,
            new int[]{-10590350, -14341325, -15394014},
            null,
            Shader.TileMode.CLAMP
        );
        rim = new LinearGradient(
            x - min,
            y - min,
            x + min,
            y + min,
            new int[]{
                -591364,
                -7629149,
                -2367000,
                -8944751
            },
            new float[]{0.0f, 0.4f, 0.72f, 1.0f},
            Shader.TileMode.CLAMP
        );
        face = new RadialGradient(
            x - (min * 0.25f),
            y - (min * 0.4f),
            min * 1.55f,
            new int[]{
                -328450,
                -1840914,
                -4471601
            },
            new float[]{0.0f, 0.55f, 1.0f},
            Shader.TileMode.CLAMP
        );
        arc.set(
            x - (min * 0.245f),
            y - (min * 0.245f),
            x + (min * 0.245f),
            y + (min * 0.245f)
        );
    }

    @Override // android.graphics.drawable.Drawable
    public void setAlpha(int i) {
    }

    @Override // android.graphics.drawable.Drawable
    public void setColorFilter(ColorFilter colorFilter) {
    }
}
