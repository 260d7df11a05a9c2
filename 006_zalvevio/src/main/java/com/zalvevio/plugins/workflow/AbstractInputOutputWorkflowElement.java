/*
 * Base for workflow elements that expose no input, output or connection handlers and keep their
 * settings in an `AlgoParameters` map read through a subclass-supplied interpreter. When the
 * parent's `adopt` calls `innerAdapt`, it makes sure a parameter map exists, fills it with
 * defaults if empty, sets the validity state and stamps the element's version. `checkValidity`
 * compares the stored version with the subclass's `getNewVersion`. `getKeys` reflects the current
 * parameters. `getDefaultKeys` builds a default baseline that the parent compares against to
 * decide whether parameters were changed.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowConnection;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowHandler;
import com.zalvevio.progene.base.workflow.editor.ElementState;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class AbstractInputOutputWorkflowElement extends AbstractWorkflowElement {
    public static final String COMMAND_ID = "";

    /**
     * Nothing is checked, so no problems are ever added for incoming connections.
     */
    @Override
    public final void checkConnections(Collection<EditableWorkflowConnection> incoming, Target<String> problems) {
    }

    @Override
    public final List<EditableWorkflowHandler> getOutputHandlers() {
        return Collections.emptyList();

    }

    @Override
    public final List<EditableWorkflowHandler> getInputHandlers() {
        return Collections.emptyList();

    }

    /**
     * Not final, unlike the other handler getters, and it overrides the parent's getter, so
     * handlers built by `initParameterHandlers` stay hidden unless a subclass overrides this
     * again.
     */
    @Override
    public Collection<EditableWorkflowHandler> getParameterHandlers() {
        return CreateList.of();

    }

    @Override
    final public String getCommandId() {
        return COMMAND_ID;

    }

    @Override
    protected final void innerAdapt() {
        // The field is transient and may have been set to null, so a map is recreated before the
        // interpreter reads it.
        if (algoParameters == null) {
            algoParameters = new AlgoParameters();
        }

        // An empty map means no stored settings, so the interpreter writes its default values into
        // it.
        if (algoParameters.asMap().isEmpty()) {
            getInterpreter(algoParameters).setToDefault();

        }

        // Validity is checked before the version stamp, so a fresh element with version 0 passes
        // as `VALID` and is then stamped. A stored 1.0 against a new version of 2.0 gives
        // `WRONG_VERSION`, and the stored 1.0 is kept.
        checkValidity();
        if (version == 0) {
            version = this.getNewVersion();

        }

    }

    @Override
    public void checkValidity() {

        valid = ElementState.VALID;
        // Version 0 is the unstamped `DEFAULT_VERSION` and is never treated as wrong; the
        // comparison is exact double equality.
        if (version != 0 && version != this.getNewVersion()) {
            valid = ElementState.WRONG_VERSION;

        }

    }

    protected abstract double getNewVersion();

    protected abstract AlgoParametersInterpreter getInterpreter(AlgoParameters algoParameters);

    @Override
    protected final Collection<Key<?>> getKeys() {
        return getInterpreter(algoParameters).getKeyObjects();

    }

    @Override
    protected final Collection<Key<?>> getDefaultKeys() {
        // An interpreter over a new map set to defaults gives the baseline keys that
        // `setParametersChanged` compares the current keys against.
        AlgoParametersInterpreter interpreter = getInterpreter(new AlgoParameters());
        interpreter.setToDefault();
        return interpreter.getKeyObjects();

    }

}
