/*
 * Holds a small RNA sample whose rows are copied from another small RNA sample, and saves and
 * restores it through SmallRnaAnnotatedSampleValue. The copying constructors hand the work to the
 * original's copyFields, selecting rows by position and columns by key set. getColumnPromotions
 * offers each annotated-value column for promotion under one analysis key built from the sample's
 * experiment. writeReplace and restoreState mirror each other: the first stores the unique id and
 * id of the reads, row-to-reads mapping and read trimming references, and the second rebuilds
 * those three lazy references from the stored ids.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.main.base.data.experiment.AnalysisKey;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;
import com.zalvevio.api.main.base.data.experiment.SetupExperimentColumnPromotion;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaAnnotatedSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaExperimentAnalysisEnum;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaExperimentColumnEnum;
import com.zalvevio.data.bioinformatics.experiment.smallrna.SmallRnaAnnotatedSampleValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

class SmallRnaAnnotatedSampleImpl extends SmallRnaSampleImpl implements SmallRnaAnnotatedSample {

    /**
     * Sizes the storage up front; createEmptyClone passes 0.
     */
    SmallRnaAnnotatedSampleImpl(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Capacity equals the number of selected rows, so positions {0, 3, 7} give capacity 3 and
     * three copied rows. Every sample column and custom column of the original is copied.
     * copyChanges and activity pass straight to copyFields, which may throw InterruptedException.
     */
    SmallRnaAnnotatedSampleImpl(SmallRnaSampleImpl original, SortedSet<Integer> positions, boolean copyChanges, Activity activity) throws InterruptedException {
        super(positions.size());
        original.copyFields(this, original.getSampleColumns().keySet(), original.getCustomColumns().keySet(), positions, copyChanges, activity);
    }

    /**
     * Like the constructor above, but only the sample columns in sampleColumnEnums are copied,
     * while every custom column is still copied.
     */
    SmallRnaAnnotatedSampleImpl(SmallRnaSampleImpl original, Set<SampleColumnEnum<?>> sampleColumnEnums, SortedSet<Integer> positions, boolean copyChanges, Activity activity) throws InterruptedException {
        super(positions.size());
        original.copyFields(this, sampleColumnEnums, original.getCustomColumns().keySet(), positions, copyChanges, activity);
    }

    @Override
    public List<SetupExperimentColumnPromotion> getColumnPromotions() {
        // A new list is built on each call, so callers get their own copy. Its order follows
        // ANNOTATED_VALUES.
        List<SetupExperimentColumnPromotion> result = new ArrayList<SetupExperimentColumnPromotion>();
        AnalysisKey analysisKey = SmallRnaExperimentAnalysisEnum.createKey(getExperiment());
        for (SmallRnaExperimentColumnEnum<?> e : SmallRnaExperimentColumnEnum.ANNOTATED_VALUES) {
            result.add(createPromotion(analysisKey, e));
        }
        return result;
    }


    @Override
    protected SmallRnaAnnotatedSampleImpl createEmptyClone() {
        return new SmallRnaAnnotatedSampleImpl(0);
    }



    @Override
    public String getClassKey() {
        return "com.zalvevio.main.base.data.experiment.SmallRnaAnnotatedSampleImpl";
    }

    /**
     * Leaves the lazy references unset until restoreState fills them.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public SmallRnaAnnotatedSampleImpl() {
    }

    @Override
    public void restoreState(Object stateObj) throws ObjectStreamException {
        SmallRnaAnnotatedSampleValue smallRnaAnnotatedSampleValue = (SmallRnaAnnotatedSampleValue) stateObj;
        super.restoreStateAbstractExperimentalSample(smallRnaAnnotatedSampleValue);
        readsRef = new SequencesLazyReference(10000, smallRnaAnnotatedSampleValue.readsUniqueId, smallRnaAnnotatedSampleValue.readsId);
        rowToReadsMappingRef = new IntsLazyReference(smallRnaAnnotatedSampleValue.rowToReadsMappingUniqueId, smallRnaAnnotatedSampleValue.rowToReadsMappingId);
        readTrimmingRef = new LongsLazyReference(smallRnaAnnotatedSampleValue.readTrimmingUniqueId, smallRnaAnnotatedSampleValue.readTrimmingId);
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        SmallRnaAnnotatedSampleValue smallRnaAnnotatedSampleValueFromClass = new SmallRnaAnnotatedSampleValue();
        super.writeReplaceAbstractExperimentalSample(smallRnaAnnotatedSampleValueFromClass);
        smallRnaAnnotatedSampleValueFromClass.readsUniqueId = this.readsRef.getUniqueId();
        smallRnaAnnotatedSampleValueFromClass.readsId = this.readsRef.getId();
        smallRnaAnnotatedSampleValueFromClass.rowToReadsMappingUniqueId = this.rowToReadsMappingRef.getUniqueId();
        smallRnaAnnotatedSampleValueFromClass.rowToReadsMappingId = this.rowToReadsMappingRef.getId();
        smallRnaAnnotatedSampleValueFromClass.readTrimmingUniqueId = this.readTrimmingRef.getUniqueId();
        smallRnaAnnotatedSampleValueFromClass.readTrimmingId = this.readTrimmingRef.getId();
        return smallRnaAnnotatedSampleValueFromClass;
    }

}
