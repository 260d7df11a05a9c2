/*
 * Collects sequences into one sequence list, creating the list lazily and buffering additions in a
 * SequenceChunkBuffer whose chunk size is fixed by the first sequence added. The list starts as a
 * nucleotide list. The first protein sequence switches the builder to protein mode, rebuilding
 * everything already stored as protein sequences in a new protein list. Callers call addSequence
 * any number of times, then finish, which returns the list and resets the builder for reuse;
 * cleanup abandons the work instead. setReadGroup must be called before the list is first created.
 */
package com.zalvevio.datatypes.bioinformatics.sequencelist;

import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.lazyreference.EstimateSize;

import java.util.Iterator;
import java.util.List;

public final class DefaultSequenceListBuilder implements SequenceListBuilder, Source<SequenceList> {

    /**
     * Compared by identity in addSequence, so only sequences whose alphabet is this exact instance
     * switch the builder to protein.
     */
    private static final Alphabet proteinAlphabet = AlphabetTools.getProteinAlphabet();
    private SequenceList list;
    private SequenceChunkBuffer chunk;
    /**
     * Set true only by convertListToProtein and cleared by reset. While it is true, get creates a
     * ProteinSequenceListImpl and addSequence attempts no further conversion.
     */
    private boolean finished;
    private ReadGroup readGroup;

    @Override
    public void addSequence(BasicSequence seq) {
        if (seq instanceof Sequence) {
            checkNotContained((Sequence) seq);
        }
        // The chunk size is computed once, from the first sequence, and kept until reset. For a
        // plain BasicSequence of length 1000 it is 3145728 / 1000 = 3145. For length 10 the length
        // is raised to 50, giving 62914. The floor of 10 matters only for very large sequences.
        if (chunk == null) {
            // chunk size aims at roughly 3 MB of sequence data per chunk
            int max;
            if (seq instanceof Sequence) {
                max = Math.max(10, (int) (3 * 1024 * 1024 / EstimateSize.of(seq)));
            } else {
                max = Math.max(10, (int) (3 * 1024 * 1024 / Math.max(50, seq.getLength())));
            }
            chunk = new SequenceChunkBuffer(this, max);
        }
        // Conversion runs before the protein sequence is handed to the buffer, so that sequence is
        // never itself converted.
        if (!finished && seq.getAlphabet() == proteinAlphabet) {
            convertListToProtein();
        }
        chunk.add(seq);
    }

    /**
     * Rejects a Sequence that already belongs to a container other than this builder's current
     * list; one whose container is that list, or that has no container, is accepted.
     */
    private void checkNotContained(Sequence seq) {
        ClcObject parent = seq.getContainerObject();
        if (parent != null && parent != list) {
            throw new IllegalArgumentException("Cannot add contained Sequence to builder");
        }
    }

    @Override
    public SequenceList get() {
        if (list == null) {
            AbstractSequenceList result;
            if (finished) {
                result = new ProteinSequenceListImpl(getChunkSize(), readGroup);
            } else {
                result = new NucleotideSequenceListImpl(getChunkSize(), readGroup);
            }
            list = result;
            list.startNoUndoBlock();
        }
        return list;
    }

    @Override
    public int getSequenceCount() {
        if (chunk == null) {
            return 0;
        }
        return chunk.size();
    }

    private int getChunkSize() {
        if (chunk == null) {
            return 10;
        } else {
            return chunk.chunkSize;
        }
    }

    public void flush() {
        get();
        if (chunk != null) {
            chunk.flush();
        }
    }

    @Override
    public void setReadGroup(ReadGroup readGroup) {
        // The list is created with the read group at that moment, so later changes are refused.
        if (list != null) {
            throw new IllegalStateException("The read group can not be set, since the list has been accessed");
        }
        this.readGroup = readGroup;
    }

    @Override
    public SequenceList finish() {
        flush();
        list.endNoUndoBlock();
        SequenceList result = list;
        reset();
        return result;
    }

    @Override
    public void cleanup() {
        // Abandons the current list and the buffered sequences, then resets so the builder can be
        // reused.
        if (list != null) {
            list.increaseUsage();
            list.decreaseUsage();
        }
        if (chunk != null) {
            chunk.cleanup();
        }

        reset();
    }

    private void reset() {
        finished = false;
        chunk = null;
        list = null;
    }

    private void convertListToProtein() {
        // With nothing buffered there is nothing to copy; only finished flips, so the list that
        // get creates later is a protein list.
        if (chunk.size() > 0) {
            flush();
            // The nucleotide list's no-undo block is closed and its usage raised for the duration
            // of the copy, then lowered before list is replaced by proteinList.
            list.endNoUndoBlock();
            list.increaseUsage();
            AbstractSequenceList proteinList = new ProteinSequenceListImpl(100, readGroup);
            proteinList.startNoUndoBlock();
            SequenceBuilder builder = FactoryManager.getInstance().getSequenceFactory().createBuilder();
            builder.setAlphabet(AlphabetTools.getProteinAlphabet());
            // Symbols are copied through a 1 MiB buffer: a sequence of 2,500,000 symbols is read
            // as 1048576, 1048576 and 402848 symbols, each piece converted in place to the protein
            // alphabet and appended to the builder.
            int size = 1024 * 1024;
            byte[] data = new byte[size];
            for (Sequence seq : (List<Sequence>) (List) list.asListOfSequences()) {
                BulkByteIterator it = seq.getSymbolIterator();
                int length = seq.getLength();
                int index = 0;
                while (index < length) {
                    int count = Math.min(data.length, length - index);
                    it.fill(data, 0, count);
                    AlphabetTools.convert(seq.getAlphabet(), proteinAlphabet, data, 0, count);
                    builder.addSequenceData(data, 0, count);
                    index += count;
                }
                // Name, description, features and annotations are copied so each protein sequence
                // keeps the metadata of its original.
                builder.setDescription(seq.getDescription());
                builder.setName(seq.getName());
                Iterator<Feature> featureIterator = seq.getFeatureIterator();
                while (featureIterator.hasNext()) {
                    builder.addFeature(featureIterator.next());
                }
                Iterator<Object> keys = seq.getAnnotationKeyIterator();
                while (keys.hasNext()) {
                    Object key = keys.next();
                    builder.addAnnotation(key, seq.getAnnotation(key));
                }

                Sequence sequence = builder.finish();
                proteinList.addSequence(sequence);

                seq.increaseUsage();
                seq.decreaseUsage();
            }

            list.decreaseUsage();
            list = proteinList;
        }
        finished = true;
    }
}
