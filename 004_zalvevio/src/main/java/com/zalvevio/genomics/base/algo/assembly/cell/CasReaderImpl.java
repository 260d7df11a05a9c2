/*
 * Turns CAS mapping files into a stream of match result objects for later consumers.
 * calculateInner takes one reads provider and walks the incoming CAS file descriptions. For each
 * file, CasReader drives a MatchCasBuilder, which reports every read or pair through a
 * MatchHandler. The handler wraps each report in one of four result classes and posts it on the
 * matches output channel. Each result later applies itself through consume: mapped reads go to a
 * match consumer chosen by reference number, unmapped reads go to a read consumer, and read group
 * and paired-end annotations are added along the way. The optional read filter is passed unchanged
 * to every builder.
 */
package com.zalvevio.genomics.base.algo.assembly.cell;

import com.zalvevio.api.base.algorithm.AbstractAlglet;
import com.zalvevio.api.base.algorithm.ActivityProvider;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.InputChannels;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputChannels;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndAnnotation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndAnnotationBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.cas.CasTools;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasFileDescription;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasReaderAlglet;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasReader;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Alglet with two inputs, CAS file descriptions under key "cas" and a singleton reads provider
 * under "reads", and one output of CasMatchResult under "matches". The channel getters below look
 * these up by the same class and key pairs given to the super constructor.
 */
public class CasReaderImpl extends AbstractAlglet implements CasReaderAlglet {

    /**
     * Filter handed to MatchCasBuilder.forReadMapping for every CAS file; it is null when the
     * object is built through the no-argument constructor.
     */
    private final Mapper<Integer, Boolean> matchFilter;

    CasReaderImpl() {
        this(null);
    }

    CasReaderImpl(Mapper<Integer, Boolean> matchFilter) {
        super(CreateList.of(
                InputChannels.createDefaultChannel("CAS file", "CAS file", CasFileDescription.class, "cas"),
                InputChannels.createDefaultChannel("Reads", "Provider of reads", MatchCasBuilder.ReadsProvider.class, "reads")
        ), CreateList.of(OutputChannels.createDefaultChannel("Matches", "Matches", CasMatchResult.class, "matches")));
        this.matchFilter = matchFilter;
    }

    /**
     * No parameters are read, so no interpreters are offered.
     */
    public List<AlgoParametersInterpreter> getParameterInterpreters(AlgoParameters parameters) {
        return Collections.emptyList();
    }

    public InputChannel<CasFileDescription> getCasFilesInputChannel() {
        return getInputChannel(CasFileDescription.class, "cas");
    }

    public InputChannel<MatchCasBuilder.ReadsProvider> getReadsProviderInputChannel() {
        return getInputChannel(MatchCasBuilder.ReadsProvider.class, "reads");
    }

    public OutputChannel<CasMatchResult> getMatchOutputChannel() {
        return getOutputChannel(CasMatchResult.class, "matches");
    }

    @Override
    protected void calculateInner(AlgoParameters params, TemporaryObjectManager objectManager, ActivityProvider activityProvider) throws AlgoException, InterruptedException {
        final OutputChannel<CasMatchResult> matches = getMatchOutputChannel();

        // Each callback wraps its arguments in a result object and posts it at once. pair and
        // brokenPair differ only in the class chosen, and that class decides how consume later
        // files the two reads.
        MatchCasBuilder.MatchHandler matchHandler = new MatchCasBuilder.MatchHandler() {
            @Override
            public void single(MatchCasBuilder.ReadSource s, CasBuilder.MatchInfo m, BasicSequence read) {
                matches.postOutputObject(new SingleMatchResult(s, m, read));
            }

            @Override
            public void brokenPair(MatchCasBuilder.ReadSource s, CasBuilder.MatchInfo matchInfo1, BasicSequence read1, CasBuilder.MatchInfo matchInfo2, BasicSequence read2) {
                matches.postOutputObject(new PairedEndMatchResult(s, matchInfo1, read1, matchInfo2, read2));
            }

            @Override
            public void pair(MatchCasBuilder.ReadSource s, CasBuilder.MatchInfo matchInfo1, BasicSequence read1, CasBuilder.MatchInfo matchInfo2, BasicSequence read2) {
                matches.postOutputObject(new PairedMatchResult(s, matchInfo1, read1, matchInfo2, read2));
            }

            @Override
            public void noMatch(MatchCasBuilder.ReadSource readSource, BasicSequence read) {
                matches.postOutputObject(new UnmatchedResult(readSource, read));
            }
        };

        // A single reads provider is taken here and shared by every CAS file in the loop below.
        MatchCasBuilder.ReadsProvider readsProvider = InputChannels.takeSingleton(getReadsProviderInputChannel());
        final InputChannel<CasFileDescription> casFileInput = getCasFilesInputChannel();

        try {
            // Posting is opened once before the first CAS file and closed after the last, so the
            // results of all files go out as one stream.
            matches.startPosting();
            for (Iterator<CasFileDescription> i = InputChannels.takeIterator(casFileInput); i.hasNext(); ) {
                CasFileDescription casFile = i.next();
                // A new builder is made for each CAS file, and all of them feed the same handler
                // and therefore the same output channel.
                MatchCasBuilder matchCasBuilder = MatchCasBuilder.forReadMapping(readsProvider, matchHandler, matchFilter);
                CasReader.readCas(matchCasBuilder, casFile.getCasFile(), activityProvider.getActivityFor(casFile));
            }
            matches.endPosting();
        } catch (PersistenceException e) {
            throw new AlgoException(e);
        } catch (IOException e) {
            throw new AlgoException(e);
        }
    }

    /**
     * Result for a read pair whose two reads are stored with their own match info; the source of
     * the first read stands for both. Index 0 is the first read and index 1 the second.
     */
    public static class PairedMatchResult implements CasMatchResult {
        final MatchCasBuilder.ReadSource firstReadSource;
        final CasBuilder.MatchInfo firstMatchInfo;
        final BasicSequence firstRead;
        final CasBuilder.MatchInfo secondMatchInfo;
        final BasicSequence secondRead;

        public PairedMatchResult(MatchCasBuilder.ReadSource firstReadSource, CasBuilder.MatchInfo firstMatchInfo, BasicSequence firstRead, CasBuilder.MatchInfo secondMatchInfo, BasicSequence secondRead) {
            this.firstReadSource = firstReadSource;
            this.firstMatchInfo = firstMatchInfo;
            this.firstRead = firstRead;
            this.secondMatchInfo = secondMatchInfo;
            this.secondRead = secondRead;
        }

        public int getChildCount() {
            return 2;
        }

        public MatchCasBuilder.ReadSource getReadSource() {
            return firstReadSource;
        }

        /**
         * Returns the stored read itself for index 0 or 1; any other index falls out of the switch
         * and throws IndexOutOfBoundsException.
         */
        public BasicSequence getReadClone(int i) {
            try {
                switch (i) {
                    case 0:
                        return firstRead;
                    case 1:
                        return secondRead;
                }
            } catch (IndexOutOfBoundsException passthru) {
                throw passThrough(passthru);
            }
            throw new IndexOutOfBoundsException();
        }

        /**
         * Uses the same indexing as getReadClone: 0 and 1 select a match, and anything else throws
         * IndexOutOfBoundsException.
         */
        public CasBuilder.MatchInfo getMatchInfo(int i) {
            try {
                switch (i) {
                    case 0:
                        return firstMatchInfo;
                    case 1:
                        return secondMatchInfo;
                }
            } catch (IndexOutOfBoundsException passthru) {
                throw passThrough(passthru);
            }
            throw new IndexOutOfBoundsException();
        }

        /**
         * Adds both reads as one paired match to the consumer chosen by the first match's
         * reference number, so the second match is filed under that reference too. Each read gets
         * the read group annotation before it is passed on.
         */
        public void consume(MatchConsumerIndex matchOutput, ReadConsumerIndex readConsumer) {
            matchOutput.getMatchConsumer(firstMatchInfo.getReferenceNumber(), firstReadSource).addPairedMatch(addReadGroup(firstReadSource, firstRead), firstMatchInfo, addReadGroup(firstReadSource, secondRead), secondMatchInfo);
            touch(firstRead);
            touch(secondRead);
        }

        /**
         * For reads that are ClcObjects, raises and then lowers the usage count, which leaves it
         * where it was.
         */
        private static void touch(BasicSequence read) {
            try {
                if (read instanceof ClcObject) {
                    ((ClcObject) read).increaseUsage();
                    ((ClcObject) read).decreaseUsage();
                }
            } catch (IndexOutOfBoundsException passthru) {
                throw passThrough(passthru);
            }
        }

        private static IndexOutOfBoundsException passThrough(IndexOutOfBoundsException passthru) {
            return passthru;
        }
    }

    /**
     * Result for pairs reported as broken. Depending on which mates mapped, it sends the reads to
     * the paired or single read consumers or to match consumers, and records on each mapped read
     * where its mate landed.
     */
    public static final class PairedEndMatchResult extends PairedMatchResult {
        /**
         * Fetched once when the class is loaded and shared by all instances.
         */
        private static final SequenceClusterFactory sequenceClusterFactory = FactoryManager.getInstance().getSequenceClusterFactory();

        public PairedEndMatchResult(MatchCasBuilder.ReadSource firstReadSource, CasBuilder.MatchInfo firstMatchInfo, BasicSequence firstRead, CasBuilder.MatchInfo secondMatchInfo, BasicSequence secondRead) {
            super(firstReadSource, firstMatchInfo, firstRead, secondMatchInfo, secondRead);
        }

        @Override
        public void consume(MatchConsumerIndex matchOutput, ReadConsumerIndex readConsumer) {
            // Neither mate mapped, so the pair goes unchanged to the paired read consumer of the
            // read source.
            if (firstMatchInfo == null && secondMatchInfo == null) {
                readConsumer.getPairedReadConsumer(firstReadSource).put(firstRead, secondRead);
            } else {
                // Exactly one mate mapped. For example, a null firstMatchInfo with secondMatchInfo
                // set makes the second read the mapped one and sends the first to the single read
                // consumer.
                if (firstMatchInfo == null || secondMatchInfo == null) {
                    CasBuilder.MatchInfo match;
                    BasicSequence startRead;
                    BasicSequence unmappedRead;
                    if (firstMatchInfo == null) {
                        match = secondMatchInfo;
                        startRead = secondRead;
                        unmappedRead = firstRead;
                    } else {
                        match = firstMatchInfo;
                        startRead = firstRead;
                        unmappedRead = secondRead;
                    }
                    readConsumer.getSingleReadConsumer(firstReadSource).put(unmappedRead);
                    // The mapped read has no placed mate, so its paired-end annotation is set to
                    // null before it is added as a single match.
                    setAnnotation(startRead, "assembly_paired_end_info", null);
                    addMatch2(matchOutput, firstReadSource, match, startRead);
                } else {
                    // Both mates mapped: each read is annotated with its mate's placement, then
                    // each is added as a single match under its own reference.
                    int firstReferenceNumber = firstMatchInfo.getReferenceNumber();
                    int secondReferenceNumber = secondMatchInfo.getReferenceNumber();
                    PairedEndAnnotationBuilder peab = sequenceClusterFactory.createPairedEndAnnotationBuilder();
                    // The annotation on the first read describes the second mate. Its start is the
                    // mate's reference position and its end lies after the mate's main residues,
                    // so a mate at 100 with 50 main residues gives 100 and 150. The other
                    // reference is -1 when both lie on the same reference and the mate's reference
                    // number otherwise; the isFirst flag is false here and true on the second
                    // read.
                    setAnnotation(firstRead, "assembly_paired_end_info",
                            createPairedAnnotation(peab, false, secondMatchInfo.isReversed(), secondMatchInfo.getMultiMatchCount(), secondMatchInfo.getReferencePosition(),
                                    secondMatchInfo.getReferencePosition() + CasTools.getMainResidueCount(secondMatchInfo.getMatchData()),
                                    firstReferenceNumber == secondReferenceNumber ? -1 : secondReferenceNumber,
                                    matchOutput));
                    setAnnotation(secondRead, "assembly_paired_end_info",
                            createPairedAnnotation(peab, true, firstMatchInfo.isReversed(), firstMatchInfo.getMultiMatchCount(), firstMatchInfo.getReferencePosition(),
                                    firstMatchInfo.getReferencePosition() + CasTools.getMainResidueCount(firstMatchInfo.getMatchData()),
                                    firstReferenceNumber == secondReferenceNumber ? -1 : firstReferenceNumber, matchOutput));
                    addMatch2(matchOutput, firstReadSource, firstMatchInfo, firstRead);
                    addMatch2(matchOutput, firstReadSource, secondMatchInfo, secondRead);
                }
            }
        }

        /**
         * Wraps the annotation change in a no-undo block when the read is a ClcObject; plain
         * sequences are annotated directly.
         */
        private void setAnnotation(BasicSequence read, String key, Object value) {
            if (read instanceof ClcObject) {
                ((ClcObject) read).startNoUndoBlock();
            }
            read.addAnnotation(key, value);
            if (read instanceof ClcObject) {
                ((ClcObject) read).endNoUndoBlock();
            }
        }

        /**
         * A numberOfOtherReference of -1 means the mate shares the reference, so no name is looked
         * up and the length is 0. Otherwise the name and length come from matchOutput for that
         * reference number.
         */
        private PairedEndAnnotation createPairedAnnotation(PairedEndAnnotationBuilder peab, boolean isFirst, boolean isReversed, int multiMatchCount, int p, int q, int numberOfOtherReference, MatchConsumerIndex matchOutput) {
            String sequenceId;
            int sequenceLength;
            if (numberOfOtherReference == -1) {
                sequenceId = null;
                sequenceLength = 0;
            } else {
                sequenceId = matchOutput.getReferenceName(numberOfOtherReference);
                sequenceLength = matchOutput.getReferenceLength(numberOfOtherReference);
            }
            return peab.createPairedEndAnnotation(p, q, multiMatchCount, isFirst, isReversed, numberOfOtherReference, sequenceId, sequenceLength);
        }
    }

    /**
     * Result for one read with one match; UnmatchedResult reuses it with a null match.
     */
    public static class SingleMatchResult implements CasMatchResult {
        final MatchCasBuilder.ReadSource readSource;
        final CasBuilder.MatchInfo matchInfo;
        final BasicSequence read;

        public SingleMatchResult(MatchCasBuilder.ReadSource readSource, CasBuilder.MatchInfo matchInfo, BasicSequence read) {
            this.readSource = readSource;
            this.matchInfo = matchInfo;
            this.read = read;
        }

        public int getChildCount() {
            return 1;
        }

        public MatchCasBuilder.ReadSource getReadSource() {
            return readSource;
        }

        /**
         * With one read there is a single child, so the index is ignored and the one match is
         * returned for any value.
         */
        public CasBuilder.MatchInfo getMatchInfo(int i) {
            return matchInfo;
        }

        public BasicSequence getReadClone(int i) {
            return read;
        }

        /**
         * Adds the read, tagged with its read group, to the match consumer for its reference.
         */
        public void consume(MatchConsumerIndex matchOutput, ReadConsumerIndex readConsumer) {
            addMatch2(matchOutput, readSource, matchInfo, read);
        }
    }

    /**
     * Adds the source's group under key "_RGO_" only when both the source and its group are
     * non-null. It returns the same read so the call can sit inside an argument list.
     */
    private static BasicSequence addReadGroup(MatchCasBuilder.ReadSource source, BasicSequence read) {
        if (source != null && source.group != null) {
            if (read instanceof ClcObject) {
                ((ClcObject) read).startNoUndoBlock();
            }
            read.addAnnotation("_RGO_", source.group);
            if (read instanceof ClcObject) {
                ((ClcObject) read).endNoUndoBlock();
            }
        }
        return read;
    }

    /**
     * Looks up the match consumer for the match's reference number and read source, then adds the
     * read with its read group; matchInfo must be non-null because its reference number is read.
     */
    private static final void addMatch2(CasMatchResult.MatchConsumerIndex index, MatchCasBuilder.ReadSource readSource, CasBuilder.MatchInfo matchInfo, BasicSequence read) {
        index.getMatchConsumer(matchInfo.getReferenceNumber(), readSource).addMatch(addReadGroup(readSource, read), matchInfo);
    }

    /**
     * Result for a read with no match. consume sends it to the single read consumer of its source
     * instead of any match consumer, and getMatchInfo returns null.
     */
    public static final class UnmatchedResult extends SingleMatchResult {
        public UnmatchedResult(MatchCasBuilder.ReadSource readSource, BasicSequence read) {
            super(readSource, null, read);
        }

        public void consume(MatchConsumerIndex matchOutput, ReadConsumerIndex readConsumer) {
            readConsumer.getSingleReadConsumer(readSource).put(read);
        }
    }
}
