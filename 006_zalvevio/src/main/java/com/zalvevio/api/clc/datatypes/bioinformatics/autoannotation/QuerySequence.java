/*
 * Reference to the query sequence being annotated, with no state beyond the base reference; it
 * adds a check for existing ORF features.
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

	public QuerySequence(String parentFolderId, Sequence refObject, String comment) {
		super(parentFolderId, refObject, comment);
	}

	/**
	 * Scans the referenced sequence's features and stops at the first one whose type matches
	 * FeatureTypes.ORF, ignoring case; a sequence with no features gives false. Loading the
	 * sequence can throw PersistenceException.
	 */
	public boolean hasOrfAnnotations() throws PersistenceException {
		final Iterator<Feature> it = getSeq().getFeatureIterator();
		while (it.hasNext()) {
			final Feature feat= it.next();
			if(FeatureTypes.ORF.equalsIgnoreCase(feat.getType())) {
				return true;
			}
		}
		return false;
	}

	public QuerySequence() {
		super();
	}

	@Override
	public void restoreState(final Object value) throws ObjectStreamException {
		// Only the base reference fields travel through QuerySequenceValue.
		final QuerySequenceValue val = (QuerySequenceValue) value;
		super.restoreState(val);
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		final QuerySequenceValue val = new QuerySequenceValue();
		super.writeReplace(val);
		return val;
	}
}
