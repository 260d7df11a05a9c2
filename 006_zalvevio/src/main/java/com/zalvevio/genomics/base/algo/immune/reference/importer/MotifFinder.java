/*
 * Locates the V motif (a conserved residue near IMGT position 104) in gapped nucleotide reference
 * sequences and the J motif (F or W, then G, any residue, G) in ungapped ones, returning
 * nucleotide offsets. For V, the gapped sequence is translated in frame 0. An exact 'C' is sought
 * first, then a set of substitute residues at the expected codon or one codon either side, and the
 * gapped offset is converted to an ungapped one by subtracting the gaps before it. For J, the
 * sequence is translated in all three frames. The full pattern is tried before the partial ones,
 * and frames without a stop codon are preferred.
 */
package com.zalvevio.genomics.base.algo.immune.reference.importer;

import com.zalvevio.api.base.translation.Translator;
import com.zalvevio.api.base.translation.TranslatorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.OptionalInt;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import org.eclipse.collections.api.set.primitive.CharSet;
import org.eclipse.collections.impl.factory.primitive.CharSets;

/**
 * Finds V and J motif locations.
 * <p>
 * A V motif is a cystine (C) present at the 104:th (IMGT numbering) position
 * <p>
 * A J motif is (Phenylanine/Tryptophan)(Glycine)-(X)(Glycine)-, where X can be anything
 */

class MotifFinder {



    private static final Translator DNA_TO_PROTEIN = TranslatorTools.getStandardDnaToProteinTranslator();
    private static final Alphabet PROTEIN_ALPHABET = AlphabetTools.getProteinAlphabet();
    private static final Alphabet DNA_ALPHABET = AlphabetTools.getDnaAlphabet();

    /**
     * Nucleotides per codon. It also serves as the number of reading frames the J search tries.
     */
    private static final int NUM_SYM = 3;

    /**
     * Matches '.' and '-', the gap characters in IMGT-style sequences.
     */
    private static final Pattern GAP = Pattern.compile("(\\.|-)");



    /////////////////////////////////////////////////////////////////
    // -------------------------- V MOTIF ---------------------------
    /////////////////////////////////////////////////////////////////

    private static final int V_MOTIF_LOCATION_WITH_GAPS_AA = 103; // V motif is at position 104 in IMGT numbering
    /**
     * 103 * 3 = 309, the gapped nucleotide offset of the first base of the V motif codon.
     */
    private static final int V_MOTIF_LOCATION_WITH_GAPS_NT = translateAaToFirstNtPos(V_MOTIF_LOCATION_WITH_GAPS_AA); // V motif is at position 104 in IMGT numbering

    // C is most common, but allow a bit of imprecision
    private static final CharSet V_MOTIF = CharSets.immutable.of('C');
    /**
     * Accepted only at the expected codon or its immediate neighbours, never by a downstream
     * search.
     */
    private static final CharSet V_MOTIF_PARTIAL = CharSets.immutable.of('R', 'S', 'C', 'F', 'G', 'W', 'Y');


    /////////////////////////////////////////////////////////////////
    // -------------------------- J MOTIF ---------------------------
    /////////////////////////////////////////////////////////////////
    private static final Pattern J_MOTIF = Pattern.compile("(F|W)G.G");
    /**
     * Alternatives allowed in place of a G by the partial J patterns.
     */
    private static final String ONE_MUTATION_AAWAY_FROM_G = "(A|R|S|C|D|E|V|W)";
    /**
     * The first pattern loosens the first G of the J motif and the second loosens the last G. Only
     * one position is relaxed per pattern.
     */
    private static final List<Pattern> J_MOTIF_PARTIAL = List.of(Pattern.compile("(F|W)" + ONE_MUTATION_AAWAY_FROM_G + ".G"), // "(F|W)ANG"
            Pattern.compile("(F|W)G.(A|R|S|C|D|E|V|W)"));


    /**
     * Used on translated strings to tell frames containing a stop codon from open frames.
     */
    private static final String STOP_CODON = "*";


    /**
     * Strips every '.' and '-', so the result is aligned with the offsets that
     * translateToUngappedPos returns.
     */
    static String removeGaps(String s) {
        Matcher matcher = GAP.matcher(s);
        return matcher.replaceAll("");
    }



    static OptionalInt getVMotifPosition(String gappedNt) {

        // Requires at least 309 + 3 = 312 bases, so the frame-0 translation has at least 104
        // residues and index 103 can be read without a bounds check.
        if (gappedNt.length() >= V_MOTIF_LOCATION_WITH_GAPS_NT + NUM_SYM) {
            String gappedAa = translateToAminoAcid(gappedNt);

            // try exact match first
            OptionalInt motifPos = getMotifPos(gappedNt, gappedAa, V_MOTIF, false);
            // Only when no 'C' is found at or after the expected codon is the looser residue set
            // tried.
            if (motifPos.isPresent()) {
                return motifPos;
            }

            // look for any of the partial motifs at the expected position or its immediate neighbours
            return getMotifPos(gappedNt, gappedAa, V_MOTIF_PARTIAL, true);
        }

        return OptionalInt.empty();
    }

    /**
     * With a single allowed residue and no neighbour mode, the last occurrence at or downstream of
     * codon 103 is taken. In neighbour mode, codons 103, 104 and 102 are checked in that order.
     * Both return an ungapped nucleotide offset.
     */
    private static OptionalInt getMotifPos(String gappedNt, String gappedAa, CharSet allowedMotifs, boolean requireAtMostNeighborMatch) {
        if (allowedMotifs.contains(gappedAa.charAt(V_MOTIF_LOCATION_WITH_GAPS_AA))) {
            int motifPos = translateToUngappedPos(V_MOTIF_LOCATION_WITH_GAPS_NT, gappedNt, allowedMotifs);
            return OptionalInt.of(motifPos);
        }

        if (requireAtMostNeighborMatch) {
            // The length check is needed because the caller only guarantees 104 residues, so index
            // 104 may not exist.
            if (gappedAa.length() > V_MOTIF_LOCATION_WITH_GAPS_AA + 1 && allowedMotifs.contains(gappedAa.charAt(V_MOTIF_LOCATION_WITH_GAPS_AA + 1))) {
                int motifPos = translateToUngappedPos(V_MOTIF_LOCATION_WITH_GAPS_NT + NUM_SYM, gappedNt, allowedMotifs);
                return OptionalInt.of(motifPos);
            }

            // Index 102 always exists once index 103 does, so no length check is needed here.
            if (allowedMotifs.contains(gappedAa.charAt(V_MOTIF_LOCATION_WITH_GAPS_AA - 1))) {
                int motifPos = translateToUngappedPos(V_MOTIF_LOCATION_WITH_GAPS_NT - NUM_SYM, gappedNt, allowedMotifs);
                return OptionalInt.of(motifPos);
            }

        }
        else {
            // The downstream search below handles exactly one residue, so a larger set is
            // rejected.
            if (allowedMotifs.size() > 1) throw new IllegalArgumentException("More than one possible motif requires only looking at the immediate neighbors");

            char motif = allowedMotifs.charIterator().next();

            // Takes the last occurrence. A 'C' at residue 120 wins over one at 103, and for
            // example residue 105 becomes nucleotide 315 before gap removal.
            int posAa = gappedAa.lastIndexOf(motif);
            if (posAa >= 0 && posAa >= V_MOTIF_LOCATION_WITH_GAPS_AA) {
                int posNt = translateAaToFirstNtPos(posAa);
                int motifPos = translateToUngappedPos(posNt, gappedNt, allowedMotifs);
                return OptionalInt.of(motifPos);
            }
        }

        return OptionalInt.empty();
    }


    /**
     * Offset of a codon's first base in frame 0. For example, residue 103 maps to base 309.
     */
    private static int translateAaToFirstNtPos(int pos) {
        return pos * NUM_SYM;
    }



    /**
     * Counts gaps in the prefix up to and including the motif codon, then subtracts them. With
     * gappedPos 309 and 6 gap characters among the first 312, the result is 303.
     */
    private static int translateToUngappedPos(int gappedPos, String gappedSeq, final CharSet allowedMotifs) {
        final String gappedPrefix = gappedSeq.substring(0, gappedPos + NUM_SYM);

        Matcher matcher = GAP.matcher(gappedPrefix);
        int gapCount = (int) matcher.results().count();

        int ungappedPos = gappedPos - gapCount;

        return ungappedPos;
    }


    /////////////////////////////////////////////////////////////////
    // -------------------------- J MOTIF ---------------------------
    /////////////////////////////////////////////////////////////////


    static OptionalInt getJMotifPosition(String nt) {

        // Index i holds the translation starting at base i, for frames 0, 1 and 2.
        final String[] aa = translateToAllAminoAcids(nt);


        OptionalInt startOfFullMotif = findStartOfLastMatchInAa(aa, J_MOTIF);
        // A full-motif hit, in any frame, always wins over the partial patterns.
        if (startOfFullMotif.isPresent()) {
            return startOfFullMotif;
        }

        // Among the partial motifs, prefer the match that lies furthest downstream
        var startOfPartialMotif = J_MOTIF_PARTIAL.stream()
                .map(pattern -> findStartOfLastMatchInAa(aa, pattern))
                .filter(OptionalInt::isPresent)
                .sorted(new Comparator<OptionalInt>() {
                    @Override
                    public int compare(OptionalInt o1, OptionalInt o2) {
                        // Reversed arguments sort descending, so element 0 is the most downstream
                        // start. For example, 90 is chosen over 42.
                        return Integer.compare(o2.getAsInt(), o1.getAsInt());
                    }
                })
                .toList();

        if (startOfPartialMotif.isEmpty()) {
            return OptionalInt.empty();
        }
        else {
            return startOfPartialMotif.get(0);
        }

    }

    /**
     * Frames are scanned in order 0 to 2. The first frame with a match and no stop codon is
     * returned at once. Otherwise a match is kept only if exactly one stop-containing frame
     * matched. The nucleotide offset is frame + 3 * residue index, so residue 10 in frame 2 gives
     * 32.
     */
    private static OptionalInt findStartOfLastMatchInAa(String[] allAa, Pattern pattern) {

        List<String> aaWithStopCodons = new ArrayList<>();
        List<OptionalInt> matches = new ArrayList<>();

        for (int i=0; i<NUM_SYM; i++) {
            final String aa = allAa[i];

            final OptionalInt startOfMatch = findStartOfLastMatch(aa, pattern);
            if (!startOfMatch.isEmpty()) {
                final OptionalInt ntMatch = OptionalInt.of(i + translateAaToFirstNtPos(startOfMatch.getAsInt()));
                // The stop-codon check covers the whole frame translation, not just the region
                // around the match.
                if (aa.indexOf(STOP_CODON) < 0) {
                    // prefer matches without in-frame stop codons
                    return ntMatch;
                }

                aaWithStopCodons.add(aa);
                matches.add(ntMatch);
            }
        }

        if (aaWithStopCodons.isEmpty()) {
            return OptionalInt.empty();
        }
        else {
            // Both lists grow together, so a size of 1 means a single candidate match.
            if (aaWithStopCodons.size() == 1) {
                return matches.get(0);
            }
            else {
                // there's no clear winner so there's no clear motif either
                return OptionalInt.empty();
            }
        }
    }


    private static String translateToAminoAcid(String nt) {
        byte[] ntSymbols = AlphabetTools.convertToBytes(nt, DNA_ALPHABET);
        return translateToAminoAcid(0, ntSymbols);
    }

    private static String[] translateToAllAminoAcids(String nt) {
        byte[] ntSymbols = AlphabetTools.convertToBytes(nt, DNA_ALPHABET);

        return IntStream.range(0, NUM_SYM)
                .mapToObj(i -> translateToAminoAcid(i, ntSymbols))
                .toArray(String[]::new);
    }

    private static String translateToAminoAcid(int start, byte[] ntSymbols) {

        // Integer division drops any trailing partial codon. For example, 10 bases from start 2
        // give 2 codons.
        final byte[] translated = new byte[(ntSymbols.length - start) / NUM_SYM];
        final byte[] intermediate = new byte[NUM_SYM];


        for (int i=0; i<translated.length; i++) {
            // process each codon

            boolean foundGap = false;
            for (int j=0; j<NUM_SYM; j++) {
                intermediate[j] = ntSymbols[NUM_SYM * i + j + start];
                // A negative symbol code marks a non-nucleotide position. The rest of the codon is
                // skipped, and -1 is written for the residue.
                if (intermediate[j] < 0) {
                    // handle these separately
                    foundGap = true;
                    break;
                }
            }


            if (foundGap) {
                // if there is any gap use the gap as placeholder. This will create a mismatch but still allow us to identify the motif as
                // having a match this far into the sequence.
                translated[i] = (byte)-1;
            }
            else {
                byte[] symbol = DNA_TO_PROTEIN.translate(intermediate);
                translated[i] = symbol[0];
            }
        }


        String aa = AlphabetTools.convertToString(translated, PROTEIN_ALPHABET);
        return aa;
    }

    /**
     * Iterates every non-overlapping match, keeping only the last start, or empty if there is
     * none.
     */
    private static OptionalInt findStartOfLastMatch(final String aa, final Pattern pattern) {
        final Matcher matcher = pattern.matcher(aa);

        OptionalInt lastMatchStart = OptionalInt.empty();
        while (matcher.find()) {
            lastMatchStart = OptionalInt.of(matcher.start());
        }

        return lastMatchStart;
    }
}
