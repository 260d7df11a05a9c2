package com.zalvevio.data.framework;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.AbstractValue;
import java.io.Serializable;
import java.util.List;

/**
 * Saved state of GeneralClcTabular: its writeReplace fills these fields and its restoreState reads them back.
 */
public class GeneralClcTabularRowValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Serializable[] cells;
    public List<String> idPath;
    public Region region;
}
