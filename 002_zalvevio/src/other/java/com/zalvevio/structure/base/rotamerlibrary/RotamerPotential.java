package com.zalvevio.structure.base.rotamerlibrary;

import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;

import java.io.Serializable;

/**
 * Represents a combination of a rotamer and the distribution of the rotamer's backbone dihedral angles (Phi,Psi).
 * 
 */
@ClcObfuscationExclude
final class RotamerPotential implements Serializable{

    /**
     * For de-serialization
     */
    private static final long serialVersionUID = 1L;

    private final Rotamer rotamer;

    /**
     * The probability of the given rotamer, indexed by (phi, psi) bin.
     */
    private final float[][] probabilityRotamerGivenBackbone;

    /**
     * Copy constructor. The rotamer is copied, the backbone potential table is shared.
     * @param rp the object to be copied.
     */
    RotamerPotential(RotamerPotential rp) {
        rotamer = new Rotamer(rp.getRotamer());
        // The table is shared between copies, and nothing in this class writes to it.
        probabilityRotamerGivenBackbone = rp.probabilityRotamerGivenBackbone;
    }


    /**
     * Get a reference to the rotamer represented by this potential. Care must be taken not to alter the contents of this rotamer
     * @return  reference to the rotamer represented by this potential
     */
    Rotamer getRotamer() {
        return this.rotamer;
    }

    /**
     * Get the probability for the backbone angles phi and psi
     *
     * @param phi backbone phi angle in degrees (-180, 180)
     * @param psi backbone psi angle in degrees (-180, 180)
     *
     * @return the interpolated table value of the rotamer at the given (phi,psi) angles
     */
    double getProbability(double phi, double psi) {
        final int phiBin = toBinIndex(phi);
        final int psiBin = toBinIndex(psi);

        // Both axes use the bin count of the first row, so the table is taken as square. With 36
        // bins, d is 10, and phi -175 lands in bin 0 with fraction 0.5.
        final double d = 360.0 / probabilityRotamerGivenBackbone[0].length;
        final double phiFraction = phi / d - (phiBin - (180 / d));
        final double psiFraction = psi / d - (psiBin - (180 / d));

        return interpolate(phiBin, psiBin, phiFraction, psiFraction);
    }

    int toBinIndex(double angle) {
        // The bin width uses integer division. An angle of exactly 180 yields an index equal to
        // the bin count, past the last bin, so inputs must stay below 180.
        return (int) ((angle + 180) / (360 / probabilityRotamerGivenBackbone[0].length));
    }

    /**
     * Bilinear interpolation in the 2 dimensions of the backbone dihedral distribution grid
     * 
     * @param phiBin grid x-coordinate 
     * @param psiBin grid y-coordinate
     * @param xFrac x-axis fraction of way between phiBin and phiBin+1, interpolation increases towards higher indexes.
     * @param yFrac y-axis fraction of way between psiBin and psiBin+1, interpolation increases towards higher indexes.
     * @return interpolated probability
     */
    double interpolate(final int phiBin, final int psiBin, final double xFrac, final double yFrac) {
        assert xFrac < 1.0000000001 && yFrac < 1.0000000001 : "Interpolation of backbone rotamer potential attempted with non-sensical parameters";

        // The last bin wraps to bin 0, so both angles are treated as periodic.
        int phiBinNext = phiBin + 1;
        int psiBinNext = psiBin + 1;
        
        if(phiBinNext >= probabilityRotamerGivenBackbone[0].length) {
            phiBinNext = 0;
        }
        
        if(psiBinNext >= probabilityRotamerGivenBackbone[0].length) {
            psiBinNext = 0;
        }
        
        return  (1-xFrac) * (1-yFrac) * probabilityRotamerGivenBackbone[phiBin][psiBin] + 
                xFrac     * (1-yFrac) * probabilityRotamerGivenBackbone[phiBinNext][psiBin] +
                xFrac     * yFrac *     probabilityRotamerGivenBackbone[phiBinNext][psiBinNext] +
                (1-xFrac) * yFrac *     probabilityRotamerGivenBackbone[phiBin][psiBinNext];
    }
}
