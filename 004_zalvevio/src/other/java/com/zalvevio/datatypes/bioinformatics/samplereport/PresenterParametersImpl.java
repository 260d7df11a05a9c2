/*
 * Stores presenter settings in a map from key paths, which are lists of strings, to serializable
 * values. put adds entries, sameContentAs compares maps, and createObject makes a copy that has
 * its own map. writeReplace and REPLACER convert to and from a PresenterParametersImplValue that
 * shares the map.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.presenters.PresenterParameters;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PresenterParametersImpl implements PresenterParameters, Replaceable {

	/**
	 * Keys are compared with List.equals, so path order matters: ["a","b"] and ["b","a"] are
	 * separate entries.
	 */
	Map<List<String>, Serializable> propertyMap;

	public PresenterParametersImpl() {
		super();
		this.propertyMap = new HashMap<>();
	}

	private PresenterParametersImpl(final PresenterParametersImplValue value) {
		// The value's map is taken over directly, so the object and the value share it.
		this.propertyMap = value.map;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		PresenterParametersImplValue v = new PresenterParametersImplValue();
		v.map = this.propertyMap;
		return v;
	}

	@SuppressWarnings("hiding")
	@Override
	public void restoreState(final Object state) throws ObjectStreamException {
		throw new UnsupportedOperationException();
	}

	@Override
	public PresenterParameters createObject() {
		PresenterParametersImpl result = new PresenterParametersImpl();
		// This is a shallow copy: the new map is separate, but its keys and values are the same
		// objects.
		result.propertyMap = new HashMap<>(this.propertyMap);
		return result;
	}

	static final Replacer<?> REPLACER = new AbstractReplacer<PresenterParametersImplValue>(
			PresenterParametersImpl.class, PresenterParametersImplValue.class) {
		@Override
		public Replaceable getReplacementFor(final PresenterParametersImplValue value) {
			return new PresenterParametersImpl(value);
		}
	};

	@Override
	public boolean sameContentAs(final PresenterParameters other) {

		if (other == this) {
			return true;
		}
		if (other == null) {
			return false;
		}
		if (getClass() != other.getClass()) {
			return false;
		}
		PresenterParametersImpl that = (PresenterParametersImpl) other;
		// Maps are equal when they hold the same key paths with equal values, whatever the
		// insertion order.
		return this.propertyMap.equals(that.propertyMap);

	}

	@Override
	public String toString() {
		return String.format("PresenterParametersImpl [map=%s]", this.propertyMap);
	}

	@Override
	public Map<List<String>, Serializable> getPropertyMap() {
		// This returns the live map, so changes made through it affect this object and its
		// comparisons.
		return this.propertyMap;
	}

	@Override
	public void put(final Serializable parameter, final String... keys) {
		// For example, put(v, "plot", "title") stores v under the key ["plot","title"] and
		// replaces any earlier value at that path. Arrays.asList wraps the varargs array without
		// copying it.
		this.propertyMap.put(Arrays.asList(keys), parameter);
	}

	public void setPropertyMap(Map<List<String>, Serializable> propertyMap) {
		this.propertyMap = propertyMap;
	}
}
