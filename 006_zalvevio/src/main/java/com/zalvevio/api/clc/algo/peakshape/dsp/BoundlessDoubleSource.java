/*
 * Lets callers read a chromosome's values at any position, including positions before 0 or past
 * the end. Reads that fit inside 0..length-1 go straight to the subclass's arrayCopyInner. Reads
 * past either end wrap around a circular chromosome, or are padded with defaultValue on a linear
 * one. get reads one value through the same path.
 */
package com.zalvevio.api.clc.algo.peakshape.dsp;

import com.zalvevio.api.base.math.misc.ModulusTools;
import com.zalvevio.api.base.util.sources.DoubleSource;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;

import java.util.Arrays;

public abstract class BoundlessDoubleSource implements DoubleSource {

    private final Chromosome chr;
    private final double defaultValue;

    BoundlessDoubleSource(Chromosome chr, double defaultValue) {
	this.chr = chr;
	this.defaultValue = defaultValue;
    }

    @Override
    public int length() { return chr.getLength(); }
    
    Chromosome getChr() { return chr; }

    @Override
    public double get(int pos) {
	double[] tmp = new double[1];
	arrayCopy(pos, tmp, 0, 1);
	return tmp[0];
    }

    /**
     * Copies into dst[dstOffset], from inside the boundaries [0..chr.length-1] of the source;
     * callers ensure that srcOffset >= 0 and srcOffset+count <= chr.length
     */
    public abstract void arrayCopyInner(int srcOffset, double[] dst, int dstOffset, int count);

    @Override
    public void arrayCopy(int srcOffset, double[] dst, int dstOffset, int count) {
	int endPosition = srcOffset+count;

	if( srcOffset >= 0 && endPosition <= chr.getLength() ) {
	    arrayCopyInner(srcOffset, dst, dstOffset, endPosition-srcOffset);
	} else {
	    int n = chr.getLength();

	    if( chr.isCircular() ) {
		// sof is srcOffset folded into 0..n-1; the tail of the chromosome is copied first, then
		// whole passes from position 0. Example: n=10, srcOffset=-3, count=15 gives sof=7, then
		// dst[0..2] from positions 7..9, dst[3..12] from 0..9 and dst[13..14] from 0..1.
		int sof = ModulusTools.nonNegativeMod(srcOffset, n), dof=0;
		if( sof > 0 ) {
		    arrayCopyInner(sof, dst, dstOffset+0, Math.min(n-sof, count));
		    dof += n-sof;
		}
		for( ; dof < count; dof+=n, sof+=n ) {
		    arrayCopyInner(0, dst, dstOffset+dof, Math.min(n, count-dof));
		}
	    } else {
		// Fills everything with the default and then overlays the part that overlaps the
		// chromosome. Example: n=10, srcOffset=-2, count=5 gives stI=0, enI=3, stO=2, so dst[2..4]
		// hold positions 0..2 and dst[0..1] keep the default.
		Arrays.fill(dst, dstOffset, dstOffset+count, defaultValue);
		int stI = Math.max(0, srcOffset), enI = Math.min(n, endPosition);
		int stO = Math.max(-srcOffset, 0);
		if( enI-stI > 0 ) {
		    arrayCopyInner(stI, dst, dstOffset+stO, enI-stI);
		}
	    }
	} 
    } 

}
