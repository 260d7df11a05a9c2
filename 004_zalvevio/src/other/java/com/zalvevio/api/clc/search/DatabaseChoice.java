/*
 * Pairs a display name with a database id string and offers fixed constants for the supported
 * databases. getUserFriendlyName maps an id back to a descriptive label by comparing it, ignoring
 * case, against each constant's id.
 */
package com.zalvevio.api.clc.search;

public class DatabaseChoice{
	private String humanReadableName;
	private String dbName;
	
	public DatabaseChoice(String humanReadableName, String dbName){
		this.humanReadableName = humanReadableName;
		this.dbName = dbName;
	}
	
	public String getHumanReadableName() {
		return humanReadableName;
	}

	public String getDbName() {
		return dbName;
	}

	/**
	 * Returns the display name, so any string conversion of a choice shows that name instead of
	 * the id.
	 */
	public String toString(){
		return humanReadableName;
		
	}
	/**
	 * Can return a user friendly name of databases based on db name 
	 * @param dbName the dbId of the db
	 * @return the user friendly name of the db
	 */
	public static String getUserFriendlyName(String dbName){
		// Checks run in order and the first match wins; for example "NUCCORE" gives "NCBI
		// Nucleotide database", "swiss_prot" gives "Swiss-Prot" with no NCBI prefix, and an
		// unknown id such as "pubmed" is returned unchanged.
		if (isDatabase(dbName, NUCLEOTIDE))
			return "NCBI " + NUCLEOTIDE.getHumanReadableName() + " database";
		if (isDatabase(dbName, PROTEIN))
			return "NCBI " + PROTEIN.getHumanReadableName() + " database";
		if (isDatabase(dbName, EST))
			return "NCBI " + EST.getHumanReadableName() + " database";
		if (isDatabase(dbName, STRUCTURE))
			return "NCBI " + STRUCTURE.getHumanReadableName() + " database";
		if (isDatabase(dbName, TREMBL))
			return TREMBL.getHumanReadableName();
		if (isDatabase(dbName, SWISSPROT))
			return SWISSPROT.getHumanReadableName();
		return dbName;
		
	}

	private static boolean isDatabase(String dbName, DatabaseChoice requestedDB) {
		// A null dbName throws NullPointerException here.
		return dbName.equalsIgnoreCase(requestedDB.getDbName());
	}


	public static final DatabaseChoice PROTEIN = new DatabaseChoice(
			"Protein","protein");

	public static final DatabaseChoice NUCLEOTIDE = new DatabaseChoice(
			"Nucleotide","nuccore");

	public static final DatabaseChoice EST = new DatabaseChoice(
			"EST","nucest");

	public static final DatabaseChoice STRUCTURE = new DatabaseChoice(
			"Structure","structure");

	public static final DatabaseChoice SWISSPROT = new DatabaseChoice(
			"Swiss-Prot","swiss_prot");

	public static final DatabaseChoice TREMBL = new DatabaseChoice(
			"TrEMBL","trembl");
	
}
