/*
 * Wizard error handler that gathers reported input errors into two lists: warnings, and everything
 * else as errors. Widgets report through put, which routes to addError. Callers read the lists or
 * counts once the widgets have written their parameters.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.math.misc.ListTarget;
import com.zalvevio.api.base.math.misc.Targets;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.free.algorithm.wizard.InputError;

import java.util.List;

public class InputErrorCollector implements WizardErrorHandler {
    protected final ListTarget<InputError> errors = Targets.listTarget();
    protected final ListTarget<InputError> warnings = Targets.listTarget();

    public void addError(final InputError error) {
        // Any type other than WARNING counts as an error, including missing-input errors.
        if(error.type!= InputError.Type.WARNING) {
            this.errors.put(error);
        } else {
            this.warnings.put(error);
        }
    }

    public List<InputError> getErrors() {
        return this.errors.getList();
    }

    public List<InputError> getWarnings() {
        return this.warnings.getList();
    }

    public int errorCount() {
        return errors.size();
    }

    public int warningCount() {
        return warnings.size();
    }

    public void put(final InputError error) {
        addError(error);
    }
}
