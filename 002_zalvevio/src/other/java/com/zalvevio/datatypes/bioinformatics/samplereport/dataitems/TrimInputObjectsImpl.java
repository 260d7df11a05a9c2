/*
 * Wraps a list of TrimInputObject entries. writeReplace puts the list reference into a
 * TrimInputObjectsValue, and REPLACER builds a new wrapper around that value's list, so neither
 * step copies the list. equals and hashCode delegate to the list and treat a null list as a valid
 * state.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport.dataitems;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems.TrimInputObject;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems.TrimInputObjects;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;

import java.io.ObjectStreamException;
import java.util.List;

public class TrimInputObjectsImpl implements TrimInputObjects, Replaceable{
	private List<TrimInputObject> objects;
	
	/**
	 * Stores the given list as is, null included; later changes to it show through
	 * getInputObjects.
	 */
	public TrimInputObjectsImpl(List<TrimInputObject> val) {
		this.objects = val;
	}
	
	@Override
	public List<TrimInputObject> getInputObjects() {
		return objects;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		return prime * result + ((objects == null) ? 0 : objects.hashCode());
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TrimInputObjectsImpl other = (TrimInputObjectsImpl) obj;
		if (objects == null) {
			if (other.objects != null)
				return false;
		} else if (!objects.equals(other.objects))
			return false;
		return true;
	}
	
	public Object writeReplace() throws ObjectStreamException {
		TrimInputObjectsValue value = new TrimInputObjectsValue();
		value.objects = this.objects;
		return value;
	}
	
	@Override
	public void restoreState(Object arg0) throws ObjectStreamException {
		// Always throws UnsupportedOperationException; rebuilding goes through REPLACER.
		throw new UnsupportedOperationException();
	}

	public static final Replacer<?> REPLACER = new AbstractReplacer<TrimInputObjectsValue>(TrimInputObjectsImpl.class, TrimInputObjectsValue.class) {
		@Override
		public Replaceable getReplacementFor(TrimInputObjectsValue object) {
			TrimInputObjectsValue vObj = (TrimInputObjectsValue) object;
			// vObj.objects is a raw List, so its elements are not checked to be TrimInputObject
			// here.
			return new TrimInputObjectsImpl(vObj.objects);
		}
	};
}
