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
 * An implementation of the PresenterParameters interface
 *
 */
public class PresenterParametersImpl implements PresenterParameters, Replaceable {

    /**
     * The mapping used for storing the parameters
     */
    Map<List<String>, Serializable> propertyMap;

    /**
     * Creates a new object
     */
    public PresenterParametersImpl() {
        // Keys are lists of strings; put stores under the list of its trailing arguments.
        this.propertyMap = new HashMap<List<String>, Serializable>();
    }

    /**
     * Auxiliary constructor that restores an object from its value representation.
     *
     * @param value The value containing the map
     */
    private PresenterParametersImpl(PresenterParametersImplValue value) {
        // The value's map is used directly, not copied.
        this.propertyMap = value.map;
    }

    /**
     * An implementation of the classic 'write replace' mechanism to
     * transform instances of this class into value objects.
     *
     * @return a PresenterParametersImplValue representing the content of this object
     * @throws ObjectStreamException
     */
    public Object writeReplace() throws ObjectStreamException {
        PresenterParametersImplValue runtimeValue = new PresenterParametersImplValue();
        // The map is shared with the value, not copied.
        runtimeValue.map = this.propertyMap;
        return runtimeValue;
    }

    /**
     * Not supported; always throws an UnsupportedOperationException.
     */
    @Override
    public void restoreState(Object o) throws ObjectStreamException {
        throw new UnsupportedOperationException();
    }

    @Override
    public PresenterParameters createObject() {
        PresenterParametersImpl copy = new PresenterParametersImpl();
        // Shallow copy: a new map, but keys and values are shared with this object.
        copy.propertyMap = new HashMap<List<String>, Serializable>(this.propertyMap);
        return copy;
    }

    @Override
    public boolean sameContentAs(PresenterParameters other) {
        if (other == this) {
            return true;
        }
        if (other == null) {
            return false;
        }
        // This class is not final, so an instance of a subclass never matches an instance of this
        // class.
        if (this.getClass() != other.getClass()) {
            return false;
        }
        PresenterParametersImpl x = (PresenterParametersImpl) other;

        // List keys compare element by element, so keys added through separate put calls with the
        // same strings are equal.
        return this.propertyMap.equals(x.propertyMap);
    }

    @Override
    public String toString() {
        return String.format("PresenterParametersImpl [map=%s]", this.propertyMap);
    }

    /**
     * Returns the live map; changes made through it affect this object.
     */
    public Map<List<String>, Serializable> getPropertyMap() {
        return this.propertyMap;
    }

    public void put(Serializable value, String... strings) {
        // put(v, "a", "b") stores v under ["a", "b"] and replaces any earlier value for that key.
        // Calling it with no strings uses the empty list as key.
        propertyMap.put(Arrays.asList(strings), value);
    }

    public void setPropertyMap(Map<List<String>, Serializable> propertyMap) {
        // The given map is kept as is, with no copy, and could be null.
        this.propertyMap = propertyMap;
    }

    static final Replacer<?> REPLACER = new AbstractReplacer<PresenterParametersImplValue>(PresenterParametersImpl.class, PresenterParametersImplValue.class) {
        @Override
        public Replaceable getReplacementFor(PresenterParametersImplValue value) {
            return new PresenterParametersImpl(value);
        }
    };
}
