/*
 * Pairs a rotamer with a square grid of probabilities for that rotamer, indexed by phi bin and
 * then psi bin. It turns backbone phi and psi angles in degrees into a probability by bilinear
 * interpolation over the grid. The copy constructor builds a new Rotamer but shares the same grid
 * array.
 */
package com.zalvevio.structure.base.rotamerlibrary;

import java.io.Serializable;

/**
 * Internal class describing the potential of certain rotamer given its backbone position.
 *
 */
final class RotamerPotential implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Rotamer rotamer;
    private final float[][] probabilityRotamerGivenBackbone;

    RotamerPotential(final Rotamer rotamer, final float[][] probabilityRotamerGivenBackbone) {
        this.rotamer = rotamer;
        this.probabilityRotamerGivenBackbone = probabilityRotamerGivenBackbone;
    }

    RotamerPotential(RotamerPotential rp) {
        this.rotamer = new Rotamer(rp.getRotamer());
        this.probabilityRotamerGivenBackbone = rp.probabilityRotamerGivenBackbone;
    }

    Rotamer getRotamer() {
        return rotamer;
    }

    double getProbabilityOfRotamerGivenBackbone(final double phi, final double psi) {
        final int phiIndex = getIndexIntoPotential(phi);
        final int psiIndex = getIndexIntoPotential(psi);

        // Both grid dimensions are assumed to equal the length of row 0. With 36 bins, each bin
        // spans 10 degrees.
        final double degree = (double) 360 / probabilityRotamerGivenBackbone[0].length;
        // Fraction of the way through the bin. Example with 36 bins and phi = -65: index =
        // (int)(115 / 10) = 11, and phiFrac = -6.5 - (11 - 18) = 0.5.
        final double phiFrac = (phi / degree) - (phiIndex - (180 / degree));
        final double psiFrac = (psi / degree) - (psiIndex - (180 / degree));

        return simpleBilinearApproximator(phiIndex, psiIndex, phiFrac, psiFrac);
    }

    int getIndexIntoPotential(final double angle) {
        // Uses integer division here, unlike the double bin width in
        // getProbabilityOfRotamerGivenBackbone. Bin 0 starts at -180 degrees.
        final int degree = 360 / probabilityRotamerGivenBackbone[0].length;
        int index = (int) ((angle + 180.0) / degree);
        return index;
    }

    double simpleBilinearApproximator(int phiIndex, int psiIndex, double t, double u) {
        assert t < 1.0000000001 && u < 1.0000000001 : "Interpolation of backbone rotamer potential attempted with non-sensical parameters";

        // The upper neighbour wraps to bin 0, so with 36 bins an angle in bin 35 (170 to 180)
        // interpolates towards the -180 bin.
        int nextPhi = phiIndex + 1;
        int nextPsi = psiIndex + 1;
        if (nextPhi >= probabilityRotamerGivenBackbone[0].length) {
            nextPhi = 0;
        }
        if (nextPsi >= probabilityRotamerGivenBackbone[0].length) {
            nextPsi = 0;
        }

        final double y0 = probabilityRotamerGivenBackbone[phiIndex][psiIndex];
        final double y1 = probabilityRotamerGivenBackbone[nextPhi][psiIndex];
        final double y2 = probabilityRotamerGivenBackbone[nextPhi][nextPsi];
        final double y3 = probabilityRotamerGivenBackbone[phiIndex][nextPsi];

        // Weights the four corner values by closeness: t = u = 0 returns y0 exactly, and t = u =
        // 0.5 returns their mean.
        return (1 - t) * (1 - u) * y0
                + t * (1 - u) * y1
                + t * u * y2
                + (1 - t) * u * y3;
    }

}
