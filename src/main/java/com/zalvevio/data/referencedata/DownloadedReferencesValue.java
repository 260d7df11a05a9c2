package com.zalvevio.data.referencedata;

import com.zalvevio.data.framework.CLCObjectImplValue;
import com.zalvevio.datatypes.references.DownloadedReferenceData;
import java.util.List;

/**
 * Saved state of DownloadedReferences: its writeReplace fills these fields and its restoreState reads them back.
 */
public class DownloadedReferencesValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public List<DownloadedReferenceData> referenceData;
}
