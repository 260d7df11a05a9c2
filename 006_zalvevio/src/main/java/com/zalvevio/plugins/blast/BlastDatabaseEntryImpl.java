/*
 * Holds an immutable description of one BLAST database: name, description, date, sequence and
 * residue counts, type and location, with toString producing a multi-line text dump. It can be
 * built from explicit values or from a cache entry whose data array holds the fields by position.
 */
package com.zalvevio.plugins.blast;

import com.zalvevio.api.base.algorithm.blast.BlastDatabaseEntry;
import com.zalvevio.api.base.algorithm.blast.BlastDatabaseType;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.data.bioinformatics.blastdbcache.BlastDBEntry;

import java.util.Date;

public class BlastDatabaseEntryImpl implements BlastDatabaseEntry {
    private static final long serialVersionUID = 4476265148112401967L;
    private final String name;
    private final String desc;
    private final Date date;
    private final long numOfSeqs;
    private final BlastDatabaseType type;
    private final long numOfResids;
    private final String location;

    /** Constructor */
    public BlastDatabaseEntryImpl(String name, String desc, Date date, long numOfSeqs, BlastDatabaseType type, long numOfResids, String location) {
        this.name = name;
        this.desc = desc;
        this.date = date;
        this.numOfSeqs = numOfSeqs;
        this.type = type;
        this.numOfResids = numOfResids;
        this.location = location;
    }

    /**
     * Reads the data array by position: 0 name, 1 description, 2 date, 3 sequence count, 4 type
     * name, 5 residues in thousands, 6 location. A wrong element type throws ClassCastException,
     * and a null count throws NullPointerException on unboxing.
     */
    public BlastDatabaseEntryImpl(BlastDBEntry entry) {
        name = (String) entry.getData()[0];
        desc = (String) entry.getData()[1];
        date = (Date) entry.getData()[2];
        numOfSeqs = (Long) entry.getData()[3];
        String stype = (String) entry.getData()[4];
        // The match is exact and case-sensitive. Any string other than "DNA" or "Protein" maps to
        // Error, and a null type name throws.
        if (stype.equals("DNA")) {
            type = BlastDatabaseType.DNA;
        } else if (stype.equals("Protein")) {
            type = BlastDatabaseType.Protein;
        } else {
            type = BlastDatabaseType.Error;
        }
        // The stored count is in thousands, so 2500 becomes 2500000 residues.
        numOfResids = (Long) entry.getData()[5] * 1000;
        location = (String) entry.getData()[6];

    }

    @Override
    public String getName() {
        return name;
    }

    public String getDescription() {
        return desc;
    }

    @Override
    public Date getDate() {
        return date;
    }

    public long getNumberOfSequences() {
        return numOfSeqs;
    }

    public BlastDatabaseType getType() {
        return type;
    }

    public long getNumberOfResidues() {
        return numOfResids;
    }

    @Override
    public String getLocation() {
        return location;
    }

    @Override
    public String toString() {
        String str = "";
        str = str + "---- BlastDatabase: " + name + " ----" + Platform.getLineSeparator();
        str = str + "Description: " + desc + Platform.getLineSeparator();
        str = str + "Date: " + date + Platform.getLineSeparator();
        str = str + "Sequences: " + numOfSeqs + Platform.getLineSeparator();
        str = str + "Type: " + type + Platform.getLineSeparator();
        str = str + "Residues: " + numOfResids + Platform.getLineSeparator();
        str = str + "Location: " + location;
        return str;
    }
}
