/*
 * Orders layers by ascending descriptor depth, returning 0 for equal depths, so the lowest depth
 * sorts first.
 */
package app.render.screen;

import engine.core.api.screen.Layer;

import java.util.Comparator;

final class LayerComparator implements Comparator
{

	@Override
	public final int compare(Object object1, Object object2) 
	{
		Layer layer1 = (Layer)object1;
		Layer layer2 = (Layer)object2;
		return layer1.getDescriptor().getDepth() == layer2.getDescriptor().getDepth()  ? 0 : (layer1.getDescriptor().getDepth() < layer2.getDescriptor().getDepth()) ? -1 : 1;	
	}

}
