/*
 * Ties the game view's surface lifetime to the host's display manager. When the surface is
 * created, the view is registered and a repaint of the whole buffer is requested. When the surface
 * is destroyed, the view is removed again. Surface size changes are ignored here, since the view's
 * onSizeChanged handles rescaling.
 */
package app.render.screen;

import android.view.SurfaceHolder;

import legacy.api.graphics.BaseCanvas;

import engine.core.platform.device.DisplayManager;
import engine.core.view.surface.DrawSurface;

import launcher.app.main.HostActivity;

final class SurfaceCallback
implements SurfaceHolder.Callback
{
    final ScreenInitTask task;
    private final HostActivity context;

    SurfaceCallback(ScreenInitTask task, HostActivity context)
    {
        this.task = task;
        this.context = context;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int wParam, int width, int height)
    {
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder)
    {
        ((DisplayManager)this.context.getHost().getDisplayManager()).addView((DrawSurface)this.task.screen.view);
        ((BaseCanvas)this.task.screen.renderContext).repaint(0, 0, this.task.screen.buffer.getWidth(), this.task.screen.buffer.getHeight());
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder)
    {
        ((DisplayManager)this.context.getHost().getDisplayManager()).removeView((DrawSurface)this.task.screen.view);
    }
}
