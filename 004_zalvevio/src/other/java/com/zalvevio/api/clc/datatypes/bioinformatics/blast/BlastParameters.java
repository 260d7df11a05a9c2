/*
 * Holds the settings of one BLAST search as plain mutable fields with getters and setters. It
 * serializes through a BlastParametersValue holder: writeReplace copies all ten fields into a new
 * holder, and restoreState copies them back one for one.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.blast;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.blast.BlastParametersValue;

import java.io.ObjectStreamException;

public class BlastParameters implements Replaceable {
    private static final long serialVersionUID = 1L;

    protected String matrix;
    /**
     * expect and include are doubles that the setters store without any range check.
     */
    protected double expect;
    protected double include;
    /**
     * The match and mismatch scores and the gap open and extend values are plain ints, stored
     * without validation.
     */
    protected int scMatch;
    protected int scMismatch;
    protected int gapOpen;
    protected int gapExtend;
    protected String filter;
    protected String pattern;
    protected String entrezQuery;


    public String getEntrezQuery() {
        return entrezQuery;
    }

    public void setEntrezQuery(String entrezQuery) {
        this.entrezQuery = entrezQuery;
    }

    public double getExpect() {
        return expect;
    }

    public void setExpect(double expect) {
        this.expect = expect;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public int getGapExtend() {
        return  gapExtend;
    }

    public void setGapExtend(int gapExtend) {
        this.gapExtend = gapExtend;
    }

    public int getGapOpen() {
        return gapOpen;
    }

    public void setGapOpen(int gapOpen) {
        this.gapOpen = gapOpen;
    }

    public double getInclude() {
        return include;
    }

    public void setInclude(double include) {
        this.include = include;
    }

    public String getMatrix() {
        return matrix;
    }

    public void setMatrix(String matrix) {
        this.matrix = matrix;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public int getScMatch() {
        return scMatch;
    }

    public void setScMatch(int scMatch) {
        this.scMatch = scMatch;
    }

    public int getScMismatch() {
        return scMismatch;
    }

    public void setScMismatch(int scMismatch) {
        this.scMismatch = scMismatch;
    }

    /**
     * Swaps this object for a new value holder at serialization. A field added to this class must
     * be copied here and in restoreState, or it will not survive a save and load.
     */
    public Object writeReplace() throws ObjectStreamException {
        BlastParametersValue bpv = new BlastParametersValue();
        bpv.matrix = matrix;
        bpv.expect = expect;
        bpv.include = include;
        bpv.scMatch = scMatch;
        bpv.scMismatch = scMismatch;
        bpv.gapOpen = gapOpen;
        bpv.gapExtend = gapExtend;
        bpv.filter = filter;
        bpv.pattern= pattern;
        bpv.entrezQuery = entrezQuery;
        return bpv;
    }

    /**
     * Casts the state to BlastParametersValue, so any other type throws ClassCastException. The
     * fields are copied back in the same order writeReplace wrote them.
     */
    public void restoreState(Object state) throws ObjectStreamException {
        BlastParametersValue bpv = (BlastParametersValue) state;
        matrix = bpv.matrix;
        expect = bpv.expect;
        include = bpv.include;
        scMatch = bpv.scMatch;
        scMismatch = bpv.scMismatch;
        gapOpen = bpv.gapOpen;
        gapExtend = bpv.gapExtend;
        filter = bpv.filter;
        pattern= bpv.pattern;
        entrezQuery = bpv.entrezQuery;
    }
}
