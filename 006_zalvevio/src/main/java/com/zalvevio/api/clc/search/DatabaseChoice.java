/*
 * Holds a selectable sequence database: a display name, the database name used in queries, and an
 * optional tooltip. Six shared constants describe the NCBI and UniProt databases.
 * getUserFriendlyName maps a database name back to a descriptive label by matching it
 * case-insensitively against the database names of those constants.
 */
package com.zalvevio.api.clc.search;

public class DatabaseChoice {

	/**
	 * Also returned by toString, so a choice shows as this name wherever it is converted to a
	 * string.
	 */
	private String humanReadableName;
	private String dbName;
	/**
	 * Null when the two-argument constructor is used.
	 */
	private String toolTip;

	public DatabaseChoice(String humanReadableName, String dbName) {
		this(humanReadableName, dbName, null);
	}
	
	public DatabaseChoice(String humanReadableName, String dbName, String toolTip) {
		this.humanReadableName = humanReadableName;
		this.dbName = dbName;
		this.toolTip = toolTip;
	}

	public String getHumanReadableName() {
		return humanReadableName;
	}

	public String getDbName() {
		return dbName;
	}
	
	public String getToolTip() {
		return toolTip;
	}

	public String toString() {
		return humanReadableName;
	}

        // read-only database choices for the databases stored on NCBI Genbank
	public static final DatabaseChoice PROTEIN = new DatabaseChoice("Protein", "protein");
	public static final DatabaseChoice NUCLEOTIDE = new DatabaseChoice("Nucleotide", "nuccore");
	public static final DatabaseChoice EST = new DatabaseChoice("EST", "nucest");
	public static final DatabaseChoice STRUCTURE = new DatabaseChoice("Structure", "structure");
        // read-only database choices for the databases stored on UniProt
	public static final DatabaseChoice SWISSPROT = new DatabaseChoice("Swiss-Prot", "swiss_prot", 
			"Swiss-Prot contains high quality, manually annotated protein sequence entries (reviewed)");
	public static final DatabaseChoice TREMBL = new DatabaseChoice("TrEMBL", "trembl", 
			"TrEMBL contains computationally analyzed protein sequence entries enriched with automatic annotation (unreviewed)");
        
	/**
	 * NCBI databases get an "NCBI ... database" label, so "NUCCORE" gives "NCBI Nucleotide
	 * database". UniProt databases get just their display name, and any other name is returned
	 * unchanged. dbName must not be null, since isDatabase calls equalsIgnoreCase on it.
	 */
	public static String getUserFriendlyName(String dbName) {
		if (isDatabase(dbName, DatabaseChoice.NUCLEOTIDE)) {
			return "NCBI " + DatabaseChoice.NUCLEOTIDE.getHumanReadableName() + " database";
		} else if (isDatabase(dbName, DatabaseChoice.PROTEIN)) {
			return "NCBI " + DatabaseChoice.PROTEIN.getHumanReadableName() + " database";
		} else if (isDatabase(dbName, DatabaseChoice.EST)) {
			return "NCBI " + DatabaseChoice.EST.getHumanReadableName() + " database";
		} else if (isDatabase(dbName, DatabaseChoice.STRUCTURE)) {
			return "NCBI " + DatabaseChoice.STRUCTURE.getHumanReadableName() + " database"; 
		} else if (isDatabase(dbName, DatabaseChoice.TREMBL)) {
			return DatabaseChoice.TREMBL.getHumanReadableName();
		} else if (isDatabase(dbName, DatabaseChoice.SWISSPROT)) {
			return DatabaseChoice.SWISSPROT.getHumanReadableName();
		} else {
			return dbName;
		}
	}
	
	private static boolean isDatabase(String db, DatabaseChoice databasechoice) {
		return (db.equalsIgnoreCase(databasechoice.getDbName()));
	}
	

}
