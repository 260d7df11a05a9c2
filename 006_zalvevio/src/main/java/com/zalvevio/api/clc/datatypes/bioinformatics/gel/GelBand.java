package com.zalvevio.api.clc.datatypes.bioinformatics.gel;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gel.GelBandValue;

import java.io.ObjectStreamException;

public class GelBand implements Replaceable {

    private static final long serialVersionUID = 4644724460257176651L;

    /**
     * The 'migrationDistance' is a number between 0 and 1
     * A short GelBand is close to 1, a long GelBand close to 0
     */
    private  double migrationDistance;
    /**
     * -1 means the fragment length has not been set.
     */
    private  int lengthOfFragment = -1;
    private  String regionOfFragment = "";
    private  String leftCutter = "";
    private  String rightCutter = "";
    /**
     * The mass of the contents of the Gelband
     */
    private  double mass;

    private  String seqName = "";

    /**
     * Number of copies of the double stranded fragment contained in this Gelband.
     */
    private int doubleStranded;
    /**
     * Number of copies of the single stranded fragment contained in this Gelband.
     */
    private int singleStranded;

    public GelBand() {
    }

    public String getRegionOfFragment() {
        return regionOfFragment;
    }

    public void setRegionOfFragment(final String region) {
        regionOfFragment = region;
    }

    public void setLengthOfFragment(final int length) {
        lengthOfFragment = length;
    }

    public int getLengthOfFragment() {
        return lengthOfFragment;
    }

    public String getName() {
        return seqName;
    }

    public void setName(final String name) {
        seqName = name;
    }

    @Override
    public String toString() {
        return "weight  = " + migrationDistance + ", mass = " + mass;
    }

    /**
     * weight is stored as the migration distance, expected between 0 and 1.
     */
    public GelBand(final double weight, final double mass) {
        migrationDistance = weight;
        this.mass = mass;
    }

    /**
     * A multiplier that is zero or negative is ignored. The result is then clamped to [0, 1], so
     * 0.6 times 2 gives 1.0.
     */
    public void adjust(final double mul) {
        if (mul > 0.0) {
            migrationDistance *= mul;
        }

        if (migrationDistance < 0.0) {
            migrationDistance = 0.0;
        }
        if (migrationDistance > 1.0) {
            migrationDistance = 1.0;
        }

    }

    /**
     * Mass is fixed at 1 and seqLength is stored as the double-stranded count. The name is
     * trimmed, so a null name throws NullPointerException.
     */
    public GelBand(final double weight, final int seqLength, final String name) {
        migrationDistance = weight;
        mass = 1;
        seqName = name.trim();
        doubleStranded = seqLength;
        singleStranded = 0;
    }

    /**
     * Mass stays 0 and the name stays empty.
     */
    public GelBand(final double dist, final int doubleStranded, final int singleStranded) {
        migrationDistance = dist;
        this.doubleStranded = doubleStranded;
        this.singleStranded = singleStranded;
    }

    public double getMigrationDistance() {
        return migrationDistance;
    }

    public double getMass() {
        return mass;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        final GelBandValue rv = new GelBandValue();
        rv.mass = mass;
        // molecularWeight carries the migration distance.
        rv.molecularWeight = migrationDistance;
        rv.seqName = seqName;

        return rv;
    }

    @Override
    public void restoreState(final Object value) {
        final GelBandValue rv = (GelBandValue) value;
        migrationDistance = rv.molecularWeight;
        mass = rv.mass;
        seqName = rv.seqName;
    }

    /**
     * Gets the number of copies of the double stranded fragment contained in this Gelband.
     * @return
     */
    public int getDoubleStranded() {
        return doubleStranded;
    }

    /**
     * Sets the number of copies of the double stranded fragment contained in this Gelband.
     * @param doubleStranded
     */
    public void setDoubleStranded(final int doubleStranded) {
        this.doubleStranded = doubleStranded;
    }

    /**
     * Gets the number of copies of the single stranded fragment contained in this Gelband.
     * @return
     */
    public int getSingleStranded() {
        return singleStranded;
    }

    /**
     * Sets the number of copies of the single stranded fragment contained in this Gelband.
     * @param singleStranded
     */
    public void setSingleStranded(final int singleStranded) {
        this.singleStranded = singleStranded;
    }

    public void setRightCutter(final String rightEndEnzyme) {
        rightCutter = rightEndEnzyme;

    }

    public void setLeftCutter(final String leftEndEnzyme) {
        leftCutter = leftEndEnzyme;
    }

    public String getLeftCutter() {
        return leftCutter;
    }

    public String getRightCutter() {
        return rightCutter;
    }
}
