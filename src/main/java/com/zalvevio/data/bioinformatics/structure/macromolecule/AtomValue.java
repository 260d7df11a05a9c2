/*
 * Records one atom's x, y and z coordinates, occupancy and temperature factor, each with a
 * standard deviation, plus six U and six devU integers that pair up by their index suffix.
 */
package com.zalvevio.data.bioinformatics.structure.macromolecule;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of Atom: its writeReplace fills these fields and its restoreState reads them back.
 */
public class AtomValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    /**
     * The six suffixes are exactly the index pairs of a 3 by 3 grid whose first index is not above
     * the second, so no field exists for a pair such as 2_1.
     */
    public int U1_1;
    public int U1_2;
    public int U1_3;
    public int U2_2;
    public int U2_3;
    public int U3_3;
    public String altIdentifier;
    public Object app;
    public String charge;
    public Object children;
    public Object description;
    public int devU1_1;
    public int devU1_2;
    public int devU1_3;
    public int devU2_2;
    public int devU2_3;
    public int devU3_3;
    public Object id;
    public double occupancy;
    public String position;
    public int seqNum;
    public double stdDeviationOcc;
    public double stdDeviationTempFactor;
    public double stdDeviationX;
    public double stdDeviationY;
    public double stdDeviationZ;
    public String symbol;
    public double tempFactor;
    public Object type;
    public double x;
    public double y;
    public double z;
}
