package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

/**
 * Parameter enum denoting whether to include unaligned ends in quality statistics
 * such as {@link GlobalAlignment#countSymbolsPerColumn(AnnotationSet, UnalignedEnds)}.
 *
 */
public enum UnalignedEnds { INCLUDE, EXCLUDE; }
