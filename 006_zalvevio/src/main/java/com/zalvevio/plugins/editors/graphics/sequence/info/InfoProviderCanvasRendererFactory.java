/*
 * Declares the factory for the mouse listeners that restriction site nodes use in linear and
 * circular views, and for the site listener that reacts to those nodes.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.RestrictionSiteInfoProviderModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import javax.swing.event.MouseInputListener;

/**
 * Factory for the mouse input listeners and site listeners of restriction site nodes.
 * 
 * @hide
 */
public interface InfoProviderCanvasRendererFactory {

	/**
	 * Linear node listener: it gets the node, the renderer context, the sequence and the site
	 * listener that events go to; dragable tells whether the node may be dragged.
	 */
	RestrictionSiteMouseInputListener createSequenceRestrictionSiteNodeMouseInputListener(
			RestrictionSiteNode node,
			SequenceTypeCanvasRendererContext rendererContext,
			Sequence seq,
			RestrictionSiteListener renderer,
			boolean dragable);

	/**
	 * Circular counterpart, which returns a plain Swing MouseInputListener instead of a
	 * RestrictionSiteMouseInputListener.
	 */
	MouseInputListener createCircularRestrictionSiteNodeMouseInputListener(
			CircularRestrictionSiteNode node,
			SequenceTypeCanvasRendererContext rendererContext, Sequence seq,
			RestrictionSiteListener renderer, boolean dragable);

	/**
	 * Creates the listener that receives site enter, exit and popup calls for the given renderer
	 * context and restriction site model.
	 */
	RestrictionSiteListener createRestrictionSiteNodeSiteListener(
			SequenceTypeCanvasRendererContext rendererContext,
			RestrictionSiteInfoProviderModel model);

}
