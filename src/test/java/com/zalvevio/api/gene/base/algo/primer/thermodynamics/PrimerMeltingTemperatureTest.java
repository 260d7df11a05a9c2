package com.zalvevio.api.gene.base.algo.primer.thermodynamics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

/**
 * Primer melting temperature by nearest neighbours (SantaLucia 1998) as the primer designer computes it:
 * 0.1 M sodium, 2e-7 M primer, template aligned base by base.
 */
class PrimerMeltingTemperatureTest {

    private static final double R_LN_PRIMER = 1.9872 * Math.log(2.0E-7);

    private static byte[] dna(String s) {
        return AlphabetTools.convertToBytes(s, AlphabetTools.getDnaAlphabet());
    }

    /**
     * GCGCGCGCGC against its complement: 5 GC stacks (-9.8, -24.4), 4 CG stacks (-10.6, -27.2), two G/C ends
     * (0.1, -2.8), and 9 salt terms of 0.368 ln 0.1.
     */
    @Test
    void meltingTemperatureOfAPerfectDuplex() {
        double dH = 5 * -9.8 + 4 * -10.6 + 2 * 0.1;
        double dS = 5 * -24.4 + 4 * -27.2 + 2 * -2.8 + 0.368 * 9 * Math.log(0.1);
        assertEquals(dH * 1000 / (dS + R_LN_PRIMER) - 273.15, PrimerTools.getPrimerTemp(dna("GCGCGCGCGC")), 1e-9);
    }

    /** A mismatched last base is left out of the stacks, but the salt term still counts all 11 positions. */
    @Test
    void unpairedEndIsTrimmed() {
        SantaLucia98ThermoModel model = SantaLucia98ThermoModel.newDefault();
        // primer GCGCGCGCGCA over template CGCGCGCGCGA: the last pair A-A does not pair
        double dH = 5 * -9.8 + 4 * -10.6 + 2 * 0.1;
        double dS = 5 * -24.4 + 4 * -27.2 + 2 * -2.8 + 0.368 * 10 * Math.log(0.1);
        assertEquals(dH * 1000 / (dS + R_LN_PRIMER) - 273.15,
                model.getMeltTempMismatches(dna("GCGCGCGCGCA"), dna("CGCGCGCGCGA")), 1e-9);
    }

    /** With no pair at all the duplex melts at 0 K; a temperature below 0 C reads as 0 for a primer. */
    @Test
    void noPairsAndShortPrimers() {
        SantaLucia98ThermoModel model = SantaLucia98ThermoModel.newDefault();
        assertEquals(-273.15, model.getMeltTempMismatches(dna("AAAA"), dna("AAAA")), 1e-12);
        // ACGT: dH = 2*2.3 - 8.4 - 10.6 - 8.4 = -22.8, dS = 2*4.1 - 22.4 - 27.2 - 22.4 + 3 salt terms: about -38 C
        assertEquals(0.0, PrimerTools.getPrimerTemp(dna("ACGT")), 0.0);
    }

    @Test
    void templateOfOtherLengthIsRefused() {
        SantaLucia98ThermoModel model = SantaLucia98ThermoModel.newDefault();
        assertThrows(IllegalArgumentException.class, () -> model.getMeltTempMismatches(dna("ACGT"), dna("TGC")));
    }
}
