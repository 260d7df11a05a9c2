/*
 * Keeps the query genetic code as an integer parameter in the client's shared store. It renders
 * that code both as a command-line flag pair and as an external-command map entry. Like the matrix
 * helper, it reuses the client's parameter collection and, when asked, prefixes the option name
 * with the client's lowercased class key. The getters read the stored value, so
 * setQueryGeneticCode or setToDefault must run before getCommands or getExternalCommands.
 */
package com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers;

import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.Commandable;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.ExternalCommandable;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.QueryTranslating;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.StringTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class QueryTranslatingHelper extends AlgoParametersInterpreter implements QueryTranslating, ExternalCommandable, Commandable {

	/**
	 * Key under which the value is stored; it is also the only entry getKeys reports.
	 */
	private static final String UKEY_QUERY_GENCODE = "Query genetic code";
	private final AlgoParametersInterpreter client;

	private String optionPrefix = "";

	public QueryTranslatingHelper(AlgoParametersInterpreter client, boolean prefixOptions) {
		super(client.getAlgoParameters());
		this.client = client;
		if (prefixOptions) {
			optionPrefix = StringTools.trim(client.getClassKey()).toLowerCase() + "-";
		}
	}

	private String getOptionPrefix() {
		return optionPrefix;
	}

	@Override
	public Set<String> getKeys() {
		return CreateSet.of(UKEY_QUERY_GENCODE);
	}

	@Override
	public String getClassKey() {
		return this.client.getClassKey();
	}

	@Override
	public void setToDefault() {
		// Default genetic code is 1, which is the value the command and external-command outputs
		// carry until it is changed.
		setQueryGeneticCode(1);

	}

	@Override
	public int getQueryGeneticCode() {
		return getIntegerParameter(UKEY_QUERY_GENCODE).getValue();
	}

	@Override
	public void setQueryGeneticCode(int genCode) {
		putIntegerParameter(
				UKEY_QUERY_GENCODE,
				pf.createIntegerParameter(getOptionPrefix() + "query-gencode",
						UKEY_QUERY_GENCODE,
						null, pf.createIntegerParameterValueDefinition(1, null), false,
						genCode));
	}

	@Override
	public TreeMap<String, String> getExternalCommands() {
		TreeMap<String, String> externalCommands = new TreeMap<String, String>();

		// The code is stored under "GENETIC_CODE" as its decimal text; for example, 11 becomes
		// "11".
		externalCommands.put("GENETIC_CODE", "" + getQueryGeneticCode());

		return externalCommands;
	}

	@Override
	public List<String> getCommands() {
		List<String> commands = new ArrayList<String>();

		// Flag and value are added as two separate list elements, e.g. "-query_gencode" then "1"
		// after defaults.
		commands.add("-query_gencode");
		commands.add("" + getQueryGeneticCode());

		return commands;
	}

}
