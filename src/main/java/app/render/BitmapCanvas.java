/*
 * Wraps a mutable Android bitmap as an engine image. It reports the bitmap's size and hands out a
 * Renderer that draws straight into it.
 */
package app.render;

import engine.core.api.MutableImage;

import app.core.graphics.Graphics;

import android.graphics.Bitmap;

public final class BitmapCanvas extends MutableImage
{
	private Bitmap bitmap;
	
	public BitmapCanvas(int width, int height)
	{
		// RGB_565 has no alpha channel, which is why isOpaque reports true. Erasing with -1, which
		// is opaque white as an ARGB int, makes a new canvas start white.
		this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		this.bitmap.eraseColor(-1);
	}

	@Override
	public final Graphics createDisplay()
	{
		Renderer renderer = new Renderer(this.bitmap);
		renderer.setColor(0);
		renderer.translate(-renderer.getTranslateX(), -renderer.getTranslateY());
		return renderer;
	}

	@Override
	public final int getHeight()
	{
		return this.bitmap.getHeight();
	}

	@Override
	public final int getWidth()
	{
		return this.bitmap.getWidth();
	}

	@Override
	public final boolean isOpaque()
	{
		return true;
	}
        public final Bitmap getBitmap()
        {
            return this.bitmap;
        }
}
