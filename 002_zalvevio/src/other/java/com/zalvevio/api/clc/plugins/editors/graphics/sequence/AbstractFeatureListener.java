/*
 * Reacts to the pointer over sequence features by highlighting the feature in the editor and
 * showing its tooltip, and clears both when the pointer leaves; dragging only removes the tooltip.
 * Popup handling is left to subclasses. The highlight target is a cached FeatureOnSequence that is
 * reused while the sequence and feature stay the same.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.awt.event.MouseEvent;

abstract public class AbstractFeatureListener extends FeatureEnteredListener {
	protected SequenceTypeEditor editor;
	// FeatureOnSequence to 'remember' a previous instantiation, as this will be
	// requested very often, possibly with the same values
	private FeatureOnSequence fos = null;

	public AbstractFeatureListener(SequenceTypeEditor editor) {
		super();
		this.editor = editor;
	}

	@Override
	public abstract void popup(Sequence sequence, FeatureInfo fi,
			MouseEvent event);

	@Override
	public void mouseMoved(Sequence sequence, FeatureInfo fi, MouseEvent event) {
		super.mouseMoved(sequence, fi, event);

		if (fi != null) {
			editor.highlightObject(this, getFeatureOnSequence(sequence, fi));
			// The tooltip is placed 30 pixels left of and 15 pixels below the pointer, e.g. a
			// pointer at (100, 40) gives (70, 55).
			editor.setFeatureToolTip(this, event.getX() - 30,
					event.getY() + 15, fi.feature);
		}
	}

	public void mouseDragged(Sequence sequence, FeatureInfo feature,
			MouseEvent event) {
		editor.removeToolTip(this);
	}

	@Override
	protected void mouseEntered(Sequence sequence, FeatureInfo fi,
			MouseEvent event) {
		editor.highlightObject(this, getFeatureOnSequence(sequence, fi));
		if (fi != null) {
			editor.setFeatureToolTip(this, event.getX() - 30,
					event.getY() + 15, fi.feature);
		}
	}

	@Override
	protected void mouseExited(Sequence sequence, FeatureInfo feature,
			MouseEvent event) {
		// Passing null clears the highlight this listener set.
		editor.highlightObject(this, null);
		editor.removeToolTip(this);
	}

	private FeatureOnSequence getFeatureOnSequence(Sequence sequence,
			FeatureInfo fi) {
		// Identity comparison: a new wrapper is built only when the sequence or feature object
		// differs, so repeated moves over one feature reuse one instance.
		if (fos == null || fos.sequence != sequence || fos.feature != fi.feature)
			fos = new FeatureOnSequence(sequence, fi.feature);
		return fos;
	}

}
