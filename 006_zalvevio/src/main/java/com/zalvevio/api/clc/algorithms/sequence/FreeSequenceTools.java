/*
 * Computes the net electrical charge of a sequence at a given pH from per-residue charge
 * annotations stored on its alphabet. It also finds the isoelectric point as the pH where that
 * charge is zero. getCharge sums three parts: residues with a direct charge entry, remaining
 * residues weighted by expected counts, and the N- and C-terminal contributions. ChargeFunction
 * wraps getCharge so ZeroFinder can treat charge as a function of pH.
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

    ///////////////////////
    // isoelectric point //
    ///////////////////////

    public static class ChargeFunction extends NumericalFunction{
        private Sequence seq;
        /**
         * Names the parameter set used to look up annotations; the two-argument getCharge passes
         * the empty string instead.
         */
        private String type = "standard";
        public ChargeFunction(Sequence seq) {
            super(1);
            this.seq = seq;
        }
        public ChargeFunction(Sequence seq, String type){
            this(seq);
            this.type = type;
        }
        @Override
        public double evaluate(double[] x) {
            // Only x[0], the pH, is read.
            return getCharge(seq, x[0], type);
        }
    }

    public static double getIsoelectric(Sequence seq){
        // Starts the zero search at pH 7.0 and returns the single coordinate of the zero found.
        return ZeroFinder.findZero(new ChargeFunction(seq), new double[]{ 7.0 }, 7.0)[0];
    }

    public static double getIsoelectric(Sequence seq, String type){
        return ZeroFinder.findZero(new ChargeFunction(seq, type), new double[]{ 7.0 }, 7.0)[0];
    }

    public static double getCharge(Sequence seq, double ph) throws PersistenceException {
        return getCharge(seq, ph, "");
    }

    public static double getCharge(Sequence seq, double ph, String type){
        // An empty sequence yields 0.0 before the alphabet is consulted, so it never throws for a
        // missing charge annotation.
        if (seq.getLength() == 0) {
            return 0.0;
        }
        double charge = 0.0;
        ChemicalCharge cc = null;
        Alphabet alpha = seq.getAlphabet();
        ArrayAnnotationData compoundData = (ArrayAnnotationData) alpha.getAnnotation("charge");
        if (compoundData == null) {
            throw new IllegalArgumentException("There is no electrical charge information present in the " + alpha.getType() + " alphabet" );
        }
        DistributionCalculator dc = new DistributionCalculator(alpha);
        dc.addSymbols(seq);
        // internal positions (for ambiguity, use distribution)
        double [] counts = dc.getCounts();
        // First pass: each symbol with a direct charge entry, synonyms followed, adds charge times
        // count, and its count is then cleared so the expected-count pass below does not add it
        // again. For example, a symbol counted 3 times with charge 0.9 at this pH adds 2.7 and
        // leaves no count behind.
        for (byte i = 0; i < counts.length; i++) {
            if (counts[i] != 0.0) {
                // get calculator for residues of this type
                cc = (ChemicalCharge) AlphabetTools.getResidueAnnotationFollowSynonyms(alpha, compoundData, type, i);
                if (cc!=null) {
                    charge += cc.getCharge(ph) * counts[i];
                    dc.clearCounts(i);
                }
            }
        }
        // Second pass: whatever is still counted, meaning symbols without their own charge entry,
        // is turned into expected counts by getExpectedCountsFlatPrior and weighted by each
        // resulting symbol's charge.
        counts = dc.getExpectedCountsFlatPrior();
        for (byte i = 0; i < counts.length; i++) {
            if (counts[i] != 0.0) {
                cc = (ChemicalCharge) AlphabetTools.getResidueAnnotationFollowSynonyms(alpha, compoundData, type, i);
                if (cc != null) {
                    charge += cc.getCharge(ph) * counts[i];
                }
            }
        }
        // N-term
        if (compoundData.isAnnotationPresent(type + "-nterm")) {
            // A type-specific N-terminal table is keyed by the first residue. Without that table,
            // the else branch applies one generic N-terminal charge and throws if none exists.
            byte index = seq.getSymbolIndexAt(0);
            cc = (ChemicalCharge) AlphabetTools.getResidueAnnotationFollowSynonyms(alpha, compoundData, type + "-nterm", index);
            if (cc!=null) {
                charge += cc.getCharge(ph);
            } else {
                // The body counts are already included in charge, so the calculator is reset to
                // hold only the terminal symbol before expected counts are taken.
                dc.clearCounts();
                dc.addCounts(index, 1);
                counts = dc.getExpectedCountsFlatPrior();
                for (byte i = 0; i < counts.length; i++) {
                    if (counts[i] != 0.0) {
                        cc = (ChemicalCharge) compoundData.getAnnotation(type + "-nterm", index );
                        if (cc != null) {
                            charge += cc.getCharge(ph) * counts[i];
                        }
                    }
                }
            }
        } else {
            cc = (ChemicalCharge) compoundData.getAnnotation(type, "nterm");
            if (cc == null) {
                throw new IllegalArgumentException("There is no N-term electrical charge information present in the " + alpha.getType() + " alphabet with " + (type.equals("")?"default ":type)  +  "parameters" );
            }
            charge += cc.getCharge(ph);
        }

        // C-term
        if (compoundData.isAnnotationPresent(type + "-cterm")) {
            // C-terminal handling mirrors the N-terminal block but is keyed by the last residue.
            byte index = seq.getSymbolIndexAt(seq.getLength() - 1);
            cc = (ChemicalCharge) AlphabetTools.getResidueAnnotationFollowSynonyms(alpha, compoundData, type + "-cterm", index);
            if (cc!=null) {
                charge += cc.getCharge(ph);
            } else {
                dc.clearCounts();
                dc.addCounts(index, 1);
                counts = dc.getExpectedCountsFlatPrior();
                for (byte i = 0; i < counts.length; i++) {
                    if (counts[i] != 0.0) {
                        cc = (ChemicalCharge) compoundData.getAnnotation(type + "-cterm", index );
                        if (cc != null) {
                            charge += cc.getCharge(ph) * counts[i];
                        }
                    }
                }
            }
        } else {
            cc = (ChemicalCharge) compoundData.getAnnotation(type, "cterm");
            if (cc == null) {
                throw new IllegalArgumentException("There is no C-term electrical charge information present in the " + alpha.getType() + " alphabet with " + (type.equals("")?"default ":type)  +  "parameters" );
            }
            charge += cc.getCharge(ph);
        }
        return charge;
    }

}
