package com.zalvevio.api.free.datatypes.bioinformatics.chemistry;

/**
 * A representation of an ionizable chemical charge of an atom or molecule,
 * e.g. the H atom of an OH group in a carboxy acid.
 * <p>
 * The charge has a base charge value, typically an integer, and a pKa value.
 * <p>
 * The charge value can be calculated for a specific pH using the relationship,
 * <pre>
 * pH = pKa + log10([B]/[BH])
 * </pre>
 * The base charge value is the charge of the fully-deprotonated (fully-charged) state.
 */
public final class ChemicalCharge {
    
    private final int charge;
    private final double pka;
    
    /**
     * No range check is made on either value.
     */
    public ChemicalCharge(final int charge, final double pka) {
        this.charge = charge;
        this.pka = pka;
    }

    /**
     * Gets the base charge value.
     * @return the base charge value
     */
    public int getCharge() {
        return charge;
    }
    
    /**
     * Gets the pKa of the ionizable group.
     * @return the pKa of the ionizable group
     */
    public double getPka() {
        return pka;
    }
    
    /**
     * Gets the charge at a specific pH.
     * <p>
     * The charge value is calculated according to,
     * <pre>
     * C = c + 10^(pKa-pH)/(1+10^(pKa-pH))
     * </pre>
     * @param ph the pH
     * @return the charge at pH
     */
    public double getCharge(final double ph) {
        // Math.exp of (pKa-pH)*ln(10) is 10^(pKa-pH), the ratio of protonated to deprotonated
        // form. At pH equal to pKa the factor is 1, so 0.5 is added to the base charge.
        final double factor = Math.exp( (pka-ph) * Math.log(10) );
        // The added term is the protonated fraction, always between 0 and 1. At pH two units above
        // pKa, 0.01/1.01 is about 0.0099, so the result is close to getCharge().
        return factor/( 1+factor )+getCharge();
    }
    
}
// end class ChemicalCharge
