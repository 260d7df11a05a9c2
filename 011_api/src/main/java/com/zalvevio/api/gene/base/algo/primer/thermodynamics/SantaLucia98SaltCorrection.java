/*
 * Shifts every entry of an entropy matrix by a sodium term scaled by primer length, writing into a
 * new matrix so the input stays unchanged, and treats two models as equal when their sodium
 * concentrations match.
 */
package com.zalvevio.api.gene.base.algo.primer.thermodynamics;

public class SantaLucia98SaltCorrection implements SaltCorrectionModelIF {

    private double sodiumKonc;
    private int primerLength;

    public SantaLucia98SaltCorrection(double sodiumKonc, int primerLength) {
        this.sodiumKonc = sodiumKonc;
        this.primerLength = primerLength;
    }

    @Override
    public double[][] makeSaltCorrection(double[][] entropies) {
        // The column count comes from the first row, so the input must be rectangular, and an
        // empty outer array throws.
        double[][] corrected = new double[entropies.length][entropies[0].length];
        for (int i = 0; i < corrected.length; i++) {
            for (int j = 0; j < corrected[0].length; j++) {
                // For example, with primerLength 20 and sodium 0.1 M the term is 0.368 * 19 *
                // ln(0.1), about -16.10, added to each entry.
                corrected[i][j] = entropies[i][j] + (0.368 * (primerLength - 1) * Math.log(sodiumKonc));
            }
        }
        return corrected;
    }

    @Override
    public boolean equals(SaltCorrectionModelIF saltModel) {
        if (!(saltModel instanceof SantaLucia98SaltCorrection)) {
            return false;
        }

        // Only sodiumKonc is compared, so primerLength does not affect equality.
        if (sodiumKonc == ((SantaLucia98SaltCorrection) saltModel).sodiumKonc) {
            return true;
        } else {
            return false;
        }
    }

}
