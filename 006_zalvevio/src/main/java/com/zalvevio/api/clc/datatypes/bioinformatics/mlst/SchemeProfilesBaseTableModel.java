/*
 * Exposes a Profile as a table, with the sequence type in column 0 and denotation entry i-1 in
 * column i. Rows keep the sequence-type order captured when the model is built. Gene columns are
 * trimmed and become Integers when numeric.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.mlst;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcTableModel;

public class SchemeProfilesBaseTableModel implements ClcTableModel {

	private final Profile profile;
	private final String[] headers;
	private final Integer[] keys;
	private final int geneCount;

	/**
	 * Constructor.
	 * @param profile The profile to show.
	 */
	public SchemeProfilesBaseTableModel(Profile profile, int geneCount) {
		this.profile = profile;
		// Snapshot taken once, so sequence types added to the profile afterwards get no row.
		keys = profile.getAllSequenceTypes().toArray(new Integer[0]);
		headers = new String[profile.getDenotation().length + 1];
		for(int i = 0; i < headers.length; i++) {
			if (i == 0) {
				headers[i] = "ST";
			} else {
				headers[i] = profile.getDenotation()[i-1];
			}
		}
		this.geneCount = geneCount;
	}

	@Override
	public int getRowCount()
	{
		return keys.length;
	}
	@Override
	public Object getValueAt( int row, int col ) {
		if(col == 0) {
			// The ST cell is blank when the row's profile has no content, which is detected
			// through column 1.
			if(this.getValueAt(row, col + 1) == null) {
				return null;
			} else {
				return keys[row];
			}
		}

		String [] entry = profile.getProfileContent(keys[row]);
		if (entry.length==0) return null;
		// Columns past the gene count return the stored string untrimmed; for example, col 8 with
		// geneCount 7 returns entry[7].
		if (col > geneCount)
			return entry[col-1];
		else {
			String v = entry[col-1].trim();
			return StringTools.isJavaInteger(v) ? Integer.parseInt(v) : v;
		}
	}

	@Override
	public String getColumnName( int column ) {
		return headers[column];
	}

	@Override
	public int getColumnCount()
	{
		return headers.length;
	}

	@Override
	public String getHeaderText()
	{
		return "MLST Scheme Profiles";
	}

}
