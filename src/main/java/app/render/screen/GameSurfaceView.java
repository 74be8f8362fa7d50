/*
 * Shows the game on a SurfaceView. Each draw has the current game paint into the owner's
 * off-screen buffer through the owner's renderer, then copies that buffer onto the surface through
 * a scale matrix. Touch events are converted to logical coordinates for the controller's pointer
 * callbacks. On a size change the view rebuilds the owner's scale and buffer before notifying the
 * controller.
 */
package app.render.screen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import engine.core.GameApp;
import engine.core.GameController;
import engine.core.GameHost;
import engine.core.platform.overlay.OverlayDrawer;
import engine.core.platform.overlay.TouchOverlay;
import engine.core.view.surface.DrawSurface;

public final class GameSurfaceView extends SurfaceView implements DrawSurface
{
	final GameScreen owner;
	private GameScreen screen;
	private Matrix scaleMatrix;
	/**
	 * -5 in both fields means no press point is held; a drag resets them to this.
	 */
	private int touchX = -5;
	private int touchY = -5;
	private TouchOverlay touchHandler = null;
	
	private OverlayDrawer drawer;
	
	public GameSurfaceView(GameScreen owner, Context context, GameScreen screen) 
	{
		super(context);
		this.owner = owner;
		this.screen = screen;
		this.scaleMatrix = new Matrix();
		
		setFocusable(true);
		setFocusableInTouchMode(true);
		this.setScale(owner.scaleX, owner.scaleY);
	}
	
	public final void setScale(float scaleX, float scaleY) 
	{
		// The matrix is reset first so the new scale replaces the old one instead of multiplying
		// it.
		this.scaleMatrix.reset();
		this.scaleMatrix.postScale(scaleX, scaleY);
	}
	
	// Paints the game into the off-screen buffer, then blits it scaled to the surface
	@Override
	public final void draw(Object rectObject)
	{
		Canvas localCanvas = this.owner.canvas;
		GameApp app = GameHost.getCurrentApp();
		if (app != null)
		{
			// The renderer is pointed at the buffer's canvas again and its clip reset to the whole
			// buffer, so whatever canvas or clip the last paint left behind does not carry over.
			this.owner.renderer.setCanvas(localCanvas);
			this.owner.renderer.setClip(0, 0, this.owner.buffer.getWidth(), this.owner.buffer.getHeight());
			app.getController().paint(this.owner.renderer);
		}
		Rect r = (Rect) rectObject;
		int i = r.width();
		int j = r.height();
		// When an overlay drawer is set, the buffer is not copied to the surface here.
		if (this.drawer == null)
		{
			SurfaceHolder surfaceHolder = getHolder();
			Canvas surfaceCanvas = surfaceHolder.lockCanvas();
			// lockCanvas returns null while the surface is not available, and the frame is then
			// dropped.
			if (surfaceCanvas != null)
			{
				// With scales of 1.333 and about 1.209, the 360 by 640 buffer covers 480 by 774
				// pixels.
				surfaceCanvas.drawBitmap(this.owner.buffer, scaleMatrix, null);
				surfaceHolder.unlockCanvasAndPost(surfaceCanvas);
			}
		}
	}
	@Override
	public final Handler getHandler()
	{
		return super.getHandler();
	}
	
	@Override
	protected final void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
	{
		super.onSizeChanged(width, height, oldWidth, oldHeight);
                // updateScale runs first because it sets the logical size that prepareBuffer
                // receives, and both run before the controller hears of the change.
                this.owner.updateScale();
                this.owner.prepareBuffer(this.owner.logicalWidth, this.owner.logicalHeight);
		GameApp app = GameHost.getCurrentApp();
		if (app != null)
		{
			GameController controller= app.getController();
			if (controller != null)
				controller.sizeChanged();
		}
	}
        // Moves within 5 logical pixels of the press point are not reported as drags
        @Override
        public final boolean onTouchEvent(MotionEvent event)
        {
            // While a touch overlay handles touches, the game gets no pointer events, but the
            // event is still consumed.
            if ((this.touchHandler == null) || (!this.touchHandler.handlesTouch()))
            {
                // Screen points are divided by the scale to get logical coordinates, so x 400 at
                // scale 2 gives 200.
                int i = (int)(event.getX() / this.owner.scaleX);
                int j = (int)(event.getY() / this.owner.scaleY);
                // Actions 0, 1 and 2 are MotionEvent down, up and move. Any other action returns
                // false and is not consumed.
                switch (event.getAction())
                {
                case 2:
                    // After a press at (100, 200), a move to (103, 198) is ignored but a move to
                    // (105, 200) is sent as a drag. The press point then moves to (-5, -5), so
                    // later on-screen moves are all sent.
                    if ((i > -5 + this.touchX) && (i < 5 + this.touchX) && (j > -5 + this.touchY) && (j < 5 + this.touchY))
                        break;
                    this.touchX = -5;
                    this.touchY = -5;
                    GameHost.getCurrentApp().getController().pointerDragged(i,j);
                    break;
                case 0:
                    GameHost.getCurrentApp().getController().pointerPressed(i,j);
                    this.touchX = i;
                    this.touchY = j;
                    break;
                case 1:
                    GameHost.getCurrentApp().getController().pointerReleased(i,j);
                    return true;
                default:
                    return false;
                }
            }
            return true;
        }
}
