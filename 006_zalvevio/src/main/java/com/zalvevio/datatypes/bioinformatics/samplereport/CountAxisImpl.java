/*
 * A plain count axis that serializes to a CountAxisValue holding its id, name and description, and
 * is recreated from one by REPLACER.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.plot.CountAxis;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.samplereport.CountAxisValue;

import java.io.ObjectStreamException;

final class CountAxisImpl extends AbstractAxis implements CountAxis, Replaceable {

    CountAxisImpl(String id, String name, String description) {
        super(id, name, description);
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        CountAxisValue value = new CountAxisValue();
        super.writeReplaceAbstractAxis(value);
        return value;
    }

    /**
     * Deserialization builds a new instance through REPLACER instead of restoring into an existing
     * object.
     */
    @Override
    public void restoreState(Object value) throws ObjectStreamException {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Maps a CountAxisValue back to a new axis from its three stored fields.
     */
    static final Replacer<?> REPLACER = new AbstractReplacer<CountAxisValue>(CountAxisImpl.class, CountAxisValue.class) {
        @Override
        public Replaceable getReplacementFor(CountAxisValue value) {
            return new CountAxisImpl(value.id, value.name, value.description);
        }
    };

}
