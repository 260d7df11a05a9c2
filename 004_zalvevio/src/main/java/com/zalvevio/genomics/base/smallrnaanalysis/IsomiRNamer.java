package com.zalvevio.genomics.base.smallrnaanalysis;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.AmbiguousSymbol;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaMatureSample;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper class for naming matches to mature microRNAs in a "IsomiR-centric" way.
 * <p/>
 * The name of a match is the name of the main sequence followed by a suffix that describes the 5' end variation, the
 * substitutions and the 3' end variation of the match against the main sequence.
 * <p/>
 * Also, <code>(ambiguous)</code> is appended if the match has a multi-match count above one.
 *
 */
public class IsomiRNamer {

    public static final String DOT_SEPARATOR = ".";
    public static final String PLURAL_SUFFIX = "s";
    public static final String EMPTY_STRING = "";
    public static final String AMBIGUOUS_SUFFIX = " (ambiguous)";

    /**
     * Iterate over the clusters in a sample, and rename each match.
     *
     * @param sample
     * @param logger
     * @throws InterruptedException
     */
    @SuppressWarnings("unchecked")
    public static void renameClusterMatches( SmallRnaMatureSample sample, Activity logger ) throws InterruptedException
    {
        List clusters = sample.getClusters();
        final int progressInterval = 1000;
        for ( int idx = 0; idx < clusters.size(); idx++ ) {
            AssemblySequenceCluster cluster = (AssemblySequenceCluster) clusters.get( idx );
            try {
                renameMatches( cluster );
                // Progress is reported and cancellation checked on every 1000th cluster, starting
                // with the first; checkStop can throw InterruptedException.
                if ( idx % progressInterval == 0 ) {
                    logger.setProgress( idx, clusters.size() );
                    logger.checkStop();
                }
            } catch ( InterruptedException ex ) {
                // The interruption is rethrown as it is, so the whole renaming stops.
                throw asInterruption(ex);
            }
        }
    }

    private static InterruptedException asInterruption( InterruptedException ex ) {
        return ex;
    }

    /**
     * Iterate over the matches in the cluster and change names to "IsomiR-centric" names.
     *
     * @param cluster
     */
    private static void renameMatches( AssemblySequenceCluster cluster )
    {
        Sequence mainSequence = cluster.getMainSequence();
        Alphabet alphabet = mainSequence.getAlphabet();
        byte[] mainSymbols = mainSequence.getSymbols();
        String mainName = mainSequence.getName();
        for ( ScatteredLocalAlignment match : (List<ScatteredLocalAlignment>) (List) cluster.getMatches() ) {
            String matchName = buildIsomiRSuffix( mainSymbols, match, alphabet );
            if ( matchName == null ) {
// cannot decide on a name, e.g. if have a match with gaps. Leave it be.
                continue;
            } else {
                // The suffix may be empty, in which case the match takes the main sequence's name
                // unchanged.
                matchName = mainName + matchName;
                match.getBasicSequence().setName( matchName );
            }
        }
    }

    /**
     * Build a name for a match in an "IsomiR-centric" way.
     *
     * @param mainSymbols main sequence.
     * @param match match.
     * @param alphabet Not really required since we only need the symbol chars, but logically the symbols should be of the
     * same alphabet so we can get the chars.
     * @return null if the match has more than one alignment fragment or contains gaps, otherwise the suffix for the name.
     */
    static String buildIsomiRSuffix(
            byte[] mainSymbols,
            ScatteredLocalAlignment match,
            Alphabet alphabet )
    {
// if more than one alignment fragment, entirely dissimilar, so cannot work out.
        if ( match.getChildLocalAlignmentCount() != 1 ) {
            return null;
        }

        byte[] matchSymbols = match.getBasicSequence().getSymbols();
        BasicLocalAlignment alignment = match.getChildLocalAlignment( 0 );

        if ( hasMismatch( alignment ) ) {
// uh oh, match contains gaps so skip...
            return null;
        }

        int mainMin = alignment.getMainStartPosition();        // inclusive
        int mainMax = alignment.getMainEndPosition();	       // exclusive !
        int matchMin = alignment.getMatchStartPosition();      // inclusive
        int matchMax = alignment.getMatchEndPosition();        // exclusive !
        // commonSize starts as the aligned length and shrinks by one for each ambiguous main end
        // residue trimmed below.
        int matchSize = alignment.getMatchLength();

// shadow variables for modification.
        int mainStartPos = mainMin,    // inclusive
        mainEndPos = mainMax,	       // exclusive !
        matchStartPos = matchMin,      // inclusive
        matchEndPos = matchMax,        // exclusive !
        commonSize = matchSize;

// move the start positions past ambiguous symbols at the start of the main sequence
        while ( isAmbiguous( mainSymbols[ mainStartPos ], alphabet ) ) {
            // Main and match positions move together because the alignment has no gaps, so trimmed
            // residues become flank variation instead of substitutions.
            mainStartPos++;
            matchStartPos++;
            commonSize--;
        }
// move the end positions back before ambiguous symbols at the end of the main sequence
        while ( isAmbiguous( mainSymbols[ mainEndPos - 1 ], alphabet ) ) {
            mainEndPos--;
            matchEndPos--;
            commonSize--;
        }

        // Parts are appended in this order: 5' flank, substitutions, 3' flank, then the ambiguous
        // marker, giving names like ".Cs.AAs.G5A.UU (ambiguous)".
        StringBuilder nameBuilder = new StringBuilder();
// do 5' end modifications
        appendLeadingVariants( mainSymbols, matchSymbols, mainStartPos, mainEndPos, matchStartPos, matchEndPos,
                alphabet, nameBuilder );
// do mismatches
        appendSubstitutions( mainSymbols, matchSymbols, mainStartPos, matchStartPos, commonSize, alphabet,
                nameBuilder );
// do 3' end modifications
        appendTrailingVariants( mainSymbols, matchSymbols, mainStartPos, mainEndPos, matchStartPos, matchEndPos,
                alphabet, nameBuilder );

// if there are several ambiguous matches, lets make a point out of this.
        if ( match.getMultiMatchCount() > 1 ) {
            // The marker starts with a space, so it is not a dot-separated part.
            nameBuilder.append( AMBIGUOUS_SUFFIX );
        }

        return nameBuilder.toString();
    }

    /**
     * Scan at the beginning of the two sequences for variation and append information to <code>nameBuilder</code> as
     * appropriate.
     * <p/>
     * If the match has residues before the aligned region, the residues directly before it that equal the first aligned
     * main residue are appended as one part, and the residues before those (in sequence order) as another, each followed
     * by <code>s</code>. Otherwise the unambiguous main residues before the aligned region are appended in lower case,
     * followed by <code>s</code>.
     *
     * @param mainSymbols
     * @param matchSymbols
     * @param mainStartPos
     * @param matchStartPos
     * @param alphabet
     * @param nameBuilder
     */
    private static void appendLeadingVariants(
            byte[] mainSymbols,
            byte[] matchSymbols,
            int mainStartPos,
            int mainEndPos,
            int matchStartPos,
            int matchEndPos,
            Alphabet alphabet,
            StringBuilder nameBuilder )
    {
        // True when the match has residues before the aligned region. A first aligned main residue
        // A and a match prefix CAA give ".Cs.AAs": C first, then the AA run next to the region.
        if ( matchStartPos > 0 ) {
// first aligned residue of the main sequence
            byte firstMainNt = mainSymbols[ mainStartPos ]; // main sequence.

            int beforePos = matchStartPos - 1;
            StringBuilder repeatedNtsBuilder = new StringBuilder();
// collect preceding match residues equal to the first main residue
            while ( beforePos >= 0 ) {
                byte matchSymbol = matchSymbols[ beforePos ];
                if ( matchSymbol == firstMainNt ) {
                    repeatedNtsBuilder.append( getSymbolChar( matchSymbol, alphabet ) );
                    beforePos--;
                } else {
                    break;
                }
            }

            StringBuilder mismatchedNtsBuilder = new StringBuilder();
// collect the remaining preceding match residues, backwards
            while ( beforePos >= 0 ) {
                mismatchedNtsBuilder.append( getSymbolChar( matchSymbols[ beforePos ], alphabet ) );
                beforePos--;
            }

            if ( mismatchedNtsBuilder.length() > 0 ) {
                // The residues were collected backwards, so reversing restores sequence order; the
                // repeat run needs no reversal because all its characters are equal.
                String mismatches = mismatchedNtsBuilder.toString(), mirrored = StringUtils.reverse( mismatches );
                nameBuilder.append( DOT_SEPARATOR ).append( mirrored  ).append( EMPTY_STRING ).append( PLURAL_SUFFIX );
            }
            if ( repeatedNtsBuilder.length() > 0 ) {
                nameBuilder.append( DOT_SEPARATOR ).append( repeatedNtsBuilder.toString() ).append( PLURAL_SUFFIX );
            }
        } else {
// the match starts at the aligned region: list the unambiguous main residues before it in lower case
            StringBuilder lowerCaseNucleotides = new StringBuilder();
            // Ambiguous main residues are skipped, so a main sequence with UG before the region
            // gives ".ugs".
            for ( int pos = 0; pos < mainStartPos; pos++ ) {
                byte symbol = mainSymbols[ pos ];
                if ( !isAmbiguous( symbol, alphabet ) ) {
                    lowerCaseNucleotides.append( toLowerSymbolChar( symbol, alphabet ) );
                }
            }
            if ( lowerCaseNucleotides.length() > 0 ) {
                nameBuilder.append( DOT_SEPARATOR ).append( lowerCaseNucleotides.toString() ).append( PLURAL_SUFFIX );
            }
        }
    }

    /**
     * Step through the aligned residues of the two sequences. For each position where they differ, append the main
     * symbol, the 1-based position and the match symbol to <code>nameBuilder</code>.
     *
     * @param mainSymbols
     * @param matchSymbols
     * @param mainStartPos
     * @param matchStartPos
     * @param commonSize
     * @param alphabet
     * @param nameBuilder
     */
    private static void appendSubstitutions(
            byte[] mainSymbols,
            byte[] matchSymbols,
            int mainStartPos,
            int matchStartPos,
            int commonSize,
            Alphabet alphabet, StringBuilder nameBuilder )
    {
        // Positions are 1-based from the trimmed aligned start, not from the main sequence start:
        // a main G at the fifth aligned residue read as A gives ".G5A".
        for ( int pos = 0; pos < commonSize; pos++ ) {
            byte mainSymbol = mainSymbols[pos + mainStartPos];
            byte matchSymbol = matchSymbols[pos + matchStartPos];
            if ( mainSymbol != matchSymbol ) {
                nameBuilder.append( DOT_SEPARATOR ).
                        append( getSymbolChar( mainSymbol , alphabet ) ).
                        append( pos + 1 ). // pos should be 1-based
                        append( getSymbolChar( matchSymbol, alphabet ) );
            }
        }
    }

    /**
     * Scan at the end of the two sequences for variation and append information to <code>nameBuilder</code> as appropriate. The
     * procedure is the same as for the beginning of the sequence, except that no <code>s</code> is appended and the
     * residues are kept in sequence order.
     *
     * @param mainSymbols
     * @param matchSymbols
     * @param mainStartPos
     * @param mainEndPos
     * @param matchStartPos
     * @param matchEndPos
     * @param alphabet
     * @param nameBuilder
     */
    private static void appendTrailingVariants(
            byte[] mainSymbols,
            byte[] matchSymbols,
            int mainStartPos,
            int mainEndPos,
            int matchStartPos,
            int matchEndPos,
            Alphabet alphabet,
            StringBuilder nameBuilder )
    {
        // True when the match runs past the aligned region. Unlike the 5' side, repeats come
        // before the rest: a last main residue U and a match tail UUA give ".UU.A".
        if ( matchEndPos < matchSymbols.length ) {
            byte finishMainNt = mainSymbols[ mainEndPos - 1 ]; // main sequence.

            int afterPos = matchEndPos;
            StringBuilder repeatedNtsBuilder = new StringBuilder();
// collect following match residues equal to the last main residue
            while ( afterPos < matchSymbols.length ) {
                byte matchSymbol = matchSymbols[ afterPos ];
                if ( matchSymbol == finishMainNt ) {
                    repeatedNtsBuilder.append( getSymbolChar( matchSymbol, alphabet ) );
                    afterPos++;
                } else {
                    break;
                }
            }

            StringBuilder mismatchedNtsBuilder = new StringBuilder();
// collect the remaining following match residues
            while ( afterPos < matchSymbols.length ) {
                mismatchedNtsBuilder.append( getSymbolChar( matchSymbols[ afterPos ], alphabet ) );
                afterPos++;
            }

            if ( repeatedNtsBuilder.length() > 0 ) {
                String repeats = repeatedNtsBuilder.toString();
                nameBuilder.append( DOT_SEPARATOR ).append( repeats );
            }
            if ( mismatchedNtsBuilder.length() > 0 ) {
                String mismatches = mismatchedNtsBuilder.toString();
                nameBuilder.append( DOT_SEPARATOR ).append( mismatches ).append( EMPTY_STRING );
            }
        } else {
// the match ends at the aligned region: list the unambiguous main residues after it in lower case
            StringBuilder lowerCaseNucleotides = new StringBuilder();
            // Main residues CU after the region give ".cu", with no s.
            for ( int pos = mainEndPos; pos < mainSymbols.length; pos++ ) {
                byte symbol = mainSymbols[ pos ];
                if ( !isAmbiguous( symbol, alphabet ) ) {
                    lowerCaseNucleotides.append( toLowerSymbolChar( symbol, alphabet ) );
                }
            }
            if ( lowerCaseNucleotides.length() > 0 ) {
                nameBuilder.append( DOT_SEPARATOR ).append( lowerCaseNucleotides.toString() );
            }
        }
    }

    /**
     * See if the alignment contains gaps.
     *
     * @return true if it does, false if it doesn't
     */
    private static boolean hasMismatch( BasicLocalAlignment alignment )
    {
        int start = 0,
            matchLen = alignment.getMatchLength();
        // check main.
        boolean[]boolMain = alignment.getMainResidues(start,matchLen);
        // check match.
        boolean[]boolMatch = alignment.getMatchResidues(start,matchLen);
        // True when either residue array holds a false entry, which the javadoc above treats as a
        // gap.
        return containsFalse( boolMain) || containsFalse(boolMatch );
    }

    private static boolean containsFalse( boolean[] bools )
    {
        for ( boolean b : bools ) {
            if ( !b ) {
                return true;
            }
        }
        return false;
    }

    private static boolean isAmbiguous( byte symbol, Alphabet alphabet )
    {
        // Casting to Object keeps the instanceof test compiling whatever type getSymbol is
        // declared to return.
        return (Object) alphabet.getSymbol( symbol ) instanceof AmbiguousSymbol;
    }

    private static char toLowerSymbolChar( byte symbol, Alphabet alphabet )
    {
        return Character.toLowerCase( getSymbolChar( symbol, alphabet ) );
    }

    private static char getSymbolChar( byte symbol, Alphabet alphabet )
    {
        return alphabet.getSymbol( symbol ).getCharName();
    }

}
