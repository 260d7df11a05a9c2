package com.zalvevio.datatypes.bioinformatics.sequencelist;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.Platform;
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Default implementation of the {@link SequenceListBuilder} interface.
 * @see SequenceListBuilder
 */
public final class SequenceListBuilderImpl implements SequenceListBuilder {
    /** The default value for threaded operation */
    public static final boolean DEFAULT_THREADED = false;
    /**
     * Preferred block size for this list.
     */
    static final long PREFERRED_BLOCK_SIZE_IN_BYTES = 3 * 1024 * 1024;

    /**
     * Buffer size used for allocating byte arrays for manipulating data.
     */
    private static final int SYMBOL_BUFFER_SIZE = 1024 *  1024;

    /**
     * Number of elements to build up before estimating size of elements.
     */
    static final int ELEMENT_COUNT_FOR_SIZE_ESTIMATE = 50;

    /**
     * Compared by identity in addSequence, so only this exact alphabet instance switches the
     * builder to protein.
     */
    private final static Alphabet PROTEIN = AlphabetTools.getProteinAlphabet();
    private final List<BasicSequence> initialSequences;
    private long initialSequencesEstimatedSize;
    private ExecutorService listExecutorService;
    /** Set if the converter should output protein sequences. */
    private boolean isProtein;

    private AbstractSequenceList list;
    private SequenceListBuffer buffer;

    private ReadGroup readGroup;
    private ThreadPoolExecutor bufferExecutorService;

    /**
     * Creates a builder for building single sequences in memory.
     */
    public SequenceListBuilderImpl() {
        this(DEFAULT_THREADED);
    }

    /**
     * Creates a builder for building single sequences in memory.
     * @param threaded if this is true, two background threads will be used for populating the list
     */
    public SequenceListBuilderImpl(boolean threaded) {
        // One thread appends blocks to the list and the other runs buffer flushes; both are daemon
        // threads at the process priority.
        if(threaded) {
            listExecutorService = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "SequenceListBuilder-list");
                t.setPriority(ClcProcess.getThreadPriority());
                t.setDaemon(true);
                return t;
            });

            // Create a blocking queue to handle back pressure.
            LinkedBlockingQueue<Runnable> boundedBufferQueue = new LinkedBlockingQueue<>(Platform.getMaxProcessorCount() * 2);
            // The thread factory uses the process thread priority
            bufferExecutorService = new ThreadPoolExecutor(1, 1,
                    0L, TimeUnit.MILLISECONDS,
                    boundedBufferQueue,
                    r -> {
                        Thread t = new Thread(r, "SequenceListBuilder-buffer");
                        t.setPriority(ClcProcess.getThreadPriority());
                        t.setDaemon(true);
                        return t;
                    },
                    (r, pool) -> {
                        try {
                            boundedBufferQueue.offer(r, 10, TimeUnit.DAYS);
                        } catch (InterruptedException e) {
                            throw new RejectedExecutionException("Timeout");
                        }
                    });
        }

        initialSequences = new ArrayList<>();
    }

    //region Interface SequenceListBuilder

    @Override
    public void addSequence(BasicSequence sequence)
    {
        if(sequence instanceof Sequence) {
            checkPreviousContainment((Sequence) sequence);
        }
        // The first protein sequence turns the whole builder into a protein builder, converting
        // everything added before it.
        if (!isProtein && sequence.getAlphabet() == PROTEIN) {
            changeToProtein();
        }
        // Until a buffer exists, sequences are held here to estimate the block size.
        if (buffer == null) {
            initialSequences.add(sequence);
            initialSequencesEstimatedSize += estimateSequenceSize(sequence);
            // Example: 50 sequences estimated at 1,000,000 bytes in total give 50 × 3,145,728 /
            // 1,000,000 = 157 per block. Very large sequences that compute to below 10 are raised
            // to 10.
            if(initialSequences.size() >= ELEMENT_COUNT_FOR_SIZE_ESTIMATE) {
                int blockSize = Math.max(10, getBlockSizeInitialSequences());
                flushInitialSequences(blockSize);
            }
        } else {
            buffer.addSequence(sequence);
        }
    }

    /**
     * Flushes sequences collected so far to a buffer.
     * @param blockSize the block size for the buffer
     */
    private void flushInitialSequences(int blockSize) {
        // The buffer fetches the list through getList, so the list is created only on the first
        // flush, once the alphabet of the earlier sequences is known.
        buffer = new SequenceListBuffer(this::getList, blockSize);
        buffer.setExecutorService(bufferExecutorService);
        // Replaying through the buffer counts these sequences and flushes a block whenever
        // blockSize is reached.
        initialSequences.forEach(buffer::addSequence);
        initialSequences.clear();
    }

    private void checkPreviousContainment(Sequence sequence) {
        ClcObject container = sequence.getContainerObject();
        // A sequence already contained in this builder's list may be added again; any other
        // container is rejected. Before the list exists, every container is rejected.
        if(container != null && container != list) {
            throw new IllegalArgumentException("Cannot add contained Sequence to builder");
        }
    }

    /**
     * The list type follows isProtein at the moment of creation, and the read group is fixed from
     * then on; setReadGroup refuses afterwards.
     */
    SequenceList getList() {
        if (list == null) {
            list = isProtein ?
                    new ProteinSequenceListImpl(getBlockSize(), readGroup) :
                    new NucleotideSequenceListImpl(getBlockSize(), readGroup);
            list.setExecutorService(listExecutorService);
            // The no-undo block stays open until finish or a switch to protein ends it.
            list.startNoUndoBlock();
        }
        return list;
    }

    @Override
    public int getSequenceCount() {
        return buffer == null ? initialSequences.size() : buffer.getSequenceCount();
    }

    /**
     * Gets the preferred block size for the buffer and list
     *
     * @return the preferred block size
     */
    private int getBlockSize() {
        // If no buffer is present, a block size is computed based on the size of the initial sequences already present.
        // Works for an empty list of initial sequences too by means of a tiny block size
        return buffer == null ? Math.max(10, getBlockSizeInitialSequences()) : buffer.blockSize;
    }

    /**
     * The block size relative to the initial sequences only.
     *
     * @return the block size relative to the initial sequences only.
     */
    private int getBlockSizeInitialSequences() {
        // Zero when nothing has been collected, which callers raise to 10. The product is computed
        // as a long.
        return (int) (initialSequences.isEmpty() ? 0 : ((initialSequences.size() * PREFERRED_BLOCK_SIZE_IN_BYTES) / initialSequencesEstimatedSize));
    }

    @Override
    public void flush() {
        // Make sure list has been created
        getList();
        // The initial sequences go to a buffer sized from them, so flush always leaves a list
        // behind, even an empty one.
        if(buffer == null) {
            flushInitialSequences(getBlockSize());
        }
        buffer.flush();
    }

    @Override
    public void setReadGroup(ReadGroup readGroup) {
        if(list != null) {
            throw new IllegalStateException("The read group can not be set, since the list has been accessed");
        }
        this.readGroup = readGroup;
    }

    @Override
    public SequenceList finish() {
        flush();
        list.endNoUndoBlock();
        AbstractSequenceList result = list;
        reset();
        // Blocks until every queued flush and append has run, so the returned list is complete;
        // only then is its executor detached.
        shutdownExecutors();
        result.setExecutorService(null);

        return result;
    }

    private void shutdownExecutors() {
        shutdownExecutor(bufferExecutorService);
        bufferExecutorService = null;
        shutdownExecutor(listExecutorService);
        listExecutorService = null;
    }

    /**
     * Keeps waiting across interrupts until every submitted task has run.
     */
    private static void shutdownExecutor(ExecutorService executor) {
        if(executor != null) {
            executor.shutdown();
            boolean terminated = false;
            do {
                try {
                    terminated = executor.awaitTermination(10, TimeUnit.DAYS);
                } catch (InterruptedException ignore) {
                }
            } while(!terminated);
        }
    }

    @Override
    public void cleanup() {
        // Executors are stopped first so no background append runs while the list and buffered
        // sequences are released.
        shutdownExecutors();

        if(list != null) {
            list.increaseUsage();
            list.decreaseUsage();
        }
        if(buffer != null) {
            buffer.cleanup();
        }
        for (BasicSequence sequence : initialSequences) {
            if(sequence instanceof Sequence) {
                evict((Sequence)sequence);
            }
        }
        initialSequences.clear();
        reset();
    }

    private void reset() {
        // initialSequences is not cleared here; after finish it is already empty, because flush
        // moved its contents to the buffer.
        isProtein = false;
        buffer = null;
        list = null;
    }
    //endregion

    /**
     * Converts the underlying sequence list to a protein list, since a protein sequence was added.
     */
    private void changeToProtein()
    {
        // Before a buffer exists, only the in-memory initial sequences need converting.
        if(buffer == null) {
            List<BasicSequence> newList = new ArrayList<>();
            convertListToProtein(initialSequences, newList::add);
            initialSequences.clear();
            initialSequences.addAll(newList);
        } else {
            // Flush and end block, so conversion will be isolated
            flush();
            list.endNoUndoBlock();
            // Waits for pending background appends so the old list is complete before it is read.
            // From here on the builder runs without executors.
            shutdownExecutors();

            // Set executor service to null, so further flushes run on the calling thread
            buffer.setExecutorService(null);
            // Increase usage of the source, so it won't get evicted during the conversion
            list.increaseUsage();
            // Create the new protein list
            AbstractSequenceList newList = new ProteinSequenceListImpl(100, readGroup);
            // The protein list uses a fixed block size of 100, while the buffer keeps its earlier
            // blockSize.
            newList.startNoUndoBlock();
            // Tell the converter to append to the new list
            convertListToProtein(list.asIoListofBasicSequences(), newList::add);
            // Decrease usage, allowing it to be evicted, since it is no longer used
            list.decreaseUsage();
            // Set the current list to the new list.
            list = newList;
        }
        // Set last; later flushes reach the new protein list through getList, which now returns
        // it.
        isProtein = true;
    }

    /**
     * Converts sequences in nucleotide space to protein space and feeds them to the consumer {@code convertedSequenceConsumer}.
     *
     * @param sequences the list of source sequences
     * @param convertedSequenceConsumer collects converted sequences
     */
    private static void convertListToProtein(List<BasicSequence> sequences, Consumer<BasicSequence> convertedSequenceConsumer) {
        SequenceBuilder sequenceBuilder = FactoryManager.getInstance().getSequenceFactory().createBuilder();
        sequenceBuilder.setAlphabet(AlphabetTools.getProteinAlphabet());
        byte[] buffer = new byte[SYMBOL_BUFFER_SIZE];
        for(BasicSequence nuc : sequences) {
            // Convert to protein
            BulkByteIterator bbi = nuc.getSymbolIterator();
            int toBeDone = nuc.getLength();
            int done = 0;
            while(done < toBeDone) {
                // Works in chunks of at most 1,048,576 symbols. A 2,500,000-symbol sequence takes
                // chunks of 1,048,576, 1,048,576 and 402,848.
                int doHere = Math.min(buffer.length, toBeDone - done);
                bbi.fill(buffer, 0, doHere);
                AlphabetTools.convert(nuc.getAlphabet(),PROTEIN, buffer, 0, doHere);
                sequenceBuilder.addSequenceData(buffer, 0, doHere);
                done += doHere;
            }
            // Copy name, features, annotation
            sequenceBuilder.setName(nuc.getName());
            Iterator<Feature> iterator = nuc.getFeatureIterator();
            while (iterator.hasNext()) {
                sequenceBuilder.addFeature(iterator.next());
            }
            if(nuc instanceof Sequence){
                Sequence seq = (Sequence)nuc;
                sequenceBuilder.setDescription(seq.getDescription());
                Iterator<Object> iterator1 = seq.getAnnotationKeyIterator();
                while (iterator1.hasNext()) {
                    Object key = iterator1.next();
                    sequenceBuilder.addAnnotation(key, nuc.getAnnotation(key));
                }
                // The source sequence is evicted once its data, description and annotations have
                // been copied.
                evict(seq);
            } else {
                // For non-Sequence sources, annotations are copied from the map and no eviction
                // takes place.
                nuc.getAnnotations().forEach(sequenceBuilder::addAnnotation);
            }

            convertedSequenceConsumer.accept(sequenceBuilder.finish());
        }
    }

    static int estimateSequenceSize(BasicSequence sequence) {
        // Non-Sequences are estimated from their length with a floor of 50: 20 symbols count as 50
        // and 300 count as 300.
        return sequence instanceof Sequence ? EstimateSize.of((Sequence) sequence) : Math.max(ELEMENT_COUNT_FOR_SIZE_ESTIMATE, sequence.getLength());
    }

    /**
     * Usage goes up and straight back down, leaving the count unchanged.
     */
    private static void evict(Sequence sequence) {
        sequence.increaseUsage();
        sequence.decreaseUsage();
    }
}
