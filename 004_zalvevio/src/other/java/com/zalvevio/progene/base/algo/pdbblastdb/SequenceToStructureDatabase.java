/*
 * A serializable top-level container for the sequence-to-structure data: a creation date and a
 * version fixed at construction, a map from id to structure entry and a map from het id to
 * DrugBank entry. Code in this package creates it empty and fills it with addEntry and
 * addDrugBankEntry. Readers get unmodifiable views of both maps and a summary from toString.
 */
package com.zalvevio.progene.base.algo.pdbblastdb;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Database container for the tool: sequence to structure import. contains all the entries from the current version
 *
 */
@ClcObfuscationExclude
public final class SequenceToStructureDatabase implements Serializable {
	
	public static final String SEQUENCE_TO_STRUCTURE_DATABASE_NAME = "ProteinStructureSequences";
	private static final String DATE_FORMAT = "MMM d, yyyy";
	private static final long serialVersionUID = 1L;
	private final Date creationDate;
	private final int version;
	private final Map<String, SequenceToStructureDatabaseEntry> entries;
	private final Map<String, DrugBankEntry> hetIdToDrugBankEntries;
	
	SequenceToStructureDatabase(Date date, int version) {
		this.creationDate = date;
		this.version = version;
		this.entries = new HashMap<String, SequenceToStructureDatabaseEntry>();
		this.hetIdToDrugBankEntries = new HashMap<String, DrugBankEntry>();
	}

	public String getFormattedDate() {
	    // A fresh formatter is made on each call because SimpleDateFormat is not thread-safe.
	    // Locale.US fixes English month abbreviations, and the pattern gives the month, the
	    // unpadded day and a four-digit year.
	    return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(creationDate);
	}
	
	public int getVersion() {
		return version;
	}
	
	/**
	 * A repeated id replaces the earlier entry.
	 */
	public void addEntry(String id, SequenceToStructureDatabaseEntry entry) {
		entries.put(id, entry);
	}
	
	/**
	 * The view is live, so entries added later show up through it.
	 */
	public Map<String, SequenceToStructureDatabaseEntry> getEntries() {
		return Collections.unmodifiableMap(entries);
	}
	
	public void addDrugBankEntry(String hetId, DrugBankEntry drugBankEntry) {
		hetIdToDrugBankEntries.put(hetId, drugBankEntry);
	}
	
	/**
	 * Returns null when no DrugBank entry was stored for this het id.
	 */
	public DrugBankEntry getDrugBankEntry(String hetId) {
		return hetIdToDrugBankEntries.get(hetId);
	}
	
	public Map<String, DrugBankEntry> getDrugBankEntries() {
		return Collections.unmodifiableMap(hetIdToDrugBankEntries);
	}
	
	public static String getDisplayName() {
		return "3D Protein Structure";
	}

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        String LINE_SEPARATOR = Platform.getLineSeparator();

        sb.append("Version: " + version + LINE_SEPARATOR);
        sb.append("Created date: " + getFormattedDate() + LINE_SEPARATOR);
        sb.append("Number of PDB structure entries: " + entries.size() + LINE_SEPARATOR);
        sb.append("Number of DrugBank entries: " + hetIdToDrugBankEntries.size() + LINE_SEPARATOR);

        return sb.toString();
    }
}
