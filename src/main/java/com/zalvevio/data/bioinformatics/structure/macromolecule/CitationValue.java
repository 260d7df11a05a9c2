package com.zalvevio.data.bioinformatics.structure.macromolecule;

import com.zalvevio.data.AbstractValue;
import java.util.ArrayList;

/**
 * Saved state of Citation: its writeReplace fills these fields and its restoreState reads them back.
 */
public class CitationValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String ASTM;
    public String ISBN;
    public ArrayList<String> authors;
    public String country;
    public String editors;
    public String firstPage;
    public String issue;
    public String journal;
    public String lastPage;
    public String longPubName;
    public String pubMedId;
    public String title;
    public String volume;
    public String year;
}
