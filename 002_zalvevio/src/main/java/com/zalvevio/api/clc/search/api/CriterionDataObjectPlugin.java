/*
 * Pairs CriterionDataValue, the object CriterionData.writeReplace produces, with CriterionData:
 * createReplaceable gives an empty instance, built by the no-argument constructor, for
 * restoreState to fill from that value object.
 */
package com.zalvevio.api.clc.search.api;

import com.zalvevio.api.base.clcobject.ClcObjectPlugin;
import com.zalvevio.data.Replaceable;

/**
 * The plug-in for the <code>CriterionDataValue</code>
 */
public final class CriterionDataObjectPlugin extends ClcObjectPlugin{

    public static final String PLUGIN_GROUP = "free";

    public String getName() {
        return "CriterionDataObjectPlugin";
    }

    public double getVersion() {
        return 1.0d;
    }

    public String getClassKey() {
        return "CriterionDataObjectPlugin";
    }

    public Class<?> getValueObjectClass() {
        return CriterionDataValue.class;
    }

    /**
     * Returns a new instance on each call, so restored objects share no state.
     */
    public Replaceable createReplaceable() {
        return new CriterionData();
    }

}
