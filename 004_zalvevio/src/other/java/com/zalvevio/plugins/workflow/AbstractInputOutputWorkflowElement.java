/*
 * Base workflow element that has no input or output handlers and never rejects a connection. A
 * subclass supplies only a parameter interpreter and a current version number. innerAdapt makes
 * sure parameters exist and hold defaults, sets the valid or wrong-version state, and stamps a
 * missing version. Key lists come from the subclass's interpreter, run either over the stored
 * parameters or over fresh default ones.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowConnection;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowHandler;
import com.zalvevio.progene.base.workflow.editor.ElementValidState;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class AbstractInputOutputWorkflowElement extends AbstractWorkflowElement {

    public static final String COMMAND_ID = "";
    
    /**
     * Final and empty, so no subclass can add checks on connections.
     */
    @Override
    public final void checkConnections(Collection<EditableWorkflowConnection> connections, Target<String> target) {
        // nothing needs to be checked here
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
     * Unlike the handler getters above, this is not final. Subclasses may expose parameter
     * handlers, and by default none are returned.
     */
    @Override
    public Collection<EditableWorkflowHandler> getParameterHandlers() {
        return CreateList.of();
    }

    @Override
    public final String getCommandId() {
        return COMMAND_ID;
    }

    /**
     * Validity is computed before the version is stamped. An element with version 0 is therefore
     * judged valid and only then given getNewVersion(). Defaults are applied only when the
     * parameter map is empty, so stored values are never overwritten.
     */
    @Override
    protected final void innerAdapt() {
        if (this.algoParameters == null) {
            this.algoParameters = new AlgoParameters();
        } 
        if (this.algoParameters.asMap().isEmpty()) {
            this.getInterpreter(algoParameters).setToDefault();
        }

        this.setValidity();

        if (version == 0) {
            version = this.getNewVersion();
        }
    }

    /**
     * Example: a stored version of 1.0 while getNewVersion returns 2.0 gives WRONG_VERSION. A
     * stored 0, or 2.0, gives VALID.
     */
    private void setValidity() {
        valid = ElementValidState.VALID;
        if (version != 0 && version != this.getNewVersion()) {
            valid = ElementValidState.WRONG_VERSION;
        }
    }
    
    /**
     * The version number for the currently required implementation.
     * An element whose stored version differs from this number is marked
     * with the wrong-version state.
     * @return the version of the workflow element. 
     */
    protected abstract double getNewVersion();
    protected abstract AlgoParametersInterpreter getInterpreter(AlgoParameters params);

    @Override
    protected final Collection<Key<?>> getKeys() {
        return this.getInterpreter(algoParameters).getKeyObjects();
    }

    /**
     * Runs the interpreter over a new, separate parameter object set to defaults, so this
     * element's stored parameters are not changed.
     */
    @Override
    protected final Collection<Key<?>> getDefaultKeys() {
        final AlgoParametersInterpreter interpreter = this.getInterpreter(new AlgoParameters());
        interpreter.setToDefault();
        return interpreter.getKeyObjects();
    }
}
