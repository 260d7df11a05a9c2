/*
 * Flattens pattern-discovery hits into a Swing table with one row per matched feature, kept as
 * parallel lists that share the row index. The constructor walks iterations, then sequences, then
 * each match in a sequence, and appends one entry per match to every list; getValueAt picks the
 * list by column. When more than one iteration was run, an extra Type column holding the iteration
 * index is shown, which shifts every later column by one. writeReplace and restoreState move the
 * same lists through a PatternDiscoveryTableModelValue.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.patterns;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.searchforpatterns.PatternDiscoveryTableModelValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class PatternDiscoveryTableModel extends AbstractTableModel implements Replaceable
{
	private static final long serialVersionUID = 1L;

	// Private variables
	//
	private List<String> sequenceNames;
	private List<Integer> patternLengths;
	/**
	 * Only allocated by initColumnNames when iterations is above one; otherwise it stays null and
	 * is neither filled nor read.
	 */
	private List<Integer> iteration;
	private List<String> pattern;
	private List<Double> modelScore;
	private List<Double> patternScore;
	private List<Integer> startPos;
	private List<Integer> endPos;
	private int iterations;
	private String[] columnNames;
	private double noise;
		
	public PatternDiscoveryTableModel()
	{
		super();
	}
	
	/**
	 * matches and patternScores are indexed as [iteration][sequence][match], and scores by
	 * iteration alone; the outer lists need at least iterations entries and the middle ones at
	 * least seqs.size().
	 */
	public PatternDiscoveryTableModel(List<List<List<Feature>>> matches,
			List<Sequence> seqs, double noise, List<List<List<Double>>> patternScores, List<Double> scores, int iterations)
	{
		this.iterations = iterations;
		this.noise = noise;
		// Must run before the loop, because it also creates the iteration list that the loop fills
		// when iterations is above one.
		initColumnNames(iterations);
		sequenceNames = new ArrayList<String>();
		pattern = new ArrayList<String>();
		patternLengths = new ArrayList<Integer>();
		modelScore = new ArrayList<Double>();
		patternScore = new ArrayList<Double>();
		startPos = new ArrayList<Integer>();
		endPos = new ArrayList<Integer>();
		for (int k = 0; k < iterations; k++)
		{
			List<List<Double>> patScores = patternScores.get(k);
			List<List<Feature>> patterns = matches.get(k);
			for (int i = 0; i < seqs.size(); i++)
			{
				Sequence sequence = seqs.get(i);
				List<Double> patSc = patScores.get(i);
				List<Feature> match = patterns.get(i);
				// A null entry means the sequence had no hits in that iteration, so it adds no
				// rows.
				if (match != null)
				{
					for (int j = 0; j < match.size(); j++)
					{
						Feature f = match.get(j);
						Region reg = f.getRegion(); 
						
						// Both ends take the minimum of their position, and the length is their
						// difference: a first position of 10 and a last of 15 give 5.
						int start = reg.getFirstPos().getMin();
						int end = reg.getLastPos().getMin();
						sequenceNames.add(sequence.getName());
						patternLengths.add(end-start);
						if(iterations > 1)
							iteration.add(k);
						Sequence subSequence = sequence.getSubsequence(reg);
						pattern.add(subSequence.getString());
						subSequence.increaseUsage();
						subSequence.decreaseUsage();
						// Every row from one iteration repeats that iteration's single model
						// score, while the pattern score is taken per match at index j.
						modelScore.add(scores.get(k));
						patternScore.add(patSc.get(j));
						startPos.add(start);
						endPos.add(end);
					}
				}
			}
		}
	}
	
	public void setNoise(int nois)
	{
		// Takes an integer percentage: 25 gives a noise of 0.25.
		this.noise = nois/100.0;
	}
	public String getToolTip(int row, int col)
	{
		Object o = getValueAt(row , col);
		if (o != null)
			return o.toString();
		return "";
	}
	public String getHeaderText()
	{
		return "Pattern discovery with hidden Markov model";
	}
	
	private void initColumnNames(int iterations)
	{
		// The column order here must match the case numbers in getValueAt.
		if(iterations > 1)
		{
			columnNames = new String[] {"Sequence", "Type","Pattern", "Length ", "Model Score", "Pattern Score", "Start Pos", "End Pos"};
			iteration = new ArrayList<Integer>();
		}
		else
			columnNames = new String[] {"Sequence", "Pattern", "Length ", "Model Score", "Pattern Score", "Start Pos", "End Pos"};	
	}
	
	/**
	 * Returns column name.
	 */
	public String getColumnName(int col) 
	{
		return columnNames[col];
	}
	
	/**
	 * Returns number of columns in the table model.
	 */
	public int getColumnCount()
	{
		return columnNames.length;
	}
	
	/**
	 * Return number of rows in the table model.
	 */
	public int getRowCount()
	{
		return sequenceNames.size();
	}
	
	/**
	 * Getting value of cell
	 */
	public Object getValueAt(int row, int col) 
	{
		// Same layout as initColumnNames: with a single iteration there is no Type column, so each
		// field sits one column lower. Any column outside the range returns null.
		if(iterations > 1)
		{
			switch(col)
			{
				case 0: // Sequence name
					return sequenceNames.get(row);
				case 1:
					return iteration.get(row);
				case 2: // Pattern
					return pattern.get(row);
				case 3: //Pattern length
					return patternLengths.get(row);
				case 4: // model score
					return modelScore.get(row);
				case 5: // pattern score
					return patternScore.get(row);
				case 6: // Start position
					return startPos.get(row);
				case 7: // End position
					return endPos.get(row);
			}
		}
		else
		{
			switch(col)
			{
				case 0: // Sequence name
					return sequenceNames.get(row);
				case 1: // Pattern
					return pattern.get(row);
				case 2: //Pattern length
					return patternLengths.get(row);
				case 3: // model score
					return modelScore.get(row);
				case 4: // pattern score
					return patternScore.get(row);
				case 5: // Start position
					return startPos.get(row);
				case 6: // End position
					return endPos.get(row);
			}
		}
			
		return null;	
	}
	
	public void restoreState(Object value) throws ObjectStreamException
	{
		PatternDiscoveryTableModelValue rm = (PatternDiscoveryTableModelValue)value;

		this.iterations = rm.iterations;
		// Rebuilds the column names from the restored count; for several iterations this also
		// makes a fresh iteration list, which the next lines replace.
		initColumnNames(iterations);
		this.sequenceNames = rm.sequenceNames;
		if (iterations > 1)
			this.iteration = rm.iteration;
		this.pattern = rm.pattern;
		this.patternLengths = rm.patternLengths;
		this.modelScore = rm.modelScore;
		this.patternScore = rm.patternScore;
		this.startPos = rm.startPos;
		this.endPos = rm.endPos;
		this.noise = rm.noise;
	}
	
	public Object writeReplace() throws ObjectStreamException
	{
		PatternDiscoveryTableModelValue rm = new PatternDiscoveryTableModelValue();
		rm.sequenceNames = this.sequenceNames;
		rm.iterations = this.iterations;
		if(iterations > 1)
			rm.iteration = this.iteration;
		rm.pattern = this.pattern;
		rm.patternLengths = this.patternLengths;
		rm.modelScore = this.modelScore;
		rm.patternScore = this.patternScore;
		rm.startPos = this.startPos;
		rm.endPos = this.endPos;
		rm.noise = this.noise;
		return rm;
	}
}
