/*
 * Holds the key of the read mapping report section and the short names of its subsections, which
 * getFullSubSectionKey turns into full keys.
 */
package com.zalvevio.api.genomics.base.algo.readmapping;

public class ReadMappingSectionBuilderKeys {

    public static final String KEY = "qiagen.gxwb.read.mapping.section";
    public static final String REFERENCES_KEY = "references";
    public static final String READS_SUMMARY_KEY = "reads.summary";
    public static final String READ_LENGTH_KEY = "read.length";
    public static final String MAPPED_READ_LENGTH_KEY = "mapped.read.length";
    public static final String MAPPED_PAIRED_KEY = "mapped.paired";
    public static final String NOT_MAPPED_READ_LENGTH_KEY = "not.mapped.read.length";

    /**
     * Joins KEY, a dot and the name; for example READ_LENGTH_KEY gives KEY followed by
     * ".read.length", and a null name gives KEY followed by ".null".
     */
    public static String getFullSubSectionKey(String key) {
        return KEY + "." + key;
    }
}
