/*
 * Pairs a layer descriptor with the host activity and a drawable that getDrawable returns. The
 * descriptor's depth is what orders layers on a screen.
 */
package app.render.screen;

import android.graphics.drawable.Drawable;

import legacy.api.graphics.LayerDescriptor;

import engine.core.api.screen.Layer;

import launcher.app.main.HostActivity;

public final class DrawableLayer implements Layer
{
	private HostActivity context;
	private LayerDescriptor layer;
	private Drawable drawable;
	
	public DrawableLayer(HostActivity activity, LayerDescriptor layer)
	{
		this.context = activity;
		this.layer = layer;
	}
	
	@Override
	public final LayerDescriptor getDescriptor()
	{
		return this.layer;
	}
	public final Drawable getDrawable()
	{
		return this.drawable;
	}
}
