/*
 * Holds the result of a motif search over a list of sequences, together with the table model that
 * shows its hits. The constructor stores the search input, turns the accuracy fraction into a
 * percentage and builds a PatternSearchTableModel, keeping its per-row accuracy values.
 * writeReplace stores the built table model only when there are no raw matches, and restoreState
 * rebuilds the model from the matches when no model was stored.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.patterns;

import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.searchforpatterns.PatternSearchResultValue;

import java.io.ObjectStreamException;
import java.util.List;

import javax.swing.table.TableModel;

public class PatternSearchResult extends AbstractClcObject implements Replaceable
{
	
	private static final long serialVersionUID = 1L;

	private PatternSearchTableModel tableModel = null;
	private int accuracy;
	private String searchString;
	private String seqString;
	private List<Sequence> seqList;
	private String type;
	private List<SequenceWrapper> matches; 
	private List<Integer> accResults; 
	
	public PatternSearchResult()
	{
		super();
	}
	
	public PatternSearchResult(List<SequenceWrapper> matches, List<Sequence> seqList, String motif, double acc, String type)
	{
		super();
		// Truncates toward zero, so 0.857 gives 85.
		this.accuracy = (int)(acc*100);
		this.searchString = motif;
		this.seqList = seqList;
		this.type = type;
		this.matches = matches;
		// Needs a non-empty seqList; only the text of the first sequence is kept.
		this.seqString = seqList.get(0).toString();
		tableModel = new PatternSearchTableModel(matches, motif, type, this.accuracy);
		accResults = tableModel.getAccResults();
	}
	
	public TableModel getTableModel_2()
	{
		return tableModel;
	}

	public int getRowCount(){
		return getTableModel_2().getRowCount();
	}
	
	public Object writeReplace() throws ObjectStreamException
	{

		PatternSearchResultValue rv = new PatternSearchResultValue();
		super.writeReplaceClcObject(rv);
		// A model is only written when there are no matches to rebuild it from, and restoreState
		// relies on this pairing.
		if(matches == null)
			rv.tableModel = tableModel;
		rv.accResults = accResults;
		rv.accuracy = this.accuracy;
		rv.motif = searchString; 
		rv.seqList = seqList;
		rv.seqString = seqString;
		rv.matches = matches;
		rv.type = type;
		return rv;
	}
	
	public void restoreState(Object value) throws ObjectStreamException
	{	
		PatternSearchResultValue rv = (PatternSearchResultValue)value;
		super.restoreStateClcObject(rv);
		
		accResults = rv.accResults;
		tableModel = (PatternSearchTableModel)rv.tableModel;
		searchString = rv.motif;
		accuracy = rv.accuracy;
		seqList = rv.seqList;
		seqString = rv.seqString;
		matches = rv.matches;
		type = rv.type;
		// Handles stored results that carried matches in place of a model by recreating it from
		// the same inputs the constructor used.
		if(tableModel == null)
			tableModel = new PatternSearchTableModel(matches, searchString, type, accuracy);
	}

	public String getClassKey()
	{
		return "com.zalvevio.api.free.datatypes.bioinformatics.patterns.PatternSearchResult";
	}

}
