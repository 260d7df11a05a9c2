/*
 * A grouped small RNA sample for mature values. Its expression value is read from the
 * SMALL_RNA_MATURE column. It reports which mature value columns the sample actually holds, and it
 * accepts only two view names. Persistence goes through a SmallRnaMatureSampleValue that the
 * superclass fills and reads.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaMatureSample;
import com.zalvevio.data.bioinformatics.experiment.smallrna.SmallRnaMatureSampleValue;

import java.io.ObjectStreamException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Implementation of the Mature small RNA sample.
 *
 */
class SmallRnaMatureSampleImpl
        extends AbstractSmallRnaGroupedSample
        implements SmallRnaMatureSample {

    // <editor-fold defaultstate="collapsed" desc="Creation">
    SmallRnaMatureSampleImpl(int length) {
        super(length);
    }

    @Override
    protected AbstractExperimentalSample createEmptyClone() {
        // This returns an instance of the same type with length 0.
        return new SmallRnaMatureSampleImpl(0);
    }
    // </editor-fold>

    @Override
    public Set<SampleColumnEnum<?>> getPossibleExpressionColumnEnums() {
        // The set starts from SMALL_RNA_MATURE_VALUES in its order and keeps only the columns this
        // sample has. The LinkedHashSet preserves that order.
        final Set<SampleColumnEnum<?>> ret
                = new LinkedHashSet<SampleColumnEnum<?>>(
                        SampleColumnEnum.SMALL_RNA_MATURE_VALUES);

        ret.retainAll(getSampleColumns().keySet());
        return ret;
    }

    public String getReason() {
        return "The object is part of the Mature small RNA sample " + getName();
    }

    // <editor-fold defaultstate="collapsed" desc="Persistence">
    /**
     * Persistence key.
     *
     * @serial
     */
    private static final String CLASS_KEY
            = "com.zalvevio.main.base.data.experiment.SmallRnaMatureSampleImpl";

    @Override
    public String getClassKey() {
        return CLASS_KEY;
    }

    SmallRnaMatureSampleImpl() {
    }

    @Override
    public void restoreState(final Object value)
            throws ObjectStreamException {
        // The value must be a SmallRnaMatureSampleValue, or the cast throws ClassCastException.
        super.restoreStateAbstractClcObjectExperimentalSample(
                (SmallRnaMatureSampleValue)value);
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        final SmallRnaMatureSampleValue v
                = new SmallRnaMatureSampleValue();
        super.writeReplaceAbstractClcObjectExperimentalSample(v);
        return v;
    }

    // </editor-fold>
    @Override
    public ExperimentalSample asSampleView(String viewName)
            throws IllegalArgumentException {
        // Only "Default" and the name of the mature view are accepted. Both return this same
        // object, and any other name throws.
        if (!"Default".equals(viewName) && !ExpressionView.View.SMALL_RNA_MATURE.getName().equals(viewName)) {
            throw new IllegalArgumentException("Unknown view: " + viewName);
        }
        return this;
    }

    @Override
    protected SampleColumnEnum<Integer> sampleColumnContainingExpressionValue() {
        return SampleColumnEnum.SMALL_RNA_MATURE;
    }
}
