/*
 * Builds the statistics report for a single nucleotide sequence as one composite element captioned
 * "Nucleotide sequence statistics", adding captioned sections in a fixed order. After each
 * section, checkStop() runs and progress is set to c/N. Atom composition is shown both as
 * single-stranded and as double-stranded. Unlike the comparative report, the histogram is always
 * included, and di-nucleotide count and frequency tables come before the codon tables.
 */
package com.zalvevio.api.base.algo.report;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.util.Collections;
import java.util.List;

public final class AdvancedIndividualNucleotideSequenceStatisticsReportCalculator extends
		AbstractIndividualNucleotideSequenceStatisticsReportCalculator {

	/**
	 * Passes the context and sequence to the superclass unchanged; both checked exceptions come
	 * from that constructor.
	 */
	public AdvancedIndividualNucleotideSequenceStatisticsReportCalculator(
			ApplicationContext ctx, NucleotideSequence nuc)
			throws PersistenceException, InterruptedException {
		super(ctx, nuc);
	}

	@Override
	protected List<ReportElement> createReportElements() throws InterruptedException {
		int c = 0;
		// Ten setProgress calls report 0/9 up to 9/9 = 1.0, so N must match the number of sections
		// after the title.
		final int N = 9;

		// Title
		ReportCompositeElement title = new ReportCompositeElement();
		title.setCaption("Nucleotide sequence statistics");
		checkStop();
		// The post-increment makes this first report 0.0, before any section is built.
		setProgress((double) c++ / N);

		// Seq Info
		ReportCompositeElement sectionSeqInfo = new ReportCompositeElement();
		sectionSeqInfo.setCaption("Sequence information");
		sectionSeqInfo.addReportElement(getSeqInfo());
		title.addReportElement(sectionSeqInfo);
		checkStop();
		setProgress((double) c++ / N);

		// Melting temperature
		ReportCompositeElement sectionMeltingTemperature = new ReportCompositeElement();
		sectionMeltingTemperature.setCaption("Melting temperature - degrees Celsius");
		sectionMeltingTemperature.addReportElement(getMeltingTemp());
		title.addReportElement(sectionMeltingTemperature);
		checkStop();
		setProgress((double) c++ / N);

		// Annotation Table
		ReportCompositeElement sectionAnnotations = new ReportCompositeElement();
		sectionAnnotations.setCaption("Annotation table");
		sectionAnnotations.addReportElement(getFeatureList());
		title.addReportElement(sectionAnnotations);
		checkStop();
		setProgress((double) c++ / N);

		// Single Molecule Atomic Composition
		ReportCompositeElement sectionAtomicComposition = new ReportCompositeElement();
		sectionAtomicComposition.setCaption("Atomic composition");
			ReportCompositeElement sectionSingleMoleculeAtomicComposition = new ReportCompositeElement();
			sectionSingleMoleculeAtomicComposition.setCaption("As single-stranded");
			// The single-stranded composition comes from the inherited getAtomComposition(), while
			// the double-stranded one below is computed directly from the inherited seq field
			// through SequenceTools.
			sectionSingleMoleculeAtomicComposition.addReportElement(getAtomCompositionReportElement(getAtomComposition()));
			sectionAtomicComposition.addReportElement(sectionSingleMoleculeAtomicComposition);
			ReportCompositeElement sectionBiMoleculeAtomicComposition = new ReportCompositeElement();
			sectionBiMoleculeAtomicComposition.setCaption("As double-stranded");
			// This composition is used only for this subsection, since no frequencies section for
			// atoms exists in the single-sequence report.
			sectionBiMoleculeAtomicComposition.addReportElement(getAtomCompositionReportElement(SequenceTools.getDoubleStrandedAtomComposition(seq)));
			sectionAtomicComposition.addReportElement(sectionBiMoleculeAtomicComposition);
		title.addReportElement(sectionAtomicComposition);
		checkStop();
		setProgress((double) c++ / N);

		// Distribution Table
		ReportCompositeElement sectionDistribution = new ReportCompositeElement();
		sectionDistribution.setCaption("Nucleotide distribution table");
		sectionDistribution.addReportElement(getDistributionTable());
		title.addReportElement(sectionDistribution);
		checkStop();
		setProgress((double) c++ / N);

		// Distribution Histogram
		ReportCompositeElement sectionHistogram = new ReportCompositeElement();
		sectionHistogram.setCaption("Nucleotide distribution histogram");
		// No sequence-count limit applies here; the histogram is built on every run.
		sectionHistogram.addReportElement(getDistPlot());
		title.addReportElement(sectionHistogram);
		checkStop();
		setProgress((double) c++ / N);

		// Neighboring Counts Table
		ReportCompositeElement sectionNeighboringCountTable = new ReportCompositeElement();
		sectionNeighboringCountTable
				.setCaption("Counts of di-nucleotides");
		sectionNeighboringCountTable.addReportElement(getDiCharTable());
		title.addReportElement(sectionNeighboringCountTable);
		checkStop();
		setProgress((double) c++ / N);

		// Neighboring Counts Frequency
		ReportCompositeElement sectionNeighboringFreqTable = new ReportCompositeElement();
		sectionNeighboringFreqTable.setCaption("Frequency of di-nucleotides");
		sectionNeighboringFreqTable
				.addReportElement(getDiCharFreqTable());
		title.addReportElement(sectionNeighboringFreqTable);
		checkStop();
		setProgress((double) c++ / N);

		// Codon statistics
		ReportCompositeElement rootCodonStatistics = new ReportCompositeElement();
		rootCodonStatistics.setCaption("Codon statistics from coding regions");
		// Each table returned becomes its own child of the codon section, in array order; an empty
		// array leaves only the caption.
		ReportCompositeElement[] codonCountTables = getCodonCounts();
		for (int i = 0; i < codonCountTables.length; i++) {
			rootCodonStatistics.addReportElement(codonCountTables[i]);
		}
		title.addReportElement(rootCodonStatistics);
		checkStop();
		setProgress((double) c++ / N);

		// Returns an immutable one-element list holding the root, so callers receive a single tree
		// of sections.
		return Collections.<ReportElement>singletonList(title);
	}

}
