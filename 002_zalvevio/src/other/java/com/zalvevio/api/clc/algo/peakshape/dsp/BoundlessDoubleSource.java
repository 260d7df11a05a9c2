/*
 * Presents a chromosome's values as a source readable at any index. In-range reads go straight to
 * arrayCopyInner. Reads past either end wrap around a circular chromosome, or are padded with the
 * default value for a linear one. get reads one value through the same path.
 */
package com.zalvevio.api.clc.algo.peakshape.dsp;

import com.zalvevio.api.base.math.misc.ModulusTools;
import com.zalvevio.api.base.util.sources.DoubleSource;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;

import java.util.Arrays;

public abstract class BoundlessDoubleSource implements DoubleSource {

	private final Chromosome chromosome;
	private final double defaultValue;

	BoundlessDoubleSource(final Chromosome chromosome, final double defaultValue) {
		this.chromosome = chromosome;
		this.defaultValue = defaultValue;
	}

	@Override
	public int length() {
		return chromosome.getLength();
	}

	Chromosome getChr() {
		return chromosome;
	}

	@Override
	public double get(final int idx) {
		final double[] data = new double[1];
		arrayCopy(idx, data, 0, 1);
		return data[0];
	}

	public abstract void arrayCopyInner(int offsetA,
			final double[] dest,
			int offsetB,
			int length);

	@Override
	public void arrayCopy(int offsetA,
			final double[] dest,
			int offsetB,
			int length) {
		final int offsetEnd = offsetA + length;
		if (offsetA >= 0 && offsetEnd <= chromosome.getLength()) {
			arrayCopyInner(offsetA, dest, offsetB, offsetEnd - offsetA);
		} else {
			final int chrLen = chromosome.getLength();
			if (chromosome.isCircular()) {
				// startPos wraps offsetA into [0, chrLen); e.g. chrLen 10, offsetA -3, length 5
				// copies 3 values from 7..9, then the loop copies 2 from 0 to offsetB + 3.
				int startPos = ModulusTools.nonNegativeMod(offsetA, chrLen);
				int ref = 0;
				if (startPos > 0) {
					final int lenLeft = Math.min(chrLen - startPos, length);
					arrayCopyInner(startPos, dest, offsetB + 0, lenLeft);
					ref += chrLen - startPos;
				}
				while (ref < length) {
					final int lenRight = Math.min(chrLen, length - ref);
					arrayCopyInner(0, dest, offsetB + ref, lenRight);
					ref += chrLen;
					startPos += chrLen;
				}
			} else {
				Arrays.fill(dest, offsetB, offsetB + length, defaultValue);
				final int srcOffsetA = Math.max(0, offsetA);
				final int srcOffsetEnd = Math.min(chrLen, offsetEnd);
				// Reads starting before 0 land this far into dest; e.g. offsetA -2, length 5,
				// chrLen 10 copies source 0..2 to offsetB + 2 after the default fill.
				final int dstOffsetB = Math.max(-offsetA, 0);
				if (srcOffsetEnd - srcOffsetA > 0) {
					arrayCopyInner(srcOffsetA, dest, offsetB + dstOffsetB,
							srcOffsetEnd - srcOffsetA);
				}
			}
		}
	}

}
