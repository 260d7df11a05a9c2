/*
 * Computes a self annealing value with AnnealingTools.saSimple for each window of the given length
 * that fits inside an interval, and reports this measure's bounds, whose upper values come from
 * the side panel model.
 */
package com.zalvevio.gene.editors.primer.info;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.gene.base.algo.primer.AnnealingTools;
import com.zalvevio.gene.editors.primer.PrimerEditorCommonModel;

import java.util.Arrays;

public class SelfAnnealingDataProvider extends AbstractLimitedDataProvider {

	public SelfAnnealingDataProvider(PrimerEditorCommonModel editorModel) {
		super(editorModel);
	}

	public double getMinimumLimit(Sequence sequence) {
		return 0;
	}

	/**
	 * The limit is twice the side panel's maximum length, unlike self end annealing, whose limit
	 * is the maximum length itself.
	 */
	public double getMaximumLimit(Sequence sequence) {
		return editorModel.getPrimerSidePanelModel().getMaxLength() * 2;
	}

	public double getMinimum() {
		return 0;
	}

	public double getMaximum() {
		return editorModel.getPrimerSidePanelModel().getMaxSa();
	}

	public String getName() {
		return "Self annealing";
	}

	public String getShortName() {
		return "SA";
	}

	public String getId() {
		return "SelfAnnealingDataProvider";
	}

	protected double[] calcDoubleInterval(Sequence sequence, int start, int end, int length) throws PersistenceException {
		double[] res = new double[end - start];
		Arrays.fill(res, Double.NaN);
		// res contains NaN in all entries except the ones we compute below
		for (int i = 0; i <= res.length - (length); i++) { // i: index in interval
			int pos = start + i; // position in sequence
			// Each window reads length symbols from pos, so pos + length never passes end; start
			// positions closer to end than length stay NaN.
			res[i] = AnnealingTools.saSimple(sequence.getSymbols(pos, pos + length));
		}
		return res;
	}
}
