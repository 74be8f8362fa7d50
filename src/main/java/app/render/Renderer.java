/*
 * Implements the game's Graphics calls on an Android Canvas. Translation, clip rectangle, colour
 * and font are kept as fields rather than as canvas state. Every drawing call wraps its work in
 * begin and end: begin saves the canvas, clips it to the stored rectangle, translates it and
 * resets the shared Paint, and end restores it, so nothing carries over to the next call.
 * setCanvas, called directly or through the bitmap constructor, must run before any drawing.
 * Sprite transforms become an affine matrix for drawBitmap.
 */
package app.render;

import app.core.graphics.Graphics;
import app.core.graphics.OffscreenImage;

import legacy.api.graphics.FontFactory;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * The Graphics of the game drawn on an Android canvas. Coordinates are translated, and every
 * drawing is clipped to the current clip rectangle, kept here in canvas coordinates.
 */
public final class Renderer extends Graphics
{
	private Canvas canvas;
	/**
	 * Shared by every drawing call; begin resets it each time, so settings such as text size from
	 * drawString never leak into later shapes.
	 */
	private final Paint paint = new Paint();
	/**
	 * Kept with alpha forced to 0xFF; setColor(0x123456) stores 0xFF123456 and getColor returns
	 * 0x123456.
	 */
	private int color = 0xFF000000;
	private FontFactory font = FontFactory.getDefaultFont();
	private int translateX;
	private int translateY;
	/**
	 * The clip origin already includes the translation that held when it was set, so later
	 * translate calls do not move the clip.
	 */
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;

	public Renderer()
	{
	}

	public Renderer(Bitmap bitmap)
	{
		setCanvas(new Canvas(bitmap));
	}

	/** Draws on this canvas from now on, with no translation and the whole canvas as the clip. */
	public final void setCanvas(Canvas canvas)
	{
		this.canvas = canvas;
		translateX = 0;
		translateY = 0;
		clipX = 0;
		clipY = 0;
		clipWidth = canvas.getWidth();
		clipHeight = canvas.getHeight();
	}

	@Override
	public final void setColor(int rgb)
	{
		// The high byte is ignored: colours are always opaque.
		color = rgb | 0xFF000000;
	}

	@Override
	public final int getColor()
	{
		return color & 0xFFFFFF;
	}

	@Override
	public final void setFont(FontFactory font)
	{
		this.font = font == null ? FontFactory.getDefaultFont() : font;
	}

	@Override
	public final FontFactory getFont()
	{
		return font;
	}

	@Override
	public final void translate(int x, int y)
	{
		// Translation accumulates: translate(5, 0) twice gives translateX 10.
		translateX += x;
		translateY += y;
	}

	@Override
	public final int getTranslateX()
	{
		return translateX;
	}

	@Override
	public final int getTranslateY()
	{
		return translateY;
	}

	@Override
	public final void setClip(int x, int y, int w, int h)
	{
		// With translation (10, 20), setClip(0, 0, 50, 50) stores origin (10, 20); a negative size
		// becomes 0, an empty clip.
		clipX = x + translateX;
		clipY = y + translateY;
		clipWidth = Math.max(w, 0);
		clipHeight = Math.max(h, 0);
	}

	@Override
	public final void clipRect(int x, int y, int w, int h)
	{
		// Intersects in canvas coordinates: clip (0, 0, 100, 100) with rectangle (50, 50, 100,
		// 100) gives 50 by 50 at (50, 50); disjoint rectangles give a size of 0, not a negative
		// one.
		int left = Math.max(clipX, x + translateX);
		int top = Math.max(clipY, y + translateY);
		int right = Math.min(clipX + clipWidth, x + translateX + w);
		int bottom = Math.min(clipY + clipHeight, y + translateY + h);
		clipX = left;
		clipY = top;
		clipWidth = Math.max(right - left, 0);
		clipHeight = Math.max(bottom - top, 0);
	}

	@Override
	public final int getClipX()
	{
		return clipX - translateX;
	}

	@Override
	public final int getClipY()
	{
		return clipY - translateY;
	}

	@Override
	public final int getClipWidth()
	{
		return clipWidth;
	}

	@Override
	public final int getClipHeight()
	{
		return clipHeight;
	}

	// Starts a drawing: the canvas is clipped and translated until end() restores it
	private Paint begin(Paint.Style style)
	{
		canvas.save();
		// Clipping must come before translating, because the clip is stored in untranslated canvas
		// coordinates.
		canvas.clipRect(clipX, clipY, clipX + clipWidth, clipY + clipHeight);
		canvas.translate(translateX, translateY);
		paint.reset();
		paint.setColor(color);
		paint.setStyle(style);
		return paint;
	}

	private void end()
	{
		canvas.restore();
	}

	@Override
	public final void fillRect(int x, int y, int w, int h)
	{
		// An empty size returns before begin, so save and restore stay paired.
		if (w <= 0 || h <= 0)
			return;
		canvas.drawRect(x, y, x + w, y + h, begin(Paint.Style.FILL));
		end();
	}

	@Override
	public final void drawRect(int x, int y, int w, int h)
	{
		// A size of 0 still draws: w = 0 gives a single column h + 1 pixels tall.
		if (w < 0 || h < 0)
			return;
		// The outline covers w + 1 by h + 1 pixels.
		Paint p = begin(Paint.Style.FILL);
		canvas.drawRect(x, y, x + w + 1, y + 1, p);
		canvas.drawRect(x, y + h, x + w + 1, y + h + 1, p);
		canvas.drawRect(x, y, x + 1, y + h + 1, p);
		canvas.drawRect(x + w, y, x + w + 1, y + h + 1, p);
		end();
	}

	@Override
	public final void drawLine(int x1, int y1, int x2, int y2)
	{
		Paint p = begin(Paint.Style.STROKE);
		// The half-pixel offsets put the stroke on pixel centres, and the extra point covers the
		// end pixel.
		canvas.drawLine(x1 + 0.5F, y1 + 0.5F, x2 + 0.5F, y2 + 0.5F, p);
		canvas.drawPoint(x2 + 0.5F, y2 + 0.5F, p);
		end();
	}

	// Angles count counter-clockwise here and clockwise on Android
	@Override
	public final void drawArc(int x, int y, int w, int h, int startAngle, int arcAngle)
	{
		// Negating both angles flips the direction: startAngle 90 becomes -90, the top of the oval
		// on Android, and a sweep of 45 becomes -45.
		canvas.drawArc(new RectF(x, y, x + w, y + h), -startAngle, -arcAngle, false, begin(Paint.Style.STROKE));
		end();
	}

	@Override
	public final void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle)
	{
		canvas.drawArc(new RectF(x, y, x + w, y + h), -startAngle, -arcAngle, true, begin(Paint.Style.FILL));
		end();
	}

	@Override
	public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
	{
		Path path = new Path();
		path.moveTo(x1, y1);
		path.lineTo(x2, y2);
		path.lineTo(x3, y3);
		path.close();
		canvas.drawPath(path, begin(Paint.Style.FILL));
		end();
	}

	@Override
	public final void drawString(String text, int x, int y, int anchor)
	{
		// The font's Paint is copied over the reset one after begin, so the colour must be set
		// again afterwards.
		TextStyle style = TextMeasurer.getTextStyle(font);
		Paint p = begin(Paint.Style.FILL);
		p.set(style.paint);
		p.setColor(color);
		int width = (int) p.measureText(text);
		// Integer division: a width of 51 shifts x by 25.
		if ((anchor & HCENTER) != 0)
			x -= width / 2;
		else if ((anchor & RIGHT) != 0)
			x -= width;
		// Text is drawn on its baseline; the top anchor is the default.
		if ((anchor & BOTTOM) != 0)
			y -= style.fontMetrics.descent;
		else if ((anchor & VCENTER) != 0)
			y -= (style.fontMetrics.ascent + style.fontMetrics.descent) / 2;
		else if ((anchor & BASELINE) == 0)
			y -= style.fontMetrics.ascent;
		canvas.drawText(text, x, y, p);
		end();
	}

	@Override
	public final void drawImage(OffscreenImage img, int x, int y, int anchor)
	{
		drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 0, x, y, anchor);
	}

	/**
	 * Transforms are the sprite ones: 0 none, 1 mirror and rotate 180, 2 mirror, 3 rotate 180,
	 * 4 mirror and rotate 270, 5 rotate 90, 6 rotate 270, 7 mirror and rotate 90 (clockwise).
	 */
	@Override
	public final void drawRegion(OffscreenImage src, int xSrc, int ySrc, int w, int h, int transform, int xDst, int yDst, int anchor)
	{
		// Transforms 4 to 7 turn the region a quarter turn, so a 10 by 30 region covers 30 by 10,
		// and anchoring uses that output size.
		boolean swap = transform >= 4;
		int outW = swap ? h : w;
		int outH = swap ? w : h;
		if ((anchor & HCENTER) != 0)
			xDst -= outW / 2;
		else if ((anchor & RIGHT) != 0)
			xDst -= outW;
		if ((anchor & VCENTER) != 0)
			yDst -= outH / 2;
		else if ((anchor & BOTTOM) != 0)
			yDst -= outH;
		// Region point (u, v) goes to (a u + b v + c, d u + e v + f).
		float a = 0, b = 0, c = 0, d = 0, e = 0, f = 0;
		// The default case covers 0 and any value outside 1 to 7. The c and f terms shift flipped
		// axes back into the box: in case 2, u = 0 maps to w.
		switch (transform)
		{
		default:
			a = 1; e = 1;
			break;
		case 1:
			a = 1; e = -1; f = h;
			break;
		case 2:
			a = -1; c = w; e = 1;
			break;
		case 3:
			a = -1; c = w; e = -1; f = h;
			break;
		case 4:
			b = 1; d = 1;
			break;
		case 5:
			b = -1; c = h; d = 1;
			break;
		case 6:
			b = 1; d = -1; f = w;
			break;
		case 7:
			b = -1; c = h; d = -1; f = w;
			break;
		}
		Matrix matrix = new Matrix();
		// Subtracting a xSrc + b ySrc removes the region offset: with transform 0, xSrc 16 and
		// xDst 100, bitmap column 16 lands at 100.
		matrix.setValues(new float[] {a, b, c + xDst - a * xSrc - b * ySrc, d, e, f + yDst - d * xSrc - e * ySrc, 0, 0, 1});
		begin(Paint.Style.FILL);
		// Limits the bitmap to the output box so pixels outside the region are cut; end undoes it
		// along with begin's clip.
		canvas.clipRect(xDst, yDst, xDst + outW, yDst + outH);
		canvas.drawBitmap(src.getBitmap(), matrix, null);
		end();
	}

	@Override
	public final void drawRGB(int[] rgb, int offset, int scanlength, int x, int y, int w, int h, boolean processAlpha)
	{
		if (w <= 0 || h <= 0)
			return;
		int[] pixels = new int[w * h];
		for (int row = 0; row < h; row++)
		{
			for (int col = 0; col < w; col++)
			{
				// Rows lie scanlength apart: offset 5 and scanlength 20 read row 1 from index 25.
				int pixel = rgb[offset + row * scanlength + col];
				pixels[row * w + col] = processAlpha ? pixel : pixel | 0xFF000000;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
		begin(Paint.Style.FILL);
		// A null paint means the current colour does not tint the pixels.
		canvas.drawBitmap(bitmap, x, y, null);
		end();
	}
}
