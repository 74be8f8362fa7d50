/*
 * Runs as a Runnable that moves the screen's game view into a freshly inflated frame layout that
 * also holds an ad banner. It then makes that layout the activity's content.
 */
package app.render.screen;

import android.view.ViewParent;
import android.widget.FrameLayout;

import com.admob.android.ads.AdManager;
import com.admob.android.ads.AdView;

import fox.gen.residenteviluprising.R;

final class AttachViewTask
implements Runnable 
{

	final BaseScreen screen;
	
	AttachViewTask(BaseScreen screen)
	{
		this.screen = screen;
	}
	
	// Re-parents the game view into the layout that also holds the ad banner
	@Override
	public final void run()
	{
		FrameLayout layout = (FrameLayout)this.screen.context.getLayoutInflater().inflate(R.layout.main, null);
		ViewParent parent = this.screen.view.getParent();
		// An Android view can have only one parent, so the view is removed from any earlier frame
		// layout before it is added again.
		if ((parent != null) & (parent instanceof FrameLayout))
			((FrameLayout)parent).removeView(this.screen.view);
		String myId = "YOUR_PUBLISHER_ID";
		// The publisher id is written only when the ad library reports a different one.
		if (!myId.equals(AdManager.getPublisherId(this.screen.context)))
		{
			AdManager.setPublisherId(myId);
			AdManager.setInterstitialPublisherId(myId);
		}
		// -1 is MATCH_PARENT for both width and height and 17 is Gravity.CENTER, so the game view
		// fills the layout.
		layout.addView(this.screen.view, new FrameLayout.LayoutParams(-1, -1, 17));
		this.screen.context.setContentView(layout);
		((AdView)layout.findViewById(R.id.ad)).bringToFront();
		// Focus goes back to the game view so that it keeps receiving key events after the banner
		// is raised.
		this.screen.view.requestFocus();
	}

}
