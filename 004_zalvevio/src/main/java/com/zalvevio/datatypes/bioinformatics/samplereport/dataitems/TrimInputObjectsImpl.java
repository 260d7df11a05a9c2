/*
 * Wraps a list of trim input objects and moves it through the Replaceable serialization scheme.
 * writeReplace puts the list into a TrimInputObjectsValue, and REPLACER turns such a value back
 * into a new wrapper. The list is passed by reference in both directions, so the wrapper and the
 * value share it.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport.dataitems;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems.TrimInputObject;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems.TrimInputObjects;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;

import java.io.ObjectStreamException;
import java.util.List;

public class TrimInputObjectsImpl implements TrimInputObjects, Replaceable {

    /**
     * May be null. hashCode then uses 0, and equals treats two null lists as equal.
     */
    private List<TrimInputObject> objects;

    public TrimInputObjectsImpl(List<TrimInputObject> objects) {
        super();
        this.objects = objects;
    }

    @Override
    public List<TrimInputObject> getInputObjects() {
        return objects;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((objects == null) ? 0 : objects.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        TrimInputObjectsImpl other = (TrimInputObjectsImpl) obj;
        if (objects == null) {
            if (other.objects != null) {
                return false;
            }
        } else if (!objects.equals(other.objects)) {
            return false;
        }
        return true;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        TrimInputObjectsValue ts = new TrimInputObjectsValue();
        ts.objects = objects;
        return ts;
    }

    @Override
    public void restoreState(Object object) throws ObjectStreamException {
        // Always throws. REPLACER below rebuilds an instance from the value object through the
        // public constructor.
        throw new UnsupportedOperationException();
    }

    /**
     * Built with the impl and value classes. It returns a wrapper around the value's list, which
     * reverses writeReplace.
     */
    public static final Replacer<?> REPLACER = new AbstractReplacer<TrimInputObjectsValue>(TrimInputObjectsImpl.class, TrimInputObjectsValue.class) {

        @Override
        public Replaceable getReplacementFor(TrimInputObjectsValue object) {
            return new TrimInputObjectsImpl(object.objects);
        }

    };

}
