package com.zalvevio.data.bioinformatics.trim;

import com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapter;
import com.zalvevio.data.framework.CLCObjectImplValue;
import java.util.List;

/**
 * Saved state of TrimAdapterList: its writeReplace fills these fields and its restoreState reads them back.
 */
public class TrimAdapterListValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public List<TrimAdapter> linkers;
}
