/*
 * Stores the three arrays given to the constructor as they are, without copying them or checking
 * their lengths; each getter returns the stored array itself, so callers share it.
 */
package com.zalvevio.api.clc.math.basicstats;

public class AMvalues {

    public AMvalues(double[] avalues, double[] mvalues, String[] dataPointNames) {
        this.avalues = avalues;
        this.mvalues = mvalues;
        this.dataPointNames = dataPointNames;
    }

    private double[] avalues;

    public double[] getAvalues() {
        return avalues;
    }

    private double[] mvalues;

    public double[] getMvalues() {
        return mvalues;
    }

    private String[] dataPointNames;


    public String[] getDataPointNames() {
        return dataPointNames;
    }
}
