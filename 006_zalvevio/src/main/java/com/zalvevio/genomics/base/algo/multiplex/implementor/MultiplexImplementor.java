/*
 * Demultiplexes sequence lists by tag in parallel while passing results to the consumer in input
 * order. compute handles each read object in turn with its own thread pool. Worker tasks claim
 * chunk numbers from a shared AtomicInteger, tag each chunk's sequences with MultiPlexingTools and
 * put (chunk number, results) on a bounded deque. One accumulator task reorders those pairs in a
 * priority queue before handing them to the consumer. The calling thread waits for every worker,
 * posts chunk number -1 to stop the accumulator, waits for it, and always shuts the pool down.
 */
package com.zalvevio.genomics.base.algo.multiplex.implementor;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.clc.util.multiplexing.DemultiplexedSequence;
import com.zalvevio.api.clc.util.multiplexing.MultiPlexingTagConfig;
import com.zalvevio.api.clc.util.multiplexing.MultiPlexingTools;
import com.zalvevio.api.clc.util.multiplexing.MultiplexingTagValuesConfig;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.genomics.base.multiplex.MultiplexComputerException;
import com.zalvevio.api.genomics.base.multiplex.MultiplexComputerUserException;
import com.zalvevio.api.genomics.base.multiplex.MultiplexContext;
import com.zalvevio.api.genomics.base.multiplex.MultiplexParameters;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MultiplexImplementor {

    private static final SequenceType SEQUENCE_TYPE = SequenceType.REGULAR;

    public static void compute(
            MultiplexImplementorInput input,
            MultiplexContext ctx) throws MultiplexComputerException, InterruptedException {

        // Initialize information from input
        Iterable<? extends NucleotideSequenceSource> readObjects = input.getReadObjects();
        // True only if every read object is a valid paired list; one unpaired object makes all of
        // them be tagged as single reads.
        boolean isPaired = isPaired(readObjects);
        long totalSequenceCount = totalSequenceCount(readObjects);
        // Zero sequences in total, including an empty readObjects, stops here before any pool is
        // created.
        if (totalSequenceCount == 0) {
            throw new MultiplexComputerUserException("No sequence selected");
        }
        MultiplexParameters params = input.getParams();
        MultiPlexingTagConfig tagConfig = params.getTagConfig();
        MultiPlexingTagConfig mateTagConfig = params.getMateTagConfig();
        MultiplexingTagValuesConfig tagValuesConfig = params.getTagValuesConfig();
        DemultiplexedSequencesConsumer consumer = input.getConsumer();
        MultiPlexingTools.MultiPlexByTagNamingProtocol naming = input.getNaming();
        boolean bothStrands = params.isSearchBothStrands();
        boolean mismatchTolerant = params.isMismatchTolerant();
        Integer threadCountByParams = params.getThreadCount();
        // A null thread count means 1.
        int threadCount = (threadCountByParams == null ? 1 : threadCountByParams);

        // One thread is kept for the accumulator task, so the pool needs at least 2. A thread
        // count of 1 gives a pool of 2 with one worker; a count of 4 gives a pool of 4 with three
        // workers.
        int threadPoolSize = Math.max(2, threadCount);

        Activity activity = ctx.getActivity();
        String activityString = "Processing " + StringTools.getCountString(totalSequenceCount, "sequence", NumberFormat.getInstance());
        activity.setCurrentActivity(activityString);

        // Read objects are handled one after another, each with a new pool. An object that is not
        // a NucleotideSequenceList still gets a pool, which is shut down without running anything.
        for (NucleotideSequenceSource readObject : readObjects) {
            ExecutorService threadPool = Executors.newFixedThreadPool(threadPoolSize);
            ExecutorCompletionService<Void> ecs = new ExecutorCompletionService<>(threadPool);
            try {
                int sequenceCount = (int)SequenceTools.getSequenceCount(SEQUENCE_TYPE, readObject);
                // Each object's share of progress is its fraction of all sequences: 250 of 1000
                // gives a child activity worth 0.25.
                Activity child = activity.getChildActivity((double) sequenceCount / totalSequenceCount);
                if (readObject instanceof NucleotideSequenceList inputSequenceList) {

                    // Buffer between the workers and the consumer, capped at threadCount * 2 to bound memory use
                    LinkedBlockingDeque<Pair<Integer, List<DemultiplexedSequence>>> completedSequences = new LinkedBlockingDeque<>(threadCount * 2);
                    IoList<BasicSequence> sequences = inputSequenceList.asIoListofBasicSequences();
                    int chunkSize = getChunkSize(inputSequenceList);
                    // Next chunk number to hand out. It is shared by all workers, so each chunk is
                    // claimed by exactly one of them.
                    AtomicInteger nextBlock = new AtomicInteger(0);

                    int numberOfWorkerTasks = threadPoolSize - 1;
                    for (int i = 0; i < numberOfWorkerTasks; i++) {
                        ecs.submit(() -> {
                            do {
                                int threadBlockStart = nextBlock.getAndIncrement();
                                // Computed as a long so that chunk number times chunk size cannot
                                // overflow int before the bound check. With chunkSize 1000 and
                                // 2500 sequences, chunks 0, 1 and 2 start at 0, 1000 and 2000; the
                                // worker that claims chunk 3 (offset 3000) returns.
                                long longBlockOffset = 1L * threadBlockStart * chunkSize;
                                if (longBlockOffset >= sequenceCount) {
                                    return null;
                                }
                                int blockOffset = (int)longBlockOffset;
                                MovableObjectIterator<BasicSequence> chunkIterator = sequences.movableIterator(blockOffset);
                                // Only the last chunk can be short: 2500 - 2000 leaves 500.
                                int jobSize = (int)Math.min(sequenceCount - blockOffset, chunkSize);
                                List<BasicSequence> chunk = new ArrayList<>();
                                for (int seqCount = 0; seqCount < jobSize; seqCount++) {
                                    chunk.add(chunkIterator.next());
                                }
                                List<DemultiplexedSequence> completedChunk;
                                if (isPaired) {
                                    // The per-chunk activity is NullActivity because the
                                    // accumulator reports progress, not the workers.
                                    completedChunk = MultiPlexingTools.multiplexByTagPaired(
                                            chunk,
                                            jobSize,
                                            tagConfig,
                                            mateTagConfig,
                                            tagValuesConfig,
                                            naming,
                                            bothStrands,
                                            mismatchTolerant,
                                            NullActivity.INSTANCE);
                                } else {
                                    completedChunk = MultiPlexingTools.multiplexByTag(
                                            chunk,
                                            jobSize,
                                            tagConfig,
                                            tagValuesConfig,
                                            naming,
                                            bothStrands,
                                            mismatchTolerant,
                                            NullActivity.INSTANCE);
                                }
                                // Waits while the deque is full, which holds workers back when the
                                // accumulator falls behind.
                                completedSequences.offer(Pair.of(threadBlockStart, completedChunk), 10, TimeUnit.DAYS);
                            } while (!threadPool.isShutdown());
                            return null;
                        });
                    }

                    // Accumulator: the only task that calls the consumer, so results arrive from
                    // one thread and in chunk order.
                    ecs.submit(() -> {
                        int processed = 0;
                        int nextExpectedBlock = 0;
                        PriorityQueue<Pair<Integer, List<DemultiplexedSequence>>> completedBlocks = new PriorityQueue<>(Comparator.comparingInt(Pair::left));
                        // processed counts the sizes of the delivered result lists, and the loop
                        // ends once it reaches this object's sequence count.
                        while (processed < sequenceCount) {
                            Pair<Integer, List<DemultiplexedSequence>> completedBlock = completedSequences.poll(10, TimeUnit.DAYS);
                            int blockNo = completedBlock.left();
                            if (blockNo < 0) {
                                // asking for comp thread to stop
                                break;
                            }
                            completedBlocks.add(completedBlock);

                            // Slurp all the blocks in order
                            while (!completedBlocks.isEmpty() &&  completedBlocks.peek().left() == nextExpectedBlock) {
                                List<DemultiplexedSequence> block = completedBlocks.poll().right();
                                consumer.demultiplexedSequences(block);
                                processed += block.size();
                                nextExpectedBlock++; // Increment the count of processed blocks
                                
                                // checkStop lets the activity abort between chunks; progress is
                                // measured against this object's sequence count.
                                child.checkStop();
                                child.setProgress(processed, sequenceCount);
                            }
                        }
                        return null;
                    });

                    // Ensures that all worker tasks are done
                    for (int i = 0; i < numberOfWorkerTasks; i++) {
                        // Each take() waits for one finished task, and get() rethrows that task's
                        // failure as an ExecutionException, which is handled below.
                        ecs.take().get();
                    }

                    // Stop the accumulator thread
                    completedSequences.offer(Pair.of(-1, Collections.emptyList()), 10, TimeUnit.DAYS);
                    // And let's look at the status of the accumulator thread, just in case it also encountered an exception
                    ecs.take().get();
                }
            } catch (ExecutionException e) {
                // Unwraps task failures: an interrupted task's InterruptedException is rethrown as
                // is, and anything else becomes a MultiplexComputerException.
                Throwable cause = e.getCause();
                if (cause instanceof InterruptedException) {
                    throw (InterruptedException)cause;
                }
                throw new MultiplexComputerException(cause);
            } finally {
                // Runs on success and on failure alike; shutdownNow also interrupts any task still
                // blocked on the deque.
                threadPool.shutdownNow();
            }
        }
        // Reached only after every read object has been processed.
        activity.setProgress(1);
    }

    /**
     * Summed as a long across all read objects; compute later casts each object's own count to
     * int.
     */
    private static long totalSequenceCount(Iterable<? extends NucleotideSequenceSource> readObjects) {
        long totalSequenceCount = 0;
        for (NucleotideSequenceSource readObject : readObjects) {
            totalSequenceCount += SequenceTools.getSequenceCount(SEQUENCE_TYPE, readObject);
        }
        return totalSequenceCount;
    }

    private static boolean isPaired(Iterable<? extends NucleotideSequenceSource> readObjects) {
        boolean isPaired = true;
        for (NucleotideSequenceSource readObject : readObjects) {
            if (!PairedSequenceListTools.isValidPairedSequenceList(readObject)) {
                isPaired = false;
            }
        }
        return isPaired;
    }

    /**
     * Chunk size for threaded processing of multiplexing.
     * @param seqList Sequences to chunk up.
     * @return A chunk size.
     */
    static int getChunkSize(NucleotideSequenceList seqList) {
        // Example: a block size of 999 gives chunks of 1000, while 1000 stays 1000.
        int blockSize = seqList.getBlockSize();
        // Use an even chunk size
        int chunkSize = ((blockSize % 2) == 0 ? blockSize : (blockSize + 1));
        return chunkSize;
    }

}
