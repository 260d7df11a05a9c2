/*
 * Collects the settings for a ReferenceManager and hands itself to the ReferenceManager
 * constructor in create. Most setters just store values. setMirBase also checks the miRBase list,
 * then annotates every sequence in place with the start and resolved symbols of its 5p and 3p
 * regions. It records each region's start and end in two arrays whose column is the sequence's
 * position in the list. The arrays stay null until setMirBase runs. setOtherSource stores a
 * sequence count alongside the list it was given.
 */
package com.zalvevio.api.genomics.base.algo.rnaseq.smallrna;

import com.zalvevio.api.base.algorithm.parameter.interpreters.smallrna.Grouping;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public final class ReferenceManagerBuilder {
	public static final String FIVE_PRIME_START_KEY = "5p_start_key";
	public static final String FIVE_PRIME_KEY = "5p_key";
	public static final String THREE_PRIME_START_KEY = "3p_start_key";
	public static final String THREE_PRIME_KEY = "3p_key";
	// ----------------------------------------------------------------
	// Attributes
	// ----------------------------------------------------------------
	boolean mirbaselow = false;
	SequenceList mirBase;
	List<String> species; // Could be null
	long otherLength = 0; // Number of sequences in otherSource
	List<ClcObject> otherSource; // Could be null
	int superLeft = 0;
	int superRight = 0;
	int subLeft = 0;
	int subRight = 0;
	Set<Grouping> grouping;
	/**
	 * Row 0 holds the region start and row 1 the region end; a -1 left in row 0 marks a sequence
	 * with no such region.
	 */
	int[][] fivePrimeMirna = null; // Initial index denotes from/to, later
									// denotes miRNA
	int[][] threePrimeMirna = null; // Initial index denotes from/to, later
									// denotes miRNA

	// ----------------------------------------------------------------
	// Configuration methods for Builder
	// ----------------------------------------------------------------

	public void setMirBase(SequenceList mirBase, final Activity activity) throws InterruptedException {
		if (!MirBaseTools.isValidMirBase(mirBase))
			throw new IllegalArgumentException("Not a valid miRBase object");
		// Both arrays are sized to the list before modifyAll runs, because the modifier writes
		// column i for each position i.
		fivePrimeMirna = new int[2][mirBase.size()];
		threePrimeMirna = new int[2][mirBase.size()];
		// Only the start row is filled with -1, so a missing region shows as start -1 with end 0.
		Arrays.fill(fivePrimeMirna[0], -1);
		Arrays.fill(threePrimeMirna[0], -1);

		this.mirBase = mirBase;
		// Runs over positions 0 to mirBase.size() under the given activity and returns the same
		// sequence object, so the list keeps its sequences with the added annotations.
		mirBase.asIoListofBasicSequences().modifyAll(new IoList.Modifier<BasicSequence, BasicSequence>() {
			@Override
			public BasicSequence modify(int i, BasicSequence sequence) {
				Region region = MirBaseTools.get5pRegion(sequence);
				if (region != null) {
					Alphabet alpha = sequence.getAlphabet();
					// The region spans from the smallest coordinate of its first position to the
					// largest of its last, and that span is what getSymbols reads.
					int start = region.getFirstPos().getMin();
					int end = region.getLastPos().getMax();
					byte[] symbols = sequence.getSymbols(start, end);
					// Synonym symbols are rewritten in the byte array itself before the string is
					// made, so the 5p annotation holds resolved letters.
					alpha.resolveSynonyms(symbols);
					String symbolString = AlphabetTools.convertToString(symbols, alpha);
					sequence.addAnnotation(FIVE_PRIME_START_KEY, start);
					sequence.addAnnotation(FIVE_PRIME_KEY, symbolString);
					fivePrimeMirna[0][i] = start;
					fivePrimeMirna[1][i] = end;
				}
				region = MirBaseTools.get3pRegion(sequence);
				if (region != null) {
					Alphabet alpha = sequence.getAlphabet();
					int start = region.getFirstPos().getMin();
					byte[] symbols = sequence.getSymbols(start, region.getLastPos().getMax());
					alpha.resolveSynonyms(symbols);
					String symbolString = AlphabetTools.convertToString(symbols, alpha);
					sequence.addAnnotation(THREE_PRIME_START_KEY, start);
					sequence.addAnnotation(THREE_PRIME_KEY, symbolString);
					// Recomputes the same start and end used for the symbols above, so the array
					// matches the 3p annotations.
					threePrimeMirna[0][i] = region.getFirstPos().getMin();
					threePrimeMirna[1][i] = region.getLastPos().getMax();
				}
				return sequence;
			}
		}, 0, mirBase.size(), activity);
	}

	public void setMirBaseHasLowPriority(boolean mirbaselow) {
		this.mirbaselow = mirbaselow;
	}

	public void setSpecies(List<String> species) {
		this.species = species;
	}

	public void setSuperSequence(int left, int right) {
		this.superLeft = left;
		this.superRight = right;
	}

	public void setSubSequence(int left, int right) {
		this.subLeft = left;
		this.subRight = right;
	}

	public void setGroupOn(Set<Grouping> grouping) {
		this.grouping = grouping;
	}

	public void setOtherSource(List<ClcObject> list) {
		// The count covers all sequence types and is taken once, when the list is set.
		this.otherLength = SequenceTools.getSequenceCount(SequenceType.ALL, list);
		this.otherSource = list;
	}

	public ReferenceManager create(Activity activity) {
		return new ReferenceManager(this, activity);
	}
}
