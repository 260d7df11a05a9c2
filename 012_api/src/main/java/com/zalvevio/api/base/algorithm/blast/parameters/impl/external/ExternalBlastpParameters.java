/*
 * Exposes blastp settings for an external BLAST run through three helpers. Each helper gets this
 * object, so all three share one parameter store while each owns its own key group. The accessors
 * forward to the owning helper. getKeys merges the three key sets. setToDefault resets every
 * helper, then sets the nr database and a word size of 3. getExternalCommands merges the helpers'
 * command maps and joins the FILTER parts coming from the base and external helpers into a single
 * entry.
 */
package com.zalvevio.api.base.algorithm.blast.parameters.impl.external;

import com.zalvevio.api.base.algorithm.blast.BlastParameterDefinitions;
import com.zalvevio.api.base.algorithm.blast.ExternalBlastDatabase;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.BlastParametersHelper;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.ExternalBlastParametersHelper;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.MatrixAndGapCostableHelper;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.ExternalBlastParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.MatrixAndGapCostable;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;

import java.util.Set;
import java.util.TreeMap;

public final class ExternalBlastpParameters extends AlgoParametersInterpreter implements ExternalBlastParameters, MatrixAndGapCostable {

    /**
     * The helpers are created during field initialisation and keep this reference, so they write
     * into the same store the constructor wraps.
     */
    private final MatrixAndGapCostableHelper matrixAndGapCostHelper = new MatrixAndGapCostableHelper(this, true);
    private final BlastParametersHelper blastParametersHelper = new BlastParametersHelper(this, true, false);
    private final ExternalBlastParametersHelper externalBlastParametersHelper = new ExternalBlastParametersHelper(this, true);

    public ExternalBlastpParameters(AlgoParameters algoParameters) {
        super(algoParameters);
    }

    /**
     * Hit and HSP limits, E-value, word size and lowercase and low-complexity masking go to
     * blastParametersHelper. Human-repeat and lookup masking, the Entrez query and the database go
     * to externalBlastParametersHelper.
     */
    @Override
    public int getMaxNumHits() {
        return blastParametersHelper.getMaxNumHits();
    }

    @Override
    public void setMaxNumHits(int numAlignments) {
        blastParametersHelper.setMaxNumHits(numAlignments);
    }

    @Override
    public int getMaxNumHsps() {
        return blastParametersHelper.getMaxNumHsps();
    }

    @Override
    public void setMaxNumHsps(int maxHsps) {
        blastParametersHelper.setMaxNumHsps(maxHsps);
    }

    /**
     * The matrix and gap costs are read back only as a pair. setMatrix and setMatrixAndGapCosts
     * both go to the matrix helper.
     */
    @Override
    public BlastParameterDefinitions.ProteinMatrixAndGapCost getMatrixAndGapCosts() {
        return matrixAndGapCostHelper.getMatrixAndGapCosts();
    }

    @Override
    public double getEvalue() {
        return blastParametersHelper.getEvalue();
    }

    @Override
    public int getWord_size() {
        return blastParametersHelper.getWord_size();
    }

    @Override
    public void setEvalue(double evalue) {
        blastParametersHelper.setEvalue(evalue);
    }

    @Override
    public void setWord_size(int wordSize) {
        blastParametersHelper.setWord_size(wordSize);
    }

    @Override
    public void setMatrix(BlastParameterDefinitions.ProteinMatrix matrix) {
        matrixAndGapCostHelper.setMatrix(matrix);
    }

    @Override
    public void setMatrixAndGapCosts(BlastParameterDefinitions.ProteinMatrixAndGapCost matrixAndGapCosts) {
        matrixAndGapCostHelper.setMatrixAndGapCosts(matrixAndGapCosts);
    }

    @Override
    public boolean isMaskLowerCase() {
        return blastParametersHelper.isMaskLowerCase();
    }

    @Override
    public void setMaskLowerCase(boolean lcaseMask) {
        blastParametersHelper.setMaskLowerCase(lcaseMask);
    }

    @Override
    public boolean isMaskLowComplexity() {
        return blastParametersHelper.isMaskLowComplexity();
    }

    @Override
    public void setMaskLowComplexity(boolean lowComplexityMask) {
        blastParametersHelper.setMaskLowComplexity(lowComplexityMask);
    }

    @Override
    public boolean isMaskHumanRepeats() {
        return externalBlastParametersHelper.isMaskHumanRepeats();
    }

    @Override
    public void setMaskHumanRepeats(boolean maskHumanRepeats) {
        externalBlastParametersHelper.setMaskHumanRepeats(maskHumanRepeats);
    }

    @Override
    public boolean isMaskForLookup() {
        return externalBlastParametersHelper.isMaskForLookup();
    }

    @Override
    public void setMaskForLookup(boolean maskForLookup) {
        externalBlastParametersHelper.setMaskForLookup(maskForLookup);
    }

    @Override
    public String getEntrezQuery() {
        return externalBlastParametersHelper.getEntrezQuery();
    }

    @Override
    public void setEntrezQuery(BlastParameterDefinitions.PredefinedQuery query) {
        externalBlastParametersHelper.setEntrezQuery(query);
    }

    @Override
    public void setEntrezQuery(String query) {
        externalBlastParametersHelper.setEntrezQuery(query);
    }

    @Override
    public String getDatabase() {
        return externalBlastParametersHelper.getDatabase();
    }

    @Override
    public void setDatabase(String db) {
        externalBlastParametersHelper.setDatabase(db);
    }

    @Override
    public Set<String> getKeys() {
        // The base and external helpers' keys are added into the set that the matrix helper
        // returns.
        Set<String> keys = matrixAndGapCostHelper.getKeys();
        keys.addAll(blastParametersHelper.getKeys());
        keys.addAll(externalBlastParametersHelper.getKeys());
        return keys;
    }

    @Override
    public void setToDefault() {
        // Helper defaults run before setDatabase and setWord_size, so nr and 3 are the final
        // values even if a helper also sets those keys.
        matrixAndGapCostHelper.setToDefault();
        blastParametersHelper.setToDefault();
        externalBlastParametersHelper.setToDefault();
        setDatabase(ExternalBlastDatabase.nr.getKey());
        //Protiens default
        setWord_size(3);
    }

    @Override
    public TreeMap<String, String> getExternalCommands() {
        // A TreeMap keeps the commands ordered by key.
        TreeMap<String, String> externalCommands = new TreeMap<String, String>();
        externalCommands.putAll(blastParametersHelper.getExternalCommands());
        String key = "FILTER";
        String filterCommand = externalCommands.get(key);
        TreeMap<String, String> externalHelperCommands = externalBlastParametersHelper.getExternalCommands();
        // FILTER is removed from the external helper's map so that the final putAll of that map
        // cannot replace the combined filter.
        String helperFilterCommand = externalHelperCommands.remove(key);
        filterCommand = ExternalBlastParameterTools.append(filterCommand, helperFilterCommand);
        // The combined filter is stored only when it is non-null.
        if (filterCommand != null) {
            externalCommands.put(key, filterCommand);
        }
        // putAll overwrites clashing keys, so the external helper's remaining entries win over the
        // matrix helper's, which win over the base helper's.
        externalCommands.putAll(matrixAndGapCostHelper.getExternalCommands());
        externalCommands.putAll(externalHelperCommands);
        return externalCommands;
    }

    @Override
    public String getClassKey() {
        return "ExternalBlastpParameters";
    }
}
