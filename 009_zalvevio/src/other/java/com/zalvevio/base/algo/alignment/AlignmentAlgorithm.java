package com.zalvevio.base.algo.alignment;

import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurable;
import com.zalvevio.api.base.tools.Platform;

import java.util.List;

/**
 * A pair alignment algorithm that stores all the state
 * internally. An aligner
 * can be added sequences and can be asked to produce an alignment,
 * paths and score. 
 */

public abstract class AlignmentAlgorithm extends AbstractProgressMeasurable
	implements PairAligner 
{
	/**
	 * Constructor with aligner.
	 * @param values the underlying value aligner.
	 */
	public AlignmentAlgorithm(Aligner values) {
		this.aligner = values;
		memoryBudget = new Double(
				Runtime.getRuntime().maxMemory()
				/ 1024 / 1024 * 0.8).intValue();
		resetCache();
		}
	
	/**
	 * Set a memory budget in Megabytes. The budget determines the block size
	 * used when computing paths.
	 */
	@Override
	public void setMemoryBudget(int maxMegabytes) {
		this.memoryBudget = maxMegabytes;
		}
	
	public Aligner getAligner() {
		return aligner;
		}

	// Sequence operations
	
	/** Adds an input sequence. */
	@Override
	public void addInput(Object o) {
		aligner.addInput(o);
		resetCache();
		}

	/** Removes an input sequence. */
	@Override
	public void removeInput(Object o) {
		aligner.removeInput(o);
		resetCache();
		}
	
	/**
	 * The number of threads this alignment algorithm is allowed to use. This number involves both
	 * the primary thread and its worker threads. It is at most 12 and never more than the
	 * number of processors.
	 */
	public static final int MAX_THREADS = Math.min(12, Platform.getMaxProcessorCount());
	
	@Override
	public Object result() {
		int[][] paths = paths();
		if (shouldStop()) return null;
		return buildAlignment(paths);
		}
	
	/**
	 * Build paths from the current internal state of the aligner.
	 */
	protected abstract int[][] buildPaths(Activity activity);
	
	@Override
	public int[][] paths() {
		if (shouldStop()) return null;
		setProgress(0.0);
		double splitPoint = 0.0;
		if (!hasCache()) {
			// cache needed
			splitPoint = 0.5;
			computeScore(childActivity(progressMeasurer,0.0,splitPoint));
			if (shouldStop()) return null;
			}
		return buildPaths(childActivity(progressMeasurer,splitPoint,1.0));
		}

	protected void appendPaths(
			List<int[]> paths, // result
			int top,
			int left, 
			int topState,
			int bottom, 
			int right, 
			int bottomState,
			int workingAreaLimit,
			Activity activity)
	{
		if (shouldStop()) return;
		if (activity != null) activity.setProgress(0.0);
		int rect = (bottom - top + 1) * (right - left + 1);
		if (rect > workingAreaLimit) {
			boolean progressNeeded = (aligner instanceof ProgressMeasurable);
			if (progressNeeded) {
				((ProgressMeasurable)aligner).setActivity(
					childActivity(activity, 0.0, 0.5));
				}
			int mid = ((left + right) / 2);
			int split = aligner.findSplit(top,left,topState,bottom,right,bottomState,mid);
			if (shouldStop()) return;
			int splitState = aligner.isDone(); // store
			if (shouldStop()) return;
			if (activity != null) activity.setProgress(0.5);
			appendPaths(paths,top,left,topState,split,mid,splitState,workingAreaLimit,childActivity(activity,0.5,0.75));
			appendPaths(paths,split,mid,splitState,bottom,right,bottomState,workingAreaLimit,childActivity(activity,0.75,1.0));
			if (shouldStop()) return;
			if (activity != null) activity.setProgress(1.0);
		} else {
			// direct, using closed algo
			if (aligner instanceof ProgressMeasurable) {
				((ProgressMeasurable)aligner).setActivity(activity);
				}
			aligner.computeBlock(top, left, topState, bottom, right, bottomState);
			if (shouldStop()) return;
			int[] rows = aligner.rowPath();
			int[] cols = aligner.colPath();
			for (int i=1;i<rows.length;i++) {
				int row = -1, col = -1;
				if (rows[i] != rows[i-1]) {
					 row = rows[i] - 1;
					}
				if (cols[i] != cols[i-1]) {
					 col = cols[i] - 1;
					}
				paths.add(new int[] {row,col});
				}
			if (shouldStop()) return;
			if (activity != null) activity.setProgress(1.0);
			} // else
		} // appendPaths
	
	/**
	 * Return the alignment score for the current state.
	 * @return an integer alignment score
	 */
	@Override
	public int score() {
		return computeScore(progressMeasurer);
		}
	
	/**
	 * Compute the alignment score, reporting progress to the specified activity.
	 */
	protected abstract int computeScore(Activity activity);
	
	protected int computeBlockSize() {
		long size = memoryBudget * 1024L * 1024L / aligner.stateCount() / MAX_THREADS;
		if (size < Integer.MAX_VALUE) return (int)size;
		return Integer.MAX_VALUE;
		}
	
	/**
	 * Calculate a child activity. If the specified activity is not null then
	 * return its child activity covering endP-startP, otherwise return
	 * null.
	 */
	protected Activity childActivity(Activity activity, double startP, double endP) {
		if (activity == null) return null;
		double prop = endP - startP;
		return activity.getChildActivity(prop);
		}
	
	/**
	 * Invalidate the cached state that is built up across calls to computeScore.
	 *
	 */
	protected void resetCache() {
		this.cacheIndex = -1;
		}
	
	/**
	 * Test whether a cached state is present.
	 */
	protected boolean hasCache() {
		return this.cacheIndex != -1;
		}
	
	/** The underlying value aligner. */
	protected Aligner aligner;
	
	/** Cache marker; -1 when no cached state is held. */
	protected int cacheIndex;
	
	protected int blockCount;
	
	protected int blockLimit;
	
	/** 
	 * The maximum memory the algorithm is allowed to use in Megabytes.
	 * @see #setMemoryBudget(int)
	 */
	protected int memoryBudget;
	}
