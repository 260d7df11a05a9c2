package com.zalvevio.genomics.base.algo.smallrnaanalysis;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.AmbiguousSymbol;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.Symbol;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the isomiR name suffix for a read (match) aligned to a mature sequence (main).
 */
public class IsomirNaming {

    public static final String SEPARATOR = ".";
    public static final String MARK_5P = "s";
    public static final String MARK_NOT_TEMPLATE = "";
    public static final String MARK_AMBIGUOUS = " (ambiguous)";

    /**
     * Both arrays must be encoded in the given alphabet. matureAdjust shifts reference positions
     * into mainSymbols coordinates. Parts are appended in the order 5p, SNVs, 3p, and then the
     * ambiguity mark; each part starts with SEPARATOR.
     */
    static String getNameSuffix(byte[] mainSymbols, byte[] matchSymbols, CasBuilder.MatchInfo matchInfo, int matureAdjust, Alphabet alphabet) {

        /* Don't name spliced assemblies */
        if (matchInfo.isSplicedMatch()) {
            return "";
        }

        /*
	     * Remove ambiguous padding in mature for finding leading and trailing
	     * indels. This is done to infer insertions for the following assembly:
	     *
	     * main:        ANNNNNNNNN
	     * mature: NNNa
	     *
	     * Without removal of ambiguous padding, this assembly would get the annotation "i+a", but
	     * it is better to annotate it as "i" since the inserted base cannot be
	     * given, and multiple ns should give one insertion.
	     */
        int mainStartPosition = matchInfo.getReferenceStartPosition() + matureAdjust;
        // End positions are exclusive; the last aligned main symbol is at end - 1.
        int mainEndPosition = matchInfo.getReferenceEndPosition() + matureAdjust;
        int matchStartPosition = matchInfo.getMatchStartPosition();
        int matchEndPosition = matchInfo.getMatchEndPosition();
        // handleSnvs walks main and match in lockstep for this many positions.
        int matchLength = matchEndPosition - matchStartPosition;

        int adjustedMainStartPosition = mainStartPosition;
        int adjustedMainEndPosition = mainEndPosition;
        int adjustedMatchStartPosition = matchStartPosition;
        int adjustedMatchEndPosition = matchEndPosition;
        int adjustedMatchLength = matchLength;
        // Each trimmed padding symbol moves the match start as well, so both stay aligned. For
        // example, two leading ambiguous symbols shift both starts by 2 and shorten the length by
        // 2.
        while (isAmbiguousPaddingInMain(mainSymbols[adjustedMainStartPosition], alphabet)) {
            adjustedMainStartPosition++;
            adjustedMatchStartPosition++;
            adjustedMatchLength--;
        }

        // Same trimming at the 3p end, testing the last aligned main symbol.
        while (isAmbiguousPaddingInMain(mainSymbols[adjustedMainEndPosition - 1], alphabet)) {
            adjustedMainEndPosition--;
            adjustedMatchEndPosition--;
            adjustedMatchLength--;
        }

        StringBuilder sb = new StringBuilder();

        handle5pIndel(mainSymbols, matchSymbols, adjustedMainStartPosition, adjustedMainEndPosition,
                adjustedMatchStartPosition, adjustedMatchEndPosition,
                alphabet, sb);

        handleSnvs(mainSymbols, matchSymbols,
                adjustedMainStartPosition, adjustedMatchStartPosition, adjustedMatchLength,
                alphabet,
                sb);

        handle3pIndel(mainSymbols, matchSymbols,
                adjustedMainStartPosition, adjustedMainEndPosition,
                adjustedMatchStartPosition, adjustedMatchEndPosition,
                alphabet,
                sb);

        int multiMatchCount = matchInfo.getMultiMatchCount();
        // A read that matched in more than one place is flagged after all other parts.
        if (multiMatchCount > 1) {
            sb.append(MARK_AMBIGUOUS);
        }

        return sb.toString();
    }

    /**
     * Handle the gap at 5p (0-based inclusive)
     *
     * @param mainSymbols        main symbols
     * @param matchSymbols       match symbols
     * @param mainStartPosition  0-based main start position
     * @param mainEndPosition    0-based main end position
     * @param matchStartPosition 0-based match start position
     * @param matchEndPosition   0-based match end position
     * @param alphabet           alphabet
     * @param sb                 the built name.
     */
    private static void handle5pIndel(byte[] mainSymbols, byte[] matchSymbols,
                                      int mainStartPosition, int mainEndPosition,
                                      int matchStartPosition, int matchEndPosition,
                                      Alphabet alphabet, StringBuilder sb) {
        // Read bases before the aligned start form a 5p addition. Otherwise the mature has
        // unaligned leading bases, which the else branch treats as deletions.
        if (matchStartPosition > 0) {
            /*
             * Insertion or no match at 5p
             */

            final byte firstMainSymbol = mainSymbols[mainStartPosition];
            // Scans outward from the base next to the aligned start. Bases equal to the first
            // aligned main symbol count as template; the first differing base and everything
            // before it count as non-template. For example, with main starting at A and read
            // prefix CAA, the template part is AA and the non-template part is C.
            int curMatchSymbolPosition = matchStartPosition - 1;
            final StringBuilder templateSb = new StringBuilder();

            /*
             * Collect template part
             */
            for (; curMatchSymbolPosition >= 0; curMatchSymbolPosition--) {
                final byte matchSymbol = matchSymbols[curMatchSymbolPosition];
                if (matchSymbol != firstMainSymbol) {
                    break;
                }
                templateSb.append(toChar(matchSymbol, alphabet));
            }

            /*
             * Collect non-template part
             */
            final StringBuilder nonTemplateSb = new StringBuilder();
            for (; curMatchSymbolPosition >= 0; curMatchSymbolPosition--) {
                final byte matchSymbol = matchSymbols[curMatchSymbolPosition];
                nonTemplateSb.append(toChar(matchSymbol, alphabet));
            }
            if (nonTemplateSb.length() > 0) {
                // The non-template part was collected backwards, so it is reversed to read 5' to
                // 3'. The template part needs no reversal because all its bases are the same
                // symbol.
                final String nonTemplate = StringUtils.reverse(nonTemplateSb.toString());
                sb.append(SEPARATOR).
                        append(nonTemplate).
                        append(MARK_NOT_TEMPLATE).
                        append(MARK_5P);
            }
            if (templateSb.length() > 0) {
                sb.append(SEPARATOR).
                        append(templateSb.toString()).
                        append(MARK_5P);
            }

        } else {
            /* 5p is gap in main - indicating deletion(s) */
            StringBuilder deletionSb = new StringBuilder();
            // Mature bases before the aligned start, excluding ambiguous padding, are written in
            // lowercase as deleted bases.
            for (int curMainPosition = 0; curMainPosition < mainStartPosition; curMainPosition++) {
                final byte mainSymbol = mainSymbols[curMainPosition];
                if (!isAmbiguousPaddingInMain(mainSymbol, alphabet)) {
                    deletionSb.append(toDeletedChar(mainSymbol, alphabet));
                }
            }
            if (deletionSb.length() > 0) {
                sb.append(SEPARATOR).
                        append(deletionSb.toString()).
                        append(MARK_5P);
            }
        }
    }

    private static void handleSnvs(byte[] mainSymbols, byte[] matchSymbols,
                                   int mainStartPosition, int matchStartPosition, int matchLength,
                                   Alphabet alphabet, StringBuilder sb) {
        // The position is 1-based from the trimmed start. A mismatch is written as main base,
        // position, read base; for example, A at the third aligned base read as G gives ".A3G".
        for (int i = 0; i < matchLength; i++) {
            final byte mainSymbol = mainSymbols[i + mainStartPosition];
            final byte matchSymbol = matchSymbols[i + matchStartPosition];
            if (mainSymbol != matchSymbol) {
                /* Use 1-based position in name */
                final int displayPosition = i + 1;
                sb.append(SEPARATOR).
                        append(toChar(mainSymbol, alphabet)).
                        append(displayPosition).
                        append(toChar(matchSymbol, alphabet));
            }
        }
    }

    /**
     * Handle the gap at 3p (0-based exclusive)
     *
     * @param mainSymbols        main symbols
     * @param matchSymbols       match symbols
     * @param mainStartPosition  0-based main start position
     * @param mainEndPosition    0-based main end position
     * @param matchStartPosition 0-based match start position
     * @param matchEndPosition   0-based match end position
     * @param alphabet           alphabet
     * @param sb                 the built name.
     */
    private static void handle3pIndel(byte[] mainSymbols, byte[] matchSymbols,
                                      int mainStartPosition, int mainEndPosition,
                                      int matchStartPosition, int matchEndPosition,
                                      Alphabet alphabet, StringBuilder sb) {

        // Read bases past the aligned end form a 3p addition. Otherwise the mature's trailing
        // bases are treated as deletions.
        if (matchEndPosition < matchSymbols.length) {
            /*
             * Insertion or no match at 3p
             */

            final byte lastMainSymbol = mainSymbols[mainEndPosition - 1];
            // Scans forward. Bases equal to the last aligned main symbol are template. For
            // example, with main ending in G and read tail GGU, the template part is GG and the
            // non-template part is U.
            int curMatchSymbolPosition = matchEndPosition;
            final StringBuilder templateSb = new StringBuilder();

            /*
             * Collect template part
             */
            for (; curMatchSymbolPosition < matchSymbols.length; curMatchSymbolPosition++) {
                final byte matchSymbol = matchSymbols[curMatchSymbolPosition];
                if (matchSymbol != lastMainSymbol) {
                    break;
                }
                templateSb.append(toChar(matchSymbol, alphabet));
            }

            /*
             * Collect non-template part
             */
            final StringBuilder nonTemplateSb = new StringBuilder();
            for (; curMatchSymbolPosition < matchSymbols.length; curMatchSymbolPosition++) {
                final byte matchSymbol = matchSymbols[curMatchSymbolPosition];
                nonTemplateSb.append(toChar(matchSymbol, alphabet));
            }
            // At 3p the template part comes before the non-template part, the reverse of the 5p
            // order. No 5p mark is added.
            if (templateSb.length() > 0) {
                sb.append(SEPARATOR).
                        append(templateSb.toString());
            }
            if (nonTemplateSb.length() > 0) {
                sb.append(SEPARATOR).
                        append(nonTemplateSb.toString()).
                        append(MARK_NOT_TEMPLATE);
            }

        } else {
            /* 3p is gap in main - indicating deletion(s) */
            StringBuilder deletionSb = new StringBuilder();
            // Mature bases after the aligned end, excluding ambiguous padding, are written in
            // lowercase as deleted bases.
            for (int curMainPosition = mainEndPosition; curMainPosition < mainSymbols.length; curMainPosition++) {
                final byte mainSymbol = mainSymbols[curMainPosition];
                if (!isAmbiguousPaddingInMain(mainSymbol, alphabet)) {
                    deletionSb.append(toDeletedChar(mainSymbol, alphabet));
                }
            }
            if (deletionSb.length() > 0) {
                sb.append(SEPARATOR).
                        append(deletionSb.toString());
            }
        }
    }

    /**
     * @param mainSymbol the main sequence symbol
     * @param alphabet   the alphabet
     * @return true if the specified symbol is ambiguous
     */
    private static boolean isAmbiguousPaddingInMain(byte mainSymbol, Alphabet alphabet) {
        // Any symbol the alphabet classes as ambiguous counts as padding.
        final Symbol s = alphabet.getSymbol(mainSymbol);
        return s instanceof AmbiguousSymbol;
    }

    /**
     * Lowercase marks deleted bases, keeping them apart from added bases in the name.
     */
    private static char toDeletedChar(byte symbol, Alphabet alphabet) {
        return Character.toLowerCase(toChar(symbol, alphabet));
    }

    private static char toChar(byte symbol, Alphabet alphabet) {
        return alphabet.getSymbol(symbol).getCharName();
    }
}
