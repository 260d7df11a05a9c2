/*
 * Aligns sequences from an indexed input against a list of item sequences. For each chained pair
 * it prints the alignment's first sequence name and a mask of the second sequence's aligned span.
 * setInput builds the match index that chaining reads, and setItems fills the sequence list, so
 * both must come before collect or collectAll. Each pair's seed matches go to the scorer's bounded
 * model before the alignment is computed. Output goes only to standard output, and the getters
 * return null.
 */
package com.zalvevio.base.algo.alignment;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.TripleInt;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class PairwiseAlignmentTask implements ResultSink {
	private final SeedChainer finder;
	private final Aligner scorer;
	/**
	 * One match list per input sequence from finder.indexSequences; chainAgainst reads it together
	 * with the input count.
	 */
	private List<DoubleInt> matchLists[];
	private List<Sequence>  sequences;
	private SequenceList sequenceList;
	
	public PairwiseAlignmentTask(SeedChainer finder, Aligner scorer) {
		this.finder = finder;
		this.scorer = scorer;
	}
	
	@Override
	public void setInput(Input2 input) {
		this.sequences = (List<Sequence>) input;
		matchLists = finder.indexSequences(sequences, false);
	}
	
	@Override
	public void setItems(Object[] items) {
	    // The list type follows the first item's alphabet, so items must be non-empty. The
	    // Sequence[] cast needs an array whose runtime type is Sequence[] or a subtype.
	    if (((Sequence) items[0]).getAlphabetType().equals(AlphabetTools.PROTEINTYPE)) {
		sequenceList = FactoryManager.getInstance().getSequenceListFactory().createEmptyProteinSequenceList();
	    }
	    else {
		sequenceList = FactoryManager.getInstance().getSequenceListFactory().createEmptyNucleotideSequenceList();
	    }
	    sequenceList.addClcObjects(Arrays.asList((Sequence[])items));
	}
	
	private void reset() {
		
	}
	
	@Override
	public void collect(int scoreLow, int scoreHigh, int hint) throws PersistenceException 
	{
		reset();
		// Aligning with explicite 'hint' sequence:
		alignSequence(scoreLow, scoreHigh, hint);
	}

	
	@Override
	public void collectAll(int scoreLow, int scoreHigh) throws PersistenceException 
	{
		reset();
		try {
			for (int i = 0; i < sequenceList.size(); i++) {
				alignSequence(scoreLow, scoreHigh, i);
			}
		} catch (PersistenceException e) {
			throw unwrap(e);
		}
	}

	private void alignSequence(int scoreLow, int scoreHigh, int i) throws PersistenceException
	{
		// i addresses sequenceList, so collect's hint must lie within its size.
		Sequence one = sequenceList.getSequence(i);
		List<Sequence> list = new ArrayList<Sequence>();
		list.add(one);

		Sequence seq1, seq2;

		// Only this one list sequence is chained against the indexed input; each triple pairs an
		// input index (n3) with a list index (n2).
		List<TripleInt> chains = finder.chainAgainst(matchLists, sequences.size(), list, 1);
		Iterator<TripleInt> it = chains.iterator();
		
		try {
			while (it.hasNext()) {
				TripleInt ti = it.next();

				// Align the input sequence at ti.n3
				seq1 = sequences.get(ti.n3);

				// with the sequence at ti.n2 from the sequenceList:
				seq2 = sequenceList.getSequence(ti.n2);

				List matches = finder.align(seq1, seq2);

				// The scorer must be an AbstractSplitAligner whose model is a BoundedAligner;
				// matches are set after both sequences and before computeAlignment.
				scorer.setFirst(seq1);
				scorer.setSecond(seq2);
				((BoundedAligner) ((AbstractSplitAligner) scorer).getModel()).setMatches(matches);

				Alignment alignment = (Alignment) scorer.computeAlignment();
				int[][] bounds = scorer.getBounds();

				// Print the first name and mark the aligned part of seq2 with '#'
				System.out.println(alignment.getSequence(0).getName());
				for (int jj = 0; jj < seq2.getLength(); jj++) {
					// The first and last bound rows give the span of seq2 that the alignment
					// covers. Example: rows ending in 3 and 7, with seq2 of length 10, print
					// ---#####--.
					if (bounds[0][1] <= jj && jj <= bounds[bounds.length-1][1]) {
						System.out.print("#");
					} else {
						System.out.print("-");
					}
				}
				System.out.println();
				System.out.println();
			}
		} catch (PersistenceException e) {
			throw unwrap(e);
		}
			
	}

	@Override
	public int[] getIndices() {
		return null;
	}
	
	@Override
	public int[] getSecondIndices() {
		return null;
	}
    
	@Override
	public int[] getScores() {
		return null;
	}
	
	@Override
	public Object[] getResults() {
		return null;
	}

	private static PersistenceException unwrap(PersistenceException pex)    {
	    return pex;
	}

}
