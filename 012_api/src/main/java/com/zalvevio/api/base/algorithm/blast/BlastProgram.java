/*
 * Lists the five BLAST program variants, each tagged with whether its query and its subject are
 * protein, and offers filters that select programs by query type. toString gives the name followed
 * by the description, e.g. "blastx: Translated DNA sequence and protein database".
 */
package com.zalvevio.api.base.algorithm.blast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

public enum BlastProgram {
    blastp("Protein sequence and database", true, true),
    blastn("DNA sequence and database", false, false),
    tblastn("Protein sequence and translated DNA database", true, false),
    tblastx("Translated DNA sequence and database", false, false),
    blastx("Translated DNA sequence and protein database", false, true);
    private final String description;
    private final boolean proteinSubject;
    private final boolean proteinQuery;

    /**
     * The constant arguments pass the query flag before the subject flag, so tblastn has a protein
     * query and a nucleotide subject.
     */
    private BlastProgram(String description, boolean proteinQuery, boolean proteinSubject) {
        this.description = description;
        this.proteinQuery = proteinQuery;
        this.proteinSubject = proteinSubject;
    }

    public boolean isProteinSubject() {
        return proteinSubject;
    }

    public boolean isProteinQuery() {
        return proteinQuery;
    }

    @Override
    public String toString() {
        return name() + ": " + description;
    }

    public static Collection<BlastProgram> getProteinAndNucleotideInputPrograms() {
        return EnumSet.allOf(BlastProgram.class);
    }

    /**
     * Yields blastp and tblastn in declaration order, as a new mutable list.
     */
    public static Collection<BlastProgram> getProteinInputPrograms() {
        List<BlastProgram> res = new ArrayList<BlastProgram>();

        for (BlastProgram blastProgram : BlastProgram.values()) {
            if (blastProgram.isProteinQuery()) {
                res.add(blastProgram);
            }
        }

        return res;
    }

    /**
     * The complement of getProteinInputPrograms: blastn, tblastx and blastx, in that order.
     */
    public static Collection<BlastProgram> getNucleotideInputPrograms() {
        List<BlastProgram> res = new ArrayList<BlastProgram>();

        for (BlastProgram blastProgram : BlastProgram.values()) {
            if (!blastProgram.isProteinQuery()) {
                res.add(blastProgram);
            }
        }

        return res;
    }
}
