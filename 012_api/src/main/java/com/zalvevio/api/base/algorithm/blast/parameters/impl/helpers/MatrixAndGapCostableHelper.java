/*
 * Keeps the protein scoring choice, a matrix paired with gap costs from the
 * ProteinMatrixAndGapCost enum, as a string parameter holding the constant's name in the client's
 * parameter store. Choosing only a matrix maps it to that matrix's default gap costs. The stored
 * constant then supplies both the command-line arguments and the remote-search map. setToDefault
 * selects BLOSUM62 with its default gap costs.
 */
package com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers;

import com.zalvevio.api.base.algorithm.blast.BlastParameterDefinitions;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.Commandable;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.ExternalCommandable;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.MatrixAndGapCostable;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.StringTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * Handles the parameters of the MatrixAndGapCostable interface
 */
public class MatrixAndGapCostableHelper extends AlgoParametersInterpreter implements MatrixAndGapCostable, ExternalCommandable, Commandable {
    
    public static final String UKEY_PROTEINMATRIXANDGAPCOSTS = "Protein Matrix And Gap Costs";

    private final AlgoParametersInterpreter client;
    private String optionPrefix = "";

    public MatrixAndGapCostableHelper(AlgoParametersInterpreter client, boolean prefixOptions){
        super(client.getAlgoParameters());
        this.client = client;
        if (prefixOptions){
            // Uses the trimmed, lower-cased class key plus "-" as the prefix for the option name.
            optionPrefix = StringTools.trim(client.getClassKey()).toLowerCase()+"-";
        }
    }

    private String getOptionPrefix() {
        return optionPrefix;
    }

    @Override
    public void setMatrix(BlastParameterDefinitions.ProteinMatrix matrix) {
        // Looks up the default gap-cost pairing for the matrix, so a later getMatrixAndGapCosts
        // returns the combined constant rather than the bare matrix.
        setMatrixAndGapCosts(BlastParameterDefinitions.ProteinMatrixAndGapCost.getDefaultForMatrix(matrix));
    }

    @Override
    public String getClassKey() {
        return client.getClassKey();
    }

   
    @Override
    public void setMatrixAndGapCosts(BlastParameterDefinitions.ProteinMatrixAndGapCost matrixAndGapCosts) {
        // Stores name() so the getter can rebuild the constant with valueOf; each call replaces
        // any earlier parameter under this key.
        putStringParameter(UKEY_PROTEINMATRIXANDGAPCOSTS, pf.createStringParameter(
            getOptionPrefix()+"matrix-gapcosts",
            UKEY_PROTEINMATRIXANDGAPCOSTS,
            null,
            pf.createEnumParameterValueDefinition(BlastParameterDefinitions.ProteinMatrixAndGapCost.class),
            false,
            matrixAndGapCosts.name()));
    }

    @Override
    public BlastParameterDefinitions.ProteinMatrixAndGapCost getMatrixAndGapCosts() {
        // valueOf throws IllegalArgumentException when the stored string is not an exact constant
        // name.
        return BlastParameterDefinitions.ProteinMatrixAndGapCost.valueOf(getStringParameter(UKEY_PROTEINMATRIXANDGAPCOSTS).getValue());
    }

    @Override
    public Set<String> getKeys() {
        return CreateSet.of(UKEY_PROTEINMATRIXANDGAPCOSTS);
    }

    @Override
    public void setToDefault() {
        setMatrix(BlastParameterDefinitions.ProteinMatrix.BLOSUM62);
    }

    @Override
    public List<String> getCommands() {
        List<String> commands = new ArrayList<String>();

        // Copies the constant's arguments into a new list, so the caller can change the result
        // without touching the list the enum returns.
        commands.addAll(getMatrixAndGapCosts().getCommands());

        return commands;
    }

    @Override
    public TreeMap<String, String> getExternalCommands() {
        TreeMap<String, String> externalCommands = new TreeMap<String, String>();

        // Copies the constant's map in the same way; the TreeMap keeps the keys in sorted order.
        externalCommands.putAll(getMatrixAndGapCosts().getExternalCommands());

        return externalCommands;
    }

}
