/*
 * Produces one boolean per position of an interval, set only by the strand flag and not by the
 * sequence symbols or the window length.
 */
package com.zalvevio.gene.editors.primer.info;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.gene.editors.primer.PrimerEditorCommonModel;

import java.awt.Shape;
import java.util.Arrays;

public class StrandDataProvider extends AbstractBinaryLazyDataProvider {
	public StrandDataProvider(PrimerEditorCommonModel editorModel) {
		super(editorModel);
	}

	/**
	 * The array has end - start entries, all true on the positive strand; otherwise every entry
	 * keeps Java's default of false.
	 */
	protected Object calculateInterval(Sequence sequence, int start, int end, int length, boolean isOnPositiveStrand) {
		boolean[] res = new boolean[end - start];
		if (isOnPositiveStrand)
			Arrays.fill(res, Boolean.TRUE); // only fill if we are on positive strand
		return res;
	}

	protected boolean[] calcBooleanInterval(Sequence sequence, int start, int end, int length) throws PersistenceException {
		return null;
	}

	public String getName() {
		return null;
	}

	public String getId() {
		return null;
	}

	public Shape getBlobShape() {
		return null;
	}

	public String getShortName() {
		return null;
	}
}
