/*
 * Lists the placeholders a rename pattern may contain, each pairing its literal braced text with a
 * description used in search guides. getAll returns them in declaration order, which sets both the
 * order of the guides and the order in which SequenceNameGenerator substitutes placeholders.
 */
package com.zalvevio.main.base.algo.rename;

import java.util.Arrays;
import java.util.List;

public enum SequenceNameToken implements NameToken {
    SEQUENCE_NAME("{sequencename}", "Current name"), // long name
    SEQUENCE_NAME_SHORT("{shortsequencename}", "Current name (short form)"),
    SEQUENCE_LIST_NAME("{sequencelistname}", "Name of sequence list"),
    PARENT_FOLDER("{parentfolder}", "Parent folder"),
    /**
     * The date text itself comes from ObjectNameGenerator.formatDate; this description only labels
     * the guide.
     */
    TODAY("{today}", "Today's Date (YYYY-MM-DD)"),
    ENUMERATION("{enumeration}", "Enumeration starting at 1"),
    LATIN_NAME("{latinname}", "Latin Name"),
    LATIN_NAME_SHORT("{shortlatinname}", "Latin Name - Short form"),
    DESCRIPTION("{description}", "Description"),
    ACCESSION("{accession}", "Accession");

    private final String placeholder;
    private final String description;

    SequenceNameToken(String placeholder, String description) {
        this.placeholder = placeholder;
        this.description = description;
    }

    @Override
    public String getPlaceholder() {
        return placeholder;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * values() returns a new array on each call, so each caller gets its own fixed-size list
     * backed by that array.
     */
    public static List<SequenceNameToken> getAll() {
        return Arrays.asList(values());
    }
}
