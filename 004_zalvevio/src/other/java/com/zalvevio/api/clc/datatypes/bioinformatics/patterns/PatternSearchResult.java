/*
 * Holds the result of a pattern search over sequences and shows it as a table through a
 * PatternSearchTableModel. Accuracy is kept as an integer percentage. For storage, writeReplace
 * fills a PatternSearchResultValue and saves the table model only when there are no matches. In
 * that case restoreState keeps the saved model; otherwise it rebuilds the model from the restored
 * matches.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.patterns;

import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.searchforpatterns.PatternSearchResultValue;

import java.io.ObjectStreamException;
import java.util.List;

import javax.swing.table.TableModel;

public class PatternSearchResult extends AbstractClcObject implements Replaceable{
	
	private PatternSearchTableModel tableModel = null;
	private int accuracy;
	private String searchString;
	private String seqString;
	private List<Sequence> seqList;
	private String type;	
	private List<SequenceWrapper> matches;
	private List<Integer> accResults;
	
	private static final long serialVersionUID = 1L;
	
	public PatternSearchResult(){}
	
	/**
	 * An accuracy of 0.857 becomes 85, because the int cast truncates.
	 */
	public PatternSearchResult(List<SequenceWrapper> matches, List<Sequence> seqList, String searchString, double accuracy, String type){
		//The accuracy is set to 2 decimals
		this.accuracy = (int)(accuracy*100);
		this.searchString = searchString;
		this.seqList = seqList;
		this.type = type;
		this.matches = matches;
		// seqList must hold at least one sequence, otherwise get(0) throws; only the first
		// sequence's text is kept.
		Sequence seq = seqList.get(0);
		this.seqString = seq.toString();
		this.tableModel = new PatternSearchTableModel(matches, searchString, type, this.accuracy);
		// accResults comes from the model after it has been built from the matches.
		this.accResults = tableModel.getAccResults();
	}
	
	public TableModel getTableModel()  {
		return this.tableModel;
	}
	
	public int getRowCount(){
		return getTableModel().getRowCount();
	}

	public Object writeReplace() throws ObjectStreamException {
        PatternSearchResultValue v;
        v = new PatternSearchResultValue();
        super.writeReplaceClcObject(v);
        // With matches present the model is left out, since restoreState can rebuild it from them.
        if(matches == null){
        	v.tableModel = tableModel;
        }
        v.accResults = accResults;
        v.accuracy = accuracy;
        v.motif = searchString;
        v.seqList = seqList;
        v.seqString = seqString;
        v.matches = matches;
        v.type = type;
        
        return v;
    }
	
	public void restoreState(Object o) throws ObjectStreamException {
        PatternSearchResultValue v;
        v = (PatternSearchResultValue) o;
        super.restoreStateClcObject(v);
        this.accResults = v.accResults;
        this.tableModel = (PatternSearchTableModel) v.tableModel;
        this.searchString = v.motif;
        this.accuracy = v.accuracy;
        this.seqList = v.seqList;
        this.seqString = v.seqString;
        this.matches = v.matches;
        this.type = v.type;
        // The rebuild reuses the stored accuracy, which is already the integer percentage.
        if(tableModel == null){
        	this.tableModel = new PatternSearchTableModel(matches, searchString, type, accuracy);
        }
    }

	public String getClassKey() {
		return "com.zalvevio.api.free.datatypes.bioinformatics.patterns.PatternSearchResult";
	}

}
