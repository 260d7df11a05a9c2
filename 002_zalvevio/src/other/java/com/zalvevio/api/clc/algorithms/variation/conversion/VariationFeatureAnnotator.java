/*
 * Converts between VariationInfo objects and variation-type Feature objects in both directions.
 * createAnnotated builds a feature from the info's main region, writes one annotation for each
 * applicable Key constant, and then adds the info's free-form annotations. extract rebuilds a
 * VariationInfo from a feature's region and annotations. Each constant of the nested Key enum
 * pairs an annotation name with an annotate method that formats a field and an extractInfo method
 * that parses it back; per-allele lists are joined by "/". The isDeNovo flag, fixed by the factory
 * methods, decides whether the main position and symbols use the Reference or the Consensus names.
 * When reading, annotations that no Key accepts are kept as generic annotations on the info, so
 * createAnnotated writes them out again.
 */
package com.zalvevio.api.clc.algorithms.variation.conversion;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.clc.algorithms.variation.AminoAcidChange;
import com.zalvevio.api.clc.algorithms.variation.DnaChange;
import com.zalvevio.api.clc.algorithms.variation.FeatureAnnotator;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A class for creating variation features. These are features with a start and end
 * position, and optionally a main reference nucleotide, alleles and variations.
 * In addition, they carry a collection of annotations, with details about
 * alleles, frequencies and balance.
 *
 * To create a feature annotator you should call one of the static factory methods
 * {@link #forCluster(com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster),
 * #forReadMapping(), or #forDeNovo()}.
 */
final class VariationFeatureAnnotator implements FeatureAnnotator<VariationInfo> {

    // basic information for all sort of variations
    private enum Key {
        // reference+de novo positions are 1-based, but VariationInfo start+end positions are
        // 0-based
        REFERENCE_POSITION("Reference position") {

            // For read-mapping results only, this stores the 0-based main start as a 1-based
            // integer (start 99 is written as 100) and skips negative starts. On reading it parses
            // nothing, because extract takes the start from the feature region. Returning true
            // outside de novo mode drops the annotation; in de novo mode the annotation falls
            // through and is kept as a generic one.
            @Override
            public void annotate(Feature feature, VariationInfo info, boolean isDeNovo) {
                if (!isDeNovo) {
                    if (0 <= info.getMainStart()) {
                        feature.addAnnotation(key, mainPositionAsInteger(info));
                    }
                }
            }

            @Override
            boolean extractInfo(String val, VariationInfo info, boolean isDeNovo) {
                return !isDeNovo;
            }
        },
        /**
         * Works like the reference position but for de novo results: the same 1-based conversion
         * under the Consensus name. It is consumed only when isDeNovo is set, and the start still
         * comes from the feature region.
         */
        CONSENSUS_POSITION("Consensus position") {

            @Override
            public void annotate(Feature feature, VariationInfo info, boolean isDeNovo) {
                if (isDeNovo) {
                    if (0 <= info.getMainStart()) {
                        feature.addAnnotation(key, mainPositionAsInteger(info));
                    }
                }
            }

            @Override
            boolean extractInfo(String val, VariationInfo info, boolean isDeNovo) {
                return isDeNovo;
            }
        },
        /**
         * Writes the enum name of the type, and on reading passes any string to setType. Returning
         * true means the value is never also kept as a generic annotation.
         */
        VARIATION_TYPE("Variant type") {

            @Override
            public void annotate(Feature feature, VariationInfo info, boolean isDeNovo) {
                if (info.getType() != null) {
                    feature.addAnnotation(key, info.getType().name());
                }
            }

            @Override
            boolean extractInfo(String val, VariationInfo info, boolean isDeNovo) {
                info.setType(val);
                return true; // anything goes
            }
        },
        /**
         * In read-mapping mode the reference symbols are written with an empty array shown as "-".
         * On reading, the string is converted with the DNA alphabet and GAP bytes are stripped, so
         * the stored main symbols hold no GAP bytes. In de novo mode the key is refused and the
         * annotation stays generic.
         */
        REFERENCE("Reference") {

            @Override
            public void annotate(Feature feature, VariationInfo info, boolean isDeNovo) {
                if (!isDeNovo) {
                    if (info.getMainSymbols() != null) {
                        feature.addAnnotation(key, mainSymbolsAsString(info));
                    }
                }
            }

            @Override
            boolean extractInfo(String val, VariationInfo info, boolean isDeNovo) {
                if (isDeNovo) {
                    return false;
                }
                info.setMainSymbols(getSymbolsWithOutGapAnnotations(val));
                return true;
            }
        },
        /**
         * Unlike the reference, consensus symbols are converted without stripping gaps, so GAP
         * bytes can remain in the main symbols. extract subtracts them when it derives the end
         * position.
         */
        CONSENSUS("Consensus") {

            @Override
            public void annotate(Feature feature, VariationInfo info, boolean isDeNovo) {
                if (isDeNovo) {
                    if (info.getMainSymbols() != null) {
                        feature.addAnnotation(key, mainSymbolsAsString(info));
                    }
                }
            }

            @Override
            boolean extractInfo(String val, VariationInfo info, boolean isDeNovo) {
                if (isDeNovo) {
                    info.setMainSymbols(AlphabetTools.convertToBytes(val, DNA));
                    return true;
                }
                return false;
            }
        },
        /**
         * Alleles are written joined by "/". On reading, an empty value becomes a single empty
         * allele, the internal form of a deletion. Otherwise each "/"-separated part is converted
         * and stripped of GAP bytes, so "A/C" gives two one-symbol alleles.
         */
        ALLELE_VARIATIONS("Allele variants") {

            @Override
            public void annotate(Feature feature, VariationInfo info, boolean isDeNovo) {
                if (info.getAlleleVariations() != null) {
                    feature.addAnnotation(key, alleleVariationsAsString(info));
                }
            }

            @Override
            boolean extractInfo(String val, VariationInfo info, boolean isDeNovo) {
                if (val.length() == 0) {
                    info.setAlleleVariations(new byte[][]{new byte[0]});
                } else {

                    String[] allelesStr = val.split(ALLELE_VARIATION_SEPARATOR);
                    byte[][] alleles = new byte[allelesStr.length][];
                    for (int i = 0; i < allelesStr.length; i++) {
                        alleles[i] = getSymbolsWithOutGapAnnotations(allelesStr[i]);
                    }
                    info.setAlleleVariations(alleles);
                }
                return true;
            }
        },
        /**
         * countsAsString walks the allele array, so alleles must be set and the counts array must
         * be at least as long. On reading, "12/30" gives [12, 30]. An empty value is refused and
         * kept generic. A non-integer part throws NumberFormatException, which the wrapper turns
         * into false.
         */
        COUNTS("Counts") {

            @Override
            public void annotate(Feature feature, VariationInfo info, boolean isDeNovo) {
                if (info.getVariationCounts() != null) {
                    feature.addAnnotation(key, countsAsString(info));
                }
            }

            @Override
            boolean extractInfo(String val, VariationInfo info, boolean isDeNovo) {
                if (val.length() == 0) {
                    return false; // user has not provided any counts
                } else {
                    String[] countsStr = val.split(ALLELE_VARIATION_SEPARATOR);
                    int[] counts = new int[countsStr.length];
                    for (int i = 0; i < counts.length; i++) {
                        counts[i] = intFrom(countsStr[i]);
                    }
                    info.setVariationCounts(counts);
                    return true;
                }
            }
        },
        /**
         * A negative coverage counts as unknown and is not written. Reading accepts any integer
         * text, including negative values.
         */
        COVERAGE("Coverage") {

            @Override
            public void annotate(Feature feature, VariationInfo info, boolean isDeNovo) {
                if (0 <= info.getCoverage()) {
                    feature.addAnnotation(key, coverageAsInteger(info));
                }
            }

            @Override
            boolean extractInfo(String val, VariationInfo info, boolean isDeNovo) {
                info.setCoverage(intFrom(val));
                return true;
            }
        },
        /**
         * Frequencies are derived, not stored, and are written only when alleles, counts and a
         * positive coverage all exist. On reading, the value is consumed only if it equals the
         * string recomputed from the coverage and counts already parsed; otherwise it is kept
         * generic. This needs Coverage and Counts to have been read earlier in the iteration, and
         * createAnnotated adds them before Frequencies.
         */
        FREQUENCIES("Frequencies") {

            @Override
            public void annotate(Feature feature, VariationInfo info, boolean isDeNovo) {
                if (info.getAlleleVariations() != null
                        && info.getVariationCounts() != null
                        && 0 < info.getCoverage()) {
                    feature.addAnnotation(key, frequenciesAsString(info));
                }
            }

            @Override
            boolean extractInfo(String val, VariationInfo info, boolean isDeNovo) {
                /*
                 * we do not override other frequency values, so if there is no count/coverage
                 * and alleles, we do not bother looking for any annotations
                 */
                return 0 < info.getCoverage() && info.getVariationCounts() != null && val.equals(frequenciesAsString(info));
            }
        },
        /**
         * This key and the next two are write-only: extractInfo always returns false. Values read
         * back therefore stay in the info as generic annotations instead of repopulating the
         * overlapping-feature data.
         */
        OVERLAPPING_ANNOTATIONS("Overlapping annotations") {

            @Override
            public void annotate(Feature feature, VariationInfo info, boolean isDeNovo) {
                if (info.knowsOverlappingFeatures()) {
                    feature.addAnnotation(key, overlappingAnnotationsAsString(info));
                }
            }

            @Override
            boolean extractInfo(String val, VariationInfo info, boolean isDeNovo) {
                return false;
            }
        },
        /**
         * Written only when the info reports known DNA changes; formatting is delegated to
         * DnaChange.toUserString.
         */
        DNA_CHANGE("Coding region change") {

            @Override
            public void annotate(Feature feature, VariationInfo info, boolean isDeNovo) {
                if (info.knowsDnaChanges()) {
                    feature.addAnnotation(key, dnaChangesAsString(info));
                }
            }

            @Override
            boolean extractInfo(String val, VariationInfo info, boolean isDeNovo) {
                return false;
            }
        },
        /**
         * Written only when the info reports known amino acid changes; formatting is delegated to
         * AminoAcidChange.toUserString.
         */
        AMINO_ACID_CHANGE("Amino acid change") {

            @Override
            public void annotate(Feature feature, VariationInfo info, boolean isDeNovo) {
                if (info.knowsAminoAcidChanges()) {
                    feature.addAnnotation(key, aminoAcidChangesAsString(info));
                }
            }

            @Override
            boolean extractInfo(String val, VariationInfo info, boolean isDeNovo) {
                return false;
            }
        },
        /**
         * Stored as a fraction and shown as a percentage with two decimals: 0.9876 is written
         * "98.76" and read back as 98.76 / 100 = 0.9876. NaN means absent and is not written.
         */
        PROBABILITY("Probability") {

            @Override
            public void annotate(Feature feature, VariationInfo info, boolean isDeNovo) {
                if (!Double.isNaN(info.getProbability())) {
                    feature.addAnnotation(key, probabilityAsString(info.getProbability()));
                }
            }

            private String probabilityAsString(double probability) {
                if (Double.isNaN(probability)) {
                    return "";
                } else {
                    return String.format(NUMBER_LOCALE, PROBABILITY_FORMAT, probability * 100);
                }
            }

            @Override
            boolean extractInfo(String val, VariationInfo info, boolean isDeNovo) {
                info.setProbability(Double.parseDouble(val) / 100);
                return true;
            }
        },
        /**
         * Forward counts use the same per-allele "/" layout as Counts and are written only when
         * non-null; alleles must also be set. When reading, the former name "FORWARD COVERAGE" is
         * mapped to this key.
         */
        FORWARD_COVERAGE("Forward read count") {

            @Override
            public void annotate(Feature feature, VariationInfo info, boolean isDeNovo) {
                //forward counts might be null
                if (info.getForwardCounts() != null) {
                    feature.addAnnotation(key, forwardCoverageAsString(info));
                }


            }

            @Override
            boolean extractInfo(String val, VariationInfo info, boolean isDeNovo) {
                if (val.length() == 0) {
                    return false; // user has not provided any counts
                } else {

                    String[] freqStr = val.split(ALLELE_VARIATION_SEPARATOR);
                    int[] forwardCount = new int[freqStr.length];
                    for (int i = 0; i < forwardCount.length; i++) {
                        forwardCount[i] = intFrom(freqStr[i]);
                    }
                    info.setForwardCounts(forwardCount);
                    return true;
                }


            }
        },
        /**
         * Works like the forward read count for reverse counts; the former name "REVERSE COVERAGE"
         * also maps here.
         */
        REVERSE_COVERAGE("Reverse read count") {

            @Override
            public void annotate(Feature feature, VariationInfo info, boolean isDeNovo) {
                if (info.getReverseCounts() != null) {
                    feature.addAnnotation(key, reverseCoverageAsString(info));
                }

            }

            @Override
            boolean extractInfo(String val, VariationInfo info, boolean isDeNovo) {
                if (val.length() == 0) {
                    return false; // user has not provided any counts
                } else {

                    String[] freqStr = val.split(ALLELE_VARIATION_SEPARATOR);
                    int[] revCount = new int[freqStr.length];
                    for (int i = 0; i < revCount.length; i++) {
                        revCount[i] = intFrom(freqStr[i]);
                    }
                    info.setReverseCounts(revCount);
                    return true;
                }


            }
        },
        /**
         * Written whenever forward counts exist. Like Frequencies, on reading it is consumed only
         * if it matches the recomputed string, which needs the forward counts to have been parsed
         * earlier in the iteration.
         */
        FORWARD_REVERSE_BALANCE("Forward/reverse balance") {

            @Override
            public void annotate(Feature feature, VariationInfo info, boolean isDeNovo) {
                if (info.getForwardCounts() != null) {
                    feature.addAnnotation(key, forwardReverseBalanceAsString(info));
                }
            }

            @Override
            boolean extractInfo(String val, VariationInfo info, boolean isDeNovo) {
                return info.getForwardCounts() != null && val.equals(forwardReverseBalanceAsString(info));
            }
        },
        /**
         * One value is written per allele, with NaN shown as "-". Reading reverses this: "35.2/-"
         * gives [35.2, NaN].
         */
        AVERAGE_QUALITY("Average quality") {

            @Override
            public void annotate(Feature feature, VariationInfo info, boolean isDeNovo) {
                if (info.getAverageQualities() != null) {
                    feature.addAnnotation(key, averageQualityAsString(info));
                }
            }

            @Override
            boolean extractInfo(String val, VariationInfo info, boolean isDeNovo) {
                if (val.length() == 0) {
                    return false; // user has not provided any qualities
                } else {

                    String[] freqStr = val.split(ALLELE_VARIATION_SEPARATOR);
                    double[] qualityMean = new double[freqStr.length];
                    for (int i = 0; i < qualityMean.length; i++) {
                        String mean = freqStr[i];
                        if (NO_AVERAGE_QUALITY.equals(mean)) {
                            qualityMean[i] = Double.NaN;
                        } else {
                            qualityMean[i] = doubleFrom(mean);
                        }
                    }
                    info.setAverageQualities(qualityMean);
                    return true;
                }


            }
        },
        /**
         * Each cross-reference gets its own annotation under the same key, so a feature can carry
         * several. Every db_xref annotation read is passed to addDbXref.
         */
        DB_XREF("db_xref") {

            @Override
            public void annotate(Feature feature, VariationInfo info, boolean isDeNovo) {
                for (String dbXref : info.getDbXrefs()) {
                    feature.addAnnotation(key, dbXref);
                }
            }

            @Override
            boolean extractInfo(String value, VariationInfo info, boolean isDeNovo) {
                info.addDbXref(value);
                return true;
            }
            
        };
        /**
         * The annotation name, matched ignoring case when reading.
         */
        public final String key;

        private Key(String key) {
            this.key = key;
        }

        /**
         * Used for reference symbols and alleles: converts with the DNA alphabet, then drops GAP
         * bytes.
         */
        protected byte[] getSymbolsWithOutGapAnnotations(String value) {
            byte[] symbols = AlphabetTools.convertToBytes(value, DNA);
            return getSymbolsWithOutGaps(symbols);
        }
        
        /**
         * The output length is the input length minus the GAP count, and bytes above GAP are
         * copied in order; for example, four bytes with one GAP give a three-byte array.
         */
        private byte[] getSymbolsWithOutGaps(byte[] symbols) {
            byte[] retVal = new byte[symbols.length - ArrayTools.countOccurrences(symbols, GAP)];
            int pos = 0;
            for (byte b : symbols) {
                try {
                    if (b > GAP) {
                        retVal[pos++] = b;
                    }
                } catch (NumberFormatException e) {
                    throw e;
                }
            }
            return retVal;
        }
        
        /**
         * Adds this key's annotation when the info holds the value. createAnnotated calls it for
         * every constant in declaration order.
         */
        public abstract void annotate(Feature feature, VariationInfo info, boolean isDeNovo);

        /**
         * Extracts information from a feature annotation.
         * @return true if the annotation was used for setting the corresponding
         * field in the variation.
         */
        abstract boolean extractInfo(String val, VariationInfo info, boolean isDeNovo);


        /**
         * Parsing failures from intFrom, doubleFrom or Double.parseDouble become false. A
         * malformed value is then kept as a generic annotation instead of aborting the whole
         * extraction.
         */
        private static boolean extractInfo(Key key, String value, VariationInfo info, boolean isDeNovo) {
            try {
                return key.extractInfo(value, info, isDeNovo);
            } catch (NumberFormatException e) {
                return false;
            }

        }
        // translate former key names to new ones, since the annotation keys are 
        // case-insensitive
        private static final Map<String, String> TRANSLATED_KEYS = translateFormerNamesToCurrent();

        /**
         * Maps upper-cased former names to current keys. The enum constants are initialized before
         * this static field, so their keys are available. For example, "variation type"
         * upper-cases to "VARIATION TYPE" and resolves to "Variant type".
         */
        private static final Map<String, String> translateFormerNamesToCurrent() {
            Map<String, String> map = new HashMap<String, String>();
            map.put("ALLELE VARIATIONS", ALLELE_VARIATIONS.key);
            map.put("FORWARD COVERAGE", FORWARD_COVERAGE.key);
            map.put("REVERSE COVERAGE", REVERSE_COVERAGE.key);
            map.put("VARIATION TYPE", VARIATION_TYPE.key);
            return map;
        }

        /**
         * Main reader. For each annotation it skips keys that are not Strings (these are not kept
         * at all) and translates former names. It then offers the value to the Key whose name
         * matches ignoring case. Values are passed through String.valueOf, so non-string values
         * are parsed from their string form and a null value becomes "null".
         */
        public static void extractInfo(Feature feature, VariationInfo info, boolean isDeNovo) {
            final Set<Key> unhandledKeys = EnumSet.allOf(Key.class);
            Iterator<ClcKeyValue> annotationIterator = feature.getAnnotationIterator();
            while (annotationIterator.hasNext()) {
                ClcKeyValue next = annotationIterator.next();
                try {

                    // only annotations with string keys are handled
                    if (!(next.getKey() instanceof String)) {
                        continue;
                    }
                } catch (NumberFormatException e) {
                    throw e;
                }
                // handle keys
                String oldKeyString = ((String) next.getKey()).toUpperCase();
                String keyStr;
                try {
                    if (TRANSLATED_KEYS.containsKey(oldKeyString)) {
                        keyStr = TRANSLATED_KEYS.get(oldKeyString);
                    } else {
                        keyStr = (String) next.getKey();
                    }
                } catch (NumberFormatException e) {
                    throw e;
                }
                String finalKey = keyStr;
                Object originalValue = next.getValue();
                boolean completelyHandled = false;
                // Nothing is ever removed from the set, so each annotation is checked against all
                // keys. Because key names differ, at most one constant matches.
                for (Key knownKey : unhandledKeys) {
                    try {
                        if (knownKey.key.equalsIgnoreCase(finalKey)) {
                            if (extractInfo(knownKey, String.valueOf(originalValue), info, isDeNovo)) {
                                completelyHandled = true;
                                break; // to next annotation key
                            }
                        }
                    } catch (NumberFormatException e) {
                        throw e;
                    }

                }
                try {
                    // A refused or unknown annotation is kept with its original value object but
                    // under the translated key. For example, a refused "FORWARD COVERAGE" is
                    // stored as "Forward read count".
                    if (!completelyHandled) {
                        info.addAnnotation(finalKey, originalValue);
                    }
                } catch (NumberFormatException e) {
                    throw e;
                }
            }
        }

        /**
         * Both helpers throw NumberFormatException on malformed text, which the private
         * extractInfo wrapper catches.
         */
        private static int intFrom(String value) {
            return Integer.parseInt(value);
        }

        private static double doubleFrom(String value) {
            return Double.parseDouble(value);
        }
    }
    /**
     * Marker byte for a gap in symbol arrays. It is stripped from alleles and reference symbols
     * and subtracted when extract derives the end position.
     */
    private static final byte GAP = -1;
    /**
     * The type of features created by {@link VariationFeatureAnnotator}.
     */
    public static final String FEATURE_TYPE = FeatureTypes.VARIATION;

    // number formatting
    private static final String FREQUENCY_FORMAT = "%.1f";
    /**
     * Probabilities are printed as percentages with two decimals, and balance ratios use the same
     * precision.
     */
    private static final String PROBABILITY_FORMAT = "%.2f";
    private static final String RATIO_FORMAT = "%.2f";
    /**
     * The US locale guarantees a "." decimal separator, which Double.parseDouble needs when the
     * formatted numbers are read back.
     */
    private static final Locale NUMBER_LOCALE = Locale.US;
    // alphabet and separators
    private static final Alphabet DNA = AlphabetTools.getDnaAlphabet();
    /**
     * Separator for every per-allele list. It is also passed to String.split, where "/" has no
     * special regex meaning.
     */
    private static final String ALLELE_VARIATION_SEPARATOR = "/";
    private static final String ALIGNMENT_REGION_SEPARATOR = "..";
    // values for overlapping annotations
    private static final String NO_OVERLAPPING_ANNOTATIONS = "";
    private static final String OVERLAPPING_ANNOTATIONS_SEPARATOR = ", ";
    /**
     * These replacements keep the two separators out of type and name texts inside the
     * overlapping-annotations string.
     */
    private static final String OVERLAPPING_ANNOTATIONS_SEPARATOR_REPLACEMENT = ",_";
    private static final String OVERLAPPING_ANNOTATION_TYPE_NAME_SEPARATOR = ": ";
    private static final String OVERLAPPING_ANNOTATION_TYPE_NAME_SEPARATOR_REPLACEMENT = ":_";
    private static final String GAP_SYMBOL = "-";
    // values for quality scores
    private static final String NO_QUALITIES = "";
    /**
     * Written for a NaN average quality and mapped back to NaN when read.
     */
    private static final String NO_AVERAGE_QUALITY = "-";
    // values for forward/reverse annotation
    private static final String NO_FORWARD_RATIO = "";
    // helper functionality
    private final boolean isDeNovo;
    /**
     * Read-mapping mode writes and reads the Reference position and symbols.
     */
    public static VariationFeatureAnnotator forReadMapping() {
        return new VariationFeatureAnnotator(false);
    }

    /**
     * De novo mode uses the Consensus position and symbols instead.
     */
    public static VariationFeatureAnnotator forDeNovo() {
        return new VariationFeatureAnnotator(true);
    }

    /**
     * The mode is taken from cluster.isDeNovoResult().
     */
    public static VariationFeatureAnnotator forCluster(AssemblySequenceCluster cluster) {
        return new VariationFeatureAnnotator(cluster.isDeNovoResult());
    }

    private VariationFeatureAnnotator(boolean deNovoVariationAnnotator) {
        this.isDeNovo = deNovoVariationAnnotator;
    }

    /**
     * The feature name falls back from the info name to the type name to FEATURE_TYPE. Keys are
     * written in declaration order, and the generic annotations follow, so derived values come
     * after the values they depend on.
     */
    @Override
    public Feature createAnnotated(VariationInfo info) {
        String name = info.getName();
        if (name == null && info.getType() != null) {
            name = info.getType().name();
        }
        if (name == null) {
            name = FEATURE_TYPE;
        }
        Region region = info.getMainRegion();
        Feature feature = new Feature(name, region, FEATURE_TYPE);
        for (Key key : Key.values()) {
            key.annotate(feature, info, isDeNovo);
        }
        // The raw casts let the multimap view be walked as lists, and each listed value becomes
        // its own annotation under the same key.
        for (Map.Entry entry : (Set<Map.Entry>) (Set) info.getAllAnnotations().asMap().entrySet()) {
            for (Object o : (List) entry.getValue()) {
                feature.addAnnotation(entry.getKey(), o);
            }
        }
        return feature;
    }

    /**
     * Name, start (minimum of the region's first position) and strand come from the feature; the
     * annotations fill the rest. Returns null when main symbols or allele variations are missing,
     * and an exception from the allele getter is treated as missing.
     */
    @Override
    public VariationInfo extract(Feature feature) {
        VariationInfo retVal = new VariationInfo();
        Region region = feature.getRegion();
        retVal.setName(feature.getName());
        retVal.setMainStart(region.getFirstPos().getMin());
        retVal.setStrand(region.getStrand());
        Key.extractInfo(feature, retVal, isDeNovo);
        byte[][] alleleVariations = null;
        try {
            alleleVariations = retVal.getAlleleVariations();
        } catch (Exception e) {
        }
        try {
            if (retVal.getMainSymbols() == null || alleleVariations == null) {
                return null; // missing allele variations etc.
            }
        } catch (RuntimeException e) {
            throw e;
        }
        byte[] symbols = retVal.getMainSymbols();
        // The end is the start plus the symbol count minus the GAP bytes. Start 99 with "ACG"
        // gives 102, and a de novo consensus of two bases plus one GAP byte at 99 gives 101.
        retVal.setMainEnd(retVal.getMainStart() + symbols.length - ArrayTools.countOccurrences(symbols, GAP));
        return retVal;
    }

    /**
     * Converts the 0-based start to the 1-based position shown in annotations.
     */
    static Integer mainPositionAsInteger(VariationInfo info) {
        return info.getMainStart() + 1;
    }

    static Integer coverageAsInteger(VariationInfo info) {
        return info.getCoverage();
    }

    static String mainSymbolsAsString(VariationInfo info) {
        return convertEmptyGapSymbolToDash(info.getMainSymbols());
    }

    /**
     * An allele "A" plus an empty deletion allele gives "A/-".
     */
    static String alleleVariationsAsString(VariationInfo info) {
        StringBuilder retVal = new StringBuilder();
        for (byte[] allele : info.getAlleleVariations()) {
            if (0 < retVal.length()) {
                 retVal.append(ALLELE_VARIATION_SEPARATOR);
            }
            retVal.append(convertEmptyGapSymbolToDash(allele));
        }
        return retVal.toString();
    }

    /**
     * Deletions are represented as empty byte arrays internally, and as gap symbols in user interfaces.
     * @param allele the byte array of DNA Symbols representing one allele. Can be the empty array,
     * but not {@code null}
     * @return {@code "-"} for the empty byte array, the alphabet string for the DNA {@code allele} otherwise
     */
    private static String convertEmptyGapSymbolToDash(byte[] allele) {
        return allele.length == 0 ? GAP_SYMBOL : AlphabetTools.convertToString(allele, DNA);
    }

    static String frequenciesAsString(VariationInfo info) {
        return frequenciesAsString(info.getAlleleFrequencies());
    }

    /**
     * One decimal, US locale, joined by "/": [66.666, 33.333] gives "66.7/33.3", and an empty
     * array gives "".
     */
    public static String frequenciesAsString(double[] allFrequencies) {
        StringBuilder retVal = new StringBuilder();
        for (int i = 0; i < allFrequencies.length; i++) {
            if (0 < retVal.length()) {
                retVal.append(ALLELE_VARIATION_SEPARATOR);
            }
            retVal.append(String.format(NUMBER_LOCALE, FREQUENCY_FORMAT, allFrequencies[i]));
        }
        return retVal.toString();
    }

    public static double[] frequenciesFromString(String frequencyAnnotation) {
        if (frequencyAnnotation.length() == 0) {
            return new double[0];
        }
        String[] frequencyStrings = frequencyAnnotation.split(ALLELE_VARIATION_SEPARATOR);
        double[] retVal = new double[frequencyStrings.length];
        for (int i = 0; i < retVal.length; i++) {
            retVal[i] = Double.parseDouble(frequencyStrings[i]);
        }
        return retVal;
    }

    /**
     * The loop bound is the allele count, so only that many counts are written and alleles must
     * not be null.
     */
    static String countsAsString(VariationInfo info) {
        StringBuilder retVal = new StringBuilder();
        for (int i = 0; i < info.getAlleleVariations().length; i++) {
            if (0 < retVal.length()) {
                retVal.append(ALLELE_VARIATION_SEPARATOR);
            }
            retVal.append(info.getVariationCounts()[i]);
        }
        return retVal.toString();
    }

    /**
     * Same layout as countsAsString, but for the forward counts.
     */
    private static String forwardCoverageAsString(VariationInfo info) {
        StringBuilder retVal = new StringBuilder();
        for (int i = 0; i < info.getAlleleVariations().length; i++) {
            if (0 < retVal.length()) {
                retVal.append(ALLELE_VARIATION_SEPARATOR);
            }
            retVal.append(info.getForwardCounts()[i]);
        }
        return retVal.toString();
    }

    /**
     * Same layout as countsAsString, but for the reverse counts.
     */
    private static String reverseCoverageAsString(VariationInfo info) {
        StringBuilder retVal = new StringBuilder();
        for (int i = 0; i < info.getAlleleVariations().length; i++) {
            if (0 < retVal.length()) {
                retVal.append(ALLELE_VARIATION_SEPARATOR);
            }
            retVal.append(info.getReverseCounts()[i]);
        }
        return retVal.toString();
    }

    /**
     * [0.5, 1.0] gives "0.50/1.00", and a null ratio array gives "".
     */
    static String forwardReverseBalanceAsString(VariationInfo info) {
        StringBuilder retVal = new StringBuilder();
        double[] forwardReverseRatios = info.getForwardReverseBalance();
        if (forwardReverseRatios == null) {
            return NO_FORWARD_RATIO;
        }


        for (int i = 0; i < forwardReverseRatios.length; i++) {
            if (0 < retVal.length()) {
                retVal.append(ALLELE_VARIATION_SEPARATOR);
            }
            retVal.append(String.format(Locale.US, RATIO_FORMAT, forwardReverseRatios[i]));
        }
        return retVal.toString();
    }

    /**
     * Returns "" when there are no qualities, null when their number differs from the allele
     * count, and otherwise one decimal per allele with "-" for NaN.
     */
    static String averageQualityAsString(VariationInfo info) {
        double[] averageQualities = info.getAverageQualities();
        if (averageQualities == null) {
            return NO_QUALITIES;
        }
        if (averageQualities.length != info.getAlleleVariations().length) {
            return null; // a discrepancy between variations and qualities
        }
        StringBuilder retVal = new StringBuilder();
        for (int i = 0; i < info.getAlleleVariations().length; i++) {
            if (0 < retVal.length()) {
                retVal.append(ALLELE_VARIATION_SEPARATOR);
            }
            double averageQuality = averageQualities[i];
            if (Double.isNaN(averageQuality)) {
                retVal.append(NO_AVERAGE_QUALITY);
            } else {
                retVal.append(String.format(Locale.US, "%.1f", averageQuality));
            }
        }
        return retVal.toString();
    }

    /**
     * Pairs ("gene", "abc") and ("CDS", "x, y") give "gene: abc, CDS: x,_y", and an empty list
     * gives "".
     */
    static String overlappingAnnotationsAsString(VariationInfo info) {
        List<Pair<String, String>> overlappingFeatures = info.getOverlappingFeatures();
        if (overlappingFeatures.isEmpty()) {
            return NO_OVERLAPPING_ANNOTATIONS;
        } else {
            StringBuilder retVal = new StringBuilder();
            for (Pair<String, String> pair : overlappingFeatures) {
                if (0 < retVal.length()) {
                    retVal.append(OVERLAPPING_ANNOTATIONS_SEPARATOR);
                }
                retVal.append(getOverlappingAnnotationReplacement(pair.left())).
                        append(OVERLAPPING_ANNOTATION_TYPE_NAME_SEPARATOR).
                        append(getOverlappingAnnotationReplacement(pair.right()));
            }
            return retVal.toString();
        }
    }

    private static String getOverlappingAnnotationReplacement(String valStr) {
        /*
         * If the strings contain "OVERLAPPING_ANNOTATIONS_SEPARATOR", 
         * which is a comma and a space, replace with a comma and an 
         * underscore. The same goes for
         * "OVERLAPPING_ANNOTATION_TYPE_NAME_SEPARATOR", which is a colon and 
         * a space, it is replaced with a colon followed by an underscore.
         * 
         * This is needed to be able to extract this data again.
         */
        String retVal = valStr;
        // The comma replacement runs first, then the colon one, so "a: b, c" becomes "a:_b,_c".
        if (0 <= retVal.indexOf(OVERLAPPING_ANNOTATIONS_SEPARATOR)) {
            retVal = retVal.replace(OVERLAPPING_ANNOTATIONS_SEPARATOR, OVERLAPPING_ANNOTATIONS_SEPARATOR_REPLACEMENT);
        }

        if (0 <= retVal.indexOf(OVERLAPPING_ANNOTATION_TYPE_NAME_SEPARATOR)) {
            retVal = retVal.replace(OVERLAPPING_ANNOTATION_TYPE_NAME_SEPARATOR, OVERLAPPING_ANNOTATION_TYPE_NAME_SEPARATOR_REPLACEMENT);
        }
        return retVal;
    }

    /**
     * Delegates the formatting to DnaChange.toUserString.
     */
    static String dnaChangesAsString(VariationInfo info) {
        return DnaChange.toUserString(info.getDnaChanges());
    }

    /**
     * Delegates the formatting to AminoAcidChange.toUserString.
     */
    static String aminoAcidChangesAsString(VariationInfo info) {
        return AminoAcidChange.toUserString(info.getAminoAcidChanges());
    }
}
