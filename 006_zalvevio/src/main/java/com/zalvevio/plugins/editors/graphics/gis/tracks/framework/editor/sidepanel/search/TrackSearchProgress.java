package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.sidepanel.search;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;

/**
 * Reports information on the progress of the search.
 * 
 * Notice that the position in the chromosome itself
 * is reported with the update.
 * Together, the chromosome, chromosome position, and the progress will give
 * an indication of the search progress.
 *
 */
public class TrackSearchProgress {
	
	private Chromosome currentChromosome;
	private final long genomeLength;
	private long completedChromosomesLength = 0;
	private int currentChromosomesPosition = 0; 
	private boolean stopSearch = false;
	
	/**
	 * The genome length is summed once, here, and is the denominator for every getProgress call.
	 */
	public TrackSearchProgress(Genome genome) {
		long length = 0;
		for (Chromosome chromosome: genome) {
			length += chromosome.getLength();
		}
		genomeLength = length;
	}
	
	/**
	 * Called by TrackSearcher to indicate that a new
	 * chromosome is being search.
	 * @param chromosome
	 */
	public void setCurrentChromosome(Chromosome chromosome) {
		// The previous chromosome now counts as fully searched.
		if (currentChromosome != null) {
			completedChromosomesLength += currentChromosome.getLength();
		}
		currentChromosome = chromosome;
		// The position restarts at zero on each new chromosome.
		currentChromosomesPosition = 0;
	}
	
	/**
	 * Called by TrackSearcher to update the current position
	 * of the search on the current chromosome.
	 * @param position
	 */
	public void setCurrentChromosomePosition(int position) {
		currentChromosomesPosition = position;
	}
	
	/**
	 * Return a double [0,1] reflecting the progress of
	 * the search.
	 * @return
	 */
	public double getProgress() {
		// Example: a 300-long genome with 100 completed and position 50 gives (50 + 100) / 300 =
		// 0.5.
		return (currentChromosomesPosition + completedChromosomesLength)
			   / (double)genomeLength;
	}
	
	/**
	 * Returns the current chromosome being searched.
	 * @return
	 */
	public Chromosome getCurrentChromosome() {
		return currentChromosome;
	}
	
	/**
	 * Calling this method tells TrackSearcher
	 * to abort. The TrackSearcher gets the
	 * information by constantly checking the value
	 * shouldStopSearch(). 
	 */
	public void stopSearch() {
		// The searcher is only asked to stop; it notices the flag the next time it checks.
		stopSearch = true;
	}
	
	/**
	 * TrackSearcher is constantly checking this
	 * and aborts if it is true.
	 * @return
	 */
	public boolean shouldStopSearch() {
		return stopSearch;
	}
	
	/**
	 * Another way to poll the flag: it unwinds the search with an InterruptedException once a stop
	 * is requested.
	 */
	public void checkStop() throws InterruptedException {
		if (stopSearch) {
			throw new InterruptedException();
		}
	}
	
}
