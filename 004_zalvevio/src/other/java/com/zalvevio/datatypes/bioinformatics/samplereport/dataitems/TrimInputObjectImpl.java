/*
 * Records two count distributions, named pre and post, for one named input, and holds both as
 * IndexedCounts. The public constructor takes the name from a ClcObject and converts both
 * FrequencyDistribution arguments. The private constructor passes all three fields to Null.check.
 * writeReplace stores the fields in a TrimInputObjectValue, and REPLACER rebuilds an instance from
 * one through the private constructor.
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

    final private IndexedCounts fdpre;
    final private IndexedCounts fdpost;
    final private String name;

    public TrimInputObjectImpl(ClcObject obj, FrequencyDistribution pre, FrequencyDistribution post) {
        // obj must be non-null because its name is read here. Both distributions are converted
        // before the private constructor's Null.check runs.
        this(obj.getName(), IndexedCountsTools.getIndexedCountsFor(pre), IndexedCountsTools.getIndexedCountsFor(post));
    }

    private TrimInputObjectImpl(String name, IndexedCounts pre, IndexedCounts post) {
        // equals and hashCode later call methods on each of these fields without their own null
        // tests.
        Null.check(new Object[]{name, pre, post});
        this.fdpre = pre;
        this.fdpost = post;
        this.name = name;
    }

    public IndexedCounts getPreDist() {
        return fdpre;
    }

    public IndexedCounts getPostDist() {
        return fdpost;
    }

    public String getName() {
        return name;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        TrimInputObjectValue obj = new TrimInputObjectValue();
        obj.fdpre = fdpre;
        obj.fdpost = fdpost;
        obj.name = name;
        return obj;
    }

    @Override
    public void restoreState(Object object) throws ObjectStreamException {
        throw new UnsupportedOperationException();
    }

    public static final Replacer<?> REPLACER = new AbstractReplacer<TrimInputObjectValue>(TrimInputObjectImpl.class, TrimInputObjectValue.class) {

        @Override
        public Replaceable getReplacementFor(TrimInputObjectValue object) {
            // Casts both stored distributions back to IndexedCounts and goes through the private
            // constructor, so the same Null.check runs when an instance is restored.
            return new TrimInputObjectImpl(object.name, (IndexedCounts)object.fdpre, (IndexedCounts)object.fdpost);
        }

    };

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Mixes post, pre and name in that order with factor 31. equals compares the same three
        // fields.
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
        TrimInputObjectImpl other = (TrimInputObjectImpl) obj;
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
