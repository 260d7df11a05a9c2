/*
 * Message texts for FASTQ import errors. Each constant ending in PREFIX is followed by a file path
 * or file list; validateContentsOfFiles, for example, appends the getCloudOrLocalPath result of
 * the failing file.
 */
package com.zalvevio.genomics.base.algo.ngsimport;

public class FastqNgsImportStrings {

    public static final String FILE_NOT_FOUND_ERROR_PREFIX = "No such file: ";
    public static final String INVALID_FASTQ_ERROR_PREFIX = "Invalid fastq file: ";
    public static final String PAIRED_UNEVEN_ERROR_MESSAGE = "At least 2 files (a pair) or a multiple of 2 files (n pairs) must be chosen.";
    public static final String DIFFERENT_SOURCES_ERROR_PREFIX = "The data seems to be corrupt or originates from different sources since " +
            "the input files contain different numbers of reads: ";

    public static final String PAIR_EMPTY_READ_NAMES_ERROR_PREFIX = "Cannot pair inputs based on their first read name when empty: ";
    public static final String COULD_NOT_PAIR_ERROR_PREFIX = "Could not pair up inputs based on their first read name: ";
}
