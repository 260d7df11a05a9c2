/*
 * Collects variants that share one start and end into a single VCF data line, tracking for each
 * allele its string, its genotype copy count and its read count, then renders the line with GT, AD
 * or CLCAD2 and DP sample fields. Variants arrive through the constructor and addVariant. The
 * grouper then calls methods such as computeMissing, filterAlleles and limitAlleles to adjust copy
 * counts against neighbouring groups in its lines list and its ploidy groups. Finally it calls
 * toVcfLine, which first runs splitOverlaps and so may emit an extra reference line into the
 * grouper's output. Allele index 0 always denotes the reference allele and index i denotes
 * altAlleles entry i-1, a scheme shared by alleleIndices, alleleOrder, alleleCounts and the
 * AlleleOrder comparator.
 */
package com.zalvevio.baseimplementation.formats.vcf;

import com.zalvevio.api.base.algo.export.vcf.VcfExportAlgoParameters.ComplexRepresent;
import com.zalvevio.api.base.util.CreateList;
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
import com.zalvevio.baseimplementation.formats.vcf.VcfHeader.StandardFormat;
import com.zalvevio.baseimplementation.formats.vcf.VcfInfoMetaDeclaration.InfoType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

class VcfVariantGroup {
	private final VcfGrouper exporter;
	/**
	 * Parallel to alleleIndices: position i there holds the allele index of the variant at
	 * position i here, so both lists must grow and shrink together, as addVariant and
	 * removeVariant do.
	 */
	private final List<Variant> variants = new ArrayList<>();
	private final List<Integer> alleleIndices = new ArrayList<>();
	/**
	 * Allele indices that currently carry genotype copies; computeFrequency sorts it so the last
	 * entry is the lowest ranked allele.
	 */
	private final List<Integer> alleleOrder = new ArrayList<>();
	/**
	 * Genotype copies per allele index; entry 0 is the reference, and registerAllele appends one
	 * entry per new alternative, keeping it aligned with altAlleles shifted by one.
	 */
	private final List<Integer> alleleCounts = new ArrayList<>();

	private final int start, end;
	private final String referenceAllele;
	private final List<String> altAlleles = new ArrayList<>();
	private final Set<String> dbXrefs = new TreeSet<>();
	/**
	 * Read counts keyed by allele string, written as the AD or CLCAD2 field; seeded with the
	 * reference at 0 so that field always has a reference value first.
	 */
	private final Map<String, Integer> alleleCountMap = new HashMap<>();
	private final List<Integer> coverages = new ArrayList<>();

	private Integer averageCoverage = null;
	/**
	 * Sum of every value passed to addCount, including the negative ones from removeVariant;
	 * splitOverlaps subtracts it from the average coverage to estimate unassigned reads.
	 */
	private Integer totalCount = 0;
	private int overlapCount = 0;
	private Double qual = null;
	/**
	 * Set when the reference or any added alternative is empty, which makes toVcfLine pad every
	 * allele with a neighbouring reference base.
	 */
	private boolean refEmpty = false;
	private boolean countsValid = true;
	private boolean coverageValid = true;
	/**
	 * Reference copies to assign when overlapping groups leave part of the covered ploidy
	 * unexplained; set by computeMissing and consumed by splitOverlaps.
	 */
	private int missingCount = 0;

	public Double frequency = null;
	public Integer cachedCount = null;
	/**
	 * Upper bound on total genotype copies that limitAlleles enforces by dropping reference
	 * copies.
	 */
	public int maxPloidy = 0;

	VcfVariantGroup(VcfGrouper exporter, Variant variant) {
		this.exporter = exporter;

		this.start = variant.getSequenceAlteration().getStart();
		this.end = variant.getSequenceAlteration().getEnd();

		// Only non-negative base indices survive normalizeBases, so an empty reference here marks
		// an insertion site.
		this.referenceAllele = AlphabetTools.convertToString(normalizeBases(variant.getSequenceAlteration().getReferenceSymbols()), VcfTools.dnaAlphabet);
		if (this.referenceAllele.length() == 0) {
			this.refEmpty = true;
		}
		alleleCountMap.put(this.referenceAllele, 0);
		// Slot 0 of alleleCounts belongs to the reference before any alternative is registered, so
		// alternatives start at index 1.
		alleleCounts.add(0);

		addVariant(variant);
	}

	public void addVariant(Variant variant) {
		
		variants.add(variant);
		
		String alt = AlphabetTools.convertToString(normalizeBases(variant.getSequenceAlteration().getAlternativeSymbols()), VcfTools.dnaAlphabet);

		dbXrefs.addAll(variant.getDbXrefs());

		// Filtered variants still contribute their allele to ALT but add no genotype copies when
		// the exporter excludes filtered calls.
		if (exporter.excludeFiltered && VcfGrouper.hasFilter(variant)) {
			int index = registerAllele(alt, 0);
			alleleIndices.add(index);
		} else {
			// For example a variant with Genotype "G/G" and alternative G adds two copies of G.
			int count = countGenotypeAlleles(variant);
			int index = registerAllele(alt, count);
			alleleIndices.add(index);
		}

		// A deletion yields an empty alternative, which also needs the padding base.
		if (!this.refEmpty && alt.length() == 0) {
			this.refEmpty = true;
		}

		if (variant instanceof MappingVariant) {
			MappingVariant mappingVariant = (MappingVariant) variant;

			// A missing read count or coverage, or any variant that is not a MappingVariant,
			// disables those fields for the whole group; nothing sets the flags back, so while
			// countsValid holds every variant is a MappingVariant.
			if (mappingVariant.getCount() != null) {
				addCount(alt, mappingVariant.getCount());
			} else {
				countsValid = false;
			}

			if (mappingVariant.getCoverage() != null) {
				coverages.add(mappingVariant.getCoverage());
			} else {
				coverageValid = false;
			}

			// QUAL is the maximum over non-reference variants; a variant without a QUAL annotation
			// leaves it unchanged.
			if (!(mappingVariant.getSequenceAlteration() instanceof ReferenceSequenceAlteration)) {
				Double varQual = VariantTools.getQualAnnotation(mappingVariant);
				if (varQual == null) {
					return;
				} else if (qual == null) {
					qual = varQual;
				} else {
					qual = Math.max(qual, varQual);
				}
			}
		} else {
			countsValid = false;
			coverageValid = false;
		}
	}

	/**
	 * Only other groups holding at least one genotype copy count as overlapping.
	 */
	public boolean hasOverlap() {

		for (VcfVariantGroup other : exporter.lines) {
			if (other != this && other.countAlleles() != 0 && VcfGrouper.overlaps(getStart2(), getEnd2(),
					other.getStart2(), other.getEnd2())) {
				return true;
			}
		}

		return false;
	}

	public int countAlleles() {
		return expandAlleleIndices().size();
	}

	/**
	 * True when every genotype copy is a reference copy, which also holds when there are no copies
	 * at all.
	 */
	public boolean isComplete() {
		return expandAlleleIndices().size() == alleleCounts.get(0);
	}

	/**
	 * Complete groups report all copies, others only non-reference copies; copies [0,1,1] give 2.
	 */
	public int getEffectiveCount() {
		if (isComplete()) {
			return countAlleles();
		} else {
			return countAlleles() - getRefCount();
		}
	}

	public int getRefCount() {
		return alleleCounts.get(0);
	}

	public int getStart2() {
		return start;
	}

	public int getEnd2() {
		return end;
	}

	public List<Variant> getVariants() {
		return variants;
	}

	/**
	 * Removes one copy of the lowest-ranked allele after computeFrequency has sorted alleleOrder,
	 * returning 0 without change when no frequency was computed. When its last copy goes, the
	 * index leaves alleleOrder by value (the Integer overload of remove), so getLastAlleleIndex
	 * then yields the next allele.
	 */
	public int consumeAllele() {
		Integer index = getLastAlleleIndex();
		if (frequency == null) {
			return 0;
		} else if (alleleCounts.get(index) > 1) {
			alleleCounts.set(index, alleleCounts.get(index) - 1);
			return 1;
		} else {
			alleleCounts.set(index, 0);
			alleleOrder.remove(index);
			return 1;
		}
	}

	public Integer getLastAlleleIndex() {
		return alleleOrder.get(alleleOrder.size() - 1);
	}

	/**
	 * Picks the first variant registered with the lowest-ranked allele index.
	 */
	public Variant getLastVariant() {
		return variants.get(alleleIndices.indexOf(getLastAlleleIndex()));
	}

	/**
	 * Sorting puts the highest frequency first, so frequency ends up holding the fraction of the
	 * lowest-ranked allele. With overlap set the fraction is divided by its copy count, so 0.6 of
	 * coverage over 2 copies gives 0.3. It stays null when there are no alleles or counts are
	 * invalid.
	 */
	public VcfVariantGroup computeFrequency(boolean overlap) {
		frequency = null;

		if (alleleOrder.size() > 0 && hasValidCounts()) {
			// Sort alleles by frequency, then QUAL and length
			Collections.sort(alleleOrder, new AlleleOrder(overlap));

			// Get the index of the last allele in the order
			Integer index = getLastAlleleIndex();

			// Store the frequency of that allele
			if (overlap) {
				frequency = getFrequency(index) / (double) alleleCounts.get(index);
			} else {
				frequency = getFrequency(index);
			}
		}

		return this;
	}

	public boolean hasValidCounts() {
		return coverageValid && countsValid;
	}

	public int getOverlapCount() {
		return overlapCount;
	}

	/**
	 * Tops up copies of alleles whose read fraction meets the threshold until the minimum ploidy
	 * is reached, then optionally drops copies of below-threshold alleles; overlapCount records
	 * how many copies the top-up added.
	 */
	public void filterAlleles() {
		if (hasValidCounts()) {
			int allelesBefore = countAlleles();
			int totalCount = 0;
			List<Integer> keep = new ArrayList<>();
			List<Integer> remove = new ArrayList<>();

			for (Integer index : alleleOrder) {
				if (getFrequency(index) >= exporter.alleleFractionThreshold) {
					totalCount += alleleCounts.get(index);
					keep.add(index);
				} else {
					remove.add(index);
				}
			}

			if (keep.size() > 0) {
				// Each round re-sorts by per-copy fraction and gives one more copy to the best
				// kept allele; with minPloidy 2 and one kept allele holding 1 copy, it ends with 2
				// copies.
				while (totalCount < exporter.minPloidy.intValue()) {
					this.computeFrequency(true);

					for (Integer index : alleleOrder) {
						if (keep.contains(index)) {
							alleleCounts.set(index, alleleCounts.get(index) + 1);
							break;
						}
					}

					totalCount++;
				}
			}

			overlapCount = countAlleles() - allelesBefore;

			// Copies of rejected alleles are removed only while the total stays above minPloidy,
			// walking from the end of the order, where computeFrequency(false) puts the lowest
			// fractions.
			if (exporter.removeBelowThreshold && remove.size() > 0
					&& countAlleles() > exporter.minPloidy.intValue()) {
				this.computeFrequency(false);
				int i = alleleOrder.size() - 1;
				while (i >= 0) {
					Integer index = alleleOrder.get(i);
					if (getFrequency(index) < exporter.alleleFractionThreshold && remove.contains(index)
							&& countAlleles() > exporter.minPloidy.intValue()) {
						exporter.maxPloidy = consumeAllele();
						i--;
					} else {
						break;
					}
				}
			}
		} else if (alleleOrder.size() == 1
				&& alleleCounts.get(alleleOrder.get(0)) < exporter.minPloidy.intValue()) {
			// Without read counts a single allele is simply raised to minPloidy copies, so 1 copy
			// with minPloidy 2 becomes 2.
			alleleCounts.set(alleleOrder.get(0), exporter.minPloidy);
		}
	}

	/**
	 * Sample sets overlapping this group minus its non-reference copies; 2 ploidy groups and 1
	 * alternative copy leave 1 missing copy.
	 */
	public void computeMissing() {
		missingCount = countMatchingSamples() - countAlleles() + getRefCount();
	}

	public int countMatchingSamples() {
		int n = 0;

		// Counts ploidy groups with any range overlapping this group's interval.
		for (List ranges : exporter.ploidyGroups) {
			if (VcfGrouper.overlapsAnyLocus(this, ranges)) {
				n++;
			}
		}

		return n;
	}

	/**
	 * Returns false as soon as an overlapping incomplete group has no more copies than the ploidy
	 * groups covering the shared interval, and true otherwise, including when no group overlaps.
	 */
	public boolean isUnshared() {
		for (VcfVariantGroup other : exporter.lines) {
			if (other != this && !other.isComplete() && VcfGrouper.overlaps(getStart2(), getEnd2(),
					other.getStart2(), other.getEnd2())) {

				int n = 0;
				for (List ranges : exporter.ploidyGroups) {
					if (VcfGrouper.overlapsAnyRange(Math.max(getStart2(), other.getStart2()), Math.min(getEnd2(),
							other.getEnd2()), ranges)) {
						// Sample set covering the shared interval
						n++;
					}
				}

				if (other.countAlleles() <= n) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Zero drops the reference from alleleOrder; a positive value re-adds it only when it had no
	 * copies before, so the reference is not listed twice on that path.
	 */
	public void setRefCount(int value) {
		if (value == 0) {
			alleleOrder.remove(Integer.valueOf(0));
			alleleCounts.set(0, 0);
		} else {
			if (alleleCounts.get(0) == 0) {
				alleleOrder.add(0);
			}

			alleleCounts.set(0, value);
		}
	}

	public Set<String> getDbXrefs() {
		return dbXrefs;
	}

	public void clearDbXrefs() {
		dbXrefs.clear();
	}

	/**
	 * Rebuilds cross-references from the variants still in the group, needed after removeVariant
	 * has moved reference variants out.
	 */
	public void resetDbXrefs() {
		clearDbXrefs();
		for (Variant variant : variants) {
			dbXrefs.addAll(variant.getDbXrefs());
		}
	}

	public void removeDbXrefs(Set<String> xrefs) {
		for (String xref : xrefs) {
			dbXrefs.remove(xref);
		}
	}

	public void markHeterozygous() {
		if (this.hasOverlap()) {
			for (Variant variant : variants) {
				variant.setZygosity(Zygosity.Heterozygous);
			}
		}
	}

	/**
	 * Unlike the refEmpty field, looks only at the reference allele, not at empty alternatives.
	 */
	public boolean isRefEmpty() {
		return referenceAllele.length() == 0;
	}

	/**
	 * Appends alleles to ALT without genotype copies or alleleCounts entries; with read counts
	 * enabled each gets at least a zero entry so the AD field has one value per ALT.
	 */
	public void addAltAlleles(List<String> altAlleles) {
		for (String alt : altAlleles) {
			this.altAlleles.add(alt);

			if (countsValid) {
				addCount(alt, 0);
			}
		}
	}

	/**
	 * Drops reference copies until the total is at most maxPloidy, rewrites Genotype annotations
	 * to match, and returns reference variants left without any reference copy. Complete groups
	 * return an empty list unchanged.
	 */
	public List<Variant> limitAlleles() {
		List<Variant> superfluousAlleles = new ArrayList<>();

		if (this.isComplete()) {
			return superfluousAlleles;
		}

		int refCount = getRefCount();
		int remove = 0;
		// Copies 0/0/1 with maxPloidy 2 remove one reference copy, leaving ploidy 1.
		while (countAlleles() > maxPloidy && getRefCount() > 0) {
			setRefCount(getRefCount() - 1);
			remove++;
		}

		if (remove > 0) {
			int ploidy = getRefCount(); // Reference count after removal
			List<Variant> refVariants = new ArrayList<>();
			List<Variant> altVariants = new ArrayList<>();

			for (int i = 0; i < alleleIndices.size(); i++) {
				if (alleleIndices.get(i) == 0) {
					refVariants.add(variants.get(i));
				} else {
					altVariants.add(variants.get(i));
				}
			}

			String ref;
			// Genotype strings use "-" for an empty allele, matching countGenotypeAlleles.
			if (referenceAllele.equals("")) {
				ref = "-";
			} else {
				ref = referenceAllele;
			}

			// Each alternative variant keeps at most ploidy reference tokens; "A/A/T" with
			// reference A and ploidy 1 becomes "A/T".
			for (Variant variant : altVariants) {

				Object genotype = variant.getFirstAnnotation("Genotype");
				if (genotype == null || !(genotype instanceof String)) {
					continue;
				}

				String oldGt = (String) genotype;
				String genotype2 = "";

				int countRef = 0;
				for (String allele : oldGt.split("/")) {
					if (allele.equals(ref)) {
						if (countRef < ploidy) {
							countRef++;
						} else {
							continue;
						}
					}

					if (genotype2.equals("")) {
						genotype2 += allele;
					} else {
						genotype2 = genotype2.concat("/").concat(allele);
					}
				}

				variant.setAnnotation("Genotype", genotype2);
			}

			// With no reference copies left, every reference variant is superfluous.
			if (ploidy <= 0) {
				for (Variant var : refVariants) {
					superfluousAlleles.add(var);
				}
			} else {
				// Reference variants with no supporting reads are all returned as superfluous; the
				// walk below may add some of them again.
				if (countsValid && getCountFor(0) == 0) {
					for (Variant var : refVariants) {
						superfluousAlleles.add(var);
					}
				}

				// Strips reference tokens across reference variants in list order until remove
				// tokens are gone, counting a variant without a Genotype string as one token.
				// Variants left with no reference token are superfluous, and the walk stops at the
				// first one that keeps a token.
				int sumRefToRemove = 0;

				for (Variant variant : refVariants) {

					Object o = variant.getFirstAnnotation("Genotype");
					int validRefCount = 0;
					if (o != null && o instanceof String) {
						String oldGt = (String) o;
						String genotype = "";

						for (String allele : oldGt.split("/")) {
							if (allele.equals(ref)) {
								if (remove > sumRefToRemove) {
									sumRefToRemove++;
									continue;
								}
								validRefCount++;
							}

							if (genotype.equals("")) {
								genotype += allele;
							} else {
								genotype = genotype.concat("/").concat(allele);
							}
						}

						variant.setAnnotation("Genotype", genotype);
					} else {
						if (remove > sumRefToRemove) {
							sumRefToRemove++;
						} else {
							validRefCount++;
						}
					}

					if (validRefCount != 0) {
						break;
					}

					Variant var = variant;
					superfluousAlleles.add(var);
				}

				// Remaining reference variants get reference reads scaled by their copies over the
				// original reference copies, at least 1; 30 reads and 1 of 3 copies give 10. The
				// cast holds because countsValid implies every variant is a MappingVariant.
				if (countsValid) {
					for (Variant variant : refVariants) {

						if (superfluousAlleles.contains(variant)) {
							continue;
						}

						MappingVariant variant2 = (MappingVariant) variant;
						variant2.setCount(Math.max(1, getCountFor(0) * countGenotypeAlleles(variant2) / refCount));
					}
				}
			}

		}

		return superfluousAlleles;
	}

	/**
	 * Adjusts reference copies, or adds a star allele, according to the exporter's complex
	 * representation; groups without overlap or without copies are left as they are.
	 */
	private void splitOverlaps(boolean overlap) {
		if (!hasOverlap() || countAlleles() == 0) {
		} else if (exporter.complexRepresent.equals(ComplexRepresent.REF_OVERLAP_ESTIMATE)) {

			if (isComplete()) {
			} else {
				// Unexplained ploidy becomes reference copies, and reads not assigned to any
				// allele are credited to the reference; coverage 50 with 40 counted reads adds 10.
				setRefCount(missingCount);

				if (countsValid) {
					addCount(referenceAllele, Math.max(0, getAverageCoverage() - totalCount));
				}
			}

		} else if (exporter.complexRepresent.equals(ComplexRepresent.REF_OVERLAP)) {
			if (isComplete()) {
				return;
			}

			// Without reference reads the missing ploidy is simply assigned to the reference.
			if (!countsValid || getCountFor(0) <= 0) {
				setRefCount(missingCount);
			} else {

				// Otherwise the reference variants move into a separate group written straight to
				// the output as its own line, and this group keeps its alternatives plus
				// missingCount reference copies.
				VcfVariantGroup newLine = null;
				for (Integer i = 0; i < alleleIndices.size(); i++) {
					if (alleleIndices.get(i) == 0) {
						Variant variant = variants.get(i);
						if (newLine == null) {
							newLine = new VcfVariantGroup(exporter, variant);
						} else {
							newLine.addVariant(variant);
						}
					}
				}
				// The new group takes over this group's reference copy count before those variants
				// are removed here.
				newLine.setRefCount(getRefCount());

				for (Variant variant : newLine.getVariants()) {
					removeVariant(variant);
				}

				setRefCount(0);
				resetDbXrefs();
				// Cross-references still on this group are removed from the new line so each
				// appears on one line only.
				newLine.removeDbXrefs(getDbXrefs());

				// With an empty reference the new line also lists this group's alternatives, each
				// without copies.
				if (isRefEmpty()) {
					newLine.addAltAlleles(altAlleles);
				}

				exporter.output.add(newLine.toVcfLine(overlap));
				setRefCount(missingCount);
			}
		} else if (exporter.complexRepresent.equals(ComplexRepresent.NO_REF_OVERLAP_STAR)) {
			
			// The star allele takes the copies this group does not explain, missingCount minus
			// reference copies; 2 sample sets and 1 alternative copy give one "*" copy, and its
			// reads are coverage not assigned to any allele.
			registerAllele("*", missingCount - getRefCount());
			
			if (countsValid) {
				addCount("*", Math.max(0, getAverageCoverage() - totalCount));
			}
		}
	}

	/**
	 * Used only for reference variants moved out by splitOverlaps, so their reads come off the
	 * reference count. The position is looked up before the variant leaves its list, and
	 * coverages.remove takes an Integer, so it removes one equal value.
	 */
	private void removeVariant(Variant variant) {
		if (variant instanceof MappingVariant) {
			MappingVariant mappingVariant = (MappingVariant) variant;
			addCount(referenceAllele, -mappingVariant.getCount());
			coverages.remove(mappingVariant.getCoverage());
		}

		alleleIndices.remove(variants.indexOf(variant));
		variants.remove(variant);
	}

	/**
	 * Counts Genotype tokens equal to the variant's alternative ("-" when empty), ignoring case,
	 * with a minimum of 1; a missing or "complex" genotype also gives 1. "A/G" with alternative G
	 * gives 1 and "G/G" gives 2.
	 */
	private int countGenotypeAlleles(Variant variant) {
		Object o = variant.getFirstAnnotation("Genotype");
		if (o == null || !(o instanceof String)) {
			return 1;
		}

		String alt = AlphabetTools.convertToString(normalizeBases(variant.getSequenceAlteration().getAlternativeSymbols()),
				VcfTools.dnaAlphabet);
		String genotype = (String) o;

		if (genotype.equalsIgnoreCase("complex")) {
			return 1;
		}

		String ref;
		if (alt.equals("")) {
			ref = "-";
		} else {
			ref = alt;
		}

		int count = 0;
		for (String allele : genotype.split("/")) {
			count += allele.equalsIgnoreCase(ref) ? 1 : 0;
		}

		return count > 0 ? count : 1;
	}

	/**
	 * Read fraction of an allele against the mean coverage, or null without valid counts and
	 * coverage.
	 */
	private Double getFrequency(Integer index) {
		return hasValidCounts() ? getCountFor(index) / (double) getAverageCoverage() : null;
	}

	/**
	 * Index 0 reads the reference entry, and index i the entry for altAlleles i-1.
	 */
	private Integer getCountFor(Integer index) {
		if (!countsValid) {
			return null;
		} else if (index == 0) {
			return alleleCountMap.get(referenceAllele);
		} else {
			return alleleCountMap.get(altAlleles.get(index - 1));
		}
	}

	/**
	 * Repeats each ordered index by its copy count; order [1,0] with 2 copies of 1 and 1 copy of 0
	 * gives [1,1,0].
	 */
	private List<Integer> expandAlleleIndices() {
		List<Integer> result = new ArrayList<>();

		for (Integer index : alleleOrder) {
			for (int i = 0; i < alleleCounts.get(index); i++) {
				result.add(index);
			}
		}

		return result;
	}

	/**
	 * The reference match ignores case, and a new alternative grows altAlleles and alleleCounts
	 * together. An index already in alleleOrder accumulates the count; otherwise its count is set,
	 * so the first registration fixes its starting copies.
	 */
	private int registerAllele(String allele, int count) {
		int index = 0;
		if (referenceAllele.equalsIgnoreCase(allele)) {
			index = 0;
		} else {
			if (!this.altAlleles.contains(allele)) {
				this.altAlleles.add(allele);
				alleleCounts.add(0);
			}

			index = this.altAlleles.indexOf(allele) + 1;
		}

		if (alleleOrder.contains(index)) {
			alleleCounts.set(index, alleleCounts.get(index) + count);
		} else {
			alleleOrder.add(index);
			alleleCounts.set(index, count);
		}

		return index;
	}

	/**
	 * Alleles not yet in the map start from 0, and negative values are accepted.
	 */
	private void addCount(String allele, int value) {
		int old = 0;
		if (alleleCountMap.containsKey(allele)) {
			old = alleleCountMap.get(allele);
		}

		alleleCountMap.put(allele, old + value);
		totalCount += value;
	}

	/**
	 * Integer mean of the recorded coverages, computed on first call and cached; 40 and 45 give
	 * 42. When coverageValid holds, every variant supplied one coverage, so the divisor matches
	 * the number of values.
	 */
	private int getAverageCoverage() {
		if (averageCoverage == null && coverageValid) {
			Integer total = 0;
			for (Integer value : coverages) {
				total += value;
			}

			averageCoverage = total / variants.size();
		}

		return averageCoverage;
	}

	/**
	 * Orders allele indices best first: higher frequency (per copy when overlap is set) beyond a
	 * 0.0001 tolerance, then higher integer QUAL, then reference before non-reference, then longer
	 * alteration, then alteration string. Each index is represented by the first variant
	 * registered with it, and the MappingVariant casts rely on computeFrequency sorting only with
	 * valid counts.
	 */
	private class AlleleOrder implements Comparator<Integer> {
		private boolean overlap;

		private AlleleOrder(boolean overlap) {
			this.overlap = overlap;
		}

		@Override
		public int compare(Integer i1, Integer i2) {

			double freq1, freq2;

			// Order first by frequency / count
			if (overlap) {
				freq1 = VcfVariantGroup.this.getFrequency(i1) / (double) alleleCounts.get(i1);
				freq2 = VcfVariantGroup.this.getFrequency(i2) / (double) alleleCounts.get(i2);
			} else {
				freq1 = VcfVariantGroup.this.getFrequency(i1);
				freq2 = VcfVariantGroup.this.getFrequency(i2);
			}

			if (freq2 - freq1 > 0.0001) {
				return 1;
			} else if (freq1 - freq2 > 0.0001) {
				return -1;
			}

			// Order by QUAL
			MappingVariant v1 = (MappingVariant) variants.get(alleleIndices.indexOf(i1));
			MappingVariant v2 = (MappingVariant) variants.get(alleleIndices.indexOf(i2));

			Object q1 = v1.getFirstAnnotation("QUAL");
			Object q2 = v2.getFirstAnnotation("QUAL");

			if (q1 != null && q2 != null && q1 instanceof Double && q2 instanceof Double) {
				int qualDiff = ((Double) q2).intValue() - ((Double) q1).intValue();
				if (qualDiff != 0) {
					return qualDiff;
				}
			}

			// Don't order by length if first is reference allele
			if (v1.getSequenceAlteration() instanceof ReferenceSequenceAlteration
					&& !(v2.getSequenceAlteration() instanceof ReferenceSequenceAlteration)) {
				return -1;
			} else if (v2.getSequenceAlteration() instanceof ReferenceSequenceAlteration
					&& !(v1.getSequenceAlteration() instanceof ReferenceSequenceAlteration)) {
				return 1;
			}

			// Order by allele length
			int lengthDiff = Math.max(v2.getSequenceAlteration().getAlternativeSymbols().length,
					v2.getSequenceAlteration().getReferenceSymbols().length)
					- Math.max(v1.getSequenceAlteration().getAlternativeSymbols().length,
							v1.getSequenceAlteration().getReferenceSymbols().length);
			if (lengthDiff != 0) {
				return lengthDiff;
			}

			// Order by allele string
			return v1.getSequenceAlteration().getAlterationString().compareTo(v2.getSequenceAlteration()
					.getAlterationString());
		}
	};

	/**
	 * Runs splitOverlaps first, which may change reference copies and emit another line, then
	 * assembles tab-separated CHROM, POS, ID, REF, ALT, QUAL, FILTER, INFO, FORMAT and one sample
	 * column.
	 */
	public LineEntry toVcfLine(boolean overlap) {
		splitOverlaps(overlap);

		List<String> formats = CreateList.with(StandardFormat.GT.key).done();
		List<String> samples2 = new ArrayList<>();

		StringBuilder gt = new StringBuilder();

		// GT is "." without copies, or in the estimate mode when an overlapping group holds only
		// reference copies; otherwise sorted indices, so [1,0,1] gives "0/1/1".
		if (countAlleles() == 0) {
			gt.append(".");
		} else if (this.exporter.complexRepresent.equals(ComplexRepresent.REF_OVERLAP_ESTIMATE) && hasOverlap()
				&& countAlleles() == getRefCount()) {
			gt.append(".");
		} else {
			List<Integer> indices = expandAlleleIndices();

			Collections.sort(indices);
			for (Integer index : indices) {
				gt.append((gt.length() == 0 ? "" : "/") + index);
			}
		}

		samples2.add(gt.toString());

		// Read counts follow ALT order with the reference first; the estimate and star modes use
		// the AD key, the others CLCAD2.
		if (countsValid) {
			if (this.exporter.complexRepresent.equals(ComplexRepresent.REF_OVERLAP_ESTIMATE)
					|| this.exporter.complexRepresent.equals(ComplexRepresent.NO_REF_OVERLAP_STAR)) {
				formats.add(StandardFormat.AD.key);
			} else {
				formats.add(StandardFormat.CLCAD2.key);
			}
			StringBuilder ad = new StringBuilder();
			ad.append(alleleCountMap.get(referenceAllele));
			for (String allele : altAlleles) {
				ad.append("," + alleleCountMap.get(allele));
			}
			samples2.add(ad.toString());
		}
		if (coverageValid) {
			formats.add(StandardFormat.DP.key);
			samples2.add("" + getAverageCoverage());
		}

		// Empty alleles need a padding base, normally the base before start, which shifts POS one
		// earlier; at start 0 the base is appended instead and POS stays 1. Reference AC and an
		// empty alternative after base G give REF GAC and ALT G.
		Symbol refSymbol = refEmpty ? getReferenceSymbol(exporter.symbolSource, start) : null;
		boolean addBase = refEmpty && start > 0;

		StringBuilder line = new StringBuilder();
		line.append(exporter.chromosome);
		line.append("\t" + (start + 1 - (addBase ? 1 : 0)));
		line.append("\t" + formatDbXrefs(dbXrefs));
		line.append("\t" + formatAllele(referenceAllele, refSymbol, start == 0));
		line.append("\t" + formatAlleles(altAlleles, refSymbol, start == 0));
		line.append("\t" + (qual != null ? String.format(Locale.US, "%.2f", qual) : "."));
		line.append("\t.");
		// INFO built from sample annotations is written only when overlap is true.
		if (overlap == true) {
			line.append("\t" + formatSamples(exporter.sampleData));
		} else {
			line.append("\t" + ".");
		}
		line.append("\t" + joinWithColon(formats));
		line.append("\t" + joinWithColon(samples2));
		line.append("\n");

		return new LineEntry(line.toString(), start, addBase);
	}

	protected static String joinWithColon(List<String> samples) {
		StringBuilder sb = new StringBuilder();

		for (String sample : samples) {
			sb.append((sb.length() == 0 ? "" : ":") + sample);
		}

		return sb.toString();
	}

	/**
	 * After synonym resolution, rewrites indices above 3 in place to nSymbolIndex and drops
	 * negative indices into a shorter copy; with no negatives the same array is returned.
	 */
	protected static byte[] normalizeBases(byte[] bases) {
		VcfTools.dnaAlphabet.resolveSynonyms(bases);

		int c = 0;
		for (int i = 0; i < bases.length; i++) {
			if (bases[i] >= 0) {
				if (bases[i] > 3) {
					bases[i] = VcfTools.nSymbolIndex;
				}
			} else {
				c++;
			}
		}

		if (c > 0) {
			byte[] result = new byte[bases.length - c];

			for (int i = 0, j = 0; i < bases.length; i++) {
				if (bases[i] >= 0) {
					result[j++] = bases[i];
				}
			}

			return result;
		} else {
			return bases;
		}
	}

	/**
	 * Reads the symbol at referencePos + 1 when referencePos is 0 and at referencePos - 1
	 * otherwise, converted through the alphabet's synonym; rejects positions outside the source
	 * and one-symbol sources.
	 */
	protected static Symbol getReferenceSymbol(SymbolSource source, int referencePos) {
		if (referencePos < 0 || referencePos > source.getLength() || source.getLength() == 1) {
			throw new IllegalArgumentException(
					"Reference position not within range of symbol source or symbol source only contains one symbol.");
		} else if (referencePos == 0) {
			return VcfTools.dnaAlphabet.getSymbol(VcfTools.dnaAlphabet.getSynonym(
					source.getSymbolIterator(referencePos + 1, referencePos + 2).next()));
		} else {
			return VcfTools.dnaAlphabet.getSymbol(VcfTools.dnaAlphabet.getSynonym(
					source.getSymbolIterator(referencePos - 1, referencePos).next()));
		}
	}

	/**
	 * Prepends the padding base, or appends it when appendBaseAtEnd is set; a null symbol leaves
	 * the allele unchanged.
	 */
	protected static String formatAllele(String allele, Symbol referenceSymbol, boolean appendBaseAtEnd) {
		return referenceSymbol == null ? allele : (appendBaseAtEnd ? allele + referenceSymbol.getCharName()
				: referenceSymbol.getCharName() + allele);
	}

	/**
	 * Writes "." for no alternatives, and the star allele is never padded.
	 */
	protected static String formatAlleles(List<String> alleles, Symbol referenceSymbol, boolean appendBaseAtEnd) {
		if (alleles.size() == 0) {
			return ".";
		}

		StringBuilder sb = new StringBuilder();

		for (String allele : alleles) {
			if (allele.equals("*")) {
				sb.append((sb.length() > 0 ? "," : "") + "*");
			} else {
				sb.append((sb.length() > 0 ? "," : "")
						+ formatAllele(allele, referenceSymbol, appendBaseAtEnd));
			}
		}

		return sb.toString();
	}

	/**
	 * Recognized SNP references become "rs" IDs and cosmic ones "COSM" IDs, while others have
	 * field separators replaced by "_"; entries are joined by ";" in TreeSet order, or "." when
	 * there are none.
	 */
	protected static String formatDbXrefs(Set<String> dbXrefs) {
		StringBuilder sb = new StringBuilder();

		for (String xref : dbXrefs) {
			ClcKeyValue kv = new ClcKeyValue("db_xref", xref);

			String reference = QualifierRecognizer.getSnpDbQualifierRecognizer().getReference(kv);
			if (reference != null) {
				sb.append((sb.length() == 0 ? "" : ";") + "rs" + reference);
				continue;
			}

			reference = QualifierRecognizer.getCosmicDbQualifierRecognizer().getReference(kv);
			if (reference != null) {
				sb.append((sb.length() == 0 ? "" : ";") + "COSM" + reference);
				continue;
			}

			sb.append((sb.length() == 0 ? "" : ";")
					+ VcfTools.fieldSeparatorPattern.matcher(xref).replaceAll("_"));
		}

		return sb.length() == 0 ? "." : sb.toString();
	}

	/**
	 * Keeps annotations present on every variant with array-equal values; an empty list yields an
	 * empty map, since no keys are collected and the reductions never run.
	 */
	private Map<Object, Object> collectCommonAnnotations(List<Variant> variants) {
		Set<Object> annotationKeys = new HashSet<>();
		for (Variant variant : variants) {
			annotationKeys.addAll(variant.getAnnotationKeys());
		}

		Map<Object, Object> result = new HashMap<>();
		for (final Object key : annotationKeys) {
			boolean present = variants.stream().map(variant -> variant.getAnnotationKeys().contains(key)).reduce(
							(bool1, bool2) -> bool1 && bool2).get();

			if (present) {
				boolean same = variants.stream().map(
						variant -> Arrays.equals(variant.getAnnotation(key), variants.get(0).getAnnotation(key)))
						.reduce((bool1, bool2) -> bool1 && bool2).get();
				if (same) {
					result.put(key, variants.get(0).getAnnotation(key));
				}
			}

		}
		return result;
	}

	/**
	 * Maps each allele index from 0 to altAlleles.size() to its variants in group order; indices
	 * without variants, such as "*", get an empty list.
	 */
	protected Map<Integer, List<Variant>> groupByAllele() {
		Map<Integer, List<Variant>> result = new HashMap<>();
		for (Integer i = 0; i <= altAlleles.size(); i++) {
			List<Variant> list = new ArrayList<>();
			for (Integer j = 0; j < alleleIndices.size(); j++) {
				if (alleleIndices.get(j).equals(i)) {
					list.add(variants.get(j));
				}
			}
			result.put(i, list);
		}

		return result;
	}

	/**
	 * Builds an INFO entry for each String key common within at least one allele group, as
	 * ID=value per allele group joined by commas, with an empty value where a group lacks the key.
	 * Every such key must be present in sampleData, and key order follows hash set iteration.
	 */
	protected String formatSamples(Map<String, VcfInfoMetaDeclaration> sampleData) {
		StringBuilder sb = new StringBuilder();
		Map<Integer, List<Variant>> groups = groupByAllele();
		Set<Object> commonKeys = new HashSet<>();

		Map<Integer, Map<Object, Object>> commonAnnotations = new HashMap<>();
		for (Integer allele : groups.keySet()) {
			commonKeys.addAll(collectCommonAnnotations(groups.get(allele)).keySet());
			commonAnnotations.put(allele, collectCommonAnnotations(groups.get(allele)));
		}

		for (String key : commonKeys.stream().filter(o -> o instanceof String).map(o -> (String) o).collect(
				Collectors.toSet())) {
			sb.append(sb.length() == 0 ? "" : ";");
			sb.append(sampleData.get(key).getId() + "=");

			StringBuilder tmp = new StringBuilder();
			boolean first = true;
			for (Integer allele : commonAnnotations.keySet()) {
				if (!first) {
					tmp.append(",");
				}
				first = false;
				tmp.append(formatInfoValues(commonAnnotations.get(allele).get(key), sampleData.get(key).getType()));
			}
			sb.append(tmp);
		}

		String result = sb.toString();
		return result.equals("") ? "." : result;
	}

	/**
	 * Joins array elements with "|", leaving null elements empty and writing NaN or infinite
	 * floats as empty, then applies the replacement table; [1.5, NaN] as FLOAT gives "1.5|".
	 */
	private String formatInfoValues(Object value, InfoType type) {
		StringBuilder sb = new StringBuilder();
		Object[] values = (Object[]) value;

		if (value == null || values.length == 0) {
			return sb.toString();
		}

		for (int i = 0; i < values.length; i++) {
			if (values[i] != null) {
				String tmp = values[i].toString();

				boolean isFloat = type == InfoType.FLOAT;
				boolean isNaN = isFloat ? Double.isNaN(Double.parseDouble(tmp)) : false;
				boolean isInf = isFloat ? Double.isInfinite(Double.parseDouble(tmp)) : false;

				// NaN and infinite float values are written as empty
				if (isFloat && (isNaN || isInf)) {
					tmp = "";
				}

				sb.append(tmp);
			}

			if (i + 1 < values.length) {
				sb.append("|");
			}
		}

		return applyReplacements(sb.toString());
	}

	/**
	 * Each key is used as a regular expression in turn, so later replacements act on earlier
	 * output, in the map's key iteration order.
	 */
	private String applyReplacements(String text) {
		String tmp = text;

		for (String match : VcfTools.replacements.keySet()) {
			tmp = tmp.replaceAll(match, VcfTools.replacements.get(match));
		}

		return tmp;
	}
}
