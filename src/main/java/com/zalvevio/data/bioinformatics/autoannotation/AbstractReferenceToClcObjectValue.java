package com.zalvevio.data.bioinformatics.autoannotation;

import com.zalvevio.data.AbstractValue;
import java.util.Date;

/**
 * Base of the saved states of several object types: their writeReplace fills these fields and their restoreState reads them back.
 */
public class AbstractReferenceToClcObjectValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String comment;
    public Date date;
    public String parentFolderId;
    public String refObjectId;
}
