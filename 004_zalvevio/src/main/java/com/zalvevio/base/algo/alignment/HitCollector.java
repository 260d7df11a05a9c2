package com.zalvevio.base.algo.alignment;

import com.zalvevio.api.base.persistence.PersistenceException;

import java.util.ArrayList;
import java.util.List;

/**
 * HitCollector scores pairs formed from the items of an input list and an
 * array of items. Pairs scoring at least scoreLow are recorded with their
 * indices and score; for pairs scoring at least scoreHigh the alignment
 * is kept as well. Call reset() to forget all collected results.
 */
public class HitCollector implements ResultSink {
	private Aligner source;
	private ItemList input = null;
	private Object[] items = null;
	
	/**
	 * Parallel lists, one entry per hit. results gets entries only for hits reaching scoreHigh, so
	 * its positions need not match. All four are null until reset() runs, so the getters fail
	 * before the first collect.
	 */
	private List<Integer> indices;
	private List<Integer> secondIndices;
	private List<Integer> scores;
	private List<Object> results;
	
	public HitCollector(Aligner source) {
		this.source = source;
	}
	
	@Override
	public void setInput(Input2 input) {
		this.input = (ItemList) input;
	}
	
	@Override
	public void setItems(Object[] items) {
		this.items = items;
	}
	
	/**
	 * Forget all collected results and start over
	 */
	public void reset() {
		indices = new ArrayList<Integer>();
		secondIndices = new ArrayList<Integer>();
		scores = new ArrayList<Integer>();
		results = new ArrayList<Object>();
	}
	
	@Override
	public void collect(int scoreLow, int scoreHigh, int hint) throws PersistenceException {
		reset();
		collectFromSource(scoreLow, scoreHigh, hint);
	}

	private void collectFromSource(int scoreLow, int scoreHigh, int hint) throws PersistenceException {
		int limit = input.getItemCount();
		try {
			for (int index = 0; index < limit; index++) {
				addHit(scoreLow, scoreHigh, index, hint);
			}
		} catch (PersistenceException e) {
			throw unwrap(e);
		}
	}		
	
	@Override
	public void collectAll(int scoreLow, int scoreHigh) throws PersistenceException {
		reset();
		int limit = items.length;
		try {
			for (int index = 0; index < limit; index++) {
				collectFromSource(scoreLow, scoreHigh, index);
			}
		} catch (PersistenceException e) {
			throw unwrap(e);
		}
	}		
	
	/**
	 * Scores input item i1 against item i2 and records the hit
	 * if the score reaches scoreLow.
	 */
	private void addHit(int scoreLow, int scoreHigh, int i1, int i2) throws PersistenceException {
		// The pair is loaded into the source before computeScore, and computeAlignment reuses that
		// same pair.
		Object o1 = input.getItem(i1);
		Object o2 = items[i2];
		source.setFirst(o1);
		source.setSecond(o2);
		int sc = source.computeScore();        
		try {
			if (sc >= scoreLow) {
				// indices holds the item index, and secondIndices holds the input index.
				indices.add(i2);
				secondIndices.add(i1);
				scores.add(sc);
				// This is only checked after scoreLow passes, so a scoreHigh below scoreLow still
				// needs scoreLow.
				if (sc >= scoreHigh) {
					results.add(source.computeAlignment());
				}
			}
		} catch (PersistenceException e) {
			throw unwrap(e);
		}
	}
	
	/**
	 * Get all indices in the items for which more or equal 
	 * than scoreLow (provided earlier) was found
	 * @return Array of indices in the items
	 */
	@Override
	public int[] getIndices() {
		int[] result = new int[indices.size()];
		int  i = 0;
		for (Integer ii : indices) {
			result[i] = ii;
			i++;
		}
		return result;
	}
	
	/**
	 * Get all indices in the input for which more or equal 
	 * than scoreLow (provided earlier) was found
	 * @return Array of indices in the input
	 */
	@Override
	public int[] getSecondIndices() {
		int[] result = new int[secondIndices.size()];
		int  i = 0;
		for (Integer ii : secondIndices) {
			result[i] = ii;
			i++;
		}
		return result;
	}
    
	/**
	 * Get the scores of all found solutions.
	 * @return The scores of the found solutions
	 */
	@Override
	public int[] getScores() {
		int[] result = new int[scores.size()];
		int  i = 0;
		for (Integer ii : scores) {
			result[i] = ii;
			i++;
		}
		return result;
	}
	
	
	/**
	 * Gets all alignments, computed for the pairs whose score
	 * is higher or equal than {scoreHigh} 
	 * @return An array of all results that are found.
	 */
	@Override
	public Object[] getResults() {
		return results.toArray();
	}

	private static PersistenceException unwrap(PersistenceException pex)    {
	    return pex;
	}

}
