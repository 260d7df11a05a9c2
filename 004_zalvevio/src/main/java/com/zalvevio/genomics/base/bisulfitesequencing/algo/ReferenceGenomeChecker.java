/*
 * Validates input objects as one DNA reference track, returning a message for the first problem
 * found or null when there is none.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo;

import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

public class ReferenceGenomeChecker {
	
	/**
	 * Combines the array and the requested genome through IterableTools.asIterable and applies the
	 * same check.
	 */
	public static String checkReferenceGenome(ClcObject[] genomes, ClcObject requestedGenome) {
		Iterable<? extends ClcObject> genomesIt = IterableTools.asIterable(genomes, requestedGenome);
		return checkReferenceGenome(genomesIt);
	}
	
	/**
	 * Stops at the first object that is not a DNA symbol track, or at the second valid one. An
	 * empty input returns null, so having no tracks at all passes.
	 */
	public static String checkReferenceGenome(Iterable<? extends ClcObject> genomes) {
		
		int cnt = 0;
		for (ClcObject genome : genomes) {
			if (!(genome instanceof SymbolTrack)) {
				return "Not a (DNA) reference genome track.";
			}
			if (!((SymbolTrack) genome).getAlphabet().equals(AlphabetTools.getDnaAlphabet())) {
				return "Not a (DNA) reference genome track.";
			}
			if (++cnt > 1) {
				return "Can only use one reference genome.";
			}
		}
		
		return null;
	}
}
