/*
 * Swing table model that lists the hits of a motif search, one row per SequenceWrapper match. The
 * constructor sorts the matches by sequence id and copies each one into parallel lists, one per
 * column, so row i is the i-th entry of every list. Two flags fixed at construction choose the
 * column layout: accu below 100 adds an "Accuracy (%)" column, and a reverse last match adds a
 * "Strand" column; initColumnNames and getValueAt must agree on these layouts. writeReplace and
 * restoreState swap the model for a PatternSearchTableModelValue, and rowsSelected selects a hit's
 * region on its sequence.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.patterns;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.SequenceSelection;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.searchforpatterns.PatternSearchTableModelValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.slf4j.Logger;

public class PatternSearchTableModel extends AbstractTableModel implements Replaceable{
	
	private final static Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface,"PatternSearchTableModel");
	private static final long serialVersionUID = 1L;
	private List<String> sequenceNames;
	private List<String> ids;
	private List<String> search;
	private List<Integer> accuracy;
	private List<Integer> startPos;
	private List<Integer> endPos;
	private List<String> seqType;
	/**
	 * Header labels for the current layout, set by initColumnNames; their length is the column
	 * count.
	 */
	private String[] columNames;
	private int accu;
	private boolean multipleSeqs = false;
	private boolean isReverse = false;
	private List<SequenceWrapper> matches;
	/**
	 * Set only by the no-arg constructor used when restoring, which makes getHeaderText return
	 * null.
	 */
	private boolean wasPersisted = false;
	private String searchString;
	
	public PatternSearchTableModel(){
		wasPersisted = true;
	}
	
	public PatternSearchTableModel(List<SequenceWrapper> matches,String searchString,String type, int accu){
		sequenceNames = new ArrayList<String>();
		this.matches = matches;
		ids= new ArrayList<String>();
		search = new ArrayList<String>();
		startPos = new ArrayList<Integer>();
		endPos = new ArrayList<Integer>();
		this.accu = accu;
		this.searchString = searchString;
		// The strand layout is taken from the last match before sorting and must be known before
		// initColumnNames runs, because that method creates the seqType list only for the strand
		// layout.
		SequenceWrapper swr = matches.get(matches.size()-1);
		isReverse = swr.isReverse();

		initColumnNames(accu);
		
		// Sorts the caller's list in place by sequence id, so the loop below only needs to compare
		// every id with the first one to detect hits in more than one sequence.
		Collections.sort(matches,new Comparator<SequenceWrapper>(){
			public int compare(SequenceWrapper sw1, SequenceWrapper sw2) {
				return sw1.getSequenceId().compareTo(sw2.getSequenceId());
			}});
		String oldId = matches.get(0).getSequenceId();
		Iterator<SequenceWrapper> iter = matches.iterator();
		while(iter.hasNext()){
			SequenceWrapper sw = iter.next();
			if(!sw.getSequenceId().equals(oldId)){
				multipleSeqs = true;
				break;
			}
		}
		
		// Both type branches fill the rows the same way; any other type leaves the lists empty, so
		// getRowCount returns 0.
		if(type.equals("all")){
			Iterator<SequenceWrapper> iter1 = matches.iterator();
			while(iter1.hasNext()){
				SequenceWrapper result = iter1.next();
				int start = result.getStartPosition();
				int end = result.getEndPosition();
				ids.add(result.getSequenceId());
				double acc = result.getAccuracy();
				// A stored accuracy of 0 is recomputed: if the match and motif lengths differ it
				// counts as 1 (100%), otherwise getAccuracy compares them position by position,
				// e.g. motif ACGT against match ACGA gives 3/4 = 0.75.
				if(acc==0){
					if(result.getMatchString().length()!=searchString.length()){
						acc = 1;	
					}
					else{
						acc = getAccuracy(result.getMatchString());
					}	
				}
				sequenceNames.add(result.getSequenceName());
				search.add(result.getMatchString());
				// The fraction is stored as a truncated percent, e.g. 0.666 becomes 66; the list
				// exists only when accu is below 100.
				if(accu<100)
					accuracy.add((int)(acc*100));
				startPos.add(start);
				endPos.add(end);
				// A strand is recorded only in the strand layout, so seqType stays aligned with
				// the other row lists.
				if(isReverse){
					if(!result.isReverse())
						seqType.add("Positive");
					else{
						isReverse = true;
						seqType.add("Negative");
					}
				}
			}
		}
		else if(type.equals("individual")){
			Iterator<SequenceWrapper> iter1 = matches.iterator();
			while(iter1.hasNext()){
				SequenceWrapper result = iter1.next();
				int start = result.getStartPosition();
				int end = result.getEndPosition();
				ids.add(result.getSequenceId());
				double acc = result.getAccuracy();
				if(acc==0){
					if(result.getMatchString().length()!=searchString.length()){
						acc = 1;	
					}
					else{
						acc = getAccuracy(result.getMatchString());
					}	
				}
				sequenceNames.add(result.getSequenceName());
				search.add(result.getMatchString());
				if(accu<100)
					accuracy.add((int)(acc*100));
				startPos.add(start);
				endPos.add(end);
				if(isReverse){
					if(!result.isReverse())
						seqType.add("Positive");
					else{
						isReverse = true;
						seqType.add("Negative");
					}
				}	
			}
		}
	}

	
	private void initColumnNames(int accu) {
		if(accu<100){
			if(isReverse){
				columNames = new String[]{"Sequence","Match","Strand","Accuracy (%)","StartPos","EndPos"};
				seqType = new ArrayList<String>();
			}
			else{
				columNames = new String[]{"Sequence","Match","Accuracy (%)","StartPos","EndPos"};
			}
			accuracy = new ArrayList<Integer>();
		}
		else{
			if(isReverse){
				columNames = new String[]{"Sequence","Match","Strand","StartPos","EndPos"};
				seqType = new ArrayList<String>();
			}
			else{
				columNames = new String[]{"Sequence","Match","StartPos","EndPos"};
			}
		}
	}
	
	public String getColumnName(int col){
		return columNames[col];
	}
	
	public int getColumnCount() {
		return columNames.length;
	}
	
	/**
	 * Shows the cell's text, or an empty string when getValueAt returns null.
	 */
	public String getToolTip(int row, int col){
		Object o = getValueAt(row, col);
		if(o != null) return o.toString(); else return "";
	}
	
	public String getHeaderText() {
		// A restored model has no matches or motif, so it returns no header.
		if(wasPersisted){
			return null;
		}		
		if(multipleSeqs){
			if(accu<100)
				return "Search for at least " + accu +" % matches in the selected sequences with motif "+ searchString;
			else
				return "Search for exact matches in the selected sequences with motif " + searchString;
		}
		else{	
			// With a single sequence the header names it by the first match's name.
			String seqString = matches.get(0).getSequenceName();
			if(accu<100)
				return "Search for at least " + accu +" % matches in "+seqString +" with motif "+ searchString;
			else
				return "Search for exact matches in "+ seqString +  " with motif " + searchString;
		}
	}

	public int getRowCount() {
		return search.size();
	}

	public String getID(int row) {
		return ids.get(row);
	}

	public List<Integer> getAccResults() {
		return accuracy;
	}
	
	/**
	 * Each block maps a column index to the list for one of the four layouts chosen in
	 * initColumnNames; a column outside the layout returns null.
	 */
	public Object getValueAt(int row, int col) {
		if(accu < 100 && isReverse){
			switch(col) {
				case 0: return sequenceNames.get(row);
				case 1: return search.get(row);
				case 2: return seqType.get(row);
				case 3: return accuracy.get(row);
				case 4: return startPos.get(row);
				case 5: return endPos.get(row);
			}
		}
		if(accu < 100 && !isReverse){
			switch(col) {
				case 0: return sequenceNames.get(row);
				case 1: return search.get(row);
				case 2: return accuracy.get(row);
				case 3: return startPos.get(row);
				case 4: return endPos.get(row);
			}
		}
		if(accu == 100 && isReverse){
			switch(col) {
				case 0: return sequenceNames.get(row);
				case 1: return search.get(row);
				case 2: return seqType.get(row);
				case 3: return startPos.get(row);
				case 4: return endPos.get(row);
			}
		}
		else{
			switch(col) {
				case 0: return sequenceNames.get(row);
				case 1: return search.get(row);
				case 2: return startPos.get(row);
				case 3: return endPos.get(row);
			}
		}
		return null;
	}

	
	/**
	 * Rebuilds the column layout from the stored accu before taking over the lists; writeReplace
	 * stores no strand flag, so seqType is taken only if isReverse is already set on this
	 * instance. Ids are not part of the stored value.
	 */
	public void restoreState(Object value) throws ObjectStreamException {
		PatternSearchTableModelValue rm = (PatternSearchTableModelValue) value;
		accu = rm.accu;
		initColumnNames(accu);
		sequenceNames = rm.sequenceNames;
		search = rm.search;
		if(accu<100){
			accuracy = rm.accuracy;			
		}
		if(isReverse)
			seqType = rm.seqType;
		startPos = rm.startPos;
		endPos = rm.endPos;
		// Forces the general "selected sequences" wording, since the single-sequence header would
		// need the matches list.
		multipleSeqs = true;
	}

	
	/**
	 * Serialization stores this lightweight value instead of the model; accuracy and strand lists
	 * are written only when the layout has those columns.
	 */
	public Object writeReplace() throws ObjectStreamException {
		PatternSearchTableModelValue rm = new PatternSearchTableModelValue();
		rm.sequenceNames = sequenceNames;
		rm.search = search;
		rm.accu = accu;
		if(accu<100)
			rm.accuracy = accuracy;
		if(isReverse){
			rm.seqType = seqType;
		}
		rm.startPos = startPos;
		rm.endPos = endPos;
		return rm;
	}


	/**
	 * Acts only on a single selected row: it fetches that row's sequence by id and selects the
	 * hit's start-to-end region on it; a missing sequence or a persistence error leaves the
	 * selection unchanged.
	 */
	public void rowsSelected(int[] rows) {
		
		if(rows.length!=1){
			return;
		}
		int row = rows[0];
		String id = getID(row);
		try {
			PersistenceStructure pe = (PersistenceStructure)PersistenceModelManager.getInstance().fetch(id);
			if(pe!=null){
				Sequence seq = (Sequence)pe.getObject();
				SequenceSelection select = seq.getSelection();
				int start = startPos.get(row);
				int end = endPos.get(row);	
				select.setRegionAndActivePosition(new Region(start, end));
			}
		} catch (PersistenceException e) {
		}
	}

	
	/**
	 * Returns the fraction of motif positions whose symbol could be identical to the match symbol
	 * at the same index, so the match must be at least as long as the motif. The constructor calls
	 * it only for equal lengths, and after the current id has been added, so ids.get(0) exists.
	 */
	public double getAccuracy(String matchString){
		
		Sequence seq = null;
			
		Alphabet alphabet = null;
		try {
			boolean isPersisted = PersistenceModelManager.getInstance().exists(this.ids.get(0));
			if (isPersisted)
			{
				seq = (Sequence) PersistenceModelManager.getInstance().fetch(this.ids.get(0));				
				alphabet =  seq.getAlphabet();
			}
			//guessing protein
			String s1 = AlphabetTools.guessAlphabet(matchString);
			String s2 = AlphabetTools.guessAlphabet(searchString);
			if(s1 =="PROTEINTYPE" || s2 =="PROTEINTYPE"){
				alphabet = AlphabetTools.getProteinAlphabet();
			}
			else{
				alphabet = AlphabetTools.getDnaAlphabet();					
			}
		} catch (PersistenceException e) {
			LOGGER.error("",e);
		} 
		Sequence searchSequence = null;
		Sequence matchSequence	= null;
		
		// Both strings are turned into sequences of the chosen alphabet type so their symbols can
		// be compared as residue indices.
		if(alphabet.getType()=="Protein"){
			matchSequence = FactoryManager.getInstance().getSequenceFactory().createSequence("match", matchString, AlphabetTools.PROTEINTYPE);;
			if(searchSequence == null){
				searchSequence = FactoryManager.getInstance().getSequenceFactory().createSequence("search", searchString, AlphabetTools.PROTEINTYPE);
			}
		}
		else if(alphabet.getType()=="DNA"){
			matchSequence =FactoryManager.getInstance().getSequenceFactory().createSequence("match", matchString, "DNA");
			if(searchSequence == null) 
				searchSequence = FactoryManager.getInstance().getSequenceFactory().createSequence("search", searchString, "DNA");
		}
		else if(alphabet.getType()=="RNA")	{
			matchSequence = FactoryManager.getInstance().getSequenceFactory().createSequence("match", matchString, "RNA");	
			if(searchSequence == null) searchSequence = FactoryManager.getInstance().getSequenceFactory().createSequence("search", searchString, "RNA");
			
		}
		
		byte counts = 0;
		byte sum = 0;

		// fraction of positions where the search symbol could be identical to the match symbol
		MovableByteIterator it = searchSequence.getSymbolIterator(0, searchString.length());
		while (it.hasNext()) {
			sum++;
			byte searchSymbol = it.next();
			byte sequenceSymbol = 0;
			sequenceSymbol = matchSequence.getResidueIndexAt(sum-1);
			if(alphabet.couldBeIdentical(searchSymbol, sequenceSymbol)){
				counts++;
			}
		}
			return (double)counts/sum;
	}
	
}
