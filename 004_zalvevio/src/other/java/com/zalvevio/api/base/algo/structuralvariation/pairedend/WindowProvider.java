/*
 * Supplies the windows that an analysis walks over, together with a count of how many there will
 * be. The static factories build the only implementation shown. It draws a fixed number of
 * equal-length windows at random positions, sorts them with the highest start first, and serves
 * them from one shared list. Overloads that take no seed use the current time, so their output
 * differs from call to call.
 */
package com.zalvevio.api.base.algo.structuralvariation.pairedend;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public abstract class WindowProvider {


	public abstract Iterator<DoubleInt> getWindows();

	public abstract int expectedNumberofWindows();
	
	
	/**
	 * The span length comes from the match list's main sequence length.
	 */
	public static WindowProvider createRandomWindowProvider(MatchList inputMatchList, int readLength, int mean) {
		return createRandomWindowProvider(inputMatchList.getMainSequenceLength(), readLength, mean, System.currentTimeMillis());
	}

	public static WindowProvider createRandomWindowProvider(List<?> referenceToSequence, int readLength, int mean) {
		return createRandomWindowProvider(referenceToSequence.size(), readLength, mean, System.currentTimeMillis());
	}
	
	/**
	 * Passing a fixed seed makes the same inputs give the same windows on every call.
	 */
	public static WindowProvider createRandomWindowProvider(List<?> referenceToSequence, int readLength, int mean, long randomSeed) {
		return createRandomWindowProvider(referenceToSequence.size(), readLength, mean, randomSeed);
	}
	
	public static WindowProvider createRandomWindowProvider(int slSize, int readLength, int mean, long randomSeed) {
		final List<DoubleInt> l = CreateList.of();
		// Starts are drawn from 0 to slSize2 - 1, so each window ends at or before slSize. For
		// example, slSize 1000 and readLength 100 give starts 0..899 and a last possible window of
		// [899, 999]. If slSize is not larger than readLength and mean is positive, Random.nextInt
		// throws IllegalArgumentException.
		int slSize2 = slSize-readLength;
		Random r = new Random(randomSeed);
		// mean is used as the exact number of windows drawn, and zero yields an empty provider.
		// Windows can repeat.
		for(int i = 0 ; i < mean ; i++) {
			int start = r.nextInt(slSize2);
			l.add(new DoubleInt(start, start+readLength));
		}
		// descending by start, then by end
		Collections.sort(l, new Comparator<DoubleInt>() {
			@Override
			public int compare(DoubleInt o1, DoubleInt o2) {
				if (o1.n1 == o2.n1) {
					return o2.n2 - o1.n2;
				} 
				// Both values lie between 0 and slSize, so the subtraction cannot overflow.
				return o2.n1 - o1.n1;
			}
		});
		// Both methods read the same sorted list, so every getWindows call starts a fresh pass in
		// the same order.
		return new WindowProvider() {

			@Override
			public Iterator<DoubleInt> getWindows() {
				return l.iterator();
			}

			@Override
			public int expectedNumberofWindows() {
				return l.size();
			}

		};
	}
	
}
