/*
 * Base for screens that keep an ordered list of layers and a frame listener, and that can attach
 * their view through the host activity. Layers are kept sorted by descriptor depth, lowest first.
 * addLayer and removeLayer lock the screen, while getLayers hands out the live list itself.
 */
package app.render.screen;

import legacy.api.graphics.FrameListener;
import legacy.api.graphics.ScreenContent;

import android.view.View;

import engine.core.api.screen.Layer;
import engine.core.api.screen.LayeredScreen;

import launcher.app.main.HostActivity;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public abstract class BaseScreen
implements LayeredScreen
{

	protected HostActivity context;
	protected View view;
	protected ScreenContent renderContext;
	/**
	 * The comparator holds no state, so a single instance serves every screen.
	 */
	private static Comparator layerComparator = new LayerComparator();
	private Vector layers;
	private FrameListener frameListener;
	
	protected BaseScreen(HostActivity activity, ScreenContent RenderContext)
	{
		this.layers = new Vector();
		this.frameListener = null;
		this.context = activity;
		this.renderContext = RenderContext;
	}
	
	@Override
	public final void setFrameListener(FrameListener listener)
	{
		this.frameListener = listener;
	}
	
	@Override
	public final void addLayer(Layer layer)
	{
		synchronized (this)
		{
			// A layer that is already present is not added twice. The whole list is re-sorted on
			// each call, which also picks up any depth changed since the last add.
			if (!this.layers.contains(layer))
				this.layers.add((DrawableLayer)layer);
			Collections.sort(this.layers, layerComparator);
		}
	}
	
	@Override
	public final Vector getLayers()
	{
		return this.layers;
	}

	@Override
	public final void removeLayer(Layer layer)
	{
		synchronized (this)
		{
			// Removing an element keeps the remaining order, so no re-sort is needed.
			this.layers.remove(layer);
		}
	}

	public final FrameListener getFrameListener()
	{
		return this.frameListener;
	}
	
	@Override
	public final void onIdle(){}
	
	@Override
	public final void attachView()
	{
		// The view work is handed to the activity's runOnUi as an AttachViewTask.
		this.context.runOnUi(new AttachViewTask(this));
	}

}
