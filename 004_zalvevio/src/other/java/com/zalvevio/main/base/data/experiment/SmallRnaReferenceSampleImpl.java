/*
 * A grouped small RNA sample whose expression value comes from the SMALL_RNA_REFERENCE_MATURE
 * column. It reports which reference value columns are present and uses its own type name. It
 * persists through a SmallRnaReferenceSampleValue that the superclass fills and reads.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaReferenceSample;
import com.zalvevio.data.bioinformatics.experiment.smallrna.SmallRnaReferenceSampleValue;

import java.io.ObjectStreamException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Implementation of the Grouped small RNA sample.
 *
 */
class SmallRnaReferenceSampleImpl
        extends AbstractSmallRnaGroupedSample
        implements SmallRnaReferenceSample {

    // <editor-fold defaultstate="collapsed" desc="Creation">
    SmallRnaReferenceSampleImpl(int length) {
        super(length);
    }

    @Override
    protected AbstractExperimentalSample createEmptyClone() {
        // This returns an instance of the same type with length 0.
        return new SmallRnaReferenceSampleImpl(0);
    }
    // </editor-fold>

    @Override
    public Set<SampleColumnEnum<?>> getPossibleExpressionColumnEnums() {
        // The set starts from SMALL_RNA_REFERENCE_VALUES in its order and is narrowed to the
        // columns this sample holds. The LinkedHashSet keeps that order.
        final Set<SampleColumnEnum<?>> ret
                = new LinkedHashSet<SampleColumnEnum<?>>(
                        SampleColumnEnum.SMALL_RNA_REFERENCE_VALUES);
        ret.retainAll(getSampleColumns().keySet());
        return ret;
    }

    public String getReason() {
        return "The object is part of the Merged small RNA sample " + getName();
    }

    // <editor-fold defaultstate="collapsed" desc="Persistence">
    /**
     * Persistence key.
     *
     * @serial
     */
    private static final String CLASS_KEY
            = "com.zalvevio.main.base.data.experiment.SmallRnaReferenceSampleImpl";

    @Override
    public String getClassKey() {
        return CLASS_KEY;
    }

    @Override
    public String getTypeName() {
        return "Grouped small RNA sample";
    }

    SmallRnaReferenceSampleImpl() {
    }

    @Override
    public void restoreState(final Object value)
            throws ObjectStreamException {
        // The value must be a SmallRnaReferenceSampleValue, or the cast throws ClassCastException.
        super.restoreStateAbstractClcObjectExperimentalSample(
                (SmallRnaReferenceSampleValue)value);
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        final SmallRnaReferenceSampleValue v
                = new SmallRnaReferenceSampleValue();
        super.writeReplaceAbstractClcObjectExperimentalSample(v);
        return v;
    }

    // </editor-fold>
    @Override
    protected SampleColumnEnum<Integer> sampleColumnContainingExpressionValue() {
        // The expression value is read from the SMALL_RNA_REFERENCE_MATURE column.
        return SampleColumnEnum.SMALL_RNA_REFERENCE_MATURE;
    }
}
