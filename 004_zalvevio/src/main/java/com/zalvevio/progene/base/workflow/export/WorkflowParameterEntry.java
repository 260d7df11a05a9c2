/*
 * Wraps a workflow-level parser element as a ParameterEntry2 whose kind is OUTPUT for the
 * "outputpattern" option and INPUT for any other option. The option name and value type name are
 * computed from the bean's current option on each call rather than stored.
 */
package com.zalvevio.progene.base.workflow.export;

import com.zalvevio.api.clientserver.clt.model.algo.AlgoParserElement;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeClcUrlObject;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeString;

class WorkflowParameterEntry implements ParameterEntry2 {
    private AlgoParserElement element;
    private String optionPrefix;
    private ParameterKind kind;

    WorkflowParameterEntry(AlgoParserElement element, String optionPrefix, String strippedOption) {
        this.element = element;
        this.optionPrefix = optionPrefix;
        // The kind is fixed from the option at construction time, so a later change to the bean's
        // option does not change it.
        if("outputpattern".equals(element.algoParameterValue.getOption())) {
            kind = ParameterKind.OUTPUT;
        } else {
            kind = ParameterKind.INPUT;
        }

    }

    @Override
    public String getValueTypeName() {
        final String valueType;
        // Only the "workflowinput" option is reported as ValueTypeClcUrlObject. Every other
        // option, including "outputpattern", is reported as ValueTypeString.
        if("workflowinput".equals(getParameterBean().getOption())) {
            valueType = ValueTypeClcUrlObject.class.getSimpleName();
        } else {
            valueType = ValueTypeString.class.getSimpleName();
        }
        return valueType;
    }

    @Override
    public AlgoParserElement getParserElement() {
        return element;
    }

    @Override
    public String getCommandLineOption() {
        return getParserElement().commandLineOption;
    }


    @Override
    public AlgoParameterBean getParameterBean() {
        return getParserElement().algoParameterValue;
    }

    @Override
    public String getOptionPrefix() {
        return optionPrefix;
    }

    @Override
    public String getOptionName() {
        // Taken from the bean's option, not from the command-line option with its prefix removed.
        return getParserElement().algoParameterValue.getOption();
    }

    @Override
    public ParameterKind getKind() {
        return kind;
    }

    @Override
    public java.util.List<Object> getValues() {
        return (java.util.List<Object>) getParserElement().algoParameterValue.getValues();
    }
}
