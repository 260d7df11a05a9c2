/*
 * Two-column table of genes and their allele counts, read directly from a map of gene name to
 * sequence list, so changes to the map show the next time cells are read.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.mlst.table;

import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;

import java.util.Map;
import java.util.Set;

public class SchemeGenesTableModel extends RepaintableTableModel {
	private static final long serialVersionUID = -7192757138178458395L;
	private String[] headers;

	private Map<String, SequenceList> alleles;

	public SchemeGenesTableModel(Map<String, SequenceList> alleles) {
		this.alleles = alleles;

		headers = new String[] { "Gene", "Number of alleles" };
	}

	@Override
	public int getColumnCount() {
		return headers.length;
	}

	@Override
	public int getRowCount() {
		return alleles.keySet().size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		Set<String> genes = alleles.keySet();
		// Rows follow the key set's iteration order, so the map must iterate in the same order
		// between calls for rows to stay in place.
		String gene = (String) IteratorTools.get(genes, rowIndex);
		SequenceList seqList = alleles.get(gene);

		switch (columnIndex) {
		case 0:
			return gene;
		case 1:
			return seqList.size();
		default:
			return null;
		}
	}

	@Override
	public String getColumnName(int column) {
		return headers[column];
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Class getColumnClass(int columnIndex) {
		// Only the column named "Gene" is text; every other column is reported as Integer.
		if (getColumnName(columnIndex).equals("Gene")) {
			return String.class;
		} else {
			return Integer.class;
		}
	}

	@Override
	public String getHeaderText() {
		return "MLST Scheme Alleles";
	}
}
