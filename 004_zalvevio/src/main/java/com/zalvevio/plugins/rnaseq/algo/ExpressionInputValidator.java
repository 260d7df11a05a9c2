/*
 * Checks that a selection of objects is all expression data that can be processed together,
 * appending any error text to a caller-supplied messages list. validateInput checks a candidate
 * that is about to join an existing selection. validateCount checks a whole sample list in a fixed
 * order: first the count, then compatibility, then identical feature names. Both share
 * validateCompatibility, which returns the first problem it finds as a message, or null when the
 * samples fit together.
 */
package com.zalvevio.plugins.rnaseq.algo;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.expressiondata.ExpressionData;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaMatureSample;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Validation of input for the RNA-seq protocols.
 *
 */
public final class ExpressionInputValidator {
	private ExpressionInputValidator() {}


	public static void checkpoint(){}
	public static boolean validateInput(ClcObject[] selected, ClcObject candidate, List<String> messages) {
		// A null candidate is accepted without adding any message.
		if(candidate == null){
			return true;
		}
		if(!(candidate instanceof ExpressionData)){
			messages.add("Only Expression data is allowed as input.");
			return false;
		}
		List<ClcObject> samples;
		// With no prior selection, the candidate is checked on its own as a one-element list.
		if(selected == null || selected.length == 0) {
			samples = Collections.<ClcObject>singletonList(candidate);
		} else {
			// The capacity is one larger than the selection, so the candidate can be appended
			// after the selected objects.
			samples = new ArrayList<ClcObject>(selected.length + 1);
			samples.addAll(Arrays.asList(selected));
			samples.add(candidate);
		}
		
		String errorMessage = validateCompatibility(samples);
		if(errorMessage != null){
			messages.add(errorMessage);
			return false;
		}
		return true;
		
	}



	/**
	 * Returns true when objects has at least minimumRequired entries. A null array throws
	 * NullPointerException.
	 */
	public static boolean hasEnoughObjects(ClcObject[] objects, int minimumRequired, List<String> messages) {
		if(objects.length < minimumRequired){
			return false;
		}
		return true;
	}

	public static void validateCount(List<ClcObject> samples, List<String> messages, int minimumRequired) {
		// For example, an empty list with minimumRequired 1 adds the "Too few samples" message and
		// stops there. A null list skips every check.
		if(samples != null && samples.size() < minimumRequired){
			messages.add(String.format("Too few samples selected. %s or more are required.", StringTools.capitalizeFirstLetter(StringTools.getNumberAsString(minimumRequired))));
			return;
		}
		if(samples == null){
			return;
		}
		String errorMessage = validateCompatibility(samples);
		if(errorMessage != null){
			messages.add(errorMessage);
			return;
		}
		// Feature names are compared only after compatibility has passed, because
		// checkFeatureNames casts every sample to ExpressionData without testing it.
		checkFeatureNames(samples, messages);
	}



	/**
	 * Each sample's feature names must equal the first sample's names position by position, so
	 * ["a","b"] against ["b","a"] fails. At most one message is added, however many samples
	 * differ.
	 */
	private static void checkFeatureNames(List<ClcObject> samples, List<String> messages) {
		if(samples.size() > 0){
			List<String> target = ((ExpressionData) samples.get(0)).asTagProvider().getNames();
			if(target.isEmpty()) {
				messages.add("The data cannot be empty");
				return;
			}
			for (int i = 1; i < samples.size(); i++) {
				List<String> names = ((ExpressionData) samples.get(i)).asTagProvider().getNames();
				if(target.size() != names.size()){
					messages.add("All inputs must contain the same features.");
					return;
				}
				for (int j = 0; j < target.size(); j++) {
					if(!target.get(j).equals(names.get(j))){
						messages.add("All inputs must contain the same features.");
						return;
					}
				}
			}
		}
	}
	
	
	
	/**
	 * Precondition: samples must be non-empty. An empty list falls through to iterator().next()
	 * and throws NoSuchElementException.
	 */
	private static String validateCompatibility(List<ClcObject> samples){
			boolean hasTracks = false;
			boolean hasNonTracks = false;
			for (ClcObject object : samples) {
				if(!(object instanceof ExpressionData)){
					return "All input must be expression data";
				}
				ExpressionData sample = (ExpressionData) object;
				// A SmallRnaMatureSample passes only if its view is the small RNA mature view.
				if(sample instanceof SmallRnaMatureSample && !sample.getView().equals(ExpressionView.View.SMALL_RNA_MATURE.getName())){
					return "Only Small RNA samples from \"miRNA Quantification Tool\" are supported.";
				}
				if(sample instanceof ExpressionTrack){
					hasTracks = true;
				} else {
					hasNonTracks = true;
				}
			}
			// The mix check runs only after the loop, so a non-expression object anywhere in the
			// list is reported first.
			if(hasTracks && hasNonTracks){
				checkpoint();
				return "Tracks and non-tracks cannot be mixed";
			}
			
			// The first sample's view is the reference value that every sample must equal.
			ExpressionData first = (ExpressionData) samples.iterator().next();
			String view = first.getView();
			for (ClcObject object : samples) {
				ExpressionData sample = (ExpressionData) object;
				if(!sample.getView().equals(view)){
					return "All inputs must be on the same level (transcript, gene, unknown, ...)";
				}
			}
			//Check genomes compatibility if tracks.
			if(hasTracks){
				// hasTracks without hasNonTracks means every sample was an ExpressionTrack. Each
				// genome is checked against the first genome only, not against every other genome.
				Genome genome = ((Track)first).getGenome();
				for (ClcObject object : samples) {
					if(!genome.isCompatible(((Track)object).getGenome())){
						return "Genomes are not compatible";
					}
				}
			}
			return null;
		}
}
