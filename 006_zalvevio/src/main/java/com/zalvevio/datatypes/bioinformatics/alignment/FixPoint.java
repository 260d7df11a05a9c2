/*
 * Holds a pair of position ranges, a min/max in a first object and a min/max in a second, and
 * orders them field by field so that lists of fix points can be sorted.
 */
package com.zalvevio.datatypes.bioinformatics.alignment;

public class FixPoint implements Comparable<FixPoint>
{
	public int minPosition1;
	public int maxPosition1;
	public int minPosition2;
	public int maxPosition2;
	
	
	public FixPoint(int minPosition1, int maxPosition1, int minPosition2, int maxPosition2) {
		this.minPosition1 = minPosition1;
		this.maxPosition1 = maxPosition1;
		this.minPosition2 = minPosition2;
		this.maxPosition2 = maxPosition2;
	}


	/**
	 * Compares minPosition1, then maxPosition1, minPosition2 and maxPosition2, and returns the
	 * first nonzero difference; for example, (3/8, ...) against (3/5, ...) returns 3.
	 */
	public int compareTo(FixPoint fp) {
		if(minPosition1 - fp.minPosition1 != 0){
			return minPosition1 - fp.minPosition1;
		}
		if(maxPosition1 - fp.maxPosition1 != 0){
			return maxPosition1 - fp.maxPosition1;
		}
		if(minPosition2 - fp.minPosition2 != 0){
			return minPosition2 - fp.minPosition2;
		}
		return maxPosition2 - fp.maxPosition2;
	}
	
	@Override
	public String toString()
	{
		return "(" + minPosition1 + "/" + maxPosition1 +
					", " + minPosition2 + "/" + maxPosition2 +")";
	}
}
