/*
 * Represents a microarray sample as a concrete experimental sample. Column storage and sample
 * state live in AbstractExperimentalSample, while this class supplies the type key, display name,
 * icon and serialization hooks. State is serialized through value objects: writeReplace always
 * writes the second value form, and restoreState accepts either form and hands it to the
 * superclass.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.api.main.base.data.experiment.ExpressionArray;
import com.zalvevio.data.Replaceable;
import com.zalvevio.plugins.microarray.object.value.ExpressionArrayImplValue;
import com.zalvevio.plugins.microarray.object.value.ExpressionArrayImplValue2;

import java.io.ObjectStreamException;

import javax.swing.Icon;

/**
 * Microarray sample data.
 */
final class ExpressionArrayImpl extends AbstractExperimentalSample implements ExpressionArray, Replaceable,
        LazyReferenceUser {

    ExpressionArrayImpl(int columnCount) {
        super(columnCount);
    }

    @Override
    protected AbstractExperimentalSample createEmptyClone() {
        // The empty clone starts with no columns rather than copying this sample's column count.
        return new ExpressionArrayImpl(0);
    }

    @Override
    public boolean missingFeatureMeansNotExpressed() {
        // Returns false, so a feature absent from this sample is not to be read as not expressed.
        return false;
    }

    public String getClassKey() {
        return "ExpressionArrayImpl";
    }

    public String getTypeName() {
        return "Microarray sample";
    }

    @Override
    public Icon getIcon() {
        return IconLoader.loadIcon("clcobjects/array_16_n_p.png");
    }


    /**
     * Leaves all state unset; restoreState fills it from a stored value.
     */
    ExpressionArrayImpl() {
    }

    @Override
    public void restoreState(Object inputValue) throws ObjectStreamException {
        if (inputValue instanceof ExpressionArrayImplValue) {
            ExpressionArrayImplValue value = (ExpressionArrayImplValue)inputValue;
            super.restoreStateAbstractExperimentalSample(value);
        } else {
            // Any input that is not the first value form is cast to the second, so any other type
            // throws ClassCastException.
            ExpressionArrayImplValue2 value = (ExpressionArrayImplValue2)inputValue;
            super.restoreStateAbstractExperimentalSample(value);
        }
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        ExpressionArrayImplValue2 value = new ExpressionArrayImplValue2();
        super.writeReplaceAbstractExperimentalSample(value);
        return value;
    }
}
