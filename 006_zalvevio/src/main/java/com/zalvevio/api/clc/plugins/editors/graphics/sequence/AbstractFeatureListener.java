/*
 * Turns mouse events over sequence features into highlight and tooltip calls on the canvas context
 * and leaves popup to subclasses. Entering or moving over a feature highlights it and shows its
 * tooltip offset from the pointer, dragging removes the tooltip, and exiting clears both. A cached
 * FeatureOnSequence keeps the highlighted object the same across repeated moves.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.awt.event.MouseEvent;

public abstract class AbstractFeatureListener extends FeatureEnteredListener {
	protected SequenceTypeCanvasRendererContext canvasRendererContext;
	private FeatureOnSequence fos = null;


	public AbstractFeatureListener(SequenceTypeCanvasRendererContext canvasRendererContext) {
		this.canvasRendererContext = canvasRendererContext;
	}

	@Override
	public abstract void popup(Sequence seq, FeatureInfo featInf, MouseEvent me);

	@Override
	public void mouseMoved(Sequence sequence, FeatureInfo featureInfo, MouseEvent me) {
		super.mouseMoved(sequence, featureInfo, me);
		if (featureInfo != null) {
			// Show the name of the feature
			canvasRendererContext.highlightObject(this, getFeatureOnSequence(sequence, featureInfo));
			// The tooltip is placed 30 pixels left of and 15 pixels below the pointer; with the
			// pointer at (100, 50) it goes to (70, 65).
			canvasRendererContext.setFeatureToolTip(this, me.getX() - 30, me.getY() + 15, featureInfo.feature);
		}
	}

	@Override
	public void mouseDragged(Sequence sequence, FeatureInfo featureInfo, MouseEvent me) {
		canvasRendererContext.removeToolTip(this);
	}

	@Override
	protected void mouseEntered(Sequence sequence, FeatureInfo featureInfo, MouseEvent me) {
		canvasRendererContext.highlightObject(this, getFeatureOnSequence(sequence, featureInfo));
		// Show the name of the feature
		if(featureInfo != null){
			canvasRendererContext.setFeatureToolTip(this, me.getX() - 30 , me.getY() + 15, featureInfo.feature);
		}
	}

	@Override
	protected void mouseExited(Sequence sequence, FeatureInfo featureInfo, MouseEvent me) {
		canvasRendererContext.highlightObject(this, null);
		canvasRendererContext.removeToolTip(this);
	}

	private FeatureOnSequence getFeatureOnSequence(Sequence seq, FeatureInfo featInf) {
		// Cache highlighted object, so repeated calls of mouseMoved don't
		// cause repaints with new objects
		if (fos == null || fos.sequence != seq || fos.feature != featInf.feature) {
			fos = new FeatureOnSequence(seq, featInf.feature);
		}
		return fos;
	}
}
