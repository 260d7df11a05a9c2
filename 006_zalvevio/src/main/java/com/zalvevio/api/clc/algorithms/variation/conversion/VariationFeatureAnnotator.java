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
 * A specialized class for extracting and annotating features from variations.
 */
final class VariationFeatureAnnotator implements FeatureAnnotator< VariationInfo > {
   
    /**
     * Keys for the attributes annotated.
     */
    private static enum Key {
        /**
         * The first reference position of the variation as an integer.
         */
        REFERENCE_POSITION( "Reference position" ) {
            @Override
            void annotate( final Feature aFeature, final VariationInfo aVariationInfo, final boolean hasAutocorrectedBrokenRegions ) {
                // Reference position and Consensus position exclude each other, and the flag picks
                // which one is written. A negative start means there is no position, and nothing
                // is written.
                if ( !hasAutocorrectedBrokenRegions && 0 <= aVariationInfo.getMainStart() ) {
                    // The position is written 1-based, so start 0 is written as 1.
                    aFeature.addAnnotation( this.key, VariationFeatureAnnotator.mainPositionAsInteger( aVariationInfo ) );
                }
            }

            @Override
            boolean extractInfo( final String key, final VariationInfo variationToInitialize, final boolean allowNonSerializedDnaChanges ) {
                // The position text is never parsed, because extract takes the start from the
                // feature region. Returning true only keeps the text out of the generic
                // annotations, and this happens only when consensus-based values are not allowed.
                if (allowNonSerializedDnaChanges) return false;
                return true;
            }
        },
        
        /**
         * The first consensus position of the variation as an integer.
         */
        CONSENSUS_POSITION( "Consensus position" ) {
            @Override
            void annotate( final Feature aFeature, final VariationInfo aVariationInfo, final boolean hasAutocorrectedBrokenRegions ) {
                if ( hasAutocorrectedBrokenRegions && 0 <= aVariationInfo.getMainStart() ) {
                    aFeature.addAnnotation( this.key, VariationFeatureAnnotator.mainPositionAsInteger( aVariationInfo ) );
                }
            }

            @Override
            boolean extractInfo( final String key, final VariationInfo variationToInitialize, final boolean allowNonSerializedDnaChanges ) {
                // The value is consumed only when consensus-based values are allowed; otherwise
                // the text stays as a generic annotation.
                if (allowNonSerializedDnaChanges) return true;
                return false;
            }
        },

        /**
         * The variation type as its name.
         */
        VARIATION_TYPE( "Variant type" ) {
            @Override
            void annotate( final Feature aFeature, final VariationInfo aVariationInfo, final boolean hasAutocorrectedBrokenRegions ) {
                if ( aVariationInfo.getType() != null ) {
                    aFeature.addAnnotation( this.key, aVariationInfo.getType().name() );
                }
            }

            @Override
            boolean extractInfo( final String key, final VariationInfo variationToInitialize, final boolean allowNonSerializedDnaChanges ) {
                variationToInitialize.setType(key);
                return true;
            }
         },
        
        /**
         * The reference sequence at the variation position.
         */
        REFERENCE( "Reference") {
            @Override
            void annotate( final Feature aFeature, final VariationInfo aVariationInfo, final boolean hasAutocorrectedBrokenRegions ) {
                // Reference and Consensus exclude each other in the same way as the positions.
                if ( !hasAutocorrectedBrokenRegions && null != aVariationInfo.getMainSymbols() ) {
                    aFeature.addAnnotation( this.key, mainSymbolsAsString( aVariationInfo ) );
                }
            }

            @Override
            boolean extractInfo( final String key, final VariationInfo variationToInitialize, final boolean allowNonSerializedDnaChanges ) {
                if (allowNonSerializedDnaChanges) return false;
                // Gap symbols are removed, so the stored reference holds only real symbols.
                variationToInitialize.setMainSymbols( getSymbolsWithOutGapAnnotations(key));
                return true;
            }
        },

        /**
         * The consensus sequence at the variation position.
         */
        CONSENSUS( "Consensus") {
            @Override
            void annotate( final Feature aFeature, final VariationInfo aVariationInfo, final boolean hasAutocorrectedBrokenRegions ) {
                if ( hasAutocorrectedBrokenRegions && null != aVariationInfo.getMainSymbols() ) {
                    aFeature.addAnnotation( this.key, mainSymbolsAsString( aVariationInfo ) );
                }
            }

            @Override
            boolean extractInfo( final String key, final VariationInfo variationToInitialize, final boolean allowNonSerializedDnaChanges ) {
                if (allowNonSerializedDnaChanges) {
                    // Unlike Reference, gaps are not removed here.
                    variationToInitialize.setMainSymbols( AlphabetTools.convertToBytes( key, DNA ) );
                    return true;
                }
                return false;
            }
        },

        /**
         * The allele variations at the variation position.
         */
        ALLELE_VARIATIONS( "Allele variants" ) {
           @Override
            void annotate( final Feature aFeature, final VariationInfo aVariationInfo, final boolean hasAutocorrectedBrokenRegions ) {
                 if ( null != aVariationInfo.getAlleleVariations() ) {
                   aFeature.addAnnotation( this.key, VariationFeatureAnnotator.alleleVariationsAsString( aVariationInfo ) );
                 }
           }

           @Override
           boolean extractInfo( final String key, final VariationInfo variationToInitialize, final boolean allowNonSerializedDnaChanges ) {
               // An empty value yields one empty allele rather than none.
               if (key.length() == 0) {
                   variationToInitialize.setAlleleVariations(new byte[][]{new byte[0]});
               } else {
                   // String.split drops trailing empty parts, so "A/C/" gives two alleles.
                   final String[] alleleVariantionStrings = key.split("/");
                   final byte[][] alleleVariantions = new byte[alleleVariantionStrings.length][];
                   for (int i = 0; i < alleleVariantionStrings.length; i++) {
                       alleleVariantions[i] = getSymbolsWithOutGapAnnotations(alleleVariantionStrings[i]);
                   }
                   variationToInitialize.setAlleleVariations(alleleVariantions);
               }
               return true;
           }
        },
        
        /**
         * The allele variation counts for the variation position.
         */
        COUNTS( "Counts") {
           @Override
            void annotate( final Feature aFeature, final VariationInfo aVariationInfo, final boolean hasAutocorrectedBrokenRegions ) {
               if ( null != aVariationInfo.getVariationCounts() ) {
                   aFeature.addAnnotation( this.key, VariationFeatureAnnotator.countsAsString( aVariationInfo ) );
               }
            }
        
           @Override
           boolean extractInfo( final String key, final VariationInfo variationToInitialize, final boolean allowNonSerializedDnaChanges ) {
                // An empty value is not consumed and stays a generic annotation. For "1//2" the
                // empty part throws NumberFormatException, so the whole value is kept as text.
                if (key.length() == 0) {
                    return false;
                } else {
                    final String[] countStrings = key.split("/");
                    final int[] counts = new int[countStrings.length];
                    for (int i = 0; i < counts.length; i++) {
                        counts[i] = Key.intFrom(countStrings[i]);
                    }
                    variationToInitialize.setVariationCounts(counts);
                }
                return true;
            }
        },
        
        /**
         * The coverage at the variation position.
         */
        COVERAGE( "Coverage" ) {
            @Override
            void annotate( final Feature aFeature, final VariationInfo aVariationInfo, final boolean hasAutocorrectedBrokenRegions ) {
                if ( 0 <= aVariationInfo.getCoverage() ) {
                    aFeature.addAnnotation( this.key, VariationFeatureAnnotator.coverageAsInteger( aVariationInfo ) );
                }
            }

            @Override
            boolean extractInfo( final String key, final VariationInfo variationToInitialize, final boolean allowNonSerializedDnaChanges ) {
                // A value that is not an integer throws NumberFormatException, and the text is
                // then kept as a generic annotation.
                variationToInitialize.setCoverage( Key.intFrom( key ) );
                return true;
            }
        },

        /**
         * The frequency values for the variation position.
         */
        FREQUENCIES( "Frequencies") {
            @Override
            void annotate( final Feature aFeature, final VariationInfo aVariationInfo, final boolean hasAutocorrectedBrokenRegions ) {
                // Frequencies are written only for a positive coverage with both alleles and
                // counts set. A coverage of zero gives no frequencies.
                if ( null != aVariationInfo.getAlleleVariations() && null != aVariationInfo.getVariationCounts() && 0 < aVariationInfo.getCoverage() ) {
                    aFeature.addAnnotation( this.key, VariationFeatureAnnotator.frequenciesAsString( aVariationInfo ) );
                }
            }

            @Override
            boolean extractInfo( final String key, final VariationInfo variationToInitialize, final boolean allowNonSerializedDnaChanges ) {
                // Frequencies are derived from the counts and the coverage, so nothing is stored
                // here. The value is consumed only when it equals the text recomputed from values
                // already extracted. That holds only if Counts and Coverage come earlier in the
                // feature's annotations, as createAnnotated writes them. Otherwise the text is
                // kept as a generic annotation.
                return 0 < variationToInitialize.getCoverage() && null != variationToInitialize.getVariationCounts() && key.equals( VariationFeatureAnnotator.frequenciesAsString( variationToInitialize ) );
            }
        },

        /**
         * All known annotations that overlap with the variation. Each annotation is represented as a string with format
         * [name]: [type name]. Occurrences of ', ' and ': ' inside either part are replaced by ',_' resp. ':_'.
         */
        OVERLAPPING_ANNOTATIONS( "Overlapping annotations" ) {
            @Override
            void annotate( final Feature aFeature, final VariationInfo aVariationInfo, final boolean hasAutocorrectedBrokenRegions ) {
                if ( aVariationInfo.knowsOverlappingFeatures() ) {
                    aFeature.addAnnotation( this.key, VariationFeatureAnnotator.overlappingAnnotationsAsString( aVariationInfo ) );
                }
            }

            @Override
            boolean extractInfo( final String key, final VariationInfo variationToInitialize, final boolean allowNonSerializedDnaChanges ) {
                // Overlapping annotations are not parsed back. Returning false keeps the text as a
                // generic annotation.
                return false;
            }
        },

        /**
         * The list of DNA changes represented as annotation string.
         */
        DNA_CHANGE( "Coding region change" ) {
            @Override
            void annotate( final Feature aFeature, final VariationInfo aVariationInfo, final boolean hasAutocorrectedBrokenRegions ) {
                if ( aVariationInfo.knowsDnaChanges() ) {
                    aFeature.addAnnotation( this.key, VariationFeatureAnnotator.dnaChangesAsString( aVariationInfo ) );
                }
            }

            @Override
            boolean extractInfo( final String key, final VariationInfo variationToInitialize, final boolean allowNonSerializedDnaChanges ) {
                // Coding region changes are not parsed back, and the text is kept as a generic
                // annotation.
                return false;
            }
        },

        /**
         * The list of amino acid changes represented as annotation string.
         */
        AMINO_ACID_CHANGE( "Amino acid change" ) {
            @Override
            void annotate( final Feature aFeature, final VariationInfo aVariationInfo, final boolean hasAutocorrectedBrokenRegions ) {
                if ( aVariationInfo.knowsAminoAcidChanges() ) {
                    aFeature.addAnnotation( this.key, VariationFeatureAnnotator.aminoAcidChangesAsString( aVariationInfo ) );
                }
            }

            @Override
            boolean extractInfo( final String key, final VariationInfo variationToInitialize, final boolean allowNonSerializedDnaChanges ) {
                // Amino acid changes are not parsed back, and the text is kept as a generic
                // annotation.
                return false;
            }
        },
        
        /**
         * The probability.
         */
        PROBABILITY( "Probability") {
            @Override
            void annotate( final Feature aFeature, final VariationInfo aVariationInfo, final boolean hasAutocorrectedBrokenRegions ) {
                if ( !Double.isNaN( aVariationInfo.getProbability() ) ) {
                    aFeature.addAnnotation( this.key, probabilityAsString( aVariationInfo.getProbability() ) );
                }
            }

            private String probabilityAsString( final double probability ) {
                if ( Double.isNaN( probability ) ) {
                    return "";
                }
                // The probability is stored as a fraction and written as a percentage with two
                // decimals, e.g. 0.1234 becomes "12.34".
                return String.format( VariationFeatureAnnotator.NUMBER_LOCALE, "%.2f", 100.0d * probability );
            }

            @Override
            boolean extractInfo( final String key, final VariationInfo variationToInitialize, final boolean allowNonSerializedDnaChanges ) {
                // Dividing by 100 restores the fraction, so "12.34" becomes 0.1234. Digits beyond
                // the two written decimals do not survive the round trip.
                variationToInitialize.setProbability(Double.parseDouble(key) / 100.0d);
                return true;
            }
        },
        
        /**
         * The coverage from forward reads.
         */
        FORWARD_COVERAGE( "Forward read count") {
            @Override
            void annotate( final Feature aFeature, final VariationInfo aVariationInfo, final boolean hasAutocorrectedBrokenRegions ) {
                if ( null != aVariationInfo.getForwardCounts() ) {
                    aFeature.addAnnotation( this.key, VariationFeatureAnnotator.forwardCoverageAsString( aVariationInfo ) );
                }
            }

            @Override
            boolean extractInfo( final String key, final VariationInfo variationToInitialize, final boolean allowNonSerializedDnaChanges ) {
               // An empty value is not consumed and stays a generic annotation.
               if (key.length() == 0) {
                   return false;
               } else {
                   final String[] forwardCoverageStrings = key.split("/");
                   final int[] forwardCoverage = new int[forwardCoverageStrings.length];
                   for (int i = 0 ; i < forwardCoverage.length ; i++) {
                       forwardCoverage[i] = Key.intFrom(forwardCoverageStrings[i]);
                   }
                   variationToInitialize.setForwardCounts(forwardCoverage);
               }
               return true;
            }
        },
        
        /**
         * The coverage from reverse reads.
         */
        REVERSE_COVERAGE( "Reverse read count") {
            @Override
            void annotate( final Feature aFeature, final VariationInfo aVariationInfo, final boolean hasAutocorrectedBrokenRegions ) {
                if ( null != aVariationInfo.getReverseCounts() ) {
                    aFeature.addAnnotation( this.key, VariationFeatureAnnotator.reverseCoverageAsString( aVariationInfo ) );
                }
            }

            @Override
            boolean extractInfo( final String key, final VariationInfo variationToInitialize, final boolean allowNonSerializedDnaChanges ) {
                if (key.length() == 0) {
                    return false;
                } else {
                    final String[] reverseCoverageStrings = key.split("/");
                    final int[] reverseCoverage = new int[reverseCoverageStrings.length];
                    for (int i = 0 ; i < reverseCoverage.length ; i++) {
                        reverseCoverage[i] = Key.intFrom(reverseCoverageStrings[i]);
                    }
                    variationToInitialize.setReverseCounts(reverseCoverage);
                }
                return true;
            }
        },
        
        /**
         * The ratios of the counts from forward reads to the counts from reverse reads.
         */
        FORWARD_REVERSE_BALANCE( "Forward/reverse balance") {
            @Override
            void annotate( final Feature aFeature, final VariationInfo aVariationInfo, final boolean hasAutocorrectedBrokenRegions ) {
                if ( null != aVariationInfo.getForwardCounts() ) {
                    aFeature.addAnnotation( this.key, VariationFeatureAnnotator.forwardReverseBalanceAsString( aVariationInfo ) );
                }
            }

            @Override
            boolean extractInfo( final String key, final VariationInfo variationToInitialize, final boolean allowNonSerializedDnaChanges ) {
                // This is a derived value like Frequencies. It is consumed only when the forward
                // counts were already read and the recomputed text matches exactly; otherwise it
                // is kept as a generic annotation.
                return null != variationToInitialize.getForwardCounts() && key.equals( VariationFeatureAnnotator.forwardReverseBalanceAsString( variationToInitialize ) );
            }
        },
        
        /**
         * The average base quality for the reads.
         */
        AVERAGE_QUALITY( "Average quality") {
            @Override
            void annotate( final Feature aFeature, final VariationInfo aVariationInfo, final boolean hasAutocorrectedBrokenRegions ) {
                if ( null != aVariationInfo.getAverageQualities() ) {
                    aFeature.addAnnotation( this.key, averageQualityAsString( aVariationInfo ) );
                }
            }

            @Override
            boolean extractInfo( final String key, final VariationInfo variationToInitialize, final boolean allowNonSerializedDnaChanges ) {
                if (key.length() == 0) {
                    return false;
                } else { 
                    final String[] qualityStrings = key.split("/");
                    final double[] qualities = new double[qualityStrings.length];
                    for (int i = 0 ; i < qualities.length ; i++) {
                        final String qualityString = qualityStrings[i];
                        // "-" marks an allele without a quality and becomes NaN, mirroring
                        // averageQualityAsString.
                        if (NO_AVERAGE_QUALITY.equals(qualityString)) {
                            qualities[i] = Double.NaN;
                        } else {
                            qualities[i] = Key.doubleFrom( qualityString );
                        }
                    }
                    variationToInitialize.setAverageQualities( qualities );
                }
                return true;
            }
        },
        
        /**
         * Database cross references.
         */
        DB_XREF( "db_xref" ) {
            @Override
            void annotate( final Feature aFeature, final VariationInfo aVariationInfo, final boolean hasAutocorrectedBrokenRegions ) {
                // Each cross reference becomes its own annotation under the same key, and extract
                // adds each one back.
                for ( String dbXref : aVariationInfo.getDbXrefs() ) {
                    aFeature.addAnnotation( this.key, dbXref );                    
                }
            }

            @Override
            boolean extractInfo( final String key, final VariationInfo variationToInitialize, final boolean allowNonSerializedDnaChanges ) {
                variationToInitialize.addDbXref(key);
                return true;
            }
        }
        ;
            
        /**
         * Creates a key from the given string defining an attribute of a variation.
         * @param aKey a String representing an attribute of a variation.
         */
        private Key( final String aKey ) {
            this.key = aKey;
        }
        
        byte[] getSymbolsWithOutGapAnnotations( final String symbolString){
            final byte[] symbols = AlphabetTools.convertToBytes( symbolString, DNA );
            return getSymbolsWithOutGaps( symbols );
        }

        private byte[] getSymbolsWithOutGaps( final byte[] symbols){
            // The output length is the input length minus the gap count, so five symbols with two
            // gaps give three.
            final byte[] result = new byte[symbols.length - ArrayTools.countOccurrences( symbols, GAP )];
            int pos =0;
            for (final byte symbol : symbols) {
                // Only bytes above GAP are kept.
                if (symbol > GAP) {
                    result[pos++] = symbol;
                }
            }
            return result;
        }

        /**
         * The key for the variation attribute corresponding to this value.
         */
        public final String key;
        
        /**
         * Annotates the given feature with the value for this key from the given variation info if that value is present.
         * @param aFeature a feature
         * @param aVariationInfo a variation info
         * @param hasAutocorrectedBrokenRegions
         */
        abstract void annotate( final Feature aFeature, final VariationInfo aVariationInfo, final boolean hasAutocorrectedBrokenRegions );
        
        /**
         * Tries to set the value for this attribute in the given variation info based on the given annotation value.
         * Returns whether the value was consumed by this key.
         * @param aKey
         * @param aVariationToInitialize
         * @param allowNonSerializedDnaChanges
         */
        abstract boolean extractInfo( final String aKey, final VariationInfo aVariationToInitialize, final boolean allowNonSerializedDnaChanges );
       
        /*
         * Tries to set the value for this attribute in the given variation info. 
         * If a NumberFormatException occurs, false is returned.
         */
        private static boolean extractInfo( final Key keyObject, final String stringKey, final VariationInfo variationToInitialize, final boolean allowNonSerializedDnaChanges ) {
            // Only NumberFormatException is turned into false, so a value such as "12a" for
            // Coverage is kept as a generic annotation. Any other exception still propagates.
            try {
                return keyObject.extractInfo(stringKey, variationToInitialize, allowNonSerializedDnaChanges);
            } catch (NumberFormatException ex) {
                return false;
            }
        }

        /**
         * This map is built after the enum constants exist, since it reads their key strings.
         */
        private final static Map<String, String> TRANSLATED_KEYS = translateFormerNamesToCurrent();

        private static final Map<String, String> translateFormerNamesToCurrent() {
            final Map<String,String> translation = new HashMap<>();
            // Old upper-case attribute names are mapped to the current key strings, so features
            // written with the former names are still parsed.
            translation.put("ALLELE VARIATIONS", ALLELE_VARIATIONS.key);
            translation.put("FORWARD COVERAGE", FORWARD_COVERAGE.key);
            translation.put("REVERSE COVERAGE", REVERSE_COVERAGE.key);
            translation.put("VARIATION TYPE", VARIATION_TYPE.key);
            return translation;
        }

        private static void extractInfo( final Feature feature , final VariationInfo variationToInitialize, final boolean allowNonSerializedDnaChanges ) {
            // The enum set iterates in declaration order. Since every key string differs, at most
            // one key matches a given name.
            final Set<Key> set = EnumSet.allOf(Key.class);
            final Iterator<ClcKeyValue> it = feature.getAnnotationIterator();
            while (it.hasNext()) {
                final ClcKeyValue pair = it.next();
                // Annotations whose key is not a String are skipped and are not copied to the
                // generic annotations either.
                if (!(pair.getKey() instanceof String)) {
                    continue;
                }
                // Former names are matched upper-cased, so "Allele variations" becomes "ALLELE
                // VARIATIONS" and maps to "Allele variants". All other names keep their original
                // spelling.
                final String candidateKey = ((String) pair.getKey()).toUpperCase();
                final String key = TRANSLATED_KEYS.containsKey(candidateKey) ? TRANSLATED_KEYS.get(candidateKey) : (String)pair.getKey();
                final Object value = pair.getValue();
                boolean extracted = false;
                for (final Key k : set) {
                    // Matching ignores case. A null value is passed on as the text "null".
                    if (k.key.equalsIgnoreCase(key) && extractInfo(k, String.valueOf(value), variationToInitialize, allowNonSerializedDnaChanges)) {
                        extracted = true;
                        break;
                    }
                }
                // Values that no key consumed are kept, so createAnnotated writes them back after
                // the keyed annotations.
                if (!extracted) {
                    variationToInitialize.addAnnotation(key, value);
                }
            }
        }
    
        private static int intFrom( final String aString ) {
            return Integer.parseInt( aString );
        }
        
        private static double doubleFrom( final String aString ) {
            return Double.parseDouble( aString );
        }
    }
    
    /*
     * The feature type used for variations.
     */
    private static final String FEATURE_TYPE = FeatureTypes.VARIATION;

    /**
     * The Locale used when converting variations to strings to ensure that a dot is used as decimal separator.
     */
    private static final Locale NUMBER_LOCALE = Locale.US;

    /*
     * Format string to print a frequency.
     */
    private static final String FREQUENCY_FORMAT = "%.1f";

    /*
     * Format string to print a probability.
     */
    private static final String PROBABILITY_FORMAT = "%.2f";

    /*
     * Format string to print a ratio.
     */
    private static final String RATIO_FORMAT = "%.2f";
   
    private static final String GAP_SYMBOL = "-";
    private static final byte GAP = -1;
    /**
     * The DNA alphabet used for converting symbols.
     */
    private static final Alphabet DNA = AlphabetTools.getDnaAlphabet();

    /*
     * The string separating the allele variations.
     */
    private static final String ALLELE_VARIATION_SEPARATOR = "/";
    
    /*
     * The string to use if no overlapping annotations were computed.
     */
    private static final String NO_OVERLAPPING_ANNOTATIONS = "";
    
    /*
     * The string separating the overlapping annotations.
     */
    private static final String OVERLAPPING_ANNOTATIONS_SEPARATOR = ", ";

    /*
     * The string that replaces the annotation separator in the 
     * string representation of an overlapping annotation.
     */
    private static final String OVERLAPPING_ANNOTATIONS_SEPARATOR_REPLACEMENT = ",_";

    /*
     * The string separating the overlapping annotation name from the type name.
     */
    private static final String OVERLAPPING_ANNOTATION_TYPE_NAME_SEPARATOR = ": ";

    /*
     * The string that replaces the overlapping annotation name from type separator in the 
     * string representation of an(other) overlapping annotation.
     */
    private static final String OVERLAPPING_ANNOTATION_TYPE_NAME_SEPARATOR_REPLACEMENT = ":_";
    
    /*
     * The string to use instead of the average quality values if no qualities were computed.
     */
    private static final String NO_QUALITIES = "";

    /*
     * The string to use instead of the value for an allele for which no qualities are available.
     */
    private static final String NO_AVERAGE_QUALITY = "-";

    /*
     * The string to use instead of the forward ratios if no ratios exist.
     */
    private static final String NO_FORWARD_RATIO = "";

    /**
     * @return a new feature extractor for variations from read mappings.
     */
    public static VariationFeatureAnnotator forReadMapping() {
        return new VariationFeatureAnnotator();
    }

    /*
     * Instances are obtained through the factory method.
     */
    private VariationFeatureAnnotator() {}
    
    @Override
    public Feature createAnnotated( VariationInfo variationInfo ) {
        // The name falls back to the variation type name, and then to the feature type.
        String name = variationInfo.getName();
        if (name == null && variationInfo.getType() != null) {
            name = variationInfo.getType().name();
        }
        if (name == null) {
            name = FEATURE_TYPE;
        }
        
        final Feature result = new Feature( name, variationInfo.getMainRegion(), FEATURE_TYPE );
        for ( final Key key : Key.values() ) {
            // The flag is always false here, so only Reference and Reference position are written,
            // never their consensus counterparts.
            key.annotate( result, variationInfo, false );
        }
        // Generic annotations are added after the keyed ones, with one feature annotation per
        // stored value.
        for (Map.Entry<String,List<Object>> annotation : variationInfo.getAllAnnotations().asMap().entrySet()) {
            for (Object value : annotation.getValue())
            result.addAnnotation(annotation.getKey(), value);
        }
        return result;
    }
    
    @Override
    public VariationInfo extract( Feature feature ) {
        final VariationInfo result = new VariationInfo();
        final Region r = feature.getRegion();
        result.setName(feature.getName());
        // The start is taken 0-based from the region. The 1-based "Reference position" annotation
        // is not read back.
        result.setMainStart( r.getFirstPos().getMin() );
        result.setStrand(r.getStrand());
        // Passing false means Reference and Reference position are consumed, while Consensus and
        // Consensus position values stay as generic annotations.
        Key.extractInfo(feature, result, false);
        byte[][] alleleVariations = null;
        // Any exception while reading the allele variations is treated as if there were none.
        try{
            alleleVariations = result.getAlleleVariations();
        }catch(Exception ignored) {}
        // Without reference symbols and allele variations the feature is not turned into a
        // variation, and null is returned.
        if(result.getMainSymbols() == null ||  alleleVariations == null){
            return null;
        }
        final byte[] mainSymbols = result.getMainSymbols();
        // The end is the start plus the number of non-gap reference symbols, e.g. start 99 with
        // "ACG" gives 102.
        result.setMainEnd(result.getMainStart()+ mainSymbols.length - ArrayTools.countOccurrences( mainSymbols, GAP ));
        return result;
    }

    /*
     * The min main position as an integer.
     */
    private static Integer mainPositionAsInteger( final VariationInfo aVariationInfo ) {
        // Use 1-based coordinates.
        return aVariationInfo.getMainStart() + 1;
    }

    /*
     * The coverage as an integer.
     */
    private static Integer coverageAsInteger( final VariationInfo aVariationInfo ) {
        return aVariationInfo.getCoverage();
    }

    /*
     * The main symbols as a string, or the gap symbol if there are none.
     */
    private static String mainSymbolsAsString( final VariationInfo aVariationInfo ) {
        return convertEmptyGapSymbolToDash( aVariationInfo.getMainSymbols());
    }

    /*
     * The allele variations as strings separated by ALLELE_VARIATION_SEPARATOR.
     */
    private static String alleleVariationsAsString( final VariationInfo aVariationInfo ) {
        final StringBuilder result = new StringBuilder();
        for ( final byte[] alleleVariation : aVariationInfo.getAlleleVariations() ) {
            if ( 0 < result.length() ) {
                result.append( ALLELE_VARIATION_SEPARATOR );
            }
            result.append(convertEmptyGapSymbolToDash(alleleVariation));
        }
        return result.toString();
    }

    private static String convertEmptyGapSymbolToDash( final byte[] symbols) {
        // An empty symbol array is written as the gap symbol "-".
        return symbols.length == 0 ? GAP_SYMBOL : AlphabetTools.convertToString( symbols, DNA );
    }

    /*
     * The frequencies as a string of alleles separated by the ALLELE_VARIATION_SEPARATOR.
     */
    private static String frequenciesAsString( final VariationInfo aVariationInfo ) {
        return frequenciesAsString(aVariationInfo.getAlleleFrequencies());
    }

    /*
     * The frequencies as a string of alleles separated by the ALLELE_VARIATION_SEPARATOR.
     */
    private static String frequenciesAsString(final double[] frequencies ) {
        StringBuilder result = new StringBuilder();
        for ( int i =0; i < frequencies.length;i++ ) {
            if ( 0 < result.length() ) {
                result.append( ALLELE_VARIATION_SEPARATOR );
            }
            // The US locale keeps a dot as separator, with one decimal, e.g. 33.333 becomes
            // "33.3".
            result.append( String.format( NUMBER_LOCALE, VariationFeatureAnnotator.FREQUENCY_FORMAT, frequencies[i] ));
        }
        return result.toString();
    }

    /*
     * The counts as a string of counts separated by ALLELE_VARIATION_SEPARATOR.
     */
    private static String countsAsString( final VariationInfo aVariationInfo ) {
        final StringBuilder result = new StringBuilder();
        // One count is written per allele. The counts must have at least as many entries as there
        // are alleles, and allele variations must be set, since the caller checks only the counts.
        for ( int i = 0; i < aVariationInfo.getAlleleVariations().length; i++ ) {
            if ( 0 < result.length() ) {
                result.append( ALLELE_VARIATION_SEPARATOR );
            }
            result.append(aVariationInfo.getVariationCounts()[i]);
        }
        return result.toString();
    }
    
    /*
     * The forward counts as a string of numbers separated by ALLELE_VARIATION_SEPARATOR.
     */
    private static String forwardCoverageAsString( final VariationInfo aVariationInfo ) {
        final StringBuilder result = new StringBuilder();
        // One forward count is written per allele, and the allele variations must be set, since
        // the caller checks only the forward counts.
        for ( int i = 0; i < aVariationInfo.getAlleleVariations().length; i++ ) {
            if ( 0 < result.length() ) {
                result.append( ALLELE_VARIATION_SEPARATOR );
            }
            result.append(aVariationInfo.getForwardCounts()[i]);
        }
        return result.toString();
    }
    
    /*
     * The reverse counts as a string of numbers separated by ALLELE_VARIATION_SEPARATOR.
     */
    private static String reverseCoverageAsString( final VariationInfo aVariationInfo ) {
        final StringBuilder result = new StringBuilder();
        // One reverse count is written per allele, and the allele variations must be set, since
        // the caller checks only the reverse counts.
        for ( int i = 0; i < aVariationInfo.getAlleleVariations().length; i++ ) {
            if ( 0 < result.length() ) {
                result.append( ALLELE_VARIATION_SEPARATOR );
            }
            result.append(aVariationInfo.getReverseCounts()[i]);
        }
        return result.toString();
    }
    
    /*
     * The forward vs reverse ratios as a string of ratios separated by 
     * ALLELE_VARIATION_SEPARATOR. If no ratios exist, the special string representing 
     * no ratios is returned. Each ratio has two decimals.
     */
    private static String forwardReverseBalanceAsString( final VariationInfo aVariationInfo ) {
        StringBuilder result = new StringBuilder();
        final double[] ratios = aVariationInfo.getForwardReverseBalance();
        if ( null == ratios ) {
            return NO_FORWARD_RATIO;
        }

        for ( int i =0; i < ratios.length;i++ ) {
            if ( 0 < result.length() ) {
                result.append( ALLELE_VARIATION_SEPARATOR );
            }
            // The US locale forces a dot, with two decimals, e.g. 1.5 becomes "1.50".
            result.append( String.format( Locale.US, RATIO_FORMAT, ratios[i] ));
        }
        return result.toString();
    }

    /*
     * The average quality of the bases supporting each allele, separated by
     * ALLELE_VARIATION_SEPARATOR. If no qualities exist, the special string representing no
     * qualities is returned; if their count does not match the alleles, null is returned.
     * All average base qualities have one decimal. 
     */
    private static String averageQualityAsString( final VariationInfo aVariationInfo ) {
        final double[] averageQualities = aVariationInfo.getAverageQualities();
        if ( null == averageQualities ) {
            return NO_QUALITIES;
        } else if ( averageQualities.length != aVariationInfo.getAlleleVariations().length ) {
            return null;
        } 

        final StringBuilder result = new StringBuilder();
        for ( int i = 0; i < aVariationInfo.getAlleleVariations().length; i++ ) {
            if ( 0 < result.length() ) {
                result.append( ALLELE_VARIATION_SEPARATOR );
            }
            final double quality = averageQualities[i];
            if ( Double.isNaN( quality ) ) {
                // NaN is written as "-", so extractInfo for Average quality can read it back as
                // NaN.
                result.append( NO_AVERAGE_QUALITY );
            } else {
                // Qualities share the frequency format, one decimal, e.g. 37.25 becomes "37.3".
                result.append( String.format( Locale.US, VariationFeatureAnnotator.FREQUENCY_FORMAT, quality ) );
            }
        }
        return result.toString();
    }
    
    /*
     * The overlapping annotations as a string of the form [name]: [type name],
     * separated by OVERLAPPING_ANNOTATIONS_SEPARATOR. Inside each part, ", " is replaced
     * by ",_" and ": " is replaced by ":_". If no overlapping annotations are known, 
     * the empty string is returned.
     */
    private static String overlappingAnnotationsAsString( final VariationInfo aVariationInfo ) {
        final List<Pair<String,String>> overlappingAnnotations = aVariationInfo.getOverlappingFeatures();
        // An empty list gives the empty string.
        if (overlappingAnnotations.isEmpty()) {
            return NO_OVERLAPPING_ANNOTATIONS;
        }

        final StringBuilder result = new StringBuilder();
        for (final Pair<String,String> entry : overlappingAnnotations) {
            if ( 0 < result.length() ) {
                result.append( OVERLAPPING_ANNOTATIONS_SEPARATOR );
            }
            // The left part is the annotation name and the right part is its type name.
            result.append( getOverlappingAnnotationReplacement(entry.left() ) )
                    .append( OVERLAPPING_ANNOTATION_TYPE_NAME_SEPARATOR )
                    .append( getOverlappingAnnotationReplacement( entry.right() ) );
        }
        return result.toString();
    }

    /*
     * Returns the original string, unless there are occurrences of an annotation 
     * separator, in which case the original string with replaced separator chars.
     * @param input a string
     * @return an updated version of input.
     */
    private static String getOverlappingAnnotationReplacement( final String input ) {
        String result = input;
        // Separators inside a name or a type are replaced so the joined list can be split again,
        // e.g. "a, b: c" becomes "a,_b:_c".
        if (0 <= result.indexOf(OVERLAPPING_ANNOTATIONS_SEPARATOR)) {
            result = result.replace(OVERLAPPING_ANNOTATIONS_SEPARATOR, OVERLAPPING_ANNOTATIONS_SEPARATOR_REPLACEMENT);
        }
        if (0 <= result.indexOf(OVERLAPPING_ANNOTATION_TYPE_NAME_SEPARATOR)) {
            result = result.replace(OVERLAPPING_ANNOTATION_TYPE_NAME_SEPARATOR, OVERLAPPING_ANNOTATION_TYPE_NAME_SEPARATOR_REPLACEMENT);
        }
        return result;
    }

    /*
     * Returns the DNA changes of the given variation as annotation string.
     */
    private static String dnaChangesAsString( final VariationInfo aVariationInfo ) {
        return DnaChange.toUserString(aVariationInfo.getDnaChanges());
    }

    /*
     * Returns the amino acid changes of the given variation as annotation string.
     */
    static String aminoAcidChangesAsString( final VariationInfo aVariationInfo ) {
        return AminoAcidChange.toUserString(aVariationInfo.getAminoAcidChanges());
    }
}
