/*
 * Bundles an anti-aliased Paint, set to a typeface, pixel size and underline flag, with that
 * paint's integer font metrics, which are read once at construction.
 */
package app.render;

import android.graphics.Paint;
import android.graphics.Typeface;

public final class TextStyle 
{
	public Paint paint;
	public Paint.FontMetricsInt fontMetrics;
	
	public TextStyle(Typeface typeface, float size, boolean flag)
	{
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(typeface);
		paint.setTextSize(size);
		paint.setUnderlineText(flag);
		fontMetrics = paint.getFontMetricsInt();
	}
}
