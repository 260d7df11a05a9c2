/*
 * Defines the mature small RNA sample built by SmallRnaMatureSampleBuilderImpl. Its expression
 * values come from the SMALL_RNA_MATURE column. Saving and restoring use SmallRnaMatureSampleValue
 * and hand all state to the base class helpers.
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
 * Implementation of mature miRNA sample
 */
class SmallRnaMatureSampleImpl extends AbstractSmallRnaGroupedSample implements SmallRnaMatureSample {

    SmallRnaMatureSampleImpl(int initialCapacity) {
        super(initialCapacity);
    }

    @Override
    protected AbstractExperimentalSample createEmptyClone() {
        return new SmallRnaMatureSampleImpl(0);
    }

    @Override
    public Set<SampleColumnEnum<?>> getPossibleExpressionColumnEnums() {
        Set<SampleColumnEnum<?>> result = new LinkedHashSet<SampleColumnEnum<?>>(SampleColumnEnum.SMALL_RNA_MATURE_VALUES);
        Set<SampleColumnEnum<?>> cn = getSampleColumns().keySet();
        result.retainAll(cn);
        return result;
    }

    /**
     * The sample's current name is put at the end of a fixed sentence.
     */
    public String getReason() {
        return "The object is part of the Mature small RNA sample " + getName();
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.main.base.data.experiment.SmallRnaMatureSampleImpl";
    }

    @SuppressWarnings("UnusedDeclaration")
    SmallRnaMatureSampleImpl() {
    }

    @Override
    public void restoreState(Object stateObj) throws ObjectStreamException {
        SmallRnaMatureSampleValue smallRnaMatureSampleValue = (SmallRnaMatureSampleValue) stateObj;
        super.restoreStateAbstractClcObjectExperimentalSample(smallRnaMatureSampleValue);

    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        SmallRnaMatureSampleValue smallRnaMatureSampleValueFromClass = new SmallRnaMatureSampleValue();
        super.writeReplaceAbstractClcObjectExperimentalSample(smallRnaMatureSampleValueFromClass);
        return smallRnaMatureSampleValueFromClass;
    }

    @Override
    public ExperimentalSample asSampleView(String viewName)
    {
        if (!"Default".equals(viewName) && !ExpressionView.View.SMALL_RNA_MATURE.getName().equals(viewName))
            throw new IllegalArgumentException("Unknown view: " + viewName);

        return this;
    }
    @Override
    protected SampleColumnEnum<Integer> sampleColumnContainingExpressionValue()
    {
        return SampleColumnEnum.SMALL_RNA_MATURE;
    }
}
