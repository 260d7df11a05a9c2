/*
 * Holds at most one input error at a time and keeps its visibility in step: a new error hides the
 * previous one before it is shown, and null hides and clears it. The error's type is reduced to
 * warning, error or none, so callers can ask whether a blocking error is present.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.free.algorithm.wizard.InputError;

final class InputErrorWrapper {

	private enum InputErrorType {
		WARNING,
		ERROR,
		NONE
	}

	private InputError error = null;
	private InputErrorType errorType = InputErrorType.NONE;

	static InputErrorWrapper getInstance() {
		return new InputErrorWrapper();
	}

	private InputErrorWrapper() {
	}

	void setAndShow(InputError newError) {
		if (newError == null) {
			// hide and clear existing warnings/errors
			hideAndClear();
			return ;
		}

		if (error != null) {
			error.hide();
		}
		this.error = newError;
		// Any type other than WARNING counts as ERROR.
		this.errorType = this.error.type == InputError.Type.WARNING ? InputErrorType.WARNING : InputErrorType.ERROR;
		this.error.show();
	}

	void hideAndClear() {
		if (error != null) {
			error.hide();
			this.errorType = InputErrorType.NONE;
			this.error = null;
		}
	}

	boolean isError() {
		return errorType == InputErrorType.ERROR;
	}

	boolean isEmpty() {
		return errorType == InputErrorType.NONE;
	}

	String toUserString() {
		if (this.error != null) {
			return error.toUserString();
		} else {
			return "";
		}
	}
}
