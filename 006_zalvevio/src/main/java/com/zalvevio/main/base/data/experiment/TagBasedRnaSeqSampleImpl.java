/*
 * Holds a tag-based RNA-Seq sample whose probe id column holds tag sequences. The table model
 * hides the expression value column. Serialization goes through value objects: two formats are
 * read, and only the second is written. The getTags methods map probe ids lazily to nameless DNA
 * sequences, either for all rows or for a chosen set of rows.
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

final class TagBasedRnaSeqSampleImpl
    extends AbstractExperimentalSample
    implements TagBasedRnaSeqSample, Replaceable, LazyReferenceUser {
  final SequenceFactory sequenceFactory = FactoryManager.getInstance().getSequenceFactory();
  static final Alphabet DNA = AlphabetTools.getDnaAlphabet();
  TagBasedRnaSeqSampleImpl(final int rowCount) {
    super(rowCount);
  }
  @Override
  public boolean missingFeatureMeansNotExpressed() {
    // Returns true, so a feature absent from this sample counts as not expressed rather than
    // unknown.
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
   * Gets the table model
   */
  @Override
  public ExperimentalSampleClcTableModel getIntrinsicTableModel() {
    // Wraps the parent model and hides the EXPR_VAL column.
    return new HiddenColumnsExperimentalSampleClcTableModel(super.getIntrinsicTableModel(),
            new ColumnKey[] {
                             SampleColumnEnum.EXPR_VAL
            });
  }
  @Override
  protected AbstractExperimentalSample createEmptyClone() {
      // Clones start with zero rows.
      return new TagBasedRnaSeqSampleImpl(0);
  }
  TagBasedRnaSeqSampleImpl() {
  }
  /**
   * Restores the state from a serialized value object.
   * @param anObject
   * @throws ObjectStreamException
   */
  @Override
  public void restoreState(final Object anObject) throws ObjectStreamException {
    // Any object that is not the first value type is cast to the second, so any other type fails
    // with ClassCastException.
    if (anObject instanceof TagBasedRnaSeqSampleImplValue) {
      final TagBasedRnaSeqSampleImplValue value = (TagBasedRnaSeqSampleImplValue)anObject;
      this.restoreStateAbstractExperimentalSample(value);
    } else {
      final TagBasedRnaSeqSampleImplValue2 value = (TagBasedRnaSeqSampleImplValue2)anObject;
      this.restoreStateAbstractExperimentalSample(value);
    }
  }
  @Override
  public Object writeReplace() throws ObjectStreamException {
    // Always writes the second value format, whichever format the state was restored from.
    TagBasedRnaSeqSampleImplValue2 value = new TagBasedRnaSeqSampleImplValue2();
    super.writeReplaceAbstractExperimentalSample(value);
    return value;
  }
  public Iterator<BasicSequence> getTags(int[] rows) {
    // The rows are cloned so the caller's array keeps its order. Tags come back in ascending row
    // order, so rows 5, 1, 3 yield the tags of rows 1, 3, 5.
    int[] sortedRows = rows.clone();
    Arrays.sort(sortedRows);
    return getTags(IteratorTools.getSelectionIterator(
            this.getSampleColumn(SampleColumnEnum.PROBE_ID).getMovableObjectIterator(),
            sortedRows));
  }
  public Iterator<BasicSequence> getTags() {
    Iterator<String> it = this.getSampleColumn(SampleColumnEnum.PROBE_ID).getMovableObjectIterator();
    return getTags(it);
  }
  private Iterator<BasicSequence> getTags(Iterator<String> probeIds) {
    return IteratorTools.getMappedIterator(probeIds, new Mapper<String, BasicSequence>() {
      @Override
      public BasicSequence getMappingOf(String source) {
        // Each probe id string becomes the symbols of a nameless DNA sequence.
        return sequenceFactory.createBasicSequence(null, source, DNA.getType());
      }
    });
  }
}
