/*
 * Builds the nucleotide parts of a comparative statistics report over the sequences in the
 * inherited seqArray: symbol count and frequency tables, a histogram of symbol percentages,
 * melting temperatures at five salt concentrations, and codon tables for CDS regions. Each table
 * has a label column followed by one column per sequence, headed by that sequence's name. Every
 * method sets the digit settings of the inherited formatter nf itself before formatting, so its
 * output does not depend on which method ran before it.
 */
package com.zalvevio.api.clc.base.algo.report;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.DistributionCalculator;
import com.zalvevio.api.clc.algorithms.translation.CodonFrequencyTableTools;
import com.zalvevio.api.clc.datatypes.graph.AssociativeDataSeries;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlot;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlotImpl;
import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportStringElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.Symbol;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.List;

public abstract class AbstractComparativeNucleotideSequenceStatisticsReportCalculator extends
        AbstractComparativeSequenceStatisticsReportCalculator {

    public AbstractComparativeNucleotideSequenceStatisticsReportCalculator (
            ApplicationContext applicationContext, List<Sequence> sequences ) throws InterruptedException
    {
        super(applicationContext, sequences);
    }

    /**
     * Produces whole-number symbol counts for each sequence, using the first sequence's alphabet
     * for every column, plus two summary rows for C + G and A + T.
     */
    protected final ReportTableElement getDistributionTable()
	{
		String[] columnNames = new String [ this.seqArray.length+1 ];
		columnNames[0] = "Nucleotide";
		Alphabet alpha = (seqArray[0]).getAlphabet();
		Symbol[] symbols;
		// With ambiguity symbols present, the table also gets rows for the alphabet's ambiguous
		// symbols, which come after its plain ones.
		if ( hasAmbiguitySymbols )
			symbols = new Symbol[ alpha.sizeWithAmbiguous()];
		else
			symbols = new Symbol[ alpha.size() ];

		for (byte i=0;i<symbols.length;i++)
			symbols[i] = alpha.getSymbol(i);

		nf.setParseIntegerOnly(true);
		nf.setMaximumFractionDigits(0);
		// There is one row per symbol plus the two summary rows, and one column per sequence plus
		// the label column at index 0.
		String[][] countStrings = new String [ symbols.length+2 ][ this.seqArray.length+1 ];
		DistributionCalculator dc = new DistributionCalculator(alpha);
		for (int i=0;i<this.seqArray.length;i++)
		{
			dc.clearCounts();
			dc.addSymbols(this.seqArray[i] );
			dc.synonimize();
			columnNames[i+1] = (this.seqArray[i]).getName();
			double[] counts = dc.getCounts();
			for (int j=0;j<symbols.length;j++)
				countStrings[j][i+1] = nf.format(counts[j]);
			// The summary rows add the counts at indexes 1 and 2, and at 0 and 3, so their C + G
			// and A + T labels hold only while the alphabet orders its symbols A, C, G, T.
			countStrings[symbols.length][i+1] = nf.format(counts[1]+counts[2]);
			countStrings[symbols.length+1][i+1] = nf.format(counts[0]+counts[3]);
		}

		for (int i=0;i<symbols.length;i++)
			countStrings[i][0] = symbols[i].getLongName()+" ("+symbols[i].getCharName()+")";

		countStrings[symbols.length][0] = "C + G";
		countStrings[symbols.length+1][0] = "A + T";

		ClcReportTableModel model = new ClcReportTableModel( columnNames, countStrings );
		return new ReportTableElement( model, true );
	}

	/**
	 * Same layout as getDistributionTable, but each count is divided by the sequence length and
	 * shown with exactly three decimals; for example, 3 C and 2 G in a sequence of length 10 give
	 * a C + G value of 0.500.
	 */
	protected final ReportTableElement getDistributionTableFreq()
	{
		String[] columnNames = new String [ this.seqArray.length+1 ];
		columnNames[0] = "Nucleotide";
		Alphabet alpha = (seqArray[0]).getAlphabet();
		Symbol[] symbols;
		if ( hasAmbiguitySymbols )
			symbols = new Symbol[ alpha.sizeWithAmbiguous()];
		else
			symbols = new Symbol[ alpha.size() ];

		for (byte i=0;i<symbols.length;i++)
			symbols[i] = alpha.getSymbol(i);

		nf.setParseIntegerOnly(false);
		nf.setMaximumFractionDigits(3);
		nf.setMinimumFractionDigits(3);
		String[][] countStrings = new String [ symbols.length+2 ][ this.seqArray.length+1 ];
		DistributionCalculator dc = new DistributionCalculator(alpha);
		for (int i=0;i<this.seqArray.length;i++)
		{
			dc.clearCounts();
			dc.addSymbols(this.seqArray[i] );
			dc.synonimize();
			columnNames[i+1] = (this.seqArray[i]).getName();
			double[] counts = dc.getCounts();
			for (int j=0;j<symbols.length;j++)
				countStrings[j][i+1] = nf.format( counts[j]/this.seqArray[i].getLength() );
			countStrings[symbols.length][i+1] = nf.format( (counts[1]+counts[2])/this.seqArray[i].getLength() );
			countStrings[symbols.length+1][i+1] = nf.format( (counts[0]+counts[3])/this.seqArray[i].getLength() );
		}

		for (int i=0;i<symbols.length;i++)
			countStrings[i][0] = symbols[i].getLongName()+" ("+symbols[i].getCharName()+")";

		countStrings[symbols.length][0] = "C + G";
		countStrings[symbols.length+1][0] = "A + T";

		ClcReportTableModel model = new ClcReportTableModel( columnNames, countStrings );
		return new ReportTableElement( model, true );
	}


	protected final ReportGraphicsElement getDistPlot()
	{
		HistoryEntry hisEntry = new HistoryEntry("SequenceStatisticsAction", applicationContext);
		ClcObject[] referredObj =  this.seqArray;
		// History refers to the sequences only when every one of them has an id; a single sequence
		// with a null id leaves the history entry without any referred objects.
		boolean persist = true;
		for (int i=0;i<referredObj.length;i++)
		{
			String id = referredObj[i].getId();
			if (null == id)
				persist = false;
		}
		if (persist)
			hisEntry.addReferredObjects(referredObj);

		FunctionPlotImpl graph = new FunctionPlotImpl( "Nucleotide distribution" );
		graph.startNoUndoBlock();
		// With four sequences and the first named X, the name reads "Nucleotide distribution of X
		// and 3 others".
		graph.setName("Nucleotide distribution of "+(this.seqArray[0]).getName()+" and "+(this.seqArray.length-1)+" others");

		for (int i=0;i<this.seqArray.length;i++)
		{
			addDistributionData(graph, this.seqArray[i] );
		}

		graph.setHistogram(true);

		graph.addHistory(hisEntry);
		graph.startNoUndoBlock();
		ReportGraphicsElement report = new ReportGraphicsElement( graph );
		return report;
	}

	/**
	 * Adds one data series named after the sequence, giving the percentage of each plain alphabet
	 * symbol relative to the sequence length.
	 */
	protected final void addDistributionData(FunctionPlot graph, Sequence seq)
    {

        String plotName = seq.getName();
        Alphabet alpha = seq.getAlphabet();
        String[] xlabels; double[] ydata;
        DistributionCalculator dc = new DistributionCalculator(seq.getAlphabet());
        dc.addSymbols(seq);
        dc.synonimize();
        double[] counts = dc.getCounts();

        // An extra "Amb." bar at the end holds the share of ambiguous symbols.
        if ( this.hasAmbiguitySymbols )
        {
            xlabels = new String[ alpha.size()+1];
            ydata = new double[alpha.size()+1];
            xlabels[alpha.size()] = "Amb.";
            ydata[alpha.size()] = (100*dc.getNumAmbiguous()/seq.getLength());
        }
        else
        {
            xlabels = new String[ alpha.size()];
            ydata = new double[alpha.size()];
        }
        for (byte i=0;i<alpha.size();i++)
        {
            xlabels[i] = alpha.getSymbol(i).getShortName();
            // For example, 50 A in a sequence of length 200 give 100.0 * 50 / 200 = 25.0.
            ydata[i] = 100.0 * counts[i] / seq.getLength();
        }
        String xtitle = "Nucleotide";
        String ytitle = "Percentage";

        graph.addData( new AssociativeDataSeries(plotName,xtitle,ytitle,0.0,1.0,ydata,xlabels, null ) );


    }

	/**
	 * Tabulates each sequence's melting temperature at five salt concentrations, one per row,
	 * formatted with two decimals; every sequence must be a NucleotideSequence, or the cast fails.
	 */
	protected final ReportTableElement getMeltingTemp() {
		String[] rowNames = new String [] {"0.1M", "0.2M", "0.3M", "0.4M", "0.5M"};
		String[] columnNames = new String [ this.seqArray.length+1 ];
		columnNames[0] = "[salt]";
		for (int i=0;i<this.seqArray.length;i++)
		{
			columnNames[i+1] = (this.seqArray[i]).getName();
		}

		String[][] tableStrings = new String [rowNames.length ][ columnNames.length ];
		nf.setParseIntegerOnly(false);
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);
		double saltConcentration =0;
		for (int j=0;j<rowNames.length;j++) {
			tableStrings[j][0] = rowNames[j];
			// Row j uses concentration 0.1 + 0.1 * j, so rows 0 to 4 give 0.1 to 0.5, matching the
			// row labels.
			saltConcentration = 0.1+0.1*j;
			for (int i=0;i<this.seqArray.length;i++)
			{
				tableStrings[j][i+1] = nf.format( SequenceTools.getMeltingTempLongSeq( (NucleotideSequence) this.seqArray[i], saltConcentration, 0.0 ));
			}
		}

		ClcReportTableModel model = new ClcReportTableModel ( columnNames, tableStrings );
		return new ReportTableElement( model, true );
	}

	/**
	 * Counts codons inside CDS features of each sequence and builds four tables: codon counts,
	 * codon frequencies, and nucleotide counts and frequencies at each codon position. When no
	 * sequence has any codon, a single element with a message takes their place.
	 */
	protected final ReportCompositeElement[] getCodonCounts()
	{
		boolean foundSomeResult = false;
		//Codon count
		String[] columnNames = new String[this.seqArray.length+1];
		//Freq in position
		String[] posColumnNames = new String[this.seqArray.length+1];

		columnNames[0] = "Codon";
		posColumnNames[0] = "Nucleotide per position";


		for (int i=1;i<columnNames.length;i++)
		{
			columnNames[i] = this.seqArray[i-1].getName();
			posColumnNames[i] = this.seqArray[i-1].getName();
		}

		String[] nucs = new String[] {"A", "C", "G", "T"};
		// There is one row for each of the 4 * 4 * 4 = 64 codons.
		String[][] codonStrings = new String[64][columnNames.length];
		String[][] codonFreqStrings = new String[64][columnNames.length];

		// Twelve rows: four nucleotides for each of the three codon positions, with row i * 4 + j
		// for position i + 1 and nucleotide nucs[j], so "2.pos. G" sits at row 6.
		String[][] positionStrings = new String[12][posColumnNames.length];
		String[][] positionFreqStrings = new String[12][posColumnNames.length];

		for (int i=0;i<3;i++)
		{
			for (int j=0;j<nucs.length;j++)
			{
				positionStrings[i*4+j][0] = (i+1)+".pos. " + nucs[j];
				positionFreqStrings[i*4+j][0] = (i+1)+".pos. " + nucs[j];

			}
		}

		nf.setParseIntegerOnly(false);
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);

		for ( int seqIndex = 0; seqIndex<this.seqArray.length; seqIndex++ )
		{
			NucleotideSequence sequence = (NucleotideSequence) this.seqArray[seqIndex];
			// The result is read as codonCounts[first][second][third], each index following the A,
			// C, G, T order of nucs.
			int[][][] codonCounts = CodonFrequencyTableTools.countCodons( sequence, FeatureTypes.CDS);

			int[][] posCounts = new int[3][4];

			// The codon row index runs through the three loops as 16 * i + 4 * j + k, so ACG (0,
			// 1, 2) lands in row 6.
			int codon = 0;
			int sum = 0;
			for (int i=0;i<4;i++)
			{
				for (int j=0;j<4;j++)
				{
					for (int k=0;k<4;k++)
					{
						codonStrings[codon][0] = nucs[i]+nucs[j]+nucs[k];
						codonStrings[codon][seqIndex+1] = Integer.toString(codonCounts[i][j][k]);
						codon++;

						sum += codonCounts[i][j][k];

						// The same codon adds to the tally of each of its three positions, so each
						// position's four counts together equal sum.
						posCounts[0][i] += codonCounts[i][j][k];
						posCounts[1][j] += codonCounts[i][j][k];
						posCounts[2][k] += codonCounts[i][j][k];
					}
				}
			}

			codon=0;
			// Frequencies divide by the total codon count; for example, 12 codons with 3 G in
			// position 2 give 3 / 12 = 0.25, shown as 0.25.
			if (sum > 0)
			{
				foundSomeResult = true;
				for (int i=0;i<4;i++)
				{
					for (int j=0;j<4;j++)
					{
						for (int k=0;k<4;k++)
						{
							codonFreqStrings[codon][0] = nucs[i]+nucs[j]+nucs[k];
							codonFreqStrings[codon][seqIndex+1] = nf.format( ((double)codonCounts[i][j][k])/sum );
							codon++;
						}
					}
				}

				for (int i=0;i<posCounts.length;i++)
				{
					for (int j=0;j<posCounts[0].length;j++)
					{
						positionStrings[i*4+j][seqIndex+1] = Integer.toString(posCounts[i][j]);
						positionFreqStrings[i*4+j][seqIndex+1] = nf.format(((double)posCounts[i][j])/sum);
					}
				}

			}
			else
			{
				for (int i=0;i<4;i++)
				{
					for (int j=0;j<4;j++)
					{
						for (int k=0;k<4;k++)
						{
							codonFreqStrings[codon][0] = nucs[i]+nucs[j]+nucs[k];
							codonFreqStrings[codon][seqIndex+1] = nf.format(0.0);
							codon++;
						}
					}
				}

				for (int i=0;i<posCounts.length;i++)
				{
					for (int j=0;j<posCounts[0].length;j++)
					{
						positionStrings[i*4+j][seqIndex+1] = "0";
						positionFreqStrings[i*4+j][seqIndex+1] = nf.format(0.0);
					}
				}
			}
		}
		ReportCompositeElement tripletStats = new ReportCompositeElement();
		tripletStats.setCaption("Number of codons");
		tripletStats.addReportElement( new ReportTableElement( new ClcReportTableModel( columnNames, codonStrings ), true ) );

		ReportCompositeElement tripletFreqStats = new ReportCompositeElement( );
		tripletFreqStats.setCaption("Frequency of codons");
		tripletFreqStats.addReportElement( new ReportTableElement( new ClcReportTableModel( columnNames, codonFreqStrings ), true ) );

		ReportCompositeElement codonPosStats = new ReportCompositeElement();
		codonPosStats.setCaption("Nucleotide count in codon positions");
		codonPosStats.addReportElement( new ReportTableElement( new ClcReportTableModel( posColumnNames, positionStrings), true ) );

		ReportCompositeElement codonPosFreqStats = new ReportCompositeElement();
		codonPosFreqStats.setCaption("Nucleotide frequency in codon positions");
		codonPosFreqStats.addReportElement( new ReportTableElement( new ClcReportTableModel( posColumnNames, positionFreqStrings), true ) );

		// The four tables are returned when at least one sequence had codons, even if others had
		// none.
		if (foundSomeResult)
			return new ReportCompositeElement[] {tripletStats, tripletFreqStats, codonPosStats, codonPosFreqStats};
		else
		{
			ReportCompositeElement noRes = new ReportCompositeElement();
			noRes.addReportElement( new ReportStringElement("No coding regions defined in sequence") );
			return new ReportCompositeElement[] {noRes};
		}
	}



}
