/*
 * Immutable metadata record for one BLAST database, filled either directly or from the positional
 * value array of a registry reference, and printed as a labelled multi-line block.
 */
package com.zalvevio.plugins.blast;

import com.zalvevio.api.base.algorithm.blast.BlastDatabaseEntry;
import com.zalvevio.api.base.algorithm.blast.BlastDatabaseType;
import com.zalvevio.api.base.tools.Platform;

import java.util.Date;

public class BlastDatabaseInfo implements BlastDatabaseEntry {

	private final String name;
	private final String description;
	private final Date date;
	private final long numberOfSequences;
	private final BlastDatabaseType type;
	private final long numberOfResidues;
	private final String location;
	private static final long serialVersionUID = 4476265148112401967L;

	public BlastDatabaseInfo(String name, String description, Date date, long numberOfSequences, BlastDatabaseType type, long numberOfResidues, String location) {
		this.name = name;
		this.description = description;
		this.date = date;
		this.numberOfSequences = numberOfSequences;
		this.type = type;
		this.numberOfResidues = numberOfResidues;
		this.location = location;
	}

	/**
	 * Reads the reference's values strictly by position, 0 to 6, so the array order and element
	 * types must match the casts. A null type string or a null count fails with
	 * NullPointerException on equals or on unboxing. The type match is case-sensitive: only "DNA"
	 * and "Protein" map to real types, so "dna" becomes Error.
	 */
	public BlastDatabaseInfo(BlastDatabaseRegistry.BlastDatabaseRef ref) {
		this.name = (String) ref.getValues()[0];
		this.description = (String) ref.getValues()[1];
		this.date = (Date) ref.getValues()[2];
		this.numberOfSequences = (Long) ref.getValues()[3];
		String typeString = (String) ref.getValues()[4];
		if (typeString.equals("DNA")) {
			this.type = BlastDatabaseType.DNA;
		} else if (typeString.equals("Protein")) {
			this.type = BlastDatabaseType.Protein;
		} else {
			this.type = BlastDatabaseType.Error;
		}

		// The stored residue count is the value times 1000, so 250 becomes 250000.
		this.numberOfResidues = ((Long) ref.getValues()[5]).longValue()*1000;
		this.location = (String) ref.getValues()[6];
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public Date getDate() {
		return date;
	}

	public long getNumberOfSequences() {
		return numberOfSequences;
	}

	public BlastDatabaseType getType() {
		return type;
	}

	public long getNumberOfResidues() {
		return numberOfResidues;
	}

	@Override
	public String getLocation() {
		return location;
	}

	@Override
	public String toString() {
		// Every line ends with the platform separator except the last Location line, so a caller
		// appending text must add its own separator.
		String ret = "";
		ret += "---- BlastDatabase: "+name+" ----"+Platform.getLineSeparator();
		ret += "Description: " + description + Platform.getLineSeparator();
		ret += "Date: " + date + Platform.getLineSeparator();
		ret += "Sequences: " + numberOfSequences + Platform.getLineSeparator();
		ret += "Type: " + type + Platform.getLineSeparator();
		ret += "Residues: " + numberOfResidues + Platform.getLineSeparator();
		ret += "Location: " + location;
		return ret;
	}
}
