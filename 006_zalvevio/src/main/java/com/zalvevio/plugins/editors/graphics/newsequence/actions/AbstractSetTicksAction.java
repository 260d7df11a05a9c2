/*
 * Base for feature actions that start the editor's tick numbering at a chosen feature or
 * selection. setContext picks the region and turns the action off for any sequence that is not the
 * main one when a main locator exists. execute then writes to the layout model: ticks on, a start
 * position, and the strand direction.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeFeatureAction;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.gui.icon.ClcIcon;

import javax.swing.Action;
import java.awt.event.ActionEvent;
import java.util.Iterator;

public abstract class AbstractSetTicksAction extends AbstractSequenceTypeFeatureAction {

	private static final long serialVersionUID = 6615765361551284201L;

	/**
	 * Either the clicked feature's region or the selection region, as chosen in setContext;
	 * execute reads it.
	 */
	private Region region;

        @Override
	public int getPreferredMenuLocation() {
		return 20;
	}

        @Override
	public void setContext(SequenceTypeEditor editor, Sequence sequence,
			FeatureInfo featureInfo) {
		super.setContext(editor, sequence, featureInfo);

		MultiIndexer multiIndexer = editor.getMultiIndexer();

		SequenceLocator locator = multiIndexer.getSequenceLocator(sequence);
		// With a main locator, a clicked feature wins over the selection. Without one, the
		// selection region is always used.
		if (multiIndexer.getMainLocator() != null) {
			region = featureInfo.feature == null ? featureInfo.region
					: featureInfo.feature.getRegion();
			if (locator != multiIndexer.getMainLocator()) {
				this.putValue(Action.SHORT_DESCRIPTION,
						"Numbering can only be set for main sequence");
				setEnabled(false);
				return;
			}
		} else {
			region = featureInfo.region;
		}

		// Clears a tooltip left from an earlier disabled context, since the same action object is
		// reused.
		this.putValue(Action.SHORT_DESCRIPTION, null); 
		setEnabled(true); 


	}

	protected void execute(ActionEvent e) {
		SequenceTypeEditorModel editorModel = ((SequenceTypeCanvasRendererContext) editor)
				.getEditorModel();
		editorModel.getLayoutModel().setTicked(true);

		// The strand comes from the selection region, while the positions come from the stored
		// region, which may be a feature's.
		Region.Strand strand = featureInfo.region.getStrand();

		// On the minus strand numbering counts backwards from the end. The loop keeps only the
		// last interval's max, so intervals 10–20 and 30–40 give 40 and a tick start of 39. An
		// empty region leaves end at 0, giving -1.
		if (strand == Region.STRAND_MINUS) {
			int end = 0;
			for (Iterator<Interval> i = region.getIntervalIterator(); i
					.hasNext();) {
				Interval interval = i.next();
				end = interval.getLastPos().getMax();
			}
			editorModel.getLayoutModel().setTickStart(end - 1);
			editorModel.getLayoutModel().setTicksOnPositiveStrand(false);
		}

		else {
			// On the plus strand the first interval's min is the start; this assumes the region
			// holds at least one interval.
			Interval interval = region.getIntervalIterator().next();
			editorModel.getLayoutModel().setTickStart(
					interval.getFirstPos().getMin());
			editorModel.getLayoutModel().setTicksOnPositiveStrand(true);

		}
	}

        @Override
	public ClcIcon createIcon() {
		return null;
	}

}
