/*
 * Scores a candidate primer tuple on a scale where 100 is best. Every check adds a penalty,
 * usually a measured value divided by a tolerance, to a running sum and counts itself in
 * numParameters. The rank is 100 minus 100 times the mean penalty. The four static entry points
 * differ in which checks they add: plain pairs with optional degeneracy, pairs with a target
 * melting temperature gap between primer types, and layouts with one or two TaqMan probes that
 * also score amplicon length and the primer to probe distance. Pair end annealing values are
 * computed lazily and written back into the tuple's pair records, so ranking can change the tuple.
 */
package com.zalvevio.api.gene.base.algo.primer;

import com.zalvevio.api.clc.datatypes.bioinformatics.primer.Primer;
import com.zalvevio.api.clc.datatypes.bioinformatics.primer.PrimerPairValue;
import com.zalvevio.api.clc.datatypes.bioinformatics.primer.PrimerTuple;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.util.Iterator;

public class PrimerTupleRanker2 {
    /**
     * Used only by getDegeneracyScore to look up how many residues each symbol byte can stand for.
     */
    private static Alphabet alpha = AlphabetTools.getDnaAlphabet();

    public PrimerTupleRanker2() {
    }

    /**
     * Pairs of different types are scored on how far their melting temperature gap is from
     * maxInOutTmDiff. Pairs of the same type are scored on their melting temperature and GC
     * differences.
     */
    public static double getRankWithTargetDiff(PrimerTuple tuple, int tempTolerance, int gcTolerance, int paTolerance, int peaTolerance, int saTolerance, int seaTolerance, int structTolerance, double maxInOutTmDiff, double tempDiffTolerance) {
        double score = 0.0D;
        int numParameters = 0;
        PrimerPairValue pair;
        Primer primerI;
        Primer primerJ;
        Iterator iter;
        int pea;
        // The loop update adds 2 for the pa and pea terms of each pair; the branches count their
        // own terms on top of that.
        for(iter = tuple.getPrimerPairValueIterator(); iter.hasNext(); numParameters += 2) {
            pair = (PrimerPairValue)iter.next();
            primerI = tuple.get(pair.getI());
            primerJ = tuple.get(pair.getJ());
            if(!primerI.getType().equals(primerJ.getType())) {
                // Example: maxInOutTmDiff 10, melting temperatures 60 and 52, and
                // tempDiffTolerance 2 give |10 - 8| / 2 = 1.0. A gap larger or smaller than the
                // target by the same amount costs the same.
                score += Math.abs((maxInOutTmDiff - Math.abs(primerI.getMeltTemp() - primerJ.getMeltTemp())) / (double)tempDiffTolerance);
                ++numParameters;
            } else {
                // The temperature and GC terms divide directly rather than through
                // specialDivision, so their tolerances need to be positive.
                score += Math.abs((primerI.getMeltTemp() - primerJ.getMeltTemp()) / (double)tempTolerance);
                score += Math.abs(primerI.getGcContent() - primerJ.getGcContent()) / (double)gcTolerance;
                numParameters += 2;
            }

            score += specialDivision((double)pair.getPa(), (double)paTolerance);
            pea = pair.getPea();
            // -1 marks an end annealing value that is not yet computed. It is filled in once and
            // stored on the pair, so later rankings of the same tuple reuse it.
            if(pea == -1) {
                pair.setPea(AnnealingTools.peaSimple(primerI.getSymbols(), primerJ.getSymbols()));
            }

            score += specialDivision((double)pair.getPea(), (double)peaTolerance);
        }

        Primer p;
        // Per-primer terms are self annealing, self end annealing and secondary structure, so each
        // primer counts three.
        for(iter = tuple.getPrimers().iterator(); iter.hasNext(); numParameters += 3) {
            p = (Primer)iter.next();
            score += specialDivision(p.getSelfAnneal(), (double)saTolerance);
            score += specialDivision(p.getSelfEndAnneal(), (double)seaTolerance);
            score += specialDivision(p.getSecondaryStructureScore(), (double)structTolerance);
        }

        // Example: one same-type pair (4 terms) and two primers (6 terms) with penalties summing
        // to 2.5 give 100 - 100 * 2.5 / 10 = 75. A mean penalty above 1 makes the rank negative.
        return 100.0D - 100.0D * (score / (double)numParameters);
    }

    /**
     * Adds an amplicon length term to the scoring of same-type pairs. It also adds one distance
     * term for the largest primer to probe gap, counted once after the loop.
     */
    public static double getRankWithTaqMan(PrimerTuple tuple, int tempTolerance, int gcTolerance, int paTolerance, int peaTolerance, int saTolerance, int seaTolerance, int structTolerance, double maxInOutTmDiff, double tempDiffTolerance, int ampliconLengthTolerance, int maxDistPrimerToProbeTolerance) {
        double score = 0.0D;
        int numParameters = 0;
        int distPrimerToProbe = 0;

        Primer p;
        Iterator iter;
        PrimerPairValue pair;
        for(iter = tuple.getPrimers().iterator(); iter.hasNext(); numParameters += 3) {
            p = (Primer)iter.next();
            score += specialDivision(p.getSelfAnneal(), (double)saTolerance);
            score += specialDivision(p.getSelfEndAnneal(), (double)seaTolerance);
            score += specialDivision(p.getSecondaryStructureScore(), (double)structTolerance);
        }

        Primer primerI;
        Primer primerJ;
        int pea;
        for(iter = tuple.getPrimerPairValueIterator(); iter.hasNext(); numParameters += 2) {
            pair = (PrimerPairValue)iter.next();
            primerI = tuple.get(pair.getI());
            primerJ = tuple.get(pair.getJ());
            if(!primerI.getType().equals(primerJ.getType())) {
                score += Math.abs((maxInOutTmDiff - Math.abs(primerI.getMeltTemp() - primerJ.getMeltTemp())) / (double)tempDiffTolerance);
                ++numParameters;
                // The gap is measured only when both members run in the same direction. Which end
                // is subtracted from which depends on the direction and on which member is the
                // TaqMan probe.
                if(primerI.isForward() && primerJ.isForward()) {
                    if(primerI.getType().equals(Primer.TYPE_TAQMAN)) {
                        // Example: a forward probe starting at 135 and a forward primer ending at
                        // 120 give 135 - 120 = 15. Since distPrimerToProbe starts at 0 and keeps
                        // the maximum, overlaps never push it below 0.
                        distPrimerToProbe = Math.max(distPrimerToProbe, primerI.getStartPosition() - primerJ.getEndPostition());
                    } else {
                        distPrimerToProbe = Math.max(distPrimerToProbe, primerJ.getStartPosition() - primerI.getEndPostition());
                    }
                }

                if(!primerI.isForward() && !primerJ.isForward()) {
                    if(primerI.getType().equals(Primer.TYPE_TAQMAN)) {
                        distPrimerToProbe = Math.max(distPrimerToProbe, primerJ.getStartPosition() - primerI.getEndPostition());
                    } else {
                        distPrimerToProbe = Math.max(distPrimerToProbe, primerI.getStartPosition() - primerJ.getEndPostition());
                    }
                }
            } else {
                score += Math.abs((primerI.getMeltTemp() - primerJ.getMeltTemp()) / (double)tempTolerance);
                score += Math.abs(primerI.getGcContent() - primerJ.getGcContent()) / (double)gcTolerance;
                // Amplicon length runs from the forward member's start to the other member's end.
                // For example, a forward primer starting at 100 and a reverse primer ending at 350
                // add 250 / ampliconLengthTolerance.
                if(primerI.isForward()) {
                    score += (double)(primerJ.getEndPostition() - primerI.getStartPosition()) / (double)ampliconLengthTolerance;
                } else {
                    score += (double)(primerI.getEndPostition() - primerJ.getStartPosition()) / (double)ampliconLengthTolerance;
                }

                numParameters += 3;
            }

            score += specialDivision((double)pair.getPa(), (double)paTolerance);
            pea = pair.getPea();
            if(pea == -1) {
                pair.setPea(AnnealingTools.peaSimple(primerI.getSymbols(), primerJ.getSymbols()));
            }

            score += specialDivision((double)pair.getPea(), (double)peaTolerance);
        }

        // The distance term is added once per tuple. When no same-direction primer and probe pair
        // exists it is 0, and it is still counted.
        score += specialDivision((double)distPrimerToProbe, (double)maxDistPrimerToProbeTolerance);
        ++numParameters;
        return 100.0D - 100.0D * (score / (double)numParameters);
    }

    /**
     * Works like getRankWithTaqMan, except that a pair of two TaqMan probes is scored on how far
     * their melting temperature gap is from probeTempTolerance.
     */
    public static double getRankWithTwoTaqMan(PrimerTuple tuple, int tempTolerance, int gcTolerance, int paTolerance, int peaTolerance, int saTolerance, int seaTolerance, int structTolerance, double maxInOutTmDiff, double tempDiffTolerance, int ampliconLengthTolerance, int maxDistPrimerToProbeTolerance, double probeTempTolerance) {
        double score = 0.0D;
        int numParameters = 0;
        int distPrimerToProbe = 0;

        Primer p;
        Iterator iter;
        PrimerPairValue pair;
        for(iter = tuple.getPrimers().iterator(); iter.hasNext(); numParameters += 3) {
            p = (Primer)iter.next();
            score += specialDivision(p.getSelfAnneal(), (double)saTolerance);
            score += specialDivision(p.getSelfEndAnneal(), (double)seaTolerance);
            score += specialDivision(p.getSecondaryStructureScore(), (double)structTolerance);
        }

        Primer primerI;
        Primer primerJ;
        int pea;
        for(iter = tuple.getPrimerPairValueIterator(); iter.hasNext(); numParameters += 2) {
            pair = (PrimerPairValue)iter.next();
            primerI = tuple.get(pair.getI());
            primerJ = tuple.get(pair.getJ());
            if(!primerI.getType().equals(primerJ.getType())) {
                score += Math.abs((maxInOutTmDiff - Math.abs(primerI.getMeltTemp() - primerJ.getMeltTemp())) / (double)tempDiffTolerance);
                ++numParameters;
                if(primerI.isForward() && primerJ.isForward()) {
                    if(primerI.getType().equals(Primer.TYPE_TAQMAN)) {
                        distPrimerToProbe = Math.max(distPrimerToProbe, primerI.getStartPosition() - primerJ.getEndPostition());
                    } else {
                        distPrimerToProbe = Math.max(distPrimerToProbe, primerJ.getStartPosition() - primerI.getEndPostition());
                    }
                }

                if(!primerI.isForward() && !primerJ.isForward()) {
                    if(primerI.getType().equals(Primer.TYPE_TAQMAN)) {
                        distPrimerToProbe = Math.max(distPrimerToProbe, primerJ.getStartPosition() - primerI.getEndPostition());
                    } else {
                        distPrimerToProbe = Math.max(distPrimerToProbe, primerI.getStartPosition() - primerJ.getEndPostition());
                    }
                }
            } else if(primerI.getType().equals(Primer.TYPE_TAQMAN)) {
                // Example: probeTempTolerance 5 and probe melting temperatures 64 and 61 give |5 -
                // 3| / 5 = 0.4. This divides directly, so probeTempTolerance must not be 0.
                score += Math.abs((probeTempTolerance - Math.abs(primerI.getMeltTemp() - primerJ.getMeltTemp())) / probeTempTolerance);
                ++numParameters;
            } else {
                score += Math.abs((primerI.getMeltTemp() - primerJ.getMeltTemp()) / (double)tempTolerance);
                score += Math.abs(primerI.getGcContent() - primerJ.getGcContent()) / (double)gcTolerance;
                if(primerI.isForward()) {
                    score += (double)(primerJ.getEndPostition() - primerI.getStartPosition()) / (double)ampliconLengthTolerance;
                } else {
                    score += (double)(primerI.getEndPostition() - primerJ.getStartPosition()) / (double)ampliconLengthTolerance;
                }

                numParameters += 3;
            }

            score += specialDivision((double)pair.getPa(), (double)paTolerance);
            pea = pair.getPea();
            if(pea == -1) {
                pair.setPea(AnnealingTools.peaSimple(primerI.getSymbols(), primerJ.getSymbols()));
            }

            score += specialDivision((double)pair.getPea(), (double)peaTolerance);
        }

        score += specialDivision((double)distPrimerToProbe, (double)maxDistPrimerToProbeTolerance);
        ++numParameters;
        return 100.0D - 100.0D * (score / (double)numParameters);
    }

    /**
     * Plain ranking: each pair contributes melting temperature, GC, pa and pea terms. Each primer
     * contributes its three structure terms, plus a degeneracy term when isDegenerate is set.
     */
    public static double getRank(PrimerTuple tuple, int tempTolerance, int gcTolerance, int paTolerance, int peaTolerance, int saTolerance, int seaTolerance, int structTolerance, int degenTolerance, boolean isDegenerate) {
        double score = 0.0D;
        int numParameters = 0;
        PrimerPairValue pair;
        Primer primerI;
        Primer primerJ;
        Iterator iter;
        int pea;
        Primer primer;
        // A tuple without a pair iterator is ranked on its per-primer terms alone.
        if(tuple.getPrimerPairValueIterator() != null) {
            for(iter = tuple.getPrimerPairValueIterator(); iter.hasNext(); numParameters += 4) {
                pair = (PrimerPairValue)iter.next();
                primerI = tuple.get(pair.getI());
                primerJ = tuple.get(pair.getJ());
                score += Math.abs(primerI.getMeltTemp() - primerJ.getMeltTemp()) / (double)tempTolerance;
                score += Math.abs(primerI.getGcContent() - primerJ.getGcContent()) / (double)gcTolerance;
                score += specialDivision((double)pair.getPa(), (double)paTolerance);
                pea = pair.getPea();
                if(pea == -1) {
                    pair.setPea(AnnealingTools.peaSimple(primerI.getSymbols(), primerJ.getSymbols()));
                }

                score += specialDivision((double)pair.getPea(), (double)peaTolerance);
            }
        }

        for(iter = tuple.getPrimers().iterator(); iter.hasNext(); numParameters += 3) {
            primer = (Primer)iter.next();
            score += specialDivision(primer.getSelfAnneal(), (double)saTolerance);
            score += specialDivision(primer.getSelfEndAnneal(), (double)seaTolerance);
            score += specialDivision(primer.getSecondaryStructureScore(), (double)structTolerance);
            if(isDegenerate) {
                score += getDegeneracyScore(primer, degenTolerance);
                ++numParameters;
            }
        }

        return 100.0D - 100.0D * (score / (double)numParameters);
    }

    /**
     * Degeneracy is the product, over all symbols, of how many residues each symbol can stand for.
     * An unambiguous primer has degeneracy 1 and scores 0.
     */
    private static double getDegeneracyScore(Primer p, int degenTolerance) {
        byte[] bytes = p.getSymbols();
        int degeneracy = 1;

        for(int i = 0; i < bytes.length; ++i) {
            degeneracy *= alpha.getResidues(bytes[i]).size();
        }

        // The score is a log ratio: two positions that each stand for 2 residues give degeneracy
        // 4, and with degenTolerance 16 the score is log 4 / log 16 = 0.5.
        return degeneracy > 1?Math.log((double)degeneracy) / Math.log((double)degenTolerance):0.0D;
    }

    /**
     * A non-positive tolerance turns the term into 0, while the caller still counts it in
     * numParameters, so it lowers the mean penalty.
     */
    private static double specialDivision(double enumerator, double divisor) {
        return divisor <= 0.0D?0.0D:enumerator / divisor;
    }
}
