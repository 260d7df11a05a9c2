/*
 * Lists the NCBI databases that searches can target. Each constant pairs a display name with the
 * short name that E-utilities expects in its db parameter, and getDbFromString maps a short name
 * back to its constant.
 */
package com.zalvevio.api.clc.search.ncbi;

import com.zalvevio.api.base.util.Named;

import java.util.NoSuchElementException;

public enum NcbiDatabase implements Named {
	//@formatter:off
	SRA ("SRA",		 		"sra"),
	BIOSAMPLE("BioSample",	"biosample"),
	SNP ("SNP",				"snp"),
	NUCLEOTIDE ("Nucleotide",		"nuccore"),
	GENE ("Gene",			"gene"),
	PROTEIN ("Protein",			"protein"),
	GENOME ("Genome",		"genome"),
	EST ("EST",				"nucest"),
	STRUCTURE ("Structure",		"structure"),
	TAXONOMY ("Taxonomy",		"taxonomy"),
	PUBMED("PubMed", "pubmed");
	//@formatter:on

	private String name;
	private String databaseName;

	private NcbiDatabase(String name, String databaseName) {
		this.name = name;
		this.databaseName = databaseName;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	/**
	 * A linear, case-sensitive match on the short name, not the display name. A null or unknown
	 * name throws NoSuchElementException instead of returning null.
	 */
	public static NcbiDatabase getDbFromString(String db) {
		for (NcbiDatabase e : NcbiDatabase.values()) {
			if (e.getDatabaseName().equals(db)) {
				return e;
			}
		}
		throw new NoSuchElementException("The Ncbi Database with name: " + db + " was not found.");
	}
}
