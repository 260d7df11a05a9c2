/*
 * Detects GFF3 files that are not GVF files and imports GFF features, turning features whose type
 * decodes as a variant kind into variants for a variant handler and sending all others to the
 * feature callback. importVariants first parses the file through GffTools, keeping only
 * chromosomes the callback knows and checking positions against the callback's chromosome lengths.
 * It then runs each chromosome's features through toVariants and reports skipped features to the
 * callback as skipped lines. The parse result is registered with a TemporaryObjectManager so it is
 * released even when a later step throws.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.GffTools;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.algorithms.variation.VariantImportExportFacade;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.LinkageGroupImpl;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.SequenceAlterationFactory;
import com.zalvevio.api.clc.formats.ChromosomeRangeViolationException;
import com.zalvevio.api.clc.formats.FeatureParserCallback;
import com.zalvevio.api.clc.formats.FormatReaderSkippedEntry;
import com.zalvevio.api.clc.formats.VariantParserCallback;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Zygosity;
import com.zalvevio.baseimplementation.formats.VariantKind;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Class responsible for import of tracks from file
 */

public class VariantFeatureImporter {
    private static final Logger log = ClcLogger.getLogger(ClcLogger.Core, "TracksImporter");

    /**
     * Must match the whole first line, case-insensitively: "##gff-version 3" or "##gff-version
     * 3.1" match, "##gff-version 2" does not.
     */
    private static final Pattern GFF_VERSION_PATTERN = Pattern.compile("##gff-version\\s+3.*", Pattern.CASE_INSENSITIVE);
    private static final Pattern GVF_VERSION_PATTERN = Pattern.compile("##gvf-version.*", Pattern.CASE_INSENSITIVE);
    private static final Alphabet dnaAlphabet = AlphabetTools.getDnaAlphabet();
    /**
     * Group 1 captures an identifier of the form rs or COSM followed by digits, found after a
     * colon inside the Dbxref value.
     */
    private static final Pattern DBXREF_PATTERN = Pattern.compile(".*:(rs\\d+|COSM\\d+)");

    /**
     * Returns true only when the first line is a GFF version 3 header and the second line is not a
     * gvf-version header; an empty file or a read error (logged as a warning) gives false.
     */
    public static boolean isGffFile(File file) {
        try (BufferedReader inputBuffer = FileUtil.getBufferedReader(file)) {
            String line = inputBuffer.readLine();
            if (line != null && GFF_VERSION_PATTERN.matcher(line).matches()) {
                line = inputBuffer.readLine();
                if(line != null && GVF_VERSION_PATTERN.matcher(line).matches()) {
                    return false;
                }
                return true;
            }
        } catch (IOException ioe) {
            log.warn("Could not read file: " + file + ". Exception: " + ioe);
        }
        return false;
    }

    /**
     * Imports a GFF file with variants into the given handler
     */
    public static void importVariants(File fileWithFeatures, FeatureParserCallback featureCallback, VariantParserCallback handler, Activity activity) throws IOException, InterruptedException, ChromosomeRangeViolationException, AlgoException {
        // Owns temporary objects created during the import; disposeAll in the finally block
        // releases them on every exit path, including exceptions.
        TemporaryObjectManager manager = new TemporaryObjectManager();
        try {
            String file = fileWithFeatures.getName();
            GffTools.GffImportResult importResult;
            MapOfCounts<String> skippedChromosomesMap;
            // Both the filter and the length provider query featureCallback, so features on
            // chromosomes it does not know, or outside its chromosome lengths, are kept out of the
            // parse result and counted as skipped.
            Filter<String> chromFilter = new KnownChromosomeFilter(featureCallback);
            GffTools.SequenceLengthProvider lengthProvider = new ChromosomeLengthProvider(featureCallback);
            //import
            {
                // Parsing gets 70% of the parent activity's progress and feature processing the
                // remaining 30%.
                Activity child = activity.getChildActivity(0.7);
                try {
                    importResult = GffTools.getFeatures(fileWithFeatures, child, chromFilter, null, lengthProvider);
                } catch (ParseException pe) {
                    // The ParseException is wrapped so callers only deal with the declared
                    // exception types.
                    throw new AlgoException(pe);
                }
                // Registered right after it is obtained so the finally block can dispose it if
                // processing fails.
                manager.registerCleanupable(importResult);
                skippedChromosomesMap = importResult.getSkippedFeatures();
                child.setProgress(1.0);
            }
            //process features
            {
                Activity child = activity.getChildActivity(0.3);
                List<Feature> features;

                for (String chromosome : importResult.getChromosomes()) {
                    features = importResult.getFeatures(chromosome);
                    for (Feature feature : features) {
                        try {
                            // A null result means the feature type is not a variant kind, so the
                            // feature goes to the feature callback instead; a non-null list, even
                            // an empty one, is passed to the variant handler with an empty sample
                            // name.
                            List<Variant> variants = toVariants(chromosome, feature, handler);
                            if (variants != null) {
                                handler.handleLineSingleSampleVariants(chromosome, "", variants);
                            } else {
                                if (FeatureTypes.VARIATION.equalsIgnoreCase(feature.getType())) {
                                    // A VARIATION feature that reaches this branch gets a trailing
                                    // underscore appended to its type before it is handed on as an
                                    // ordinary feature.
                                    feature.setType(FeatureTypes.VARIATION + '_');
                                }

                                featureCallback.handleFeature(chromosome, feature);
                            }
                        } catch (FormatReaderSkippedEntry.FormatReaderSkippedEntryException ex) {
                            // A feature rejected by toVariants is reported as one skipped entry
                            // with no line text and position -1, carrying the exception's two
                            // reasons; the loop then continues with the next feature.
                            featureCallback.skippedLine(new FormatReaderSkippedEntry((String) null, -1, file, ex.reason1, ex.reason2));
                        }
                    }
                }


                int nProcessed = importResult.numberOfChromosome();
                // Fraction of chromosomes handled: with 8 imported and 2 skipped chromosomes this
                // sets 8 / 10 = 0.8.
                child.setProgress((double) nProcessed / (nProcessed + skippedChromosomesMap.asMap().size()));

                // Each map entry is a chromosome and its number of skipped features. A chromosome
                // the callback knows can only have been dropped for range, otherwise it was
                // unknown; e.g. ("chrUn", 3) on an unknown chromosome yields three "Unknown
                // chromosome: chrUn" entries.
                for (Map.Entry<String, Integer> entry : skippedChromosomesMap) {
                    FormatReaderSkippedEntry skippedEntry;
                    if (featureCallback.isKnownChromosome(entry.getKey())) {
                        skippedEntry = new FormatReaderSkippedEntry((String) null, -1, file, "Out of range of chromosome " + entry.getKey(), (String) null);
                    } else {
                        skippedEntry = new FormatReaderSkippedEntry((String) null, -1, file, "Unknown chromosome: " + entry.getKey(), (String) null);
                    }
                    int nSkipped = entry.getValue();

                    // One skipped line is reported per skipped feature, all sharing the same entry
                    // object.
                    for (int i = 0; i < nSkipped; ++i) {
                        featureCallback.skippedLine(skippedEntry);
                    }
                }

                child.setProgress(1.0);
            }
            // Disposed as soon as processing succeeds; disposeAll in the finally block covers the
            // paths that throw.
            manager.disposeCleanupable(importResult);
        } finally {
            manager.disposeAll();
        }
    }

    /**
     * Decodes one feature into variants. It takes the reference from the Reference_seq annotation
     * or, failing that, from the callback, and the alleles from Variant_seq. It then adds
     * per-allele counts from Variant_reads, coverage from Total_reads and database ids from
     * Dbxref. Returns null when the type is not a variant kind, and throws a skipped-entry
     * exception for unsupported symbols or malformed or mismatched counts.
     */
    static List<Variant> toVariants(String chromosome, Feature feature, VariantParserCallback previous) throws FormatReaderSkippedEntry.FormatReaderSkippedEntryException, ChromosomeRangeViolationException {
        //decode the variant type
        VariantKind kind = VariantKind.fromString(feature.getType());
        if (kind == null) {
            return null;
        } else {
            Region region = feature.getRegion();

            // The span runs from the minimum of the first position to the maximum of the last, and
            // is used both to fetch the reference and as the alteration start.
            int min = region.getFirstPos().getMin();
            int max = region.getLastPos().getMax();
            byte[] reference = null;

            //see if we can get the reference from the annotation
            if (feature.getAnnotation("Reference_seq") != null) {
                String s = (String) feature.getFirstAnnotation("Reference_seq");
                // A Reference_seq containing "~" or "." is ignored and the reference is fetched
                // instead; dashes are stripped, so "-" becomes an empty reference.
                if (s != null && !s.contains("~") && !s.contains(".")) {
                    reference = AlphabetTools.convertToBytes(s.replace("-", ""), dnaAlphabet);
                }
            }

            if (reference == null) {
                // Falls back to the reference symbols the callback holds for positions min to max.
                reference = previous.getReferenceSymbols(chromosome, min, max);
            }

            // Minus-strand features have their reference complemented through the DNA alphabet,
            // and alleles get the same treatment below, so both are compared on the same strand.
            if (Region.Strand.MINUS == region.getStrand()) {
                dnaAlphabet.complement(reference);
            }

            if (hasUnsupportedSymbols(reference)) {
                throw new FormatReaderSkippedEntry.FormatReaderSkippedEntryException("Reference contains unsupported symbols", null);
            } else {
                // variantSymbols keeps the distinct allele strings after dash removal; its size
                // decides zygosity, so alleles "A,G" give heterozygous while "A,A" or a single "A"
                // give homozygous.
                Set<String> variantSymbols = new HashSet<>();
                List<byte[]> variants = new ArrayList<>();
                if (feature.getAnnotation("Variant_seq") != null) {
                    for (Object skippedEntry : feature.getAnnotation("Variant_seq")) {
                        // Dashes are removed, so a deletion allele written "-" becomes an empty
                        // byte array.
                        String s = ((String) skippedEntry).replace("-", "");
                        variantSymbols.add(s);
                        byte[] symbols = AlphabetTools.convertToBytes(s, dnaAlphabet);
                        // Symbols are checked before complementing, on the bytes as converted from
                        // the file.
                        if (hasUnsupportedSymbols(symbols)) {
                            throw new FormatReaderSkippedEntry.FormatReaderSkippedEntryException("Allele contains unsupported symbols", null);
                        }
                        if (Region.Strand.MINUS == region.getStrand()) {
                            dnaAlphabet.complement(symbols);
                        }

                        variants.add(symbols);
                    }
                }

                List<Integer> counts = null;
                //see if there is a counter list
                String countStr = (String) feature.getFirstAnnotation("Variant_reads");
                //if there are multiple fields, it will not be a count
                if (countStr != null && !countStr.contains(",")) {
                    // A Variant_reads value containing a comma leaves counts null; otherwise it is
                    // split on colons, e.g. "5:7" becomes [5, 7].
                    counts = new ArrayList<>();
                    //parse count
                    for (String s : StringTools.split(countStr, ':')) {
                        try {
                            counts.add(Integer.parseInt(s));
                        } catch (NumberFormatException ne) {
                            throw new FormatReaderSkippedEntry.FormatReaderSkippedEntryException("Malformed allele count", null);
                        }
                    }
                }
                // Counts must line up one-to-one with the alleles, e.g. "5:7" with a single allele
                // skips the feature; this alignment lets counts.get(i) below index by allele.
                if (counts != null && counts.size() != variants.size()) {
                    throw new FormatReaderSkippedEntry.FormatReaderSkippedEntryException("Number of allele counts does not match numner of allele variants", null);
                }


                //see if there is a read-count
                Integer readCount = null;
                // Total_reads is parsed once and applied as coverage to every variant of the
                // feature.
                if (feature.getFirstAnnotation("Total_reads") != null) {
                    try {
                        readCount = Integer.parseInt((String) feature.getFirstAnnotation("Total_reads"));
                    } catch (NumberFormatException ne) {
                        throw new FormatReaderSkippedEntry.FormatReaderSkippedEntryException("Malformed coverage", null);
                    }
                }


                //see if there are any variant IDs
                Set<String> dbRefs = new HashSet<>();
                if (feature.getFirstAnnotation("Dbxref") != null) {
                    // Every captured id is resolved through the facade and stored in a set, so
                    // repeated ids collapse; each variant then gets all of them.
                    Matcher matcher = DBXREF_PATTERN.matcher((String) feature.getFirstAnnotation("Dbxref"));
                    while (matcher.find()) {
                        String s = matcher.group(1);
                        dbRefs.add(VariantImportExportFacade.resolveDbXref(s));
                    }
                }

                // a one-position region for an insertion or an empty reference starts after the first position
                if (min + 1 == max && (kind.isInsertion || reference.length == 0)) {
                    // For example, an insertion spanning 100 to 101 is created starting at 101.
                    min += 1;
                }

                List<Variant> result = new ArrayList<>();
                for (int i = 0; i < variants.size(); i++) {
                    try {
                        // The alteration is built from the start position, one allele and the
                        // shared reference; a null result drops that allele without error.
                        SequenceAlteration alteration = SequenceAlterationFactory.createHeuristicSequenceAlteration(min, variants.get(i), reference);


                        if (alteration != null) {
                            // Each variant gets its own newly created linkage group.
                            MappingVariant variant = new MappingVariant(alteration, LinkageGroupImpl.create());

                            //infer the zygosity
                            variant.setZygosity(variantSymbols.size() > 1 ? Zygosity.Heterozygous : Zygosity.Homozygous);


                            //set xref
                            for (String ref : dbRefs) {
                                variant.addDbXref(ref);
                            }

                            //set count
                            if (counts != null) {
                                variant.setCount(counts.get(i));
                            }

                            //set coverage
                            if (readCount != null) {
                                variant.setCoverage(readCount);
                            }

                            result.add(variant);
                        }
                    } catch (Exception e) {
                        // Any exception while building one allele's variant is only logged at info
                        // level and that allele is dropped; the others still go into the result,
                        // which may therefore be empty but is never null here.
                        if (ClcLogger.GenomicsGateway.isInfoEnabled()) {
                            ClcLogger.GenomicsGateway.info(e.getMessage());
                        }
                    }
                }

                return result;
            }
        }
    }


    /**
     * A negative byte marks a symbol the alphabet conversion could not map; an empty array has
     * none and returns false.
     */
    private static boolean hasUnsupportedSymbols(final byte[] symbols) {

        for (int i = 0; i < symbols.length; i++) {
            //handle any invalid symbol encoded as negative byte
            if (symbols[i] < 0) {
                return true;
            }
        }

        return false;
    }
}
