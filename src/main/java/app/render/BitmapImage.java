/*
 * Holds an existing Android bitmap as an off-screen engine image. Width and height are read from
 * that bitmap on every call.
 */
package app.render;

import app.core.graphics.OffscreenImage;

import android.graphics.Bitmap;

public final class BitmapImage extends OffscreenImage {
    private Bitmap bitmap;

    public BitmapImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public final int getHeight() {
        return this.bitmap.getHeight();
    }

    @Override
    public final int getWidth() {
        return this.bitmap.getWidth();
    }

    public final Bitmap getBitmap() {
        return this.bitmap;
    }
}
