/*
 * Prepares inputs for a GLM fit from grouped samples. Factors become categorical columns of a
 * design matrix, and each factor's reference group is placed first among its levels. The
 * per-sample tag iterators are walked in lockstep, so each step gathers one tag's expression
 * values and expression measures across all samples, with array index i matching provider i.
 * Groups can also be mapped to the positions of their samples in the provider list, so callers can
 * index those arrays.
 */
package com.zalvevio.api.clc.math.stats.glm;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.FactorGroupStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.FactorGroupStructure.Factor;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.FactorGroupStructure.Group;
import com.zalvevio.api.clc.math.stats.glm.DesignMatrix.DesignMatrixBuilder;
import com.zalvevio.api.clc.util.expression.ExpressionTagUtils;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionDataTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.Tag;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 *
 * Miscellaneous tools used during automation of the command.
 *
 *
 */
public class StatisticalAnalysisGlmTools {

	/**
	 *
	 * Create a design matrix from the factors, their reference groups and the expressionTracks
	 *
	 * @param expressionTracks
	 * @param factors
	 * @param referenceGroups
	 * @return a DesignMatrix
	 */
	public static DesignMatrix createDesignMatrix(final List<TagProvider> expressionTracks, final List<FactorGroupStructure.Factor> factors, final Map<FactorGroupStructure.Factor, Group> referenceGroups) {
		DesignMatrixBuilder designMatrixBuilder = DesignMatrix.build();
		for (Factor factor : factors) {
			// Make sure that the reference group is first.
			List<Group> orderedGroups = factor.getGroups();
			// Removing the reference group and then inserting it at index 0 makes it the first
			// level, whatever its earlier position in the list.
			orderedGroups.remove(referenceGroups.get(factor));
			orderedGroups.add(0, referenceGroups.get(factor));
			List<String> orderedLevels = orderedGroups.stream().map(x -> getGlmCoefficientName(factor, x)).collect(Collectors.toList());

			// Holds one level name per sample, taken from the first group that contains that
			// sample. A sample found in no group adds no entry, so the list is then shorter than
			// expressionTracks.
			List<String> factorValues = new ArrayList<>();
			for (TagProvider sample : expressionTracks) {
				for (Group group : factor.getGroups()) {
					if (group.getSamples().contains(sample)) {
						factorValues.add(getGlmCoefficientName(factor, group));
						break;
					}
				}
			}
			designMatrixBuilder.addCategoricalFactor(orderedLevels, factorValues);
		}
		// With no factors, a single-level factor shared by every sample is added, so the design
		// still has one column to fit.
		if (factors.isEmpty()) {
			String nullFactor = "Null factor";
			designMatrixBuilder.addCategoricalFactor(CreateList.of(nullFactor), Collections.nCopies(expressionTracks.size(), nullFactor));
		}
		DesignMatrix matrix = designMatrixBuilder.done();
		return matrix;

	}

	/**
	 * The factor name and the group name are joined with no separator: factor "Tissue" with group
	 * "Liver" gives "TissueLiver". The assert runs only when assertions are enabled.
	 */
	static String getGlmCoefficientName(FactorGroupStructure.Factor factor, Group group) {
		assert factor.getGroups().contains(group);
		return factor.getName() + group.getName();
	}

	/**
	 * Uses a linear search with exact, case-sensitive matching, and the first factor with that
	 * name wins. If none matches, an IllegalStateException is thrown instead of returning null.
	 */
	public static Factor findReferenceFactor(final String referenceFactorName, List<Factor> factors) {
		Factor chosenFactor = null;
		for (Factor factor : factors) {
			if (referenceFactorName.equals(factor.getName())) {
				chosenFactor = factor;
				break;
			}
		}
		if (chosenFactor == null) {
			throw new IllegalStateException("The chosen factor could not be found.");
		}
		return chosenFactor;
	}

	/**
	 * @param tagProviders tagProviders, that hold tag data.
	 * @return a list of TagSpecificInfoContainer objects, one per tag, holding the tag, its expressions and its expression measures.
	 */
	public static List<TagSpecificInfoContainer> createGeneResults(final List<TagProvider> tagProviders) {
		List<TagSpecificInfoContainer> geneResultList = new ArrayList<>();

		final List<Iterator<Tag>> listOfIterators = new ArrayList<>();
		for (TagProvider tagProvider : tagProviders) {
			listOfIterators.add(tagProvider.getTagIterator());
		}

		// The loop stops as soon as any iterator is exhausted, so the number of results equals the
		// tag count of the shortest provider.
		while (hasNextIterationCollection(listOfIterators)) { //Iterator over tag collection for the different groups of samples. This way, the result is a list of tags with data fixed per sample.
			TagWithExpressions tagResponseTriple = nextIterationCollection(listOfIterators);
			Tag tag = tagResponseTriple.getTag();
			double[] expressions = tagResponseTriple.getExpressions();
			// Both Responses objects are labelled with the name of the tag taken from the first
			// provider.
			Responses responses = new Responses(tag.getName(), expressions);
			double[] expressionMeasures = tagResponseTriple.getExpressionMeasures();
			Responses expressionMeasureForGroupMeans = new Responses(tag.getName(), expressionMeasures);
			TagSpecificInfoContainer geneList = new TagSpecificInfoContainer(tag, responses, expressionMeasureForGroupMeans);

			geneResultList.add(geneList);
		}
		return geneResultList;
	}

	private static TagWithExpressions nextIterationCollection(List<Iterator<Tag>> listOfIterators) {

		// Both arrays have one slot per provider, filled in provider order, and each iterator is
		// advanced exactly once per call.
		double[] results = new double[listOfIterators.size()];
		double[] expressionMeasure = new double[listOfIterators.size()];

		int currentIndex = 0;
		Tag firstTag = null;
		for (Iterator<Tag> iterator : listOfIterators) {
			Tag tag = iterator.next();

			results[currentIndex] = ExpressionTagUtils.getExpression(tag, 0.0);
			// TPM is preferred; otherwise RPKM, falling back to the expression value
			Double tpm = (Double) tag.getValue(ExpressionDataTagPropertyEnum.TPM);
			if (tpm != null) {
				expressionMeasure[currentIndex] = tpm;
			} else {
				double fallback = (Double) tag.getValue(ExpressionDataTagPropertyEnum.RPKM, results[currentIndex]);
				expressionMeasure[currentIndex] = fallback;
			}

			// Only the first provider's tag is kept to label the row; the tags at the same
			// position in the other providers are not compared with it.
			if (firstTag == null) {
				firstTag = tag;
			}
			currentIndex++;
		}
		return new TagWithExpressions(firstTag, results, expressionMeasure);
	}

	private static boolean hasNextIterationCollection(List<Iterator<Tag>> listOfIterators) {
		// returns whether all iterations have not yet reached the last tag
		return listOfIterators.stream().allMatch(x -> x.hasNext());
	}

	/**
	 * Maps each group of the factor to the positions of its samples in tagProviders. indexOf gives
	 * -1 for a sample not in that list, and gives the first position when a provider appears more
	 * than once.
	 */
	public static Map<Group, List<Integer>> getGroupsOfFactorBySample(final Factor factor, final List<TagProvider> tagProviders) {
		final MapOfLists<Group, Integer> groupsOfReferenceFactorBySample = MapOfLists.createEmpty();
		for (Group group : factor.getGroups()) {
			for (TagProvider provider : group.getSamples()) {
				int index = tagProviders.indexOf(provider);
				groupsOfReferenceFactorBySample.add(group, index);
			}
		}
		// Callers cannot add or remove map entries through the returned view.
		return Collections.unmodifiableMap(groupsOfReferenceFactorBySample.asMap());
	}

	/**
	 * Holds one lockstep step: the labelling tag plus two arrays indexed by provider. The arrays
	 * are stored and returned as the same references.
	 */
	private static class TagWithExpressions {
		private final Tag tag;
		private final double[] expressions;
		private final double[] expressionMeasures;

		public TagWithExpressions(Tag tag, double[] expressions, double[] expressionMeasures) {
			this.tag = tag;
			this.expressions = expressions;
			this.expressionMeasures = expressionMeasures;
		}

		public Tag getTag() {
			return tag;
		}

		public double[] getExpressions() {
			return expressions;
		}

		public double[] getExpressionMeasures() {
			return expressionMeasures;
		}
	}
}
