/*
 * An experimental sample for tag-based RNA-Seq data, whose probe ID column holds the tag
 * sequences. getTags turns those IDs, for all rows or for chosen rows, into DNA sequences that are
 * built lazily through a mapped iterator. Its table hides the expression value column, and missing
 * features count as not expressed. Serialization goes through a value object: writing always
 * produces the second value format, while restoring accepts either format.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.api.main.base.data.experiment.ColumnKey;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSampleClcTableModel;
import com.zalvevio.api.main.base.data.experiment.HiddenColumnsExperimentalSampleClcTableModel;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;
import com.zalvevio.api.main.base.data.experiment.TagBasedRnaSeqSample;
import com.zalvevio.data.Replaceable;
import com.zalvevio.plugins.microarray.object.value.TagBasedRnaSeqSampleImplValue;
import com.zalvevio.plugins.microarray.object.value.TagBasedRnaSeqSampleImplValue2;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.Iterator;

final class TagBasedRnaSeqSampleImpl extends AbstractExperimentalSample implements TagBasedRnaSeqSample, Replaceable,
        LazyReferenceUser {

    /**
     * Set when each instance is created, including through the no-argument constructor that is
     * used before restoreState.
     */
    final SequenceFactory sequenceFactory = FactoryManager.getInstance().getSequenceFactory();

    @Override
    public ExperimentalSampleClcTableModel getIntrinsicTableModel() {
        // Wraps the standard model so that the EXPR_VAL column is not shown.
        return new HiddenColumnsExperimentalSampleClcTableModel(super.getIntrinsicTableModel(),
                new ColumnKey[]{SampleColumnEnum.EXPR_VAL});
    }

    @Override
    protected AbstractExperimentalSample createEmptyClone() {
        // The clone starts with zero rows, whatever the size of this sample.
        return new TagBasedRnaSeqSampleImpl(0);
    }

    @Override
    public boolean missingFeatureMeansNotExpressed() {
        return true;
    }

    @Override
    public String getClassKey() {
        return "TagBasedRnaSeqSampleImpl";
    }

    @Override
    public String getTypeName() {
        return "Tag-based RNA-Seq sample";
    }

    /**
     * See description of {@link java.io.Serializable} and
     * {@link #restoreState} for details
     */
    TagBasedRnaSeqSampleImpl() {
    }

    TagBasedRnaSeqSampleImpl(int rowCount) {
        super(rowCount);
    }

    @Override
    public void restoreState(Object object) throws ObjectStreamException {
        if (object instanceof TagBasedRnaSeqSampleImplValue) {
            super.restoreStateAbstractExperimentalSample((TagBasedRnaSeqSampleImplValue) object);
        } else {
            // Any object that is not the first value type is cast to the second, so an object of
            // any other type throws ClassCastException.
            super.restoreStateAbstractExperimentalSample((TagBasedRnaSeqSampleImplValue2) object);
        }
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        TagBasedRnaSeqSampleImplValue2 replacement = new TagBasedRnaSeqSampleImplValue2();
        super.writeReplaceAbstractExperimentalSample(replacement);
        return replacement;
    }

    public Iterator<BasicSequence> getTags(int[] rows) {
        // The array is cloned before sorting so that the caller's array keeps its order. The
        // selection iterator is then given rows in ascending order; for example, {5, 1, 3} becomes
        // {1, 3, 5}.
        rows = rows.clone();
        Arrays.sort(rows);
        return getTags(IteratorTools.getSelectionIterator(
                getSampleColumn(SampleColumnEnum.PROBE_ID).getMovableObjectIterator(), rows));
    }

    public Iterator<BasicSequence> getTags() {
        return getTags(getSampleColumn(SampleColumnEnum.PROBE_ID).getMovableObjectIterator());
    }

    private Iterator<BasicSequence> getTags(Iterator<String> ids) {
        return IteratorTools.getMappedIterator(ids, new Mapper<String, BasicSequence>() {
            public BasicSequence getMappingOf(String object) {
                // Each ID string becomes a DNA-type sequence only when the iterator reaches it, so
                // no sequences are built ahead of use.
                return TagBasedRnaSeqSampleImpl.this.sequenceFactory.createBasicSequence(null, object, DNA.getType());
            }
        });
    }

    /**
     * The DNA alphabet whose type is given to every tag sequence.
     */
    static final Alphabet DNA = AlphabetTools.getDnaAlphabet();

}
