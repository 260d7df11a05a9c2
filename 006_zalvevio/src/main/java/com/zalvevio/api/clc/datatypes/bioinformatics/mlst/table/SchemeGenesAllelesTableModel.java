/*
 * Table model listing the alleles of one gene of an MLST scheme, with one row per sequence the
 * scheme returns for that gene. Cells are computed on demand from the sequence and the scheme. The
 * sequence-types column comes from a map keyed by row index, built for all rows at once and
 * rebuilt when the scheme's version changes. setGene switches the gene and its sequence list in
 * place.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.mlst.table;

import com.zalvevio.api.clc.datatypes.bioinformatics.mlst.MlstScheme;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SchemeGenesAllelesTableModel extends RepaintableTableModel {
	private static final long serialVersionUID = -5581063950410636650L;

	private String[] headers;
	private String gene;
	private SequenceList list;

	private MlstScheme scheme;
	private Date version;
	private Map<Integer, String> seqTypesMap;

	public SchemeGenesAllelesTableModel(String gene, MlstScheme scheme) {
		this.gene = gene;
		this.scheme = scheme;

		version = scheme.getVersion();
		list = scheme.getSequences(gene);

		headers = new String[] { "Allele name", "Allelic number", "Sequence length", "Creation date", "Sequence types" };
	}

	@Override
	public int getColumnCount() {
		return headers.length;
	}

	@Override
	public int getRowCount() {
		// A gene for which the scheme returns no list shows as an empty table.
		if (null == list) {
			return 0;
		}
		return list.size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		Sequence allele = list.getSequence(rowIndex);

		switch (columnIndex) {
		case 0:
			return allele.getName();
		case 1:
			int number = scheme.getAllelicType(gene, allele);
			return number;
		case 2:
			return allele.getLength();
		case 3:
			// The sequence's own construction date is preferred and the list's is the fallback;
			// the cell is empty when neither has one.
			HistoryEntry constructEntry = allele.getHistory().getConstructEntry();
			if (constructEntry == null) {
				constructEntry = list.getHistory().getConstructEntry();
			}
			return constructEntry == null ? null : constructEntry.getDate();
		case 4:
			return getSeqTypes(rowIndex);
		default:
			return null;
		}
	}

	private Object getSeqTypes(int row) {
		// The version recorded at the last build is compared with the scheme's current one. Any
		// scheme change that reports a new version rebuilds the whole cache on the next
		// sequence-types request.
		if (!version.equals(scheme.getVersion()) || seqTypesMap == null) {
			seqTypesMap = fillSeqTypes();
			version = scheme.getVersion();
		}
		return seqTypesMap.get(row);
	}

	private Map<Integer, String> fillSeqTypes() {
		Map<Integer, String> map = new HashMap<Integer, String>();

		for (int i = 0; i < list.size(); i++) {
			BasicSequence allele = list.getSequence(i);

			int type = scheme.getAllelicType(gene, allele);
			List<Integer> sts = MlstScheme.getSequenceTypes(scheme.getProfile(), gene, type);
			StringBuilder seqTypes = new StringBuilder();
			// Joins the sequence types with "; ", so 3, 17 and 42 give "3; 17; 42"; an allele in
			// no profile gives an empty string.
			for (Integer st : sts) {
				if (seqTypes.length() > 0) {
					seqTypes.append("; ");
				}
				seqTypes.append(st);
			}

			map.put(i, seqTypes.toString());
		}
		return map;
	}

	@Override
	public String getColumnName(int column) {
		return headers[column];
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Class getColumnClass(int columnIndex) {
		// These classes match the values getValueAt returns, with the allelic number and the
		// length as boxed ints.
		switch (columnIndex) {
		case 0:
			return String.class;
		case 1:
			return Integer.class;
		case 2:
			return Integer.class;
		case 3:
			return Date.class;
		case 4:
			return String.class;
		default:
			return null;
		}
	}

	@Override
	public String getHeaderText() {
		return "MLST Scheme Alleles";
	}

	public void setGene(String gene) {
		this.gene = gene;
		list = scheme.getSequences(gene);
	}
}
