/*
 * Names the columns of a sequence list table and the two text values the Linear column can hold.
 * START_OF_SEQUENCE_LENGTH is an int constant that goes with the start-of-sequence column. getAll
 * returns the ten column names in a fixed order.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencelist;

import java.util.Collection;
import java.util.List;

public class SequenceListTableColumns
{
    public static final String NAME = "Name";
    public static final String MODIFIED = "Modified";
    public static final String DESCRIPTION = "Description";
    public static final String SIZE = "Size";
    public static final String ACCESSION = "Accession";
    public static final String START_OF_SEQUENCE = "Start of sequence";
    public static final int START_OF_SEQUENCE_LENGTH = 50;
    public static final String LATIN_NAME = "Latin name";
    public static final String TAXONOMY = "Taxonomy";
    public static final String COMMON_NAME = "Common name";
    public static final String LINEAR = "Linear";
    public static final String LINEAR_VALUE_LINEAR = "Linear";
    public static final String LINEAR_VALUE_CIRCULAR = "Circular";
    public static final String LINEAR_VALUE_ON_LEAN_SEQUENCE = "Linear"; //Lean sequences always report the linear value
    /**
     * List.of gives an unmodifiable list, so callers of getAll cannot change it; it holds only
     * column names, not the Linear values or the length constant.
     */
    private static final Collection<String> ALL = List.of(
            NAME,
            MODIFIED,
            DESCRIPTION,
            SIZE,
            ACCESSION,
            START_OF_SEQUENCE,
            LATIN_NAME,
            TAXONOMY,
            COMMON_NAME,
            LINEAR);

    public static Collection<String> getAll()
    {
        return ALL;
    }
}
