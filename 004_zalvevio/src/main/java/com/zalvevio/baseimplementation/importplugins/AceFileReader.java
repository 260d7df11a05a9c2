/*
 * Reads an ACE-style assembly text stream record by record and hands one AssemblySequenceCluster
 * per contig to a Target. readContigs takes the contig count from the AS header and runs
 * readContig once per contig, each with a fresh ContigBuilder. The builder collects the gapped
 * consensus, then the AF placements, then each RD read. ReadBuilder.emitTo turns each read into
 * gap masks that ContigBuilder.addSequence passes to the cluster builder, joining adjacent "/1"
 * and "/2" mates into paired matches. AceScanner switches token syntax per field, so the read
 * methods must be called in file order. ContigBuilder owns its temporaries until build hands them
 * on or cleanup disposes them.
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

public final class AceFileReader {

    /**
     * Parsing, IO and stop exceptions propagate to the caller. Clusters for contigs finished
     * before a failure have already been put into target.
     */
    public static void readAceFile(Reader source, Target<ClcObject> target, Activity a) throws IOException, ParseException, InterruptedException {
        AceScanner scanner = new AceScanner(source);
        ResultSink sink = new ResultSink(target);
        readContigs(scanner, sink, a);
    }

    static void readContigs(AceScanner is, ResultSink results, Activity a) throws IOException, ParseException, InterruptedException {
        readAssemblyHeader(is, results);
        // The contig count comes from the AS header and is read once. With zero contigs the loop
        // never runs, so the 1d / countContigs share below is never computed.
        for (int i = 0, countContigs = results.getContigCount(); i < countContigs; ++i) {
            a.checkStop();
            a.setCurrentActivity(String.format("contig %,d of %,d", i + 1, countContigs));

            ContigBuilder builder = new ContigBuilder();
            try {
                // Each contig gets an equal share of the progress through a child activity, and
                // its cluster is emitted as soon as it is built.
                results.emit(readContig(is, builder, a.getChildActivity(1d / countContigs)));
            } finally {
                // Runs on both success and failure, so temporary storage from a contig that failed
                // mid-parse is released before the exception leaves.
                builder.cleanup();
            }
            a.setProgress((i + 1d) / countContigs);
            // Tag blocks that follow the contig are consumed so that the next iteration starts at
            // a CO record.
            skipTags(is);
        }
    }

    static AssemblySequenceCluster readContig(AceScanner is, ContigBuilder builder, Activity a) throws IOException, ParseException, InterruptedException {
        readContigHeader(is, builder);
        readOptionalBaseQualities(is, builder);
        // One AF record is read per expected read. The stop check runs when i is 0, 1024, 2048 and
        // so on, because the low ten bits are then zero.
        for (int i = 0, c = builder.getExpectedReadCount(); i < c; ++i) {
            readAssembledFrom(is, builder);
            if ((i & 0x3ff) == 0) {
                a.checkStop();
            }
        }
        // Must run after every AF record and before the first RD lookup, because readFor reads the
        // stored placements in IO mode.
        builder.flush();
        // Runs tag-count times, but each BS record is optional, so fewer records are also
        // accepted.
        for (int i = 0, c = builder.getTagCount(); i < c; ++i) {
            readOptionalBaseSegments(is, builder);
        }
        skipTags(is);
        boolean reversed = false;
        for (int i = 0; i < builder.getExpectedReadCount(); ++i) {
            String nextRead = readReadHeader(is, builder);
            // A read that AceReadNames.isReferenceRead accepts for this contig name is marked
            // discarded, so removeRead drops it. It also switches the result to a reference
            // assembly.
            if (AceReadNames.isReferenceRead(nextRead, builder.getName())) {
                reversed = true;
                builder.skipRead(nextRead);
            }
            readOptionalReadTrim(is, builder, nextRead);
            readOptionalReadDescription(is, builder, nextRead);
            skipTags(is);
            // Emits the read to the contig, or drops it if it was discarded, and frees its builder
            // before the next RD record.
            builder.removeRead(nextRead);
            if ((i & 0x3ff) == 0) {
                a.checkStop();
            }
        }
        a.checkStop();
        AssemblySequenceCluster cluster = builder.build(reversed, a);
        return cluster;
    }

    static void readAssemblyHeader(AceScanner is, ResultSink results) throws IOException, ParseException {
        ScannerTools.checkId(is, "AS");

        // The first number drives the contig loop. The second is stored in the sink.
        results.setContigCount(ScannerTools.readNonNegativeInteger(is));
        results.setSequenceCount(ScannerTools.readNonNegativeInteger(is));
    }

    static void readContigHeader(AceScanner is, ContigBuilder builder) throws IOException, ParseException {
		ScannerTools.checkId(is, "CO");
		// Name syntax lets the contig name hold punctuation or be quoted; field syntax is restored
		// right after.
		is.useNameSyntax();
		builder.setName(ScannerTools.readPossiblyQuotedId(is));
		is.useFieldSyntax();
		{
			// The first number is used as the consensus length counted in characters, gap
			// characters included. The second is the number of reads expected in AF and RD
			// records.
			builder.setDeclaredReadCount(ScannerTools.readNonNegativeInteger(is));
			builder.setExpectedReadCount(ScannerTools.readNonNegativeInteger(is));
		}
		builder.setTagCount(ScannerTools.readNonNegativeInteger(is));
		// The U/C orientation flag of the consensus is checked and discarded.
		ScannerTools.readIdOneOf(is, new String[]{"U", "C"});
		is.useSequenceSyntax();
        int position = 0;
        // Sequence tokens may span several lines and are read until at least the expected number
        // of characters is consumed. For example, if 60 are expected, lines of 50 and 10 stop
        // exactly at 60, while lines of 50 and 15 reach 65 and throw below.
        while (position < builder.getDeclaredReadCount()) {
            String data = ScannerTools.readId(is);
            builder.appendConsensus(data, GAP_CHARS);
            position += data.length();
        }
		is.useTagSyntax();
        // Called only after the whole consensus has been appended, because the cluster builder is
        // sized from the consensus builder's length.
        builder.prepareBuilder();
        if (position != builder.getDeclaredReadCount()) {
            throw new ParseException(is.getLineNumber() + ": Consensus data has length " + position + ", expected: " + builder.getDeclaredReadCount(), is.getLineNumber());
        }
	}

    static void readOptionalBaseQualities(AceScanner is, ContigBuilder builder) throws IOException, ParseException {
        if (!ScannerTools.peekCheckId(is, "BQ")) {
            return;
        }
        readBaseQualities(is, builder);
    }

    static void readBaseQualities(AceScanner is, ContigBuilder builder) throws IOException, ParseException {
        ScannerTools.checkId(is, "BQ");
        // Reads one integer per consensus base, gaps excluded, and discards the values. For
        // "AC*GT" four values are consumed.
        for (int i = 0, countGaps = builder.getMissingReadCount(); i < countGaps; ++i) {
            ScannerTools.readInteger(is);
        }
    }

    static void readAssembledFrom(AceScanner is, ContigBuilder builder) throws IOException, ParseException {
        ScannerTools.checkId(is, "AF");
        is.useNameSyntax();
        String readId = ScannerTools.readPossiblyQuotedId(is);
        boolean isComplimented;
        is.useFieldSyntax();
        // Index 1 is "C", which marks the read as complemented.
        isComplimented = ScannerTools.readIdOneOf(is, new String[]{"U", "C"}) == 1;
        // The position is 1-based; addReadInfo shifts it to 0-based.
        int leftPosition = ScannerTools.readInteger(is);
        builder.addReadInfo(readId, isComplimented, leftPosition);
    }

    static void readOptionalBaseSegments(AceScanner is, ContigBuilder builder) throws IOException, ParseException {
        if (!ScannerTools.peekCheckId(is, "BS")) {
            return;
        }
        readBaseSegment(is, builder);
    }

    /**
     * All fields of a BS record are read and discarded. Field syntax is left active for the next
     * record.
     */
    static void readBaseSegment(AceScanner is, ContigBuilder builder) throws IOException, ParseException {
        ScannerTools.checkId(is, "BS");
        ScannerTools.readInteger(is);
        ScannerTools.readInteger(is);
        is.useNameSyntax();
        ScannerTools.readPossiblyQuotedId(is);
        is.useFieldSyntax();
    }

    static String readReadHeader(AceScanner is, ContigBuilder builder) throws IOException, ParseException {
        ScannerTools.checkId(is, "RD");
        is.useNameSyntax();
        String readName = ScannerTools.readPossiblyQuotedId(is);
        is.useFieldSyntax();
        // The first number is checked against the count of read characters with gaps included. The
        // next two numbers are read and ignored.
        builder.setReadLength(readName, ScannerTools.readNonNegativeInteger(is));
        ScannerTools.readNonNegativeInteger(is);
        ScannerTools.readNonNegativeInteger(is);
        is.useSequenceSyntax();
        int position = 0;
        // Same loop as for the consensus: tokens are read until the length is reached, and
        // overshooting throws below.
        while (position < builder.getReadLength(readName)) {
            String data = ScannerTools.readId(is);
            builder.appendReadData(readName, data, GAP_CHARS);
            position += data.length();
        }
        is.useTagSyntax();
        if (position != builder.getReadLength(readName)) {
            throw new ParseException(is.getLineNumber() + ": Read data has length " + position + ", expected: " + builder.getReadLength(readName), is.getLineNumber());
        }
        return readName;
    }

    static void readOptionalReadTrim(Scanner is, ContigBuilder builder, String readName) throws IOException, ParseException {
        if (!ScannerTools.peekCheckId(is, "QA")) {
            // Without a QA record the read keeps its whole extent for both quality and alignment
            // clipping.
            builder.finishRead(readName);
            return;
        }
        readReadTrim(is, builder, readName);
    }

    static void readReadTrim(Scanner is, ContigBuilder builder, String readName) throws IOException, ParseException {
        ScannerTools.checkId(is, "QA");
        // The four integers are passed in file order: the quality range, then the alignment range,
        // both 1-based.
        builder.setClipping(readName,
                ScannerTools.readInteger(is),
                ScannerTools.readInteger(is),
                ScannerTools.readInteger(is),
                ScannerTools.readInteger(is));
    }

    static void readOptionalReadDescription(Scanner is, ContigBuilder builder, String readName) throws IOException, ParseException {
        if (!ScannerTools.peekCheckId(is, "DS")) {
            return;
        }
        skipReadDescription(is, builder, readName);
    }

    static void skipReadDescription(Scanner is, ContigBuilder builder, String readName) throws IOException, ParseException {
        ScannerTools.checkId(is, "DS");
        // The rest of the DS line is ignored without being tokenized.
        is.skipLine();
    }

    static void skipTags(Scanner is) throws IOException, ParseException {
        while (true) {
            Token token = is.peekNextToken();
            if (token.getType() != Token.ID) {
                return;
            }
            // Tag skipping continues only while the next token is an id whose text occurs within
            // "RT CT WA". Any other token ends the loop without being consumed.
            if ("RT CT WA".indexOf((String) token.getValue()) < 0) {
                return;
            }
            is.nextToken();
            // The id is consumed first, and then the brace block that follows it.
            skipBlock(is);
        }
    }

    static void skipBlock(Scanner is) throws IOException, ParseException {
        // An opening brace is required. Each later token raises or lowers the nesting level, so "{
        // a { b } }" goes 1, 2, 1, 0 and stops after the closing brace that matches.
        ScannerTools.checkTokenType(is, Token.LCURL);
        for (int level = 1; 0 < level; ) {
            TokenConst type = is.peekNextToken().getType();
            if (type == Token.RCURL) {
                --level;

            } else if (type == Token.LCURL) {
                ++level;

            }
            is.nextToken();
        }
    }

    /**
     * Carries the target and the header counts between readAssemblyHeader and readContigs.
     */
    static final class ResultSink {
        public ResultSink(Target<ClcObject> target) {
            this.target = target;
        }

        void emit(AssemblySequenceCluster cluster) {
            target.put(cluster);
        }

        int getContigCount() {
            return contigCount;
        }

        void setContigCount(final int contigCount) {
            this.contigCount = contigCount;
        }

        void setSequenceCount(final int sequenceCount) {
            this.sequenceCount = sequenceCount;
        }
        private final Target<ClcObject> target;
        private int contigCount;
        private int sequenceCount;
    }
    /**
     * Builds one contig from the consensus and its reads. Per-read state lives either in
     * ReadBuilders created from AF records or, for very large contigs, in IO-backed name,
     * orientation and offset storage. Every temporary is registered in objects until build
     * deregisters what it hands on.
     */
    static final class ContigBuilder implements Cleanupable {
        ContigBuilder() {
            // Registered at once so that cleanup disposes the consensus builder if parsing fails
            // before build.
            sequenceBuilder = FactoryManager.getInstance().getSequenceFactory().createBuilder();
            objects.registerCleanupable(sequenceBuilder);
            sequenceBuilder.setAlphabet(AlphabetTools.getDnaAlphabet());
            // An empty array rather than null, so appendConsensus can grow it without a null
            // check. Growth then goes 1, 2, 4, 7, 11.
            gapPositions = new int[0];
        }

        void setName(String name) {
            this.name = name;
            sequenceBuilder.setName(name);
        }

        String getName() {
            return name;
        }

        /**
         * Returns the builder for a read, creating it on first access
         * @param readName Name of the read
         * @return Builder for the read
         * @throws IllegalArgumentException If the requested read is unknown
         */
        private ReadBuilder readFor(String readName) {
            ReadBuilder result = readsByName.get(readName);
            // A new builder is created only while fewer than the expected number are live. Reads
            // removed by removeRead free a slot.
            if (result != null) {
                // Reusing existing sequence builder
            } else if (readsByName.size() < getExpectedReadCount()) {
                // Creating a new sequence builder
                result = new ReadBuilder(readName);
                // Only in IO mode, where AF records stored orientation and offset by index instead
                // of creating builders.
                if (readNames != null) {
                    // Defaulting from underlying storage
                    int index;
                    // When RD records come in AF order, the name at readsFinished matches and the
                    // linear search by indexOf is avoided.
                    if (readName.equals(readNames.getList().get(readsFinished))) {
                        // Linear list
                        index = readsFinished;
                    } else {
                        // Not in linear order
                        index = readNames.getList().indexOf(readName);
                        if (index < 0) {
                            throw new IllegalArgumentException("Unknown read " + readName);
                        }
                    }
                    result.setReverse(readReversed.get(index));
                    result.setOffset(readOffsets.get(index));
                }
                readsByName.put(readName, result);
                // Registered so that a failure before removeRead still disposes the read's
                // sequence builder.
                objects.registerCleanupable(result);
            } else {
                throw new IllegalArgumentException("Unknown read " + readName);
            }
            return result;
        }

        void appendConsensus(String data, char[] partialGapChars) {
            sequenceBuilder.addSequenceData(data);
            int index = 0;
            // Records the padded index of every '*' or '-' character. For chunks "AC*G" then "*T",
            // the gaps are 2 and 4, and consensusLength ends at 6.
            while (0 <= (index = StringTools.indexOfAny(data, partialGapChars, index))) {
                if (gapPositions.length == gapCount) {
                    gapPositions = growIntArray(gapPositions);
                }

                // Indexes are in padded consensus coordinates and ascending, which coverageMask
                // and countGapsBefore rely on.
                gapPositions[gapCount++] = consensusLength + index;
                ++index;
            }
            consensusLength += data.length();
        }

        public void prepareBuilder() {
            clusterBuilder = FactoryManager.getInstance().getSequenceClusterFactory().createBuilder(sequenceBuilder.getSequenceLength(), false);
            objects.registerCleanupable(clusterBuilder);
            // Trims the array to exactly gapCount entries. countGapsBefore walks the whole array,
            // and leftover zero slots would count as extra gaps.
            gapPositions = copyIntArray(gapPositions, gapCount);
        }

        void addReadInfo(String readId, boolean isComplimented, int leftPosition) throws IOException {
            // Converts the AF position from 1-based to 0-based.
            leftPosition--;

            // Small contigs create the read builder now; large ones store the placement by AF
            // index.
            if (readNames == null) {
                ReadBuilder read = readFor(readId);
                read.setReverse(isComplimented);
                read.setOffset(leftPosition);

            } else {
                // In IO mode, more AF records than the expected count are rejected because the
                // arrays were sized to that count.
                if (readsAdded == expectedReadCount) {
                    throw new IOException("Declared read count exceeded");
                }
                readNames.add(readId);
                if (isComplimented) {
                    // Only complemented reads write a bit.
                    readReversed.set(readsAdded, true);
                }
                readOffsets.set(readsAdded, leftPosition);
                ++readsAdded;
            }
        }

        void flush() {
            // Only IO mode has buffered storage to flush.
            if ((readNames != null)) {
                readNames.flush();
                readReversed.close();

            }
        }

        void finishRead(String readName) {
            // Without a QA record, quality clipping spans the data length minus gaps, and
            // alignment clipping spans the full padded length.
            readFor(readName).resetQualityClip();
            readFor(readName).resetAlignClip();
        }

        void setClipping(String readName, int start1, int end1, int start2, int end2) {
            // Starts shift from 1-based to 0-based and ends are kept, so "QA 5 100 3 102" gives
            // quality [4,100) and alignment [2,102).
            if (start2 != -1 || end2 != -1) {
                readFor(readName).setQualityClip(start1 - 1, end1);
                readFor(readName).setAlignClip(start2 - 1, end2);

            } else {
                // When both alignment values are -1, the read is dropped at emit time.
                readFor(readName).discard();
            }
        }

        void setReadLength(String readName, int unpaddedLength) {
            readFor(readName).setLength(unpaddedLength);
        }

        int getReadLength(String readName) {
            return readFor(readName).getLength();
        }

        void appendReadData(String readName, String data, char[] partialGapChars) {
            readFor(readName).appendData(data, partialGapChars);
        }

        void removeRead(String readName) {
            // emitTo runs before the read leaves the map. Advancing readsFinished keeps the fast
            // path in readFor aligned with the AF order.
            readFor(readName).emitTo(this);
            ReadBuilder read = readsByName.remove(readName);
            objects.deregisterCleanupable(read);
            ++readsFinished;
        }

        void skipRead(String readName) {
            readFor(readName).discard();
        }

        int getDeclaredReadCount() {
            return declaredReadCount;
        }

        int getMissingReadCount() {
            // Padded consensus length minus gap count, which is the consensus length without gaps.
            // It sets the BQ value count and the right-hand overhang limit in emitTo.
            return consensusLength - gapCount;
        }

        void setDeclaredReadCount(int declaredReadCount) {
            this.declaredReadCount = declaredReadCount;
        }

        int getExpectedReadCount() {
            return expectedReadCount;
        }

        void setExpectedReadCount(int expectedReadCount) {
            this.expectedReadCount = expectedReadCount;
            // At or above READS_IN_IO_SIZE, AF data goes to IO-backed storage sized to the
            // expected count, instead of one builder per read.
            if (READS_IN_IO_SIZE <= expectedReadCount) {
                readNames = new IoListBuffer<String>(new DefaultIoList<String>());
                readReversed = IoArrayFactory.createBooleanArray(expectedReadCount).createSession();
                readOffsets = IoArrayFactory.createIntArray(expectedReadCount).createSession();
            }
        }

        int getTagCount() {
            return tagCount;
        }

        void setTagCount(final int tagCount) {
            this.tagCount = tagCount;
        }

        AssemblySequenceCluster build(boolean reversed, Activity a) throws InterruptedException {
            // A held "/1" read whose mate never came is added as a single match before the cluster
            // is finished.
            flushPendingPairs();

            if ((readNames != null)) {
                readNames.getList().clear();
                readReversed.getIoArray().cleanup();
                readOffsets.getIoArray().cleanup();
            }

            Sequence sequence = sequenceBuilder.finish();
            // Deregistered so that cleanup's disposeAll leaves the finished consensus to the
            // cluster.
            objects.deregisterCleanupable(sequenceBuilder);
            clusterBuilder.setMainSequence(sequence);

            AssemblySequenceCluster result;
            // Set when a reference read was seen in readContig. Otherwise a de novo result is
            // built.
            if (reversed) {
                result = clusterBuilder.createReferenceAssemblyResult(name, ConflictResolutionMode.DEFAULT, false, a);

            } else {
                result = clusterBuilder.createDeNovoAssemblyResult(name, a);

            }
            objects.deregisterCleanupable(clusterBuilder);
            return result;
        }

        @Override
        public void cleanup() {
            if ((readNames != null)) {
                readNames.getList().clear();
                readReversed.getIoArray().cleanup();
                readOffsets.getIoArray().cleanup();
            }
            // Disposes every object still registered, for example the cluster builder when build
            // never ran.
            objects.disposeAll();
        }

        /**
         * True marks a consensus base and false a consensus gap within [start, start + length).
         * Positions outside the consensus stay true. With gaps {2,4}, start 1 and length 4, the
         * result is true, false, true, false.
         */
        boolean[] coverageMask(int start, int length) {
            boolean[] result = new boolean[length];
            Arrays.fill(result, true);
            for (int i = 0; i < gapCount; ++i) {
                if (gapPositions[i] < start) {
                    continue;
                }
                if (gapPositions[i] >= start + length) {
                    break;
                }
                result[gapPositions[i] - start] = false;
            }
            return result;
        }

        public void addSequence(BasicSequence sequence, int offset, boolean[] mask, int offset2, boolean[] mask2) {
            String name = sequence.getName();
            Matcher m = READ_NAME_PATTERN.matcher(name);
            // Only names ending in "/1" or "/2" take part in pairing; others go straight to a
            // single match.
            if (m.matches()) {
                String baseName = m.group(1);
                // A "/1" read is held only when nothing is pending, so at most one read is ever
                // held.
                if (pendingPairs.isEmpty() && name.endsWith("1")) {
                    // Store the first read of a pair (the one with the /1 suffix) until its mate arrives
                    PendingPair pair = new PendingPair(baseName, sequence, offset, mask, offset2, mask2);
                    pendingPairs.add(pair);
                    return;
                }
                if (!pendingPairs.isEmpty()) {
                    PendingPair pair = pendingPairs.get(0);

                    // Pairing needs the read right after the held one to be its "/2" mate. For
                    // example "r7/1" then "r7/2" pair, but "r7/1" then "r8/1" are both added
                    // single.
                    if (baseName.equals(pair.baseName) && name.endsWith("/2")) {
                        // The first mate takes the base name and the second is renamed "No name",
                        // so the pair carries one name.
                        pair.sequence.setName(baseName);
                        sequence.setName("No name");

                        clusterBuilder.addPairedMatch(
                                1,
                                pair.sequence,
                                pair.start,
                                pair.mask,
                                pair.start2,
                                pair.mask2,
                                sequence,
                                offset,
                                mask,
                                offset2,
                                mask2);

                        pendingPairs.clear();
                        return;
                    }
                }
            }
            // Pending reads without a mate are added as single matches
            flushPendingPairs();
            clusterBuilder.addMatch(sequence, 1, offset, mask, offset2, mask2);
        }

        /**
         * Adds each held read as an unpaired match.
         */
        private void flushPendingPairs() {
            if (pendingPairs.isEmpty()) {
                return;
            }

            for (PendingPair pair : pendingPairs) {
                clusterBuilder.addMatch(
                        pair.sequence,
                        1,
                        pair.start,
                        pair.mask,
                        pair.start2,
                        pair.mask2);

            }
            pendingPairs.clear();
        }

        /**
         * Holds every temporary this contig owns. cleanup disposes whatever is still registered.
         */
        private TemporaryObjectManager objects = new TemporaryObjectManager();
        private SequenceClusterBuilder clusterBuilder;
        private final SequenceBuilder sequenceBuilder;
        private int consensusLength;
        /**
         * Padded consensus indexes of gap characters. The first gapCount entries are valid until
         * prepareBuilder trims the array.
         */
        private int[] gapPositions;
        private int gapCount;
        /**
         * Builders for reads currently in flight, keyed by name.
         */
        private Map<String, ReadBuilder> readsByName = new HashMap<String, ReadBuilder>();
        /**
         * Number of AF records stored in IO mode, used as the index for the next placement.
         */
        private int readsAdded;
        /**
         * Number of reads already emitted. It is the expected AF index of the next RD read.
         */
        private int readsFinished;
        /**
         * Non-null only in IO mode, together with readReversed and readOffsets.
         */
        private IoListBuffer<String> readNames;
        private IoArray.Session.Boolean readReversed;
        private IoArray.Session.Int readOffsets;
        private String name;
        /**
         * Used as the expected consensus length in characters.
         */
        private int declaredReadCount;
        private int expectedReadCount;
        private int tagCount;
        private List<PendingPair> pendingPairs = new ArrayList<PendingPair>();
    }

    /**
     * Keeps a "/1" read's addSequence arguments until its mate arrives or it is flushed as a
     * single match.
     */
    static final class PendingPair {
        public PendingPair(String baseName, BasicSequence sequence, int offset, boolean[] mask, int offset2, boolean[] mask2) {
            this.baseName = baseName;
            this.sequence = sequence;
            this.start = offset;
            this.mask = mask;
            this.start2 = offset2;
            this.mask2 = mask2;
        }
        private String baseName;
        private final BasicSequence sequence;
        private final int start;
        private final boolean[] mask;
        private final int start2;
        private final boolean[] mask2;
    }
    /**
     * Collects one read's padded data, gap positions, placement and clipping, then converts them
     * into masks for ContigBuilder.addSequence.
     */
    static final class ReadBuilder implements Cleanupable {
        ReadBuilder(String readName) {
            this.readName = readName;
        }

        @Override
        public void cleanup() {
            // The sequence builder exists only once data has been appended.
            if (builder != null) {
                builder.cleanup();
            }
        }

        void setReverse(boolean reverse) {
            this.reverse = reverse;
        }

        void setOffset(int offset) {
            this.offset = offset;
        }

        void setLength(int unpaddedLength) {
            this.length = unpaddedLength;
        }

        int getLength() {
            return length;
        }

        void appendData(String data, char[] partialGapChars) {
            // The builder is created on the first data chunk. Gap tracking starts from null and
            // grows to 10 slots, then 16, then 25.
            if (builder == null) {
                builder = FactoryManager.getInstance().getSequenceFactory().createBuilder();
                builder.setAlphabet(AlphabetTools.getDnaAlphabet());
            }
            builder.addSequenceData(data);
            int index = 0;
            while (0 <= (index = StringTools.indexOfAny(data, partialGapChars, index))) {
                if ((gapPositions == null) || (gapCount == gapPositions.length)) {
                    gapPositions = growIntArray(gapPositions);
                }
                gapPositions[gapCount++] = dataLength + index;
               ++index;
            }
            dataLength += data.length();
        }

        void resetQualityClip() {
            qualityStart = 0;
            qualityEnd = dataLength - gapCount;
        }

        void setQualityClip(int start, int end) {
            if (end < start) {
                throw new IllegalArgumentException("quality clipping start after end");
            }
            // A negative start or end gives an empty quality range.
            if (start < 0 || end < 0) {
                qualityStart = qualityEnd = 0;

            } else {
                qualityStart = start;
                qualityEnd = end;
            }
        }

        void resetAlignClip() {
            alignStart = 0;
            alignEnd = dataLength;
        }

        void setAlignClip(int start, int end) {
            if (end < start) {
                throw new IllegalArgumentException("align clipping start (" + start + ") after end (" + end + ")");
            }
            alignStart = start;
            alignEnd = end;
        }

        void discard() {
            discarded = true;
        }

        void emitTo(ContigBuilder contig) {
            // A discarded read's builder is disposed, and nothing reaches the contig.
            if (discarded) {
                builder.cleanup();
                return;
            }
            if ((gapPositions == null) || (gapCount < gapPositions.length)) {
                // The exact-length array is needed because countGapsBefore and the mask loop below
                // walk every entry. For a read with no gaps this yields an empty array.
                gapPositions = copyIntArray(gapPositions, gapCount);
            }

            int unpaddedLength = dataLength - gapCount;

            // The quality range is mapped through the read's gap list. Bases outside it get trim
            // features at the start and at the end.
            GapListIndexer fromPadded = new GapListIndexer(gapPositions, dataLength);
            int trimStart = RegionTools.convertLastPosition(qualityStart, fromPadded);
            int trimEnd = RegionTools.convertFirstPosition(qualityEnd, fromPadded);
            if (0 < trimStart) {
                builder.addFeature(TrimTools.getTrimFeature(0, trimStart));
            }
            if (trimEnd < unpaddedLength) {
                builder.addFeature(TrimTools.getTrimFeature(trimEnd, unpaddedLength));
            }
            builder.setName(readName);
            if (reverse) {
                // The complemented orientation travels with the sequence as an annotation.
                builder.addAnnotation("assembly_reverse", null);
            }
            BasicSequence readSequence = builder.finishBasic();
            // An empty read is not added to the cluster.
            if (readSequence.getLength() == 0) {
                return;
            }

            final int readLength = alignEnd - alignStart;
            // Consensus position of the alignment window's start with preceding consensus gaps
            // removed. It is negative when the read starts left of the contig.
            int left1 = countGapsBefore(contig.gapPositions, offset + alignStart);
            // Consensus mask over the same padded window that the read's alignment range covers.
            // consensusBases counts its true entries.
            boolean[] ms1 = contig.coverageMask(offset + alignStart, alignEnd - alignStart);
            int consensusBases = ArrayTools.countOccurrences(ms1, true);
            int left2 = countGapsBefore(gapPositions, alignStart);
            // Read mask: true for a read base and false for a read gap in the window.
            boolean[] ms2 = new boolean[readLength];
            Arrays.fill(ms2, true);
            for (int j = 0; j < gapPositions.length; ++j) {
                if (gapPositions[j] < alignStart) {
                    continue;
                }
                if (gapPositions[j] >= alignEnd) {
                    break;
                }
                ms2[gapPositions[j] - alignStart] = false;
            }
            int scan;
            int left2offset = 0;
            int left1offset = 0;
            // Skips leading columns until one lies at a non-negative consensus position and has
            // both a read base and a consensus base. For example, with left1 of -2 and all bases
            // present, scan stops at 2 with both offsets at 2.
            for (scan = 0; scan < ms2.length; ++scan) {
                // Stop at the first read base aligned to a consensus base inside the contig
                if (left1 + left1offset >= 0 && ms2[scan] && ms1[scan]) {
                    break;
                }
                if (ms2[scan]) {
                    ++left2offset;
                }
                if (ms1[scan]) {
                    ++left1offset;
                }
            }
            int skipEnd = ms2.length;
            // Starts as left1 + consensusBases - left1offset - consensus length without gaps. Each
            // consensus base trimmed from the right lowers it by one.
            int overhang = left1 + consensusBases - left1offset - contig.getMissingReadCount();

            // Trims trailing columns until overhang is at most zero and the last column has both a
            // read base and a consensus base.
            while (scan < skipEnd) {
                // Stop at the last read base aligned to a consensus base inside the contig
                if (overhang <= 0 && ms2[skipEnd - 1] && ms1[skipEnd - 1]) {
                    break;
                }
                if (ms1[skipEnd - 1]) {
                    --overhang;
                }
                --skipEnd;
            }
            // Columns that are gaps in both the read and the consensus carry nothing, so they are
            // dropped when the masks are copied.
            int emptyCount = 0;
            for (int i = scan; i < skipEnd; ++i) {
                // Gap in both the read and the consensus
                if (!ms2[i] && !ms1[i]) {
                    ++emptyCount;
                }
            }

            // Copy interesting parts
            if ((0 < scan) || skipEnd < ms2.length || emptyCount > 0) {
                // The start positions move past the skipped columns, counting only real bases.
                left2 += left2offset;
                left1 += left1offset;

                // Sized to the kept columns minus the empty pairs, which equals what the copy loop
                // writes.
                boolean[] ms1t = new boolean[skipEnd - scan - emptyCount];
                boolean[] ms2t = new boolean[skipEnd - scan - emptyCount];
                int ti = 0;
                for (int i = scan; i < skipEnd; ++i) {
                    // Copy position if
                    // Contained in the consensus
                    if (ms1[i] ||
                            // Not an empty pair
                            ms2[i]) {
                        ms1t[ti] = ms1[i];
                        ms2t[ti] = ms2[i];
                        ++ti;
                    }
                }
                ms1 = ms1t;
                ms2 = ms2t;
            }

            // Nothing of the read overlaps the consensus.
            if (ms1.length == 0) {
                return;
            }

            // left1 and left2 are now start positions without gaps in the consensus and in the
            // read.
            contig.addSequence(readSequence, left1, ms1, left2, ms2);
        }

        /**
         * Returns position minus the number of gaps before it. The gaps must be ascending and
         * exactly sized. For gaps {2,4}, position 5 gives 3 and position 3 gives 2.
         */
        private static int countGapsBefore(int[] gaps, int position) {
            int result = position;
            for (int gap : gaps) {
                if (gap >= position) {
                    break;
                }
                --result;
            }
            return result;
        }
        private String readName;
        private boolean reverse;
        private SequenceBuilder builder;
        private int[] gapPositions;
        private int gapCount;
        private int dataLength;
        private int length;
        private int offset;
        private int alignStart;
        private int alignEnd;
        private int qualityStart;
        private int qualityEnd;
        private boolean discarded;
    }
    /**
     * A tokenizer whose word, whitespace and number rules are switched per ACE field. Each read
     * method picks the syntax its tokens need.
     */
    static final class AceScanner extends GeneralScanner  {
        AceScanner(Reader r) {
            super(r, 2048);
        }
        /**
         * Every printable character from 33 to 255 is a word character and double quotes delimit a
         * quoted name, so read and contig names may hold punctuation.
         */
        void useNameSyntax() {
            st.resetSyntax();
            st.whitespaceChars(0, 32);
            st.wordChars(33, 255);
            st.quoteChar('"');
        }

        /**
         * Only letters form words and numbers are parsed, which suits orientation flags and
         * integer fields.
         */
        void useFieldSyntax() {
            st.resetSyntax();
            st.wordChars('a', 'z');
            st.wordChars('A', 'Z');
            st.wordChars((char) 160, (char) 255);
            st.whitespaceChars(0, 32);
            st.parseNumbers();
            init();
        }

        /**
         * Letters, '*' and '-' form words, so gap characters stay inside base tokens.
         */
        void useSequenceSyntax() {
            st.resetSyntax();
            st.eolIsSignificant(false);
            st.whitespaceChars(0, 32);
            st.wordChars('a', 'z');
            st.wordChars('A', 'Z');
            st.wordChars('*', '*');
            st.wordChars('-', '-');
        }

        /**
         * Letters and underscore form words and numbers are parsed. Characters not listed, such as
         * braces, stay single-character tokens that skipBlock counts.
         */
        void useTagSyntax() {
            st.resetSyntax();
            st.eolIsSignificant(false);
            st.whitespaceChars(0, 32);
            st.parseNumbers();
            st.wordChars('a', 'z');
            st.wordChars('A', 'Z');
            st.wordChars('_', '_');
        }
    }
    /**
     * Characters treated as padding in both consensus and read data.
     */
    private static final char[] GAP_CHARS = new char[] {'*', '-'};

    private static int[] growIntArray(int[] original) {
        int newLength;
        if (original == null) {
            newLength = 10;
        } else {
            // Grows by half plus one, so 10 becomes 16 and then 25.
            newLength = 3 * original.length / 2 + 1;
        }
        return copyIntArray(original, newLength);
    }

    /**
     * Used both to grow and to shrink. A null original yields a zero-filled array of the requested
     * length.
     */
    private static int[] copyIntArray(int[] original, int newLength) {
        int[] result = new int[newLength];
        if (original != null) {
            System.arraycopy(original, 0, result, 0, Math.min(newLength, original.length));
        }
        return result;
    }
    /**
     * Group 1 is the whole name before a trailing "/1" or "/2"; "abc/1" gives "abc".
     */
    private static final Pattern READ_NAME_PATTERN = Pattern.compile("(.+)/[12]");
    /**
     * Expected read count from which per-read AF data goes to IO-backed storage.
     */
    private static final int READS_IN_IO_SIZE = 10000;
}
