/*
 * Converts between VariationInfo objects and variation-type Feature objects, in both directions.
 * createAnnotated builds a feature over the info's main region, lets every Key constant add its
 * annotation in declaration order when the info holds that value, and then copies the info's
 * free-form annotations. extract reads name, start and strand from the feature, then hands each
 * string-keyed annotation to the Key whose key matches case-insensitively; values that no key
 * accepts are kept on the info as plain annotations, so a later createAnnotated writes them back.
 * Per-allele values are joined with "/" in allele order, and the static formatting helpers serve
 * both directions.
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

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Knows how to convert between Variation info and Feature.
 */
final class VariationFeatureAnnotator implements FeatureAnnotator<VariationInfo>
{

    /** Factory method for getting an annotator for new features. */
    public static VariationFeatureAnnotator forReadMapping()
    {
        // The annotator has no instance fields and all of its formatting state is static, so each
        // instance behaves the same.
        return new VariationFeatureAnnotator();
    }

    /**
     * Private so that instances come only from the factory method.
     */
    private VariationFeatureAnnotator()
    {
    }

    /**
     * Known annotation keys for variation features.
     */
    private static enum Key {

        /** Variation positions in reference sequence. */
        REFERENCE_POSITION(VariationFeatureAnnotations.REFERENCE_POSITION) {

            // Writes a 1-based position only for reference variations and only when the main start
            // is set (zero or above).
            @Override
            void annotate( final Feature feature, final VariationInfo info, final boolean isConsensus )
            {
                if (isConsensus)
                {
                    // Positions for consensus sequence are not available
                } else
                {
                    // A negative start marks an unknown position, so no annotation is added rather
                    // than a position of zero or less.
                    if (0 <= info.getMainStart())
                        feature.addAnnotation(this.key, mainPositionAsInteger(info));
                }
            }

            // Returning true swallows the annotation for reference variations because extract
            // already takes the start from the feature's region; for consensus it returns false so
            // the value stays as a plain annotation.
            @Override
            boolean extractInfo( final String s, final VariationInfo info, final boolean isConsensus )
            {
                if (isConsensus)
                    return false;
                else
                    // No need to set this - handled via main region of variation info
                    return true;
            }
        },

        /** Variation position in consensus (as opposed to reference) sequence. */
        CONSENSUS_POSITION(VariationFeatureAnnotations.CONSENSUS_POSITION) {

            // Mirror of REFERENCE_POSITION: only consensus variations get this position
            // annotation, again 1-based.
            @Override
            void annotate( final Feature feature, final VariationInfo info, final boolean isConsensus )
            {
                if (isConsensus && 0 <= info.getMainStart())
                    feature.addAnnotation(this.key, mainPositionAsInteger(info));
            }

            // True only for consensus, where the position is already known from the region;
            // extract always passes false, so there this value is kept as a plain annotation.
            @Override
            boolean extractInfo( final String s, final VariationInfo info, final boolean isConsensus )
            {
                if (isConsensus)
                    // No need to set this - handled via main region of variation info
                    return true;
                else
                    return false;
            }
        },

        /** The type of variation. */
        VARIATION_TYPE(VariationFeatureAnnotations.VARIATION_TYPE) {

            // Writes the enum constant name of the type; extraction feeds that same name back
            // through setType, so the two must stay in step.
            @Override
            void annotate( final Feature feature, final VariationInfo info, final boolean isConsensus )
            {
                if (info.getType() != null)
                    feature.addAnnotation(this.key, info.getType().name());
            }

            @Override
            boolean extractInfo( final String s, final VariationInfo info, final boolean isConsensus )
            {
                info.setType(s);
                return true;
            }
        },

        /** Main bytes from reference sequence with gaps removed. */
        REFERENCE(VariationFeatureAnnotations.REFERENCE) {

            // Only reference variations carry this annotation, and an empty main symbol array is
            // written as a dash by mainSymbolsAsString.
            @Override
            void annotate( final Feature feature, final VariationInfo info, final boolean isConsensus )
            {
                if (isConsensus)
                {
                    // Reference annotations for consensus variations not included
                } else if (info.getMainSymbols() == null)
                {
                    // Nothing to show here
                } else
                {
                    feature.addAnnotation(this.key, mainSymbolsAsString(info));
                }
            }

            // Converts the text with the DNA alphabet and strips gap bytes, so the stored main
            // symbols contain no GAP values and getEndFrom subtracts nothing for them.
            @Override
            boolean extractInfo( final String s, final VariationInfo info, final boolean isConsensus )
            {
                if (isConsensus)
                    return false;
                else
                {
                    info.setMainSymbols(getSymbolsWithOutGapAnnotations(s));
                    return true;
                }
            }
        },

        /** Main bytes from consensus sequence. */
        CONSENSUS(VariationFeatureAnnotations.CONSENSUS) {

            // Consensus counterpart of REFERENCE; written only for consensus variations that have
            // main symbols.
            @Override
            void annotate( final Feature feature, final VariationInfo info, final boolean isConsensus )
            {
                if (isConsensus && info.getMainSymbols() != null)
                    feature.addAnnotation(this.key, mainSymbolsAsString(info));
            }

            // Unlike REFERENCE, the consensus text is converted without removing gap bytes.
            @Override
            boolean extractInfo( final String s, final VariationInfo info, final boolean isConsensus )
            {
                if (isConsensus)
                {
                    info.setMainSymbols(AlphabetTools.convertToBytes(s, DNA));
                    return true;
                } else
                    return false;
            }
        },

        /** Names of each allele variation. */
        ALLELE_VARIATIONS(VariationFeatureAnnotations.ALLELE_VARIATIONS) {

            // Writes all alleles joined by "/", with an empty allele shown as a dash.
            @Override
            void annotate( final Feature feature, final VariationInfo info, final boolean isConsensus )
            {
                if (info.getAlleleVariations() == null)
                    // Nothing to show here
                    return;

                feature.addAnnotation(this.key, alleleVariationsAsString(info));
            }

            // An empty value becomes a single empty allele. Otherwise the text is split on "/" and
            // each part converted with gaps removed, so "A/GT" gives two alleles of lengths 1 and
            // 2. String.split drops trailing empty parts, so "A/" yields one allele.
            @Override
            boolean extractInfo( final String s, final VariationInfo info, final boolean isConsensus )
            {
                if (s.length() == 0)
                    info.setAlleleVariations(new byte[][] { new byte[0] });
                else
                {
                    final String[] alleles = s.split(ALLELE_VARIATION_SEPARATOR);
                    final byte[][] alleleVariations = new byte[alleles.length][];
                    for ( int i = 0; alleleVariations.length > i; i++ )
                    {
                        alleleVariations[i] = getSymbolsWithOutGapAnnotations(alleles[i]);
                    }
                    info.setAlleleVariations(alleleVariations);
                }
                return true;
            }

        },

        /** Allele variation counts. */
        COUNTS(VariationFeatureAnnotations.COUNTS) {

            // countsAsString indexes the counts by allele position, so the allele variations must
            // be set and the counts array at least as long.
            @Override
            void annotate( final Feature feature, final VariationInfo info, final boolean isConsensus )
            {
                if (info.getVariationCounts() != null)
                {
                    feature.addAnnotation(this.key, countsAsString(info));
                }
            }

            // An empty value returns false and is kept as a plain annotation. "12/3" becomes {12,
            // 3}; any part that is not a plain integer, including one with spaces, throws
            // NumberFormatException, which the static wrapper turns into false before the counts
            // are set.
            @Override
            boolean extractInfo( final String s, final VariationInfo info, final boolean isConsensus )
            {
                if (s.length() == 0)
                    return false;
                else
                {
                    final String[] stringCounts = s.split(ALLELE_VARIATION_SEPARATOR);
                    final int[] counts = new int[stringCounts.length];
                    for ( int i = 0; counts.length > i; i++ )
                    {
                        counts[i] = intFrom(stringCounts[i]);
                    }
                    info.setVariationCounts(counts);
                    return true;
                }
            }
        },

        /** Total coverage at variation position. */
        COVERAGE(VariationFeatureAnnotations.COVERAGE) {

            // A negative coverage means unknown and is not written.
            @Override
            void annotate( final Feature feature, final VariationInfo info, final boolean isConsensus )
            {
                if (0 <= info.getCoverage())
                    feature.addAnnotation(this.key, coverageAsInteger(info));
            }

            // Parses the whole value as one integer; a bad value leaves coverage untouched because
            // the exception is thrown before setCoverage.
            @Override
            boolean extractInfo( final String s, final VariationInfo info, final boolean isConsensus )
            {
                info.setCoverage(intFrom(s));
                return true;
            }
        },

        /**
         * Frequencies for different variations. These are not written back to info object, as they are deducted from
         * coverage and variation counts.
         */
        FREQUENCIES(VariationFeatureAnnotations.FREQUENCIES) {

            // Frequencies are written only once alleles, counts and a positive coverage are all
            // present, since they are derived from them.
            @Override
            void annotate( final Feature feature, final VariationInfo info, final boolean isConsensus )
            {
                if (info.getAlleleVariations() == null || info.getVariationCounts() == null || 0 >= info.getCoverage())
                {
                    // Not ready to put frequencies yet
                } else
                {
                    feature.addAnnotation(this.key, frequenciesAsString(info));
                }
            }

            // Nothing is stored: the text is accepted only if it equals the frequencies recomputed
            // from coverage and counts. Those must already have been read from this feature's
            // earlier annotations; otherwise this returns false and the text is kept as a plain
            // annotation.
            @Override
            boolean extractInfo( final String s, final VariationInfo info, final boolean isConsensus )
            {
                return 0 < info.getCoverage() && info.getVariationCounts() != null
                        && s.equals(frequenciesAsString(info));
            }
        },

        /** Annotations for other features overlapping with a variation's position. */
        OVERLAPPING_ANNOTATIONS(VariationFeatureAnnotations.OVERLAPPING_ANNOTATIONS) {

            // Written whenever the info reports that it knows overlapping features, even when the
            // list is empty, in which case the value is the empty string.
            @Override
            void annotate( final Feature feature, final VariationInfo info, final boolean isConsensus )
            {
                if (info.knowsOverlappingFeatures())
                    feature.addAnnotation(this.key, overlappingAnnotationsAsString(info));
            }

            // Always false, so the overlapping annotation text is carried back as a plain
            // annotation on extraction.
            @Override
            boolean extractInfo( final String s, final VariationInfo info, final boolean isConsensus )
            {
                // This key is not handled
                return false;
            }
        },

        /** How a variation changes the DNA of a coding region. */
        DNA_CHANGE("Coding region change") {

            // The key text is a literal here rather than a constant from
            // VariationFeatureAnnotations.
            @Override
            void annotate( final Feature feature, final VariationInfo info, final boolean isConsensus )
            {
                if (info.knowsDnaChanges())
                    feature.addAnnotation(this.key, dnaChangesAsString(info));
            }

            // Always false, so an existing coding region change text is preserved as a plain
            // annotation.
            @Override
            boolean extractInfo( final String s, final VariationInfo info, final boolean isConsensus )
            {
                // The DNA change annotation is not parsed
                return false;
            }
        },

        /** How a variation changes the amino acids in a coding region. */
        AMINO_ACID_CHANGE("Amino acid change") {

            @Override
            void annotate( final Feature feature, final VariationInfo info, final boolean isConsensus )
            {
                if (info.knowsAminoAcidChanges())
                    feature.addAnnotation(this.key, aminoAcidChangesAsString(info));
            }

            // Always false, so the amino acid change text survives extraction only as a plain
            // annotation.
            @Override
            boolean extractInfo( final String s, final VariationInfo info, final boolean isConsensus )
            {
                // The Amino acid change annotation is not parsed
                return false;
            }
        },

        /** The probability of observing a variation given the read mapping for the region in question. */
        PROBABILITY(VariationFeatureAnnotations.PROBABILITY) {

            @Override
            void annotate( final Feature feature, final VariationInfo info, final boolean isConsensus )
            {
                // NaN marks an unknown probability; no annotation is added in that case.
                if (Double.isNaN(info.getProbability()))
                    // Not known probability
                    return;

                feature.addAnnotation(this.key, probabilityAsString(info.getProbability()));

            }

            /** Returns string representation of read mapping probability. */
            private String probabilityAsString( final double probability )
            {
                // Returns a percentage with two decimals in US format, so 0.5 becomes "50.00"; the
                // US locale keeps the decimal point that Double.parseDouble expects on the way
                // back.
                if (Double.isNaN(probability))
                {
                    return "";
                } else
                {
                    final String str = String.format(NUMBER_LOCALE, PROBABILITY_FORMAT, 100 * probability);
                    return str;
                }
            }

            @Override
            boolean extractInfo( final String s, final VariationInfo info, final boolean isConsensus )
            {
                // Divides by 100 to undo the percentage, so "50.00" gives 0.5; anything beyond two
                // decimals of the percent is lost in the round trip.
                info.setProbability(Double.parseDouble(s) / 100);
                return true;
            }
        },

        /** Number of forward reads supporting each variation. */
        FORWARD_COVERAGE(VariationFeatureAnnotations.FORWARD_COVERAGE) {

            @Override
            void annotate( final Feature feature, final VariationInfo info, final boolean isConsensus )
            {
                // Like COUNTS, the forward counts are printed by allele index and need at least as
                // many entries as there are alleles.
                if (info.getForwardCounts() != null)
                {
                    feature.addAnnotation(this.key, forwardCoverageAsString(info));
                }
            }

            // Same parsing rule as COUNTS: "/"-separated integers, with an empty value rejected
            // and a bad number caught by the static wrapper.
            @Override
            boolean extractInfo( final String s, final VariationInfo info, final boolean isConsensus )
            {
                if (s.length() == 0)
                    return false;
                else
                {
                    final String[] stringCounts = s.split(ALLELE_VARIATION_SEPARATOR);
                    final int[] counts = new int[stringCounts.length];
                    for ( int i = 0; counts.length > i; i++ )
                    {
                        counts[i] = intFrom(stringCounts[i]);
                    }
                    info.setForwardCounts(counts);
                    return true;
                }
            }
        },

        /** Number of reverse reads supporting each variation. */
        REVERSE_COVERAGE(VariationFeatureAnnotations.REVERSE_COVERAGE) {

            @Override
            void annotate( final Feature feature, final VariationInfo info, final boolean isConsensus )
            {
                // Printed per allele index, so the reverse counts need at least one entry per
                // allele.
                if (info.getReverseCounts() != null)
                    feature.addAnnotation(this.key, reverseCoverageAsString(info));
            }

            // Same parsing rule as FORWARD_COVERAGE, storing the result as reverse counts.
            @Override
            boolean extractInfo( final String s, final VariationInfo info, final boolean isConsensus )
            {
                if (s.length() == 0)
                    return false;
                else
                {
                    final String[] stringCounts = s.split(ALLELE_VARIATION_SEPARATOR);
                    final int[] counts = new int[stringCounts.length];
                    for ( int i = 0; counts.length > i; i++ )
                    {
                        counts[i] = intFrom(stringCounts[i]);
                    }
                    info.setReverseCounts(counts);
                    return true;
                }
            }
        },

        /** Ratio of forward reads to reverse reads. */
        FORWARD_REVERSE_BALANCE(VariationFeatureAnnotations.FORWARD_REVERSE_BALANCE) {

            // Only the presence of forward counts is checked here; when the info yields no balance
            // array, the written value is the empty string.
            @Override
            void annotate( final Feature feature, final VariationInfo info, final boolean isConsensus )
            {
                if (info.getForwardCounts() != null)
                    feature.addAnnotation(this.key, forwardReverseBalanceAsString(info));
            }

            // Nothing is stored: the text is accepted only if it matches the balance recomputed
            // from counts read earlier from the same feature, otherwise it is kept as a plain
            // annotation.
            @Override
            boolean extractInfo( final String s, final VariationInfo info, final boolean isConsensus )
            {
                if (info.getForwardCounts() == null)
                    return false;

                return s.equals(forwardReverseBalanceAsString(info));
            }
        },

        /** Average base qualities. */
        AVERAGE_QUALITY(VariationFeatureAnnotations.AVERAGE_QUALITY) {

            // The text comes from averageQualityAsString: one value per allele, or a dash where
            // the quality is NaN.
            @Override
            void annotate( final Feature feature, final VariationInfo info, final boolean isConsensus )
            {
                if (info.getAverageQualities() != null)
                    feature.addAnnotation(this.key, averageQualityAsString(info));
            }

            // "30.0/-" gives {30.0, NaN}: a dash becomes NaN and any other part is parsed as a
            // double, with a bad number rejected through the static wrapper.
            @Override
            boolean extractInfo( final String s, final VariationInfo info, final boolean isConsensus )
            {
                if (s.length() == 0)
                    return false;
                else
                {
                    final String[] stringCounts = s.split(ALLELE_VARIATION_SEPARATOR);
                    final double[] qualities = new double[stringCounts.length];
                    for ( int i = 0; qualities.length > i; i++ )
                    {
                        final String str = stringCounts[i];
                        if (NO_AVERAGE_QUALITY.equals(str))
                            qualities[i] = Double.NaN;
                        else
                            qualities[i] = doubleFrom(str);
                    }
                    info.setAverageQualities(qualities);
                    return true;
                }
            }
        },

        /** Database cross reference. */
        DB_XREF(VariationFeatureAnnotations.DB_XREF) {

            // Each cross reference becomes its own annotation under the same key, so a feature can
            // carry several db_xref entries.
            @Override
            void annotate( final Feature feature, final VariationInfo info, final boolean isConsensus )
            {
                final List<String> dbXrefs = info.getDbXrefs();
                for ( final String dbXref : dbXrefs )
                {
                    feature.addAnnotation(this.key, dbXref);
                }
            }

            // Called once per db_xref annotation, so repeated entries accumulate on the info in
            // iteration order.
            @Override
            boolean extractInfo( final String s, final VariationInfo info, final boolean isConsensus )
            {
                info.addDbXref(s);
                return true;
            }
        };

        /** The key used in the resulting Feature object. */
        public final String key;

        /**
         * The key is the annotation name used on features; extraction compares it
         * case-insensitively.
         */
        private Key(final String key) {
            this.key = key;
        }

        /**
         * Adds this key's annotation to the feature only when the info holds a usable value;
         * createAnnotated always passes false for isConsensus.
         */
        abstract void annotate( Feature feature, VariationInfo info, boolean isConsensus );

        /** Should return true if the value was properly extracted. */
        abstract boolean extractInfo( String s, VariationInfo info, boolean isConsensus );

        /** Returns true if the key is handled and info was extracted properly. False otherwise. */
        private static boolean extractInfo( final Key key, final String s, final VariationInfo info,
                final boolean isConsensus )
        {
            // A NumberFormatException from any integer or double parse means "not extracted", so
            // the raw value is then kept as a plain annotation instead of failing the whole
            // extraction.
            try
            {
                return key.extractInfo(s, info, isConsensus);
            } catch (final NumberFormatException nfe)
            {
                return false;
            }
        }

        /** Returns bytes from String. Removes gap bytes. */
        byte[] getSymbolsWithOutGapAnnotations( final String s )
        {
            // Converts the text with the DNA alphabet and then strips gap bytes.
            return getSymbolsWithOutGaps(AlphabetTools.convertToBytes(s, DNA));
        }

        /** Returns a copy of the symbols without the gap symbols. */
        private byte[] getSymbolsWithOutGaps( final byte[] symbols )
        {
            // The result is sized as the input length minus the number of GAP bytes, and the loop
            // copies only symbols greater than GAP.
            final byte[] withoutGaps = new byte[symbols.length - ArrayTools.countOccurrences(symbols, GAP)];
            int index = 0;
            for ( final byte symbol : symbols )
            {
                if (symbol > GAP)
                    withoutGaps[index++] = symbol;
            }
            return withoutGaps;
        }

        /** Key = former key in upper case, value = current key. */
        private static final Map<String, String> TRANSLATED_KEYS = translateFormerNamesToCurrent();

        /** Returns key translator. The former names are kept in upper case to ease translation. */
        private static final Map<String, String> translateFormerNamesToCurrent()
        {
            // Java initialises enum constants before the enum's other static fields, so the
            // constant keys referenced here already exist when this map is built.
            final Map<String, String> translated = new HashMap<String, String>();
            translated.put("ALLELE VARIATIONS", ALLELE_VARIATIONS.key);
            translated.put("FORWARD COVERAGE", FORWARD_COVERAGE.key);
            translated.put("REVERSE COVERAGE", REVERSE_COVERAGE.key);
            translated.put("VARIATION TYPE", VARIATION_TYPE.key);
            return translated;
        }

        /** Takes all extractable values from feature and puts in VariationInfo. */
        private static void extractInfo( final Feature feature, final VariationInfo info, final boolean isConsensus )
        {
            // Every known key is tried for each annotation; since the key strings differ, at most
            // one can match, and the loop stops at the first that accepts the value.
            final Set<Key> knownKeys = EnumSet.allOf(Key.class);

            final Iterator<ClcKeyValue<Object,Object>> it = feature.getAnnotationIterator();
            while (it.hasNext())
            {
                final ClcKeyValue<Object,Object> annotation = it.next();

                final Object parsedKey0 = annotation.getKey();
                // Annotations with non-String keys are skipped entirely: they are neither
                // extracted nor copied to the info.
                if (!(parsedKey0 instanceof String))
                    continue;

                // The upper-cased form is used only to look up former names, e.g. "Forward
                // coverage" becomes "FORWARD COVERAGE" and maps to "Forward read count"; any other
                // key keeps its original spelling.
                final String parsedKey = ((String) parsedKey0).toUpperCase();
                final String normalizedKey;
                if (TRANSLATED_KEYS.containsKey(parsedKey))
                    normalizedKey = TRANSLATED_KEYS.get(parsedKey);
                else
                    normalizedKey = (String) annotation.getKey();
                // The value is passed to the keys as String.valueOf(value), but an unhandled
                // annotation keeps its original object.
                final Object value = annotation.getValue();

                boolean keyHandled = false;
                for ( final Key key : knownKeys )
                {
                    if (key.key.equalsIgnoreCase(normalizedKey) && extractInfo(key, String.valueOf(value), info, isConsensus))
                    {
                        keyHandled = true;
                        break;
                    }
                }

                // Unhandled annotations are stored under the normalized key, so a former name is
                // written back under its current name by createAnnotated.
                if (!keyHandled)
                    info.addAnnotation(normalizedKey, value);
            }

        }

        /**
         * Throws NumberFormatException on bad input, which the static extractInfo wrapper turns
         * into false.
         */
        private static int intFrom( final String s )
        {
            return Integer.parseInt(s);
        }

        private static double doubleFrom( final String s )
        {
            return Double.parseDouble(s);
        }

    }

    /** The type of features derived from this package. */
    private static final String FEATURE_TYPE = FeatureTypes.VARIATION;

    /** Frequency format. */
    private static final String FREQUENCY_FORMAT = "%.1f";

    /** Probability format. */
    private static final String PROBABILITY_FORMAT = "%.2f";

    /** Format of forward/reverse ratio. */
    private static final String RATIO_FORMAT = "%.2f";

    /** Locale used in number formats. */
    private static final Locale NUMBER_LOCALE = Locale.US;

    /** The alphabet used for annotations. */
    private static final Alphabet DNA = AlphabetTools.getDnaAlphabet();

    /** Separator between different allele variations in total annotation. */
    private static final String ALLELE_VARIATION_SEPARATOR = "/";

    /** Value for no overlapping annotations. */
    private static final String NO_OVERLAPPING_ANNOTATIONS = "";

    /** Separator between different overlapping annotations. */
    private static final String OVERLAPPING_ANNOTATIONS_SEPARATOR = ", ";

    /** Replacement of the separator. */
    private static final String OVERLAPPING_ANNOTATIONS_SEPARATOR_REPLACEMENT = ",_";

    /** Separator between overlapping annotation type and name. */
    private static final String OVERLAPPING_ANNOTATION_TYPE_NAME_SEPARATOR = ": ";

    /** Replacement of the separator. */
    private static final String OVERLAPPING_ANNOTATION_TYPE_NAME_SEPARATOR_REPLACEMENT = ":_";

    /** The string used if no qualities. */
    private static final String NO_QUALITIES = "";

    /** The string used for no (defined) average quality. */
    private static final String NO_AVERAGE_QUALITY = "-";

    /** The string used if no forward/reverse balance is available. */
    private static final String NO_FORWARD_RATIO = "";

    /**
     * The name falls back from the info's own name to the type's enum name, and then to the
     * feature type.
     */
    @Override
    public Feature createAnnotated( final VariationInfo info )
    {
        String name = info.getName();
        if (name == null)
            name = info.getType().name();
        if (name == null)
            name = FEATURE_TYPE;

        final Region region = info.getMainRegion();
        final Feature feature = new Feature(name, region, FEATURE_TYPE);

        // Start with the predefined keys that need special handling
        for ( final Key key : Key.values() )
        {
            // isConsensus is always false here, so only reference-side annotations such as
            // REFERENCE and REFERENCE_POSITION are produced.
            key.annotate(feature, info, false);
        }

        // Set additional information
        for ( final Map.Entry<?, ? extends List<?>> objectEntry : info.getAllAnnotations().asMap().entrySet() )
        {
            // Copies the free-form annotations, which include values extract could not match to a
            // key, so they survive a round trip.
            for ( final Object value : objectEntry.getValue() )
            {
                feature.addAnnotation(objectEntry.getKey(), value);
            }
        }

        return feature;
    }

    /**
     * Returns null if the main symbols or the allele variations are missing.
     */
    @Override
    public VariationInfo extract( final Feature feature )
    {
        // Extraction always treats the feature as a reference variation, so the consensus keys
        // return false and their values end up as plain annotations.
        final VariationInfo info = new VariationInfo();

        final Region region = feature.getRegion();
        info.setName(feature.getName());

        // The main start is taken from the region's first position, which is why the position keys
        // need not parse their own value.
        info.setMainStart(region.getFirstPos().getMin());
        info.setStrand(region.getStrand());

        // Get known keys
        Key.extractInfo(feature, info, false);

        byte[][] alleleVariations = null;
        try
        {
            // Any exception from reading the allele variations is treated as if they were absent.
            alleleVariations = info.getAlleleVariations();
        } catch (final Exception e)
        {
            // Allele variations are treated as missing
        }
        // Both main symbols and allele variations are required; without either, extract returns
        // null instead of a partial info.
        if (info.getMainSymbols() == null || alleleVariations == null)
            return null;

        // The end depends on the main symbols, so it can only be set after the annotations have
        // been extracted.
        info.setMainEnd(getEndFrom(info));
        return info;
    }

    private static Integer mainPositionAsInteger( final VariationInfo info )
    {
        // Converts the 0-based start to the 1-based position shown to users, so start 9 is written
        // as 10.
        return info.getMainStart() + 1;

    }

    private static Integer coverageAsInteger( final VariationInfo info )
    {
        return info.getCoverage();
    }

    private static String mainSymbolsAsString( final VariationInfo info )
    {
        return convertEmptyGapSymbolToDash(info.getMainSymbols());
    }

    private static String alleleVariationsAsString( final VariationInfo info )
    {
        final StringBuilder buffer = new StringBuilder();
        for ( final byte[] alleleVariation : info.getAlleleVariations() )
        {
            // Adds the "/" separator before every allele but the first, so alleles "A", empty and
            // "GT" become "A/-/GT".
            if (0 < buffer.length())
                buffer.append(ALLELE_VARIATION_SEPARATOR);
            buffer.append(convertEmptyGapSymbolToDash(alleleVariation));
        }
        return buffer.toString();
    }

    private static String convertEmptyGapSymbolToDash( final byte[] allele )
    {
        // An empty allele or main symbol array is shown as a dash, so the annotation is never an
        // empty string for a present value.
        if (allele.length == 0)
            return GAP_SYMBOL;
        return AlphabetTools.convertToString(allele, DNA);
    }

    private static String frequenciesAsString( final VariationInfo info )
    {
        // Uses the frequencies the info derives itself; FREQUENCIES extraction compares against
        // this same output.
        return frequenciesAsString(info.getAlleleFrequencies());
    }

    private static String frequenciesAsString( final double[] frequencies )
    {
        final StringBuilder buffer = new StringBuilder();
        for ( int i = 0; frequencies.length > i; i++ )
        {
            if (0 < buffer.length())
                buffer.append(ALLELE_VARIATION_SEPARATOR);
            // One decimal in US format, so 66.666 becomes "66.7" and a pair of values reads like
            // "66.7/33.3".
            buffer.append(String.format(NUMBER_LOCALE, FREQUENCY_FORMAT, frequencies[i]));
        }

        return buffer.toString();
    }

    private static String countsAsString( final VariationInfo info )
    {
        final StringBuilder buffer = new StringBuilder();
        // The loop length comes from the allele variations, so the counts are printed in allele
        // order and any extra counts are left out.
        for ( int i = 0; info.getAlleleVariations().length > i; i++ )
        {
            if (0 < buffer.length())
                buffer.append(ALLELE_VARIATION_SEPARATOR);
            buffer.append(info.getVariationCounts()[i]);
        }

        return buffer.toString();
    }

    private static String forwardCoverageAsString( final VariationInfo info )
    {
        final StringBuilder buffer = new StringBuilder();
        // Same pattern as countsAsString, printing the forward counts for each allele index.
        for ( int i = 0; info.getAlleleVariations().length > i; i++ )
        {
            if (0 < buffer.length())
                buffer.append(ALLELE_VARIATION_SEPARATOR);
            buffer.append(info.getForwardCounts()[i]);
        }

        return buffer.toString();
    }

    private static String reverseCoverageAsString( final VariationInfo info )
    {
        final StringBuilder buffer = new StringBuilder();
        // Same pattern again, printing the reverse counts for each allele index.
        for ( int i = 0; info.getAlleleVariations().length > i; i++ )
        {
            if (0 < buffer.length())
                buffer.append(ALLELE_VARIATION_SEPARATOR);
            buffer.append(info.getReverseCounts()[i]);
        }

        return buffer.toString();
    }

    private static String forwardReverseBalanceAsString( final VariationInfo info )
    {
        final StringBuilder buffer = new StringBuilder();
        final double[] ratios = info.getForwardReverseBalance();
        // An info without a balance array yields the empty string.
        if (ratios == null)
        {
            // No way to supply this data
            return NO_FORWARD_RATIO;
        }

        for ( int i = 0; i < ratios.length; i++ )
        {
            if (0 < buffer.length())
                buffer.append(ALLELE_VARIATION_SEPARATOR);

            // Two decimals in US format, so a ratio of 0.5 becomes "0.50"; FORWARD_REVERSE_BALANCE
            // extraction compares against this exact text.
            buffer.append(String.format(Locale.US, RATIO_FORMAT, ratios[i]));
        }

        return buffer.toString();
    }

    private static String averageQualityAsString( final VariationInfo info )
    {
        final double[] qualities = info.getAverageQualities();

        // Missing qualities give the empty string rather than a per-allele list.
        if (qualities == null)
        {
            // No way to supply this data
            return NO_QUALITIES;
        }

        // Qualities are matched to alleles by index, so a length mismatch produces null instead of
        // a list.
        if (qualities.length != info.getAlleleVariations().length)
        {
            return null;
        }

        final StringBuilder buffer = new StringBuilder();
        for ( int i = 0; i < info.getAlleleVariations().length; i++ )
        {
            if (0 < buffer.length())
                buffer.append(ALLELE_VARIATION_SEPARATOR);

            final double quality = qualities[i];
            // NaN qualities are written as a dash, which AVERAGE_QUALITY extraction turns back
            // into NaN.
            if (Double.isNaN(quality))
                buffer.append(NO_AVERAGE_QUALITY);
            else
                buffer.append(String.format(Locale.US, FREQUENCY_FORMAT, quality));
        }

        return buffer.toString();
    }

    private static String overlappingAnnotationsAsString( final VariationInfo info )
    {
        final List<Pair<String,String>> overlappingFeatues = info.getOverlappingFeatures();

        // No overlapping features gives the empty string.
        if (overlappingFeatues.isEmpty())
            return NO_OVERLAPPING_ANNOTATIONS;

        final StringBuilder buffer = new StringBuilder();

        for ( final Pair<String,String> overlappingFeature : overlappingFeatues )
        {
            if (0 < buffer.length())
                buffer.append(OVERLAPPING_ANNOTATIONS_SEPARATOR);
            // Each pair is written as left, ": ", right, and pairs are joined with ", ", so ("exon
            // 1", "gene") becomes "exon 1: gene".
            final String overlappingAnnotation = overlappingFeature.left();
            buffer.append(getOverlappingAnnotationReplacement(overlappingAnnotation));
            buffer.append(OVERLAPPING_ANNOTATION_TYPE_NAME_SEPARATOR);
            final String overlappingType = overlappingFeature.right();
            buffer.append(getOverlappingAnnotationReplacement(overlappingType));
        }

        return buffer.toString();
    }

    private static String getOverlappingAnnotationReplacement( final String orig )
    {
        String annotation = orig;

        // Separators inside a value are replaced so the joined text stays unambiguous: "a, b"
        // becomes "a,_ b" and "x: y" becomes "x:_ y".
        if (0 <= annotation.indexOf(OVERLAPPING_ANNOTATIONS_SEPARATOR))
            annotation = annotation.replace(OVERLAPPING_ANNOTATIONS_SEPARATOR,
                    OVERLAPPING_ANNOTATIONS_SEPARATOR_REPLACEMENT);
        if (0 <= annotation.indexOf(OVERLAPPING_ANNOTATION_TYPE_NAME_SEPARATOR))
            annotation = annotation.replace(OVERLAPPING_ANNOTATION_TYPE_NAME_SEPARATOR,
                    OVERLAPPING_ANNOTATION_TYPE_NAME_SEPARATOR_REPLACEMENT);
        return annotation;
    }

    private static String dnaChangesAsString( final VariationInfo info )
    {
        // Formatting of the DNA changes is left to DnaChange.toUserString.
        return DnaChange.toUserString(info.getDnaChanges());
    }

    static String aminoAcidChangesAsString( final VariationInfo info )
    {
        return AminoAcidChange.toUserString(info.getAminoAcidChanges());
    }

    /**
     * The end is the start plus the main length minus its gap bytes, so start 100 with main "AC"
     * gives 102.
     */
    private static int getEndFrom( final VariationInfo info )
    {
        final byte[] main = info.getMainSymbols();
        return info.getMainStart() + main.length - ArrayTools.countOccurrences(main, GAP);
    }

    /**
     * The dash used for an empty allele or main symbol array.
     */
    private static final String GAP_SYMBOL = "-";
    /**
     * The byte value counted and removed as a gap; getSymbolsWithOutGaps keeps only bytes above
     * it.
     */
    private static final byte GAP = -1;

}
