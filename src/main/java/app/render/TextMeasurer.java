/*
 * Measures text for the engine with Android paints. Each engine font becomes a cached TextStyle
 * whose size is converted through the display metrics given to the constructor. Every measurement
 * goes through getTextStyle. The metrics and the cache are static, so all instances share them,
 * and a constructor must run before the first lookup so the size conversion has metrics to use.
 */
package app.render;

import engine.core.api.TextMetrics;

import legacy.api.graphics.FontFactory;

import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.util.HashMap;

public final class TextMeasurer implements TextMetrics {
    private static DisplayMetrics displayMetrics;
    private static int smallTextSize = 12;
    private static int mediumTextSize = 16;
    private static int largeTextSize = 20;
    /**
     * Holds one entry per distinct font key, and entries are never removed.
     */
    private static HashMap styleCache = new HashMap();

    public TextMeasurer(DisplayMetrics metrics) {
        displayMetrics = metrics;
    }

    // Builds the paint setup for a font once and caches it
    static TextStyle getTextStyle(FontFactory font) {
        TextStyle textStyle = (TextStyle) styleCache.get(font);
        if (textStyle == null) {
            Typeface typeface = Typeface.SANS_SERIF;
            // Face 32 selects monospace, while 0, 64 and any other value all end up sans serif.
            if (font.getFace() == 0) {
                typeface = Typeface.SANS_SERIF;
            } else if (font.getFace() == 32) {
                typeface = Typeface.MONOSPACE;
            } else if (font.getFace() == 64) {
                typeface = Typeface.SANS_SERIF;
            }
            int style;
            // Style bit 0x1 becomes Typeface bold (1) and bit 0x2 is or'ed in as italic (2), so a
            // style with both bits set gives 3, bold italic. Bit 0x4 only turns on underline.
            if ((0x1 & font.getStyle()) != 0) {
                style = 1;
            } else {
                style = 0;
            }
            int typefaceStyle = (0x2 & font.getStyle()) != 0 ? style | 0x2 : style;
            boolean underline = (0x4 & font.getStyle()) != 0;
            // Sizes 8, 0 and 16 pick the small, medium and large text sizes; any other size gives
            // 0.
            int size = font.getSize() == 8 ? smallTextSize
                    : font.getSize() == 0 ? mediumTextSize
                    : font.getSize() == 16 ? largeTextSize : 0;
            // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so with a scaledDensity of 1.5 the medium size
            // 16 becomes 24 pixels.
            textStyle = new TextStyle(Typeface.create(typeface, typefaceStyle), TypedValue.applyDimension(2, size, displayMetrics), underline);
            styleCache.put(font, textStyle);
        }
        return textStyle;
    }

    @Override
    public final int measureString(FontFactory font, String text) {
        // The float width is truncated, so 10.8 pixels is reported as 10.
        return (int) getTextStyle(font).paint.measureText(text);
    }

    @Override
    public final int measureSubstring(FontFactory font, String text, int offset, int length) {
        // measureText takes start and end indices, so the end is offset plus length; offset 2 and
        // length 3 measure characters 2 to 4.
        return (int) getTextStyle(font).paint.measureText(text, offset, offset + length);
    }

    @Override
    public final int getLineHeight(FontFactory font) {
        TextStyle textStyle = getTextStyle(font);
        // getFontMetricsInt refills the cached metrics object and returns the font's recommended
        // line spacing in pixels, which becomes the line height.
        return textStyle.paint.getFontMetricsInt(textStyle.fontMetrics);
    }
}
