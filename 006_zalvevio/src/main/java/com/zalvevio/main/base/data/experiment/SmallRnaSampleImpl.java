/*
 * Implements a small RNA sample whose table rows can be backed by the individual reads that were
 * counted into them, with each row's probe ID being the small RNA sequence itself. Three lazily
 * loaded stores sit beside the table columns: the reads, one trimming long per read, and a
 * row-to-reads index in which row r owns reads from entry r up to entry r+1. The copy and permute
 * paths let the base class copy the columns first, then rebuild these three stores for the clone
 * in the clone's row order. Read iteration walks rows through the index, slices the read list and
 * applies each read's trimming. Without reads, counts come from the SMALL_RNA_COUNT column, and
 * serialization swaps the sample for a value object that holds each lazy reference's ids.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.UsageCache;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.MappedCollections;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.base.util.iterator.MovableIntegerIterator;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.AbstractBasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceContainer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectPlaceHolder;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArray;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArrayFactory;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceClcObjectContainer;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.api.main.base.data.experiment.AnalysisKey;
import com.zalvevio.api.main.base.data.experiment.CustomColumnEnum;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSampleClcTableModel;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSamples;
import com.zalvevio.api.main.base.data.experiment.IntegerColumn;
import com.zalvevio.api.main.base.data.experiment.ProbeIdSet;
import com.zalvevio.api.main.base.data.experiment.RenamedColumnsExperimentalSampleTabular;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;
import com.zalvevio.api.main.base.data.experiment.SetupExperimentColumnPromotion;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaExperimentAnalysisEnum;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaExperimentColumnEnum;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaSampleTrimTools;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.experiment.smallrna.SmallRnaSampleValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedSet;

/**
 * Small RNA counts table that stores the reads, their trimming and the
 * row-to-reads mapping separately from the table columns.
 */
class SmallRnaSampleImpl extends AbstractExperimentalSample implements SmallRnaSample, LazyReferenceClcObjectContainer, BasicSequenceContainer, Replaceable, SizeEstimateable {

    /**
     * Alphabet whose type is given to the sequences built from probe IDs in getSmallRnas.
     */
    static final Alphabet DNA = AlphabetTools.getDnaAlphabet();

    /**
     * Block size handed to every read list that SequencesLazyReference creates, both for new
     * samples and for restored ones.
     */
    static final int READS_BLOCK_SIZE = 10000;
    
    
    
    /**
     * Factory used to copy reads, to build sequences from probe IDs and to create Sequence
     * replacements for reads.
     */
    final SequenceFactory sequenceFactory = FactoryManager.getInstance().getSequenceFactory();
    /**
     * Reads of all rows, stored row after row so that the reads of one row form one contiguous
     * slice that the index can address.
     */
    SequencesLazyReference readsRef;
    /**
     * One long per read, in the same order as the reads, encoding the bounds that
     * SmallRnaSampleTrimTools uses to cut out or annotate the read's trimmed region.
     */
    LongsLazyReference readTrimmingRef;
    /**
     * Prefix-sum index with one entry more than there are rows, as built by copyAuxRowData. For
     * example, entries 0,3,3,7 mean row 0 has reads 0 to 2, row 1 has none and row 2 has reads 3
     * to 6.
     */
    IntsLazyReference rowToReadsMappingRef;

    /**
     * Each reference gets a new unique id, and hasReads only reports reads once the reads
     * reference has a nonzero id.
     */
    SmallRnaSampleImpl(int rowCount) {
        super(rowCount);
        readsRef = new SequencesLazyReference(READS_BLOCK_SIZE);
        readTrimmingRef = new LongsLazyReference();
        rowToReadsMappingRef = new IntsLazyReference();
    }

    /**
     * The view is initialised only after this(rowCount) has created the lazy references.
     */
    SmallRnaSampleImpl(int rowCount, String view) {
        this(rowCount);
        initView(view);
    }

    @Override
    public ExperimentalSampleClcTableModel getIntrinsicTableModel() {
        // Shows the probe ID column under the heading "Small RNA" and leaves all other columns as
        // the base model provides them.
        return new RenamedColumnsExperimentalSampleTabular(
                super.getIntrinsicTableModel(),
                CreateMap.of(SampleColumnEnum.PROBE_ID, "Small RNA"));
    }
    
    @Override
    public List<SetupExperimentColumnPromotion> getColumnPromotions() {
        // Builds one promotion per unannotated small RNA experiment column, each tied to the
        // analysis key of the sample's experiment.
        List<SetupExperimentColumnPromotion> result = new ArrayList<SetupExperimentColumnPromotion>();
        AnalysisKey analysisKey = SmallRnaExperimentAnalysisEnum.createKey(getExperiment());
        for ( SmallRnaExperimentColumnEnum<?> e : SmallRnaExperimentColumnEnum.UNANNOTATED_VALUES ) {
            result.add(createPromotion(analysisKey, e));
        }
        return result;
    }
    
    <T> SampleToAnalysisColumnPromotion<T> createPromotion(AnalysisKey key, SmallRnaExperimentColumnEnum<T> e) {
        // Binding T here gives the sample enum and the analysis column the same value type.
        return new SampleToAnalysisColumnPromotion<T>(e.sampleEnum, key, e);
    }

    @Override
    protected void copyFields(
            final AbstractExperimentalSample sampleClone,
            Set<SampleColumnEnum<?>> sampleColumnEnums,
            Set<CustomColumnEnum<?>> customColumnEnums, 
            final SortedSet<Integer> selection,
            boolean includeAuxRowData,
            Activity activity) throws InterruptedException {
        // Half of the progress goes to the base column copy and half to the read data, but only
        // when read data will be copied. Otherwise the base copy gets the whole activity.
        final double ADV_ON_COPY = 0.5;
        super.copyFields(sampleClone, sampleColumnEnums, customColumnEnums, selection, includeAuxRowData, activity.getChildActivity(includeAuxRowData&&hasReads()?ADV_ON_COPY:1.0));
        // When aux data is not requested or there are no reads, the clone keeps the empty
        // references from its constructor.
        if (!(includeAuxRowData&&hasReads())) {
            return ;
        }
        final Activity copyRowData = activity.getChildActivity(ADV_ON_COPY);

        final SmallRnaSampleImpl clone = (SmallRnaSampleImpl) sampleClone;

        final ClcObjectIoList<BasicSequence> reads = readsRef.checkOut();
        final ClcObjectIoList<BasicSequence> clonedReads = clone.readsRef.checkOut();

        IoArray.Long readTrimming = readTrimmingRef.checkOut();
        IoArray.Int rowToReadsMapping = rowToReadsMappingRef.checkOut();

        // copy all rows
        if ( null==selection) {
            // createObject sizes new arrays from the length field, so the lengths are set before
            // the clone's arrays are checked out.
            clone.readTrimmingRef.length = readTrimming.length();
            clone.rowToReadsMappingRef.length = rowToReadsMapping.length();
            
            IoArray.Long clonedReadTrimming = clone.readTrimmingRef.checkOut();
            IoArray.Int clonedRowToReadsMapping = clone.rowToReadsMappingRef.checkOut();
            
            // Row and read order stay the same when every row is copied, so the trimming longs and
            // the index entries carry over position for position.
            readTrimming.arrayCopy(0,clonedReadTrimming,0,readTrimming.length());
            rowToReadsMapping.arrayCopy(0,clonedRowToReadsMapping,0,rowToReadsMapping.length());
            Iterator<BasicSequence> cloningIterator = IteratorTools.getMappedIterator(
                    reads.iterator(), new Mapper<BasicSequence,BasicSequence>() {
                private final int toDo = reads.size();
                private int done = 0;
                public BasicSequence getMappingOf(BasicSequence read) {
                    ++done;
                    // The mask fires when done is a multiple of 1024, so progress is reported once
                    // per 1024 reads instead of once per read.
                    if ( (done&0x3ff) == 0 ) {
                        copyRowData.setProgress(((double)done)/toDo);
                    }
                    // Each read goes through the factory's createBasicSequence before it is placed
                    // in the clone's list.
                    return sequenceFactory.createBasicSequence(read);
                }

            });
            // Fills the clone's read list with reads.size() items drawn from the mapping iterator,
            // so the copy and its progress advance together.
            clonedReads.replace(0, 0, reads.size(), cloningIterator, null);
            // The filled structures are handed back to the clone's references so that they become
            // the clone's stored data.
            clone.readsRef.checkIn(clonedReads);
            clone.readTrimmingRef.checkIn(clonedReadTrimming);
            clone.rowToReadsMappingRef.checkIn(clonedRowToReadsMapping);
        } else {
            // The SortedSet yields the selected rows in ascending order. A Source is passed
            // because copyAuxRowData walks the rows three times and needs a fresh iterator for
            // each pass.
            copyAuxRowData(
                clone,
                new Source<IntegerIterator>() { public IntegerIterator get() { return IteratorTools.asIntegerIterator(selection.iterator()); } },
                selection.size(),
                copyRowData);
        }
    }

    @Override
    protected void copyFieldsPermute(
            AbstractExperimentalSample clone,
            Set<SampleColumnEnum<?>> sampleColumnEnums,
            Set<CustomColumnEnum<?>> customColumnEnums,
            ProbeIdSet newProbeIds,
            boolean includeAuxRowData,
            Activity activity)  throws InterruptedException {
	// Same split as in copyFields: the second half of the activity is used only when read data
	// will be copied.
	final double ADV_ON_COPY = 0.5;
        super.copyFieldsPermute(clone, sampleColumnEnums, customColumnEnums, newProbeIds, includeAuxRowData, activity.getChildActivity(includeAuxRowData&&hasReads()?ADV_ON_COPY:1.0));
        // Relates this sample's probe ID order to the order of newProbeIds, which the clone's rows
        // follow.
        Permutation permutation = newProbeIds.createPermutationFor(getSampleColumn(SampleColumnEnum.PROBE_ID));
        List<String> newProbeIdList = newProbeIds.asList();
        
        // When the permutation inserts rows, the clone's SMALL_RNA_LENGTH column is rebuilt for
        // every new probe ID from the probe ID string length. For example, probe IDs ACGT and
        // AAGCTT give lengths 4 and 6.
        if ( 0 < permutation.getInsertCount() ) {
            int [] lengths = new int [newProbeIds.size()];
            for ( int i = 0; i < lengths.length; ++i ) {
                lengths[i] = newProbeIdList.get(i).length();
            }
            
            ExperimentalSamples.putSampleColumn(clone, SampleColumnEnum.SMALL_RNA_LENGTH, lengths);
        }
        
        if ( !(includeAuxRowData&&hasReads())) {
            return ;
        }
        // The inverse yields, for each clone row, the row of this sample it comes from.
        // copyAuxRowData treats a negative id as a row with no source and gives it no reads.
        final Permutation inv = permutation.getInverse();

        copyAuxRowData(
            (SmallRnaSampleImpl) clone,
            new Source<IntegerIterator>() { public IntegerIterator get() { 
                // Walks clone rows from 0 upward in clone order and yields the source row for each
                // one.
                return new IntegerIterator() {
                    private int clonedRow = 0;
                    private int clonedRowCount = inv.getOldLength();
                    public boolean hasNext() { return clonedRow < clonedRowCount; }
                    public int next() {
                        return inv.getNewId(clonedRow++);
                    }
                };
            } },
            permutation.getNewLength(),
            activity.getChildActivity(ADV_ON_COPY));
    }

    /**
     * Copies read data to a clone whose i-th row takes the source row yielded i-th by clonedRows,
     * where negative ids mean an empty row. Pass one builds the clone's index and its total read
     * count. Pass two copies the trimming longs, and pass three copies the reads, with progress
     * split 0.3, 0.3 and 0.4. Each pass calls clonedRows.get() again, so every call must yield the
     * same sequence or the three stores will not line up.
     */
    private final void copyAuxRowData(
            final SmallRnaSampleImpl clone,
            final Source<IntegerIterator> clonedRows,
            int clonedRowCount,
            Activity activity) throws InterruptedException {
        final ClcObjectIoList<BasicSequence> reads = readsRef.checkOut();

        IoArray.Long readTrimming = readTrimmingRef.checkOut();
        IoArray.Int rowToReadsMapping = rowToReadsMappingRef.checkOut();

        // Sessions over the source arrays serve the many random reads that all three passes make.
        final IoArray.Session.Long readTrimmingSession = readTrimming.createSession();
        final IoArray.Session.Int rowToReadsMappingSession = rowToReadsMapping.createSession();

        final int clonedReadCount;
        {
            final double ADV_ON_ROW_TO_READS = 0.3;
            Activity cloneRowToReadsMapping = activity.getChildActivity(ADV_ON_ROW_TO_READS);
            // One entry more than rows, because each row's read range is the difference of two
            // neighbouring entries.
            clone.rowToReadsMappingRef.length = clonedRowCount+1;

            final IoArray.Session.Int clonedRowToReadsMappingSession = clone.rowToReadsMappingRef.checkOut().createSession();
            int localClonedReadCount = 0;
            int done = 0;
            // Builds the clone's index as a running sum that writes entries 1 to n, leaving entry
            // 0 at its initial value. For example, a source index of 0,2,5,6 with clone rows
            // 2,-1,0 gives entries 0,1,1,3 and a clonedReadCount of 3.
            for ( IntegerIterator it = clonedRows.get(); it.hasNext(); ) {
                final int clonedRow = it.next();

                if ( clonedRow < 0 ) {
                    ++done;
                    clonedRowToReadsMappingSession.set(done, localClonedReadCount);
                } else {
                    localClonedReadCount += 
                            rowToReadsMappingSession.get(clonedRow+1) -
                            rowToReadsMappingSession.get(clonedRow);
                    ++done;
                    clonedRowToReadsMappingSession.set(done, localClonedReadCount);
                }

                // Every 1024 rows, checkStop gives the activity a chance to stop the copy, and
                // progress is updated.
                if ( (done&0x3ff)==0) {
                    cloneRowToReadsMapping.checkStop();
                    cloneRowToReadsMapping.setProgress(((double) done)/clonedRowCount);
                }
            }
            // Copied to a final local so that the later passes and the anonymous mapper can read
            // the total.
            clonedReadCount = localClonedReadCount;
            
            clonedRowToReadsMappingSession.close();
            clone.rowToReadsMappingRef.checkIn(clonedRowToReadsMappingSession.getIoArray());
        }

        {
            final double ADV_ON_TRIMMING = 0.3;
            
            Activity cloneReadTrimming = activity.getChildActivity(ADV_ON_TRIMMING);
            // One long per copied read, written in clone row order so the trimming lines up with
            // the reads copied in the next pass.
            clone.readTrimmingRef.length = clonedReadCount;
            final IoArray.Session.Long clonedReadTrimmingSession = clone.readTrimmingRef.checkOut().createSession();
            int trimmedDone = 0;
            for ( IntegerIterator it = clonedRows.get(); it.hasNext(); ) {
                final int clonedRow = it.next();
                // Negative rows are skipped here, which matches the zero-length ranges they
                // received in the index.
                if ( 0 <= clonedRow ) {
                    final int readStart = rowToReadsMappingSession.get(clonedRow);
                    final int readEnd = rowToReadsMappingSession.get(clonedRow+1);
                    for ( int readIndex = readStart; readIndex < readEnd; ++readIndex ) {
                        clonedReadTrimmingSession.set( trimmedDone++, readTrimmingSession.get(readIndex));
                    }
                    // The check runs once per row, after that row's longs are written.
                    if ( (trimmedDone&0x3ff)==0) {
                        cloneReadTrimming.checkStop();
                        cloneReadTrimming.setProgress(((double) trimmedDone)/clonedReadCount);
                    }
                }
            }
            clonedReadTrimmingSession.close();
            clone.readTrimmingRef.checkIn(clonedReadTrimmingSession.getIoArray());
        }

        {
            final double ADV_ON_CLONING_READS = 0.4;
            Activity cloneReads = activity.getChildActivity(ADV_ON_CLONING_READS);
            final Activity finalCloneReads = cloneReads;
            // The clone's read list is expected to be empty, so the insert at position 0 below
            // fills it from the start.
            final ClcObjectIoList<BasicSequence> clonedReads = clone.readsRef.checkOut();
            
            Iterator<BasicSequence> cloningIterator = IteratorTools.getMappedIterator(

                Comprehension.flattenIteratorOfIterators( new Iterator<Iterator<BasicSequence>>() {
                        private IntegerIterator inner = clonedRows.get();
                        public boolean hasNext() { return inner.hasNext(); }
                        public Iterator<BasicSequence> next() {
                            final int clonedRow = inner.next();
                            if ( 0 <= clonedRow ) {
                                final int readStart = rowToReadsMappingSession.get(clonedRow);
                                final int readEnd = rowToReadsMappingSession.get(clonedRow+1);
                                return reads.subList(readStart, readEnd).iterator();
                            } else {
                                return IteratorTools.<BasicSequence>getEmptyIterator();
                            }
                        }
                        public void remove() { throw new UnsupportedOperationException(); }
                }),

                    new Mapper<BasicSequence,BasicSequence>() {
                int done = 0;
                @Override
                public BasicSequence getMappingOf(BasicSequence read) {
                    ++done;
                    if ( (done&0x3ff)==0) {
                        finalCloneReads.setProgress(((double) done)/clonedReadCount);
                    }
                    return sequenceFactory.createBasicSequence(read);
                }
            });
            // Inserts exactly clonedReadCount reads, which equals the length of the flattened
            // slices computed in pass one.
            clonedReads.replace(0,0,clonedReadCount,cloningIterator,null);
            clone.readsRef.checkIn(clonedReads);
        }
    }

    @Override
    public int getEstimatedSizeInBytes() {
        // Reports the size of one object whatever the number of reads, because the reads, trimming
        // and index are held through the lazy children.
        return SizeEstimateable.SizeUnit.CLC_OBJECTS.toBytes(1);
    }

    @Override
    @Deprecated
    public List<BasicSequence> getBasicSequences() {
        // Returns an empty list without reads, and otherwise a read-only wrapper around the
        // checked-out read list.
        if (!hasReads()) {
            return Collections.emptyList();
        }
        return Collections.<BasicSequence>unmodifiableList(readsRef.checkOut());
    }

    @Override
    public boolean alwaysSequence(BasicSequence bs) {
        return false;
    }

    @Override
    public List<ClcObject> getEagerContainedObjects() {
        // No objects are held eagerly, because reads are reached only through readsRef, so the
        // transition below has nothing to do.
        return Collections.<ClcObject>emptyList();
    }

    @Override
    public void effectEagerToLazyTransition() {
    }

    @Override
    public BasicSequenceAccessor getBasicSequenceAccessor() {
        // Without reads, every sequence type counts zero reads and yields an empty iterator.
        if ( !hasReads()) {
            return new AbstractBasicSequenceAccessor(){
                public BasicSequenceAccessible getBasicSequenceAccessible() { return SmallRnaSampleImpl.this; }
                @Override
                public long getBasicSequenceCount(SequenceType type) { return 0; }
                @Override
                public Iterator<Sequence> getSequenceIterator(SequenceType type) {
                    return Collections.<Sequence>emptyList().iterator();
                }
            };
        }
        return new AbstractBasicSequenceAccessor() {

            public BasicSequenceAccessible getBasicSequenceAccessible() {
                return SmallRnaSampleImpl.this;
            }

            @Override
            public long getBasicSequenceCount(SequenceType type) {
                // ALL and REGULAR both mean the whole read list and SPECIAL is always empty, while
                // any other type throws IllegalArgumentException.
                switch(type) {
                    case ALL: return readsRef.checkOut().size();
                    case REGULAR: return readsRef.checkOut().size();
                    case SPECIAL: return 0;
                    default: throw new IllegalArgumentException("Unknown SequenceType: " + type);
                }
            }

            @Override
            public Iterator<Sequence> getSequenceIterator(SequenceType type) {
                switch (type) {
                    case ALL: return getSequenceIterator(readsRef);
                    case REGULAR: return getSequenceIterator(readsRef);
                    case SPECIAL: return Collections.<Sequence>emptyList().iterator();
                    default: throw new IllegalArgumentException("Unknown SequenceType: " + type);
                }
            }
            
            @Override
            public Iterator<BasicSequence> getBasicSequenceIterator(SequenceType type) {
                switch (type) {
                    case ALL: return getBasicSequenceIterator(readsRef);
                    case REGULAR: return getBasicSequenceIterator(readsRef);
                    case SPECIAL: return Collections.<BasicSequence>emptyList().iterator();
                    default: throw new IllegalArgumentException("Unknown SequenceType: " + type);
                }
            }

            private Iterator<BasicSequence> getBasicSequenceIterator(final SequencesLazyReference lazyRef) {
                return lazyRef.checkOut().iterator();
            }

            // Turns each read into a Sequence through asSequence while iterating.
            private Iterator<Sequence> getSequenceIterator(final SequencesLazyReference lazyRef) {
                return IteratorTools.getMappedIterator(

                        getBasicSequenceIterator(lazyRef), SmallRnaSampleImpl.this.getAsSequenceMapper());
            }
        };
    }
    @Override
    public List<LazyReference<?>> getLazyChildren() {
        // Appends the three references to the base children so that whatever handles the base lazy
        // children also reaches reads, trimming and index.
        List<LazyReference<?>> children = super.getLazyChildren();
        children.add(readsRef);
        children.add(readTrimmingRef);
        children.add(rowToReadsMappingRef);
        return children;
    }

    /**
     * A read that is already a Sequence is returned as it is. Otherwise a cached Sequence under
     * the read's id is used, or the factory creates one owned by this sample, and it is set as the
     * read's replacement. Any non-Sequence read must be a ClcObjectPlaceHolder, or the cast throws
     * ClassCastException.
     */
    private Sequence asSequence(BasicSequence sequence) {
        if (sequence instanceof Sequence) {
            return (Sequence) sequence;
        }
        String id = sequence.getId();
        Sequence replacement = (Sequence) UsageCache.getInstance().getCached(id);
        if (replacement == null) {
            replacement = sequenceFactory.createSequenceReplacement(sequence, this);
        }
        ((ClcObjectPlaceHolder) sequence).setReplacement(replacement);
        return replacement;
    }

    private Mapper<BasicSequence, Sequence> getAsSequenceMapper() {
        return new Mapper<BasicSequence, Sequence>() {
            @Override
            public Sequence getMappingOf(BasicSequence source) {
                return asSequence(source);
            }
        };
    }

    @Override
    public List<ClcObject> getContainedObjects() {
        if (!hasReads()) {
            return Collections.<ClcObject>emptyList();
        }
        // A read-only list of the reads, each one passed through asSequence.
        return Collections.<ClcObject>unmodifiableList(MappedCollections.oneWayMappedList(
                readsRef.checkOut(), getAsSequenceMapper()));
    }

    @Override
    protected SmallRnaSampleImpl createEmptyClone() {
        // Starts with zero rows and empty references, which the copy methods then fill.
        return new SmallRnaSampleImpl(0);
    }

    @Override
    public boolean missingFeatureMeansNotExpressed() {
        // A small RNA absent from this sample is taken as not expressed, not as unknown.
        return true;
    }

    /**
     * Lazy reference to the read list. Every checkout and every setContextOn sets this sample as
     * the list's transient context, so lists that are loaded again also point back to their
     * sample.
     */
    final class SequencesLazyReference extends LazyReference<ClcObjectIoList<BasicSequence>> {

        private static final long serialVersionUID = 1;

        private final int blockSize;
        SequencesLazyReference(int blockSize) {
            super(SmallRnaSampleImpl.this, LazyReference.getNewUniqueId());
            this.blockSize = blockSize;
        }

        /**
         * Restoring constructor that reuses the stored unique id and id instead of drawing a new
         * unique id.
         */
        SequencesLazyReference(int blockSize, String uniqueId, int id) {
            super(SmallRnaSampleImpl.this,uniqueId);
            setId(id);
            this.blockSize = blockSize;
        }
        
        @Override
        public synchronized ClcObjectIoList<BasicSequence> checkOut() throws PersistenceExceptionUnchecked {
            ClcObjectIoList<BasicSequence> list = super.checkOut();
            list.setTransientContext(SmallRnaSampleImpl.this, null);
            return list;
        }

        @Override
        public synchronized void setContextOn(ClcObjectIoList<BasicSequence> list) throws PersistenceExceptionUnchecked {
            list.setTransientContext(SmallRnaSampleImpl.this, null);
        }

        @Override
        protected ClcObjectIoList<BasicSequence> createObject() {
            // A new empty list with the sample's block size, linked back to this reference as its
            // parent.
            ClcObjectIoList<BasicSequence> list = new ClcObjectIoList<BasicSequence>(SmallRnaSampleImpl.this, null, blockSize);
            list.setLazyReferenceParent(this);
            return list;
        }
    }



    /**
     * Sum of the SMALL_RNA_COUNT column, used only when there are no reads. It stays -1 until
     * cacheCounts runs, and being transient it is recomputed after deserialization.
     */
    private transient int cachedTotalCount = -1;
    /**
     * Shared movable iterator over the counts column. A null value tells cacheCounts to fill both
     * caches.
     */
    private transient MovableIntegerIterator cachedCountsIterator = null;

    @Override
    public int getCount() {
        // Returns the number of stored reads when reads exist, and otherwise the cached column
        // total.
        if ( hasReads() ) {
            return getReadCount();
        } else {
            cacheCounts();
            return cachedTotalCount;
        }
    }
    
    public int getCount(int row) {
        if ( hasReads() ) {
            return getReadCount(row);
        } else {
            cacheCounts();
            // Moves the shared iterator to the row and reads one value, which is that row's count.
            cachedCountsIterator.moveTo(row);
            return cachedCountsIterator.next();
        }
    }

    /**
     * Sums the entire counts column once, so counts of 4, 0 and 7 give a total of 11. Throws
     * IllegalArgumentException when the sample has no counts column.
     */
    private void cacheCounts() {
        if ( null==cachedCountsIterator ) {
            IntegerColumn countsColumn = (IntegerColumn) getSampleColumn(SampleColumnEnum.SMALL_RNA_COUNT);
            if ( null==countsColumn ) {
                throw new IllegalArgumentException("No counts data available");
            }
            this.cachedCountsIterator = countsColumn.getMovableIntegerIterator();
            this.cachedTotalCount = 0;
            while ( cachedCountsIterator.hasNext() ) {
                cachedTotalCount += cachedCountsIterator.next();
            }
        }
    }

    /**
     * Reads exist exactly when the reads reference has a nonzero id, and restoreState carries that
     * id over from the stored value.
     */
    public boolean hasReads() { return readsRef.getId() != 0; }

    @Override
    public int getReadCount() {
        return hasReads() ? readsRef.checkOut().size() : 0;
    }
    
    /**
     * Difference of neighbouring index entries, so an index of 0,2,5 gives row 1 a count of 5 - 2
     * = 3.
     */
    public int getReadCount(int row) {
        if ( !hasReads() ) {
            return 0;
        } else {
            IoArray.Session.Int session = rowToReadsMappingRef.checkOut().createSession();
            return session.get(row+1) - session.get(row);
        }
    }
    
    /**
     * Sums the range of each listed row, so a row listed twice is counted twice. Sorting a clone
     * leaves the caller's array unchanged.
     */
    public int getReadCount(int [] rows) {
        if ( !hasReads() ) {
            return 0;
        } else {
            IoArray.Session.Int session = rowToReadsMappingRef.checkOut().createSession();
            int [] sortedRows = rows.clone();
            Arrays.sort(sortedRows);
            int result = 0;
            for ( int row : sortedRows ) {
                result += session.get(row+1) - session.get(row);
            }
            return result;
        }
    }
    
    @Override
    public Iterator<BasicSequence> getReads() {
        return getReads(null, false); 
    }

    /**
     * Trimmed reads contain only the region kept after trimming, while the plain read methods
     * return full copies with the trimmed-away region annotated.
     */
    public Iterator<BasicSequence> getTrimmedReads() {
        return getReads(null, true); 
    }

    public Iterator<BasicSequence> getReads(int [] rows) {
        return getReads(rows, false); 
    }

    public Iterator<BasicSequence> getTrimmedReads(int [] rows) {
        return getReads(rows, true); 
    }
    
    /**
     * Yields reads row by row, either for all rows in row order or for the given rows in ascending
     * order, with repeated rows repeated. For each row it slices the read list at the row's index
     * entries and maps each read using that read's trimming long. Empty when there are no reads.
     */
    private Iterator<BasicSequence> getReads(int [] rows, final boolean returnTrimmedReads) {
        if ( !hasReads() ) {
            return Collections.<BasicSequence>emptyList().iterator();
        }
        
        // A clone is sorted so that the caller's array keeps its order.
        final int [] sortedRows = rows==null?null:rows.clone();
        if ( null!=sortedRows ) {
            Arrays.sort(sortedRows);
        }
        
        final IoArray.Session.Int rowToReadsMapping = rowToReadsMappingRef.checkOut().createSession();
        final IoList<BasicSequence> reads = readsRef.checkOut();
        final IoArray.Session.Long readToTrimming = readTrimmingRef.checkOut().createSession();
        
        return Comprehension.flattenIteratorOfIterators(
            new Iterator<Iterator<BasicSequence>>() {
                
                // Number of rows to visit: every row of the table, or one per entry in the sorted
                // array.
                private int n = sortedRows==null ? getRowCount() : sortedRows.length;
                private int rowsIndex = 0;
                
                @Override
                public boolean hasNext() { return rowsIndex < n; }
                
                @Override
                public Iterator<BasicSequence> next() {
                    if ( rowsIndex == n ) {
                        throw new NoSuchElementException();
                    }
                    // Without a selection, the position in the walk is the row number itself.
                    final int rowIndex = sortedRows==null?rowsIndex:sortedRows[rowsIndex];
                    
                    final int start = rowToReadsMapping.get(rowIndex);
                    final int end = rowToReadsMapping.get(rowIndex+1);
                    ++rowsIndex;
                    
                    return IteratorTools.getMappedIterator(
                        reads.subList(start, end).iterator(), 
                        new Mapper<BasicSequence,BasicSequence>() {

                            // Starts at the row's first read and goes up by one per mapped read,
                            // so each read meets its own trimming long at the same position.
                            private int readIndex = start;

                            @Override
                            public BasicSequence getMappingOf(BasicSequence source) {
                                long boundsEncoding = readToTrimming.get(readIndex++);
                                if ( returnTrimmedReads ) {
                                    return SmallRnaSampleTrimTools.extractGoodRegion(source, boundsEncoding);
                                } else {
                                    BasicSequence result = sequenceFactory.createBasicSequence(source);
                                    SmallRnaSampleTrimTools.annotateBadRegion(result, boundsEncoding);
                                    return result;
                                }
                            }
                        }
                    );
                }
                
                @Override
                public void remove() { throw new UnsupportedOperationException(); }
            }
        );
    }

    @Override
    public Iterator<BasicSequence> getSmallRnas() {
        // Yields one sequence per table row, in row order, built from that row's probe ID.
        Iterator<String> it =
            getSampleColumn(SampleColumnEnum.PROBE_ID).getMovableObjectIterator();
        return getSmallRnas(it);
    }

    public Iterator<BasicSequence> getSmallRnas(int [] rows) {
        // Rows are sorted ascending because the selection iterator moves forward through the
        // column, while the caller's array is left as it was.
        final int [] sortedRows = rows.clone();
        Arrays.sort(sortedRows);
        return getSmallRnas(
            IteratorTools.getSelectionIterator(
                getSampleColumn(SampleColumnEnum.PROBE_ID).getMovableObjectIterator(), 
                sortedRows));
    }
    
    private Iterator<BasicSequence> getSmallRnas(Iterator<String> probeIds) {
        return IteratorTools.getMappedIterator(
            probeIds, 
            new Mapper<String,BasicSequence>() {
                @Override
                public BasicSequence getMappingOf(String source) {
                    // Each probe ID string becomes a new basic sequence typed with the DNA
                    // alphabet's type.
                    return sequenceFactory.createBasicSequence(null, source, DNA.getType());
                }
            }
        );

    }

    @Override
    public String getClassKey() { return "com.zalvevio.main.base.data.experiment.SmallRnaSampleImpl"; }

    @Override
    public String getTypeName() { return "Small RNA-Seq sample"; }

    public String getReason() { return "The object belongs to the Small RNA sample '" + getName() + "'"; }

    /**
     * No-argument constructor for deserialization. The lazy references stay null until
     * restoreState sets them.
     */
    public SmallRnaSampleImpl() { }

    @Override
    public void restoreState(Object o) throws ObjectStreamException {
        SmallRnaSampleValue value = (SmallRnaSampleValue) o;
        // The base state is restored first, and then the three references are rebuilt from the ids
        // stored in the value.
        super.restoreStateAbstractExperimentalSample(value);
        
        this.readsRef = new SequencesLazyReference(READS_BLOCK_SIZE,value.readsUniqueId,value.readsId);
        this.rowToReadsMappingRef = new IntsLazyReference(value.rowToReadsMappingUniqueId, value.rowToReadsMappingId);
        this.readTrimmingRef = new LongsLazyReference(value.readTrimmingUniqueId, value.readTrimmingId);
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        // Stores the unique id and id of each of the three references, which restoreState reads
        // back into new references.
        SmallRnaSampleValue value = new SmallRnaSampleValue();
        super.writeReplaceAbstractExperimentalSample(value);

        value.readsUniqueId = readsRef.getUniqueId();
        value.readsId = readsRef.getId();
        
        value.rowToReadsMappingUniqueId = rowToReadsMappingRef.getUniqueId();
        value.rowToReadsMappingId = rowToReadsMappingRef.getId();

        value.readTrimmingUniqueId = readTrimmingRef.getUniqueId();
        value.readTrimmingId = readTrimmingRef.getId();

        return value;
    }

    /**
     * Lazy reference to a long array, here the per-read trimming. createObject sizes a new array
     * from the length field, which starts at -1 and is assigned by the copy code before the first
     * checkout of a new array.
     */
    final class LongsLazyReference extends LazyReference<IoArray.Long>  {
        private static final long serialVersionUID = 1;
        private int length = -1;
        LongsLazyReference() { super(SmallRnaSampleImpl.this,LazyReference.getNewUniqueId()); }
        
        /**
         * Restoring constructor that sets the stored id on the reference.
         */
        LongsLazyReference(String uniqueId, int id) { 
            super(SmallRnaSampleImpl.this,LazyReference.getNewUniqueId()); 
            setId(id);
        }
        
        void setLength(int length) { this.length = length; }
        
        @Override
        protected IoArray.Long createObject() {
            return IoArrayFactory.createLongArray(length);
        }
    }
    
    /**
     * Lazy reference to an int array, here the row-to-reads index. As with the long version, a new
     * array takes its size from the length field, which must be set before the first checkout.
     */
    final class IntsLazyReference extends LazyReference<IoArray.Int>  {
        private static final long serialVersionUID = 1;
        private int length = -1;
        IntsLazyReference() { super(SmallRnaSampleImpl.this,LazyReference.getNewUniqueId()); }

        /**
         * Restoring constructor that sets the stored id on the reference.
         */
        IntsLazyReference(String uniqueId, int id) { 
            super(SmallRnaSampleImpl.this,LazyReference.getNewUniqueId()); 
            setId(id);
        }

        void setLength(int length) { this.length = length; }
        
        @Override
        protected IoArray.Int createObject() {
            return IoArrayFactory.createIntArray(length);
        }
    }    
}
