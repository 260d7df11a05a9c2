/*
 * Base for the control elements' parameter sets: it wraps AlgoParameters through
 * AlgoParametersInterpreter, and subclasses supply the keys through getKeyObjects. Subclass key
 * fields read the runtime group and the boolean constants while they are built, which works
 * because this class's field initializers run before any subclass field initializer. validateKeys
 * checks the current value of each key outside that group.
 */
package com.zalvevio.api.clc.base.workflow.control.parameter;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.session.ApplicationContext;

import java.util.Collection;

public abstract class ControlParameters extends AlgoParametersInterpreter {

    // ----------------------------------------------------------------------------
    // constants
    // ----------------------------------------------------------------------------

    public final ParameterGroup runtime = ParameterGroup.HIDDEN_IN_WIZARD;

    /**
     * Passed by subclasses to unlockedInWorkflowsByDefault for each key placed in the runtime
     * group.
     */
    protected static final boolean RUNTIME_DEFAULT_UNLOCKED = true;

    protected static final boolean LOCKED = false;

    /**
     * Passed by subclasses to alwaysLockedInWorkflows, for example on the outputs key and the
     * coupled-input count.
     */
    protected static final boolean ALWAYS_LOCKED_AFFECTING_STRUCTURE = true;

    // ----------------------------------------------------------------------------
    // construction
    // ----------------------------------------------------------------------------

    public ControlParameters(AlgoParameters parameters) {
        super(parameters);
    }

    // ----------------------------------------------------------------------------
    // methods
    // ----------------------------------------------------------------------------

    protected void validateKeys(ParameterValidationHandler handler, ApplicationContext context) {
        Collection<Key<?>> keyObjects = getKeyObjects();
        for (Key<?> key : keyObjects) {
            // ignore runtime keys
            if (runtime == key.getGroup()) {
                // The test compares references, so only keys built with this same runtime group
                // instance are skipped.
                continue;
            }

            // Every other key checks its own current value and posts any problem to the shared
            // handler.
            key.validateCurrent(handler, context);
        }
    }
}
