package com.zalvevio.data.bioinformatics.blastdbcache;

import java.io.Serializable;
import java.util.Date;

/**
 * One BLAST database found on disk, as kept in the database cache file. {@link #getData()} gives
 * name, description, date, number of sequences, type, total length and location, in that order.
 */
public class BlastDBEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String description;
    private final Date date;
    private final String type;
    private final long numberOfSequences;
    private final long totalLength;
    private final String location;

    public BlastDBEntry(String name, String description, Date date, String type, long numberOfSequences, long totalLength, String location) {
        this.name = name;
        this.description = description;
        this.date = date;
        this.type = type;
        this.numberOfSequences = numberOfSequences;
        this.totalLength = totalLength;
        this.location = location;
    }

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }

    /**
     * @return name (String), description (String), date (Date), number of sequences (Long), type
     *         (String), total length (Long) and location (String).
     */
    public Object[] getData() {
        return new Object[] { name, description, date, numberOfSequences, type, totalLength, location };
    }
}
