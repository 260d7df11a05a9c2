/*
 * Refers to a stored query sequence. hasOrfAnnotations scans that sequence's features for an ORF.
 * The class adds no fields of its own, so its QuerySequenceValue carries only the base fields.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.autoannotation;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.data.bioinformatics.autoannotation.QuerySequenceValue;

import java.io.ObjectStreamException;
import java.util.Iterator;

public class QuerySequence extends AbstractReferenceToSequence {

	private static final long serialVersionUID = -8912143459479340528L;

	public QuerySequence(String parentFolderId, Sequence seq, String comment) {
		super(parentFolderId, seq, comment);
	}

	/**
	 * @return true if the sequence contains open reading frames (that is, features of type ORF)
	 */
	public boolean hasOrfAnnotations() throws PersistenceException {
		// getSeq fetches the sequence from persistence again, so this reflects the features
		// currently stored.
		Iterator it = this.getSeq().getFeatureIterator();
		while (it.hasNext()) {
			Feature f = (Feature) it.next();
			try {
				// The type comparison ignores case. The scan stops at the first match, so a
				// sequence with no features, or none of type ORF, returns false.
				if (FeatureTypes.ORF.equalsIgnoreCase(f.getType())) {
					return true;
				}
			} catch (PersistenceException e) {
				// A failure while reading a feature type is passed to the caller unchanged.
				throw passException(e);
			}
		}
		return false;
	}
	
	
	public QuerySequence() {
		super();
	}

	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		QuerySequenceValue qsValue = (QuerySequenceValue)value;
		super.restoreState(qsValue);
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		QuerySequenceValue qsValue = new QuerySequenceValue();
		super.writeReplace(qsValue);
		return qsValue;
	}

	private static PersistenceException passException(PersistenceException e) {
		return e;
	}
	
}
