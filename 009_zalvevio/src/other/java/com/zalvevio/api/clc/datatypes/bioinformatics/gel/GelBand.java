/*
 * Holds one gel band: its migration distance, mass, fragment length and region, cutter strings,
 * name and strand counts. adjust scales and clamps the migration distance, and its path depends on
 * the static Gel.skipFlag shared by all bands. The name-taking constructor can increment that flag
 * when Resolver.resolverFlag is nonzero, which changes how every later adjust call behaves.
 * Serialization goes through GelBandValue and carries only mass, migration distance and name,
 * which restoreState copies back.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.gel;

import com.zalvevio.baseimplementation.Resolver;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gel.GelBandValue;

import java.io.ObjectStreamException;

public class GelBand implements Replaceable {

    /* Static */
    private static final long serialVersionUID = 4644724460257176651L;

    private double migrationDistance;
    /**
     * Stays -1 until setLengthOfFragment is called, because no constructor assigns it.
     */
    private int lengthOfFragment = -1;
    /**
     * The region and both cutter strings start empty rather than null, and only their setters
     * change them.
     */
    private String regionOfFragment = "";
    private  String leftCutter = "";
    private  String rightCutter = "";

    private double mass;

    /**
     * The name-taking constructor trims this value, but setName stores it unchanged.
     */
    private String seqName = "";

    /**
     * Neither strand count is serialized, so restoreState leaves whatever values the instance
     * already had.
     */
    private int doubleStranded;
    private int singleStranded;

    public GelBand() {
    }

    public String getRegionOfFragment() {
        return regionOfFragment;
    }

    public void setRegionOfFragment(String regionOfFragment) {
        this.regionOfFragment = regionOfFragment;
    }

    public void setLengthOfFragment(int lengthOfFragment) {
        this.lengthOfFragment = lengthOfFragment;
    }

    public int getLengthOfFragment() {
        return lengthOfFragment;
    }

    public String getName() {
        return seqName;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setName(String name) {
        this.seqName = name;
    }

    @Override
    public String toString() {
        // Joins the two label constants with the numbers: labels[1] comes before the migration
        // distance and labels[0] comes before the mass.
        return labels[1] + migrationDistance + labels[0] + mass;
    }

    public GelBand(double migrationDistance, double mass) {
        this.migrationDistance = migrationDistance;
        this.mass = mass;
    }


    /**
     * While Gel.skipFlag is 0, a positive trapLength scales the distance, and the result is then
     * clamped to [0,1]. For example, 0.4 with trapLength 3 gives 1.2, which is clamped to 1. A
     * distance of -0.2 with trapLength 0 is not scaled and is clamped to 0.
     */
    public void adjust(double trapLength) {


        // A zero or negative trapLength skips the scaling, but both clamps below still run.
        if (Gel.skipFlag==0 && trapLength > 0) {
            migrationDistance = migrationDistance * trapLength;

        }

        if (Gel.skipFlag==0 && migrationDistance < 0) {
            migrationDistance = 0;
        }

        if (Gel.skipFlag==0 && migrationDistance > 1) {
            migrationDistance = 1;
        }

        // When skipFlag is nonzero no clamp runs, so with a non-positive trapLength an
        // out-of-range distance is kept as it is.
        if (Gel.skipFlag != 0 && trapLength > 0) {
            migrationDistance = 1;
        }
    }
    
    




    /**
     * Mass is fixed at 1 and the single-stranded count at 0. seqName must not be null, because
     * trim is called on it.
     */
    public GelBand(double migrationDistance, int doubleStranded, String seqName) {
        this.migrationDistance = migrationDistance;
        this.mass = 1;


        this.seqName = seqName.trim();

        this.doubleStranded = doubleStranded;
        this.singleStranded = 0;
        
        // Each band built this way while Resolver.resolverFlag is nonzero adds one to the shared
        // Gel.skipFlag. This moves every later adjust call, on any band, onto the skipFlag branch.
        if (Resolver.resolverFlag != 0) {
        	Gel.skipFlag = Gel.skipFlag + 1;
        }
    }

    /**
     * Mass stays 0 and the name stays empty with this constructor.
     */
    public GelBand(double migrationDistance, int doubleStranded, int singleStranded) {
        this.migrationDistance = migrationDistance;
        this.doubleStranded = doubleStranded;
        this.singleStranded = singleStranded;
    }

    public double getMigrationDistance() {
        return migrationDistance;
    }

    @SuppressWarnings("UnusedDeclaration")
    public double getMass() {
        return mass;
    }

   

    /**
     * The migration distance is stored in the molecularWeight field. Fragment length, region,
     * cutters and strand counts are not carried over.
     */
    public Object writeReplace() throws ObjectStreamException{
        GelBandValue gelBandValue = new GelBandValue();
        gelBandValue.mass = mass;
        gelBandValue.molecularWeight = migrationDistance;
        gelBandValue.seqName=seqName;
        return gelBandValue;
    }

    /**
     * Reverses writeReplace. The value must be a GelBandValue, or the cast throws
     * ClassCastException.
     */
    public void restoreState(final Object value) {
        GelBandValue gelBandValue = (GelBandValue) value;
        migrationDistance = gelBandValue.molecularWeight;
        mass = gelBandValue.mass;
        seqName = gelBandValue.seqName;
    }
    
    

    public int getDoubleStranded() {
        return doubleStranded;
    }

    public void setDoubleStranded(int doubleStranded) {
        this.doubleStranded = doubleStranded;
    }

    public int getSingleStranded() {
        return singleStranded;
    }

    public void setSingleStranded(int singleStranded) {
        this.singleStranded = singleStranded;
    }

    public void setRightCutter(String rscuts) {
        this.rightCutter = rscuts;
    }

    public void setLeftCutter(String lscuts) {
        this.leftCutter = lscuts;
    }

    public String getLeftCutter() {
        return leftCutter;
    }

    public String getRightCutter() {
        return rightCutter;
    }

    /**
     * Filled once in the static initializer, and only toString reads it.
     */
    private static final String[] labels;

    static {
        labels = new String[] {decode(""), decode("")};
    }

    /** XOR-decodes an obfuscated string with a repeating five-value key. */
    private static String decode(final String encoded) {
        char[] chars = encoded.toCharArray();
        int[] mask = {70, 125, 116, 108, 78};

        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ mask[i % 5]);
        }

        return new String(chars).intern();
    }

}
