/*
 * Wraps one algorithm parser element as a ParameterEntry2 of kind ALGO. The option, bean, values
 * and value type are read from the element on each call. The option prefix and the stripped option
 * name are fixed when the entry is built.
 */
package com.zalvevio.progene.base.workflow.export;

import com.zalvevio.api.clientserver.clt.model.algo.AlgoParserElement;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterValueType;

class AlgoParameterEntry implements ParameterEntry2 {
    private AlgoParserElement element;
    private String optionPrefix;
    private String strippedOption;

    AlgoParameterEntry(AlgoParserElement element, String optionPrefix, String strippedOption) {
        this.element = element;
        this.optionPrefix = optionPrefix;
        this.strippedOption = strippedOption;
    }

    @Override
    public AlgoParserElement getParserElement() {
        return element;
    }

    @Override
    public String getCommandLineOption() {
        return element.commandLineOption;
    }

    @Override
    public String getValueTypeName() {
        final AlgoParameterValueType valueType = element.algoParameterValue.getValueType();
        // A missing value type yields an empty string instead of a class name. Otherwise the
        // simple name of the value type's runtime class is returned, so a subclass reports its own
        // name.
        if(valueType == null)
            return "";
        return valueType.getClass().getSimpleName();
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
        return strippedOption;
    }

    @Override
    public java.util.List<Object> getValues() {
        return (java.util.List<Object>) getParserElement().algoParameterValue.getValues();
    }

    @Override
    public ParameterKind getKind() {
        return ParameterKind.ALGO;
    }
}
