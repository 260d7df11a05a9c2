/*
 * Builds side-by-side protein statistics for several sequences, one report column per sequence, as
 * report tables (extinction coefficients, N-terminal half-life, charge and polarity counts and
 * fractions, general info, amino acid distribution) and one histogram plot. Every table method
 * follows the same pattern: column 0 holds row labels, column i+1 holds values for seqArray[i],
 * and the grid is wrapped in a ClcReportTableModel. The inherited formatter nf is shared mutable
 * state: each method sets the digit options it needs before formatting, and settings it leaves
 * unset stay as the previously called method left them. The plot path runs getBackgroundDist, then
 * addDistributionData for each sequence, then optionally addBackgroundDistribution.
 */
package com.zalvevio.api.clc.base.algo.report;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.DistributionCalculator;
import com.zalvevio.api.clc.datatypes.graph.AssociativeDataSeries;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlot;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlotImpl;
import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.clc.util.bioinformatics.ProteinStatisticTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.annotation.ArrayAnnotationData;
import com.zalvevio.api.free.datatypes.bioinformatics.chemistry.HalfLife;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.Symbol;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.List;

/**
 * Subclasses reuse these final builders; the protein-specific casts to ProteinSequence assume
 * every sequence passed in is a protein.
 */
public abstract class AbstractComparativeProteinSequenceStatisticsReportCalculator extends AbstractComparativeSequenceStatisticsReportCalculator {

	/**
	 * When true, the frequency table gains an extra last column and the plot gains an extra series
	 * for the background distribution.
	 */
	private final boolean useBackgroundDist;
	/**
	 * Used as the lookup key for AminoAcidBackgroundDistributions and also as the column header,
	 * history parameter and series name.
	 */
	private final String backgroundDist;
	/**
	 * Selects the calculation variant handed to ProteinStatisticTools.getExtinctionCoeff.
	 */
	private final ProteinStatisticTools.ExtinctionCoeff extinctionCoeff;

	public AbstractComparativeProteinSequenceStatisticsReportCalculator(ApplicationContext applicationContext, List<Sequence> sequences, boolean useBackgroundDist, String backgroundDist, ProteinStatisticTools.ExtinctionCoeff extinctionCoeff) throws InterruptedException {
		// The superclass receives the sequence list; the fields set here only steer which columns
		// and series are produced.
		super(applicationContext, sequences);
		this.useBackgroundDist = useBackgroundDist;
		this.backgroundDist = backgroundDist;
		this.extinctionCoeff = extinctionCoeff;
	}

	protected final ReportTableElement getExtinctionCoeff() {
		nf.setMaximumFractionDigits(3);
		nf.setParseIntegerOnly(false);

		String[] columnNames = new String[seqArray.length + 1];
		columnNames[0] = "Conditions";
		// Entries line up with rowHeaders and are shown when the protein has no absorbing
		// residues.
		String[] defaultString = new String[] { "No Trp, Tyr or Cys in protein", "not visible by UV spectrophotometry", "No Trp, Tyr or Cys in protein", "not visible by UV spectrophotometry" };
		String[] rowHeaders = new String[] { "Non-reduced cysteines Extinction coefficient at 280nm", "Non-reduced cysteines Absorption at 280nm 0.1% (=1 g/l)", "Reduced cysteines Extinction coefficient at 280nm",
				"Reduced cysteines Absorption at 280nm 0.1% (=1 g/l)" };

		String[][] columns = new String[rowHeaders.length][columnNames.length];

		for (int i = 0; i < columns.length; i++) {
			columns[i][0] = rowHeaders[i];
		}

		for (int i = 0; i < seqArray.length; i++) {
			columnNames[i + 1] = seqArray[i].getName();

			// Even indices (0, 2) are extinction coefficients and odd indices (1, 3) are
			// absorbances, matching the four row headers.
			double[] values = ProteinStatisticTools.getExtinctionCoeff(seqArray[i], extinctionCoeff);
			for (int j = 0; j < values.length; j += 2) {
				// The test reads values[0] for every row, so when the first coefficient is not
				// positive all four rows of that column show the default text.
				if (!(values[0] > 0)) {
					columns[j][i + 1] = defaultString[j];
				} else {
					// Coefficients are printed as whole numbers, while the odd-row loop below
					// switches back to three decimals for absorbances.
					nf.setMaximumFractionDigits(0);
					columns[j][i + 1] = nf.format(values[j]);
				}
			}

			for (int j = 1; j < values.length; j += 2) {
				if (!(values[0] > 0)) {
					columns[j][i + 1] = defaultString[j];
				} else {
					nf.setMaximumFractionDigits(3);
					columns[j][i + 1] = nf.format(values[j]);
				}
			}
		}
		ClcReportTableModel model = new ClcReportTableModel(columnNames, columns);
		return new ReportTableElement(model, true);

	}

	protected final ReportTableElement getHalfLife() {
		// The first sequence's alphabet is used to interpret the leading residue of every
		// sequence, so all sequences are expected to share it; each sequence must also be
		// non-empty for index 0 to exist.
		Alphabet alpha = seqArray[0].getAlphabet();

		String[] columnNames = new String[seqArray.length + 1];
		columnNames[0] = "Information";

		String[] rowNames = new String[] { "N-terminal aa", "Half-life mammals", "Half-life yeast", "Half-life E.Coli" };

		String[][] tableStrings = new String[rowNames.length][columnNames.length];

		for (int i = 0; i < tableStrings.length; i++) {
			tableStrings[i][0] = rowNames[i];
		}

		for (int j = 0; j < seqArray.length; j++) {
			HalfLife hLife;
			byte firstChar = seqArray[j].getResidueIndexAt(0);

			// Indices at or above size() are ambiguity codes, which have no half-life annotation,
			// so a placeholder with the same text for all three organisms is used instead.
			if (firstChar >= alpha.size()) {
				hLife = new HalfLife("Ambiguity at N-terminal", "Ambiguity at N-terminal", "Ambiguity at N-terminal");
			} else {
				// Looks up the "half-life" array annotation for this residue index, following
				// synonyms, and casts the result to HalfLife.
				hLife = (HalfLife) AlphabetTools.getResidueAnnotationFollowSynonyms(alpha, (ArrayAnnotationData) alpha.getAnnotation("half-life"), "halfLife", firstChar);
			}

			tableStrings[0][j + 1] = alpha.getSymbol(firstChar).getLongName();
			tableStrings[1][j + 1] = hLife.getMammalianValue();
			tableStrings[2][j + 1] = hLife.getYeastValue();
			tableStrings[3][j + 1] = hLife.getColiValue();
			columnNames[j + 1] = seqArray[j].getName();
		}

		ClcReportTableModel model = new ClcReportTableModel(columnNames, tableStrings);
		return new ReportTableElement(model, true);
	}

	protected final ReportTableElement getChargedCount() {
		nf.setParseIntegerOnly(true);
		nf.setMaximumFractionDigits(0);

		String[] columnNames = new String[seqArray.length + 1];
		columnNames[0] = "Charge type";
		String[] rowNames = new String[] { "Negatively Charged (D & E)", "Positively Charged (R & K)", "Other" };
		String[][] columnStrings = new String[rowNames.length][columnNames.length];

		for (int i = 0; i < seqArray.length; i++) {
			columnNames[i + 1] = seqArray[i].getName();
			double[] counts = ProteinSequenceStatisticsReportCalculatorTools.getCharged((ProteinSequence) seqArray[i]);
			// Row labels are written inside the per-sequence loop, so with no sequences the label
			// column stays empty.
			for (int j = 0; j < counts.length; j++) {
				columnStrings[j][0] = rowNames[j];
				columnStrings[j][i + 1] = nf.format(counts[j]);
			}
		}

		ClcReportTableModel model = new ClcReportTableModel(columnNames, columnStrings);
		return new ReportTableElement(model, true);
	}

	protected final ReportTableElement getChargedFreq() {
		nf.setMaximumFractionDigits(3);
		// Minimum three digits makes every fraction print with exactly three decimals, e.g. 12
		// charged residues of 300 gives 0.040.
		nf.setMinimumFractionDigits(3);

		String[] columnNames = new String[seqArray.length + 1];
		columnNames[0] = "Charge type";
		String[] rowNames = new String[] { "Negatively Charged (D & E)", "Positively Charged (R & K)", "Other" };
		String[][] columnStrings = new String[rowNames.length][columnNames.length];

		for (int i = 0; i < seqArray.length; i++) {
			columnNames[i + 1] = seqArray[i].getName();
			double[] counts = ProteinSequenceStatisticsReportCalculatorTools.getCharged((ProteinSequence) seqArray[i]);
			for (int j = 0; j < counts.length; j++) {
				columnStrings[j][0] = rowNames[j];
				// The count is a double, so a zero-length sequence yields NaN or infinity rather
				// than an exception.
				columnStrings[j][i + 1] = nf.format(counts[j] / seqArray[i].getLength());
			}
		}

		ClcReportTableModel model = new ClcReportTableModel(columnNames, columnStrings);
		return new ReportTableElement(model, true);
	}

	@Override
	protected final ReportTableElement getSeqInfo() {

		String[] rowHeaders = new String[] { "Sequence type", "Length", "Organism", "Name", "Description", "Modification Date", "Weight", "Isoelectric point", "Aliphatic index" };
		String[] columnNames = new String[seqArray.length + 1];
		columnNames[0] = "Information";
		String[][] tableStrings = new String[rowHeaders.length][columnNames.length];
		for (int i = 0; i < tableStrings.length; i++) {
			tableStrings[i][0] = rowHeaders[i];
		}
		for (int i = 0; i < seqArray.length; i++) {
			ProteinSequence seq = (ProteinSequence) seqArray[i];
			columnNames[i + 1] = seq.getName();
			// Slots in rows follow the order of rowHeaders and are then copied into this
			// sequence's column.
			String[] rows = new String[rowHeaders.length];
			rows[0] = seq.getAlphabet().getType();
			rows[1] = seq.getSizeDescription();

			if (seq.getLatinName() != null) {
				rows[2] = seq.getLatinName();
			} else {
				rows[2] = "Not available";
			}

			if (seq.getName() != null) {
				rows[3] = seq.getName();
			} else {
				rows[3] = "Not available";
			}

			if (seq.getDescription() != null) {
				rows[4] = seq.getDescription();
			} else {
				rows[4] = "Not available";
			}

			if (seq.getModificationDate() != null) {
				rows[5] = seq.getModificationDate();
			} else {
				rows[5] = "Not available";
			}
			// The weight, isoelectric point and aliphatic index helpers all format with the shared
			// nf in whatever state it has at this point.
			rows[6] = SequenceStatisticsReportCalculatorTools.getSingleStrandedWeightString(nf, seq);

			rows[7] = ProteinSequenceStatisticsReportCalculatorTools.getSimpleIsoElectric(nf, seq);
			rows[8] = ProteinSequenceStatisticsReportCalculatorTools.getSimpleAliphaticIndexComposition(nf, seq);

			for (int j = 0; j < tableStrings.length; j++) {
				tableStrings[j][i + 1] = rows[j];
			}
		}

		ClcReportTableModel model = new ClcReportTableModel(columnNames, tableStrings);
		return new ReportTableElement(model, true);
	}

	protected final ReportTableElement getHydroCount() {
		String[] columnNames = new String[seqArray.length + 1];
		columnNames[0] = "Type";
		String[] rowNames = new String[] { "Hydrophobic (A,F,G,I,L,M,P,V,W)", "Hydrophilic (C,N,Q,S,T,Y)", "Other" };
		String[][] columnStrings = new String[rowNames.length][columnNames.length];
		for (int i = 0; i < columnStrings.length; i++) {
			columnStrings[i][0] = rowNames[i];
		}

		for (int i = 0; i < seqArray.length; i++) {
			columnNames[i + 1] = seqArray[i].getName();
			double[] counts = SequenceTools.getPolarityCount(seqArray[i]);

			for (int j = 0; j < counts.length; j++) {
				// Whole-number settings are reapplied on each pass, so counts print without
				// decimals regardless of earlier calls.
				nf.setParseIntegerOnly(true);
				nf.setMaximumFractionDigits(0);
				columnStrings[j][i + 1] = nf.format(counts[j]);
			}
		}

		ClcReportTableModel model = new ClcReportTableModel(columnNames, columnStrings);
		return new ReportTableElement(model, true);
	}

	protected final ReportTableElement getHydroFreq() {
		String[] columnNames = new String[seqArray.length + 1];
		columnNames[0] = "Type";
		String[] rowNames = new String[] { "Hydrophobic (A,F,G,I,L,M,P,V,W)", "Hydrophil (C,N,Q,S,T,Y)", "Other" };
		String[][] columnStrings = new String[rowNames.length][columnNames.length];
		for (int i = 0; i < columnStrings.length; i++) {
			columnStrings[i][0] = rowNames[i];
		}

		for (int i = 0; i < seqArray.length; i++) {
			columnNames[i + 1] = seqArray[i].getName();
			double[] counts = SequenceTools.getPolarityCount(seqArray[i]);

			for (int j = 0; j < counts.length; j++) {
				nf.setParseIntegerOnly(false);
				nf.setMaximumFractionDigits(3);
				// Minimum zero drops trailing zeros, e.g. 45 hydrophobic residues of 150 prints
				// 0.3, not 0.300.
				nf.setMinimumFractionDigits(0);
				columnStrings[j][i + 1] = nf.format(counts[j] / seqArray[i].getLength());
			}
		}

		ClcReportTableModel model = new ClcReportTableModel(columnNames, columnStrings);
		return new ReportTableElement(model, true);
	}

	protected final ReportTableElement getDistributionTable() {
		String[] columnNames = new String[seqArray.length + 1];
		columnNames[0] = "Amino acid";

		Alphabet alpha = seqArray[0].getAlphabet();
		Symbol[] symbols;
		// With ambiguity symbols present the rows extend past the plain alphabet to include
		// ambiguous codes.
		if (hasAmbiguitySymbols) {
			symbols = new Symbol[alpha.sizeWithAmbiguous()];
		} else {
			symbols = new Symbol[alpha.size()];
		}
		// The byte counter requires the symbol count to stay below 128.
		for (byte i = 0; i < symbols.length; i++) {
			symbols[i] = alpha.getSymbol(i);
		}

		String[][] countStrings = new String[symbols.length][columnNames.length];

		nf.setParseIntegerOnly(true);
		nf.setMaximumFractionDigits(0);
		// One calculator is reused; clearCounts must run before addSymbols for each sequence, or
		// counts would accumulate across columns.
		DistributionCalculator dc = new DistributionCalculator(alpha);

		for (int i = 0; i < seqArray.length; i++) {
			dc.clearCounts();
			dc.addSymbols(seqArray[i]);
			dc.synonimize();
			columnNames[i + 1] = seqArray[i].getName();
			// Counts are indexed in the same order as symbols, so row j of every column refers to
			// the same residue.
			double[] counts = dc.getCounts();

			for (int j = 0; j < symbols.length; j++) {
				countStrings[j][i + 1] = nf.format(counts[j]);
			}
		}

		for (int i = 0; i < symbols.length; i++) {
			// Labels are built after the counting loop; the label column is independent of the
			// per-sequence data.
			countStrings[i][0] = symbols[i].getLongName() + " (" + symbols[i].getCharName() + ")";
		}
		ClcReportTableModel model = new ClcReportTableModel(columnNames, countStrings);
		return new ReportTableElement(model, true);
	}

	protected final ReportTableElement getDistributionFreq() {
		String[] columnNames;
		// The background column is placed last, after all sequence columns, at index
		// seqArray.length + 1.
		if (useBackgroundDist) {
			columnNames = new String[seqArray.length + 2];
			columnNames[columnNames.length - 1] = backgroundDist;
		} else {
			columnNames = new String[seqArray.length + 1];
		}
		columnNames[0] = "Amino acid";

		Alphabet alpha = seqArray[0].getAlphabet();
		Symbol[] symbols;
		if (hasAmbiguitySymbols) {
			symbols = new Symbol[alpha.sizeWithAmbiguous()];
		} else {
			symbols = new Symbol[alpha.size()];
		}
		for (byte i = 0; i < symbols.length; i++) {
			symbols[i] = alpha.getSymbol(i);
		}

		String[][] countStrings = new String[symbols.length][columnNames.length];

		nf.setParseIntegerOnly(false);
		nf.setMaximumFractionDigits(3);
		nf.setMinimumFractionDigits(3);
		DistributionCalculator dc = new DistributionCalculator(alpha);

		for (int i = 0; i < seqArray.length; i++) {
			dc.clearCounts();
			dc.addSymbols(seqArray[i]);
			dc.synonimize();
			columnNames[i + 1] = seqArray[i].getName();
			double[] counts = dc.getCounts();

			for (int j = 0; j < symbols.length; j++) {
				// Fractions of sequence length, e.g. 30 alanines in 200 residues prints 0.150.
				countStrings[j][i + 1] = nf.format(counts[j] / seqArray[i].getLength());
			}
		}
		double[] backgroundFreq = AminoAcidBackgroundDistributions.getDistribution(backgroundDist);
		for (int i = 0; i < symbols.length; i++) {
			countStrings[i][0] = symbols[i].getLongName() + " (" + symbols[i].getCharName() + ")";
			if (useBackgroundDist) {
				// Ambiguity rows past the end of the background array get 0.000 instead of an
				// out-of-range read.
				if (hasAmbiguitySymbols && i >= backgroundFreq.length) {
					countStrings[i][columnNames.length - 1] = nf.format(0.0);
				} else {
					// Background values are percentages, so dividing by 100 puts them on the same
					// scale as the sequence fractions, e.g. 7.5 becomes 0.075.
					countStrings[i][columnNames.length - 1] = nf.format(backgroundFreq[i] / 100);
				}
			}
		}

		ClcReportTableModel model = new ClcReportTableModel(columnNames, countStrings);
		return new ReportTableElement(model, true);
	}

	protected final ReportGraphicsElement getBackgroundDist() {

		HistoryEntry hisEntry = new HistoryEntry("ProteinStatisticsAction", applicationContext);
		ClcObject[] referredObj = seqArray;
		String refNames = "";
		boolean first = true;
		// Joins the names with " | " separators, skipping the separator before the first, e.g. "A
		// | B | C".
		for (int i = 0; i < referredObj.length; i++) {
			if (!first) {
				refNames += " | ";
			}
			first = false;
			refNames += referredObj[i].getName();
		}
		hisEntry.addReferredObjects(referredObj);
		hisEntry.addParameterEntry("Statistic of sequences", refNames);
		if (useBackgroundDist) {
			hisEntry.addParameterEntry("Background distribution", backgroundDist);
		}

		FunctionPlotImpl graph = new FunctionPlotImpl("Amino acid distribution");
		// Setup of name, series, histogram mode and history happens inside this no-undo block,
		// closed by endNoUndoBlock below.
		graph.startNoUndoBlock();
		// With three sequences named A, B and C this gives "Amino acid distribution of A and 2
		// others".
		graph.setName("Amino acid distribution of " + seqArray[0].getName() + " and " + (seqArray.length - 1) + " others");

		for (int i = 0; i < seqArray.length; i++) {
			addDistributionData(graph, (ProteinSequence) seqArray[i]);
		}

		// The background series is added after all sequence series, so it is drawn as the last
		// series.
		if (useBackgroundDist) {
			addBackgroundDistribution(seqArray[0].getAlphabet(), graph);
		}

		graph.setHistogram(true);
		graph.addHistory(hisEntry);
		graph.endNoUndoBlock();
		ReportGraphicsElement report = new ReportGraphicsElement(graph);
		return report;
	}

	protected final void addBackgroundDistribution(Alphabet alpha, FunctionPlotImpl graph) {
		String plotName = backgroundDist;
		// Labels cover only the plain alphabet, without ambiguity codes, matching the length
		// expected of the background array.
		String[] xlabels = new String[alpha.size()];

		for (byte i = 0; i < alpha.size(); i++) {
			xlabels[i] = alpha.getSymbol(i).getShortName();
		}

		// Background values are used as-is because they are already percentages, the same scale
		// addDistributionData produces.
		double[] ydata = AminoAcidBackgroundDistributions.getDistribution(backgroundDist);

		String xtitle = "Amino Acid";
		String ytitle = "Percentage";

		graph.addData(new AssociativeDataSeries(plotName, xtitle, ytitle, 0.0, 1.0, ydata, xlabels, null));

	}

	protected final void addDistributionData(FunctionPlot graph, ProteinSequence seq) {
		String plotName = seq.getName();

		Alphabet alpha = seq.getAlphabet();
		// A fresh calculator per call keeps each sequence's counts separate without needing
		// clearCounts.
		DistributionCalculator dc = new DistributionCalculator(seq.getAlphabet());

		dc.addSymbols(seq);
		dc.synonimize();

		double[] counts = dc.getCounts();
		String[] xlabels;
		double[] ydata;
		// The series length follows the same ambiguity rule as the tables, so the sequence series
		// may be longer than the background series.
		if (hasAmbiguitySymbols) {
			xlabels = new String[alpha.sizeWithAmbiguous()];
			ydata = new double[alpha.sizeWithAmbiguous()];
		} else {
			xlabels = new String[alpha.size()];
			ydata = new double[alpha.size()];
		}

		for (byte i = 0; i < xlabels.length; i++) {
			xlabels[i] = alpha.getSymbol(i).getShortName();
			// Scales counts to percent, e.g. 30 alanines in 200 residues gives 15.0.
			ydata[i] = (100.0 * counts[i]) / seq.getLength();
		}

		String xtitle = "Amino Acid";
		String ytitle = "Percentage";

		graph.addData(new AssociativeDataSeries(plotName, xtitle, ytitle, 0.0, 1.0, ydata, xlabels, null));

	}

}
