package com.zalvevio.api.clc.algorithms.variation.conversion;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.LinkageGroupImpl;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.SequenceAlterationFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Zygosity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Functionality for converting variants represented as VariationInfo to Variant
 */
class VariationInfoConversion
{
	private static final Alphabet DNA_ALPHABET = AlphabetTools.getDnaAlphabet();
	private static final String AMINO_ACID_CHANGE = "Amino acid change";
	private static final String DNA_CHANGE = "Coding region change";

	/**
	 * Returns null for null input; otherwise one variant per allele that yields an alteration.
	 * Alleles for which IllegalArgumentException is thrown are logged and skipped.
	 */
	static List<Variant> convertVariationInfo(final VariationInfo variantInfo)
	{
		if (variantInfo == null) {
			return null;
		}

		List<Variant> res = new ArrayList<Variant>();
		byte[][] alleleVariations = variantInfo.getAlleleVariations();
		byte[] mainSymbols = variantInfo.getMainSymbols();
		int[] variationCounts = variantInfo.getVariationCounts();
		List<String> dbXrefs = variantInfo.getDbXrefs();
		int coverage = variantInfo.getCoverage();
		int[] forwardCounts = variantInfo.getForwardCounts();
		int[] reverseCounts = variantInfo.getReverseCounts();
		double[] averageQualities = variantInfo.getAverageQualities();
		double[] alleleFrequencies = variantInfo.getAlleleFrequencies();
		Double probability = variantInfo.getProbability();
		Map<String, List<Object>> annotations = variantInfo.getAllAnnotations().asMap();

		// Distinct allele strings decide zygosity: alleles A and A collapse to one entry
		// (homozygous), while A and G give two (heterozygous).
		Set<String> s = new HashSet<String>();
		for (byte[] avar : alleleVariations) {
			String allele = AlphabetTools.convertToString(avar, DNA_ALPHABET);
			s.add(allele);
		}

		// Index into the per-allele arrays and change annotations; it advances only after a
		// variant is added to the result.
		int i = 0;
		for (byte[] avar : alleleVariations) {
			try {
				// Create sequence alterations

				SequenceAlteration alteration = SequenceAlterationFactory.createHeuristicSequenceAlteration(
						variantInfo.getMainRegion().getFirstPos().getMin(),
						avar, 
						mainSymbols);
				if (alteration != null) {
					MappingVariant variant = new MappingVariant(alteration, LinkageGroupImpl.create());

					Zygosity zygosity = Zygosity.Homozygous;
					if (s.size() > 1) {
						zygosity = Zygosity.Heterozygous;
					}
					variant.setZygosity(zygosity);

					// Copy all data from variationInfo into the new variant
					if (!dbXrefs.isEmpty()) {
						for (String dbXref : dbXrefs) {
							variant.addDbXref(dbXref);
						}
					}

					// Counts and frequencies are copied only when there is exactly one entry per
					// allele.
					if (variationCounts != null && alleleVariations.length == variationCounts.length) {
						variant.setCount(variationCounts[i]);
					}
					
					// A coverage of -1 leaves the variant's coverage unset.
					if (coverage != -1) {
						variant.setCoverage(coverage);
					}
					if (alleleFrequencies != null && alleleVariations.length == alleleFrequencies.length) {
						variant.setFrequency(alleleFrequencies[i]);
					}
					
					if (forwardCounts != null) {
						variant.setForwardCount(forwardCounts[i]);						
					}
					if (reverseCounts != null) {
						variant.setReverseCount(reverseCounts[i]);
					}
					if (averageQualities != null) {
						variant.setAverageQuality(averageQualities[i]);
					}
					
					// Double.equals treats NaN as equal to NaN, unlike ==, so a NaN probability is
					// never copied.
					if (!probability.equals(Double.NaN)) {
						variant.setProbability(probability);
					}
					// The two change keys get only this allele's slice of the value. Every other
					// annotation is copied value by value.
					if (annotations != null && !annotations.isEmpty()) {
						for (Map.Entry<String, List<Object>> e : annotations.entrySet()) {
							String key = e.getKey();
							if (key.equals(AMINO_ACID_CHANGE)) {
								String aaChanges = encodeAminoAcidChangesAndDnaChanges(alleleVariations.length, i, e);
								variant.addAnnotation(AMINO_ACID_CHANGE, aaChanges);
								continue;
							}
							if (key.equals(DNA_CHANGE)) {
								String dnaChanges = encodeAminoAcidChangesAndDnaChanges(alleleVariations.length, i, e);
								variant.addAnnotation(DNA_CHANGE, dnaChanges);
								continue;
							}
							for (Object value : e.getValue()) {
								variant.addAnnotation(key, value);
							}
						}
					}
					res.add(variant);
					i++;

				}
			}
			catch (IllegalArgumentException e) {
				// An empty allele is logged as "-".
				String avarStr = "-";
				if (avar.length > 0) {
					avarStr = AlphabetTools.convertToString(avar, DNA_ALPHABET);
				}
				ClcLogger.GenomicsGateway.warn("Failed to convert allele (" + avarStr + ") of VariantInfo: '"
						+ variantInfo.toString(), e);
			}
		}

		return res;
	}

	/**
	 * for the key "Amino acid change" and "Coding region change" the values
	 * consists of a semicolon separated list of "protein name:amino acid
	 * change"/"transcript name:DNA change". I need to split this list first into
	 * amino acid change/DNA change pairs and then extract the ones that match
	 * the alleleNo of the current allele.
	 * 
	 * an example: Coding region change; 21A>M:transcript 1; 23A>M:transcript 1;
	 * 22A>M:transcript 2; 26A>M:transcript 2
	 */
	private static String encodeAminoAcidChangesAndDnaChanges(int alleleNumbers, int alleleNo, Map.Entry<String, List<Object>> e) {
		List<Object> values = e.getValue();

		StringBuilder aaChanges = null;
		if (values != null) {
			// Only the first value in the list is read; it is split on ';' and each entry is
			// trimmed.
			String[] split = StringTools.splitAndTrimEntries(String.valueOf(values.get(0)), ';');

			// When the entries do not divide evenly among the alleles, an empty string is
			// returned.
			if (split.length % alleleNumbers != 0 || alleleNumbers == 0) {
				// This is a funny case when something is wrong.
				return "";
			}

			// We have:
			// a) a number of transcript regions: split.length/alleleNumbers
			// b) a list of allele amino acid changes
			int transcriptRegions = split.length / alleleNumbers;
			// Entries are grouped by allele. With 4 entries and 2 alleles, transcriptRegions is 2,
			// and allele 1 takes entries 2 and 3, joined as "e2; e3".
			for (int j = 0; j < transcriptRegions; j++) {
				// We first need the entry that matches alleleNo
				String aaChange = split[alleleNo * transcriptRegions + j];

				// the encoding of the amino acid changes is a little bit messy.
				// The first time it is called,
				// the StringBuilder is null and I need to fill it with the
				// first amino acid change.
				// Each time it is called afterwards, I need to fill it with a
				// ; first.
				if (aaChanges == null) {
					aaChanges = new StringBuilder();
					aaChanges.append(aaChange);
				}
				else {
					aaChanges.append("; ");
					aaChanges.append(aaChange);
				}
			}
		}

		// Null values, or no transcript regions, give an empty string.
		return (aaChanges != null) ? aaChanges.toString() : "";
	}

}
