package com.zalvevio.plugins.init.log;

import com.zalvevio.api.base.clcobject.ClcObjectPlugin;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.api.free.datatypes.batch.AlgoLogValue;
import com.zalvevio.data.Replaceable;

/**
 * Plugin to support the <code>AlgoLog</code> datatype including creation
 * of the datatype and its value object.
 */
public class AlgoLogPlugin extends ClcObjectPlugin {

    /**
     * {@inheritDoc}
     */
    public Replaceable createReplaceable() {
        // Each call returns a new AlgoLog.
        return new AlgoLog();
    }

    /**
     * {@inheritDoc}
     */
    public Class<?> getValueObjectClass() {
        // The value object class that goes with the AlgoLog created above.
        return AlgoLogValue.class;
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        // Name and class key use the same string.
        return "AlgoLogPlugin";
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
        return "AlgoLogPlugin";
    }
}
