package com.zalvevio.api.gene.base.algo.primer.thermodynamics;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.util.Iterator;
import java.util.List;

/**
 * This class implements the SantaLucia 98 nearest-neighbor thermodynamic model
 * for melt temperature prediction of oligo-nucleotides.
 *
 * The class also has methods pertaining to the thermodynamics of mismatching
 * between primers and template, and takes dangling ends into account using
 * the Bommarito dangling end parameters.
 *
 * Nucleotides are coded as A = 0, C = 1, G = 2, T = 3 and gap = -1.
 */
public class SantaLucia98ThermoModel extends ThermodynamicModelImpl {

    /**
     * Nearest-neighbour tables indexed [previous code][current code], using codes 0..3 only.
     */
    private final double santaLucia98EntropyScores[][];
    private final double santaLucia98EnthalpyScores[][];

    /**
     * Class constructor. Parameters are sodium and primer concentration.
     *
     * @param sodiumKonc The sodium concentration in Molar.
     * @param primerKonc The primer concentration in Molar.
     */
    public SantaLucia98ThermoModel(double sodiumKonc, double primerKonc) {
        super(sodiumKonc, primerKonc);
        santaLucia98EntropyScores = PrimerTools.getSantaLucia98EntropyScores();
        santaLucia98EnthalpyScores = PrimerTools.getSantaLucia98EnthalpyScores();
    }

    /**
     * Class constructor.
     *
     * @param sodiumKonc The sodium concentration in Molar.
     * @param primerKonc The primer concentration in Molar.
     * @param magnesiumKonc The magnesium concentration in Molar.
     * @param dNTPkonc The concentration of deoxynucloside-triphosphates in Molar.
     * @param dmsoKonc The concentration of dimethyl sulfoxide.
     */
    public SantaLucia98ThermoModel(double sodiumKonc, double primerKonc, double magnesiumKonc, double dNTPkonc, double dmsoKonc) {
        super(sodiumKonc, primerKonc, magnesiumKonc, dNTPkonc, dmsoKonc);
        santaLucia98EntropyScores = PrimerTools.getSantaLucia98EntropyScores();
        santaLucia98EnthalpyScores = PrimerTools.getSantaLucia98EnthalpyScores();
    }

    /**
     * Generates a default instance of the thermo model.
     * SodiumKonc = .1M; PrimerKonc = 2.0 x 10^-7M;
     *
     * @return An instance of the model.
     */
    static public SantaLucia98ThermoModel newDefault() {
        return new SantaLucia98ThermoModel(0.1, 2.0E-7, 0.0, 0.0, 0.0);
    }

    /**
     * Calculates the melting temperature at equilibrium using perfect matching.
     * Ambiguous nucleotides in the primer are replaced by T in place.
     *
     * @param primr The primer as a nucleotide byte array.
     * @param template The template with the sequence to which to anneal the primer.
     * @return The melting temperature at equilibrium in degrees Celcius.
     */
    @Override
    public double getMeltTemp(byte[] primr, NucleotideSequence template) {
        // This is the caller's array, so the ambiguous-code replacement below changes the caller's
        // data.
        byte[] primer = primr;
        int length = primer.length;
        // Must run before the salt correction, which reads primerLength.
        setPrimerLength(primer.length);
        for (int i = 0; i < primer.length; i++) {
            // Any code above 3 becomes T (3). An empty primer fails at primer[0].
            if (primer[i] > 3 && primer[i] != -1) {
                primer[i] = 3;
            }
        }

        double enthalpySum = 0.0;
        double entropySum = 0.0;

        // Terminal initiation for both ends. A one-base primer counts its only base twice.
        enthalpySum += getSantaLucia98InitEndEnthalpyValue(primer[0]) + getSantaLucia98InitEndEnthalpyValue(primer[length - 1]);

        entropySum += getSantaLucia98InitEndEntropyValue(primer[0]) + getSantaLucia98InitEndEntropyValue(primer[length - 1]);

        // One stack term per adjacent pair, so a primer of length N adds N-1 terms.
        for (int i = 1; i < length; i++) {
            enthalpySum += santaLucia98EnthalpyScores[primer[i - 1]][primer[i]];
            entropySum += santaLucia98EntropyScores[primer[i - 1]][primer[i]];
        }

        entropySum = makeSantaLucia98SaltCorrection(entropySum);
        // Tm = 1000 * dH / (dS + R ln(Ct/2)) - 273.15, with R = 1.9872 cal/(K*mol). The factor
        // 1000 puts enthalpy on the cal scale of R.
        return (enthalpySum * 1000.0) / (entropySum + 1.9872 * Math.log(primerKonc / 2.0)) - 273.15;
    }

    /**
     * Calculates the melting temperature of a primer with template taking into account
     * possible mismatches. Dangling ends, if present, will also contribute to the melt
     * temperature of the reaction primer and template.
     *
     * @param primer The primer as a byte array, 5' end to the left.
     * @param template The DNA template of the PCR as a byte array, aligned position by
     * position with the primer.
     * @return The melting temperature in degrees celcius, when the hybridization is at equilibrium.
     */
    public double getMeltTempMismatches(byte[] primer, byte[] template) {
        // The arrays are compared position by position, so unequal lengths cannot be scored.
        if (primer.length != template.length) {
            throw new IllegalArgumentException("The input arrays must have equal length." + " Primer has length: " + primer.length + ". Template has length: " + template.length);
        }

        // Working on copies leaves the caller's arrays untouched.
        byte[] tmpPrimer = new byte[primer.length];
        byte[] tmpTemplate = new byte[template.length];

        Alphabet dnaAlphabet = AlphabetTools.getDnaAlphabet();
        for (int i = 0; i < template.length; i++) {
            byte b = template[i];
            // Negative codes such as the gap -1 are copied as they are; only non-negative codes go
            // through getSynonym.
            if (b < 0) {
                tmpTemplate[i] = b;
            } else {
                tmpTemplate[i] = dnaAlphabet.getSynonym(b);
            }
        }
        for (int i = 0; i < primer.length; i++) {
            byte b = primer[i];
            if (b < 0) {
                tmpPrimer[i] = b;
            } else {
                tmpPrimer[i] = dnaAlphabet.getSynonym(b);
            }
        }

        int length = tmpPrimer.length;
        setPrimerLength(tmpPrimer.length);
        for (int i = 0; i < tmpTemplate.length; i++) {
            // An ambiguous template base becomes A and the primer base opposite becomes T, so the
            // pair counts as a match. A primer gap stays a gap.
            if (tmpTemplate[i] > 3) {
                tmpTemplate[i] = 0;
                if (tmpPrimer[i] != -1) {
                    tmpPrimer[i] = 3;
                }

            }
            // Ambiguous primer nucleotides become the complement of the template
            if (tmpPrimer[i] > 3) {
                switch (tmpTemplate[i]) {
                    case 0:
                        tmpPrimer[i] = 3;
                        break;
                    case 1:
                        tmpPrimer[i] = 2;
                        break;
                    case 2:
                        tmpPrimer[i] = 1;
                        break;
                    case 3:
                        tmpPrimer[i] = 0;
                        break;
                    // A template gap leaves the ambiguous primer code unchanged.
                    default:
                        break;
                }
            }
        }

        double enthalpySum = 0.0;
        double entropySum = 0.0;

        // Unpaired positions at both ends are trimmed, and only the span from the first to the
        // last Watson-Crick pair is scored. Two leading mismatches give firstMatch 2.
        int firstMatch = 0;
        int lastMatch = length - 1;
        for (int i = 0; i < tmpPrimer.length; i++) {
            if (!isMatch(tmpPrimer[i], tmpTemplate[i])) {
                firstMatch++;
            } else {
                break;
            }
        }
        for (int i = length - 1; i > -1; i--) {
            if (!isMatch(tmpPrimer[i], tmpTemplate[i])) {
                lastMatch--;
            } else {
                break;
            }
        }

        // No pair matches at all, so firstMatch reached length and lastMatch reached -1. The
        // result is 0 K.
        if (firstMatch > lastMatch) {
            return -273.15;
        }

        // A dangling end is scored only when exactly one strand has a gap next to the span. Bases
        // on both strands or gaps on both add nothing.
        if (firstMatch > 0) {
            // Template base overhanging the primer before the span: scored as a 3' dangling end on
            // the template strand.
            if (tmpPrimer[firstMatch - 1] == -1 && tmpTemplate[firstMatch - 1] != -1) {
                enthalpySum += PrimerTools.getBommaritoThreePrimeDanglingEnthalpy(tmpTemplate[firstMatch], tmpTemplate[firstMatch - 1]);
                entropySum += PrimerTools.getBommaritoThreePrimeDanglingEntropy(tmpTemplate[firstMatch], tmpTemplate[firstMatch - 1]);
            }

            // Primer base overhanging before the span, which is the primer's 5' side.
            if (tmpPrimer[firstMatch - 1] != -1 && tmpTemplate[firstMatch - 1] == -1) {
                enthalpySum += PrimerTools.getBommaritoFivePrimeDanglingEnthalpy(tmpPrimer[firstMatch], tmpPrimer[firstMatch - 1]);
                entropySum += PrimerTools.getBommaritoFivePrimeDanglingEntropy(tmpPrimer[firstMatch], tmpPrimer[firstMatch - 1]);
            }
        }
        if (lastMatch < length - 1) {
            // Primer base overhanging after the span, which is the primer's 3' side.
            if (tmpPrimer[lastMatch + 1] != -1 && tmpTemplate[lastMatch + 1] == -1) {
                enthalpySum += PrimerTools.getBommaritoThreePrimeDanglingEnthalpy(tmpPrimer[lastMatch], tmpPrimer[lastMatch + 1]);
                entropySum += PrimerTools.getBommaritoThreePrimeDanglingEntropy(tmpPrimer[lastMatch], tmpPrimer[lastMatch + 1]);
            }

            // Template base overhanging after the span: scored as a 5' dangling end on the
            // template strand.
            if (tmpPrimer[lastMatch + 1] == -1 && tmpTemplate[lastMatch + 1] != -1) {
                enthalpySum += PrimerTools.getBommaritoFivePrimeDanglingEnthalpy(tmpTemplate[lastMatch], tmpTemplate[lastMatch + 1]);
                entropySum += PrimerTools.getBommaritoFivePrimeDanglingEntropy(tmpTemplate[lastMatch], tmpTemplate[lastMatch + 1]);
            }
        }

        // Initiation uses the bases at the ends of the matched span, not the ends of the arrays.
        enthalpySum += getSantaLucia98InitEndEnthalpyValue(tmpPrimer[firstMatch]) + getSantaLucia98InitEndEnthalpyValue(tmpPrimer[lastMatch]);

        entropySum += getSantaLucia98InitEndEntropyValue(tmpPrimer[firstMatch]) + getSantaLucia98InitEndEntropyValue(tmpPrimer[lastMatch]);

        // Decimal codes of primer[i-1], primer[i], template[i-1], template[i] joined together. For
        // example, A,C over T,G gives "0132".
        String query;
        // Entering a mismatch scores the match-to-mismatch pair, and leaving it scores the
        // mismatch-to-match pair. Further mismatches inside a run add nothing.
        boolean inMismatchMode = false;
        for (int i = firstMatch + 1; i <= lastMatch; i++) {
            if (inMismatchMode) {
                if (isMatch(tmpPrimer[i], tmpTemplate[i])) {
                    query = "" + tmpPrimer[i - 1] + tmpPrimer[i] + tmpTemplate[i - 1] + tmpTemplate[i];
                    enthalpySum += PrimerTools.getSingleIntMismatchEnthalpyScore(query);
                    entropySum += PrimerTools.getSingleIntMismatchEntropyScore(query);
                    inMismatchMode = false;
                }
            } else {
                if (!isMatch(tmpPrimer[i], tmpTemplate[i])) {
                    query = "" + tmpPrimer[i - 1] + tmpPrimer[i] + tmpTemplate[i - 1] + tmpTemplate[i];
                    enthalpySum += PrimerTools.getSingleIntMismatchEnthalpyScore(query);
                    entropySum += PrimerTools.getSingleIntMismatchEntropyScore(query);
                    inMismatchMode = true;
                } else {
                    // A match after a match uses the plain stack from the primer codes.
                    enthalpySum += santaLucia98EnthalpyScores[tmpPrimer[i - 1]][tmpPrimer[i]];
                    entropySum += santaLucia98EntropyScores[tmpPrimer[i - 1]][tmpPrimer[i]];
                }
            }
        }

        // With no magnesium, dNTP or DMSO only sodium is corrected. Otherwise sodium equivalents
        // are used and Tm drops 0.75 per unit of dmsoKonc, e.g. 5 lowers it by 3.75.
        if (magnesiumKonc == 0 && dNTPkonc == 0 && dmsoKonc == 0) {
            entropySum = makeSantaLucia98SaltCorrection(entropySum);
            return (enthalpySum * 1000.0) / (entropySum + 1.9872 * Math.log(primerKonc / 1.0)) - 273.15;
        }
        entropySum = makeVonAhsenSaltCorrection(entropySum);
        return (enthalpySum * 1000.0) / (entropySum + 1.9872 * Math.log(primerKonc / 1.0)) - 273.15 - 0.75 * dmsoKonc;
    }

    /**
     * The mean enthalpy of the single internal mismatch scores of the given queries.
     * Each query string holds the i-1,i codes of the primer followed by the i-1,i codes
     * of the template, with i being the index.
     *
     * @param queries The mismatch queries encoded as above.
     * @return The mean enthalpy score of the mismatches.
     */
    public double getMismatchRunEnthalpy(List<String> queries) {
        // An empty list gives 0.0 / 0 = NaN.
        double sum = 0.0;
        Iterator<String> iter = queries.iterator();
        while (iter.hasNext()) {
            String query = iter.next();
            sum += PrimerTools.getSingleIntMismatchEnthalpyScore(query);
        }
        return sum / queries.size();
    }

    /**
     * Returns the mean entropy of the single internal mismatch scores of the given queries.
     * See getMismatchRunEnthalpy for details.
     * @param queries The mismatch queries.
     * @return The mean entropy of the mismatch scores scaled to the queries.size.
     */
    public double getMismatchRunEntropy(List<String> queries) {
        // An empty list gives NaN, as in getMismatchRunEnthalpy.
        double sum = 0.0;
        Iterator<String> iter = queries.iterator();
        while (iter.hasNext()) {
            String query = iter.next();
            sum += PrimerTools.getSingleIntMismatchEntropyScore(query);
        }
        return sum / queries.size();
    }

    /**
     * Sets the primer length to the number of nucleotides in the primer array.
     * @param primerLength The number of nucleotides in the primer array.
     */
    @Override
    public void setPrimerLength(int primerLength) {
        if (primerLength != getPrimerLength()) {
            super.setPrimerLength(primerLength);
        }
    }

    /**
     * True only for the pairs A-T, T-A, C-G and G-C. Gaps and ambiguous codes never match.
     */
    public boolean isMatch(byte pos, byte neg) {
        if (pos == 0 && neg == 3) {
            return true;
        }
        if (pos == 3 && neg == 0) {
            return true;
        }
        if (pos == 1 && neg == 2) {
            return true;
        }
        if (pos == 2 && neg == 1) {
            return true;
        }
        return false;
    }

    /**
     * One 0.368 ln[Na+] term per nearest-neighbour pair, so it depends on setPrimerLength having
     * run first.
     */
    private double makeSantaLucia98SaltCorrection(double entropy) {

        return entropy + (0.368 * (primerLength - 1) * Math.log(sodiumKonc));
    }

    /**
     * Sodium equivalents = Na + 120 * sqrt(Mg - dNTP), in mM, converted back to M. For example,
     * 0.05, 0.0015 and 0.0002 M give 50 + 120 * sqrt(1.3) ≈ 186.8 mM, which is 0.1868 M. When dNTP
     * is at least Mg, sodium is used alone.
     */
    private double makeVonAhsenSaltCorrection(double entropy) {
        double sodiumEquivalents = sodiumKonc;
        if (dNTPkonc < magnesiumKonc) {
            sodiumEquivalents = ((sodiumKonc * 1000) + 120.0 * Math.sqrt((magnesiumKonc * 1000) - (dNTPkonc * 1000))) / 1000;
        }
        return entropy + (0.368 * (primerLength - 1) * Math.log(sodiumEquivalents));
    }

    /**
     * A or T ends take the AT initiation value and C or G ends the GC value. Any other code, gap
     * or ambiguous, adds 0.
     */
    private double getSantaLucia98InitEndEntropyValue(byte nucleotide) {

        if (nucleotide == 0
                || nucleotide == 3) {
            return PrimerTools.getSantaLucia98ATinitEndEntropyValue();
        }
        if (nucleotide == 2
                || nucleotide == 1) {
            return PrimerTools.getSantaLucia98GCinitEndEntropyValue();
        }
        return 0.0;
    }

    /**
     * Same code rule as getSantaLucia98InitEndEntropyValue.
     */
    private double getSantaLucia98InitEndEnthalpyValue(byte nucleotide) {

        if (nucleotide == 0
                || nucleotide == 3) {
            return PrimerTools.getSantaLucia98ATinitEndEnthalpyValue();
        }
        if (nucleotide == 2
                || nucleotide == 1) {
            return PrimerTools.getSantaLucia98GCinitEndEnthalpyValue();
        }
        return 0.0;
    }

}
