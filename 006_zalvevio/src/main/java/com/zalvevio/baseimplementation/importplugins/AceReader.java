/*
 * Parses assembly text built from AS, CO, BQ, AF, BS, RD, QA and DS records (with RT, CT and WA
 * tag blocks skipped) into assembly sequence clusters, one per declared contig, which are put into
 * the caller's target. read creates an AceScanner and parseClusterList reads the AS header, then
 * drives parseCluster once per declared contig. AceClusterBuilder holds one contig's consensus
 * bases and gap positions plus per-read placement, and a ReadBuilder per read turns padded bases
 * into a sequence and residue masks that are submitted back to it as single or paired matches. The
 * records must arrive in the order the parse methods read them, and the scanner's syntax is
 * switched around name and base tokens.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.alignment.GapListIndexer;
import com.zalvevio.api.clc.io.parser.GeneralScanner;
import com.zalvevio.api.clc.io.parser.Scanner;
import com.zalvevio.api.clc.io.parser.ScannerTools;
import com.zalvevio.api.clc.io.parser.Token;
import com.zalvevio.api.clc.io.parser.TokenConst;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TrimTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConflictResolutionMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterBuilder;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArray;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArrayFactory;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;

import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AceReader {

    /**
     * Matches names ending in "/1" or "/2" and captures everything before the slash, so "frag7/2"
     * gives the base name "frag7" used to pair mates in submitMatch.
     */
    private static final Pattern PAIRED_READ = Pattern.compile("(.+)/[12]");

    /**
     * Both characters count as padding in consensus and read data; each occurrence is recorded as
     * a gap position rather than a base.
     */
    private static final char[] GAP_SYMBOLS = new char[] {'*', '-'};


    /**
     * Each parsed contig is put into target as soon as it is built; parse, IO and interruption
     * errors propagate to the caller.
     */
    public static void read(Reader r, Target<ClcObject> target, Activity activity) throws IOException, ParseException,
            InterruptedException {

        AceScanner scanner = new AceScanner(r);

        parseClusterList(scanner, new AceSequenceClusterTarget(target), activity);

    }

    /**
     * The AS header sets how many contigs are read; for n contigs each one gets a child activity
     * worth 1/n of the work, and after contig i the progress is (i+1)/n, so with n = 4 it reads
     * 0.5 after the second contig.
     */
    static void parseClusterList(AceScanner scanner, AceSequenceClusterTarget builder, Activity activity) throws IOException, ParseException, InterruptedException {

        parseAS(scanner, builder);

        int n = builder.getDeclaredClusterCount();

        for(int i = 0; i < n; i++) {
            activity.checkStop();
            activity.setCurrentActivity(String.format("contig %,d of %,d", i+1, n));
            AceClusterBuilder clusterBuilder = new AceClusterBuilder();
            // The builder is cleaned up in finally so its temporary sequences and buffers are
            // released even when parsing a contig throws.
            try {
                AssemblySequenceCluster cluster = parseCluster(scanner, clusterBuilder, activity.getChildActivity(1.0 / n));
                builder.addCluster(cluster);
            } finally {
                clusterBuilder.cleanup();
            }
            activity.setProgress((double)(i+1) / n);
            // Tag blocks may sit between contigs and must be consumed before the next CO record is
            // expected.
            skipTags(scanner);
        }

    }


    /**
     * The order is fixed: CO sets the declared read count, which decides how AF metadata is
     * stored, and all AF records are read before any RD so that each read's offset and orientation
     * are known when its bases are processed.
     */
    static AssemblySequenceCluster parseCluster(AceScanner scanner, AceClusterBuilder builder, Activity activity) throws IOException, ParseException, InterruptedException {

        parseCO(scanner, builder);
        parseBQOptional(scanner, builder);

        for(int i = 0; i < builder.getDeclaredReadCount(); i++) {
            parseAF(scanner, builder);
            // The mask makes the stop check run every 1024 reads, starting at the first one.
            if((i & 1023) == 0) {
                activity.checkStop();
            }
        }

        // Called between the AF and RD phases; it only acts when read metadata went into the
        // buffered containers.
        builder.readMetaDataFinished();

        // parseBSOptional consumes nothing when no BS record follows, so a shorter BS list than
        // declared is tolerated.
        for(int i = 0; i < builder.getDeclaredBaseSegmentCount(); i++) {
            parseBSOptional(scanner, builder);
        }

        skipTags(scanner);

        // A single pseudo read, as recognised from its name and the contig name, turns the whole
        // contig into a reference assembly, and that read itself is not submitted as a match.
        boolean isReferenceAssembly = false;
        for(int i = 0; i < builder.getDeclaredReadCount(); i++) {
            String readName = parseRD(scanner, builder);
            if(AceTools.isPseudoReadName(readName, builder.getName())) {
                isReferenceAssembly = true;
                builder.markAsPseudo(readName);
            }
            // QA and DS are both optional per read; without QA the read gets clipping covering all
            // of its data.
            parseQAOptional(scanner, builder, readName);
            parseDSOptional(scanner, builder, readName);
            skipTags(scanner);
            // Builds and submits the read, then frees its builder so only reads in progress keep
            // memory.
            builder.readFinished(readName);
            if((i & 1023) == 0) {
                activity.checkStop();
            }
        }

        activity.checkStop();

        // Picks the reference-assembly or de novo result depending on whether a pseudo read was
        // seen.
        return builder.createCluster(isReferenceAssembly, activity);

    }


    /**
     * Only the contig count from this header drives parseClusterList; both values must be
     * non-negative integers.
     */
    static void parseAS(AceScanner scanner, AceSequenceClusterTarget builder) throws IOException, ParseException {

        ScannerTools.checkId(scanner, "AS");
        builder.setDeclaredClusterCount(ScannerTools.readNonNegativeInteger(scanner));
        builder.setDeclaredReadCount(ScannerTools.readNonNegativeInteger(scanner));

    }


    /**
     * Reads the contig header and consensus bases; base tokens are accumulated until their total
     * reaches the declared padded length, so a token that overshoots yields a mismatch, for
     * example declared 120 with 50-base lines gives 50, 100, 150 and then the exception.
     */
    static void parseCO(AceScanner scanner, AceClusterBuilder builder) throws IOException, ParseException {

        ScannerTools.checkId(scanner, "CO");
        // The name is read with the permissive name syntax so punctuation and quotes in contig
        // names stay inside one token.
        scanner.startNameBlock();
        builder.setName(ScannerTools.readPossiblyQuotedId(scanner));
        scanner.endNameBlock();
        builder.setDeclaredPaddedMainSequenceLength(ScannerTools.readNonNegativeInteger(scanner));
        builder.setDeclaredReadCount(ScannerTools.readNonNegativeInteger(scanner));
        builder.setDeclaredBaseSegmentCount(ScannerTools.readNonNegativeInteger(scanner));
        // The U or C flag of the contig is checked but its value is not kept.
        ScannerTools.readIdOneOf(scanner, new String[] {"U","C"});

        String bases;

        // In base syntax only letters, '*' and '-' form words, so each run of bases and pads
        // arrives as one token.
        scanner.startBasesBlock();

        int actualPaddedLength = 0;
        while(actualPaddedLength < builder.getDeclaredPaddedMainSequenceLength()) {

            bases = ScannerTools.readId(scanner);
            builder.addMainSequenceData(bases, GAP_SYMBOLS);
            actualPaddedLength += bases.length();

        }
        scanner.endBasesBlock();

        // Must run before any read finishes, because it creates the cluster builder and trims the
        // gap array that read placement depends on.
        builder.mainSequenceDataComplete();

        if(actualPaddedLength != builder.getDeclaredPaddedMainSequenceLength())
            throw new ParseException(scanner.getLineNumber() + ": Consensus data has length " + actualPaddedLength + ", expected: " + builder.getDeclaredPaddedMainSequenceLength(),
                    scanner.getLineNumber());

    }


    static void parseBQOptional(AceScanner scanner, AceClusterBuilder builder) throws IOException, ParseException {

        // The peek leaves the token in place, so nothing is consumed when the record is absent.
        if(!ScannerTools.peekCheckId(scanner, "BQ"))
            return;
        parseBQ(scanner, builder);

    }

    /**
     * One quality value per unpadded consensus base is read and discarded; for 120 padded
     * positions containing 5 gaps that is 115 integers.
     */
    static void parseBQ(AceScanner scanner, AceClusterBuilder builder) throws IOException, ParseException {

        ScannerTools.checkId(scanner, "BQ");
        for(int i = 0; i < builder.getMainSequenceLength(); i++) {
            ScannerTools.readInteger(scanner);
        }

    }




    /**
     * The padded start is passed as written and made zero-based in addReadMetaData; the read
     * counts as complemented when readIdOneOf returns 1, the index of "C".
     */
    static void parseAF(AceScanner scanner, AceClusterBuilder builder) throws IOException, ParseException {

        ScannerTools.checkId(scanner, "AF");
        scanner.startNameBlock();
        String readName = ScannerTools.readPossiblyQuotedId(scanner);
        scanner.endNameBlock();
        builder.addReadMetaData(
                readName,
                ScannerTools.readIdOneOf(scanner, new String[] {"U","C"}) == 1,
                ScannerTools.readInteger(scanner));

    }


    /**
     * Absent BS records consume nothing, which keeps the fixed-count loop in parseCluster from
     * failing.
     */
    static void parseBSOptional(AceScanner scanner, AceClusterBuilder builder) throws IOException, ParseException {

        if(!ScannerTools.peekCheckId(scanner, "BS"))
            return;
        parseBS(scanner, builder);

    }

    /**
     * The two coordinates and the read name of a base segment are consumed and ignored.
     */
    static void parseBS(AceScanner scanner, AceClusterBuilder builder) throws IOException, ParseException {

        ScannerTools.checkId(scanner, "BS");
        ScannerTools.readInteger(scanner);
        ScannerTools.readInteger(scanner);
        scanner.startNameBlock();
        ScannerTools.readPossiblyQuotedId(scanner);
        scanner.endNameBlock();

    }

    /**
     * Storing the padded length goes through getReadBuilder, which creates the builder for this
     * read if AF did not already, copying buffered offset and orientation for large contigs; the
     * two following counts are read and ignored, and the bases are gathered exactly as for the
     * consensus.
     */
    static String parseRD(AceScanner scanner, AceClusterBuilder builder) throws IOException, ParseException {
        ScannerTools.checkId(scanner, "RD");
        scanner.startNameBlock();
        String readName = ScannerTools.readPossiblyQuotedId(scanner);
        scanner.endNameBlock();
        builder.setDeclaredPaddedReadLength(readName, ScannerTools.readNonNegativeInteger(scanner));
        ScannerTools.readNonNegativeInteger(scanner);
        ScannerTools.readNonNegativeInteger(scanner);

        String bases;

        scanner.startBasesBlock();
        int actualPaddedLength = 0;
        while(actualPaddedLength < builder.getDeclaredPaddedReadLength(readName)) {
            bases = ScannerTools.readId(scanner);
            builder.addReadData(readName, bases, GAP_SYMBOLS);
            actualPaddedLength += bases.length();
        }
        scanner.endBasesBlock();

        if(actualPaddedLength != builder.getDeclaredPaddedReadLength(readName))
            throw new ParseException(scanner.getLineNumber() + ": Read data has length " + actualPaddedLength + ", expected: " + builder.getDeclaredPaddedReadLength(readName),
                    scanner.getLineNumber());

        return readName;

    }


    /**
     * The default clipping is computed from the data added so far, so this must follow parseRD for
     * the same read.
     */
    static void parseQAOptional(Scanner scanner, AceClusterBuilder builder, String readName) throws IOException, ParseException {

        if(!ScannerTools.peekCheckId(scanner, "QA")) {
            builder.setDefaultReadClipping(readName);
            return;
        }
        parseQA(scanner, builder, readName);

    }

    /**
     * The four values are one-based inclusive coordinates, passed unchanged and converted in
     * setReadClipping.
     */
    static void parseQA(Scanner scanner, AceClusterBuilder builder, String readName) throws IOException, ParseException {

        ScannerTools.checkId(scanner, "QA");

        int qualityClippingStart = ScannerTools.readInteger(scanner);
        int qualityClippingEnd = ScannerTools.readInteger(scanner);
        int alignClippingStart = ScannerTools.readInteger(scanner);
        int alignClippingEnd = ScannerTools.readInteger(scanner);

        builder.setReadClipping(
                readName,
                qualityClippingStart,
                qualityClippingEnd,
                alignClippingStart,
                alignClippingEnd
        );

    }


    static void parseDSOptional(Scanner scanner, AceClusterBuilder builder, String readName) throws IOException, ParseException {

        if(!ScannerTools.peekCheckId(scanner, "DS"))
            return;
        parseDS(scanner, builder, readName);

    }

    static void parseDS(Scanner scanner, AceClusterBuilder builder, String readName) throws IOException, ParseException {

        ScannerTools.checkId(scanner, "DS");
        // the DS values are not used, so the rest of the line is skipped
        scanner.skipLine();

    }


    /**
     * Loops while the next token is an identifier found in the tag list, consuming the identifier
     * and then its braced block, so consecutive tags of any of the listed kinds are skipped
     * together.
     */
    static void skipTags(Scanner scanner) throws IOException, ParseException {

        final String TAGS = "RT CT WA";

        for(;;) {
            Token next = scanner.peekNextToken();
            if(next.getType() != Token.ID || TAGS.indexOf((String)next.getValue()) < 0)
                break;
            scanner.nextToken();
            skipNestedBlocks(scanner);
        }

    }


    /**
     * Requires an opening brace and then tracks nesting depth; for "{ a { b } }" the depth goes 1,
     * 2, 1, 0 and the closing brace that brings it to zero is consumed as well.
     */
    static void skipNestedBlocks(Scanner scanner) throws IOException, ParseException {

        ScannerTools.checkTokenType(scanner, Token.LCURL);
        int openBlocks = 1;
        while(0 < openBlocks) {
            TokenConst type = scanner.peekNextToken().getType();
            if(type == Token.RCURL)
                openBlocks--;
            else if(type == Token.LCURL)
                openBlocks++;
            scanner.nextToken();
        }
    }


    /**
     * Holds a first-mate match while submitMatch waits for its second mate.
     */
    static final class MatchInfo {

        private String baseName;
        private final BasicSequence bs;
        private final int mainStart;
        private final boolean[] mainResidues;
        private final int matchStart;
        private final boolean[] matchResidues;


        public MatchInfo(String baseName, BasicSequence bs, int mainStart, boolean[] mainResidues, int matchStart, boolean[] matchResidues) {
            this.baseName = baseName;
            this.bs = bs;
            this.mainStart = mainStart;
            this.mainResidues = mainResidues;
            this.matchStart = matchStart;
            this.matchResidues = matchResidues;
        }

    }


    /**
     * Collects one contig: consensus bases and gap positions, read placement metadata, open read
     * builders and a pending paired match. Objects it creates are registered with tom so cleanup
     * disposes them; the consensus and cluster builders are deregistered in createCluster once
     * their results are handed on.
     */
    static final class AceClusterBuilder implements Cleanupable {

        private TemporaryObjectManager tom = new TemporaryObjectManager();

        private SequenceClusterBuilder sequenceClusterBuilder;

        private final SequenceBuilder mainSequenceBuilder;
        /**
         * Padded length of consensus data added so far, used to turn per-token gap indices into
         * absolute padded positions.
         */
        private int mainSequenceDataAdded;
        /**
         * Padded positions of consensus gaps in ascending order; spare capacity is trimmed off in
         * mainSequenceDataComplete.
         */
        private int[] mainSequenceGaps;
        private int mainSequenceGapCount;

        /**
         * Builders of reads not yet finished, keyed by read name; for contigs below the buffering
         * threshold AF creates one for every read up front.
         */
        private Map<String,ReadBuilder> readBuilders = new HashMap<String, ReadBuilder>();

        /**
         * The following fields are only set for contigs of at least 10000 reads; their entries are
         * indexed by the order of the AF records.
         */
        private int readCount;
        private int readsFinished;
        private IoListBuffer<String> readNames;
        private IoArray.Session.Boolean readComplementation;
        private IoArray.Session.Int readPaddedOffsets;

        private String name;
        private int declaredPaddedMainSequenceLength;
        private int declaredReadCount;
        private int declaredBaseSegmentCount;

        /**
         * Holds at most one entry, a first mate whose partner may be the next submitted read.
         */
        private List<MatchInfo> pendingMatches = new ArrayList<MatchInfo>();


        AceClusterBuilder() {
            mainSequenceBuilder = FactoryManager.getInstance().getSequenceFactory().createBuilder();
            tom.registerCleanupable(mainSequenceBuilder);
            mainSequenceBuilder.setAlphabet(AlphabetTools.getDnaAlphabet());
            mainSequenceGaps = new int[0];
            mainSequenceGapCount = 0;
        }

        /**
         * Creating a builder beyond the declared read count fails. With buffered metadata the
         * read's AF index is needed: the fast path assumes RD order matches AF order and checks
         * the name at position readsFinished first, for example the third RD with the same name as
         * the third AF; otherwise a linear search is made.
         */
        private ReadBuilder getReadBuilder(String readName) {
            ReadBuilder result = readBuilders.get(readName);
            if(result == null) {

                // The check counts builders currently open, since finished reads are removed from
                // the map.
                if(readBuilders.size() >= declaredReadCount) {
                    throw new IllegalArgumentException("Unknown read " + readName);
                }

                result = new ReadBuilder(readName);
                if(readNames != null) {
                    int index;
                    if(readName.equals(readNames.getList().get(readsFinished))) {
                        index = readsFinished;
                    } else {
                        index = readNames.getList().indexOf(readName);
                        if(index < 0) {
                            throw new IllegalArgumentException("Unknown read " + readName);
                        }
                    }
                    result.setComplemented(readComplementation.get(index));
                    result.setPaddedOffset(readPaddedOffsets.get(index));
                }
                readBuilders.put(readName, result);
                tom.registerCleanupable(result);
            }
            return result;
        }


        void setName(String name) {
            this.name = name;
            mainSequenceBuilder.setName(name);
        }


        String getName() {
            return name;
        }


        /**
         * Each gap index inside the token is shifted by the data added before it; with 50
         * positions already added, "AC*GT" records a gap at 52. Searching restarts one past each
         * hit.
         */
        void addMainSequenceData(String data, final char[] gapChars) {
            mainSequenceBuilder.addSequenceData(data);
            for(int index = 0; (index = StringTools.indexOfAny(data, gapChars, index)) >= 0; ++index) {
                if(mainSequenceGaps.length == mainSequenceGapCount) {
                    mainSequenceGaps = extendArray(mainSequenceGaps);
                }
                mainSequenceGaps[mainSequenceGapCount++] = mainSequenceDataAdded + index;
            }
            mainSequenceDataAdded += data.length();
        }


        /**
         * The cluster builder is created only once the consensus length is known. The gap array is
         * cut to its exact count because getUnpaddedPosition walks the whole array and would count
         * unused zero slots as gaps.
         */
        public void mainSequenceDataComplete() {
            sequenceClusterBuilder =
                    FactoryManager.getInstance().getSequenceClusterFactory().
                    createBuilder(mainSequenceBuilder.getSequenceLength(), false);
            tom.registerCleanupable(sequenceClusterBuilder);
            mainSequenceGaps = changeLength(mainSequenceGaps, mainSequenceGapCount);
            // the main sequence is set in createCluster
        }

        /**
         * AF offsets are one-based and may be zero or negative for reads hanging off the left end;
         * offset 1 becomes 0 here. Small contigs write straight into read builders, large ones
         * append to the buffers and reject reads beyond the declared count.
         */
        void addReadMetaData(String readName, boolean isComplemented, int paddedReadOffset) throws IOException {
            paddedReadOffset -= 1;
            if(readNames == null) {
                ReadBuilder rb = getReadBuilder(readName);
                rb.setComplemented(isComplemented);
                rb.setPaddedOffset(paddedReadOffset);
            } else {
                if(readCount == declaredReadCount) {
                    throw new IOException("Declared read count exceeded");
                }
                readNames.add(readName);
                if(isComplemented) {
                    readComplementation.set(readCount, true);
                }
                readPaddedOffsets.set(readCount, paddedReadOffset);
                ++readCount;
            }
        }

        /**
         * Flushes the buffered names and closes the orientation session once all AF records are
         * in.
         */
        void readMetaDataFinished() {
            if(readNames != null) {
                readNames.flush();
                readComplementation.close();
            }
        }

        /**
         * Quality clipping spans the unpadded length and align clipping the padded length, so
         * nothing is trimmed.
         */
        void setDefaultReadClipping(String readName) {
            getReadBuilder(readName).setDefaultQualityClipping();
            getReadBuilder(readName).setDefaultAlignClipping();
        }

        /**
         * Align coordinates of -1 and -1 mark the read as pseudo; otherwise one-based inclusive
         * ranges become zero-based start and exclusive end, so 1..100 becomes [0, 100).
         */
        void setReadClipping(String readName, int qualityClippingStart, int qualityClippingEnd, int alignClippingStart, int alignClippingEnd) {
            if(alignClippingStart == -1 && alignClippingEnd == -1) {
                getReadBuilder(readName).markAsPseudo();
            } else {
                getReadBuilder(readName).setQualityClipping(
                        qualityClippingStart - 1,
                        qualityClippingEnd);
                getReadBuilder(readName).setAlignClipping(
                        alignClippingStart - 1,
                        alignClippingEnd);
            }
        }


        void setDeclaredPaddedReadLength(String readName, int declaredPaddedReadLength) {
            getReadBuilder(readName).setDeclaredPaddedLength(declaredPaddedReadLength);
        }

        int getDeclaredPaddedReadLength(String readName) {
            return getReadBuilder(readName).getDeclaredPaddedLength();
        }

        void addReadData(String readName, String data, final char[] gapChars) {
            getReadBuilder(readName).addData(data, gapChars);
        }

        /**
         * finish submits the read's match using this builder's state; the builder is then removed
         * and deregistered so cleanup does not dispose it twice, and readsFinished advances the
         * fast-path index in getReadBuilder.
         */
        void readFinished(String readName) {
            getReadBuilder(readName).finish(this);
            ReadBuilder rb = readBuilders.remove(readName);
            tom.deregisterCleanupable(rb);
            ++readsFinished;
        }

        void markAsPseudo(String readName) {
            getReadBuilder(readName).markAsPseudo();
        }

        int getDeclaredPaddedMainSequenceLength() {
            return declaredPaddedMainSequenceLength;
        }

        /**
         * Unpadded consensus length: padded data minus recorded gaps.
         */
        int getMainSequenceLength() {
            return mainSequenceDataAdded - mainSequenceGapCount;
        }

        void setDeclaredPaddedMainSequenceLength(int declaredMainSequenceLength) {
            this.declaredPaddedMainSequenceLength = declaredMainSequenceLength;
        }

        int getDeclaredReadCount() {
            return declaredReadCount;
        }

        /**
         * From 10000 reads on, AF metadata goes into lazy containers sized to the declared count
         * instead of one ReadBuilder per read; 9999 reads still create all builders at AF time.
         */
        void setDeclaredReadCount(int declaredReadCount) {
            this.declaredReadCount = declaredReadCount;
            if(10000 <= declaredReadCount) {
                readNames = new IoListBuffer<String>(new DefaultIoList<String>());
                readComplementation = IoArrayFactory.createBooleanArray(declaredReadCount).createSession();
                readPaddedOffsets = IoArrayFactory.createIntArray(declaredReadCount).createSession();
            }
        }

        int getDeclaredBaseSegmentCount() {
            return declaredBaseSegmentCount;
        }

        void setDeclaredBaseSegmentCount(int declaredBaseSegmentCount) {
            this.declaredBaseSegmentCount = declaredBaseSegmentCount;
        }



        /**
         * Any first mate still pending is added as a single match before the consensus is finished
         * and handed to the cluster builder. Both builders are deregistered afterwards because
         * their results now belong to the returned cluster.
         */
        AssemblySequenceCluster createCluster(boolean isReferenceAssembly, Activity activity) throws InterruptedException {

            flushPendingMatches();

            if(readNames != null) {
                readNames.getList().clear();
                readComplementation.getIoArray().cleanup();
                readPaddedOffsets.getIoArray().cleanup();
            }

            Sequence mainSequence = mainSequenceBuilder.finish();
            tom.deregisterCleanupable(mainSequenceBuilder);
            sequenceClusterBuilder.setMainSequence(mainSequence);

            AssemblySequenceCluster result;
            if(isReferenceAssembly) {
                result = sequenceClusterBuilder.createReferenceAssemblyResult(name, ConflictResolutionMode.DEFAULT, false, activity);
            } else {
                result = sequenceClusterBuilder.createDeNovoAssemblyResult(name, activity);
            }
            tom.deregisterCleanupable(sequenceClusterBuilder);

            return result;
        }


        /**
         * Runs after createCluster as well, from the finally block in parseClusterList; it
         * releases buffered metadata and disposes every object still registered.
         */
        @Override
        public void cleanup() {
            if(readNames != null) {
                readNames.getList().clear();
                readComplementation.getIoArray().cleanup();
                readPaddedOffsets.getIoArray().cleanup();
            }
            tom.disposeAll();
        }


        /**
         * Returns one flag per padded column from paddedOffset on, false where the consensus has a
         * gap; ascending gap order allows the early break. With gaps {3, 7}, offset 2 and length 4
         * the columns 2..5 give true, false, true, true.
         */
        boolean[] getMainSequenceResidues(int paddedOffset, int length) {
            boolean[] result = new boolean[length];
            Arrays.fill(result, true);
            for(int i=0; i<mainSequenceGapCount; i++) {
                int gap = mainSequenceGaps[i];
                if(gap >= paddedOffset) {
                    if(gap >= paddedOffset + length) {
                        break;
                    }
                    result[gap - paddedOffset] = false;
                }
            }
            return result;
        }

        /**
         * A read ending in "/1" is held when nothing is pending; if the next read is the "/2" with
         * the same base name, both become one paired match, the first renamed to the base name.
         * Otherwise the pending read is added alone and so is the current one, so for "a/1",
         * "b/1", "b/2" every read is added singly.
         */
        public void submitMatch(BasicSequence read, int mainStart, boolean[] mainRes, int matchStart, boolean[] matchRes) {
            String name = read.getName();
            Matcher m = PAIRED_READ.matcher(name);
            if(m.matches()) {
                String baseName = m.group(1);
                // Together with the pattern match this means the name ends in "/1".
                if(pendingMatches.isEmpty() && name.endsWith("1")) {
                    pendingMatches.add(new MatchInfo(baseName, read, mainStart, mainRes, matchStart, matchRes));
                    return;
                } else if(!pendingMatches.isEmpty()) {
                    MatchInfo firstPending = pendingMatches.get(0);
                    if(baseName.equals(firstPending.baseName) && name.endsWith("/2")) {
                        firstPending.bs.setName(baseName);
                        read.setName("No name");
                        sequenceClusterBuilder.addPairedMatch(
                                1,
                                firstPending.bs,
                                firstPending.mainStart,
                                firstPending.mainResidues,
                                firstPending.matchStart,
                                firstPending.matchResidues,
                                read,
                                mainStart,
                                mainRes,
                                matchStart,
                                matchRes);
                        pendingMatches.clear();
                        return;
                    }
                }

            }
            flushPendingMatches();
            sequenceClusterBuilder.addMatch(
                    read,
                    1,
                    mainStart,
                    mainRes,
                    matchStart,
                    matchRes);

        }

        /**
         * Adds each held read as an unpaired match and empties the list.
         */
        private void flushPendingMatches() {
            if(pendingMatches.isEmpty()) {
                return;
            }
            for(MatchInfo mi : pendingMatches) {
                sequenceClusterBuilder.addMatch(
                        mi.bs,
                        1,
                        mi.mainStart,
                        mi.mainResidues,
                        mi.matchStart,
                        mi.matchResidues);
            }
            pendingMatches.clear();
        }

    }


    /**
     * Gathers one read's padded bases, gap positions, placement and clipping, and in finish
     * converts them into a sequence plus aligned residue masks. The sequence builder is created on
     * the first data added.
     */
    static final class ReadBuilder implements Cleanupable {

        private String name;
        private boolean isComplemented;
        private SequenceBuilder builder;
        /**
         * Padded positions of read gaps in ascending order; null until the first gap is seen.
         */
        private int[] gaps;
        private int gapCount;
        private int dataAdded;
        private int declaredPaddedLength;
        /**
         * Zero-based padded consensus column where the read's first padded position lies; may be
         * negative.
         */
        private int paddedOffset;

        private int alignClipStart;
        private int alignClipEnd;
        private int qualityClipStart;
        private int qualityClipEnd;
        private boolean isPseudoRead;

        ReadBuilder(String name) {
            this.name = name;
        }

        @Override
        public void cleanup() {
            if(builder != null)
                builder.cleanup();
        }


        void setComplemented(boolean isComplemented) {
            this.isComplemented = isComplemented;
        }


        void setPaddedOffset(int paddedOffset) {
            this.paddedOffset = paddedOffset;
        }


        void setDeclaredPaddedLength(int declaredPaddedLength) {
            this.declaredPaddedLength = declaredPaddedLength;
        }

        int getDeclaredPaddedLength() {
            return declaredPaddedLength;
        }

        /**
         * Gap positions are recorded relative to the read's own padded data, as for the consensus.
         */
        void addData(String data, final char[] gapChars) {
            if(builder == null) {
                builder = FactoryManager.getInstance().getSequenceFactory().createBuilder();
                builder.setAlphabet(AlphabetTools.getDnaAlphabet());
            }
            builder.addSequenceData(data);
            for(int index = 0; (index = StringTools.indexOfAny(data, gapChars, index)) >= 0; ++index) {
                if(gaps == null || gapCount == gaps.length) {
                    gaps = extendArray(gaps);
                }
                gaps[gapCount++] = dataAdded + index;
            }
            dataAdded += data.length();
        }


        /**
         * The end is the unpadded length, so 100 padded positions with 4 gaps give an end of 96.
         */
        void setDefaultQualityClipping() {
            qualityClipStart = 0;
            qualityClipEnd = dataAdded - gapCount;
        }

        /**
         * A negative start or end collapses the range to 0..0; QA quality values of 0 and 0 arrive
         * here as -1 and 0 and take that branch. Other values are capped at the padded length.
         */
        void setQualityClipping(int start, int end) {
            if(end < start) {
                throw new IllegalArgumentException("quality clipping start after end");
            }
            if(start < 0 || end < 0) {
                qualityClipEnd = 0;
                qualityClipStart = 0;
            } else {
                this.qualityClipStart = Math.min(start, dataAdded);
                this.qualityClipEnd = Math.min(end, dataAdded);
            }

        }

        void setDefaultAlignClipping() {
            alignClipStart = 0;
            alignClipEnd = dataAdded;
        }

        /**
         * Both ends are clamped to the data, with the start no later than the end; start -1 and
         * end 150 on 120 positions become [0, 120).
         */
        void setAlignClipping(int start, int end) {
            if(end < start) {
                throw new IllegalArgumentException("align clipping start (" + start + ") after end (" + end + ")");
            }
            this.alignClipEnd = Math.max(0, Math.min(end, dataAdded));
            this.alignClipStart = Math.min(Math.max(start, 0), alignClipEnd);
        }

        void markAsPseudo() {
            isPseudoRead = true;
        }


        /**
         * Pseudo reads are discarded. Other reads get trim features for the quality-clipped ends,
         * an annotation when complemented, and a match built from their align-clipped window
         * placed against the consensus.
         */
        void finish(AceClusterBuilder clusterBuilder) {

            if(isPseudoRead) {
                builder.cleanup();
            } else {

                // Also turns a null array into an empty one, so the indexer and the loops below
                // always get an exact-length array.
                if(gaps == null || gapCount < gaps.length) {
                    gaps = changeLength(gaps, gapCount);
                }

                int seqLength = dataAdded - gapCount;

                BasicIndexer indexer = new GapListIndexer(gaps, dataAdded);

                // Both quality limits are mapped from padded to unpadded positions through the
                // read's gap list.
                int seqQualityClipStart = RegionTools.convertLastPosition(qualityClipStart, indexer);
                int seqQualityClipEnd = RegionTools.convertFirstPosition(qualityClipEnd, indexer);


                // The unpadded ranges before the quality start and after the quality end are
                // marked as trimmed.
                if(0 < seqQualityClipStart) {
                    builder.addFeature(TrimTools.getTrimFeature(0, seqQualityClipStart));
                }
                if(seqQualityClipEnd < seqLength) {
                    builder.addFeature(TrimTools.getTrimFeature(seqQualityClipEnd, seqLength));
                }
                builder.setName(name);
                if(isComplemented) {
                    builder.addAnnotation("assembly_reverse", null);
                }

                BasicSequence read = builder.finishBasic();

                // A read with no bases produces no match.
                if(read.getLength() == 0) {
                    return;
                }

                // Unpadded consensus position of the first aligned column; a read starting three
                // columns left of the consensus with no gaps before it gives -3.
                int mainSequenceStart = getUnpaddedPosition(clusterBuilder.mainSequenceGaps, paddedOffset + alignClipStart);
                boolean[] mainSequenceResidues = clusterBuilder.getMainSequenceResidues(paddedOffset + alignClipStart, alignClipEnd - alignClipStart);

                int mainSequenceResidueCount = ArrayTools.countOccurrences(mainSequenceResidues, true);

                int readStart = getUnpaddedPosition(gaps, alignClipStart);
                // Marks read bases in the same padded window as the consensus mask, so both arrays
                // have one entry per aligned column.
                boolean[] readResidues = new boolean[alignClipEnd - alignClipStart];
                Arrays.fill(readResidues, true);
                for(int i=0; i<gaps.length; i++) {
                    if(gaps[i] >= alignClipStart) {
                        if(gaps[i] >= alignClipEnd) {
                            break;
                        }
                        readResidues[gaps[i] - alignClipStart] = false;
                    }
                }

                // trim columns at both ends that contain a gap or lie outside the main sequence

                int cutOffLow = 0;
                int readResiduesCutOff = 0;
                int mainResiduesCutOff = 0;
                // Leading columns are dropped while the consensus position is still negative or
                // either side has a gap; the two counters record how many read and consensus bases
                // were dropped. With a start of -2 and no gaps, two columns go and the start ends
                // at 0.
                while(cutOffLow < readResidues.length &&
                        ((mainSequenceStart + mainResiduesCutOff ) < 0 ||
                        !readResidues[cutOffLow] ||
                        !mainSequenceResidues[cutOffLow])) {
                    if(readResidues[cutOffLow]) {
                        ++readResiduesCutOff;
                    }
                    if(mainSequenceResidues[cutOffLow]) {
                        ++mainResiduesCutOff;
                    }
                    ++cutOffLow;
                }

                int cutOffHigh = readResidues.length;
                // Number of consensus bases in the window beyond the consensus end; start 95 with
                // 10 bases on a length of 100 gives 5, and trailing columns are dropped until it
                // is not positive and both last entries are bases.
                int mainSequenceOverflow = mainSequenceStart + mainSequenceResidueCount - mainResiduesCutOff - clusterBuilder.getMainSequenceLength();
                while(cutOffLow < cutOffHigh &&
                        (0 < mainSequenceOverflow ||
                        !readResidues[cutOffHigh-1] ||
                        !mainSequenceResidues[cutOffHigh-1])) {
                    if(mainSequenceResidues[cutOffHigh-1]) {
                        --mainSequenceOverflow;
                    }
                    --cutOffHigh;
                }
                // gaps in both
                int gapsInBoth = 0;
                for(int i=cutOffLow; i<cutOffHigh; i++) {
                    if(!readResidues[i] && !mainSequenceResidues[i]) {
                        ++gapsInBoth;
                    }
                }



                // Arrays are rebuilt only when trimming or double gaps changed them; both start
                // positions advance by the bases dropped on the left.
                if(0 < cutOffLow || cutOffHigh < readResidues.length || 0 < gapsInBoth) {
                    readStart += readResiduesCutOff;
                    mainSequenceStart += mainResiduesCutOff;
                    boolean[] tmpMain = new boolean[cutOffHigh - cutOffLow - gapsInBoth];
                    boolean[] tmpRead = new boolean[cutOffHigh - cutOffLow - gapsInBoth];
                    int tmpPos = 0;
                    for(int i=cutOffLow; i<cutOffHigh; i++) {
                        boolean isMainResidue = mainSequenceResidues[i];
                        boolean isReadResidue = readResidues[i];
                        if(isMainResidue || isReadResidue) {
                            tmpMain[tmpPos] = isMainResidue;
                            tmpRead[tmpPos] = isReadResidue;
                            ++tmpPos;
                        }
                    }
                    mainSequenceResidues = tmpMain;
                    readResidues = tmpRead;
                }

                // Nothing aligned remains after trimming, so the read is not submitted.
                if(mainSequenceResidues.length == 0) {
                    return;
                }

                clusterBuilder.submitMatch(read, mainSequenceStart, mainSequenceResidues, readStart, readResidues);
            }
        }

    }


    /**
     * Keeps the counts from the AS header and forwards each finished contig to the caller's
     * target.
     */
    static final class AceSequenceClusterTarget {

        private final Target<ClcObject> clusters;

        private int declaredClusterCount;
        private int declaredReadCount;


        public AceSequenceClusterTarget(Target<ClcObject> target) {
            clusters = target;
        }

        void addCluster(AssemblySequenceCluster cluster) {
            clusters.put(cluster);
        }

        int getDeclaredClusterCount() {
            return declaredClusterCount;
        }

        int getDeclaredReadCount() {
            return declaredReadCount;
        }

        void setDeclaredClusterCount(int declaredClusterCount) {
            this.declaredClusterCount = declaredClusterCount;
        }

        void setDeclaredReadCount(int declaredReadCount) {
            this.declaredReadCount = declaredReadCount;
        }

    }


    /**
     * Switches the tokenizer syntax between names, base data and ordinary tokens; each start
     * method must be paired with its end method before numbers or identifiers are read again.
     */
    static final class AceScanner extends GeneralScanner {

        AceScanner(Reader r) {
            super(r, 2048);
        }

        /**
         * Every character from 33 to 255 is a word character and '"' quotes, so names with
         * punctuation such as slashes or dots come back as one token and quoted names are
         * accepted.
         */
        void startNameBlock() {
            st.resetSyntax();
            st.whitespaceChars(0, 32);
            st.wordChars(33, 255);
            st.quoteChar('\"');
        }

        /**
         * Restores the ordinary syntax: letters and characters 160 to 255 form words and numbers
         * are parsed.
         */
        void endNameBlock() {
            st.resetSyntax();
            st.wordChars('a','z');
            st.wordChars('A','Z');
            st.wordChars(160, 255);
            st.whitespaceChars(0, 32);
            st.parseNumbers();
            init();
        }

        /**
         * Digits are not word characters here and numbers are not parsed, so only runs of letters,
         * '*' and '-' become words.
         */
        void startBasesBlock() {
            st.resetSyntax();
            st.eolIsSignificant(false);
            st.whitespaceChars(0, 32);
            st.wordChars('a','z');
            st.wordChars('A','Z');
            st.wordChars('*','*');
            st.wordChars('-','-');
        }

        /**
         * Restores ordinary syntax after base data, with '_' also allowed in words.
         */
        void endBasesBlock() {
            st.resetSyntax();
            st.eolIsSignificant(false);
            st.whitespaceChars(0, 32);
            st.parseNumbers();
            st.wordChars('a','z');
            st.wordChars('A','Z');
            st.wordChars('_','_');
        }

    }


    /**
     * Subtracts one for each gap strictly before the position, relying on ascending order; with
     * gaps {2, 5}, padded 6 maps to 4 and padded 5 also maps to 4.
     */
    private static int getUnpaddedPosition(int[] gaps, int paddedPosition) {
        int result = paddedPosition;
        for(int gap : gaps) {
            if(gap >= paddedPosition) {
                break;
            }
            --result;
        }
        return result;
    }


    /**
     * A null array starts at 10 slots and others grow to one and a half times plus one, so 10
     * becomes 16.
     */
    private static int[] extendArray(int[] array) {
        return changeLength(array, array == null ? 10 : (3 * array.length / 2 + 1));
    }


    /**
     * Copies the common prefix into a new array, truncating or zero-filling; a null input yields
     * an all-zero array of the new length.
     */
    private static int[] changeLength(int[] array, int newLength) {
        int[] tmp = new int[newLength];
        if(array != null) {
            System.arraycopy(array, 0, tmp, 0, Math.min(newLength, array.length));
        }
        return tmp;
	}


}
