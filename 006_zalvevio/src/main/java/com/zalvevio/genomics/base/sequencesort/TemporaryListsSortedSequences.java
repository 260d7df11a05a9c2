package com.zalvevio.genomics.base.sequencesort;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.genomics.base.sequencesort.SortedSequences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Helper class to produce {@link SortedSequences} from given lists, making it temporary
 * @param <S> The source type (Some subtype of {@link SequenceSource} like {@link Sequence} or {@link SequenceList}
 */
class TemporaryListsSortedSequences<S extends SequenceSource> implements SortedSequences<S> {
    /**
     * The lists are kept as given, not copied. cleanup() disposes them through tom.
     */
    private final Collection<? extends SequenceList> sequenceLists;
    private final Class<S> sequenceSourceClass;
    private final TemporaryObjectManager tom;

    /**
     *
     * @param sequenceLists The sorted lists
     * @param sequenceSourceClass Class matching {@code sequenceLists}. This can be used to not have to assume that
     *                            all sequence lists are actually {@link SequenceList}. It will always be cast-friendly
     *                            as all outputs have the same comparator and hence they must have the same type.
     * @param tom The cleanup for {@code sequenceLists}
     *
     * Note: For memory efficiency, the lists are taken over not copied!
     */
    public TemporaryListsSortedSequences(Collection<? extends SequenceList> sequenceLists, Class<S> sequenceSourceClass,
            TemporaryObjectManager tom) {
        // Ownership of the lists passes to this object; the caller should dispose them only
        // through cleanup().
        this.sequenceLists = sequenceLists;
        this.sequenceSourceClass = sequenceSourceClass;
        this.tom = tom;
    }

    @Override
    public Iterator<S> iterator() {
        Iterator<? extends SequenceList> iterator = sequenceLists.iterator();
        // A raw cast lets the SequenceList iterator be handed to CastingIterator together with
        // sequenceSourceClass.
        return new CastingIterator<S>((Iterator) iterator, sequenceSourceClass);
    }

    @Override
    public BasicSequenceAccessor getBasicSequenceAccessor() {
        // A new composite is built on each call, with one accessor per list in collection order.
        final List<BasicSequenceAccessor> accessors = new ArrayList<BasicSequenceAccessor>(sequenceLists.size());
        for (SequenceList sequenceList : sequenceLists) {
            accessors.add(sequenceList.getBasicSequenceAccessor());
        }
        return new CompositeBasicSequenceAccessor(accessors);
    }

    @Override
    public void cleanup() {
        // Disposes only the held lists, not anything else registered in tom.
        tom.disposeClcObjects(sequenceLists);
    }
}
