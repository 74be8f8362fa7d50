/*
 * Draws a screen at a fixed 360 by 640 logical size into an off-screen RGB_565 bitmap, which
 * GameSurfaceView then stretches to the display. updateScale sets the logical size and works out a
 * separate scale for each axis, and prepareBuffer keeps the bitmap, canvas and renderer matched to
 * that size. The view itself is created afterwards by ScreenInitTask, which the constructor posts
 * through runOnUi.
 */
package app.render.screen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Display;

import legacy.api.graphics.BaseCanvas;

import engine.core.api.Platform;
import engine.core.api.screen.ScaledScreen;
import engine.core.platform.device.DisplayManager;
import app.render.Renderer;

import launcher.app.main.ActivityHolder;
import launcher.app.main.HostActivity;

public final class GameScreen extends BaseScreen implements ScaledScreen 
{

	/**
	 * The field is static and rewritten by updateScale, so every screen sees the latest bar
	 * height. The value 54 stays for displays from 480 to 799 pixels tall.
	 */
	public static int bottomBarHeight = 54;
	float scaleX;
	float scaleY;
	Renderer renderer;
	Canvas canvas;
	Bitmap buffer;
	int logicalWidth;
	int logicalHeight;
	
	public GameScreen(HostActivity activity, BaseCanvas context)
	{
		super(activity, context);
		this.scaleX = 1.0F;
		this.scaleY = 1.0F;
			
		this.renderer = null;
		this.buffer = null;
			
		this.updateScale();
		// updateScale must run first, because it assigns the logical size passed in here.
		this.prepareBuffer(this.logicalWidth, this.logicalHeight);
			
		activity.runOnUi(new ScreenInitTask(this, activity));
	}
	
	// Scales the fixed 360x640 logical screen to the display minus the bottom bar
	public final void updateScale()
	{
		Display display = ActivityHolder.activity.getWindowManager().getDefaultDisplay();	
                // An 800-pixel-tall display reserves 80 pixels, while a 400-pixel one reserves 38.
                if (display.getHeight() >= 800)
                    bottomBarHeight = 80;
                else if (display.getHeight() < 480)
                    bottomBarHeight = 38;
		
		int virtualWidth = display.getWidth();		
		int virtualHeight = display.getHeight() - bottomBarHeight;
		
		((DisplayManager)Platform.getInstance().getDisplay()).setLogicalSize(logicalWidth = 360, logicalHeight = 640);
		
		// The two axes scale separately, so the aspect ratio is not kept. A 480 by 854 display
		// leaves 774 pixels of height after the 80-pixel bar, which gives scaleX 1.333 and scaleY
		// about 1.209.
		this.scaleX = ((virtualWidth * 1.0F) / 360F);
		this.scaleY = ((virtualHeight * 1.0F) / 640F);
		
		// The view exists only after ScreenInitTask has run. Until then the view takes the owner's
		// scale in its own constructor.
		if (this.view instanceof GameSurfaceView)
			((GameSurfaceView)this.view).setScale(this.scaleX, this.scaleY);
	}
        public final void prepareBuffer(int logicWidth, int logicHeight)
        {
            if (this.renderer == null)
                this.renderer = new Renderer();
            // The bitmap and its canvas are rebuilt only when the size differs, but the renderer
            // is always pointed at the current canvas.
            if ((this.buffer == null) || (this.buffer.getWidth() != logicWidth) || (this.buffer.getHeight() != logicHeight))
            {
                this.buffer = Bitmap.createBitmap(logicWidth, logicHeight, Bitmap.Config.RGB_565);
                this.canvas = new Canvas(this.buffer);
            }
            this.renderer.setCanvas(this.canvas);
        }
}
