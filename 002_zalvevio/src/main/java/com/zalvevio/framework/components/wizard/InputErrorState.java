/*
 * Tracks the one input error currently on display and its severity. Showing a new error first
 * hides the previous one, so at most one is visible through this state. The level stays NONE until
 * an error is shown, and goes back to NONE on clear.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.free.algorithm.wizard.InputError;

final class InputErrorState {
    private InputError error = null;
    private ErrorLevel level = ErrorLevel.NONE;

    static InputErrorState create() {
        return new InputErrorState();
    }

    private InputErrorState() {
    }

    void show(InputError err) {
        // A null argument clears the state instead of showing anything.
        if(err==null) { clear(); return; };
        if(this.error!=null) {
            this.error.hide();
        }
        this.error = err;
        // Only WARNING maps to the warning level; every other type counts as ERROR.
        this.level = (err.type == InputError.Type.WARNING) ? ErrorLevel.WARNING : ErrorLevel.ERROR;
        this.error.show();
    }

    void clear() {
        if(this.error!=null) {
            this.error.hide();
            this.level = ErrorLevel.NONE;
            this.error = null;
        }
    }

    boolean isError() {
        return this.level== ErrorLevel.ERROR;
    }

    boolean isNone() {
        return this.level== ErrorLevel.NONE;
    }

    String getMessage() {
        if(this.error!=null) {
            // With no error shown, the message is an empty string rather than null.
            return this.error.toUserString();
        } else return "";
    }

    private enum ErrorLevel { WARNING, ERROR, NONE }
}
