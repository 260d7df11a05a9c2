package com.zalvevio.plugins.init.motiflistplugin;

import com.zalvevio.api.base.clcobject.ClcObjectPlugin;
import com.zalvevio.api.clc.datatypes.bioinformatics.motif.MotifList;
import com.zalvevio.api.clc.datatypes.bioinformatics.motif.MotifListValue;
import com.zalvevio.data.Replaceable;

/**
 * Plugin to support the <code>MotifList</code> datatype including creation
 * of the datatype and its value object.
 */
public class MotifListPlugin extends ClcObjectPlugin {

    /**
     * {@inheritDoc}
     */
    public Replaceable createReplaceable() {
        // Each call returns a new MotifList.
        return new MotifList();
    }

    /**
     * {@inheritDoc}
     */
    public Class<?> getValueObjectClass() {
        // The value object class that goes with the MotifList created above.
        return MotifListValue.class;
    }
    
    /**
     * {@inheritDoc}
     */
    public String getName() { 
        // Name and class key use the same string.
        return "MotifListPlugin";
    }

    /**
     * {@inheritDoc}
     */
    public double getVersion() {
        return 1.0;
    }
    
    /**
     * {@inheritDoc}
     */
    public String getClassKey() {
        return "MotifListPlugin";
    }
}
