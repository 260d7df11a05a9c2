package com.zalvevio.data.framework;

import com.zalvevio.api.free.datatypes.framework.history.ParameterEntry;
import com.zalvevio.data.AbstractValue;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Saved state of HistoryEntry: its writeReplace fills these fields and its restoreState reads them back.
 */
public class HistoryEntryValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String action;
    public String comment;
    public Date date;
    public Object fromDate;
    public Object identifier;
    public String objectId;
    public ArrayList<ParameterEntry> parameterList;
    public ArrayList<String> referredObjects;
    public HashMap<String, String> referredOjectsNameCache;
    public String userName;
    public String versionInfo;
}
