/*
 * A small RNA sample that lists column promotions for the annotated values and persists three lazy
 * references: reads, the row-to-reads mapping and read trimming. Each reference is saved as a
 * unique id and id pair in a SmallRnaAnnotatedSampleValue. restoreState rebuilds the references
 * from the same pairs that writeReplace stores.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.main.base.data.experiment.AnalysisKey;
import com.zalvevio.api.main.base.data.experiment.SetupExperimentColumnPromotion;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaAnnotatedSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaExperimentAnalysisEnum;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaExperimentColumnEnum;
import com.zalvevio.data.bioinformatics.experiment.smallrna.SmallRnaAnnotatedSampleValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

/**
 * Annotated sample implementation.
 *
 */
class SmallRnaAnnotatedSampleImpl extends SmallRnaSampleImpl
        implements SmallRnaAnnotatedSample {

    // <editor-fold defaultstate="collapsed" desc="Creation">
    SmallRnaAnnotatedSampleImpl(int length) {
        super(length);
    }

    SmallRnaAnnotatedSampleImpl(
            final SmallRnaSampleImpl prototype,
            final SortedSet<Integer> rows,
            final boolean creatingMainView,
            final Activity callback)
            throws InterruptedException {

        // The new sample's length is the number of selected rows. The prototype then copies its
        // sample columns and custom columns, limited to those rows, into this object. The copy may
        // throw InterruptedException.
        super(rows.size());
        prototype.copyFields(this,
                             prototype.getSampleColumns().keySet(),
                             prototype.getCustomColumns().keySet(),
                             rows,
                             creatingMainView,
                             callback);
    }
    // </editor-fold>

    @Override
    public List<SetupExperimentColumnPromotion> getColumnPromotions() {
        // There is one promotion for each entry in ANNOTATED_VALUES, all under the analysis key
        // created from this sample's experiment. The list follows the iteration order of
        // ANNOTATED_VALUES.
        final List<SetupExperimentColumnPromotion> promotions
                = new ArrayList<SetupExperimentColumnPromotion>();
        final AnalysisKey analysisId = SmallRnaExperimentAnalysisEnum.createKey(
                getExperiment());
        for (final SmallRnaExperimentColumnEnum c
             : SmallRnaExperimentColumnEnum.ANNOTATED_VALUES) {
            promotions.add(createPromotion(analysisId, c));
        }
        return promotions;
    }

    // <editor-fold defaultstate="collapsed" desc="Persistence">
    /**
     * Persistence key.
     *
     * @serial
     */
    private static final String CLASS_KEY
            = "com.zalvevio.main.base.data.experiment.SmallRnaAnnotatedSampleImpl";

    @Override
    public String getClassKey() {
        // The key is the fully qualified class name, kept as a string constant.
        return CLASS_KEY;
    }

    public SmallRnaAnnotatedSampleImpl() {
    }

    @Override
    protected SmallRnaAnnotatedSampleImpl createEmptyClone() {
        // This returns an instance of the same type with length 0.
        return new SmallRnaAnnotatedSampleImpl(0);
    }

    @Override
    public void restoreState(final Object value) throws ObjectStreamException {
        final SmallRnaAnnotatedSampleValue v
                = (SmallRnaAnnotatedSampleValue)value;
        // The superclass restores the common sample state first. Then each lazy reference is
        // recreated from its stored unique id and id.
        super.restoreStateAbstractExperimentalSample(v);
        readsRef = new SequencesLazyReference(
                10000,
                v.readsUniqueId, v.readsId);
        rowToReadsMappingRef = new IntsLazyReference(
                v.rowToReadsMappingUniqueId, v.rowToReadsMappingId);
        readTrimmingRef = new LongsLazyReference(
                v.readTrimmingUniqueId, v.readTrimmingId);
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        final SmallRnaAnnotatedSampleValue v
                = new SmallRnaAnnotatedSampleValue();
        super.writeReplaceAbstractExperimentalSample(v);

        // Each reference stores its unique id and id as a pair. restoreState reads these same
        // fields back to rebuild the reference.
        v.readsUniqueId = readsRef.getUniqueId();
        v.readsId = readsRef.getId();

        v.rowToReadsMappingUniqueId = rowToReadsMappingRef.getUniqueId();
        v.rowToReadsMappingId = rowToReadsMappingRef.getId();

        v.readTrimmingUniqueId = readTrimmingRef.getUniqueId();
        v.readTrimmingId = readTrimmingRef.getId();
        return v;
    }
    // </editor-fold>
}
