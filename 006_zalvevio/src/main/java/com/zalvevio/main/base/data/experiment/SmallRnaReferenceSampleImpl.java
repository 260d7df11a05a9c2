/*
 * Defines the merged small RNA sample built by SmallRnaReferenceSampleBuilderImpl. Its expression
 * values come from the SMALL_RNA_REFERENCE_MATURE column. Saving and restoring use
 * SmallRnaReferenceSampleValue and hand all state to the base class helpers.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaReferenceSample;
import com.zalvevio.data.bioinformatics.experiment.smallrna.SmallRnaReferenceSampleValue;

import java.io.ObjectStreamException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Implementation of a merged small RNA sample
 *
 */
class SmallRnaReferenceSampleImpl extends AbstractSmallRnaGroupedSample implements SmallRnaReferenceSample {



    SmallRnaReferenceSampleImpl(int initialCapacity) {
        super(initialCapacity);
    }

    @Override
    protected AbstractExperimentalSample createEmptyClone() {
        return new SmallRnaReferenceSampleImpl(0);
    }

    @Override
    public Set<SampleColumnEnum<?>> getPossibleExpressionColumnEnums() {
        Set<SampleColumnEnum<?>> result = new LinkedHashSet<SampleColumnEnum<?>>(SampleColumnEnum.SMALL_RNA_REFERENCE_VALUES);
        Set<SampleColumnEnum<?>> cn = getSampleColumns().keySet();
        result.retainAll(cn);
        return result;
    }

    /**
     * The sample's current name is put at the end of a fixed sentence.
     */
    public String getReason() {
        return "The object is part of the Merged small RNA sample " + getName();
    }
    @Override
    public String getClassKey() {
        return "com.zalvevio.main.base.data.experiment.SmallRnaReferenceSampleImpl";
    }

    @Override
    public String getTypeName() {
        return "Grouped small RNA sample";
    }

    @SuppressWarnings("UnusedDeclaration")
    SmallRnaReferenceSampleImpl() {
    }

    @Override
    public void restoreState(Object stateObj) throws ObjectStreamException {
        SmallRnaReferenceSampleValue smallRnaReferenceSampleValue = (SmallRnaReferenceSampleValue) stateObj;
        super.restoreStateAbstractClcObjectExperimentalSample(smallRnaReferenceSampleValue);

    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        SmallRnaReferenceSampleValue smallRnaReferenceSampleValueFromClass = new SmallRnaReferenceSampleValue();
        super.writeReplaceAbstractClcObjectExperimentalSample(smallRnaReferenceSampleValueFromClass);
        return smallRnaReferenceSampleValueFromClass;
    }


    @Override
    protected SampleColumnEnum<Integer> sampleColumnContainingExpressionValue()
    {
        return SampleColumnEnum.SMALL_RNA_REFERENCE_MATURE;
    }
}
