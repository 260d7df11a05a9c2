package com.zalvevio.genomics.base.bisulfitesequencing.algo;

import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.util.Iterator;

/**
 * Helper methods for checking the algorithm input.
 */
public class RrbsTrackInputChecker {
	private static final String MULTIPLICITY_MESSAGE = "Can only use one reference genome.";
	private static final String NOT_A_GENOME_TRACK_MESSAGE = "Not a (DNA) reference genome track.";

	/**
	 * Checks whether the algorithm requirements are satisfied for the selected objects together
	 * with a candidate object.
	 *
	 * @param pSelectedObjects Selected objects.
	 * @param pObject Object being checked.
	 *
	 * @return Error message, or null if the input is valid
	 */
	public static String checkAlgoInput(ClcObject[] pSelectedObjects, ClcObject pObject) {
		// The selection and the candidate are checked together as a single input set.
		return checkAlgoInput(IterableTools.asIterable(pSelectedObjects, new ClcObject[]{pObject}));
	}


	/**
	 * Checks whether the algorithm requirements are satisfied.
	 *
	 * @param pInputObjects All input objects.
	 *
	 * @return Error message, or null if the input is valid
	 */
	public static String checkAlgoInput(Iterable<? extends ClcObject> pInputObjects) {
		// The count is raised only after the type checks, so an invalid second object reports the
		// type message. An empty input is accepted.
		int inputCount = 0;

		Iterator<? extends ClcObject> clcObjIt = pInputObjects.iterator();
		while (clcObjIt.hasNext()) {
			ClcObject clcObject = (ClcObject) clcObjIt.next();
			// check valid base types
			if (!(clcObject instanceof SymbolTrack)) {
				return NOT_A_GENOME_TRACK_MESSAGE;
			}
			else {
				SymbolTrack symbolTrack = (SymbolTrack) clcObject;
				// Only a track whose alphabet equals the DNA alphabet qualifies.
				if (!symbolTrack.getAlphabet().equals(AlphabetTools.getDnaAlphabet())) {
					return NOT_A_GENOME_TRACK_MESSAGE;
				}
			}
			// more than one reference
			if (++inputCount > 1) {
				return MULTIPLICITY_MESSAGE;
			}
		}
		// everything is OK
		return null;
	}
}
