/*
 * Builds the interactive mouse listeners for linear and circular restriction-site nodes, and the
 * site listener they report to. Each of the three factory methods first checks that the rendering
 * context is a SequenceTypeEditor and throws IllegalStateException if it is not. It then casts the
 * context and passes it, with the remaining arguments unchanged, to the matching interactive
 * class.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.RestrictionSiteInfoProviderModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import javax.swing.event.MouseInputListener;

public class InfoProviderInteractiveFactory implements InfoProviderCanvasRendererFactory {

	@Override
	public RestrictionSiteMouseInputListener createSequenceRestrictionSiteNodeMouseInputListener(RestrictionSiteNode node, SequenceTypeCanvasRendererContext canvasRendererContext, Sequence sequence, RestrictionSiteListener siteListener, boolean enableSelection) {

		// The interactive classes take a SequenceTypeEditor, so this guard fails early with a
		// message naming the actual context class instead of a bare ClassCastException at the cast
		// below.
		if(!(canvasRendererContext instanceof SequenceTypeEditor)) {
			throw new IllegalStateException(String.format("Unable to create an interactive component in a non-editor rendering context (context was [%s])", canvasRendererContext.getClass().getCanonicalName()));
		}

		return new SequenceRestrictionSiteInteractiveNodeMouseInputListener(node, (SequenceTypeEditor)canvasRendererContext, sequence, siteListener, enableSelection);
	}

	@Override
	public MouseInputListener createCircularRestrictionSiteNodeMouseInputListener(CircularRestrictionSiteNode node, SequenceTypeCanvasRendererContext canvasRendererContext, Sequence sequence, RestrictionSiteListener siteListener, boolean enableSelection) {

		if(!(canvasRendererContext instanceof SequenceTypeEditor)) {
			throw new IllegalStateException(String.format("Unable to create an interactive component in a non-editor rendering context (context was [%s])", canvasRendererContext.getClass().getCanonicalName()));
		}

		return new CircularRestrictionSiteInteractiveNodeMouseInputListener(node, (SequenceTypeEditor)canvasRendererContext, sequence, siteListener, enableSelection);
	}

	@Override
	public RestrictionSiteListener createRestrictionSiteNodeSiteListener(SequenceTypeCanvasRendererContext canvasRendererContext, RestrictionSiteInfoProviderModel infoProviderModel) {
		if(!(canvasRendererContext instanceof SequenceTypeEditor)) {
			throw new IllegalStateException(String.format("Unable to create an interactive component in a non-editor rendering context (context was [%s])", canvasRendererContext.getClass().getCanonicalName()));
		}

		// The listener keeps a reference to infoProviderModel, so its cloning flag is read each
		// time a popup opens, not when the listener is created here.
		return new InteractiveRestrictionSiteListener((SequenceTypeEditor)canvasRendererContext, infoProviderModel);
	}
}
