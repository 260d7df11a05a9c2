/*
 * Four ways to define a motif search, each carrying a display label and a help text that explains
 * the syntax the search string must follow.
 */
package com.zalvevio.api.progene.base.algo.motif;

import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;

public enum MotifSearchType implements Named, Described {

    SIMPLE("Simple", "Define motif using only IUPAC characters"),
    JAVA("Java", "Define motif using Java regular expression syntax"),
    /**
     * The protein-only restriction is enforced in MotifSearchParameters, which rejects PROSITE
     * when the known input starts with a nucleotide sequence.
     */
    PROSITE("Prosite", "Define motif using Prosite regular expression syntax. Only valid for protein sequences"),
    MOTIF_LIST("MotifList", "Select a list of motifs that defines the search"),;

    /**
     * These fields hide nothing from Enum.name(): getName returns the display label, so MOTIF_LIST
     * reports "MotifList" while name() still gives "MOTIF_LIST".
     */
    private String name, description;


    private MotifSearchType(String name, String description) {
        this.name = name;
        this.description = description;
    }


    public String getName() {
        return name;
    }


    public String getDescription() {
        return description;
    }


}
