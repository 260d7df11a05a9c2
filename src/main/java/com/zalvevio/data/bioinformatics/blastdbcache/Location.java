package com.zalvevio.data.bioinformatics.blastdbcache;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A scanned folder in the BLAST database cache: the files it held with their sizes when it was
 * scanned, and the databases found in it.
 */
public class Location implements Serializable {

    private static final long serialVersionUID = 1L;

    public String location;
    public ArrayList<String> files;
    public ArrayList<Long> sizes;
    public ArrayList<BlastDBEntry> dbs = new ArrayList<BlastDBEntry>();
}
