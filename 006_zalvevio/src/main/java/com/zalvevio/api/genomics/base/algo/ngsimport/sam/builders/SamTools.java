/*
 * Converts between htsjdk SAM/BAM/CRAM data and the program's sequence, alignment and read-group
 * objects, in both directions. Header readers collect reference names with their lengths or URIs,
 * and for SAM/BAM they drop references stored as leading inlined records. Reads become sequences
 * whose alignments are split at every N operator into child alignments; interpretCigar walks a
 * CIGAR and reports each element through CigarCallBack, and it drives both the child counting and
 * the gap extraction from inlined references. In the other direction, createCigar rebuilds a CIGAR
 * from the residue/gap run iterators of local alignments, and Clipping chooses soft clip or
 * insertion for unaligned ends. The class has no instance state and shares only the factories held
 * in static fields.
 */
package com.zalvevio.api.genomics.base.algo.ngsimport.sam.builders;

import com.zalvevio.api.base.bioinformatics.gis.imports.ImportTools;
import com.zalvevio.api.base.bioinformatics.gis.imports.Species;
import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.SingleInt;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupPlatform;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AlignmentFlag;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.CompoundLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndAnnotation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndAnnotationBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterFactory;

import htsjdk.samtools.Cigar;
import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMFormatException;
import htsjdk.samtools.SAMReadGroupRecord;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Utility functions for conversion from and to SAM
 */
public final class SamTools {
    /**
     * Holds static helpers only, so the class is never instantiated.
     */
    private SamTools() {
    }

    /**
     * The check ignores case, so "x.CRAM" also counts as CRAM.
     */
    public static boolean isCRAMFile(File samfile) {
        return samfile.getName().toLowerCase().endsWith(".cram");
    }

    public static Map<String, Integer> getReferenceSequence(File samfile) throws IOException {
        // Integer.MAX_VALUE as the limit means the count stops no real dictionary early.
        return getReferenceSequence(samfile, Integer.MAX_VALUE);
    }

    /**
     * Builds a name-sorted TreeMap of dictionary names to lengths, taking at most count entries.
     * For SAM/BAM it then removes each leading inlined-reference record's name. A format or
     * argument error while reading records returns an empty immutable map, while an IOException
     * from reading the header propagates to the caller.
     */
    public static Map<String, Integer> getReferenceSequence(File samfile, int count) throws IOException {
        Map<String, Integer> info = new TreeMap<>();
        // LENIENT stringency lets minor validation problems through instead of throwing while the
        // header and records are read.
        SamReaderFactory samReaderFactory = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.LENIENT);
        List<SAMSequenceRecord> dict = samReaderFactory.getFileHeader(samfile).getSequenceDictionary().getSequences();
        for (SAMSequenceRecord rec : dict) {
            info.put(rec.getSequenceName(), rec.getSequenceLength());
            // Pre-decrement ends the loop right after the count-th entry, so a count of 3 keeps
            // three. A count of zero or less never reaches exactly zero, so every entry is taken.
            if (--count == 0)
                break;
        }
        if (isCRAMFile(samfile)) // inlined references are only looked for in SAM/BAM files
            return info;


        // The reader is declared outside the try so that finally can close it even when iteration
        // throws.
        SamReader reader = null;
        try {
            //noinspection resource
            reader = samReaderFactory.open(samfile);

            // drop the reference sequences that are inlined as leading records
            for (SAMRecordIterator iterator = reader.iterator(); iterator.hasNext(); ) {
                SAMRecord current = iterator.next();
                // Inlined references are only looked for among the leading records, and the first
                // ordinary record ends the scan with the map as it stands.
                if (!isInlinedReference(current))
                    return info;
                // Drops the entry keyed by the inlined record's read name. A name that is missing
                // from the map leaves the map unchanged.
                info.remove(current.getReadName());
            }
        } catch (SAMFormatException sfe) {
            // bad input file, signal no reference sequence found
            return Collections.emptyMap();
        } catch (IllegalArgumentException iae) {
            // unreadable input file, signal no reference sequence found
            return Collections.emptyMap();
        } finally {
            if (reader != null)
                reader.close();
        }
        // This is reached only when the file has no records or every record is an inlined
        // reference.
        return info;
    }

    public static Map<String, URI> getReferenceSequenceURI(File samfile) throws IOException {
        return getReferenceSequenceURI(samfile, Integer.MAX_VALUE);
    }

    /**
     * Uses the same dictionary walk and count limit as getReferenceSequence, but maps each name to
     * the URI from the record's URI attribute. A missing or malformed attribute still adds the
     * name, with a null value. No records are scanned, so inlined references are not removed here.
     */
    public static Map<String, URI> getReferenceSequenceURI(File samfile, int count) throws IOException {
        Map<String, URI> info = new TreeMap<>();
        SamReaderFactory samReaderFactory = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.LENIENT);
        List<SAMSequenceRecord> dict = samReaderFactory.getFileHeader(samfile).getSequenceDictionary().getSequences();
        for (SAMSequenceRecord rec : dict) {
            String uriString = rec.getAttribute(SAMSequenceRecord.URI_TAG);
            URI uri = null;
            if (uriString != null) {
                try {
                    // A malformed string is swallowed and leaves uri null for that name.
                    uri = new URI(uriString);
                } catch (URISyntaxException e) {

                }
            }
            info.put(rec.getSequenceName(), uri);
            if (--count == 0)
                break;
        }

        return info;
    }


    /**
     * Check if a reference sequence matches any in the map
     * According to the SAM specifications, reference sequences names must
     * match '[0-9A-Za-z!#$%&+./:;?@^_|~-][0-9A-Za-z!#$%&*+./:;=?@^_|~-]*'
     *
     * @return null if no reference sequences equals a sam reference in the map, or the one that matches
     */
    public static Pair<String, Integer> lookForSynonym(String refName, Map<String, Integer> samReferenceNameToLength) {
        // Only the query name is sanitized by checkReferenceName; the map keys are compared as
        // they are. The first entry in the map's iteration order that ImportTools accepts wins, so
        // with the TreeMap from getReferenceSequence the alphabetically first match is returned.
        String name = checkReferenceName(refName);
        for (Map.Entry<String, Integer> samReferenceNameAndLength : samReferenceNameToLength.entrySet()) {
            String mapName = samReferenceNameAndLength.getKey(); //unchecked!
            // Matching follows ImportTools' chromosome-name rules, always under Species.HUMAN
            // whatever the data's species.
            if (ImportTools.chromosomeNamesMatches(name, mapName, Species.HUMAN))
                return Pair.of(mapName, samReferenceNameAndLength.getValue());
        }
        return null;
    }


    /**
     * Check if a reference sequence matches any in the map
     * According to the SAM specifications, reference sequences names must
     * match '[0-9A-Za-z!#$%&+./:;?@^_|~-][0-9A-Za-z!#$%&*+./:;=?@^_|~-]*'
     *
     * @return null if no reference sequences equals a sam reference in the map, or the pair of name and length otherwise
     */
    public static Pair<String, Integer> lookForExactMatch(String refName, Map<String, Integer> samReferenceNameToLength) {
        // The name is sanitized before the lookup, so "chr 1" becomes "chr_1" and finds a key
        // "chr_1" but not a key "chr 1".
        String name = checkReferenceName(refName);
        if (samReferenceNameToLength.containsKey(name)) {
            int length = samReferenceNameToLength.get(name);
            return Pair.of(name, length);
        }
        return null;
    }

    public static final BasicSequence createBasicSequence(SAMRecord record) {
        return createBasicSequence(record,false,false);
    }

    /**
     * Builds a DNA sequence from the record's read string. The name and qualities are left out
     * when their discard flags are set.
     */
    public static final BasicSequence createBasicSequence(SAMRecord record,boolean discardQuals, boolean discardReadNames){
            byte[] quals = discardQuals?null:record.getBaseQualities();
            String bases = record.getReadString();
            String name = discardReadNames?null:record.getReadName();

            boolean isReversed = record.getReadNegativeStrandFlag();
            String colors = (String) record.getAttribute("CS");
            // Reference-equal markers become N, so "AC=T" turns into "ACNT".
            if ((bases.indexOf('=')>0)) {
                bases = bases.replaceAll("\\=", "N"); // if only reference is given as '=', its not possible to know bases other than reads aligning
            }

            // A record with a CS attribute whose read string is "*" carries color space only and
            // is rejected with an exception instead of producing a sequence.
            if (colors != null && bases.equals("*")) {
                //we got color space and no bases
                throw new IllegalArgumentException("The supplied SAM or BAM file contains only color space data. Color space data is unsupported in "
                        + ProgramInfo.getProductName() + " "+ ProgramInfo.getVersionString()
                        + ". Please try CLC Genomics Workbench 11 or earlier, or Biomedical Genomics Workbench 5 or earlier.");
            }


            BasicSequence read = FACTORY.createBasicSequence(name, bases, AlphabetTools.DNATYPE);
            // An empty quality array, as htsjdk gives for reads without qualities, adds no quality
            // scores.
            if (quals != null && quals.length > 0) {
                QualityScores scores = new QualityScores(quals);
                TraceDataTools.addQualityScores(read, scores);
            }

            // The reverse strand is recorded only as an "assembly_reverse" annotation with no
            // value; the bases are kept exactly as they appear in the record.
            if (isReversed)
                read.addAnnotation("assembly_reverse", null);

        return read;
    }


    /**
     * Treats the whole alignment as one child whose unaligned ends are both soft-clipped. matchLen
     * is the full read length, and any read bases beyond the aligned part become the right clip.
     */
    @SuppressWarnings("deprecation")
    public static final Cigar createCigar(int matchLen, BasicLocalAlignment la) {
        int matchStart = la.getMatchStartPosition();
        ZeroSkipCorrectingCigar zeroSkipCorrectingCigar = new ZeroSkipCorrectingCigar();

        extendCigar(zeroSkipCorrectingCigar, la, matchStart, matchLen, Clipping.BOTH_SOFT_CLIPPING);
        return zeroSkipCorrectingCigar.getCigar();
    }

    /**
     * Emits each child's elements in order and puts an N between children that covers the
     * reference distance from the previous child's end to the next child's start. Child i owns the
     * read span from separator i to separator i+1. Only the first child soft-clips its left end
     * and only the last soft-clips its right end; unaligned ends of inner children become
     * insertions.
     */
    public static Cigar createCigar(CompoundLocalAlignment match) {
        ZeroSkipCorrectingCigar zeroSkipCorrectingCigar = new ZeroSkipCorrectingCigar();

        BasicLocalAlignment bla;
        int lastMainEnd = 0;
        int n = match.getChildLocalAlignmentCount();
        for (int i = 0; i < n; i++) {
            bla = match.getChildLocalAlignment(i);

            if (i > 0) {
                // For example, if the previous child ends at 100 and this one starts at 150, 50N
                // is added. A gap of zero or less adds nothing.
                int l = bla.getMainStartPosition() - lastMainEnd;
                if (l > 0)
                    zeroSkipCorrectingCigar.add(l, CigarOperator.SKIPPED_REGION);
            }
            // Makes the match start relative to the start of this child's own read span.
            final int matchStart = bla.getMatchStartPosition() - match.getChildLocalAlignmentSeparator(i);
            final int matchLen = match.getChildLocalAlignmentSeparator(i + 1) - match.getChildLocalAlignmentSeparator(i);
            lastMainEnd = bla.getMainEndPosition();
            // A single child gets BOTH_SOFT_CLIPPING, because index 0 is both the first and the
            // last.
            final Clipping clip = Clipping.getClipping(i==0,i==n-1);
            extendCigar(zeroSkipCorrectingCigar, bla, matchStart, matchLen, clip);
        }

        return zeroSkipCorrectingCigar.getCigar();
    }

    /**
     * Walks the main and match run-length iterators in step; a non-negative count is a run of
     * residues and a negative count is a run of gaps. Each step takes the shorter of the two
     * current runs: residue on both gives M, main residue only gives D, match residue only gives
     * I, and gap on both gives P. Equal neighbouring operators are merged into one pending
     * element. mlength counts the read bases used by the left clip, M and I, and matchLen minus
     * mlength is the right clip.
     */
    private static final void extendCigar(ZeroSkipCorrectingCigar cigar, BasicLocalAlignment la, final int matchStart, final int matchLen, Clipping clip) {
        CigarOperator currentType = null;
        CigarOperator lastType = null;
        int currentL = 0;
        int lastL = 0;
        // Example: matchStart 2, main runs [6], match runs [3,-1,2], match length 6, matchLen 10,
        // both ends soft. The walk emits 2S 3M 1D, then 2M, and a right clip of 10-7=3 gives
        // 2S3M1D2M3S.
        int mlength = matchStart;
        if (mlength > 0) {
            lastType = clip.getLeftClippingOperator();
            lastL = mlength;
        }
        IntegerIterator mainIt = la.getMainAlternatingResidueGapCountIterator();
        IntegerIterator matchIt = la.getMatchAlternatingResidueGapCountIterator();
        int pos = 0;
        int mainLength = mainIt.next();
        int matchLength = matchIt.next();
        // pos counts the alignment columns consumed, gaps included, so the loop runs over all
        // columns of the local alignment.
        while (pos < la.getMatchLength()) {
            currentL = Math.min(Math.abs(mainLength), Math.abs(matchLength));
            if (mainLength >= 0 && matchLength >= 0) {
                currentType = CigarOperator.MATCH_OR_MISMATCH;
                mlength += currentL;
            } else if (mainLength >= 0) {
                currentType = CigarOperator.DELETION;
            } else if (matchLength >= 0) {
                currentType = CigarOperator.INSERTION;
                mlength += currentL;
            } else {
                currentType = CigarOperator.PADDING;
            }
            if (lastType != null && currentType != lastType) {
                cigar.add(lastL, lastType);
                lastL = currentL;
            } else {
                lastL += currentL;
            }
            lastType = currentType;
            pos += currentL;

            // Moves each run toward zero: a gap count rises by currentL and a residue count falls
            // by it.
            mainLength += (mainLength < 0) ? currentL : -currentL;
            matchLength += (matchLength < 0) ? currentL : -currentL;
            // A run is replaced only once it is used up, and the sign of the next value chooses
            // residue or gap.
            if (mainLength == 0 && mainIt.hasNext()) {
                mainLength = mainIt.next();
            }
            if (matchLength == 0 && matchIt.hasNext()) {
                matchLength = matchIt.next();
            }
        }
        int rightClip = matchLen - mlength;
        if (rightClip > 0) {
            CigarOperator veryLastType = clip.getRightClippingOperator();
            // When the right clip uses the same operator as the last element, the two are merged,
            // so a trailing 3I followed by 2 unaligned bases in an inner child becomes 5I.
            if (veryLastType == lastType) {
                //soft on soft => combine
                currentL += rightClip;
                rightClip = 0;
            }
        }
        if (currentL > 0) {
            cigar.add(currentL, lastType);
        }
        if (rightClip > 0) {
            cigar.add(rightClip, clip.getRightClippingOperator());
        }
    }


    /**
     * Orders the mates by alignment start and passes on whether they were swapped. It then checks
     * each read against its CIGAR, builds each read's child alignments and annotations, and
     * combines them through the factory.
     */
    public static PairedEndLocalAlignment createPairedLocalAlignment(SAMRecord read1, SAMRecord read2, int readGroupIndex, int[] gaps, SamContext samContext) {
        // ensure that the two reads are ordered correctly
        boolean swapped = false;
        if (read1.getAlignmentStart() > read2.getAlignmentStart()) {
            SAMRecord tmp = read2;
            read2 = read1;
            read1 = tmp;
            swapped = true;
        }

        BasicSequence leftBs = createBasicSequence(read1);
        BasicSequence rightBs = createBasicSequence(read2);
        // The read string must match the CIGAR's read length: "5S95M" needs exactly 100 bases.
        if (leftBs.getLength() != read1.getCigar().getReadLength())
            throw new IllegalArgumentException("Cigar (" + read1.getCigarString() + ") doesn't match sequencelength (" + leftBs.getLength() + ")");
        if (rightBs.getLength() != read2.getCigar().getReadLength())
            throw new IllegalArgumentException("Cigar (" + read2.getCigarString() + ") doesn't match sequencelength (" + rightBs.getLength() + ")");

        Pair<BasicLocalAlignment[], int[]> left = createBasicLocalAlignments(read1, gaps, samContext);
        Pair<BasicLocalAlignment[], int[]> right = createBasicLocalAlignments(read2, gaps, samContext);

        // The pair uses the smaller count, so NH values of 3 and 1 give 1.
        int multiMatchCount = Math.min(getMultiMatchCount(read1), getMultiMatchCount(read2));

        annotateBisulfiteFlags(leftBs, read1);
        annotateBisulfiteFlags(rightBs, read2);

        annotateReadGroupIndex(leftBs, readGroupIndex);
        annotateReadGroupIndex(rightBs, readGroupIndex);

        return SEQUENCE_CLUSTER_FACTORY.createPairedEndLocalAlignment(multiMatchCount,
                leftBs, left.left(), left.right(),
                rightBs, right.left(), right.right(), swapped);
    }

    /**
     * Stores the read group index under "_RGI_". When the sequence is a ClcObject the change is
     * wrapped in its no-undo block.
     */
    private static void annotateReadGroupIndex(BasicSequence seq, int readGroupIndex) {
        startNoUndoBlock(seq);
        seq.addAnnotation("_RGI_", readGroupIndex);
        endNoUndoBlock(seq);
    }

    /**
     * Only the "GA" value sets a flag here: XR sets READ_CONVERSION and XG sets
     * REFERENCE_CONVERSION. A "CT" value adds nothing, although isBisulfite accepts it.
     */
    private static void annotateBisulfiteFlags(BasicSequence bs, final SAMRecord record) {
        Object xr = record.getAttribute(BISMARK_READ_CONVERSION_FLAG);
        if (xr instanceof String)
            if (((String) xr).equals(BISMARK_GA_BISULFITE_CONVERSION)) {
                startNoUndoBlock(bs);
                bs.addAnnotation(AlignmentFlag.READ_CONVERSION.getTunnelName(), null);
                endNoUndoBlock(bs);
            }

        Object xg = record.getAttribute(BISMARK_REFERENCE_CONVERSION_FLAG);
        if (xg instanceof String)
            if (((String) xg).equals(BISMARK_GA_BISULFITE_CONVERSION)) {
                startNoUndoBlock(bs);
                bs.addAnnotation(AlignmentFlag.REFERENCE_CONVERSION.getTunnelName(), null);
                endNoUndoBlock(bs);
            }

    }

    /**
     * Returns true when either XR or XG holds "GA" or "CT". Values that are not strings are
     * ignored.
     */
    public static boolean isBisulfite(final SAMRecord record) {
        Object xr = record.getAttribute(BISMARK_READ_CONVERSION_FLAG);
        if (hasExpectedBisulfiteValue(xr))
            return true;
        Object xg = record.getAttribute(BISMARK_REFERENCE_CONVERSION_FLAG);
        if (hasExpectedBisulfiteValue(xg))
            return true;
        return false;
    }


    private static boolean hasExpectedBisulfiteValue(Object flagValue) {
        return (flagValue instanceof String) &&
                (((String) flagValue).equals(BISMARK_GA_BISULFITE_CONVERSION)
                        || ((String) flagValue).equals(BISMARK_CT_BISULFITE_CONVERSION));
    }

    /**
     * Sequences that are not ClcObject instances skip the block calls.
     */
    private static void startNoUndoBlock(BasicSequence seq) {
        if (seq instanceof ClcObject)
            ((ClcObject) seq).startNoUndoBlock();
    }

    private static void endNoUndoBlock(BasicSequence seq) {
        if (seq instanceof ClcObject)
            ((ClcObject) seq).endNoUndoBlock();
    }


    /**
     * A reference index of -1 gives that read a null paired-end annotation. If either index is -1,
     * neither read gets information about its mate. Otherwise each read is annotated with a
     * description of the other one.
     */
    public static void addPairedEndAnnotations(SAMRecord read1, BasicSequence bs1, int ref1, SAMRecord read2, BasicSequence bs2, int ref2, List<? extends SymbolSource> referenceSequences, List<String> referenceNames) {
        if (ref1 == -1)
            bs1.addAnnotation("assembly_paired_end_info", null);
        if (ref2 == -1)
            bs2.addAnnotation("assembly_paired_end_info", null);
        if (ref1 == -1 || ref2 == -1)
            return;
        PairedEndAnnotationBuilder pairedEndAnnotationBuilder = SEQUENCE_CLUSTER_FACTORY.createPairedEndAnnotationBuilder();
        addPairedAnnotation(pairedEndAnnotationBuilder, bs1, ref1, read2, bs2, ref2, referenceSequences, referenceNames);
        addPairedAnnotation(pairedEndAnnotationBuilder, bs2, ref2, read1, bs1, ref1, referenceSequences, referenceNames);
    }

    /**
     * Describes the mate read2 on bs1. Its 1-based inclusive span becomes start-1 and end, so
     * bases 101..150 give 100 and 150. The mate's flags and multi-match count are carried over.
     */
    private static void addPairedAnnotation(PairedEndAnnotationBuilder pairedEndAnnotationBuilder, BasicSequence bs1, int ref1, final SAMRecord read2, BasicSequence bs2, int ref2, List<? extends SymbolSource> referenceSequences, List<String> referenceNames) {
        boolean reversed = read2.getReadNegativeStrandFlag();
        int mainStart = read2.getAlignmentStart() - 1;
        int mainEnd = read2.getAlignmentEnd();
        int referenceNr = ref2;
        // A mate on the same reference is stored as -1, with no name and a length of 0.
        if (ref1 == ref2)
            referenceNr = -1;
        String referenceName;
        int referenceLength;
        if (referenceNr == -1) {
            referenceName = null;
            referenceLength = 0;
        } else {
            SymbolSource mainSequence = referenceSequences.get(referenceNr);
            referenceName = referenceNames.get(referenceNr);
            referenceLength = mainSequence.getLength();
        }
        int matchCount = getMultiMatchCount(read2);
        PairedEndAnnotation pa = pairedEndAnnotationBuilder.createPairedEndAnnotation(mainStart, mainEnd, matchCount,
                read2.getFirstOfPairFlag(), reversed, referenceNr, referenceName, referenceLength);
        bs1.addAnnotation("assembly_paired_end_info", pa);
    }


    public static final ScatteredLocalAlignment createLocalAlignment(final SAMRecord record, BasicSequence bs, int readGroupIndex, int[] gaps, SamContext samContext) {
        // The multi-match count comes from the record's own NH/H1/H2 attributes or its mapping
        // quality.
        return createLocalAlignment(record, bs, readGroupIndex, gaps, getMultiMatchCount(record), samContext);
    }

    public static final ScatteredLocalAlignment createLocalAlignment(final SAMRecord record, BasicSequence bs, int readGroupIndex, int[] gaps, int multiMatchCount, SamContext samContext) {
        if (record.getReadPairedFlag()) {
            // paired reads that haven't been aligned have a PairedEndAnnotation
            bs.addAnnotation("assembly_paired_end_info", null);
        }
        // This check runs after the paired annotation, so a length mismatch throws with that
        // annotation already on bs.
        if (bs.getLength() != record.getCigar().getReadLength())
            throw new IllegalArgumentException("Cigar (" + record.getCigarString() + ") doesn't match sequencelength (" + bs.getLength() + ")");

        Pair<BasicLocalAlignment[], int[]> result = createBasicLocalAlignments(record, gaps, samContext);

        annotateBisulfiteFlags(bs, record);

        annotateReadGroupIndex(bs, readGroupIndex);

        BasicLocalAlignment[] blas = result.left();
        // A record without N operators yields one child and a plain local alignment; more children
        // need the separators and a scattered alignment.
        if (blas.length == 1) {
            BasicLocalAlignment bla = blas[0];
            return SEQUENCE_CLUSTER_FACTORY.createLocalAlignment(bs, multiMatchCount, bla);
        } else {
            int[] separators = result.right();
            return SEQUENCE_CLUSTER_FACTORY.createScatteredLocalAlignment(bs, multiMatchCount, blas, separators);
        }
    }

    public static Pair<BasicLocalAlignment[], int[]> createBasicLocalAlignments(final SAMRecord record, int[] gaps, SamContext samContext) {
        // A mutable counter lets the anonymous callback count N operators. The children number
        // N+1, so "10M200N15M" gives two children and one separator.
        final SingleInt numberOfChildren = new SingleInt(1);
        interpretCigar(record.getCigar(), new CigarCallBackAdapter() {
            @Override
            public void largeDeletion(int length) {
                numberOfChildren.n++;
            }
        });
        int[] lengthOfChildren = new int[numberOfChildren.n];
        int[] childSeparators = new int[numberOfChildren.n - 1];
        BasicLocalAlignment[] alignment = new BasicLocalAlignment[numberOfChildren.n];
        // A null or empty gap array selects the unpadded creator with the context's reference
        // lookup; otherwise the padded creator uses the given gaps.
        if (gaps == null || 0 >= gaps.length) {
            UnpaddedReferenceAlignmentCreator unpaddedReferenceAlignmentCreator = new UnpaddedReferenceAlignmentCreator(record, lengthOfChildren, childSeparators, alignment, samContext.getReferenceLookup());
            unpaddedReferenceAlignmentCreator.createAlignments();
        } else {
            PaddedReferenceAlignmentCreator paddedReferenceAlignmentCreator = new PaddedReferenceAlignmentCreator(record, gaps, lengthOfChildren, childSeparators, alignment);
            paddedReferenceAlignmentCreator.createAlignments();
        }
        // The creators can leave null children, which are removed together with their separators.
        return removeEmptyAlignment(alignment, childSeparators);
    }

    /**
     * Keeps the non-null children in order. Each kept child after the first takes the separator
     * that stood just before it: [A,null,B] with [s0,s1] gives [A,B] with [s1], and [A,B,null]
     * gives [s0]. If every child is null, the method throws.
     */
    private static Pair<BasicLocalAlignment[], int[]> removeEmptyAlignment(BasicLocalAlignment[] alignment, int[] childSeperators) {
        int invalid = 0;
        for (BasicLocalAlignment bla : alignment) {
            if (bla == null) {
                invalid++;
            }
        }
        if (invalid == 0)
            return Pair.of(alignment, childSeperators);
        if (alignment.length - invalid == 0) {
            throw new IllegalArgumentException("No valid alignments. This situation should be handled by calling code.");
        }
        BasicLocalAlignment[] newAlignments = new BasicLocalAlignment[alignment.length - invalid];
        int[] newSeparators = new int[childSeperators.length - invalid];
        int index = 0;
        int seperatorIndex = -1;
        for (BasicLocalAlignment bla : alignment) {
            if (bla != null) {
                newAlignments[index] = bla;
                if (index > 0 && seperatorIndex >= 0) {
                    newSeparators[index - 1] = childSeperators[seperatorIndex];
                }
                index++;
            }
            seperatorIndex++;
        }
        return Pair.of(newAlignments, newSeparators);
    }

    /**
     * Returns null when no read residue is marked, and the child then counts as empty.
     */
    static BasicLocalAlignment createBasicLocalAlignment(final int mainStart, boolean[] mainRes, final int matchStart, boolean[] matchRes) {
        if (ArrayTools.indexOf(matchRes, true) == -1)
            return null;
        else
            return SEQUENCE_CLUSTER_FACTORY.createBasicLocalAlignment(mainStart, mainRes, matchStart, matchRes);
    }

    /**
     * Uses the first positive integer found in NH, H1 or H2, in that order. For example, with NH
     * absent, H1 0 and H2 4 the result is 4. Without any of them, a mapping quality of 0 gives 2
     * and any other value gives 1.
     */
    public static final int getMultiMatchCount(final SAMRecord record) {
        Integer nh = extractPositiveIntegerFromAttribute(record, "NH");
        if (nh != null)
            return nh;

        Integer h1 = extractPositiveIntegerFromAttribute(record, "H1");
        if (h1 != null)
            return h1;

        Integer h2 = extractPositiveIntegerFromAttribute(record, "H2");
        if (h2 != null)
            return h2;

        return record.getMappingQuality() != 0 ? 1 : 2;
    }

    /**
     * Only a positive Integer value counts; other types, zero and negatives return null.
     */
    private static Integer extractPositiveIntegerFromAttribute(SAMRecord record, String tag) {
        Object o = record.getAttribute(tag);
        if (o != null && o instanceof Integer) {
            int i = (Integer) o;
            if(i>0)
                return i;
        }
        return null;
    }

    /**
     * Reports each CIGAR element in order and calls finish once at the end. S is reported only at
     * an end: as the first element, or after a leading H, it is a start insertion; as the last
     * element, or before a trailing H, it is an end insertion. An S anywhere else and every H are
     * ignored. For example, "5H3S10M2S" gives startInsertions(3), matches(10) and
     * endInsertions(2).
     */
    static final void interpretCigar(Cigar cig, CigarCallBack cb) {
        List<CigarElement> list = cig.getCigarElements();
        int n = list.size();
        for (int i = 0; i < n; i++) {
            CigarElement element = list.get(i);
            int l = element.getLength();
            switch (element.getOperator()) {
                case S:
                    if (!(i == 0 || (i == 1 && list.get(0).getOperator() == CigarOperator.H))) {
                        if (i == n - 1 || (i == n - 2 && list.get(n - 1).getOperator() == CigarOperator.H)) {
                            cb.endInsertions(l);
                        }
                    } else {
                        cb.startInsertions(l);
                    }
                    break;
                case M:
                case X:
                case EQ:
                    cb.matches(l);
                    break;
                case I:
                    cb.insertions(l);
                    break;
                case D:
                    cb.deletions(l);
                    break;
                case N:
                    cb.largeDeletion(l);
                    break;
                case P:
                    cb.padding(l);
                    break;
                case H:
                default:
                    break;
            }
        }
        cb.finish();
    }

    /**
     * Callbacks arrive in CIGAR order, M, X and = all report as matches, and finish comes last.
     */
    public static interface CigarCallBack {
        public void matches(int length);

        public void insertions(int length);

        public void padding(int length);

        public void largeDeletion(int length);

        public void deletions(int length);

        public void startInsertions(int length);

        public void endInsertions(int length);

        public void finish();
    }

    /**
     * Every method is a no-op, so subclasses override only the events they need.
     */
    public static class CigarCallBackAdapter implements CigarCallBack {
        public void deletions(int l) {

        }

        public void endInsertions(int l) {

        }

        public void finish() {

        }

        public void insertions(int l) {

        }

        public void padding(int l) {

        }

        public void largeDeletion(int length) {

        }

        public void matches(int l) {

        }

        public void startInsertions(int l) {

        }
    }

    /**
     * Replace disallowed chars with safe ones
     */
    public static String checkReferenceName(String name) {
        // Trims the name, replaces every DISALLOWED character with '_', and then replaces a
        // leading '=' or '*' with '_'. So " chr(1) " becomes "chr_1_" and "*x" becomes "_x". An
        // empty or all-blank name makes charAt(0) throw StringIndexOutOfBoundsException.
        name = name.trim();
        for (char i : DISALLOWED) {
            while (0 <= name.indexOf(i))
                name = name.replace(i, ESCAPE_CHAR);
        }

        for (char i : DISALLOWED_FIRST_CHARS) {
            if (name.charAt(0) == i) {
                name = ESCAPE_STRING + name.substring(1);
                break;
            }
        }


        return name;
    }

    /**
     * Only the first argument is sanitized, and case is ignored, so "Chr 1" equals "chr_1".
     */
    public static boolean isEqual(String reference, String samReference) {
        return checkReferenceName(reference).equalsIgnoreCase(samReference);
    }

    private static final char ESCAPE_CHAR = '_';
    private static final String ESCAPE_STRING = String.valueOf(ESCAPE_CHAR);
    /**
     * These characters are replaced by ESCAPE_CHAR wherever they occur in a reference name.
     */
    private static final char[] DISALLOWED = {'\\', ',', '\"', '\'', '`', '(', ')', '[', ']', '{', '}', '<', '>', '@', '\t', ' '};
    private static final char[] DISALLOWED_FIRST_CHARS = {'=', '*'};
    /**
     * Compared to the whole flag word by isInlinedReference, so any extra flag bit means the
     * record is not an inlined reference.
     */
    public static final int INLINED_REFERENCE_FLAGS = 516;


    public static final String MOLECULE_TOPOLOGY = "TP";
    public static final String CIRCULAR = "circular";


    public static ReadGroup convertReadGroup(
            final SAMReadGroupRecord readGroup) {

        // Copies the id, sample and insert size, and maps the platform name through
        // ReadGroupPlatform. A null platform stays null.
        ReadGroupBuilder readGroupBuilder = READ_GROUP_FACTORY.createReadGroupBuilder();
        readGroupBuilder.setId(readGroup.getId());
        readGroupBuilder.setSample(readGroup.getSample());
        final String platform = readGroup.getPlatform();
        readGroupBuilder.setPlatform(platform == null ? null : ReadGroupPlatform.getPlatformByName(platform));
        // PACBIO with the platform model exactly "HIFI" (case-sensitive) overrides the mapped
        // platform with PACBIO_HIFI.
        if(isPacBioHifi(readGroup)){
            readGroupBuilder.setPlatform(ReadGroupPlatform.PACBIO_HIFI);
        }
        readGroupBuilder.setPredictedMedianInsertSize(readGroup.getPredictedMedianInsertSize());

        return readGroupBuilder.finish();
    }

    private static boolean isPacBioHifi(SAMReadGroupRecord readGroup) {
        return readGroup.getPlatform() != null
                && readGroup.getPlatformModel() != null
                && (ReadGroupPlatform.getPlatformByName(readGroup.getPlatform()) == ReadGroupPlatform.PACBIO)
                && readGroup.getPlatformModel().equals(PACBIO_HIFI_PLATFORM_MODEL);
    }

    public static SAMReadGroupRecord convertReadGroup(final ReadGroup readGroup) {

        // The reverse of the conversion above: PACBIO_HIFI is written back as the PACBIO platform
        // name with model "HIFI", so a round trip keeps the distinction.
        final SAMReadGroupRecord samReadGroupRecord = new SAMReadGroupRecord(readGroup.getId().asString());
        samReadGroupRecord.setSample(readGroup.getSample());

        final ReadGroupPlatform platform = readGroup.getPlatform();
        samReadGroupRecord.setPlatform(platform == null ? null : platform.getSamPlatformName());
        if (platform != null && platform.getSamPlatformName().equals(ReadGroupPlatform.PACBIO_HIFI.name())) {
            samReadGroupRecord.setPlatform(ReadGroupPlatform.PACBIO.name());
            samReadGroupRecord.setPlatformModel(PACBIO_HIFI_PLATFORM_MODEL);
        }
        samReadGroupRecord.setPredictedMedianInsertSize(readGroup.getPredictedMedianInsertSize());

        return samReadGroupRecord;
    }

    /**
     * Makes two passes over the CIGAR. The first counts the deleted bases to size the array, and
     * the second records each deleted base's alignment column. Any I, P or N element, or an S at
     * either end, throws. For example, "3M2D4M" gives [3,4].
     */
    public static int[] extractPadsFromInlinedReference(final SAMRecord record) {
        if (!isInlinedReference(record))
            throw new IllegalArgumentException("The given record '" + record + "' is not recognized as an inlined reference");

        final Cigar cigar = record.getCigar();

        final SingleInt gapCount = new SingleInt(0);
        interpretCigar(cigar, new CigarCallBack() {
            public void deletions(int l) {
                gapCount.n += l;
            }

            public void endInsertions(int n) {
                throw new IllegalArgumentException("Insertions illegal");
            }

            public void finish() {
                // nothing
            }

            public void insertions(int l) {
                throw new IllegalArgumentException("Insertions illegal");
            }

            public void padding(int l) {
                throw new IllegalArgumentException("Padding illegal");
            }

            public void largeDeletion(int length) {
                throw new IllegalArgumentException("Large deletion illegal");
            }

            public void matches(int l) {
                // nothing
            }

            public void startInsertions(int n) {
                throw new IllegalArgumentException("Insertions illegal");
            }
        });

        final int[] gaps = new int[gapCount.n];
        final SingleInt gapIndex = new SingleInt(0);
        final SingleInt alignmentPosition = new SingleInt(0);

        interpretCigar(cigar, new CigarCallBack() {
            public void deletions(int l) {
                for (int i = 0; i < l; i++) {
                    // Deleted bases advance the column too, so consecutive deletions get
                    // consecutive positions.
                    gaps[gapIndex.n++] = alignmentPosition.n++;
                }
            }

            public void endInsertions(int n) {
                throw new IllegalArgumentException("Insertions illegal");
            }

            public void finish() {
                // nothing
            }

            public void insertions(int l) {
                throw new IllegalArgumentException("Insertions illegal");
            }

            public void padding(int l) {
                throw new IllegalArgumentException("Padding illegal");
            }

            public void largeDeletion(int length) {
                throw new IllegalArgumentException("Large deletion illegal");
            }

            public void matches(int l) {
                alignmentPosition.n += l;
            }

            public void startInsertions(int n) {
                throw new IllegalArgumentException("Insertions illegal");
            }
        });

        return gaps;
    }

    /**
     * The flag word must equal INLINED_REFERENCE_FLAGS exactly and the record must start at
     * position 1.
     */
    public static boolean isInlinedReference(SAMRecord record) {
        return record.getFlags() == INLINED_REFERENCE_FLAGS
                && record.getAlignmentStart() == 1;
    }

    public static boolean getSupplementaryAlignmentFlag(SAMRecord record) {
        // Tests bit 0x800 of the record's flags.
        return ((record.getFlags() & SUPPLEMENTARY_ALIGNMENT_FLAG) != 0);
    }

    private static final int SUPPLEMENTARY_ALIGNMENT_FLAG = 0x800;
    public static final String BISMARK_READ_CONVERSION_FLAG = "XR";
    public static final String BISMARK_REFERENCE_CONVERSION_FLAG = "XG";
    public static final String BISMARK_GA_BISULFITE_CONVERSION = "GA";
    public static final String BISMARK_CT_BISULFITE_CONVERSION = "CT";
    public static final String PACBIO_HIFI_PLATFORM_MODEL = "HIFI";


    /**
     * The factories are looked up once, when the class is initialized, and shared by every
     * conversion.
     */
    private static final SequenceFactory FACTORY = FactoryManager.getInstance().getSequenceFactory();
    private static final SequenceClusterFactory SEQUENCE_CLUSTER_FACTORY = FactoryManager.getInstance().getSequenceClusterFactory();
    private static final ReadGroupFactory READ_GROUP_FACTORY = FactoryManager.getInstance().getReadGroupFactory();

    /**
     * Chooses how the unaligned ends of a child are written: soft clip on a soft-clipped side,
     * insertion otherwise.
     */
    private static enum Clipping {
        NO_SOFT_CLIPPING(false,false),
        START_SOFT_CLIPPING(true,false),
        END_SOFT_CLIPPING(false,true),
        BOTH_SOFT_CLIPPING(true,true);

        private final boolean leftSoftClipping;
        private final boolean rightSoftClipping;

        private Clipping(boolean leftSoftClipping, boolean rightSoftClipping) {
            this.leftSoftClipping = leftSoftClipping;
            this.rightSoftClipping = rightSoftClipping;
        }

        private static Clipping getClipping(boolean left, boolean right){
            // All four combinations of flags are put into the map, so every pair of booleans finds
            // a constant.
            return clippingMap.get(Pair.of(left,right));
        }

        private static Map<Pair<Boolean, Boolean>, Clipping> clippingMap = new HashMap<>();
        static {
            for (Clipping value : Clipping.values()) {
                clippingMap.put(Pair.of(value.leftSoftClipping, value.rightSoftClipping),value);
            }
        }

        public CigarOperator getLeftClippingOperator(){
            return leftSoftClipping?CigarOperator.SOFT_CLIP:CigarOperator.INSERTION;
        }

        public CigarOperator getRightClippingOperator(){
            return rightSoftClipping?CigarOperator.SOFT_CLIP:CigarOperator.INSERTION;
        }
    }
}
