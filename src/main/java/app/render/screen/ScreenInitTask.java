/*
 * Posted by GameScreen's constructor through runOnUi. It creates the screen's GameSurfaceView and
 * registers a SurfaceCallback, which reaches the screen through this task's screen field.
 */
package app.render.screen;

import launcher.app.main.HostActivity;

final class ScreenInitTask 
implements Runnable
{
    final GameScreen screen;
    private final HostActivity context;

    ScreenInitTask(GameScreen screen, HostActivity activity)
    {
        this.screen = screen;
        this.context = activity;
    }

    @Override
    public final void run()
    {
        screen.view = new GameSurfaceView(screen, context, this.screen);
        ((GameSurfaceView)this.screen.view).getHolder().addCallback(new SurfaceCallback( this, context));
    }
}
