/*
 * Abstract base that holds reaction concentrations and a per-instance primer length that
 * subclasses read when they compute a melt temperature in getMeltTemp.
 */
package com.zalvevio.api.gene.base.algo.primer.thermodynamics;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;

public abstract class ThermodynamicModelImpl {

    protected double primerKonc;
    protected double sodiumKonc;
    protected double magnesiumKonc;
    protected double dNTPkonc;
    protected double dmsoKonc;
    /**
     * Stays 0 until setPrimerLength is called, because neither constructor sets it.
     */
    protected int primerLength;

    public ThermodynamicModelImpl(double sodiumKonc, double primerKonc) {

        this.sodiumKonc = sodiumKonc;
        this.primerKonc = primerKonc;
        // With magnesium, dNTP and DMSO all 0, SantaLucia98ThermoModel applies its plain sodium
        // salt correction.
        dNTPkonc = 0;
        magnesiumKonc = 0;
        dmsoKonc = 0;
    }

    public ThermodynamicModelImpl(double sodiumKonc, double primerKonc, double magnesiumKonc, double dNTPkonc, double dmsoKonc) {
        this.sodiumKonc = sodiumKonc;
        this.primerKonc = primerKonc;
        this.dNTPkonc = dNTPkonc;
        this.magnesiumKonc = magnesiumKonc;
        this.dmsoKonc = dmsoKonc;

    }

    public abstract double getMeltTemp(byte[] primer, NucleotideSequence template);

    public double getPrimerKonc() {
        return primerKonc;
    }

    public double getSodiumKonc() {
        return sodiumKonc;
    }

    public int getPrimerLength() {
        return primerLength;
    }

    /**
     * Changes state held by the instance, so a later melt-temperature computation uses whatever
     * length was set last.
     */
    public void setPrimerLength(int primerLength) {
        this.primerLength = primerLength;
    }
}
