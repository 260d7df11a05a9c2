/*
 * Reads a GVF variant file line by line and turns each data line into variants handed to a
 * VariantParserCallback. parse walks the file, skips blank and '#' lines, drives progress and stop
 * checks through the Activity, and passes each other line with its line number to
 * parseVariantLine. parseVariantLine splits the nine tab-separated columns and reads the
 * semicolon-separated attributes into alleles, reference bases, counts, coverage, frequencies,
 * zygosity and cross-references. It fetches reference bases from the callback when the line gives
 * none, builds one MappingVariant per allele, and reports malformed lines through
 * callback.skippedLine; only static constants are shared between lines.
 */
package com.zalvevio.base.algo.gis.imports.feature.gvf;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.algorithms.variation.VariantImportExportFacade;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.LinkageGroupImpl;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.SequenceAlterationFactory;
import com.zalvevio.api.clc.formats.ChromosomeRangeViolationException;
import com.zalvevio.api.clc.formats.FormatReaderSkippedEntry;
import com.zalvevio.api.clc.formats.VariantParserCallback;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Zygosity;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses Genome Variation Format files.
 */

public class GvfParser
{
    private static final Alphabet DNA_ALPHABET = AlphabetTools.getDnaAlphabet();
    /**
     * Captures a dbSNP-style rs id or a COSM id that follows a colon, for example "dbSNP:rs123"
     * yields group "rs123"; the leading greedy part lets any database prefix come before it.
     */
    private static final Pattern DB_XREF_PATTERN = Pattern.compile(".*:(rs\\d+|COSM\\d+)");
    private static final char TAB = '\t';
    private static final char SEMI = ';';
    /**
     * Substituted for a missing phase column value.
     */
    private static final String UNDEFINED_VALUE = ".";

    /**
     * Annotation key under which the SOURCE column is stored on every variant from a line whose
     * source is non-empty.
     */
    public static final String SOURCE_ANNOTATION_KEY = "Source";
    /**
     * Annotation key for the SCORE column, stored as an Integer or a Double depending on which
     * pattern the text matches.
     */
    static final String SCORE_ANNOTATION_KEY = "Score";
    /**
     * Key that replaces the GVF "ID" attribute key when it is copied into the annotations.
     */
    static final String GVF_ID_ANNOTATION_KEY = "GVF_Id";

    /**
     * Constant order matches the nine GVF columns, so ordinal() is used directly as the column
     * index into the tab-split line.
     */
    private enum GvfColumn {
        SEQID,
        SOURCE,
        TYPE,
        START,
        END,
        SCORE,
        STRAND,
        PHASE,
        ATTRIBUTES
    }
    
    /**
     * Holds the attribute names that parseVariantLine looks for; the matching there is by
     * substring of the whole attribute entry, not by exact key.
     */
    private enum Attributes {
        ID("ID"),
        ALIAS("Alias"),
        DBXREF("Dbxref"),
        VARIANT_SEQ("Variant_seq"),
        REFERENCE_SEQ("Reference_seq"),
        VARIANT_READS("Variant_reads"),
        TOTAL_READS("Total_reads"),
        ZYGOSITY("Zygosity"),
        VARIANT_FREQ("Variant_freq"),
        VARIANT_EFFECT("Variante_ffect"),
        START_RANGE("Start_range"),
        END_RANGE("End_range"),
        PHASED("Phased"),
        GENOTYPE("Genotype"),
        INDIVIDUAL("Individual"),
        VARIANT_CODON("Variant_codon"),
        REFERENCE_CODON("Reference_codon"),
        VARIANT_AA("Variant_aa"),
        REFERENCE_AA("Reference_aa"),
        BREAKPOINT_DETAIL("Breakpoint_detail"),
        SEQUENCE_CONTEXT("Sequence_context");

        public final String attributeKey;
        Attributes(String attributeKey) {
            this.attributeKey = attributeKey;
        }
    }

    /**
     * Parses a gvf file on the variant level and calls callback.handleLineSingleSampleVariants for
     * each variant line found.
     *
     * @param gFile - file
     * @param callback - callback interface for the parser
     * @param activity - activity to keep track of progress
     * @throws IOException
     * @throws InterruptedException
     * @throws ChromosomeRangeViolationException
     */
    public static void parse(File gFile,
                             VariantParserCallback callback,
                             Activity activity)
            throws IOException, InterruptedException, ChromosomeRangeViolationException {
        // LineNumberReader lets the line number passed with skipped lines be the 1-based number of
        // the line just read.
        LineNumberReader reader = new LineNumberReader(FileUtil.getBufferedReader(gFile));
        String fileName = gFile.getName();
        // Uncompressed length is used so progress stays meaningful for compressed input.
        long fileLength = FileUtil.getUncompressedLength(gFile);
        long bytesRead = 0;
        activity.setCurrentActivity("Parsing file");
        try {
            String gvfLine = reader.readLine();
            while (gvfLine != null) {
                // Checked once per line so a user stop takes effect between lines rather than only
                // at the end of the file.
                activity.checkStop();
                // Counted before trimming but without line terminators, so the progress fraction
                // stays a little below 1 until the explicit final setProgress(1).
                bytesRead += gvfLine.length();
                gvfLine = gvfLine.trim();
                // Ignore empty and comment lines
                if (!"".equalsIgnoreCase(gvfLine) && !gvfLine.startsWith("#")) {
                    if (gvfLine.startsWith("##")) {
                        parseVariantPragmaLine(gvfLine);
                    }
                    else {
                        // getLineNumber() after readLine() is the number of the line just read,
                        // for example 1 for the first line.
                        parseVariantLine(gvfLine, reader.getLineNumber(), fileName, callback);
                    }
                    activity.setProgress(((double)bytesRead) / fileLength);
                }
                gvfLine = reader.readLine();
            }
            activity.setProgress(1);
        } finally {
            // Closing in finally releases the file even when a stop request or a range exception
            // aborts parsing.
            reader.close();
        }
    }

    /* Variant lines are parsed by this method, and sequence alterations are yielded from this. */
    private static void parseVariantLine(final String variantLine,
                                         final int lineNumber,
                                         final String parserSource,
                                         final VariantParserCallback callback) throws ChromosomeRangeViolationException {

        // Fewer than nine columns is rejected; extra columns beyond the ninth are ignored.
        List<String> columnValues = StringTools.splitAsListAndTrimEntries(variantLine, TAB);
        if (columnValues.size() < 9) {
            callback.skippedLine(new FormatReaderSkippedEntry(
                    variantLine, lineNumber, parserSource,
                    "Line does not conform to GVF format.",
                    "GVF must be nine tab-delimited columns."));
            return;
        }
        // Collects annotations (source, score, unrecognised attributes) that are later attached to
        // every variant built from this line.
        final List<ClcKeyValue> keyValues = new ArrayList<ClcKeyValue>();

        final String featSeqid = columnValues.get(GvfColumn.SEQID.ordinal());
        String source = columnValues.get(GvfColumn.SOURCE.ordinal());
        if (!"".equalsIgnoreCase(source)) {
            keyValues.add(new ClcKeyValue(SOURCE_ANNOTATION_KEY, source));
        }
        int featStart;
        try {
            // Converts the 1-based inclusive start to 0-based while END is kept, giving a
            // half-open range; START=100 END=100 becomes featStart 99, featEnd 100, one base.
            featStart = Integer.parseInt(columnValues.get(GvfColumn.START.ordinal())) - 1;
        } catch (NumberFormatException e) {
            callback.skippedLine(new FormatReaderSkippedEntry(
                    variantLine, lineNumber, parserSource,
                    "Feature start position is not a valid number.",
                    ""));
            return;
        }
        int featEnd;
        try {
            featEnd = Integer.parseInt(columnValues.get(GvfColumn.END.ordinal()));
        } catch (NumberFormatException e) {
            callback.skippedLine(new FormatReaderSkippedEntry(
                    variantLine, lineNumber, parserSource,
                    "Feature end position is not a valid number.",
                    ""));
            return;
        }
        final String score = columnValues.get(GvfColumn.SCORE.ordinal());
        // An integer-looking score is stored as Integer, otherwise a decimal as Double; a
        // non-numeric score such as "." adds no Score annotation.
        try { //try an integer first and then a double
            if (score!=null && StringTools.isJavaInteger(score)) {
                keyValues.add(new ClcKeyValue(SCORE_ANNOTATION_KEY, Integer.parseInt(score)));
            } else if (score!=null && StringTools.JAVA_DOUBLE_PATTERN.matcher(score).matches()) {
                keyValues.add(new ClcKeyValue(SCORE_ANNOTATION_KEY, Double.parseDouble(score)));
            }
        } catch (NumberFormatException e) {
            throw new AssertionError("Score matched pattern for either Integer or Double, but a NumberFormatException was thrown when the value was passed.");
        }
        Region.Strand featStrand = columnValues.size() > GvfColumn.STRAND.ordinal()
                ? Region.Strand.fromShortString(columnValues.get(GvfColumn.STRAND.ordinal()))
                : null;
        // An unrecognised strand string leaves fromShortString's null, which is replaced by
        // UNDEFINED.
        if(featStrand == null) {
            featStrand = Region.Strand.UNDEFINED;
        }
        String featPhase = columnValues.get(GvfColumn.PHASE.ordinal());
        if (featPhase==null) {
            featPhase = UNDEFINED_VALUE;
        }
        String featAttributes = columnValues.get(GvfColumn.ATTRIBUTES.ordinal());
        // Holds one encoded allele per Variant_seq value in attribute order; its indices line up
        // with alleleCounts and freqCounts, which are read with get(i) later.
        List<byte[]> gAlleleVariations = new ArrayList<byte[]>();
        // Distinct allele strings before complementing; when no usable Zygosity attribute is
        // given, more than one distinct allele makes each variant heterozygous.
        Set<String> uniqueAlleles = new HashSet<String>();
        byte[] refs = null;
        Integer coverage = null;
        String zygosity = null;
        String dbXref = null;
        final Set<String> dbXrefs = new HashSet<String>();
        List<Integer> alleleCounts = null;
        List<Double> freqCounts = null;
        Zygosity zygos = null;
        byte[] gAllele;

        // Parse attribute column
        for (String atrs : StringTools.splitAsListAndTrimEntries(featAttributes,SEMI)) {
            // Branches test with contains, so the first branch whose name appears anywhere in the
            // entry, key or value, wins; Variant_seq is tried first.
            if(atrs.contains(Attributes.VARIANT_SEQ.attributeKey)){
                List<String> splitted = StringTools.splitAsListAndTrimEntries(atrs, '=');
                if (splitted.size() != 2) {
                    callback.skippedLine(new FormatReaderSkippedEntry(
                            variantLine, lineNumber, parserSource,
                            "Line does not conform to GVF format.",
                            "Illegal format of " + Attributes.VARIANT_SEQ.attributeKey));
                    return;
                }
                String vsv = splitted.get(1);
                // Alleles are comma-separated; spaces around commas are dropped by the split
                // pattern.
                final List<String> vitems = Arrays.asList(vsv.split("\\s*,\\s*"));
                for (String vs : vitems) {
                    // Dashes are stripped so "-" becomes an empty allele, which together with the
                    // reference lets the factory form insertions or deletions.
                    String mvs = vs.replace("-", ""); // remove "-"
                    uniqueAlleles.add(mvs);
                    gAllele = AlphabetTools.convertToBytes(mvs, DNA_ALPHABET);
                    // One allele with a symbol outside the DNA alphabet rejects the whole line,
                    // not just that allele.
                    if (hasUnknownSymbols(gAllele)) {
                        callback.skippedLine(new FormatReaderSkippedEntry(
                                variantLine, lineNumber, parserSource,
                                "Allele contains unsupported symbols (" + vs + ")", null));
                        return;
                    }
                    // Alleles are complemented but not reversed; single-base alleles come out the
                    // same either way.
                    if (Region.Strand.MINUS.equals(featStrand)) { // Complement alleles if on reverse strand
                        DNA_ALPHABET.complement(gAllele);
                    }
                    gAlleleVariations.add(gAllele);
                }

            }// variant seq attr
            else if (atrs.contains(Attributes.REFERENCE_SEQ.attributeKey)) {
                // check for the present of reference sequence (Reference_seq) which then sets refs
                List<String> splitted = StringTools.splitAsListAndTrimEntries(atrs, '=');
                if (splitted.size() == 2) {
                    String refseq = splitted.get(1);
                    // A value containing "~" or "." is not converted, leaving refs null so the
                    // line is skipped just below.
                    if (refseq != null && !refseq.contains("~") && !refseq.contains(".")) {
                        refseq = refseq.replace("-", "");
                        refs = AlphabetTools.convertToBytes(refseq, DNA_ALPHABET);
                    }
                    if (refs == null || hasUnknownSymbols(refs)) {
                        callback.skippedLine(new FormatReaderSkippedEntry(
                                variantLine, lineNumber, parserSource,
                                "Allele contains unsupported symbols (" + refseq + ")", null));
                        return;
                    }
                }
                if (Region.Strand.MINUS.equals(featStrand)) { // Complement allele on minus strand
                    DNA_ALPHABET.complement(refs);
                }

            }// Reference_seq attr
            else if (atrs.contains(Attributes.TOTAL_READS.attributeKey)) {
                // Total_reads gives one coverage value shared by all variants of the line; "."
                // leaves coverage unset.
                List<String> splitted = StringTools.splitAsListAndTrimEntries(atrs, '=');
                if (splitted.size() == 2) {
                    String totalreads = splitted.get(1);
                    if (".".equalsIgnoreCase(totalreads)) {
                        coverage = null;
                    } else if (StringTools.INTEGER.matcher(totalreads).matches()) {
                        try {
                            coverage = Integer.parseInt(totalreads);
                        } catch (NumberFormatException e) {
                            throw new AssertionError("Matched pattern for either Integer, but a NumberFormatException was thrown when the value was passed.");
                        }
                    } else {
                        callback.skippedLine(new FormatReaderSkippedEntry(
                                variantLine, lineNumber, parserSource,
                                "Malformed allele count (" + totalreads + ")", null));
                        return;
                    }
                }

            }//total reads attr
            else if (atrs.contains(Attributes.ZYGOSITY.attributeKey)) {
                List<String> splitted = StringTools.splitAsListAndTrimEntries(atrs, '=');
                if (splitted.size() == 2) {
                    String zyv = splitted.get(1);
                    // Lower-cased for storage; the comparisons below ignore case anyway.
                    zygosity = zyv.toLowerCase();
                    if(zygosity.equalsIgnoreCase("heterozygous")) {
                        zygos = Zygosity.Heterozygous;
                    } else if(zygosity.equalsIgnoreCase("homozygous") || zygosity.equalsIgnoreCase("hemizygous")) {
                        zygos = Zygosity.Homozygous;
                    } else {
                        // "." is recorded as Unknown, while any other unrecognised value becomes
                        // null so zygosity is inferred from the allele count later.
                        if(".".equals(zygosity)) {
                            zygos = Zygosity.Unknown;
                        } else {
                            zygos = null;
                        }
                    }
                }

            }//zygosity attr
            else if (atrs.contains(Attributes.DBXREF.attributeKey)) {
                List<String> splitted = StringTools.splitAsListAndTrimEntries(atrs, '=');
                if (splitted.size() == 2) {
                    String dv = splitted.get(1);
                    final Matcher matcher = DB_XREF_PATTERN.matcher(dv);
                    // Each match's id is resolved through the facade and gathered in a set, so a
                    // repeated id is added to the variants only once.
                    while (matcher.find()) {
                        dbXref = VariantImportExportFacade.resolveDbXref(matcher.group(1));
                        dbXrefs.add(dbXref);
                    }
                }

            }// dbxref attr
            else if (atrs.contains(Attributes.VARIANT_READS.attributeKey)) {
                List<String> splitted = StringTools.splitAsListAndTrimEntries(atrs, '=');
                if (splitted.size() == 2) {
                    String vreads = splitted.get(1);
                    // Counts are colon-separated, one per allele; "." keeps a null in its slot so
                    // the indices still match gAlleleVariations.
                    alleleCounts = new ArrayList<Integer>();
                    for (String alleleCount : StringTools.splitAsListAndTrimEntries(vreads, ':')) {
                        if (".".equalsIgnoreCase(alleleCount)) {
                            alleleCounts.add(null);
                        } else if (StringTools.INTEGER.matcher(alleleCount).matches()) {
                            try {
                                alleleCounts.add(Integer.parseInt(alleleCount));
                            } catch (NumberFormatException e) {
                                throw new AssertionError("Matched pattern for either Integer, but a NumberFormatException was thrown when the value was passed.");
                            }
                        } else {
                            callback.skippedLine(new FormatReaderSkippedEntry(
                                    variantLine, lineNumber, parserSource,
                                    "Malformed allele count (" + vreads + ")", null));
                            return;
                        }
                    }
                }
                // Compared against the alleles collected so far, so Variant_reads only validates
                // when Variant_seq came earlier in the attribute list; for example
                // "Variant_seq=A,G;Variant_reads=3:5" passes.
                if (alleleCounts != null && alleleCounts.size() != gAlleleVariations.size()) {
                    callback.skippedLine(new FormatReaderSkippedEntry(
                            variantLine, lineNumber, parserSource,
                            "Number of allele counts does not match number of allele reads", null));
                    return;
                }

            }// variant read attr
            else if (atrs.contains(Attributes.VARIANT_FREQ.attributeKey)) {
                List<String> splitted = StringTools.splitAsListAndTrimEntries(atrs, '=');
                if (splitted.size() == 2) {
                    String vfreq = splitted.get(1);
                    // Frequencies are comma-separated, one per allele, with "." kept as null to
                    // preserve index alignment.
                    freqCounts = new ArrayList<Double>();
                    for (String freqCount : StringTools.splitAsListAndTrimEntries(vfreq, ',')) {
                        if (".".equalsIgnoreCase(freqCount)) {
                            freqCounts.add(null);
                        } else if (StringTools.JAVA_DOUBLE_PATTERN.matcher(freqCount).matches()) {
                            try {
                                freqCounts.add(Double.parseDouble(freqCount));
                            } catch (NumberFormatException e) {
                                throw new AssertionError("Matched pattern for either Integer, but a NumberFormatException was thrown when the value was passed.");
                            }
                        } else {
                            callback.skippedLine(new FormatReaderSkippedEntry(
                                    variantLine, lineNumber, parserSource,
                                    "Malformed allele count (" + vfreq + ")", null));
                            return;
                        }
                    }
                }

                // Same ordering requirement as Variant_reads: the check uses the alleles already
                // parsed from Variant_seq.
                if (freqCounts != null && freqCounts.size() != gAlleleVariations.size()) {
                    callback.skippedLine(new FormatReaderSkippedEntry(
                            variantLine, lineNumber, parserSource,
                            "Number of allele counts does not match number of allele frequency", null));
                    return;
                }

            }// variant freq attr
            else {
                //rest attrs
                List<String> splitted = StringTools.splitAsListAndTrimEntries(atrs, '=');
                // Entries without exactly one "=" are dropped silently, for example "a=b=c" splits
                // into three parts.
                if (splitted.size() == 2) {
                    String restKey = splitted.get(0);
                    String restValue = splitted.get(1);
                    // ID is stored under GVF_Id; all other keys keep their original text.
                    if (restKey.equalsIgnoreCase(Attributes.ID.attributeKey)) {
                        restKey = GVF_ID_ANNOTATION_KEY;
                    }
                    keyValues.add(new ClcKeyValue(restKey, restValue));
                }

            }//else
        }
        // Insertion?
        if (featStart + 1 == featEnd && ((refs != null && refs.length == 0) || isGvfTypeInsertion(columnValues.get(GvfColumn.TYPE.ordinal())))) {
            featStart += 1;
        }
        // START=102 END=100 gives featStart 101 > featEnd 100 and is skipped; START=101 END=100
        // gives an empty range and passes.
        if (featStart > featEnd) {
            callback.skippedLine(
                    new FormatReaderSkippedEntry(variantLine, lineNumber, parserSource, "Start is not less than or equal to end.", ""));
            return;
        }
        // Without a Reference_seq, the reference bases for the half-open range come from the
        // callback.
        if (refs==null) {
            refs = callback.getReferenceSymbols(featSeqid, featStart, featEnd);
        }
        final List<Variant> variants = CreateList.of();
        for (int i = 0; i < gAlleleVariations.size(); i++) {
            try {
                // Each allele is turned into an alteration against the same start and reference; a
                // null result drops only that allele.
                final SequenceAlteration sequenceAlteration = SequenceAlterationFactory.createHeuristicSequenceAlteration(featStart, gAlleleVariations.get(i), refs);
                if (sequenceAlteration!=null) {
                    final MappingVariant variant = new MappingVariant(sequenceAlteration, LinkageGroupImpl.createLinkageGroupNone());
                    // An explicit zygosity applies to all variants; otherwise, for example,
                    // "Variant_seq=A,G" gives Heterozygous and "Variant_seq=A,A" gives Homozygous.
                    if(zygos == null) {
                        variant.setZygosity(
                                uniqueAlleles.size()>1 ? Zygosity.Heterozygous : Zygosity.Homozygous
                        );
                    } else {
                        variant.setZygosity(zygos);
                    }
                    for (String dbXr : dbXrefs) {
                        variant.addDbXref(dbXr);
                    }
                    if (alleleCounts!=null) {
                        // Null entries from "." are passed through as the count of that allele.
                        variant.setCount(alleleCounts.get(i));
                    }
                    if (coverage!=null) {
                        variant.setCoverage(coverage);
                    }
                    if (freqCounts!=null) {
                        variant.setFrequency(freqCounts.get(i));
                    }
                    // The same annotation list is added to every variant of the line.
                    variant.addAnnotations(keyValues);
                    variants.add(variant);
                }
            } catch (Exception e) {
                if (ClcLogger.GenomicsGateway.isInfoEnabled()) {
                    ClcLogger.GenomicsGateway.info(e.getMessage());
                }
            }
        }
        // Called once per line even when every allele was dropped, so the callback can receive an
        // empty list.
        callback.handleLineSingleSampleVariants(featSeqid, "", "", variants);
    }

    private static void parseVariantPragmaLine(final String gvfPragmaLine) {
    }

    /**
     * Treats any negative byte as a symbol the DNA alphabet could not encode; an empty array has
     * none and passes.
     */
    private static boolean hasUnknownSymbols(byte[] gAllele) {
        for (int i = 0; i < gAllele.length; i++) {
            if (gAllele[i]<0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Case-insensitive, so "Insertion" and "INS" also count.
     */
    private static boolean isGvfTypeInsertion(final String type) {
        return "insertion".equalsIgnoreCase(type) || "ins".equalsIgnoreCase(type);
    }

}
