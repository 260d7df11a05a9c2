/*
 * Carries the saved fields of Fragment, one forward and one reverse primer with the fragment they
 * bound; the field names and types form the stream format under serialVersionUID 1.
 */
package com.zalvevio.data.bioinformatics.epcr;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.AbstractValue;
import java.util.List;

/**
 * Saved state of Fragment: its writeReplace fills these fields and its restoreState reads them back.
 */
public class FragmentValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int fragmentLength;
    public double fwdMeltingPoint;
    public int fwdMisPrimes;
    public String fwdName;
    public int fwdPosition;
    public String fwdPrimerId;
    public String fwdSeq;
    /**
     * Its elements must be Serializable, since the list is written with its contents.
     */
    public List<String> ids;
    public int otherFragment;
    public Region region;
    public double revMeltingPoint;
    public int revMisPrimes;
    public String revName;
    public int revPosition;
    public String revPrimerId;
    public String revSeq;
    public String sequenceName;
}
