/*
 * Holds the settings for an external search that translates both the query and the database. It
 * uses five helpers: general BLAST values, external-service values, query genetic code, database
 * genetic code, and a matrix without gap costs. getExternalCommands merges their command maps into
 * one sorted map and joins the two FILTER entries. setToDefault resets every helper, then sets the
 * nt database, the matrix default and a word size of 3, in that order.
 */
package com.zalvevio.api.base.algorithm.blast.parameters.impl.external;

import com.zalvevio.api.base.algorithm.blast.BlastParameterDefinitions;
import com.zalvevio.api.base.algorithm.blast.ExternalBlastDatabase;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.BlastParametersHelper;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.DbTranslatingHelper;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.ExternalBlastParametersHelper;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.MatrixHelper;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.QueryTranslatingHelper;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.DbTranslating;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.ExternalBlastParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.Matrixable;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.QueryTranslating;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;

import java.util.Set;
import java.util.TreeMap;

public final class ExternaltBlastxParameters extends AlgoParametersInterpreter implements Matrixable, QueryTranslating, DbTranslating, ExternalBlastParameters {

    /**
     * Five helpers in total, each built once in the constructor. The accessors forward to them
     * without adding checks.
     */
    private final QueryTranslatingHelper queryTranslatingHelper;
    private final DbTranslatingHelper dbTranslatingHelper;
    private final BlastParametersHelper blastParametersHelper;
    private final ExternalBlastParametersHelper externalBlastParametersHelper;

    static int b = 0;
    /**
     * Only a plain matrix is handled here, through getMatrix and setMatrix. There are no combined
     * matrix-and-gap-cost accessors.
     */
    private final MatrixHelper matrixHelper;

    public ExternaltBlastxParameters(AlgoParameters algoParameters) {
        super(algoParameters);
        // The helpers are built after super(algoParameters), and each receives this instance.
        queryTranslatingHelper = new QueryTranslatingHelper(this, true);
        dbTranslatingHelper = new DbTranslatingHelper(this, true);
        blastParametersHelper = new BlastParametersHelper(this, true, false);
        externalBlastParametersHelper = new ExternalBlastParametersHelper(this, true);
        matrixHelper = new MatrixHelper(this, false);
    }

    public int getMaxNumHits() {
        return blastParametersHelper.getMaxNumHits();
    }

    /**
     * The count is forwarded as given. Zero or negative values are not filtered here.
     */
    public void setMaxNumHits(int numAlignments) {
        blastParametersHelper.setMaxNumHits(numAlignments);
    }

    public int getMaxNumHsps() {
        return blastParametersHelper.getMaxNumHsps();
    }

    public void setMaxNumHsps(int maxHsps) {
        blastParametersHelper.setMaxNumHsps(maxHsps);
    }

    public double getEvalue() {
        return blastParametersHelper.getEvalue();
    }

    public int getWord_size() {
        return blastParametersHelper.getWord_size();
    }

    public void setEvalue(double evalue) {
        blastParametersHelper.setEvalue(evalue);
    }

    public void setWord_size(int wordSize) {
        blastParametersHelper.setWord_size(wordSize);
    }

    public boolean isMaskLowerCase() {
        return blastParametersHelper.isMaskLowerCase();
    }

    public void setMaskLowerCase(boolean lcaseMask) {
        blastParametersHelper.setMaskLowerCase(lcaseMask);
    }

    public boolean isMaskLowComplexity() {
        return blastParametersHelper.isMaskLowComplexity();
    }

    public void setMaskLowComplexity(boolean lowComplexityMask) {
        blastParametersHelper.setMaskLowComplexity(lowComplexityMask);
    }

    public boolean isMaskHumanRepeats() {
        return externalBlastParametersHelper.isMaskHumanRepeats();
    }

    public void setMaskHumanRepeats(boolean maskHumanRepeats) {
        externalBlastParametersHelper.setMaskHumanRepeats(maskHumanRepeats);
    }

    public boolean isMaskForLookup() {
        return externalBlastParametersHelper.isMaskForLookup();
    }

    public void setMaskForLookup(boolean maskForLookup) {
        externalBlastParametersHelper.setMaskForLookup(maskForLookup);
    }

    public String getEntrezQuery() {
        return externalBlastParametersHelper.getEntrezQuery();
    }

    /**
     * Both overloads reach the same helper. getEntrezQuery returns the stored query as a String.
     */
    public void setEntrezQuery(BlastParameterDefinitions.PredefinedQuery query) {
        externalBlastParametersHelper.setEntrezQuery(query);
    }

    public void setEntrezQuery(String query) {
        externalBlastParametersHelper.setEntrezQuery(query);
    }

    public int getQueryGeneticCode() {
        return queryTranslatingHelper.getQueryGeneticCode();
    }

    /**
     * The query and database genetic codes are kept by separate helpers, so setting one does not
     * change the other.
     */
    public void setQueryGeneticCode(int genCode) {
        queryTranslatingHelper.setQueryGeneticCode(genCode);
    }

    public int getDbGeneticCode() {
        return dbTranslatingHelper.getDbGeneticCode();
    }

    public void setDbGeneticCode(int genCode) {
        dbTranslatingHelper.setDbGeneticCode(genCode);
    }

    public String getDatabase() {
        return externalBlastParametersHelper.getDatabase();
    }
    
    public void setDatabase(String db) {
        externalBlastParametersHelper.setDatabase(db);
    }
    
    @Override
    public void setToDefault() {
        blastParametersHelper.setToDefault();
        externalBlastParametersHelper.setToDefault();
        queryTranslatingHelper.setToDefault();
        dbTranslatingHelper.setToDefault();

        // This runs after the external helper's reset, so the nt key replaces any database that
        // reset chose.
        setDatabase(ExternalBlastDatabase.nt.getKey());
        matrixHelper.setToDefault();
        // This must stay after blastParametersHelper.setToDefault. Otherwise that reset would
        // bring back the helper's own word size in place of 3.
        setWord_size(3);
    }
    

    @Override
    public TreeMap<String, String> getExternalCommands() {
        // A new sorted map is built on each call and filled from the helpers in a fixed order.
        TreeMap<String, String> externalCommands = new TreeMap<String, String>();
        externalCommands.putAll(blastParametersHelper.getExternalCommands());
        String key = "FILTER";
        String filterCommand = externalCommands.get(key);
        TreeMap<String, String> externalHelperCommands = externalBlastParametersHelper.getExternalCommands();
        // FILTER is removed from the external helper's map before that map is merged, so its
        // putAll cannot overwrite the joined entry. FILTER=a plus FILTER=b becomes append(a, b).
        String helperFilterCommand = externalHelperCommands.remove(key);
        filterCommand = ExternalBlastParameterTools.append(filterCommand, helperFilterCommand);
        // A null result from append leaves FILTER out of the map.
        if (filterCommand != null) {
            externalCommands.put(key, filterCommand);
        }
        // Each putAll replaces the value on any shared key. The matrix helper's entries, merged
        // last, take precedence over all earlier ones.
        externalCommands.putAll(queryTranslatingHelper.getExternalCommands());
        externalCommands.putAll(dbTranslatingHelper.getExternalCommands());
        externalCommands.putAll(externalHelperCommands);
        externalCommands.putAll(matrixHelper.getExternalCommands());
        return externalCommands;
    }

    @Override
    public Set<String> getKeys() {
        // The database-translating helper's key set is extended with the keys of the other four
        // helpers and returned. Duplicates collapse.
        Set<String> keys = dbTranslatingHelper.getKeys();
        keys.addAll(queryTranslatingHelper.getKeys());
        keys.addAll(blastParametersHelper.getKeys());
        keys.addAll(externalBlastParametersHelper.getKeys());
        keys.addAll(matrixHelper.getKeys());
        return keys;
    }

    public String getClassKey() {
        // This literal, spelling included, is the class key reported to the base class.
        return "ExternaltBlastxParameters";
    }

    public void setMatrix(BlastParameterDefinitions.ProteinMatrix matrix) {
        matrixHelper.setMatrix(matrix);
    }

    /**
     * The value comes from the matrix helper, which setMatrix writes and setToDefault resets.
     */
    public BlastParameterDefinitions.ProteinMatrix getMatrix() {
        return matrixHelper.getMatrix();
    }
}
