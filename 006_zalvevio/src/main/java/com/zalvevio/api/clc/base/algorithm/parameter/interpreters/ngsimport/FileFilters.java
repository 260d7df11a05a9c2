/*
 * Builds the file filters for the read importers, one factory per platform or format, each pairing
 * a list of accepted extensions with a display label. Most lists go through includeZipped, which
 * adds gz and bz2 variants of each extension plus generic archive extensions. The sff and PacBio
 * H5 filters list their extensions directly, so they accept no compressed variants.
 */
package com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport;

import com.zalvevio.api.base.io.ClcFileFilter;

public final class FileFilters {

    /**
     * Each extension yields three entries, followed by three archive suffixes, hence the size
     * n*3+3; for example ("fq") gives fq, fq.gz, fq.bz2, zip, tar.gz, tar.bz2. With no arguments,
     * only the three archive suffixes remain.
     */
    public static String[] includeZipped(String... original) {
        String[] res = new String[original.length*3+3];
        int i=0;
        for(String org : original) {
            res[i++] = org;
            res[i++] = org+".gz";
            res[i++] = org+".bz2";
        }
        res[i++] = "zip";
        res[i++] = "tar.gz";
        res[i++] = "tar.bz2";
        return res;
    }

    public static ClcFileFilter createIlluminaFileFilter() {
        return new ClcFileFilter(includeZipped("txt", "fastq", "fq"), "Illumina (.txt/.fastq/.fq)");
    }
    public static ClcFileFilter createIonTorrentFileFilter() {
        return new ClcFileFilter(includeZipped("fastq", "fq"), "Ion Torrent (.fastq/.fq)");
    }
    public static ClcFileFilter createFastaFileFilter() {
        return new ClcFileFilter(includeZipped("fasta", "fna", "fa"), "Fasta (.fasta/.fna/.fa)");
    }
    public static ClcFileFilter createSangerFileFilter() {
        return new ClcFileFilter(includeZipped("ab", "abi", "ab1", "scf", "phd", "phd.1", "phd.2"), "Sanger (.ab/abi/.ab1/.scf/.phd)");
    }

    /**
     * Built without includeZipped, so only uncompressed .sff names match.
     */
    public static ClcFileFilter createIonTorrentSffFilter() {
        return new ClcFileFilter(new String[] { "sff" }, "Ion Torrent Flowgram (.sff)");
    }
    public static ClcFileFilter createPacBioH5FileFilter() {
        return new ClcFileFilter(new String[] { "bas.h5", "bax.h5" }, "PacBio H5 reads (.bas.h5/.bax.h5)");
    }
    public static ClcFileFilter createPacBioFastqFileFilter() {
        return new ClcFileFilter(includeZipped("fastq", "fq"), "PacBio FASTQ reads (.fastq/.fq)");
    }
    public static ClcFileFilter createPacBioFastaFileFilter() {
        return new ClcFileFilter(includeZipped("fasta", "fa", "fna"), "PacBio FASTA reads (.fasta/.fa/.fna)");
    }
    public static ClcFileFilter createSamBamFileFilter() {
        return new ClcFileFilter(includeZipped("sam", "bam"), "SAM or BAM (.sam/.bam)");
    }

    /**
     * This factory and the ones after it share the same fastq/fq list and differ only in the label
     * shown to the user.
     */
    public static ClcFileFilter createMgiBgiFileFilter() {
        return new ClcFileFilter(includeZipped("fastq", "fq"), "MGI/BGI (.fastq/.fq)");
    }

    public static ClcFileFilter createElementFileFilter() {
        return new ClcFileFilter(includeZipped("fastq", "fq"), "Element (.fastq/.fq)");
    }
    public static ClcFileFilter createSingularFileFilter() {
        return new ClcFileFilter(includeZipped("fastq", "fq"), "Singular (.fastq/.fq)");
    }
    public static ClcFileFilter createPacBioOnsoFileFilter() {
        return new ClcFileFilter(includeZipped("fastq", "fq"), "PacBio Onso (.fastq/.fq)");
    }
}
