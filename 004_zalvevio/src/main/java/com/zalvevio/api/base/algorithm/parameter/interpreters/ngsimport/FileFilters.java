/*
 * Builds the file filters that the NGS import parameter classes pass to their base constructor,
 * one per read format. Most factories expand their extensions through includeZipped, so gzip,
 * bzip2 and archive forms are accepted as well. The SFF and PacBio H5 factories pass plain
 * extension arrays instead. Each call returns a new filter object.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters.ngsimport;

import com.zalvevio.api.base.io.ClcFileFilter;

/**
 * Frequently used file filters for NGS data.
 */
public final class FileFilters
{
    /**
     * Each extension yields three entries (bare, .gz, .bz2) in input order, followed by the three
     * archive entries, so the array has exts.length * 3 + 3 slots. For ("fastq", "fq") the result
     * is fastq, fastq.gz, fastq.bz2, fq, fq.gz, fq.bz2, zip, tar.gz, tar.bz2. With no arguments
     * only the three archive entries remain.
     */
    public static String[] includeZipped(String... exts)
    {
        String[] ret = new String[exts.length * 3 + 3];

        int pos = 0;
        for (String ext : exts)
        {
            ret[pos++] = ext;
            ret[pos++] = ext + ".gz";
            ret[pos++] = ext + ".bz2";
        }

        ret[pos++] = "zip";
        ret[pos++] = "tar.gz";
        ret[pos++] = "tar.bz2";

        return ret;
    }


    public static ClcFileFilter createGeneReaderFileFilter()
    {
        return new ClcFileFilter(includeZipped("fastq", "fq"), "QIAGEN GeneReader (.fastq/.fq)");
    }

    public static ClcFileFilter createIlluminaFileFilter()
    {
        return new ClcFileFilter(includeZipped("txt", "fastq", "fq"), "Illumina (.txt/.fastq/.fq)");
    }

    public static ClcFileFilter createIonTorrentFileFilter()
    {
        return new ClcFileFilter(includeZipped("fastq", "fq"), "Ion Torrent (.fastq/.fq)");
    }

    /**
     * Convenience function. Creates a file filter for files ending with fasta, fna, or fa.
     */
    public static ClcFileFilter createFastaFileFilter()
    {
        return new ClcFileFilter(includeZipped("fasta", "fna", "fa"), "Fasta (.fasta/.fna/.fa)");
    }


    public static ClcFileFilter createSangerFileFilter()
    {
        // The seven extensions, including the numbered phd variants, expand to 7 * 3 + 3 = 24
        // entries.
        return new ClcFileFilter(includeZipped("ab", "abi", "ab1", "scf", "phd", "phd.1", "phd.2"),
                "Sanger (.ab/abi/.ab1/.scf/.phd)");
    }


    public static ClcFileFilter create454FastaQualFileFilter()
    {
        return new ClcFileFilter(includeZipped("fasta", "qual", "fa", "fna"), "Roche 454 combined FASTA/Qual reads (.fasta/.qual)");
    }


    public static ClcFileFilter create454FastaFileFilter()
    {
        return new ClcFileFilter(includeZipped("fasta", "fna", "fa"), "Roche 454 FASTA reads (.fasta)");
    }

    public static ClcFileFilter create454SffFilter()
    {
        return new ClcFileFilter(new String[] {"sff"}, "454 Flowgram (.sff)");
    }

    public static ClcFileFilter createIonTorrentSffFilter()
    {
        return new ClcFileFilter(new String[] {"sff"}, "Ion Torrent Flowgram (.sff)");
    }


    public static ClcFileFilter createPacBioH5FileFilter()
    {
        return new ClcFileFilter(new String[] {"bas.h5", "bax.h5"}, "PacBio H5 reads (.bas.h5/.bax.h5)");
    }


    public static ClcFileFilter createPacBioFastqFileFilter()
    {
        return new ClcFileFilter(includeZipped("fastq", "fq"), "PacBio FASTQ reads (.fastq/.fq)");
    }


    public static ClcFileFilter createPacBioFastaFileFilter()
    {
        return new ClcFileFilter(includeZipped("fasta", "fa", "fna"), "PacBio FASTA reads (.fasta/.fa/.fna)");
    }


    public static ClcFileFilter createSamBamFileFilter()
    {
        return new ClcFileFilter(includeZipped("sam", "bam"), "SAM or BAM (.sam/.bam)");
    }
}
