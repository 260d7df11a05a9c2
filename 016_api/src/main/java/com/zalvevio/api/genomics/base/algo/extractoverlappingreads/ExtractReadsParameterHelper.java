package com.zalvevio.api.genomics.base.algo.extractoverlappingreads;

import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.gene.base.algo.extract.ExtractSequencesParameterHelper;

/**
 * A helper class for handling a combination of overlap options (selection between tracks),
 * and filtering (based on matching to reference and other sequences, strand orientation etc.), for an {@link AlgoParametersInterpreter}.
 */
public class ExtractReadsParameterHelper {

	private final ParameterGroup overlapGroup;
	private final EnumKey<ExtractReadsBasedOnOverlapParameters.OverlapType> overlapType;

	private final ExtractSequencesParameterHelper helper;

	/**
	 * A null top group places the overlap group under the filtering group of the wrapped sequence
	 * helper. The helper must exist before that group is built, and the group must exist before
	 * the overlap type key, which is placed in it.
	 */
	public ExtractReadsParameterHelper(AlgoParametersInterpreter owner, ParameterGroup topOverlapGroup, String childOverlapGroupTitle) {
		helper = new ExtractSequencesParameterHelper(owner);

		if(topOverlapGroup == null) {
			overlapGroup = ParameterGroup.childOf(helper.getFilteringGroup(), childOverlapGroupTitle);
		} else {
			overlapGroup = ParameterGroup.childOf(topOverlapGroup, childOverlapGroupTitle);
		}

		// Exactly one value is required, and it defaults to IN_REGION. The key is registered on
		// the owner under "overlap-type" and has no option key set here.
		overlapType = Keys.newEnumKey(owner, "overlap-type", ExtractReadsBasedOnOverlapParameters.OverlapType.class)
				.labelled("Type of overlap")
				.describedAs("How the reads must overlap the specified regions in order to be extracted")
				.withMultiplicity(1, 1)
				.inGroup(getOverlapGroup())
				.defaultsTo(ExtractReadsBasedOnOverlapParameters.OverlapType.IN_REGION)
				.done();
	}

	public ExtractSequencesParameterHelper getHelper() { return helper; }

	/**
	 * Adds the keys provided by this helper to a {@link KeyContainer}.
	 * @param keys The Key Container to add keys to.
	 */
	public void addToKeyContainer(KeyContainer keys) {
		// The overlap type key is added before the wrapped helper's keys.
		keys.addKeys(overlapType);
		helper.addToKeyContainer(keys);
	}

	/**
	 * The group for all Overlap filtering options in this helper. By default it is placed as child of the
	 * Filtering options group in ExtractSequencesParameterHelper.
	 * @return the Overlap Group.
	 */
	public ParameterGroup getOverlapGroup(){ return overlapGroup; }

	/**
	 * Method for getting the overlap type
	 * @return Whether any/should be overlapping/not overlapping/should be fully within the selected genomic regions.
	 */
	public ExtractReadsBasedOnOverlapParameters.OverlapType getOverlapType() { return overlapType.get(); }
	/**
	 * Method for setting the overlap type
	 * @param overlapType Whether any/should be overlapping/not overlapping/should be fully within the selected genomic regions.
	 */
	public void setOverlapType(ExtractReadsBasedOnOverlapParameters.OverlapType overlapType) { this.overlapType.put(overlapType); }

	public String getOverlapTypeUniqueKey() { return overlapType.getUniqueKey(); }
	/**
	 * The label is the key's short description, the same text that opens the migration message.
	 */
	public String getOverlapTypeLabel() { return overlapType.getShortDescription(); }
	public String getOverlapTypeMigrationMessage() {
		// Yields, for example, "<label> will be set to 'Any overlap'", using the display name of
		// ANY_OVERLAP and not its constant name.
		return overlapType.getShortDescription() + " will be set to '" + ExtractReadsBasedOnOverlapParameters.OverlapType.ANY_OVERLAP.getName() + "'";
	}

	// Helper method for alignment-related options below
	public boolean isUniqueMatches() {
		return helper.isUniqueMatches();
	}

	public void setUniqueMatches(boolean value) {
		helper.setUniqueMatches(value);
	}

	public boolean isMultiMatches() {
		return helper.isMultiMatches();
	}

	public void setMultiMatches(boolean value) {
		helper.setMultiMatches(value);
	}

	public boolean isPerfectMatches() {
		return helper.isPerfectMatches();
	}

	public void setPerfectMatches(boolean value) {
		helper.setPerfectMatches(value);
	}

	public boolean isNonperfectMatches() {
		return helper.isNonperfectMatches();
	}

	public void setNonperfectMatches(boolean b) {helper.setNonperfectMatches(b);}

	public boolean isPairedMatches() {
		return helper.isPairedMatches();
	}

	public void setPairedMatches(boolean value) {
		helper.setPairedMatches(value);
	}

	public boolean isSplicedMatches() {
		return helper.isSplicedMatches();
	}

	public void setSplicedMatches(boolean value) {
		helper.setSplicedMatches(value);
	}

	public boolean isNonSplicedMatches() {
		return helper.isNonSplicedMatches();
	}

	public void setNonSplicedMatches(boolean value) {
		helper.setNonSplicedMatches(value);
	}

	public boolean isSingleMatches() {
		return helper.isSingleMatches();
	}

	public void setSingleMatches(boolean b) {helper.setSingleMatches(b);}

	public boolean isBrokenPairMatches() {
		return helper.isBrokenPairMatches();
	}

	public void setBrokenPairMatches(boolean b) {helper.setBrokenPairMatches(b);}

	public boolean isOnlyMatchingReadPairs() {
		return helper.isOnlyMatchingReadPairs();
	}

	public void setOnlyMatchingReadPairs(boolean b) {helper.setOnlyMatchingReadPairs(b);}

	public boolean isForward() {
		return helper.isForward();
	}

	public void setForward(boolean b) {helper.setForward(b);}

	public boolean isReverse() {
		return helper.isReverse();
	}

	public void setReverse(boolean b) {helper.setReverse(b);}


}
