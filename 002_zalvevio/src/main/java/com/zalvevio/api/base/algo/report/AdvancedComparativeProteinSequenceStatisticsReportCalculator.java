/*
 * Builds the comparative protein statistics report for a list of sequences as one composite
 * element captioned "Protein statistics", with captioned sections added in a fixed order. Each
 * section is filled by a getter inherited from the abstract comparative protein calculator. After
 * each section is attached, checkStop() runs and progress is set to c/N, so progress climbs from 0
 * to exactly 1. The atom compositions are fetched once and shared by the counts and frequencies
 * sections. The amino acid histogram is included only when the number of sequences is within the
 * graphics limit.
 */
package com.zalvevio.api.base.algo.report;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.util.Collections;
import java.util.List;

public final class AdvancedComparativeProteinSequenceStatisticsReportCalculator extends
		AbstractComparativeProteinSequenceStatisticsReportCalculator {

	/**
	 * Passes every argument straight to the superclass constructor, so both checked exceptions
	 * come from there; this class adds no fields of its own.
	 */
	public AdvancedComparativeProteinSequenceStatisticsReportCalculator(
			ApplicationContext ctx, List<Sequence> reportCandidateSequences,
			boolean includeSingleLetterCode, String title)
			throws PersistenceException, InterruptedException {
		super(ctx, reportCandidateSequences, includeSingleLetterCode, title);
	}

	@Override
	protected List<ReportElement> createReportElements() throws InterruptedException {
		// c counts finished steps and N is the step total: there are 14 setProgress calls, the
		// first reporting 0/13 and the last 13/13 = 1.0. Adding or removing a section without
		// changing N would make the final value overshoot or fall short of 1.0.
		int c = 0;
		final int N = 13;
		// Root of the report tree; every section below becomes one of its children, in the order
		// added, and it is the only element returned.
		ReportCompositeElement titleCompElement = new ReportCompositeElement();
		titleCompElement.setCaption("Protein statistics");
		checkStop();
		// The post-increment passes the old value, so this first call reports 0.0 before any
		// section has been built.
		setProgress((double) c++ / N);

		// Seq Info
		ReportCompositeElement sectionSeqInfo = new ReportCompositeElement();
		sectionSeqInfo.setCaption("Sequence information");
		sectionSeqInfo.addReportElement(getSeqInfo());
		titleCompElement.addReportElement(sectionSeqInfo);
		checkStop();
		setProgress((double) c++ / N);

		// Half Life
		ReportCompositeElement sectionHalfLife = new ReportCompositeElement();
		sectionHalfLife.setCaption("Half-life");
		sectionHalfLife.addReportElement(getHalfLife());
		titleCompElement.addReportElement(sectionHalfLife);
		checkStop();
		setProgress((double) c++ / N);

		// Extinction coefficient
		ReportCompositeElement sectionExtinctionCoeff = new ReportCompositeElement();
		sectionExtinctionCoeff.setCaption("Extinction coefficient");
		sectionExtinctionCoeff.addReportElement(getExtinctionCoeff());
		titleCompElement.addReportElement(sectionExtinctionCoeff);
		checkStop();
		setProgress((double) c++ / N);
		
		// Computed once and passed to both the atom counts and the atom frequencies sections, so
		// both tables rest on the same compositions without computing them twice.
		List<MapOfCounts<String>> atomCompositions = getAtomCompositions();

		// Atomic composition
		ReportCompositeElement sectionCountsOfAtoms = new ReportCompositeElement();
		sectionCountsOfAtoms.setCaption("Counts of atoms");
			sectionCountsOfAtoms.addReportElement(getAtomCompositionReportElement(atomCompositions));
		titleCompElement.addReportElement(sectionCountsOfAtoms);
		checkStop();
		setProgress((double) c++ / N);

		// Atomic composition frequencies
		ReportCompositeElement sectionFrequenciesOfAtoms = new ReportCompositeElement();
		sectionFrequenciesOfAtoms.setCaption("Frequencies of atoms");
			// getAtomFreq derives the frequencies from the same list the counts section used just
			// above.
			sectionFrequenciesOfAtoms.addReportElement(getAtomFreqReportElement(getAtomFreq(atomCompositions)));
		titleCompElement.addReportElement(sectionFrequenciesOfAtoms);
		checkStop();
		setProgress((double) c++ / N);

		// Hydrophobicity
		ReportCompositeElement sectionCountsOfHydrophobicAndHydrophilicResidues = new ReportCompositeElement();
		sectionCountsOfHydrophobicAndHydrophilicResidues
				.setCaption("Counts of hydrophobic and hydrophilic residues");
		sectionCountsOfHydrophobicAndHydrophilicResidues
				.addReportElement(getHydroCount());
		titleCompElement
				.addReportElement(sectionCountsOfHydrophobicAndHydrophilicResidues);
		checkStop();
		setProgress((double) c++ / N);

		// Hydrophobicity frequency
		ReportCompositeElement sectionFrequenciesOfHydrophobicAndHydrophilicResidues = new ReportCompositeElement();
		sectionFrequenciesOfHydrophobicAndHydrophilicResidues
				.setCaption("Frequencies of hydrophobic and hydrophilic residues");
		sectionFrequenciesOfHydrophobicAndHydrophilicResidues
				.addReportElement(getHydroFreq());
		titleCompElement
				.addReportElement(sectionFrequenciesOfHydrophobicAndHydrophilicResidues);
		checkStop();
		setProgress((double) c++ / N);

		// Charge
		ReportCompositeElement sectionCountsOfChargedResidues = new ReportCompositeElement();
		sectionCountsOfChargedResidues.setCaption("Counts of charged residues");
		sectionCountsOfChargedResidues.addReportElement(getChargedCount());
		titleCompElement.addReportElement(sectionCountsOfChargedResidues);
		checkStop();
		setProgress((double) c++ / N);

		// Charge frequency
		ReportCompositeElement sectionFrequenciesOfChargedResidues = new ReportCompositeElement();
		sectionFrequenciesOfChargedResidues
				.setCaption("Frequencies of charged residues");
		sectionFrequenciesOfChargedResidues.addReportElement(getChargedFreq());
		titleCompElement.addReportElement(sectionFrequenciesOfChargedResidues);
		checkStop();
		setProgress((double) c++ / N);

		// Distribution of amino acids
		ReportCompositeElement sectionCountsOfAminoAcids = new ReportCompositeElement();
		sectionCountsOfAminoAcids.setCaption("Counts of amino acids");
		sectionCountsOfAminoAcids.addReportElement(getDistributionTable());
		titleCompElement.addReportElement(sectionCountsOfAminoAcids);
		checkStop();
		setProgress((double) c++ / N);

		// Distribution of amino acid frequencies
		ReportCompositeElement sectionFrequenciesOfAminoAcids = new ReportCompositeElement();
		sectionFrequenciesOfAminoAcids.setCaption("Frequencies of amino acids");
		sectionFrequenciesOfAminoAcids.addReportElement(getDistributionFreq());
		titleCompElement.addReportElement(sectionFrequenciesOfAminoAcids);
		checkStop();
		setProgress((double) c++ / N);

		// Distribution histogram
		if (seqArray.length <= SequenceStatisticsReportCalculatorConstants.SHOW_GRAPHICS_SEQ_LIMIT) {
			ReportCompositeElement sectionhistogram = new ReportCompositeElement();
			sectionhistogram
					.setCaption("Histogram of amino acid frequencies");
			sectionhistogram.addReportElement(getBackgroundDist());
			titleCompElement.addReportElement(sectionhistogram);
		}
		// Progress advances even when the histogram is skipped, so the step count and the final
		// 13/13 stay the same in both cases.
		checkStop();
		setProgress((double) c++ / N);

		// Annotation table
		ReportCompositeElement sectionCountsOfAnnotations = new ReportCompositeElement();
		sectionCountsOfAnnotations.setCaption("Counts of annotations");
		sectionCountsOfAnnotations.addReportElement(getFeatureList());
		titleCompElement.addReportElement(sectionCountsOfAnnotations);
		checkStop();
		setProgress((double) c++ / N);

		// Wraps the root in an immutable one-element list; callers get a single tree, not a flat
		// list of sections.
		return Collections.<ReportElement>singletonList(titleCompElement);
	}

}
