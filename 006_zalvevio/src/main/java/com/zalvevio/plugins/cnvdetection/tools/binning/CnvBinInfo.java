package com.zalvevio.plugins.cnvdetection.tools.binning;

/**
 * Immutable bin layout for an input of inputSize elements: binCount bins of binSize elements each.
 * CnvBinSorted gives the last bin whatever remains up to inputSize, so binCount * binSize need not
 * equal inputSize.
 */
public class CnvBinInfo {

	/**
	 * Creates CnvInfo for input of size inputSize, with prefered bincount
	 * preferedBinCount and prefered bin size preferedBinSize
	 * 
	 * @param inputSize
	 *            the size of the input data
	 * @param preferedBinCount
	 *            the prefered number of bins
	 * @param preferedBinSize
	 *            the prefered bin size
	 * @return the CnvBinInfo object
	 */
	public static CnvBinInfo create(int inputSize, int preferedBinCount,
			int preferedBinSize) {
		// Both preferred values must be at least 1. The loop below halves preferedBinSize for its
		// tolerance and divides by preferedBinCount.
		if(preferedBinCount < 1 || preferedBinSize < 1)
			throw new IllegalArgumentException("Prefered sizes must be positive");
		
		// Any input under 50 elements, including 0, gives one bin that spans the whole input. The
		// preferred values are ignored.
		if(inputSize < 50) {
			// Too little data to make bins - just make a single bin
			return new CnvBinInfo(inputSize, 1, inputSize);
		}
		
		// Calculate actual bin size and count
		
		int diff = getDiff(inputSize, preferedBinCount, preferedBinSize);
		int absDiff = Math.abs(diff);
		
		// iteration starts at 1 and stops below 10, so at most 9 adjustment passes run. The result
		// is used even if it has not converged.
		int iteration = 1;
		int maxIterations = 10;

		// Now adjust this using some heuristics/home-made alternative to Newton's method for finding roots
		while(absDiff > preferedBinSize / 2 && iteration < maxIterations) {
			// Off by more than a whole bin: change the count by one, then spread what is left of
			// the diff over the bins. A single pass changes the size by at most 1500.
			if(absDiff > preferedBinSize) {
				// We need to adjust final bin count and use the diff to adjust size
				if(diff < 0) {
					// We want to increase size of bins to compensate for diff
					preferedBinCount++;
					diff = getDiff(inputSize, preferedBinCount, preferedBinSize);
					absDiff = Math.abs(diff);
					// Integer division can make t 0 here, in which case only the count changes on
					// this pass.
					int t = Math.min(1500, (absDiff / preferedBinCount));
					preferedBinSize += t;
				} else {
					preferedBinCount--;
					diff = getDiff(inputSize, preferedBinCount, preferedBinSize);
					absDiff = Math.abs(diff);
					int t = Math.min(1500, (absDiff / preferedBinCount));
					preferedBinSize -= t;					
				}
			} else {
				// Just adjust size
				int t = Math.min(1500, (absDiff / preferedBinCount));
				// Forces a step of at least 1 so that a size-only pass always changes the size.
				if(t == 0) t = 1;
				if(diff < 0) {
					// We want to increase size of bins to compensate for diff
					preferedBinSize += t;		
				} else {
					// We want to decrease size of bins to compensate
					preferedBinSize -= t;		
				}
			}
			
			diff = getDiff(inputSize, preferedBinCount, preferedBinSize);
			absDiff = Math.abs(diff);
			
			iteration++;
		}
		
		return new CnvBinInfo(inputSize, preferedBinCount, preferedBinSize);

	}

	/**
	 * Positive when the bins cover more elements than the input, negative when they cover fewer.
	 */
	private static int getDiff(int inputSize, int preferedBinCount,
			int preferedBinSize) {
		return preferedBinCount * preferedBinSize - inputSize;
	}
	
	private CnvBinInfo(int inputSize, int binCount, int binSize) {
		this.inputSize = inputSize;
		this.binCount = binCount;
		this.binSize = binSize;
	}
	
	public int getInputSize() {
		return inputSize;
	}
	public int getBinCount() {
		return binCount;
	}
	public int getBinSize() {
		return binSize;
	}
	private final int binSize;
	private final int binCount;
	private final int inputSize;
}
