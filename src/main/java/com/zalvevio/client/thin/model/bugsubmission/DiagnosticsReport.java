package com.zalvevio.client.thin.model.bugsubmission;

public class DiagnosticsReport implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.util.List<java.lang.String> testResultDescriptionsHtml;
    private boolean checkOk;
    private com.zalvevio.client.thin.model.bugsubmission.DiagnosticsCheckType diagnosticsCheckType;

    public DiagnosticsReport() {
    }

    public DiagnosticsReport(com.zalvevio.client.thin.model.bugsubmission.DiagnosticsCheckType arg0) {
        this.diagnosticsCheckType = arg0;
    }

    public java.util.List<java.lang.String> getTestResultDescriptionsHtml() {
        return testResultDescriptionsHtml;
    }

    public void setCheckOk(boolean arg0) {
        this.checkOk = arg0;
    }

    public String toStringNice() {
        StringBuilder text = new StringBuilder();
        text.append(diagnosticsCheckType).append(checkOk ? ": OK" : ": FAILED").append("\n\r");
        if (testResultDescriptionsHtml != null) {
            for (String description : testResultDescriptionsHtml) {
                text.append(description).append("\n\r");
            }
        }
        return text.toString();
    }
}
