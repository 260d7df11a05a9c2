package com.zalvevio.data.referencedata;

import com.zalvevio.data.AbstractValue;
import java.util.Date;

/**
 * Saved state of DownloadedReferenceData: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ReferenceDataValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Date downloadedDate;
    public String id;
    public String location;
    public String name;
    public String organism;
    public String path;
    public String type;
    public String version;
}
