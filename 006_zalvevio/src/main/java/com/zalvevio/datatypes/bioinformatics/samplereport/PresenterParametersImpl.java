/*
 * Stores presenter settings as a map from a path of name parts to a serializable value. put builds
 * the key from its varargs, so a lookup must use an equal list holding the same parts in the same
 * order. createObject copies the map into a new HashMap, while getPropertyMap and setPropertyMap
 * expose and replace the live map without copying. Serialization carries the map by reference into
 * PresenterParametersImplValue, and REPLACER rebuilds an instance around it.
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

/**
 * Implementation of {@linkplain PresenterParameters}.
 */
// TODO: Implement hashcode and equals
public class PresenterParametersImpl implements PresenterParameters, Replaceable {

    /**
     * Keys are lists compared by content, so two separate lists [a, b] reach the same entry.
     */
    Map<List<String>, Serializable> propertyMap;

    public PresenterParametersImpl() {
        this.propertyMap = new HashMap<>();
    }

    private PresenterParametersImpl(PresenterParametersImplValue value) {
        this.propertyMap = value.map;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        PresenterParametersImplValue value = new PresenterParametersImplValue();
        value.map = propertyMap;
        return value;
    }

    @Override
    public void restoreState(Object value) throws ObjectStreamException {
        throw new UnsupportedOperationException();
    }

    @Override
    public PresenterParameters createObject() {
        PresenterParametersImpl result = new PresenterParametersImpl();
        // The new map is separate, but its keys and values are the same objects this instance
        // holds.
        result.propertyMap = new HashMap<>(propertyMap);
        return result;
    }

    static final Replacer<?> REPLACER = new AbstractReplacer<PresenterParametersImplValue>(
            PresenterParametersImpl.class, PresenterParametersImplValue.class) {
        @Override
        public Replaceable getReplacementFor(PresenterParametersImplValue value) {
            return new PresenterParametersImpl(value);
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean sameContentAs(PresenterParameters other) {
        if (other == this)
            return true;
        if (other == null)
            return false;
        if (this.getClass() != other.getClass())
            return false;

        PresenterParametersImpl o = (PresenterParametersImpl) other;
        // Content equality is map equality: the same key lists mapped to equal values.
        return this.propertyMap.equals(o.propertyMap);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return String.format("PresenterParametersImpl [map=%s]", propertyMap);
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<List<String>, Serializable> getPropertyMap() {
		return propertyMap;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void put(Serializable value, String... name) {
		// put(v, "color", "fill") stores v under the list [color, fill], replacing any earlier
		// value at that path. The list is backed by the varargs array.
		propertyMap.put(Arrays.asList(name), value);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setPropertyMap(Map<List<String>, Serializable> map) {
		this.propertyMap = map;
	}

}
