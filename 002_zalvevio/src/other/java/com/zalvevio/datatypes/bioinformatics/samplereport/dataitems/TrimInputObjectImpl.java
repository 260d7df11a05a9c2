/*
 * Holds a name plus pre and post counts as IndexedCounts. The public constructor takes the
 * object's name and converts two FrequencyDistributions through IndexedCountsTools; the private
 * one checks all three values for null. writeReplace writes a TrimInputObjectValue, and REPLACER
 * casts its fields back to IndexedCounts to rebuild an instance, so a value whose pre or post is
 * not IndexedCounts fails with ClassCastException.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport.dataitems;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems.TrimInputObject;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounts;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCountsTools;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;

import java.io.ObjectStreamException;

public class TrimInputObjectImpl implements TrimInputObject, Replaceable{
	private final IndexedCounts fdpre;
	private final IndexedCounts fdpost;
	private final String name;
	
	public TrimInputObjectImpl(ClcObject clcObject, FrequencyDistribution pre, FrequencyDistribution post) {
		this(clcObject.getName(), IndexedCountsTools.getIndexedCountsFor(pre), IndexedCountsTools.getIndexedCountsFor(post));
	}
	
	private TrimInputObjectImpl(String name, IndexedCounts pre, IndexedCounts post) {
		// Rejects nulls through Null.check; equals and hashCode rely on this because they
		// dereference every field without testing.
		Null.check(name, pre, post);
		this.fdpre = pre;
		this.fdpost = post;
		this.name = name;
	}
	
	@Override
	public IndexedCounts getPreDist() {
		return this.fdpre;
	}

	@Override
	public IndexedCounts getPostDist() {
		return this.fdpost;
	}
	
	@Override
	public String getName() {
		return this.name;
	}
	
	public Object writeReplace() throws ObjectStreamException {
		TrimInputObjectValue value = new TrimInputObjectValue();
		value.fdpre = this.fdpre;
		value.fdpost = this.fdpost;
		value.name = this.name;
		return value;
	}
	
	@Override
	public void restoreState(Object arg0) throws ObjectStreamException {
		// Always throws UnsupportedOperationException; instances are rebuilt through REPLACER
		// instead.
		throw new UnsupportedOperationException();
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Combines post, pre, then name in that order; equals checks the same three fields, so
		// equal objects hash alike.
		result = prime * result
				+ fdpost.hashCode();
		result = prime * result
				+ fdpre.hashCode();
		return prime * result
				+ name.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TrimInputObjectImpl other = (TrimInputObjectImpl) obj;
		if (!other.fdpost.equals(fdpost))
			return false;
		if (!other.fdpre.equals(fdpre))
			return false;
		if (!other.name.equals(name))
			return false;
		return true;
	}

	public static final Replacer<?> REPLACER = new AbstractReplacer<TrimInputObjectValue>(TrimInputObjectImpl.class, TrimInputObjectValue.class) {
		@Override
		public Replaceable getReplacementFor(TrimInputObjectValue object) {
			TrimInputObjectValue vObj = (TrimInputObjectValue) object;
			// The casts assume the value came from writeReplace, which stores IndexedCounts in
			// both fields.
			return new TrimInputObjectImpl(vObj.name, (IndexedCounts)vObj.fdpre, (IndexedCounts)vObj.fdpost);
		}
	};
}
