package com.zalvevio.api.clc.search.api;

import java.io.Serializable;

/**
 * Saved state of CriterionData: its writeReplace fills these fields and its restoreState reads them back.
 */
public class CriterionDataValue implements Serializable {

    private static final long serialVersionUID = 1L;

    public String criterionName;
    public String operatorName;
    public String value;
}
