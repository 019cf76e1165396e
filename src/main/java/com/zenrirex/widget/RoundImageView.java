/*
 * Image view that shows its picture cropped to a circle whose diameter equals the view's width.
 * Bitmaps given to setImageBitmap are cropped at once if the view already has a width. Other image
 * sources, and bitmaps set before layout, are cropped on the next onDraw that finds a
 * bitmap-backed drawable and a non-zero width. Every image setter clears the cropped flag so the
 * next image is cropped too.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.appcompat.widget.AppCompatImageView;

public class RoundImageView extends AppCompatImageView {
    public RoundImageView(final Context context) {
        super(context);
        this.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    public RoundImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    public RoundImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * Returns a new radius-by-radius bitmap: the source is scaled so its shorter side equals
     * radius, centred, and masked to the inscribed circle. For a 200x400 source and radius 100,
     * aspectRatio is 0.5, the scaled size is 100x200 and destRect is (0, -50, 100, 150), so 50
     * rows above and below fall outside the output.
     */
    public static Bitmap getCroppedBitmap(final Bitmap bitmap, final int radius) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float aspectRatio;

        if (width < height) {
            aspectRatio = width / (float)height;
            width = radius;
            height = (int)(width / aspectRatio);
        } else {
            aspectRatio = height / (float)width;
            height = radius;
            width = (int)(height / aspectRatio);
        }

        // A source that is already radius-by-radius is drawn as is instead of being rescaled.
        Bitmap scaledBitmap =
            bitmap.getWidth() == radius && bitmap.getHeight() == radius ? bitmap : Bitmap.createScaledBitmap(bitmap, width, height, false);
        final Bitmap output = Bitmap.createBitmap(radius, radius, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setColor(Color.BLACK);
        // The black disc is only a mask: with SRC_IN, the bitmap drawn next keeps its pixels only
        // where the disc is.
        canvas.drawCircle(radius / 2, radius / 2, radius / 2, paint);
        final Rect bitmapRect = new Rect(0, 0, width, height);
        final Rect destRect = new Rect((radius - width) / 2, (radius - height) / 2, radius - ((radius - width) / 2),
            radius - ((radius - height) / 2));
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(scaledBitmap, bitmapRect, destRect, paint);

        return output;
    }

    /**
     * True once the image shown has been replaced by its circular crop; keeps onDraw from cropping
     * again on every frame.
     */
    private boolean cropped;

    @Override protected void onDraw(final Canvas canvas) {
        if (!this.cropped) {
            final Drawable drawable = this.getDrawable();
            final int radius = this.getWidth();

            if (radius > 0) {
                if (drawable != null && drawable instanceof BitmapDrawable) {
                    final Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
                    if (bitmap != null) {
                        // Works on a mutable ARGB_8888 copy and recycles it after the cropped
                        // output, always a separate new bitmap, is installed; the drawable's own
                        // bitmap is not modified.
                        final Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);

                        super.setImageBitmap(getCroppedBitmap(copy, radius));
                        copy.recycle();
                        this.cropped = true;
                    }
                }
            }
        }
        super.onDraw(canvas);
    }

    @Override public void setImageBitmap(final Bitmap image) {
        this.cropped = false;
        // With no width yet the bitmap is shown as given, and onDraw crops it later.
        final int radius = this.getWidth();
        if (radius > 0) {
            if (image != null) {
                super.setImageBitmap(getCroppedBitmap(image, radius));
                this.cropped = true;
            } else {
                super.setImageBitmap(image);
            }
        } else {
            super.setImageBitmap(image);
        }
    }

    @Override public void setImageDrawable(final Drawable drawable) {
        this.cropped = false;
        super.setImageDrawable(drawable);
    }

    @Override public void setImageResource(@DrawableRes final int resid) {
        this.cropped = false;
        super.setImageResource(resid);
    }

    @Override public void setImageURI(final Uri uri) {
        this.cropped = false;
        super.setImageURI(uri);
    }
}
