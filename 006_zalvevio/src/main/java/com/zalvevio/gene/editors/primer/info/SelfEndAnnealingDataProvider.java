/*
 * Computes a self end annealing value with AnnealingTools.seaSimple for each window of the given
 * length that fits inside an interval, gives this measure's bounds from the side panel model, and
 * supplies a square marker shape.
 */
package com.zalvevio.gene.editors.primer.info;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.gene.base.algo.primer.AnnealingTools;
import com.zalvevio.gene.editors.primer.PrimerEditorCommonModel;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

public class SelfEndAnnealingDataProvider extends AbstractLimitedDataProvider {

	public SelfEndAnnealingDataProvider(PrimerEditorCommonModel editorModel) {
		super(editorModel);
	}

	public double getMinimumLimit(Sequence sequence) {
		return 0;
	}

	public double getMaximumLimit(Sequence sequence) {
		// The upper limit is the side panel's maximum length, half the limit used for self
		// annealing.
		return editorModel.getPrimerSidePanelModel().getMaxLength();
	}

	public double getMinimum() {
		return 0;
	}

	public double getMaximum() {
		return editorModel.getPrimerSidePanelModel().getMaxSea();
	}

	public String getName() {
		return "Self end annealing";
	}

	public String getShortName() {
		return "SEA";
	}

	public String getId() {
		return "SelfEndAnnealingDataProvider";
	}

	protected double[] calcDoubleInterval(Sequence sequence, int start, int end, int length) throws PersistenceException {
		double[] res = new double[end - start];
		Arrays.fill(res, Double.NaN);
		// res contains NaN in all entries except the ones we compute below
		for (int i = 0; i <= res.length - (length); i++) { // i: index in interval
			int pos = start + i; // position in sequence
			res[i] = AnnealingTools.seaSimple(sequence.getSymbols(pos, pos + length));
		}
		return res;
	}

	public Shape getShape() {
		// A 5 by 5 square centred on the origin, as it spans -2.5 to 2.5 on both axes.
		return new Rectangle2D.Double(-2.5, -2.5, 5, 5);
	}
}
