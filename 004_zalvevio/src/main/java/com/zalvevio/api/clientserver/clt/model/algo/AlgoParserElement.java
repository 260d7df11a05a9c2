package com.zalvevio.api.clientserver.clt.model.algo;

import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;

/**
 * Holds the information required to process an algorithm parameter value and
 * convert it to a command line option argument.
 * 
 */
public class AlgoParserElement {
    /**
     * Pairs a parameter bean with the key it is stored under and the command line option that
     * carries its value.
     */
    public AlgoParserElement(final AlgoParameterBean algoParameterValue, final String algoParameterKey,
	    final String commandLineOption) {
	this.algoParameterValue = algoParameterValue;
	this.algoParameterKey = algoParameterKey;
	this.commandLineOption = commandLineOption;
    }

    public AlgoParameterBean algoParameterValue;
    public String algoParameterKey;
    public String commandLineOption;
}
