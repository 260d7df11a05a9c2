/*
 * Marks, for each start position in an interval, whether the symbol at that position has a DNA
 * alphabet synonym index other than 2.
 */
package com.zalvevio.gene.editors.primer.info;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.gene.editors.primer.PrimerEditorCommonModel;

import java.util.Arrays;

public class Probe5endDataProvider extends AbstractBinaryLazyDataProvider implements BinaryLazyDataProvider {
	public Probe5endDataProvider(PrimerEditorCommonModel editorModel) {
		super(editorModel);
	}

	public String getName() {
		return "No G at 5' end of probe";
	}

	public String getShortName() {
		return "5'G";
	}

	public String getId() {
		return "Probe5endDataProvider";
	}

	protected boolean[] calcBooleanInterval(Sequence sequence, int start, int end, int length) throws PersistenceException {
		boolean[] res = new boolean[end - start];
		Arrays.fill(res, false);
		// res contains false in all entries except the ones we compute below
		for (int i = 0; i <= res.length - (length); i++) {
			int pos = start + i; // position in sequence
			byte symbolIndexAt = sequence.getSymbolIndexAt(pos);
			int synonym = AlphabetTools.getDnaAlphabet().getSynonym(symbolIndexAt);
			if (synonym != 2) {
				res[i] = true;
			}
		}
		return res;
	}
}
