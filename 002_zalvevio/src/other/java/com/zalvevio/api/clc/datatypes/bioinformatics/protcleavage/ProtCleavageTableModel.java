/*
 * Holds the fragments left after cutting a protein sequence at protease sites, one table row per
 * fragment, for display in a Swing table. The constructor walks the cuts in list order and slices
 * the sequence between consecutive cut ends. For each slice it computes mass and isoelectric
 * point, and keeps only slices inside the length and mass bounds; the trailing slice after the
 * last cut is handled separately. Each column is its own list, and getValueAt picks the list by
 * column index. Selecting a row fetches the source sequence again by id and selects the fragment's
 * range on it.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.protcleavage;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.clc.algorithms.sequence.FreeSequenceTools;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.protcleavage.ProtCleavageTableModelValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class ProtCleavageTableModel extends AbstractTableModel implements Replaceable, ClcTableModel
{

	/**
	 * Ten parallel per-column lists indexed by row; getRowCount uses name1, so every kept fragment
	 * must be appended to all of them.
	 */
	private List<String> name1;
	private List<String> name2;
	private List<String> seqFragment;
	private List<String> cEnd;
	private List<String> nEnd;
	private List<Integer> length;
	private List<Integer> startPos;
	private List<Integer> endPos;
	private List<Double> masses;
	private List<Double> pIs;
	/**
	 * Only the id is kept, and rowsSelected uses it to look the sequence up again.
	 */
	private String sequenceId;
	/**
	 * Order matches the indexes in getValueAt and getToolTip; "Name" appears twice, for the
	 * upstream enzyme (column 6) and the downstream one (column 9).
	 */
	private String[] columNames = new String[] {"Start position", "End position", "Length", "Mass", "pI", "C-end", "Name", "Fragment", "N-end", "Name"};

	public ProtCleavageTableModel()
	{
	    
	}
	
	public String getToolTip(int col)
	{
		switch (col)
		{
			case 0 : return "Start position of the fragment";
			case 1 : return "End position of the fragment";
			case 2 : return "Fragment length";
			case 3 : return "Fragment mass in Daltons";
			case 4 : return "Isolectric point of fragment";
			case 5 : return "Carboxy termial residue of the upstream fragment";
			case 6 : return  "Name of the enzyme which cleaved at the N-terminal end of the fragment";
			case 7 : return "Amino acid sequence of the fragment";
			case 8 : return "Amino terminal residue of the downstream fragment";
			case 9 : return  "Name of the enzyme which cleaved at the C-terminal end of the fragment";
			default : return "";
		}
	}
	
	/**
	 * Length and mass bounds are inclusive on both ends.
	 */
	public ProtCleavageTableModel(List<ProtCleavage> proteaseCuts, Sequence seq, int minLength, int maxLength, double minMass, double maxMass)
	{
		String seqStr = seq.getString();
		sequenceId = seq.getId();
		
		name1 = new ArrayList<String>();
		name2 = new ArrayList<String>();
		
		seqFragment = new ArrayList<String>();
		cEnd = new ArrayList<String>();
		nEnd = new ArrayList<String>();
		length = new ArrayList<Integer>();
		startPos = new ArrayList<Integer>();
		endPos = new ArrayList<Integer>();
		
		masses = new ArrayList<Double>();
		pIs = new ArrayList<Double>();
		
		// Label for the enzyme that made the fragment's left boundary; the first fragment has no
		// such enzyme, so it starts as START.
		String prevName = "START";
		int prevCutEnd = 0;
		for (ProtCleavage currentCut : proteaseCuts)
		{
			// This is the exclusive end of the fragment: with the previous end at 5 and a match at
			// position 10 of length 4 with cut offset 1, it is 13, so the slice is [5,13), eight
			// residues.
			int currentCutEnd = currentCut.position+currentCut.matchLength-currentCut.protease.getCut();
			int length = currentCutEnd-prevCutEnd;
			// A zero or negative length means this cut ends at or before the previous one, so it
			// is ignored and prevCutEnd stays put.
			if (length>0){
			    
			    String fragment = seqStr.substring(prevCutEnd, currentCutEnd);
			    // Wraps the slice as an unnamed protein sequence so the mass and pI tools can work
			    // on it.
			    ProteinSequence fragmentSeq = (ProteinSequence)FactoryManager.getInstance().getSequenceFactory().createSequence("", fragment, AlphabetTools.PROTEINTYPE);
			    // Rounds to two decimals before filtering, so the bounds are compared with the
			    // shown value: 1234.5678 becomes 123456.78, rounds to 123457, then 1234.57.
			    double mass = Math.round(SequenceTools.getSingleStrandedMass(fragmentSeq)*100)/100.0;
			    double pI = Math.round(FreeSequenceTools.getIsoelectric(fragmentSeq)*100)/100.0;
			    if (length>=minLength && length<=maxLength && mass >= minMass && mass <= maxMass)
			    {
                name1.add(prevName);
                name2.add(currentCut.protease.getName());
                seqFragment.add(fragment);
                // Residue just left of the fragment, or "-" when the fragment begins at the
                // sequence start.
                cEnd.add(prevCutEnd ==0? "-" : seqStr.substring(prevCutEnd-1, prevCutEnd));
                // Residue just right of the fragment, at its exclusive end index.
                nEnd.add(seqStr.substring(currentCutEnd, currentCutEnd+1));
                // Shown 1-based and inclusive: slice [5,13) appears as start 6, end 13.
                startPos.add(prevCutEnd + 1);
                endPos.add(currentCutEnd);
                this.length.add(length);
			    	       
			    this.masses.add(mass);
			    this.pIs.add(pI);
			    			    
			    // Only a kept fragment passes its enzyme name on as the left label of the next
			    // one.
			    prevName = currentCut.protease.getName();
			    }
			    // only advance past cuts that produced a non-empty fragment
			    prevCutEnd = currentCutEnd;
			}
		}
		
		// fragment from the last cut to the end of the sequence
		int length = seqStr.length()-prevCutEnd;
		
		// With no usable cuts, prevCutEnd is 0 and this slice is the whole sequence, starting at
		// position 1.
		String fragment = seqStr.substring(prevCutEnd, seqStr.length());
		ProteinSequence fragmentSeq = (ProteinSequence)FactoryManager.getInstance().getSequenceFactory().createSequence("", fragment, AlphabetTools.PROTEINTYPE);
		double mass = Math.round(SequenceTools.getSingleStrandedMass(fragmentSeq)*100)/100.0;
		double pI = Math.round(FreeSequenceTools.getIsoelectric(fragmentSeq)*100)/100.0;
		
		if (length>=minLength && length<=maxLength && mass >= minMass && mass <= maxMass) {

    		name1.add(prevName);
    		name2.add("END");
    		seqFragment.add(fragment);
    		cEnd.add(prevCutEnd ==0? "-" : seqStr.substring(prevCutEnd-1, prevCutEnd));
    		// Nothing follows the sequence end, so there is no downstream residue.
    		nEnd.add("-");
    		startPos.add(new Integer(prevCutEnd + 1));
    		endPos.add(new Integer(seqStr.length()));
    		this.length.add(new Integer(length));
    			    	       
    		this.masses.add(new Double(mass));
    		this.pIs.add(new Double(pI));
		}
	}
	

	/**
	 * Only the first selected row is used; an empty selection does nothing.
	 */
	public void rowsSelected(int[] selectedRows)
	{
	        if (selectedRows.length<1)
                return;

	        try
            {
    	        Sequence sequence = (Sequence)PersistenceModelManager.getInstance().fetch(sequenceId);
    		      	    	
    	    	if (sequence != null)
    	    	{
    	    		int row = selectedRows[0];
    	    		
    	    		// Turns the 1-based start back into the 0-based slice start; the end column
    	    		// already equals the exclusive slice end.
    	    		int start = ((Integer)getValueAt(row, 0)).intValue()-1;
    	    		int end = ((Integer)getValueAt(row, 1)).intValue();
    	    		    	    			    	    		
    	    		sequence.getSelection().setRegionAndActivePosition(new Region( start, end ));
    	    	}
            }
            catch (PersistenceException e)
            {
            }
	}

	@Override
	public String getColumnName(int column)
	{
		return columNames[column];
	}
	
     public String getToolTip(int row, int col)
    {
        Object value = getValueAt(row, col);
        if(value != null) {
            return value.toString();
        }
        return "";
    }
	
	@Override
	public String getHeaderText()
	{
		return "Table of remaining fragments based on parameter settings.";
	}

	@Override
	public int getColumnCount()
	{
		return columNames.length;
	}

	@Override
	public int getRowCount()
	{
		return name1.size();
	}

	/**
	 * Takes the type from the value in the first row, so it needs at least one row.
	 */
	public Class<?> getColumnClass(int col)
	{
		return getValueAt(0, col).getClass();
	}
	
	@Override
	public Object getValueAt(int rowIndex, int colIndex)
	{
		switch (colIndex)
		{
			case 0 : return startPos.get(rowIndex);
			case 1 : return endPos.get(rowIndex);
			case 2 : return length.get(rowIndex);
			case 3 : return masses.get(rowIndex);
			case 4 : return pIs.get(rowIndex);
			case 5 : return cEnd.get(rowIndex);
			case 6 : return name1.get(rowIndex);
			case 7 : return seqFragment.get(rowIndex);
			case 8 : return nEnd.get(rowIndex);
			case 9 : return name2.get(rowIndex);
		}
		return null;
	}
	
	@Override
     public void restoreState(Object state) throws ObjectStreamException
    {
          ProtCleavageTableModelValue value = (ProtCleavageTableModelValue)state;
          columNames = value.columNames;
          cEnd = value.cEnd;
          endPos = value.endPos;
          length = value.length;
          masses = value.masses;
          name1 = value.name1;
          name2 = value.name2;
          nEnd = value.nEnd;
          pIs = value.pIs;
          seqFragment = value.seqFragment;
          startPos = value.startPos;
          sequenceId = value.sequenceId;
    }

     /**
      * Puts the same list references, column names and sequence id into a
      * ProtCleavageTableModelValue, which Java serialization writes in place of this model.
      */
     public Object writeReplace() throws ObjectStreamException
    {
          ProtCleavageTableModelValue value = new ProtCleavageTableModelValue();
          value.columNames = columNames;
          value.cEnd = cEnd;
          value.endPos = endPos;
          value.length = length;
          value.masses = masses;
          value.name1 = name1;
          value.name2 = name2;
          value.nEnd = nEnd;
          value.pIs = pIs;
          value.seqFragment = seqFragment;
          value.startPos = startPos;
          value.sequenceId = sequenceId;
          
          return value;
    }
}
