/*
 * Stores one protein-matrix choice in the parameter store it shares with a client interpreter, and
 * turns that choice into command-line arguments or external command entries. The constructor takes
 * the client's parameter collection, so values written here can also be read through the client.
 * When asked, it also builds an option prefix from the client's class key. setMatrix stores the
 * enum constant's name under the "Matrix" key, and getMatrix converts that string back to the
 * enum. For that reason getMatrix, getCommands and getExternalCommands need setMatrix or
 * setToDefault to have run first.
 */
package com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers;

import com.zalvevio.api.base.algorithm.blast.BlastParameterDefinitions;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.Commandable;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.ExternalCommandable;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.Matrixable;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.StringTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class MatrixHelper extends AlgoParametersInterpreter implements Matrixable, ExternalCommandable, Commandable {

	/**
	 * The interpreter this helper serves; after construction only its class key is read.
	 */
	private final AlgoParametersInterpreter client;
	public static final String UKEY_PROTEINMATRIX = "Matrix";

	/**
	 * Stays empty unless prefixOptions is true. In that case it is the client's class key, passed
	 * through StringTools.trim and lowercased, followed by a hyphen, so the stored option name
	 * becomes e.g. "blastp-matrix".
	 */
	private String optionPrefix = "";

	public MatrixHelper(AlgoParametersInterpreter client, boolean prefixOptions) {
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
		return CreateSet.of(UKEY_PROTEINMATRIX);
	}

	@Override
	public void setToDefault() {
		setMatrix(BlastParameterDefinitions.ProteinMatrix.BLOSUM62);
	}

	@Override
	public List<String> getCommands() {
		List<String> commands = new ArrayList<String>();

		// The argument list comes entirely from the stored enum constant, so its contents change
		// with the matrix last set.
		commands.addAll(getMatrix().getCommands());

		return commands;
	}

	@Override
	public TreeMap<String, String> getExternalCommands() {
		TreeMap<String, String> externalCommands = new TreeMap<String, String>();

		externalCommands.putAll(getMatrix().getExternalCommands());

		return externalCommands;
	}

	@Override
	public void setMatrix(BlastParameterDefinitions.ProteinMatrix matrix) {
		putStringParameter(
				UKEY_PROTEINMATRIX,
				pf.createStringParameter(getOptionPrefix() + "matrix",
						UKEY_PROTEINMATRIX,
						null, pf.createEnumParameterValueDefinition(com.zalvevio.api.base.algorithm.blast.BlastParameterDefinitions.ProteinMatrixAndGapCost.class), false,
						matrix.name()));
	}

	@Override
	public BlastParameterDefinitions.ProteinMatrix getMatrix() {
		// The value was stored with name(), so valueOf maps it back to the same ProteinMatrix
		// constant.
		return BlastParameterDefinitions.ProteinMatrix.valueOf((String) getStringParameter(UKEY_PROTEINMATRIX).getValue());
	}

	@Override
	public String getClassKey() {
		return this.client.getClassKey();
	}

}
