/*
 * Holds the loaded database: a creation date and version, plus two lookup maps, one from PDB id to
 * structure entry and one from het id to DrugBank entry. Code in this package fills the maps
 * through the add methods, and readers get read-only views or single lookups.
 */
package com.zalvevio.progene.base.algo.pdbblastdb;

import com.zalvevio.api.base.tools.Platform;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class SequenceToStructureDatabase implements Serializable {
    public static final String SEQUENCE_TO_STRUCTURE_DATABASE_NAME = "ProteinStructureSequences";

    private static final String DATE_FORMAT = "MMM d, yyyy";

    private static final long serialVersionUID = 1L;

    private final Date creationDate;
    private final int version;
    private final Map<String, SequenceToStructureDatabaseEntry> entries;
    private final Map<String, DrugBankEntry> hetIdToDrugBankEntries;

    /**
     * Both maps start empty; the package-private constructor means instances are created only from
     * within this package.
     */
    SequenceToStructureDatabase(Date creationDate, int version) {
        this.creationDate = creationDate;
        this.version = version;
        entries = new HashMap<>();
        hetIdToDrugBankEntries = new HashMap<>();
    }

    /**
     * A new formatter is created on each call. Locale.US keeps the three-letter month abbreviation
     * in English, followed by the unpadded day and the four-digit year.
     */
    public String getFormattedDate() {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        return sdf.format(this.creationDate);
    }

    public int getVersion() {
        return version;
    }

    /**
     * A repeated PDB id replaces the earlier entry.
     */
    public void addEntry(String pdbId, SequenceToStructureDatabaseEntry entry) {
        entries.put(pdbId, entry);
    }

    public Map<String, SequenceToStructureDatabaseEntry> getEntries() {
        return Collections.unmodifiableMap(entries);
    }

    public void addDrugBankEntry(String hetId, DrugBankEntry entry) {
        hetIdToDrugBankEntries.put(hetId, entry);
    }

    /**
     * Returns null when the het id has no DrugBank entry.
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
        String sep = Platform.getLineSeparator();
        sb.append("Version: " + version + sep);
        sb.append("Created date: " + getFormattedDate() + sep);
        sb.append("Number of PDB structure entries: " + entries.size() + sep);
        sb.append("Number of DrugBank entries: " + hetIdToDrugBankEntries.size() + sep);

        return sb.toString();
    }
}
