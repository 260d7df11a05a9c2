/*
 * Holds the settings for a local tBLASTx run on top of an AlgoParameters object, forwarding every
 * getter and setter to one of five helpers that each receive this instance. Because tBLASTx
 * translates both query and database, it carries separate genetic codes through a
 * query-translating and a database-translating helper. It uses a plain matrix helper with no
 * gap-cost setting. getCommands joins the helpers' options with an explicit -seg yes/no pair and
 * places the matrix options last. setToDefault resets every helper and then forces the word size
 * to 3, and getKeys merges the key sets of all five helpers.
 */
package com.zalvevio.api.base.algorithm.blast.parameters.impl.local;

import com.zalvevio.api.base.algorithm.blast.BlastParameterDefinitions;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.BlastParametersHelper;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.DbTranslatingHelper;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.LocalBlastParametersHelper;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.MatrixHelper;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.QueryTranslatingHelper;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.DbTranslating;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.LocalBlastParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.Matrixable;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.QueryTranslating;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * This class is the parameters for local tBLASTx.
 */
public final class LocaltBlastxParameters extends AlgoParametersInterpreter
        implements Matrixable, QueryTranslating,  DbTranslating, LocalBlastParameters{

    /**
     * Holds the genetic code applied to the query, kept apart from the database code so the two
     * can differ.
     */
    private final QueryTranslatingHelper queryTranslatingHelper;
    private final DbTranslatingHelper dbTranslatingHelper;
    private final BlastParametersHelper blastParametersHelper;
    private final LocalBlastParametersHelper localBlastParametersHelper;
    /**
     * Stores only a matrix, unlike tBLASTn's combined matrix and gap-cost helper.
     */
    private final MatrixHelper matrixHelper;

    /**
     * Constructs a {@code LocaltBlastxParameters} from {@code algoParameters}.
     *
     * @param algoParameters the algoParameters to be interpreted.
     */
    public LocaltBlastxParameters(AlgoParameters algoParameters) {
        // Must run before the helpers are built, since each helper receives this instance.
        super(algoParameters);
        queryTranslatingHelper = new QueryTranslatingHelper(this, true);
        dbTranslatingHelper = new DbTranslatingHelper(this, true);
        blastParametersHelper = new BlastParametersHelper(this, true, true);
        localBlastParametersHelper = new LocalBlastParametersHelper(this, true);
        matrixHelper = new MatrixHelper(this, true);
    }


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
        return localBlastParametersHelper.getNumberOfThreads();
    }

    @Override
    public void setNumberOfThreads(int threads) {
        localBlastParametersHelper.setNumberOfThreads(threads);
    }

    /**
     * The query genetic code is read from and written to queryTranslatingHelper only.
     */
    @Override
    public int getQueryGeneticCode() {
        return queryTranslatingHelper.getQueryGeneticCode();
    }

    @Override
    public void setQueryGeneticCode(int genCode) {
        queryTranslatingHelper.setQueryGeneticCode(genCode);
    }

    /**
     * The database genetic code is held separately from the query code in dbTranslatingHelper.
     */
    @Override
    public int getDbGeneticCode() {
        return dbTranslatingHelper.getDbGeneticCode();
    }

    @Override
    public void setDbGeneticCode(int genCode) {
        dbTranslatingHelper.setDbGeneticCode(genCode);
    }

    @Override
    public List<String> getCommands() {

        List<String> commands = new ArrayList<String>();

        // Options are emitted in this order: shared BLAST settings, database code, local-run
        // settings, query code, then -seg, with the matrix options appended after the -seg pair.
        commands.addAll(blastParametersHelper.getCommands());
        commands.addAll(dbTranslatingHelper.getCommands());
        commands.addAll(localBlastParametersHelper.getCommands());
        commands.addAll(queryTranslatingHelper.getCommands());

        // Low complexity filtering is passed explicitly as -seg yes/no
        if (isMaskLowComplexity()) {
            // With masking on, the two entries "-seg", "yes" are added, so the pair is never
            // omitted.
            commands.add("-seg");
            commands.add("yes");
        } else {
            // Masking off is stated explicitly as "-seg", "no" rather than leaving the flag out.
            commands.add("-seg");
            commands.add("no");
        }

        // Matrix options are the only helper output placed after the -seg pair.
        commands.addAll(matrixHelper.getCommands());
        return commands;
    }

    @Override
    public void setToDefault() {
        blastParametersHelper.setToDefault();
        localBlastParametersHelper.setToDefault();
        dbTranslatingHelper.setToDefault();
        queryTranslatingHelper.setToDefault();
        matrixHelper.setToDefault();
        // Runs after blastParametersHelper.setToDefault so the word size of 3 overrides whatever
        // default that helper set; moved earlier, the reset would overwrite it. The value 3 stays
        // above the minimum of 2 from getMinimumWordSize.
        setWord_size(3);
    }

    @Override
    public Set<String> getKeys() {
        // The set from the shared BLAST helper is extended in place with the keys of the other
        // four helpers and then returned.
        Set<String> keys = blastParametersHelper.getKeys();
        keys.addAll(localBlastParametersHelper.getKeys());
        keys.addAll(dbTranslatingHelper.getKeys());
        keys.addAll(queryTranslatingHelper.getKeys());
        keys.addAll(matrixHelper.getKeys());
        return keys;
    }


    @Override
    public int getMinimumWordSize() {
        // The same fixed minimum of 2 as tBLASTn, below the default word size of 3 set in
        // setToDefault.
        return 2;
    }

    @Override
    public String getClassKey() {
        // A constant key identifying this parameter set as tBlastx.
        return "tBlastx";
    }

    @Override
    public void setMatrix(BlastParameterDefinitions.ProteinMatrix matrix) {
        // The chosen protein matrix is stored by matrixHelper and reaches the command list through
        // that helper's getCommands output.
        matrixHelper.setMatrix(matrix);
    }

    @Override
    public BlastParameterDefinitions.ProteinMatrix getMatrix() {
        return matrixHelper.getMatrix();
    }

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
