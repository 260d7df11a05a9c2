/*
 * Scores secondary structure with a NussinovPrediction for each window of a given length that fits
 * inside an interval, and supplies this measure's bounds: limits from zero to twice the side
 * panel's maximum length, and a maximum taken from the side panel's secondary structure setting.
 */
package com.zalvevio.gene.editors.primer.info;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.gene.base.algo.primer.structureprediction.NussinovPrediction;
import com.zalvevio.api.gene.base.algo.primer.structureprediction.ScoreMatrix;
import com.zalvevio.gene.editors.primer.PrimerEditorCommonModel;

import java.util.Arrays;

public class SecStructureDataProvider extends AbstractLimitedDataProvider {
	public SecStructureDataProvider(PrimerEditorCommonModel editorModel) {
		super(editorModel);
	}

	public double getMinimumLimit(Sequence sequence) {
		return 0;
	}

	public double getMaximumLimit(Sequence sequence) {
		return editorModel.getPrimerSidePanelModel().getMaxLength() * 2;
	}

	public double getMinimum() {
		return 0;
	}

	public double getMaximum() {
		return editorModel.getPrimerSidePanelModel().getMaxSecStructure();
	}

	public String getName() {
		return "Secondary structure";
	}

	public String getShortName() {
		return "SS";
	}

	public String getId() {
		return "SecStructureDataProvider";
	}

	protected double[] calcDoubleInterval(Sequence sequence, int start, int end, int length) throws PersistenceException {
		double[] res = new double[end - start];

		StringBuffer sb = new StringBuffer();

		// Reads symbols from start up to end plus length, capped at the sequence length, into a
		// string, so index i in that string matches sequence position start + i.
		for (MovableByteIterator it = sequence.getSymbolIterator(start, Math.min(sequence.getLength(), end + length)); it.hasNext();) {
			sb.append(AlphabetTools.getDnaAlphabet().getSymbol(it.next()).getCharName());
		}
		String seq = sb.toString();

		Arrays.fill(res, Double.NaN);
		// res contains NaN in all entries except the ones we compute below
		for (int i = 0; i <= res.length - (length); i++) {
			// secondary structure of the window starting at i
			NussinovPrediction nP = new NussinovPrediction(seq.substring(i, i + length), length, 2, new ScoreMatrix(ScoreMatrix.DNA2));
			res[i] = nP.getScore(); // All other res[]'s are NaN
		}
		return res;
	}
}
