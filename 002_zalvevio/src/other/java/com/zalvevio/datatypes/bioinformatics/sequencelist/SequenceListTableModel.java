/*
 * Presents a SequenceList as a read-only table with one row per sequence and ten fixed columns.
 * Each cell is fetched from the list when it is asked for. Columns that need a full Sequence give
 * null for a sequence that is only a BasicSequence.
 */
package com.zalvevio.datatypes.bioinformatics.sequencelist;

import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

final class SequenceListTableModel implements ClcTableModel {

	public SequenceListTableModel(SequenceList sequenceList) {
		this.sequenceList = sequenceList;
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public String getColumnName(int index) {
		return columnNames[index];
	}

	@Override
	public String getHeaderText() {
		return "Sequence list: " + sequenceList.getName();
	}

	@Override
	public int getRowCount() {
		return sequenceList.size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// The row's sequence is read from the list again on every cell request. Nothing is cached.
		BasicSequence sequence = sequenceList.asIoListofBasicSequences().get(rowIndex);
		// A null here makes every full-Sequence-only column return null for this row.
		Sequence fullSequence = sequence instanceof Sequence ? (Sequence)sequence : null;
		
		switch (columnIndex) {
		// The order must match columnNames
		  case 0:
			  return sequence.getName();
		  case 1:
			  return fullSequence == null ? null : fullSequence.getHistory().getLastModified();
		  case 2:
			  return fullSequence == null ? null : fullSequence.getDescription();
		  case 3:
			  // The length is reported as the full symbol count, not the preview length.
			  return new Integer(sequence.getLength());
		  case 4:
			  return fullSequence == null ? null : fullSequence.getAccession();
		  case 5:
			  // Takes min(length, 50) symbols from position 0. For example, a 30-symbol sequence
			  // shows all 30 symbols, while a 1200-symbol one shows its first 50.
			  return AlphabetTools.convertToString(sequence.getSymbols(0, 
					  sequence.getLength() < symbolPreviewLength ? sequence.getLength() : symbolPreviewLength), sequence.getAlphabet());
		  case 6:
			  return fullSequence == null ? null : fullSequence.getLatinName();
	      case 7:
			  return fullSequence == null ? null : fullSequence.getTaxonomy();
		  case 8:
		  	  return fullSequence == null ? null : fullSequence.getCommonName();
		  case 9:
		  	  // Maps isLinear to the text "Linear" or "Circular".
		  	  return fullSequence == null ? null : (fullSequence.isLinear() ? "Linear" : "Circular");
		}
		// A column index outside 0–9 gives null instead of an exception.
		return null;
	}
	
	/**
	 * Index i names case i in getValueAt. getColumnCount is the length of this array, which is 10.
	 */
	private final String[] columnNames = new String[] {"Name", "Modified", "Description", 
			"Size", "Accession", "Start of sequence", 
		    "Latin name", "Taxonomy", "Common name", "Linear"};
	private final SequenceList sequenceList;
	/**
	 * Limits the "Start of sequence" column to this many symbols.
	 */
	private final int symbolPreviewLength = 50;
	
	
}
