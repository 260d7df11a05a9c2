/*
 * Error collector that drops every missing-input error and hands all other errors to the inherited
 * sorting into errors and warnings.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.free.algorithm.wizard.InputError;

class FilteringInputErrorCollector extends InputErrorCollector {
    @Override
    public void addError(InputError error) {
        if(error.type!= InputError.Type.MISSING_INPUT) {
            super.addError(error);
        }
    }

    @Override
    public void put(final InputError error) {
        addError(error);
    }
}
