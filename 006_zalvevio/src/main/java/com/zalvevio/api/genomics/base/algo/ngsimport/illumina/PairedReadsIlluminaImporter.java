/*
 * Imports pairs of Illumina FASTQ files into nucleotide sequence lists and posts them to an output
 * handler and an output channel. getGroupedFilePairs first checks each file pair's names and
 * groups the pairs by a sample key. doImport then reads each group pair by pair into one
 * read-group builder. When one pair fails, the whole group is dropped and the import moves on to
 * the next group. Finished lists are named, given history and object info, and posted under group
 * names, and a summary of good, bad and skipped file pairs is reported at the end.
 */
package com.zalvevio.api.genomics.base.algo.ngsimport.illumina;

import com.zalvevio.api.base.algo.importers.ImportersUtils;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputInfo;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.SingleLong;
import com.zalvevio.api.base.math.misc.SingleReference;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.IlluminaNgsImportParams;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilderByReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.NgsGroupNameProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.NgsImportHelper;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.genomics.base.algo.ngsimport.ThreadedLookAheadFileReader;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Owns no mutable state beyond the algorithm and the group-name provider, so each doImport call
 * works on its own locals.
 */
public class PairedReadsIlluminaImporter {

    private final IlluminaNgsImportAlgo algo;
    private final NgsGroupNameProvider groupNameProvider;

    public PairedReadsIlluminaImporter(IlluminaNgsImportAlgo algo, NgsGroupNameProvider groupNameProvider) {
        this.algo = algo;
        this.groupNameProvider = groupNameProvider;
    }

    public void doImport(List<Pair<File, File>> pairs, final OutputHandler handler, IlluminaNgsImportParams parms) throws AlgoException, InterruptedException {
        final Activity progressMeasurerSingle = algo.getActivity();
        final boolean isDiscardNames = parms.discardSequenceNames.get();
        final boolean isDiscardQuals = parms.discardQualityScores.get();
        final boolean isFilterReads = parms.useQSeqFilter.get();
        final IlluminaNgsImportParams.QualityScoreType selectedQualScore = parms.qualityScore.get();
        // Trimming happens only when the chosen quality score type supports it and the trim
        // parameter is also set.
        final boolean trim = selectedQualScore.willTrim() && parms.illuminaTrim.get();
        final PairedSequenceListTools.ReadOrientation readOrientation = parms.readOrientation.get();
        final int minDistance = parms.minDistance.get();
        final int maxDistance = parms.maxDistance.get();
        final boolean demultiplexMiSeq = parms.miSeqDemultiplexing.get();
        // The 0.8 share of progress is split evenly per input pair; with 4 pairs each pair gets
        // 0.2, so a group of 2 pairs gets a child activity of 0.4. An empty list yields an
        // infinite value, but then there are no groups and it is never used.
        final double frac = 0.8 / pairs.size();

        final OutputChannel<NucleotideSequenceList> channel = algo.getOutputChannel(IlluminaNgsImportAlgo.OUTPUT_CHANNEL);
        channel.startPosting();

        int goodFilePairs = 0, badFiles = 0, skippedFiles = 0;

        // Pairs rejected here are only posted as messages through the adapter; they never reach a
        // group and are not counted in badFiles or skippedFiles.
        final MapOfLists<String, Pair<File, File>> groupedFilePairs = getGroupedFilePairs(pairs, parms, new OutputHandlerAsPairSkippedHandler(handler), File::getName);
        groups:
        for (final Map.Entry<String, List<Pair<File, File>>> entry : groupedFilePairs) {
            // Each group gets its own temporary object manager and builder, and the finally block
            // below disposes whatever is still registered, whether the group succeeds or is
            // abandoned.
            final TemporaryObjectManager tom = new TemporaryObjectManager();
            final SequenceListBuilderByReadGroup builder = algo.newSequenceListByReadGroupBuilder();
            tom.registerCleanupable(builder);

            try {
                final MapOfCounts<ReadGroup> filtered = MapOfCounts.createEmpty();
                // With MiSeq demultiplexing, read groups are derived per read name; otherwise a
                // constant factory is used for the whole group.
                final IlluminaNgsImportAlgo.IlluminaReadGroupFactory readGroupFactory = demultiplexMiSeq
                        ? new IlluminaNgsImportAlgo.DemultiplexReadGroupFactory(algo, readOrientation, minDistance, maxDistance)
                        : new IlluminaNgsImportAlgo.ConstantReadGroupFactory(algo, readOrientation, minDistance, maxDistance);

                final List<Pair<File, File>> groupedPairs = entry.getValue();
                final Activity sampleProgMe = progressMeasurerSingle.getChildActivity(frac * groupedPairs.size());
                final double sampleFrac = 1.0 / groupedPairs.size();
                final String objectName = getGroupNameFromKey(entry.getKey());
                // Messages are collected rather than posted at once, so they are posted only if
                // every pair in the group imports without error.
                final List<String> importedMessages = new ArrayList<>(groupedPairs.size());
                for (int index = 0; index < groupedPairs.size(); index++) {
                    final File f1 = groupedPairs.get(index).left();
                    final File f2 = groupedPairs.get(index).right();

                    // UMIs are added only when the first read header of both files carries one.
                    final boolean addUMIs = FastQImport.firstReadHeaderInAllFilesContainsUMI(CreateList.of(f1, f2));
                    final FastQImportSettings settings = FastQImportSettings.begin()
                            .discardNames(isDiscardNames)
                            .discardQuals(isDiscardQuals)
                            .filter(isFilterReads)
                            .qualScoreType(selectedQualScore)
                            .trim(trim)
                            .addUMIs(addUMIs)
                            .finish();

                    progressMeasurerSingle.setCurrentActivity("Importing " + f1.getName() + " / " + f2.getName() + "...");
                    final Activity curProgMe = sampleProgMe.getChildActivity(sampleFrac);
                    long sequenceCount = 0;

                    // Try-with-resources closes both readers even when parsing throws, which is
                    // needed because a failure jumps straight to the next group.
                    try (
                            final ThreadedLookAheadFileReader reader1 = ThreadedLookAheadFileReader.getInstance(f1);
                            final ThreadedLookAheadFileReader reader2 = ThreadedLookAheadFileReader.getInstance(f2)
                    ) {
                        final boolean progressBasedOnCompressedFile1 = FileUtil.useCompressedFileForProgress(f1);
                        final boolean progressBasedOnCompressedFile2 = FileUtil.useCompressedFileForProgress(f2);
                        // Each file's size is taken in the same unit that its progress position
                        // uses below: compressed length when progress follows the compressed
                        // stream, uncompressed length otherwise.
                        final long sizeFiles = (progressBasedOnCompressedFile1 ? f1.length() : FileUtil.getUncompressedLength(f1)) +
                                (progressBasedOnCompressedFile2 ? f2.length() : FileUtil.getUncompressedLength(f2));
                        final SingleLong bc1 = new SingleLong(0), bc2 = new SingleLong(0);
                        // Reading stops as soon as either file runs out; any leftover lines in the
                        // other file are detected after the loop.
                        while (reader1.getLookAheadLine() != null && reader2.getLookAheadLine() != null) {
                            final SingleReference<String> readName1 = SingleReference.withNull();
                            final SingleReference<String> readName2 = SingleReference.withNull();
                            final BasicSequence bs1 = FastQImport.getSingleSequence(reader1, f1.getName(), bc1, readName1, settings);
                            final BasicSequence bs2 = FastQImport.getSingleSequence(reader2, f2.getName(), bc2, readName2, settings);

                            ++sequenceCount;
                            // Both read groups are created before the null check, so a read that
                            // was filtered out can still be counted under its group.
                            final ReadGroup readGroup1 = readGroupFactory.createReadGroup(objectName, readName1.r);
                            final ReadGroup readGroup2 = readGroupFactory.createReadGroup(objectName, readName2.r);
                            // If one mate was filtered out, the surviving mate is added as a
                            // single read and the missing one counts toward its group's filtered
                            // total; if both are missing, both are counted.
                            if (bs1 == null || bs2 == null) {
                                if (bs1 != null) {
                                    builder.addSingle(readGroup1, bs1);
                                } else {
                                    filtered.add(readGroup1, 1);
                                }
                                if (bs2 != null) {
                                    builder.addSingle(readGroup2, bs2);
                                } else {
                                    filtered.add(readGroup2, 1);
                                }
                            } else {
                                // Read groups are compared by reference. A mismatch raises a
                                // ParseException, which the catch below handles as a failed file
                                // pair. With assertions enabled and demultiplexing off, an
                                // AssertionError is thrown instead.
                                if (readGroup1 != readGroup2) {
                                    assert demultiplexMiSeq;
                                    final String message = String.format(
                                        "MiSeq de-multiplexing: The Index Sequence of the paired reads did not match. " +
                                            "Make sure the data is valid multiplexed MiSeq data. " +
                                            "The non-matching reads were named '%s' and '%s'.", readName1.r, readName2.r);
                                    throw new ParseException(message, 0);
                                }
                                builder.addPair(readGroup1, bs1, bs2);
                            }

                            // Update progress every 1024 read pairs
                            if ((sequenceCount & 0x3ff) == 0) {
                                // Progress position comes from the reader when it follows the
                                // compressed file, and otherwise from the byte counter passed to
                                // getSingleSequence, so it matches the unit used for sizeFiles.
                                long totalBc = progressBasedOnCompressedFile1 ? reader1.getPosition() : bc1.n;
                                totalBc += progressBasedOnCompressedFile2 ? reader2.getPosition() : bc2.n;
                                curProgMe.setProgress(totalBc, sizeFiles);
                                curProgMe.checkStop();
                            }
                        }

                        curProgMe.setProgress(1.0);
                        // Lines left in either reader mean the two files hold different read
                        // counts, which is reported as a parse failure for this pair.
                        if (reader1.getLookAheadLine() != null || reader2.getLookAheadLine() != null) {
                            final String msg = "The data seems to be corrupt or originates from different sources since the input files contain different" +
                                    " numbers of reads!" + Platform.getLineSeparator() + Platform.getLineSeparator() +
                                    "The previous sequences have been properly saved but it is highly likely the import data is incomplete or defect." +
                                    " Please double-check the sources.";
                            throw new ParseException(msg, 0);
                        }

                    } catch (IOException | ParseException e) {
                        // After a failure the whole group is abandoned. For a group of 3 pairs, a
                        // failure adds 2 to badFiles and 3*2-2 = 4 to skippedFiles. Files of pairs
                        // already read earlier in the group are among those counted as skipped.
                        algo.handleIOAndParseExceptions(e, f1.getName() + " and " + f2.getName(), handler, sampleProgMe);
                        badFiles += 2;
                        skippedFiles += groupedPairs.size() * 2 - 2;
                        if (groupedPairs.size() > 1) {
                            // The lambda needs an effectively final copy of the loop index.
                            final int indexF = index;
                            // Lists every file of the group except the failing pair, left then
                            // right for each pair, separated by commas.
                            handler.postStatus("Skipping " + IntStream.range(0, groupedPairs.size())
                                    .filter(i -> i != indexF)
                                    .mapToObj(i -> Stream.of(groupedPairs.get(i).left().getName(), groupedPairs.get(i).right().getName()))
                                    .flatMap(o -> o)
                                    .collect(Collectors.joining(", ")), algo);
                        }
                        // Jumping to the next group skips posting this group's messages and lists;
                        // the finally block still disposes the builder and anything it created.
                        continue groups;
                    }
                    ++goodFilePairs;
                    importedMessages.add(f1.getName() + " and " + f2.getName() + " imported " + sequenceCount + " sequences.");
                    // Gives the user a chance to cancel between pairs, in addition to the checks
                    // every 1024 reads.
                    progressMeasurerSingle.checkStop();
                }

                importedMessages.forEach(msg -> handler.postStatus(msg, algo));

                // Lists holding pairs get " (paired)" appended to the sample name, so paired and
                // single lists from one sample get distinct names.
                final Function<SequenceList, String> nameFunction = sequenceList -> {
                    final String sample = IlluminaImporterCommons.getSample(objectName, sequenceList);
                    if (PairedSequenceListTools.isPairedSequenceList(sequenceList)) {
                        return sample + " (paired)";
                    }
                    return sample;
                };
                final List<? extends SequenceList> sequenceLists = IlluminaNgsImportAlgo.finishSequenceLists(builder, tom, nameFunction);
                final MapOfLists<String, ClcObject> output = MapOfLists.createEmpty();
                // A group can produce several lists, for example paired and single lists per read
                // group, and each is finished separately.
                for (final SequenceList list : sequenceLists) {
                    // The history and object info changes below are made inside a no-undo block,
                    // closed once the object info is set.
                    list.startNoUndoBlock();
                    final String objectInfo;
                    if (PairedSequenceListTools.isPairedSequenceList(list)) {
                        PairedSequenceListTools.setPairedSequenceList(list, readOrientation, minDistance, maxDistance);
                        objectInfo = formatObjectInfo(minDistance, maxDistance);
                    } else {
                        objectInfo = "Illumina single-read";
                    }
                    // The history lists every file of the whole group, each as a pair with a null
                    // right side, regardless of which read group the list holds.
                    final List<Pair<File, File>> inputFiles = new ArrayList<>();
                    for (Pair<File, File> pair : groupedPairs) {
                        inputFiles.add(Pair.of(pair.left(), null));
                        inputFiles.add(Pair.of(pair.right(), null));
                    }
                    // The second argument is true exactly when the list is not paired.
                    final HistoryEntry historyEntry = algo.createHistoryPaired(inputFiles, !PairedSequenceListTools.isPairedSequenceList(list), false);
                    final ReadGroup readGroup = list.getReadGroup();
                    // Filtered counts were keyed by read group during reading, so each list
                    // reports only the reads dropped from its own group.
                    final int filteredCount = filtered.get(readGroup);
                    IlluminaImporterCommons.addFilteringToHistoryIfAny(historyEntry, filteredCount);
                    list.addHistory(historyEntry);
                    ClcObjectTools.addObjectInfo(objectInfo, list);
                    list.endNoUndoBlock();
                    final String sample = IlluminaImporterCommons.getSample(objectName, list);
                    // The group name is derived from the first pair's left file, with the sample
                    // name of the list.
                    final String groupName = groupNameProvider.getGroupName(groupedPairs.get(0).left(), sample);
                    output.add(groupName, list);
                }

                progressMeasurerSingle.setCurrentActivity("saving sequence list");
                // Lists with the same group name are posted together, once to the handler and once
                // to the channel with the same OutputInfo.
                for (final Map.Entry<String, List<ClcObject>> group : output) {
                    {
                        final OutputInfo oi = new OutputInfo(group.getKey());
                        handler.postOutputObjects(group.getValue(), algo, oi);
                        final List<NucleotideSequenceList> nucleotideSequenceList = new ArrayList<>(group.getValue().size());
                        for (ClcObject clcObject : group.getValue()) {
                            // The cast relies on every posted object having come from the sequence
                            // lists built above.
                            nucleotideSequenceList.add((NucleotideSequenceList) clcObject);
                        }
                        channel.postOutputObjects(nucleotideSequenceList, oi);
                        // Posted lists are taken out of the temporary object manager before the
                        // finally block disposes whatever is still registered in it.
                        tom.deregisterClcObjects(nucleotideSequenceList);
                    }
                }
            } finally {
                tom.disposeAll();
            }
        }
        // The channel is ended only after all groups, including failed ones, have been processed;
        // an exception thrown out of the loop skips this call.
        channel.endPosting();
        ImportersUtils.reportSummary(algo, handler, goodFilePairs, badFiles, skippedFiles, "file pair", progressMeasurerSingle);
    }

    /**
     * Produces the object info text for paired lists, for example "Illumina paired-end, Minimum
     * distance 100, Maximum distance 500".
     */
    public static String formatObjectInfo(int minDistance, int maxDistance) {
        return String.format("Illumina paired-end, Minimum distance %d, Maximum distance %d", minDistance, maxDistance);
    }

    /**
     * Turns a grouping key into an object name by removing the Illumina suffix and any " (paired)"
     * marker.
     */
    public static String getGroupNameFromKey(String key) {
        return IlluminaTools.removeSuffix(key).replace(" (paired)", "");
    }

    /**
     * Adapts the pair-skipping callback used by grouping to the import's output handler, posting
     * each reason as a message attributed to the enclosing algorithm; the file arguments are
     * ignored.
     */
    private class OutputHandlerAsPairSkippedHandler implements PairSkippedHandler<File> {
        private final OutputHandler handler;

        public OutputHandlerAsPairSkippedHandler(OutputHandler handler) {
            this.handler = handler;
        }

        @Override
        public void onPairSkipped(String reason, File f1, File f2) {
            handler.postMessage(reason, PairedReadsIlluminaImporter.this.algo);
        }
    }

    /**
     * Callback for pairs that grouping rejects, receiving a readable reason and both files of the
     * pair.
     */
    public interface PairSkippedHandler<F> {
        void onPairSkipped(String reason, F f1, F f2);
    }

    /**
     * Reads the join-lanes flag from the parameters and delegates to the overload below.
     */
    public static <F> MapOfLists<String, Pair<F, F>> getGroupedFilePairs(List<Pair<F, F>> pairs,
                                                                         IlluminaNgsImportParams parms, PairSkippedHandler<F> skippedHandler,
                                                                         Function<F, String> nameFunction) {
        return getGroupedFilePairs(pairs, parms.joinLanes.get(), skippedHandler, nameFunction);
    }

    /**
     * Generic over the file type, so callers only supply a function that yields each file's name.
     * Each pair is either rejected through the callback or added under a key derived from its
     * first file's object name. Pairs sharing a key end up in one group and are later imported as
     * one sample.
     */
    public static  <F> MapOfLists<String, Pair<F, F>> getGroupedFilePairs(List<Pair<F, F>> pairs, boolean joinLanes,
                                                                          PairSkippedHandler<F> skippedHandler, Function<F, String> nameFunction) {
        final MapOfLists<String, Pair<F, F>> groupedFilePairs = MapOfLists.createEmpty();
        for (final Pair<F, F> pair : pairs) {
            F f1 = pair.left();
            F f2 = pair.right();
            String n1 = nameFunction.apply(f1);
            String n2 = nameFunction.apply(f2);
            String fn1 = NgsImportHelper.getObjectName(n1);
            String fn2 = NgsImportHelper.getObjectName(n2);

            String read1 = IlluminaTools.getRead(fn1);
            String read2 = IlluminaTools.getRead(fn2);
            String lane1 = IlluminaTools.getLane(fn1);
            String lane2 = IlluminaTools.getLane(fn2);

            // When both names follow the Illumina pattern, the names with read information removed
            // must be identical, so sample and lane must agree.
            if (IlluminaTools.matchesIlluminaPattern(fn1) && IlluminaTools.matchesIlluminaPattern(fn2)) {
                final String sampleAndMaybeLane1 = IlluminaTools.removeRead(fn1);
                final String sampleAndMaybeLane2 = IlluminaTools.removeRead(fn2);
                if (!sampleAndMaybeLane1.equals(sampleAndMaybeLane2)) {
                    final String reason = "Cannot build paired reads. Skipping files with different sample names and / or lanes: " + n1 + " and " + n2 + ".";
                    skippedHandler.onPairSkipped(reason, f1, f2);
                    continue;
                }
            } else if (read1 != null || read2 != null) {
                // String.valueOf turns a missing read into the text "null", which never matches,
                // so a pair where only one name has read information is rejected.
                String r1 = String.valueOf(read1);
                String r2 = String.valueOf(read2);
                if (!(r1.equalsIgnoreCase("_r1") && r2.equalsIgnoreCase("_r2"))) {
                    final String reason = "Cannot build paired reads. Skipping files with incorrect read information: " + n1 + " and " + n2 + ".";
                    skippedHandler.onPairSkipped(reason, f1, f2);
                    continue;
                }
            }

            // With lane joining on, the lane is removed from the key only when both lanes are
            // equal, so pairs from several lanes of one sample share a group. Pairs whose lanes
            // differ, including one with a lane and one without, are rejected.
            if (joinLanes && (lane1 != null || lane2 != null)) {
                String l1 = String.valueOf(lane1);
                String l2 = String.valueOf(lane2);
                if (l1.equals(l2)) {
                    fn1 = IlluminaTools.removeLane(fn1);
                    fn2 = IlluminaTools.removeLane(fn1);
                }  else {
                    final String reason = "Cannot join reads from different lanes. Skipping files with different lanes: " + n1 + " and " + n2 + ".";
                    skippedHandler.onPairSkipped(reason, f1, f2);
                    continue;
                }
            }

            // Only the first file's possibly lane-stripped name is used as the key; the pair
            // itself is stored unchanged.
            groupedFilePairs.add(fn1, pair);
        }
        return groupedFilePairs;
    }
}
