/*
 * Builds the comparative nucleotide statistics report for a list of sequences as one composite
 * element captioned "Nucleotide sequence statistics", with captioned sections added in a fixed
 * order. After each section, checkStop() runs and progress is set to c/N. Single-stranded and
 * double-stranded atom compositions are computed once per report, one map per sequence, and shared
 * by the atom counts and atom frequencies sections. Each of those sections nests a single-stranded
 * and a double-stranded subsection. The histogram appears only for sequence counts within the
 * graphics limit, and codon tables from getCodonCounts() are grouped under one final section.
 */
package com.zalvevio.api.base.algo.report;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdvancedComparativeNucleotideSequenceStatisticsReportCalculator extends
		AbstractComparativeNucleotideSequenceStatisticsReportCalculator {

	/**
	 * Forwards the context and sequences to the superclass; both checked exceptions come from that
	 * constructor.
	 */
	public AdvancedComparativeNucleotideSequenceStatisticsReportCalculator(
			ApplicationContext ctx, List<Sequence> seqs)
			throws PersistenceException, InterruptedException {
		super(ctx, seqs);
	}

	@Override
	protected List<ReportElement> createReportElements() throws InterruptedException {
		int c = 0;
		// Ten setProgress calls run from 0/9 to 9/9 = 1.0; adding a section means raising N by one
		// to keep the final value at 1.
		final int N = 9;
		// Title
		ReportCompositeElement title = new ReportCompositeElement();
		title.setCaption("Nucleotide sequence statistics");
		checkStop();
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
		sectionMeltingTemperature
				.setCaption("Melting temperatures - degrees Celsius");
		sectionMeltingTemperature.addReportElement(getMeltingTemp());
		title.addReportElement(sectionMeltingTemperature);
		checkStop();
		setProgress((double) c++ / N);

		// Annotation table
		ReportCompositeElement sectionCountsOfAnnotations = new ReportCompositeElement();
		sectionCountsOfAnnotations.setCaption("Counts of annotations");
		sectionCountsOfAnnotations.addReportElement(getFeatureList());
		title.addReportElement(sectionCountsOfAnnotations);
		checkStop();
		setProgress((double) c++ / N);
		
		// Both lists are built once here and reused below, so counts and frequencies for each
		// strand model come from identical data. Entry i of each list belongs to seqArray[i].
		List<MapOfCounts<String>> atomCompositions = getAtomCompositions();
		List<MapOfCounts<String>> atomCompositionsDS = getDoubleStrandedAtomCompositions();
		
		// Atomic composition
		ReportCompositeElement sectionCountsOfAtoms = new ReportCompositeElement();
		sectionCountsOfAtoms.setCaption("Counts of atoms");
			// Subsections are added single-stranded first, then double-stranded, and that order
			// fixes their order in the report.
			ReportCompositeElement sectionCountsOfAtomsSS = new ReportCompositeElement();
			sectionCountsOfAtomsSS.setCaption("As single-stranded");
			sectionCountsOfAtomsSS.addReportElement(getAtomCompositionReportElement(atomCompositions));
			sectionCountsOfAtoms.addReportElement(sectionCountsOfAtomsSS);
			ReportCompositeElement sectionCountsOfAtomsDS = new ReportCompositeElement();
			sectionCountsOfAtomsDS.setCaption("As double-stranded");
			sectionCountsOfAtomsDS.addReportElement(getAtomCompositionReportElement(atomCompositionsDS));
			sectionCountsOfAtoms.addReportElement(sectionCountsOfAtomsDS);
		title.addReportElement(sectionCountsOfAtoms);
		checkStop();
		setProgress((double) c++ / N);

		// Atomic composition frequencies
		ReportCompositeElement sectionFrequenciesOfAtoms = new ReportCompositeElement();
		sectionFrequenciesOfAtoms.setCaption("Frequencies of atoms");
			ReportCompositeElement sectionFrequenciesOfAtomsSS = new ReportCompositeElement();
			sectionFrequenciesOfAtomsSS.setCaption("As single-stranded");
			sectionFrequenciesOfAtomsSS.addReportElement(getAtomFreqReportElement(getAtomFreq(atomCompositions)));
			sectionFrequenciesOfAtoms.addReportElement(sectionFrequenciesOfAtomsSS);
			ReportCompositeElement sectionFrequenciesOfAtomsDS = new ReportCompositeElement();
			sectionFrequenciesOfAtomsDS.setCaption("As double-stranded");
			// Frequencies for the double-stranded model are derived from the same list used for
			// its counts above.
			sectionFrequenciesOfAtomsDS.addReportElement(getAtomFreqReportElement(getAtomFreq(atomCompositionsDS)));
			sectionFrequenciesOfAtoms.addReportElement(sectionFrequenciesOfAtomsDS);
		title.addReportElement(sectionFrequenciesOfAtoms);
		checkStop();
		setProgress((double) c++ / N);

		// Distribution of nucleotides
		ReportCompositeElement sectionDistributionTable = new ReportCompositeElement();
		sectionDistributionTable.setCaption("Counts of nucleotides");
		sectionDistributionTable.addReportElement(getDistributionTable());
		title.addReportElement(sectionDistributionTable);
		checkStop();
		setProgress((double) c++ / N);

		// Nucleotide frequencies
		ReportCompositeElement sectionDistributionTableFreq = new ReportCompositeElement();
		sectionDistributionTableFreq.setCaption("Frequencies of nucleotides");
		sectionDistributionTableFreq.addReportElement(getDistributionTableFreq());
		title.addReportElement(sectionDistributionTableFreq);
		checkStop();
		setProgress((double) c++ / N);

		// Distribution histogram
		if (seqArray.length <= SequenceStatisticsReportCalculatorConstants.SHOW_GRAPHICS_SEQ_LIMIT) {
			ReportCompositeElement sectionhistogram = new ReportCompositeElement();
			sectionhistogram.setCaption("Histogram of nucleotide frequencies");
			sectionhistogram.addReportElement(getDistPlot());
			title.addReportElement(sectionhistogram);
		}
		// Progress still advances when the histogram is skipped, so the run ends at 9/9 either
		// way.
		checkStop();
		setProgress((double) c++ / N);

		// Codon statistics
		ReportCompositeElement rootCodonStatistics = new ReportCompositeElement();
		rootCodonStatistics.setCaption("Codon statistics from coding regions");
		// Each table returned is added as its own child, in array order. An empty array leaves the
		// codon section with its caption and no tables.
		ReportCompositeElement[] codonCountTables = getCodonCounts();
		for (int i = 0; i < codonCountTables.length; i++) {
			rootCodonStatistics.addReportElement(codonCountTables[i]);
		}
		title.addReportElement(rootCodonStatistics);
		checkStop();
		setProgress((double) c++ / N);

		return Collections.<ReportElement>singletonList(title);
	}

	/**
	 * Builds one double-stranded composition per entry of seqArray, in the same index order, so
	 * the result lines up with getAtomCompositions(). An empty array yields an empty list; the
	 * list is presized to the sequence count.
	 */
	private final List<MapOfCounts<String>> getDoubleStrandedAtomCompositions() {
		List<MapOfCounts<String>> compositions = new ArrayList<MapOfCounts<String>>(seqArray.length);
		for (int i = 0; i < seqArray.length; i++) {
			compositions.add(SequenceTools.getDoubleStrandedAtomComposition(seqArray[i]));
		}
		return compositions;
	}
	
}
