/*
 * Refers to a stored result sequence and adds no fields. Its ResultSequenceValue carries only the
 * inherited folder id, object id, comment and date.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.autoannotation;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.data.bioinformatics.autoannotation.ResultSequenceValue;

import java.io.ObjectStreamException;

public class ResultSequence extends AbstractReferenceToSequence {

	private static final long serialVersionUID = -9165187659637949097L;

	public ResultSequence(String parentFolderId, Sequence seq, String comment) {
		super(parentFolderId, seq, comment);
	}	
	
	/**
	 * Leaves all fields null until restoreState applies a value.
	 */
	public ResultSequence() {
		super();
	}

	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		// A value of any other type causes a ClassCastException.
		ResultSequenceValue rsValue = (ResultSequenceValue)value;
		super.restoreState(rsValue);
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		ResultSequenceValue rsValue = new ResultSequenceValue();
		super.writeReplace(rsValue);
		return rsValue;
	}



	
	
	
}
