package com.zalvevio.data.referencedata;

import com.zalvevio.data.AbstractValue;
import java.util.List;

/**
 * Saved state of DownloadedReferences: its writeReplace fills these fields and its restoreState reads them back.
 */
public class DownloadedReferencesValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public List referenceData;
}
