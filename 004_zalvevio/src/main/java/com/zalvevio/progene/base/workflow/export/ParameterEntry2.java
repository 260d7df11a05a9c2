/*
 * Common view of one exported parameter: its parser element, bean, values, full and split
 * command-line option, value type name and kind.
 */
package com.zalvevio.progene.base.workflow.export;

import com.zalvevio.api.clientserver.clt.model.algo.AlgoParserElement;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;

interface ParameterEntry2 {
    public String getValueTypeName();

    public AlgoParserElement getParserElement();

    public String getCommandLineOption();

    public AlgoParameterBean getParameterBean();

    public String getOptionPrefix();


    public String getOptionName();


    public java.util.List<java.lang.Object> getValues();

    public ParameterKind getKind();
}
