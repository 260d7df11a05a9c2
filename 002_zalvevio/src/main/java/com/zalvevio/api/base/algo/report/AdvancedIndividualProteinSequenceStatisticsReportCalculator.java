/*
 * Builds the statistics report for a single protein as one composite element captioned "Protein
 * statistics", adding captioned sections in a fixed order. Each section is filled by a getter
 * inherited from the abstract individual protein calculator. After each section, checkStop() runs
 * and progress is set to c/N. Unlike the comparative protein report, every section here is always
 * included, atoms get a composition section only, with no frequencies, and di-peptide count and
 * frequency tables close the report.
 */
package com.zalvevio.api.base.algo.report;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.util.Collections;
import java.util.List;

public final class AdvancedIndividualProteinSequenceStatisticsReportCalculator extends
		AbstractIndividualProteinSequenceStatisticsReportCalculator {

	/**
	 * Hands the protein and options to the superclass unchanged; both checked exceptions come from
	 * that constructor, and no state is added here.
	 */
	public AdvancedIndividualProteinSequenceStatisticsReportCalculator(
			ApplicationContext ctx, ProteinSequence protein,
			boolean convertToSingleLetters, String title)
			throws PersistenceException, InterruptedException {
		super(ctx, protein, convertToSingleLetters, title);
	}

	@Override
	protected List<ReportElement> createReportElements() throws InterruptedException {
		// Twelve setProgress calls report 0/11 up to 11/11 = 1.0. N must equal the number of
		// sections after the title, or the last value will not be exactly 1.
		int c = 0;
		final int N = 11;
		// Title
		ReportCompositeElement title = new ReportCompositeElement();
		title.setCaption("Protein statistics");
		checkStop();
		// The post-increment reports 0.0 here, before the first section is built.
		setProgress((double) c++ / N);

		// Seq Info
		ReportCompositeElement sectionSeqInfo = new ReportCompositeElement();
		sectionSeqInfo.setCaption("Sequence information");
		sectionSeqInfo.addReportElement(getSeqInfo());
		title.addReportElement(sectionSeqInfo);
		checkStop();
		setProgress((double) c++ / N);

		// Half Life
		ReportCompositeElement sectionHalfLife = new ReportCompositeElement();
		sectionHalfLife.setCaption("Half-life");
		sectionHalfLife.addReportElement(getHalfLife());
		title.addReportElement(sectionHalfLife);
		checkStop();
		setProgress((double) c++ / N);

		// Extinction coefficient
		ReportCompositeElement sectionExtinctionCoeff = new ReportCompositeElement();
		sectionExtinctionCoeff.setCaption("Extinction coefficient");
		sectionExtinctionCoeff.addReportElement(getExtinctionCoeff());
		title.addReportElement(sectionExtinctionCoeff);
		checkStop();
		setProgress((double) c++ / N);

		// Atomic Composition
		ReportCompositeElement sectionAtomicComposition = new ReportCompositeElement();
		sectionAtomicComposition.setCaption("Atomic composition");
			// The composition from getAtomComposition() goes straight into the report element; for
			// one protein no frequency section follows it.
			sectionAtomicComposition.addReportElement(getAtomCompositionReportElement(getAtomComposition()));
		title.addReportElement(sectionAtomicComposition);
		checkStop();
		setProgress((double) c++ / N);

		// Hydrophobicity
		ReportCompositeElement sectionCountsOfHydrophobicAndHydrophilicResidues = new ReportCompositeElement();
		sectionCountsOfHydrophobicAndHydrophilicResidues
				.setCaption("Count of hydrophobic and hydrophilic residues");
		sectionCountsOfHydrophobicAndHydrophilicResidues
				.addReportElement(getHydroCount());
		title.addReportElement(sectionCountsOfHydrophobicAndHydrophilicResidues);
		checkStop();
		setProgress((double) c++ / N);

		// Charge
		ReportCompositeElement sectionChargedCount = new ReportCompositeElement();
		sectionChargedCount.setCaption("Count of charged residues");
		sectionChargedCount.addReportElement(getChargedCount());
		title.addReportElement(sectionChargedCount);
		checkStop();
		setProgress((double) c++ / N);

		// Distribution Table
		ReportCompositeElement sectionDistributionTable = new ReportCompositeElement();
		sectionDistributionTable.setCaption("Amino acid distribution table");
		sectionDistributionTable.addReportElement(getDistributionTable());
		title.addReportElement(sectionDistributionTable);
		checkStop();
		setProgress((double) c++ / N);

		// Distribution Histogram
		ReportCompositeElement sectionDistributionHistogram = new ReportCompositeElement();
		sectionDistributionHistogram
				.setCaption("Amino acid distribution histogram");
		// No sequence-count limit applies here, so the histogram is built on every run for the one
		// protein.
		sectionDistributionHistogram.addReportElement(getBackgroundDist());
		title.addReportElement(sectionDistributionHistogram);
		checkStop();
		setProgress((double) c++ / N);

		// Annotation Table
		ReportCompositeElement sectionCountsOfAnnotations = new ReportCompositeElement();
		sectionCountsOfAnnotations.setCaption("Annotation table");
		sectionCountsOfAnnotations.addReportElement(getFeatureList());
		title.addReportElement(sectionCountsOfAnnotations);
		checkStop();
		setProgress((double) c++ / N);

		// Neighboring Count Table
		ReportCompositeElement sectionNeighboringCountTable = new ReportCompositeElement();
		sectionNeighboringCountTable.setCaption("Counts of di-peptides");
		// The di-peptide counts come before their frequencies, and both sections are the last two
		// children of the root.
		sectionNeighboringCountTable.addReportElement(getDiCharTable());
		title.addReportElement(sectionNeighboringCountTable);
		checkStop();
		setProgress((double) c++ / N);

		// Neighboring Frequency Table
		ReportCompositeElement sectionNeighboringFreqTable = new ReportCompositeElement();
		sectionNeighboringFreqTable.setCaption("Frequency of di-peptides");
		sectionNeighboringFreqTable.addReportElement(getDiCharFreqTable());
		title.addReportElement(sectionNeighboringFreqTable);
		checkStop();
		setProgress((double) c++ / N);

		// Returns an immutable one-element list holding the root, so the whole report is one tree.
		return Collections.<ReportElement>singletonList(title);
	}

}
