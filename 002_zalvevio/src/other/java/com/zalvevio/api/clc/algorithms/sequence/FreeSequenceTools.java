/*
 * Computes the net electrical charge of a sequence at a given pH from the per-residue charge
 * annotations stored in its alphabet. It also finds the isoelectric point as the pH at which that
 * charge is zero. getCharge first sums side-chain contributions from symbol counts for symbols
 * that have their own charge entry. It then adds the remaining symbols through expected counts,
 * and finally adds the N- and C-terminal charges. ChargeFunction wraps getCharge as a one-variable
 * function so that ZeroFinder can search for its root.
 */
package com.zalvevio.api.clc.algorithms.sequence;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.util.DistributionCalculator;
import com.zalvevio.api.clc.math.functions.NumericalFunction;
import com.zalvevio.api.clc.math.functions.ZeroFinder;
import com.zalvevio.api.free.datatypes.bioinformatics.annotation.ArrayAnnotationData;
import com.zalvevio.api.free.datatypes.bioinformatics.chemistry.ChemicalCharge;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

public class FreeSequenceTools {
  
    /**
     * Builds a ChargeFunction with its default type "standard" and returns the first coordinate of
     * the zero that is found.
     */
    public static double getIsoelectric(final Sequence seq) {
        return ZeroFinder.findZero(new ChargeFunction(seq), new double[]{7}, 7)[0];
    }

    public static double getIsoelectric(final Sequence seq, final String type) {
        return ZeroFinder.findZero(new ChargeFunction(seq, type), new double[]{7}, 7)[0];
    }

    public static class ChargeFunction extends NumericalFunction {
        private Sequence seq;
        /**
         * Defaults to "standard", whereas getCharge(Sequence, double) passes an empty type. The
         * two entry points can therefore read different annotation entries.
         */
        private String type = "standard";

        public ChargeFunction(Sequence seq) {
            super(1);
            this.seq = seq;
        }

        public ChargeFunction(Sequence seq, final String type) {
            this(seq);
            this.type = type;
        }

        /**
         * x[0] is the pH, and the charge at that pH is the value whose zero is sought.
         */
        public double evaluate(double[] x) {
            return FreeSequenceTools.getCharge(seq, x[0], type);
        }
    }

    public static double getCharge(final Sequence seq, double pH) throws
                                                            PersistenceException {
        // An empty type makes the terminal keys below plain "-nterm" and "-cterm".
        return getCharge(seq, pH, "");
    }

    public static double getCharge(final Sequence seq, final double pH, final String type) {
        // An empty sequence returns 0 before the alphabet is checked. This also keeps the
        // getSymbolIndexAt(0) call below in range.
        if (0 == seq.getLength()) return 0;
        double charge = 0;
        ChemicalCharge defaultCharges = null;
        int i = 0;

        final Alphabet alphabet = seq.getAlphabet();

        // All charge tables are read from this single "charge" annotation of the alphabet, so
        // without it nothing can be computed.
        ArrayAnnotationData an = (ArrayAnnotationData) alphabet.getAnnotation(
            "charge");
        if (an == null) {
            throw new IllegalArgumentException(
                "There is no electrical charge information present in the "
                + alphabet.getType() + " alphabet");
        }

        // Counts how often each symbol index occurs in the sequence; entry i of getCounts belongs
        // to symbol i.
        DistributionCalculator dc = new DistributionCalculator(alphabet);
        dc.addSymbols(seq);

        double[] e = dc.getCounts();
        for (i = 0; i < e.length; i++) {
            // Only symbols that occur are looked up. A symbol with its own charge entry adds
            // charge(pH) times its count, so 3 copies at -0.9 add -2.7.
            if (e[i] != 0) {
                if (null != (ChemicalCharge) AlphabetTools.
                             getResidueAnnotationFollowSynonyms(alphabet, an,
                        type, (byte) i)) {
                    charge +=
                          ((ChemicalCharge) AlphabetTools.
                            getResidueAnnotationFollowSynonyms(alphabet, an,
                                type, (byte) i)).getCharge(pH) * e[i];
                    // The count is cleared so that the second pass does not add this symbol again.
                    dc.clearCounts((byte) i);
                }
            }
        }

        // The second pass sees only the counts not cleared above, meaning symbols without a direct
        // entry. Their expected counts under a flat prior are weighted by the charge of each
        // symbol that does have an entry.
        e = dc.getExpectedCountsFlatPrior();
        for (i = 0; i < e.length; i++) {
            if (e[i] != 0) {
                if (null != (ChemicalCharge) AlphabetTools.
                             getResidueAnnotationFollowSynonyms(alphabet, an,
                        type,
                        (byte) i)) {

                    charge +=
                          ((ChemicalCharge) AlphabetTools.
                            getResidueAnnotationFollowSynonyms(alphabet, an,
                                type, (byte) i)).getCharge(pH) * e[i];
                }
            }
        }

        // If type-specific N-term entries exist, the first residue's own N-term charge is used.
        // Otherwise a single generic "nterm" value for the type is required.
        if (an.isAnnotationPresent(type + "-nterm")) {
            byte symbolIndex = seq.getSymbolIndexAt(0);
            ChemicalCharge chemicalCharge = (ChemicalCharge)
                                            AlphabetTools.
                                            getResidueAnnotationFollowSynonyms(alphabet, an,
                    type + "-nterm",
                    symbolIndex);
            if (chemicalCharge == null) {
                // Counts are reset so that only the first residue feeds the expected counts
                // computed below.
                dc.clearCounts();
                dc.addCounts(symbolIndex, 1);
                e = dc.getExpectedCountsFlatPrior();
                for (i = 0; i < e.length; i++) {
                    if (e[i] != 0) {
                        chemicalCharge = (ChemicalCharge) an.
                            getAnnotation(type + "-nterm", (byte) i);
                        // Each expected symbol that has an N-term entry adds its charge multiplied
                        // by its expected count.
                        if (chemicalCharge != null) {
                            charge += chemicalCharge.getCharge(pH) * e[i];
                        }
                    }
                }
            } else {
                charge += chemicalCharge.getCharge(pH);
            }
        } else {
            // Fallback lookup of the "nterm" entry under the type. If it is missing, getCharge
            // throws IllegalArgumentException rather than leaving the terminus uncharged.
            ChemicalCharge nterm = (ChemicalCharge) an.
                                   getAnnotation(type, "nterm");
            if (nterm == null) {
                throw new IllegalArgumentException(
                    "There is no N-term electrical charge information present in the "
                    + alphabet.getType() + " alphabet with "
                    + (type.equals("") ? "default " : type)
                    + "parameters");

            }
            charge += nterm.getCharge(pH);
        }

        // Applies the same scheme as the N-terminus to the last residue, at index length - 1.
        if (an.isAnnotationPresent(type + "-cterm")) {
            byte symbolIndex = seq.getSymbolIndexAt(seq.getLength() - 1);
            ChemicalCharge chemicalCharge = (ChemicalCharge)
                                            AlphabetTools.
                                            getResidueAnnotationFollowSynonyms(alphabet, an,
                    type + "-cterm",
                    symbolIndex);
            if (chemicalCharge == null) {
                dc.clearCounts();
                dc.addCounts(symbolIndex, 1);
                e = dc.getExpectedCountsFlatPrior();
                for (i = 0; i < e.length; i++) {
                    if (e[i] != 0) {
                        chemicalCharge = (ChemicalCharge) an.
                            getAnnotation(type + "-cterm", (byte) i);
                        if (chemicalCharge != null) {
                            charge += chemicalCharge.getCharge(pH) * e[i];
                        }
                    }
                }
            } else {
                charge += chemicalCharge.getCharge(pH);
            }
        } else {
            // Fallback "cterm" entry under the type. If it is missing, getCharge throws, just as
            // in the N-term case.
            ChemicalCharge cterm = (ChemicalCharge) an.
                                   getAnnotation(type, "cterm");
            if (cterm == null) {
                throw new IllegalArgumentException(
                    "There is no C-term electrical charge information present in the "
                    + alphabet.getType() + " alphabet with "
                    + (type.equals("") ? "default " : type)
                    + "parameters");
            }
            charge += cterm.getCharge(pH);
        }

        return charge;
    }
}
