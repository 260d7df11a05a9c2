/*
 * Pairs an attempted new value with a validation error message as plain strings, null until set,
 * with no logic linking the two.
 */
package com.zalvevio.client.thin.model.editor.elementinfo;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class EditHistory implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String attemptedNewValue;
    private String validationErrorMessage;

    /**
     * GWT RPC needs this no-argument constructor to rebuild the bean on the receiving side.
     */
    public EditHistory() {
    }

    public String getAttemptedNewValue() {
        return attemptedNewValue;
    }

    public String getValidationErrorMessage() {
        return validationErrorMessage;
    }

    public void setAttemptedNewValue(String attemptedNewValue) {
        this.attemptedNewValue = attemptedNewValue;
    }

    public void setValidationErrorMessage(String validationErrorMessage) {
        this.validationErrorMessage = validationErrorMessage;
    }
}
