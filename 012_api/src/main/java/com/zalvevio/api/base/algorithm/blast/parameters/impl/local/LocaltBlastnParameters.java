/*
 * Holds the settings for a local tBLASTn run on top of an AlgoParameters object, forwarding each
 * getter and setter to one of four helpers that are each handed this instance. getCommands joins
 * the helpers' option lists in a fixed order and then appends an explicit -seg yes or -seg no pair
 * taken from the low-complexity flag. setToDefault and getKeys likewise reach every helper, and
 * the class keeps no setting fields of its own beyond them. The helper fields are assigned only
 * after the superclass constructor returns, so anything invoked from that constructor would find
 * them null.
 */
package com.zalvevio.api.base.algorithm.blast.parameters.impl.local;

import com.zalvevio.api.base.algorithm.blast.BlastParameterDefinitions;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.BlastParametersHelper;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.DbTranslatingHelper;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.LocalBlastParametersHelper;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.MatrixAndGapCostableHelper;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.DbTranslating;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.LocalBlastParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.MatrixAndGapCostable;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * This class is the Parameters for tBLASTn.
 */
public final class LocaltBlastnParameters extends AlgoParametersInterpreter implements DbTranslating, LocalBlastParameters, MatrixAndGapCostable {

    // These helpers contain the logic of a number of parameters
    private final DbTranslatingHelper dbTranslatingHelper;
    /**
     * Supplies the shared BLAST settings: hit and HSP limits, e-value, word size and both masking
     * flags. Its low-complexity flag also decides the -seg pair in getCommands.
     */
    private final BlastParametersHelper blastParametersHelper;
    /**
     * Backs the thread count and the best-hit option for local runs.
     */
    private final LocalBlastParametersHelper localBlastParametersHelper;
    /**
     * Despite its name, this is the MatrixAndGapCostableHelper that stores the protein matrix
     * together with its gap costs.
     */
    private final MatrixAndGapCostableHelper blastpParametersHelper;


    /**
     * Constructs a {@code LocaltBlastnParameters} from {@code algoParameters}.
     *
     * @param algoParameters the algoParameters to be interpreted.
     */
    public LocaltBlastnParameters(AlgoParameters algoParameters) {
        // Runs first because every helper below is handed this object.
        super(algoParameters);

        // The order of construction here has no effect on the command order, which getCommands
        // fixes on its own.
        dbTranslatingHelper = new DbTranslatingHelper(this, true);
        blastpParametersHelper = new MatrixAndGapCostableHelper(this, true);
        blastParametersHelper = new BlastParametersHelper(this, true, true);
        localBlastParametersHelper = new LocalBlastParametersHelper(this, true);

    }

    //--------------------------------------------------------------------------------/
    /// TBlastn parameters methods
    //--------------------------------------------------------------------------------/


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

    @Override
    public BlastParameterDefinitions.ProteinMatrixAndGapCost getMatrixAndGapCosts() {
        // Matrix and gap costs come back as one combined ProteinMatrixAndGapCost value rather than
        // as separate settings.
        return blastpParametersHelper.getMatrixAndGapCosts();
    }

    @Override
    public void setMatrix(BlastParameterDefinitions.ProteinMatrix matrix) {
        blastpParametersHelper.setMatrix(matrix);
    }

    @Override
    public void setMatrixAndGapCosts(BlastParameterDefinitions.ProteinMatrixAndGapCost matrixAndGapCosts) {
        blastpParametersHelper.setMatrixAndGapCosts(matrixAndGapCosts);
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
    public int getNumberOfThreads() {
        // The thread count lives with the local-run settings, not with the shared BLAST settings.
        return localBlastParametersHelper.getNumberOfThreads();
    }

    @Override
    public void setNumberOfThreads(int threads) {
        localBlastParametersHelper.setNumberOfThreads(threads);
    }

    @Override
    public int getDbGeneticCode() {
        // The database genetic code is stored in the database-translating helper and emitted
        // through that helper's commands.
        return dbTranslatingHelper.getDbGeneticCode();
    }

    @Override
    public void setDbGeneticCode(int genCode) {
        dbTranslatingHelper.setDbGeneticCode(genCode);
    }

    @Override
    public List<String> getCommands() {

        // Add commands from helpers
        List<String> commands = new ArrayList<String>();
        // Options are emitted in this order: shared BLAST settings, database genetic code, matrix
        // and gap costs, then local-run settings, and the -seg pair always comes last.
        commands.addAll(blastParametersHelper.getCommands());
        commands.addAll(dbTranslatingHelper.getCommands());
        commands.addAll(blastpParametersHelper.getCommands());
        commands.addAll(localBlastParametersHelper.getCommands());

        // Low complexity filtering is passed explicitly as -seg yes/no
        if (isMaskLowComplexity()) {
            // With low-complexity masking on, the list ends with "-seg", "yes"; each branch adds
            // exactly two entries.
            commands.add("-seg");
            commands.add("yes");
        } else {
            // Masking off still emits the flag, as "-seg", "no", so this setting is always stated
            // explicitly.
            commands.add("-seg");
            commands.add("no");
        }

        return commands;
    }

    @Override
    public void setToDefault() {

        // Set the values of helpers to default
        blastParametersHelper.setToDefault();
        // Every helper is reset, so all settings exposed by this class return to their defaults
        // together.
        blastpParametersHelper.setToDefault();
        localBlastParametersHelper.setToDefault();
        dbTranslatingHelper.setToDefault();

    }

    @Override
    public Set<String> getKeys() {

        // Add the keys from all the helpers
        Set<String> keys = blastParametersHelper.getKeys();
        // The other three helpers' keys are merged into the set returned by the shared BLAST
        // helper, and that same set object is returned. Duplicate keys collapse because it is a
        // Set.
        keys.addAll(blastpParametersHelper.getKeys());
        keys.addAll(localBlastParametersHelper.getKeys());
        keys.addAll(dbTranslatingHelper.getKeys());

        return keys;
    }

    @Override
    public int getMinimumWordSize() {
        // A fixed lower bound on word size that does not depend on any current setting.
        return 2;
    }

    @Override
    public String getClassKey() {
        // A constant key identifying this parameter set as tBlastn.
        return "tBlastn";
    }

    //--------------------------------------------------------------------------------/
    /// Local BLAST parameters methods
    //--------------------------------------------------------------------------------/

    @Override
    public boolean getUseBestHit() {
        // The best-hit choice is kept with the local-run settings, alongside the thread count.
        return localBlastParametersHelper.getUseBestHit();
    }

    @Override
    public void setUseBestHit(boolean useBestHit) {
        localBlastParametersHelper.setUseBestHit(useBestHit);
    }
}
