/*
 * Builds one VCF data line from the variants that share a single reference span at one locus.
 * addVariant turns each variant into a GT allele index (0 for the reference, 1 and up for entries
 * of uniqueAlternatives), plus a copy count, a per-allele read count for AD and a coverage value
 * for DP. The owning VcfGenotype, shared through the genotype field, calls the ploidy methods
 * before generateVcfDataLine: frequency ordering and least-frequent removal, minimum-ploidy
 * enforcement, germline filtering and REF overlap placement for overlapping (complex) subregions.
 * generateVcfDataLine then applies the chosen complex representation and writes the tab-separated
 * columns, with INFO built from annotations that all variants of an allele share.
 */
package com.zalvevio.baseimplementation.formats.vcf;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.base.algo.export.vcf.VcfExportAlgoParameters;
import com.zalvevio.api.clc.datatypes.bioinformatics.feature.CosmicDbQualifierRecognizer;
import com.zalvevio.api.clc.datatypes.bioinformatics.feature.QualifierRecognizer;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.VariantTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.Symbol;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceSequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Zygosity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * GT index 0 always stands for the reference allele, and GT index i for uniqueAlternatives.get(i -
 * 1), so the AD list, the ALT column and the GT values all use the same numbering.
 */
class SubRegion {
	private static final int GT_REF_INDEX = 0;

	/**
	 * Shared owner state: sibling subregions, genotype alleles, thresholds, the complex
	 * representation mode and the record sink all come from here.
	 */
	private final VcfGenotype genotype;
//	Variants
	private final List<Variant> subRegionVariants = new ArrayList<>();
	/**
	 * Parallel to subRegionVariants: entry k is the GT index that variant k was assigned, so
	 * indexOf on this list finds the first variant behind a GT index.
	 */
	private final List<Integer> subRegionVariantMapToGtIndex = new ArrayList<>();

//	GT
	private final List<Integer> uniqueGtIndices = new ArrayList<>();
	/**
	 * Copy count per GT index; slot 0 is created in the constructor and addAlleleToAltAndGt
	 * appends a slot for each new alternative.
	 */
	private final List<Integer> gtIndexCopyNumber = new ArrayList<>();
	/**
	 * Indices taken out by removeLeastFrequentGtAllele, one entry per removed copy, so
	 * nonComplexEnforceMinPloidy can restore them last-in first-out.
	 */
	private final Deque<Integer> removedLeastFrequentGtAllele = new ArrayDeque<>();

//	Vcf data line builders
	private final int startPosition;
	private final int endPosition;
	private final String reference;
	private final List<String> uniqueAlternatives = new ArrayList<>();
	private final Set<String> ids = new TreeSet<>();
	/**
	 * Read counts per allele string, keyed by the reference string for index 0; the values feed AD
	 * and the frequency calculations.
	 */
	private final Map<String, Integer> countPerUniqueAlternativeIncludingReference = new HashMap<>();
	private final List<Integer> coverageValues = new ArrayList<>();
	/**
	 * Cached average coverage, filled on first use by getDpValue.
	 */
	private Integer dpValue = null;
	/**
	 * Running total of every count passed to addReadCountToAd, including negative ones.
	 */
	private Integer adSum = 0;
	private int minPloidyEnforcedGtAlleles = 0;
	private Double reportQual = null;
	private boolean includeAnchorSymbol = false;
	/**
	 * Turned off as soon as one variant lacks a count or is not a MappingVariant; AD and
	 * frequencies are then not available.
	 */
	private boolean allVariantsContributeCount = true;
	private boolean allVariantsContributeCoverage = true;

//	Complex region handling
	private int refOverlapPloidy = 0;

	/**
	 * Per-copy or plain frequency of the least frequent allele, or null when no ordering could be
	 * made; removeLeastFrequentGtAllele removes nothing while it is null.
	 */
	public Double leastFrequentGtAlleleFrequency = null;
	public Integer lineNumber = null;
	/**
	 * Target ploidy for removeRefOverlapAllelesThatWereNotPlaced, set by the caller.
	 */
	public int removeRefOverlapPlacements = 0;


	/**
	 * The first variant fixes the span and the reference string for the whole subregion; later
	 * variants added through addVariant are not checked against them.
	 */
	SubRegion(VcfGenotype genotype, Variant v) {
		this.genotype = genotype;
		this.startPosition = v.getSequenceAlteration().getStart();
		this.endPosition = v.getSequenceAlteration().getEnd();
		this.reference = AlphabetTools.convertToString(validateSymbols(v.getSequenceAlteration().getReferenceSymbols()), VcfTools.ALPHABET);
		// An empty reference is an insertion, and VCF needs an anchor base in REF.
		if (this.reference.length() == 0) {
			includeAnchorSymbol = true;
		}
		// Seeds the reference read count and GT slot 0 with zero, so index 0 exists before any
		// alternative is added.
		countPerUniqueAlternativeIncludingReference.put(this.reference, 0);
		gtIndexCopyNumber.add(0);
		addVariant(v);
	}

	/**
	 * Registers one variant: it gets a GT index with copies counted from its Genotype annotation,
	 * its db_xrefs go into the ID set, and for a MappingVariant its count, coverage and QUAL feed
	 * AD, DP and the QUAL column.
	 */
	public void addVariant(Variant v) {
		subRegionVariants.add(v);
		final String alternative = AlphabetTools.convertToString(validateSymbols(v.getSequenceAlteration().getAlternativeSymbols()), VcfTools.ALPHABET);
		ids.addAll(v.getDbXrefs());

		// Filtered variants imported as REF overlap still get a GT index so their annotations and
		// counts stay mapped, but they add zero copies to the genotype.
		if (genotype.importedRefOverlapVariants && VcfGenotype.isFilteredVariant(v)) {
			final int gtIndex = addAlleleToAltAndGt(alternative, 0);
			subRegionVariantMapToGtIndex.add(gtIndex);
		} else {
			final int gtIndex = addAlleleToAltAndGt(alternative, getVariantAlleleCountFromGenotypeAnnotation(v));
			subRegionVariantMapToGtIndex.add(gtIndex);
		}
		// An empty alternative (a deletion) also needs the anchor base.
		if (!includeAnchorSymbol && alternative.length() == 0) {
			includeAnchorSymbol = true;
		}

		if (v instanceof MappingVariant) {
			final MappingVariant mappingVariant = (MappingVariant) v;
			if (mappingVariant.getCount() != null) {
				addReadCountToAd(alternative, mappingVariant.getCount());
			} else {
				allVariantsContributeCount = false;
			}

			if (mappingVariant.getCoverage() != null) {
				coverageValues.add(mappingVariant.getCoverage());
			} else {
				allVariantsContributeCoverage = false;
			}

			// Only non-reference alterations can raise QUAL, and the column keeps the maximum
			// seen, e.g. 12.5 and 40.0 give 40.0.
			if (!(mappingVariant.getSequenceAlteration() instanceof ReferenceSequenceAlteration)) {
				final Double qual = VariantTools.getQualAnnotation(mappingVariant);
				if (qual != null) {
					reportQual = (reportQual == null) ? qual : Math.max(reportQual, qual);
				}
			}
		} else {
			allVariantsContributeCount = false;
			allVariantsContributeCoverage = false;
		}
	}

// Region handling
	public boolean isComplexSubRegion() {
		// Another subregion of the same genotype that holds alleles and overlaps this span makes
		// this one complex; subregions with ploidy 0 are ignored.
		for (final SubRegion s : genotype.genotypeSubRegions) {
			if (s != this && 0 != s.getPloidy() && VcfGenotype.overlap(getStart(), getEnd(), s.getStart(), s.getEnd())) return true;
		}
		return false;
	}

	public int getPloidy() {
		return getGtValues().size();
	}

	/**
	 * True when every copy is REF; a subregion with no copies at all also counts as pure REF,
	 * since 0 equals 0.
	 */
	public boolean isPureRef() {return getGtValues().size() == this.gtIndexCopyNumber.get(GT_REF_INDEX);}

	/**
	 * For a pure REF subregion all copies count; otherwise only the ALT copies, e.g. GT 0/1/1
	 * gives 2.
	 */
	public int getAltAndPureRefPloidy() {
		if (isPureRef()) {
			return getPloidy();
		}else {
			return getPloidy() - this.getRefAlleleCopyNumber();
		}
	}

	public int getRefAlleleCopyNumber() {return gtIndexCopyNumber.get(GT_REF_INDEX);}

	public int getStart() {return startPosition;}

	public int getEnd() {return endPosition;}

	public List<Variant> getVariants() {return subRegionVariants;}

//		 Alleles and index
	public int removeLeastFrequentGtAllele() {
		// Relies on setGtAlleleFrequencyOrder having sorted uniqueGtIndices; removes one copy,
		// dropping the index entirely when its last copy goes, and returns the number of copies
		// removed (1 or 0).
		final Integer leastFrequentGtAlleleIndex = getLeastFrequentGtAlleleIndex();

		if (leastFrequentGtAlleleFrequency != null) {
			removedLeastFrequentGtAllele.add(leastFrequentGtAlleleIndex);
			if (1 < gtIndexCopyNumber.get(leastFrequentGtAlleleIndex)) {
				gtIndexCopyNumber.set(leastFrequentGtAlleleIndex, gtIndexCopyNumber.get(leastFrequentGtAlleleIndex)-1);
			} else {
				gtIndexCopyNumber.set(leastFrequentGtAlleleIndex, 0);
				uniqueGtIndices.remove(leastFrequentGtAlleleIndex);
			}
			return 1;
		}
		return 0;
	}

	/**
	 * Valid after setGtAlleleFrequencyOrder, which sorts the most frequent allele first.
	 */
	public Integer getLeastFrequentGtAlleleIndex() {
		return uniqueGtIndices.get(uniqueGtIndices.size()-1);
	}

	public Variant getLeastFrequentGtAlleleVariant() {
		// Returns the first variant mapped to the least frequent GT index.
		return subRegionVariants.get(subRegionVariantMapToGtIndex.indexOf(getLeastFrequentGtAlleleIndex()));
	}

	/**
	 * Sorts allele indices by descending frequency, per copy when useAlleleCopyNumber is set; e.g.
	 * REF depth 20 with 2 copies and ALT depth 20 with 1 copy at DP 40 give 0.25 and 0.5 per copy,
	 * so REF ends up last. Returns this for chaining.
	 */
	public SubRegion setGtAlleleFrequencyOrder(boolean useAlleleCopyNumber) {
		leastFrequentGtAlleleFrequency = null;
		if (0 < uniqueGtIndices.size() && hasFrequency()) {
			Collections.sort(uniqueGtIndices, new LeastFrequentAlleleIndexComparator(useAlleleCopyNumber));
			final Integer leastFrequentGtAlleleIndex = getLeastFrequentGtAlleleIndex();
			leastFrequentGtAlleleFrequency = useAlleleCopyNumber ?
				getAlleleFrequency(leastFrequentGtAlleleIndex)/gtIndexCopyNumber.get(leastFrequentGtAlleleIndex) :
				getAlleleFrequency(leastFrequentGtAlleleIndex)
			;
		}
		return this;
	}

	/**
	 * Frequencies exist only when every variant supplied both a count and a coverage.
	 */
	public boolean hasFrequency() {
		return (allVariantsContributeCoverage && allVariantsContributeCount);
	}

	public int getMinPloidyEnforcedGtAlleles() {
		return minPloidyEnforcedGtAlleles;
	}

	/**
	 * First puts back removed allele copies, most recently removed first, until ploidy reaches the
	 * minimum. Then, with frequencies, adds copies only to alleles at or above the germline
	 * threshold; without them, it raises a lone allele directly to the minimum. Returns whether
	 * anything changed.
	 */
	public boolean nonComplexEnforceMinPloidy () {
		boolean madeChange = false;

//		Reset removed alleles one by one up to min ploidy
		while (!removedLeastFrequentGtAllele.isEmpty() && getPloidy() < genotype.enforceMinPloidy) {
			final Integer gtAllele = removedLeastFrequentGtAllele.removeLast();

			if (!uniqueGtIndices.contains(gtAllele)) {
				uniqueGtIndices.add(gtAllele);
				gtIndexCopyNumber.set(gtAllele, 1);
			} else {
				gtIndexCopyNumber.set(gtAllele, gtIndexCopyNumber.get(gtAllele)+1);
			}
			madeChange = true;
		}

		if (hasFrequency()) {
			final int prePloidy = getPloidy();
			int germlinePloidy = 0;
			final List<Integer> germlineIndices = new ArrayList<>();
			final List<Integer> nonGermlineIndices = new ArrayList<>();
			for (final Integer index : uniqueGtIndices) {
				// Germline alleles are those whose depth over DP reaches the threshold; their
				// copies make up germlinePloidy.
				if (genotype.enforceMinPloidyGermlineThreshold <= getAlleleFrequency(index)) {
					germlinePloidy+=gtIndexCopyNumber.get(index);
					germlineIndices.add(index);
				} else {
					nonGermlineIndices.add(index);
				}
			}

//			Add to germline alleles until min ploidy
			if (0 < germlineIndices.size()) {
				// Each round re-sorts by per-copy frequency and adds one copy to the first
				// germline allele in that order, so an added copy lowers that allele's share for
				// the next round. Example with a minimum of 3: REF 0.5 and ALT 0.45, one copy
				// each, both germline, gives REF a second copy and GT 0/0/1.
				while (germlinePloidy < genotype.enforceMinPloidy) {
					setGtAlleleFrequencyOrder(true);
					for (final Integer index : uniqueGtIndices) {
						if (germlineIndices.contains(index)) {
							gtIndexCopyNumber.set(index, gtIndexCopyNumber.get(index) + 1);
							break;
						}
					}
					germlinePloidy+=1;
					madeChange = true;
				}
			}

			// Counts only the copies added by the germline step; restorations from the removed
			// deque happen before prePloidy is read.
			minPloidyEnforcedGtAlleles = getPloidy() - prePloidy;
		} else {
//			Special case for a single unique allele
			if (1 == uniqueGtIndices.size() && gtIndexCopyNumber.get(uniqueGtIndices.get(0)) < genotype.enforceMinPloidy) {
				gtIndexCopyNumber.set(uniqueGtIndices.get(0), genotype.enforceMinPloidy);
				madeChange = true;
			}
		}

		return madeChange;
	}

//		 Frequency filter
	public int removeAllelesBelowGermlineThreshold() {
		final List<Integer> nonGermlineIndices = new ArrayList<>();

		if (hasFrequency()) {
			for (final Integer index : uniqueGtIndices) {
				if (getAlleleFrequency(index) < genotype.enforceMinPloidyGermlineThreshold) {
					nonGermlineIndices.add(index);
				}
			}
			// Removal happens in a second loop so uniqueGtIndices is not changed while it is being
			// iterated.
			for (final Integer index : nonGermlineIndices) {
				gtIndexCopyNumber.set(index, 0);
				uniqueGtIndices.remove(index);
				genotype.removedAllelesBelowFractionThreshold++;
			}
		}

		return nonGermlineIndices.size();
	}

	/**
	 * Example: 2 genotype alleles overlap the region while this subregion holds 1 ALT copy and no
	 * REF, so 2 - 1 + 0 = 1 REF copy is left to place.
	 */
	public void setRefOverlapPloidy() {
//		Calculated as the genotype allele ploidy for overlapping alleles observed after removing region variants with non-overlapping positions
		refOverlapPloidy = getGenotypeAllelePloidyInRegion() - getPloidy() + getRefAlleleCopyNumber();
	}

	/**
	 * Counts the genotype alleles that VcfGenotype.overlapsWithAny reports as overlapping this
	 * subregion, one per allele list however many of its subregions overlap.
	 */
	public int getGenotypeAllelePloidyInRegion() {
		int regionalGenotypeAllelePloidy = 0;
		for (final List<SubRegion> genotypeAllele : genotype.genotypeAlleles) {
			if (VcfGenotype.overlapsWithAny(this, genotypeAllele)) {
				regionalGenotypeAllelePloidy += 1;
			}
		}
		return regionalGenotypeAllelePloidy;
	}

//		 Other complex region handling
	public boolean overlappingAltSubregionsHaveRoom() {
		// For each overlapping sibling that carries ALT copies, counts the genotype alleles over
		// the shared stretch only; when the sibling already has at least that many copies, there
		// is no room left and the result is false.
		for (final SubRegion s : genotype.genotypeSubRegions) {
			if (s != this && !s.isPureRef() && VcfGenotype.overlap(getStart(), getEnd(), s.getStart(), s.getEnd())) {
				int overlapGenotypeAllelePloidy = 0;
				for (final List<SubRegion> genotypeAllele : genotype.genotypeAlleles) {
					// The shared stretch is the intersection of the two spans, from the later
					// start to the earlier end.
					if (VcfGenotype.overlapsWithAny(Math.max(getStart(), s.getStart()), Math.min(getEnd(), s.getEnd()), genotypeAllele)) {
						overlapGenotypeAllelePloidy += 1;
					}
				}
				if (s.getPloidy() <= overlapGenotypeAllelePloidy) {
					return false;
				}
			}
		}
		return true;
	}

//		 REF placements
	public void setRefAlleleCopyNumber(int refCopyNumber) {
		// Keeps uniqueGtIndices in step with the copy count: 0 removes index 0, and a positive
		// count re-adds it (at the end of the list) only if it had no copies before.
		if (refCopyNumber == 0) {
			uniqueGtIndices.remove(Integer.valueOf(GT_REF_INDEX));
			gtIndexCopyNumber.set(GT_REF_INDEX,0);
		} else {
			if (gtIndexCopyNumber.get(GT_REF_INDEX) == 0) {
				uniqueGtIndices.add(GT_REF_INDEX);
			}
			gtIndexCopyNumber.set(GT_REF_INDEX, refCopyNumber);
		}
	}

	public Set<String> getIds() {return ids;}

	public void clearIds() {ids.clear();}

	/**
	 * Rebuilds the ID set from the variants still held, used after variants have been moved to
	 * another subregion.
	 */
	public void resetIds() {
		clearIds();
		for (final Variant v : subRegionVariants) {
			ids.addAll(v.getDbXrefs());
		}
	}

	public void subtractIds(Set<String> idsToRemoveIfPresent) {
		for (String idToRemove : idsToRemoveIfPresent) {
			ids.remove(idToRemove);
		}
	}

	/**
	 * In a complex subregion every variant here is marked heterozygous.
	 */
	public void setComplexVariantZygosityToHet() {
		if (isComplexSubRegion()) {
			for (final Variant v : subRegionVariants) {
				v.setZygosity(Zygosity.Heterozygous);
			}
		}
	}

	public boolean isInsertion() {return reference.length() == 0;}

	/**
	 * Appends alleles to the ALT list without GT copies, and with an AD entry of 0 when AD is
	 * written, so a REF line for an insertion still lists the alternatives of the main line.
	 */
	public void addAltAllelesWithZeroDepth(List<String> uniqueAlternativesToBeAdded) {
		for (final String alternative : uniqueAlternativesToBeAdded) {
			uniqueAlternatives.add(alternative);
			if (allVariantsContributeCount) {
				addReadCountToAd(alternative,0);
			}
		}
	}

	/**
	 * Lowers REF copies until ploidy is no higher than removeRefOverlapPlacements, then rewrites
	 * the Genotype annotations to match. Returns the REF-mapped variants that no longer carry a
	 * REF call; the caller removes them, this method does not.
	 */
	public List<Variant> removeRefOverlapAllelesThatWereNotPlaced() {
		final List<Variant> refVariantsToBeRemoved = new ArrayList<>();
		if (isPureRef()) { // just make sure
			return refVariantsToBeRemoved;
		}

		// Kept for scaling REF-variant counts to the reduced number of REF copies.
		final int originalRefCopyNumber = getRefAlleleCopyNumber();
		int refAllelesToRemove = 0;
		while (getPloidy() > removeRefOverlapPlacements && getRefAlleleCopyNumber() > 0) {
//			We remove one REF allele if it's removed from refoverlap sort
			setRefAlleleCopyNumber(getRefAlleleCopyNumber() - 1);
			refAllelesToRemove++;
		}

//		More REF alleles were placed in enforce min ploidy sort
		if (refAllelesToRemove > 0) {
			final int altRefPloidy = getRefAlleleCopyNumber();
			final List<Variant> altRefVariants = new ArrayList<>();
			final List<Variant> altVariants = new ArrayList<>();
			// Splits variants by their GT index: those mapped to index 0 carry the REF allele, all
			// others carry an ALT.
			for (int mapIdx = 0;  mapIdx < subRegionVariantMapToGtIndex.size(); mapIdx++) {
				if (subRegionVariantMapToGtIndex.get(mapIdx) == 0) {
					altRefVariants.add(subRegionVariants.get(mapIdx));
				} else {
					altVariants.add(subRegionVariants.get(mapIdx));
				}
			}

			// Genotype annotations write an empty allele as "-", so an empty reference is searched
			// as "-".
			final String gtAnnotRefAlleleSearchString = reference.equals("") ? "-" : reference;
//			Adjust genotype REF calls for ALT variants
			for (final Variant v : altVariants) {
				final Object genotypeAnnot = v.getFirstAnnotation("Genotype");
				if (genotypeAnnot != null && genotypeAnnot instanceof String) {
					String newGenotypeAnnot = "";
					int refAllelesInThisAltVariantGenotype = 0;

					// Keeps at most altRefPloidy REF elements per ALT annotation and drops the
					// rest; e.g. with reference A and altRefPloidy 1, "A/A/G" becomes "A/G", and
					// with altRefPloidy 0, "A/G" becomes "G".
					for (final String splitGenotypeElement : ((String) genotypeAnnot).split("/")) {
						if (splitGenotypeElement.equals(gtAnnotRefAlleleSearchString)) {
//							This alt variant contributes a REF allele
//									We only allow REF placement up to altRefPloidy (accounting for the ref variants with 0 effect)
							if( ! (refAllelesInThisAltVariantGenotype < altRefPloidy)) {
								continue;
//								If it needs to be fixed one will be removed, so we don't add it, and we can skip to next element
							}
							refAllelesInThisAltVariantGenotype++;
						}
//						Add active genotype calls to new genotype annot
						if (newGenotypeAnnot.equals("")) {
							newGenotypeAnnot+=splitGenotypeElement;
						} else {
							newGenotypeAnnot = newGenotypeAnnot.concat("/").concat(splitGenotypeElement);
						}
					}
					v.setAnnotation("Genotype", newGenotypeAnnot);
				}
			}

//			Set REF read depth and genotypes
			if (altRefPloidy > 0) {

//				When AD is added to FORMAT, we look at the depth, otherwise we look for variants with no GT alleles after having removed REF GT alleles
				if (allVariantsContributeCount && getAlleleDepth(0) == 0) {
					// With AD written and no REF reads at all, every REF variant is dropped.
					refVariantsToBeRemoved.addAll(altRefVariants);
				}


				int removedRefAlleles = 0;
				// Takes out refAllelesToRemove REF elements in total, in list order; a REF variant
				// left with no REF element is registered for removal, and the loop stops at the
				// first one that keeps any.
				for (final Variant v : altRefVariants) {
					final Object genotypeAnnot = v.getFirstAnnotation("Genotype");
					int refAllelesRemainingInThisRefVariant = 0;

					if (genotypeAnnot != null && genotypeAnnot instanceof String) {
						String newGenotypeAnnot = "";

						for (final String splitGenotypeElement : ((String) genotypeAnnot).split("/")) {
							if (splitGenotypeElement.equals(gtAnnotRefAlleleSearchString)) {
//								This alt variant contributes a REF allele
								if (refAllelesToRemove > removedRefAlleles) {
//									We remove a needed GT REF allele for larger #REF-1 variant
									removedRefAlleles++;
									continue; // Don't add this split element to new gt annotation
								}
								refAllelesRemainingInThisRefVariant++;
							}
//							Add active genotype calls to new genotype annot
							if (newGenotypeAnnot.equals("")) {
								newGenotypeAnnot += splitGenotypeElement;
							} else {
								newGenotypeAnnot = newGenotypeAnnot.concat("/").concat(splitGenotypeElement);
							}
						}
						v.setAnnotation("Genotype", newGenotypeAnnot);
					} else {
//						We have no genotype annotation, so we assume, that this represents "0" and handle it by placing REF alleles one by one to match removal
						if (refAllelesToRemove > removedRefAlleles) {
//									We remove a needed GT REF allele
							removedRefAlleles++;
						} else {
							// A REF variant without a Genotype annotation counts as a single REF
							// call.
							refAllelesRemainingInThisRefVariant++;
						}
					}

//					Registering variants for removal
//					If there are still REF Genotype calls in the REF variant, it is considered active, else it is removed
					if (refAllelesRemainingInThisRefVariant == 0) {
						refVariantsToBeRemoved.add(v);
					} else {
						break;
//						Because the active REF variants are at the end of the list, we can stop registering remove in this cycle
					}
				}

				if (allVariantsContributeCount) {
//					Adjusting REF depth, so the current depth scales down the same as the expected REF alleles
					for (final Variant v : altRefVariants) {
						if (!refVariantsToBeRemoved.contains(v)) {
							final MappingVariant mv = (MappingVariant) v;
							// Scales the count by the share of the original REF copies this
							// variant's annotation still holds, using integer division and never
							// going below 1; e.g. REF depth 30, 3 original copies and an
							// annotation count of 1 give 10. The cast holds because counts exist
							// only when all variants are MappingVariant.
							mv.setCount(
								Math.max(1, getAlleleDepth(0) * getVariantAlleleCountFromGenotypeAnnotation(mv) / originalRefCopyNumber)
							);
						}
					}
				}
			} else {
//				No REF placements in this region, all variants are removed
				refVariantsToBeRemoved.addAll(altRefVariants);
			}
		}
		return refVariantsToBeRemoved;
	}


// Private region
	private void setComplexRepresentation(boolean writeAnnotations) {
		// Only complex subregions that hold alleles change; the mode chosen on the genotype
		// decides how the REF overlap appears in the line.
		if (isComplexSubRegion() && 0 != getPloidy()) {

			if (genotype.complexRepresent.equals(VcfExportAlgoParameters.ComplexRepresent.REF_OVERLAP_ESTIMATE)) {
				if (!isPureRef()) {
					// Estimate mode: places refOverlapPloidy REF copies and gives REF the reads
					// that coverage has but AD lacks, e.g. DP 50 and AD sum 42 add 8.
					setRefAlleleCopyNumber(refOverlapPloidy);
					if (allVariantsContributeCount) {
						addReadCountToAd(reference, Math.max(0, getDpValue() - adSum));
					}
				}

			} else if (genotype.complexRepresent.equals(VcfExportAlgoParameters.ComplexRepresent.REF_OVERLAP)) {
				if (!isPureRef()) {
					if (allVariantsContributeCount) {
						if (getAlleleDepth(0) > 0) {
							// Moves every REF-mapped variant into a new subregion that becomes its
							// own VCF line, taking over this subregion's REF copy count before
							// those are cleared here.
							SubRegion refSubRegion = null;
							for (Integer mapIdx = 0; mapIdx < subRegionVariantMapToGtIndex.size(); mapIdx++) {
//								See if we have REF overlapping variants to make a new subregion from
								if (subRegionVariantMapToGtIndex.get(mapIdx) == 0) {
									final Variant refVariant = subRegionVariants.get(mapIdx);
									if (refSubRegion == null) {
										refSubRegion = new SubRegion(genotype, refVariant);
									} else {
										refSubRegion.addVariant(refVariant);
									}
								}
							}
							refSubRegion.setRefAlleleCopyNumber(getRefAlleleCopyNumber());
							for (final Variant refVariant : refSubRegion.getVariants()) {
								// Removing the REF variants also takes their reads out of REF AD
								// and their values out of coverage here.
								removeReferenceVariantAndAdAndDp(refVariant);
							}

							setRefAlleleCopyNumber(0);
							resetIds(); // Sync the ids to the remaining variants in this subregion
							// The ID sets are reset and subtracted so each db_xref is written on
							// only one of the two lines.
							refSubRegion.subtractIds(getIds());

//							Special case for insertions
							if (isInsertion()) {
								refSubRegion.addAltAllelesWithZeroDepth(uniqueAlternatives);
							}
							// The REF line is written to the genotype at once, before this
							// subregion's own line is built.
							genotype.addVcfRecord(refSubRegion.generateVcfDataLine(writeAnnotations));
						}
						// In either branch this line then carries refOverlapPloidy REF copies.
						setRefAlleleCopyNumber(refOverlapPloidy);
					} else {
						setRefAlleleCopyNumber(refOverlapPloidy);
					}
				}

			} else if (genotype.complexRepresent.equals(VcfExportAlgoParameters.ComplexRepresent.NO_REF_OVERLAP_STAR)) {
				// Star mode: the REF overlap becomes a "*" allele holding the overlap copies not
				// already REF, with the reads not covered by AD as its depth.
				addAlleleToAltAndGt("*", refOverlapPloidy - getRefAlleleCopyNumber());
				if (allVariantsContributeCount) {
					addReadCountToAd("*", Math.max(0, getDpValue() - adSum));
				}
			}
		}
	}

	/**
	 * Reverses what addVariant recorded for a REF variant: subtracts its count from REF AD and the
	 * AD sum, and drops its coverage value.
	 */
	private void removeReferenceVariantAndAdAndDp(Variant v) {
		if (v instanceof MappingVariant) {
			final MappingVariant mv = (MappingVariant) v;

			addReadCountToAd(reference, -mv.getCount());
			coverageValues.remove(mv.getCoverage());
		}

		// The map entry must go first, because indexOf needs the variant still in
		// subRegionVariants.
		subRegionVariantMapToGtIndex.remove(subRegionVariants.indexOf(v));
		subRegionVariants.remove(v);
	}

	/**
	 * Counts how often the variant's alternative (or "-" when empty) appears in its "/"-separated
	 * Genotype annotation; "A/G" with alternative G gives 1 and "G/G" gives 2.
	 */
	private int getVariantAlleleCountFromGenotypeAnnotation(Variant v) {
		Object genotypeAnnotationObject = v.getFirstAnnotation("Genotype");
		if (genotypeAnnotationObject != null && genotypeAnnotationObject instanceof String) {
			final String alternative = AlphabetTools.convertToString(validateSymbols(v.getSequenceAlteration().getAlternativeSymbols()), VcfTools.ALPHABET);
			final String genotypeAnnotation = (String) genotypeAnnotationObject;

			if (genotypeAnnotation.equalsIgnoreCase("complex")) {
				return 1;
			} else {
				final String gtAnnotAlleleSearchString = alternative.equals("") ? "-" : alternative;

				int alleleCount = 0;
				for (final String gtAnnotAllele : genotypeAnnotation.split("/")) {
					alleleCount += gtAnnotAllele.equalsIgnoreCase(gtAnnotAlleleSearchString) ? 1 : 0;
				}
				// No annotation, "complex", or no match all give one copy, so each added variant
				// contributes at least one copy unless the filtered REF-overlap branch passes 0.
				return alleleCount > 0 ? alleleCount : 1;
			}
		}
		return 1;
	}

	/**
	 * Depth over average coverage, e.g. 12 reads at DP 40 give 0.3; null when counts or coverage
	 * are missing.
	 */
	private Double getAlleleFrequency(Integer gtIdx) {
		if (hasFrequency()) {
			return getAlleleDepth(gtIdx) / (double) getDpValue();
		}
		return null;
	}

	/**
	 * Index 0 reads the reference count and index i reads uniqueAlternatives[i - 1]; null when AD
	 * is not kept.
	 */
	private Integer getAlleleDepth(Integer gtIdx) {
		if (allVariantsContributeCount) {
			if (gtIdx == 0) {
				return countPerUniqueAlternativeIncludingReference.get(this.reference);
			} else {
				return countPerUniqueAlternativeIncludingReference.get(uniqueAlternatives.get(gtIdx - 1));
			}
		}
		return null;
	}

	/**
	 * Expands copy counts into one entry per copy in uniqueGtIndices order; indices [1, 0] with
	 * copies 2 and 1 give [1, 1, 0].
	 */
	private List<Integer> getGtValues() {
		List<Integer> gtValues = new ArrayList<>();
		for (final Integer index : uniqueGtIndices) {
			for (int i = 0; i < gtIndexCopyNumber.get(index); i++) {
				gtValues.add(index);
			}
		}

		return gtValues;
	}

	/**
	 * Returns the GT index for the allele: 0 when it matches the reference ignoring case,
	 * otherwise its ALT position plus one, adding it first if new. The copies are then added to
	 * that index, or set when the index had no entry in uniqueGtIndices. Example: reference A,
	 * then G twice with one copy each gives index 1 with 2 copies.
	 */
	private int addAlleleToAltAndGt(String alternative, int alleleCount) {
		int currentIndex = 0;
		if (!reference.equalsIgnoreCase(alternative)) {
			if (!uniqueAlternatives.contains(alternative)) {
				uniqueAlternatives.add(alternative);
				gtIndexCopyNumber.add(0);
			}
			currentIndex = uniqueAlternatives.indexOf(alternative) + 1;
		}

		if (uniqueGtIndices.contains(currentIndex)) {
			gtIndexCopyNumber.set(currentIndex, gtIndexCopyNumber.get(currentIndex) + alleleCount);
		} else {
			uniqueGtIndices.add(currentIndex);
			gtIndexCopyNumber.set(currentIndex, alleleCount);
		}
		return currentIndex;
	}

	/**
	 * Negative counts are accepted and lower both the allele count and adSum.
	 */
	private void addReadCountToAd(String alternative, int count) {
		final int currentAlternativeCount = countPerUniqueAlternativeIncludingReference.containsKey(alternative) ? countPerUniqueAlternativeIncludingReference.get(alternative) : 0;
		countPerUniqueAlternativeIncludingReference.put(alternative, currentAlternativeCount + count);
		adSum += count;
	}

	/**
	 * Integer average of the coverage values over all variants, e.g. 30 and 31 give 30; computed
	 * once and cached.
	 */
	private int getDpValue() {
		if (dpValue == null && allVariantsContributeCoverage) {
			Integer dpSum = 0;
			for (final Integer dp : coverageValues) dpSum += dp;
			dpValue = dpSum / subRegionVariants.size();
		}
		return dpValue;
	}


// 	Common methods
	private void checkDpAndAdValue() {
		// Warns when the variants of one position report different coverage values; the location
		// is built with grouped numbers.
		if (allVariantsContributeCoverage) {
			Integer dpPrev = null;
			String warnPos = null;
			for (final Integer dp : coverageValues) {
				if (dpPrev != null && !dpPrev.equals(dp)) {
					warnPos = String.format(":  %s   %,d-%,d", genotype.chromosomeName, startPosition, endPosition);
				}
				dpPrev = dp;
			}
			if (warnPos != null) {
				String warnMsg = "Position with differing coverage";
				genotype.logWarn( warnMsg + ".  ");
				genotype.logEntry(warnMsg + warnPos);
			}
		}

		if (allVariantsContributeCount && allVariantsContributeCoverage) {
			// A summed AD above DP is also reported, only when both are available.
			if (adSum > getDpValue()) {
				String warnMsg = "Allele depth sum exceeds coverage at position";
				genotype.logWarn( warnMsg + ".  ");
				genotype.logEntry(warnMsg + String.format(":  %s   %,d-%,d", genotype.chromosomeName, startPosition, endPosition));
			}
		}

	}

	/**
	 * Sorts allele indices so the higher frequency comes first, treating differences up to 0.0001
	 * as equal. Ties fall through to higher integer QUAL first, then reference alterations first,
	 * then longer alterations first, then alteration strings in ascending order. Each index is
	 * represented by its first mapped variant.
	 */
	private class LeastFrequentAlleleIndexComparator implements Comparator<Integer> {
		private boolean useCopyNumber;

		private LeastFrequentAlleleIndexComparator(boolean useCopyNumber) {this.useCopyNumber = useCopyNumber;}

		@Override public int compare(Integer i1, Integer i2) {
			final double f1, f2;
			if (useCopyNumber) {
				f1 = getAlleleFrequency(i1)/gtIndexCopyNumber.get(i1);
				f2 = getAlleleFrequency(i2)/gtIndexCopyNumber.get(i2);
			} else {
				f1 = getAlleleFrequency(i1);
				f2 = getAlleleFrequency(i2);
			}

			if (f2 - f1 > 0.0001) {
				return 1;
			}
			if (f1 - f2 > 0.0001) {
				return -1;
			} else { // Same frequency, so we move to the next stage of sorting
				// The casts hold whenever frequencies exist, since counts and coverage are only
				// kept when every variant is a MappingVariant.
				final MappingVariant mv1 = (MappingVariant) subRegionVariants.get(subRegionVariantMapToGtIndex.indexOf(i1));
				final MappingVariant mv2 = (MappingVariant) subRegionVariants.get(subRegionVariantMapToGtIndex.indexOf(i2));
				final Object q1 = mv1.getFirstAnnotation("QUAL");
				final Object q2 = mv2.getFirstAnnotation("QUAL");
				if (q1 != null && q2 !=null && (q1 instanceof Double) && (q2 instanceof Double)) {
					// QUAL values are compared as truncated integers, so 30.2 and 30.9 tie.
					int qDiff = ((Double) q2).intValue() - ((Double) q1).intValue();
					if (qDiff != 0) {
						return qDiff;
					}
				}

				if (mv1.getSequenceAlteration() instanceof ReferenceSequenceAlteration && !(mv2.getSequenceAlteration() instanceof ReferenceSequenceAlteration)) {
					return -1;
				}
				if (mv2.getSequenceAlteration() instanceof ReferenceSequenceAlteration && !(mv1.getSequenceAlteration() instanceof ReferenceSequenceAlteration)) {
					return 1;
				}

				// The length of an alteration is the longer of its reference and alternative
				// symbols, so a 3-base deletion outranks a SNV.
				int vLenDiff = Math.max(mv2.getSequenceAlteration().getAlternativeSymbols().length, mv2.getSequenceAlteration().getReferenceSymbols().length)
					- Math.max(mv1.getSequenceAlteration().getAlternativeSymbols().length, mv1.getSequenceAlteration().getReferenceSymbols().length);

				if (vLenDiff != 0) {
					return vLenDiff;
				}
				int alterationComparison = mv1.getSequenceAlteration().getAlterationString().compareTo(mv2.getSequenceAlteration().getAlterationString());
				return alterationComparison;
			}
		}
	}


// Generate VCF data line
	public VcfDataLine generateVcfDataLine(boolean writeAntations) {
		// Applies the complex representation first, which changes REF copies, alleles and AD on
		// this object, and may write an extra REF line to the genotype, before the columns are
		// built.
		setComplexRepresentation(writeAntations);

		List<String> formatKeys = CreateList.with(VcfFormatMetaInformation.VcfFormatSupportedId.GT.key).done();
		List<String> sampleValues = new ArrayList<>();

//		Genotype representation
		StringBuilder gtStringBuilder = new StringBuilder();
		if (getPloidy()==0) {
			// A subregion without copies becomes a no-call ".", or no line at all (null) when
			// no-call records are not exported.
			if (!genotype.exportNoCallRecords) {return null;}
			gtStringBuilder.append(".");

		} else if (genotype.complexRepresent.equals(VcfExportAlgoParameters.ComplexRepresent.REF_OVERLAP_ESTIMATE)
			&& isComplexSubRegion() && getPloidy() == getRefAlleleCopyNumber()) {
//			Check for remaining alt
			boolean isHomRef = true;
			// A REF-only complex line in estimate mode is hom-ref only if no overlapping sibling
			// still carries an ALT; otherwise it is a no-call.
			for (final SubRegion s : genotype.genotypeSubRegions) {
				if (s!=this && VcfGenotype.overlap(getStart(), getEnd(), s.getStart(), s.getEnd()) && !s.isPureRef()) {
					isHomRef = false;
					break;
				}
			}
			if (isHomRef) {
				// Writes refOverlapPloidy zeros, e.g. 2 gives "0/0".
				for (int a = 0; a < refOverlapPloidy; a++) {
					gtStringBuilder.append((gtStringBuilder.length()==0 ? "" : "/")+0);
				}
			} else {
				if (!genotype.exportNoCallRecords) {return null;}
				gtStringBuilder.append(".");
			}

		}else {
			final List<Integer> gtValues = getGtValues();
			// GT indices are sorted so the line is written in ascending order, e.g. 0/1/1.
			Collections.sort(gtValues);
			for (final Integer index : gtValues) {
				gtStringBuilder.append((gtStringBuilder.length()==0 ? "" : "/")+index);
			}
		}
		sampleValues.add(gtStringBuilder.toString());

//		Allelic depth
		if (allVariantsContributeCount) {
			// The estimate and star modes write standard AD, other modes write CLCAD2; either way
			// the values follow GT numbering, REF first.
			if (genotype.complexRepresent.equals(VcfExportAlgoParameters.ComplexRepresent.REF_OVERLAP_ESTIMATE )
				|| genotype.complexRepresent.equals(VcfExportAlgoParameters.ComplexRepresent.NO_REF_OVERLAP_STAR )) {
				formatKeys.add(VcfFormatMetaInformation.VcfFormatSupportedId.AD.key);
			} else {
				formatKeys.add(VcfFormatMetaInformation.VcfFormatSupportedId.CLCAD2.key);
			}
			StringBuilder clcadStringBuilder = new StringBuilder();
			clcadStringBuilder.append(countPerUniqueAlternativeIncludingReference.get(reference));
			for (final String alternative : uniqueAlternatives) {
				clcadStringBuilder.append("," + countPerUniqueAlternativeIncludingReference.get(alternative));
			}
			sampleValues.add(clcadStringBuilder.toString());
		}

		if (allVariantsContributeCoverage) {
			formatKeys.add(VcfFormatMetaInformation.VcfFormatSupportedId.DP.key);
			sampleValues.add(getDpValue() + "");
		}

//		vcf dataline
		final Symbol anchorSymbol = includeAnchorSymbol ? getAnchorSymbol(genotype.referenceSymbolsSource, startPosition) : null;
		// VCF positions are 1-based while startPosition is 0-based; an anchored allele moves one
		// base left to include the preceding base, except at position 0, where the next base is
		// appended on the right instead. Example: an insertion at start 10 is written at VCF
		// position 10 with REF being the base at 0-based 9.
		final boolean isLeftShifted = includeAnchorSymbol && startPosition > 0;
		final int referenceVcfPosition = startPosition + 1 - (isLeftShifted ? 1 : 0);

		StringBuilder content = new StringBuilder();
		content.append(genotype.chromosomeName);
		content.append("\t" + referenceVcfPosition);
		content.append("\t" + getDbXrefsAsVcfIds(ids));
		content.append("\t" + anchorSymbolsIfNeeded(reference, anchorSymbol, startPosition == 0));
		content.append("\t" + getAlternativesAsString(uniqueAlternatives, anchorSymbol, startPosition == 0));
		// QUAL uses two decimals with a US locale so the decimal point does not depend on the
		// system locale.
		content.append("\t" + (reportQual != null ? String.format(Locale.US, "%.2f", reportQual) : "."));
		content.append("\t" + ".");
		if (writeAntations) {
			content.append("\t" + getInfoString(genotype.annotationToInfo));
		}
		else {
			content.append("\t" + ".");
		}

		content.append("\t" + getColonSplitString(formatKeys));
		content.append("\t" + getColonSplitString(sampleValues));
		content.append("\n");

		// The caller also gets the 0-based start and whether the record was shifted left for an
		// anchor.
		return new VcfDataLine(content.toString(), startPosition, isLeftShifted);
	}


// Utilities
	protected static String getColonSplitString(List<String> values) {
		// Joins values with ":" for the FORMAT and sample columns.
		StringBuilder stringBuilder = new StringBuilder();
		for (final String value : values) {
			stringBuilder.append(((stringBuilder.length()==0 ? "" : ":")+value));
		}
		return stringBuilder.toString();
	}

	/**
	 * Changes the passed array in place: synonyms are resolved and every value above 3 becomes N.
	 * It returns that same array when there are no gaps, and otherwise a new, shorter array with
	 * the negative (gap) values removed.
	 */
	protected static byte[] validateSymbols(byte[] symbols) {
//		Try converting synonyms
		VcfTools.ALPHABET.resolveSynonyms(symbols);

//			Drop gaps and replace symbols beyond the four bases with N
		int gaps=0;
		for(int i=0;i< symbols.length;i++){
			if(symbols[i] < 0){
				gaps++;
			} else if(symbols[i] > 3) {
				symbols[i]=VcfTools.N;
			}
		}
		if(gaps > 0){
			final byte[] filteredSymbols = new byte[symbols.length - gaps];
			int filteredIndex = 0;
			for(int i=0;i< symbols.length;i++){
				if(symbols[i] >= 0){
					filteredSymbols[filteredIndex] = symbols[i];
					filteredIndex++;
				}
			}
			return filteredSymbols;
		}
		return symbols;
	}

	protected static Symbol getAnchorSymbol(SymbolSource symbolSource, int position) {
		// Rejects positions outside the source, and sources of length 1, which have no
		// neighbouring base to anchor with.
		if (position < 0 || position > symbolSource.getLength() || symbolSource.getLength() == 1) {
			throw new IllegalArgumentException("Reference position not within range of symbol source or symbol source only contains one symbol.");
		}

		// Add symbol to the right side if position == 0, other side if it isn't
		if(position == 0) {
			// At position 0 there is no preceding base, so the base after it is used.
			return VcfTools.ALPHABET.getSymbol(VcfTools.ALPHABET.getSynonym(symbolSource.getSymbolIterator(position + 1, position+2).next()));
		}
		return VcfTools.ALPHABET.getSymbol(VcfTools.ALPHABET.getSynonym(symbolSource.getSymbolIterator(position - 1, position).next()));
	}

	protected static String anchorSymbolsIfNeeded(String symbols, Symbol anchorSymbol, boolean rightSideAnchor) {
		if(anchorSymbol == null) {
			return symbols;
		}

		// The anchor is appended for a right-side anchor and prepended otherwise.
		if(rightSideAnchor) {
			return symbols + anchorSymbol.getCharName();
		}
		return anchorSymbol.getCharName() + symbols;
	}

	protected static String getAlternativesAsString(List<String> alternatives, Symbol anchorSymbol, boolean rightSideAnchor) {
		if(alternatives.size() == 0) {
			return ".";
		}

		StringBuilder result = new StringBuilder();
		for(final String alternative : alternatives) {
			// The "*" allele never gets an anchor base.
			if(alternative.equals("*")) {
				result.append((result.length() > 0 ? "," : "") + "*");
			} else {
				result.append((result.length() > 0 ? "," : "") + anchorSymbolsIfNeeded(alternative, anchorSymbol, rightSideAnchor));
			}
		}
		return result.toString();
	}

	/**
	 * dbSNP references become "rs" plus the number, COSMIC references their full id, and anything
	 * else keeps its text with characters matched by the pattern replaced by "_". IDs are joined
	 * with ";", and an empty set gives ".".
	 */
	protected static String getDbXrefsAsVcfIds(final Set<String> dbXrefs) {
		StringBuilder stringBuilder = new StringBuilder();
		for (final String dbXref : dbXrefs) {
			final ClcKeyValue dbXrefKeyValue = new ClcKeyValue("db_xref", dbXref);
			String reference = QualifierRecognizer.getSnpDbQualifierRecognizer().getReference(dbXrefKeyValue);
			if (reference != null) {
				stringBuilder.append((stringBuilder.length() == 0 ? "" : ";") + "rs" + reference);
			} else
			{
				reference = QualifierRecognizer.getCosmicDbQualifierRecognizer().getReference(dbXrefKeyValue);
				if (reference != null) {
					stringBuilder.append((stringBuilder.length() == 0 ? "" : ";") + CosmicDbQualifierRecognizer.referenceToCompleteId(reference));
				} else
				{
					stringBuilder.append((stringBuilder.length() == 0 ? "" : ";")+VcfTools.WHITE_SPACE_OR_SEMI_COLON_PATTERN.matcher(dbXref).replaceAll("_"));
				}
			}
		}
		if (stringBuilder.length() == 0) {
			return ".";
		}
		return stringBuilder.toString();
	}

//	Annotation handling
	private Map<Object, Object[]> convergeAnnotations(List<Variant> variants) {
		// Keeps only annotations that every variant has with array-equal values; an empty variant
		// list yields an empty map without reaching the reduce calls.
		Set<Object> annotationKeys = new HashSet<>();
		for(final Variant variant : variants) {
			annotationKeys.addAll(variant.getAnnotationKeys());
		}

		Map<Object, Object[]> convergedAnnotations = new HashMap<>();
		for(final Object annotationKey : annotationKeys) {
			// The reduce result exists because the list is non-empty whenever any key was
			// collected.
			final boolean allHaveAnnotation = variants.stream().map(p -> p.getAnnotationKeys().contains(annotationKey)).reduce((a, b) -> a && b).get();
			if(!allHaveAnnotation) {
				continue;
			}
			final boolean allEqual = variants.stream().map(p -> Arrays.equals(p.getAnnotation(annotationKey), variants.get(0).getAnnotation(annotationKey))).reduce((a, b) -> a && b).get();

			if(allEqual) {
				convergedAnnotations.put(annotationKey, variants.get(0).getAnnotation(annotationKey));
			}
		}
		return convergedAnnotations;
	}

	protected Map<Integer, List<Variant>> generateAlleleToVariantsMap() {
		Map<Integer, List<Variant>> alleleIndexToVariants = new HashMap<>();
		// Lists the variants behind each GT index from 0 to the ALT count; alleles with no
		// variant, such as "*" or zero-depth alternatives, get an empty list.
		for(Integer gtIdx = 0; gtIdx <= uniqueAlternatives.size(); gtIdx++) {
			List<Variant> variants = new ArrayList<>();
			for (Integer mapIdx = 0; mapIdx < subRegionVariantMapToGtIndex.size(); mapIdx++) {
				if(subRegionVariantMapToGtIndex.get(mapIdx).equals(gtIdx)) {
					variants.add(subRegionVariants.get(mapIdx));
				}
			}
			alleleIndexToVariants.put(gtIdx, variants);
		}
		return alleleIndexToVariants;
	}

	protected String getInfoString(VcfAnnotationsToInfo annotationToInfo) {

		// Builds, for each annotation key that is a String, one value list per allele, empty where
		// that allele's variants do not agree, and hands the result to the INFO converter.
		Map<String, List<List<Object>>> keyToAllelesToValues = new LinkedHashMap<>();
		Map<Integer, List<Variant>> alleleIndexToVariants = generateAlleleToVariantsMap();
		Map<Integer, Map<Object, Object[]>> alleleIndexToAnnotations = new HashMap<>();

		Set<Object> allKeys = new HashSet<>();
		// convergeAnnotations runs twice per allele, once to collect keys and once to store the
		// map.
		for(final Integer alleleIndex : alleleIndexToVariants.keySet()) {
			allKeys.addAll(convergeAnnotations(alleleIndexToVariants.get(alleleIndex)).keySet());
			alleleIndexToAnnotations.put(alleleIndex, convergeAnnotations(alleleIndexToVariants.get(alleleIndex)));
		}

		final Set<String> allStringKeys = allKeys.stream()
			.filter(p -> p instanceof String)
			.map(p -> (String) p)
			.collect(Collectors.toSet());

		for(final String key : allStringKeys) {
			List<List<Object>> allelesToValues = new ArrayList<>();
			for(final Integer alleleIndex : alleleIndexToAnnotations.keySet()) {
				final Object[] values = alleleIndexToAnnotations.get(alleleIndex).get(key);
				// An allele without a converged value contributes an empty list, so every key
				// keeps one entry per allele.
				allelesToValues.add(values == null ? List.of() : Arrays.asList(values));
			}
			keyToAllelesToValues.put(key, allelesToValues);
		}

		return annotationToInfo.getInfoString(keyToAllelesToValues);
	}

	protected String getInfoString2(VcfAnnotationsToInfo annotationToInfo) {
		// Same convergence as getInfoString, but passes one key-value pair per key and allele,
		// with a null value where the allele has no converged value.
		Map<Integer, List<Variant>> alleleIndexToVariants = generateAlleleToVariantsMap();
		Map<Integer, Map<Object, Object[]>> alleleIndexToAnnotations = new HashMap<>();

		Set<Object> allKeys = new HashSet<>();
		for(final Integer alleleIndex : alleleIndexToVariants.keySet()) {
			allKeys.addAll(convergeAnnotations(alleleIndexToVariants.get(alleleIndex)).keySet());
			alleleIndexToAnnotations.put(alleleIndex, convergeAnnotations(alleleIndexToVariants.get(alleleIndex)));
		}

		final Set<String> allStringKeys = allKeys.stream()
			.filter(p -> p instanceof String)
			.map(p -> (String) p)
			.collect(Collectors.toSet());

		List<ClcKeyValue> annotations = new ArrayList<>();
		for(final String key : allStringKeys) {
			for(final Integer alleleIndex : alleleIndexToAnnotations.keySet()) {
				annotations.add(new ClcKeyValue(key,(alleleIndexToAnnotations.get(alleleIndex).get(key))));
			}
		}

		return annotationToInfo.getInfoString(annotations);
	}
}
