/*
 * Keeps a named pair of count distributions, one given as in and one given as out, both held as
 * IndexedCounts. The public constructor takes the name from a ClcObject and converts the two
 * FrequencyDistributions. The private constructor, which REPLACER also uses, rejects nulls.
 * Serialization goes through TrimInputObjectValue, and equals and hashCode cover the same three
 * fields.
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

public class TrimInputObjectImpl implements TrimInputObject, Replaceable {
    /**
     * fdpre holds the distribution passed as in, and fdpost the one passed as out.
     */
    private final IndexedCounts fdpre, fdpost;
    private final String name;

    public TrimInputObjectImpl(ClcObject obj, FrequencyDistribution in, FrequencyDistribution out) {
        // obj must be non-null, because its name is read here before any null check runs.
        this(obj.getName(), IndexedCountsTools.getIndexedCountsFor(in), IndexedCountsTools.getIndexedCountsFor(out));
    }

    private TrimInputObjectImpl(String name, IndexedCounts in, IndexedCounts out) {
        // All three fields pass through Null.check, so hashCode and equals dereference them
        // without checks of their own.
        Null.check(name,in,out);
        fdpre = in;
        fdpost = out;
        this.name = name;
    }

    public IndexedCounts getPreDist() {
        return this.fdpre;
    }

    public IndexedCounts getPostDist() {
        return this.fdpost;
    }

    public String getName() {
        return name;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        TrimInputObjectValue value = new TrimInputObjectValue();
        value.fdpre = fdpre;
        value.fdpost = fdpost;
        value.name = name;
        return value;
    }

    @Override
    public void restoreState(Object value) throws ObjectStreamException {
        // Instances are built by REPLACER from the value object, not by restoring state into an
        // existing object.
        throw new UnsupportedOperationException();
    }

    public static final Replacer<?> REPLACER = new AbstractReplacer<TrimInputObjectValue>(TrimInputObjectImpl.class,TrimInputObjectValue.class) {
        @Override
        public Replaceable getReplacementFor(TrimInputObjectValue value) {
            // The casts rely on writeReplace having stored IndexedCounts in both fields, and the
            // private constructor repeats the null check on the way back in.
            return new TrimInputObjectImpl(value.name, (IndexedCounts)value.fdpre, (IndexedCounts)value.fdpost);
        }
    };

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + fdpost.hashCode();
        result = prime * result + fdpre.hashCode();
        result = prime * result + name.hashCode();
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
        TrimInputObjectImpl other = (TrimInputObjectImpl)obj;
        if (!other.fdpost.equals(fdpost)) {
            return false;
        }
        if (!other.fdpre.equals(fdpre)) {
            return false;
        }
        if (!other.name.equals(name)) {
            return false;
        }
        return true;
    }

}
