/*
 * Result of one diagnostics check: which check ran, whether it passed, and HTML descriptions of
 * the individual results. toStringNice renders these as lines of text.
 */
package com.zalvevio.client.thin.model.bugsubmission;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DiagnosticsReport implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private DiagnosticsCheckType diagnosticsCheckType;
    private List<String> testResultDescriptionsHtml = new ArrayList<>();
    /**
     * False by default, so a report counts as failed until setCheckOk(true) is called.
     */
    private boolean checkOk;

    public DiagnosticsReport() {
    }

    public DiagnosticsReport(DiagnosticsCheckType diagnosticsCheckType) {
        this.diagnosticsCheckType = diagnosticsCheckType;
    }

    public DiagnosticsCheckType getDiagnosticsCheckType() {
        return diagnosticsCheckType;
    }

    public List<String> getTestResultDescriptionsHtml() {
        return testResultDescriptionsHtml;
    }

    public boolean isCheckOk() {
        return checkOk;
    }

    public void setCheckOk(boolean checkOk) {
        this.checkOk = checkOk;
    }

    public void setDiagnosticsCheckType(DiagnosticsCheckType diagnosticsCheckType) {
        this.diagnosticsCheckType = diagnosticsCheckType;
    }

    public void setTestResultDescriptionsHtml(List<String> testResultDescriptionsHtml) {
        this.testResultDescriptionsHtml = testResultDescriptionsHtml;
    }

    public String toStringNice() {
        StringBuilder text = new StringBuilder();
        // The first line is the enum name plus the outcome, for example "GRID_SETUP_STATUS: OK",
        // and a null type prints as "null". Every line ends with a newline followed by a carriage
        // return, in that order.
        text.append(diagnosticsCheckType).append(checkOk ? ": OK" : ": FAILED").append("\n\r");
        // Guards against a list set to null through the setter; descriptions are appended as
        // stored, HTML markup included.
        if (testResultDescriptionsHtml != null) {
            for (String description : testResultDescriptionsHtml) {
                text.append(description).append("\n\r");
            }
        }
        return text.toString();
    }
}
