package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.graphics.framework.ViewBoundsIF;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

/**
 * Rendering context that applies to all renderers for either
 * sequences or sequence lists (or other linear data)
 */
@SuppressWarnings("UnusedDeclaration")
public interface SequenceTypeCanvasRendererContext extends NameCanvasRendererContext {
	boolean isScalingChangedFromEditor();
	ViewBoundsIF getMainHorizontalBounds();
	ViewBoundsIF getMainVerticalBounds();
	FeatureListener getFeatureListener(int listenerId);
	FeatureListener getSelectionListener(int listenerId);
	boolean shouldFollowSelection();
	void suspendFollowSelection();
    void resumeFollowSelection();
    void setFeatureToolTip(Object source, double x, double y, Feature feature);
    /**
     * Narrows the inherited return type, so renderers get the sequence model without casting.
     */
    @Override
    SequenceTypeEditorModel getEditorModel();
}
