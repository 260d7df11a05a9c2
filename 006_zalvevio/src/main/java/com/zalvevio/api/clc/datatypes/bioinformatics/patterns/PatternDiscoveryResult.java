/*
 * Wraps the table of pattern-discovery hits as a storable object and hands serialization to a
 * separate value object. The full constructor builds the PatternDiscoveryTableModel from the match
 * data. writeReplace copies the model, the noise percentage and the iteration count into a
 * PatternDiscoveryResultValue, and restoreState reads them back in the same shape.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.patterns;

import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.searchforpatterns.PatternDiscoveryResultValue;

import java.io.ObjectStreamException;
import java.util.List;

import javax.swing.table.TableModel;

public class PatternDiscoveryResult extends AbstractClcObject implements Replaceable
{

	private static final long serialVersionUID = 1L;

	
	private PatternDiscoveryTableModel tableModel = null;
	/**
	 * Noise as an integer percentage; the full constructor leaves it at zero.
	 */
	private int nois;
	private int iterations;
	
	public PatternDiscoveryResult()
	{
		super();
	}
	
	
	public PatternDiscoveryResult(List<List<List<Feature>>> matches,
			List<Sequence> seqs, double noise, List<List<List<Double>>> patternScores, List<Double> modelScores, 
			int iterations)
	{
		super();
		this.iterations = iterations;
		tableModel = new PatternDiscoveryTableModel(matches, seqs, noise, patternScores, modelScores, iterations);
	}

	public TableModel getTableModel_2()
	{
		return tableModel;
	}


	public Object writeReplace() throws ObjectStreamException
	{

		PatternDiscoveryResultValue rv = new PatternDiscoveryResultValue();
		super.writeReplaceClcObject(rv);
		rv.tableModel = tableModel;
		rv.nois = nois;
		rv.iterations = iterations;
		return rv;
	}

	public void restoreState(Object value) throws ObjectStreamException
	{
		PatternDiscoveryResultValue rv = (PatternDiscoveryResultValue)value;
		super.restoreStateClcObject(rv);
		tableModel = (PatternDiscoveryTableModel)rv.tableModel;
		// A stored zero leaves the model's own restored noise untouched; any other value is pushed
		// in as a percentage, so 25 becomes 0.25 through setNoise.
		if(rv.nois != 0)
			this.tableModel.setNoise(rv.nois);
		nois = rv.nois;
		iterations = rv.iterations;
	}

	public String getClassKey()
	{
		return "com.zalvevio.api.free.datatypes.bioinformatics.patterns.PatternDiscoveryResult";
	}
	public int getNois()
	{
		return nois;
	}
}
