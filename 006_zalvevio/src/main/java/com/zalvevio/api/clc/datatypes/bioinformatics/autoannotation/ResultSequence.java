/*
 * Reference to an annotated result sequence in the result folder; it holds no state of its own and
 * serializes only the base reference fields through ResultSequenceValue.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.autoannotation;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.data.bioinformatics.autoannotation.ResultSequenceValue;

import java.io.ObjectStreamException;

public class ResultSequence extends AbstractReferenceToSequence {

	private static final long serialVersionUID = -9165187659637949097L;

	public ResultSequence(String parentFolderId, Sequence refObject, String comment) {
		super(parentFolderId, refObject, comment);
	}

	public ResultSequence() {
		super();
	}

	@Override
	public void restoreState(final Object value) throws ObjectStreamException {
		final ResultSequenceValue val = (ResultSequenceValue) value;
		super.restoreState(val);
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		final ResultSequenceValue val = new ResultSequenceValue();
		super.writeReplace(val);
		return val;
	}
}
