package com.zalvevio.data.bioinformatics.structure;

import com.zalvevio.data.AbstractValue;
import java.util.ArrayList;

/**
 * Saved state of Citation: its writeReplace fills these fields and its restoreState reads them back.
 */
public class CitationValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public ArrayList authors;
    public String firstPage;
    public String issue;
    public String journal;
    public String lastPage;
    public String name;
    public String pubMedId;
    public String volume;
    public String year;
}
