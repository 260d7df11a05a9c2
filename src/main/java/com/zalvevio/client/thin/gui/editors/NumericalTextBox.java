package com.zalvevio.client.thin.gui.editors;

public class NumericalTextBox implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
    private com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterValueType valueType;

    public NumericalTextBox() {
    }

    public NumericalTextBox(com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterValueType valueType) {
        this.valueType = valueType;
    }

    public static class FORMAT_PROBLEM implements java.io.Serializable {

        private static final long serialVersionUID = 1L;

        public FORMAT_PROBLEM() {
        }
    }
}
