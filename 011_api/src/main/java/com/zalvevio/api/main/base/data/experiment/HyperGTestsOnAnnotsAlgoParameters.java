/*
 * Stores the settings of the hypergeometric annotation test as typed entries in the wrapped
 * AlgoParameters, each under a fixed key. Each setter replaces the whole entry, and the matching
 * getter reads its value back. setToDefault writes every key that getKeys lists, so defaults cover
 * all settings. The experiment field is only used to work out which sample data values can be
 * offered.
 */
package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class HyperGTestsOnAnnotsAlgoParameters extends AlgoParametersInterpreter implements SampleDataAlgorithm {

    private static final String UKEY_FILTER = "filter";
    private static final String UKEY_ANNOT_COL = "annotation column";
    private static final String UKEY_LAST_USED_ANNOT = "annotation";
    private static final String UKEY_DATA_TO_USE = "data to use";
    private static final String UKEY_REMOVE_DUPLICATES = "Remove duplicates";
    private static final String UKEY_GENE_ID_COL = "gene Id column";
    private static final String UKEY_LAST_USED_GENE_ID = "gene Id";

    /**
     * The algorithm treats any other filter value as choosing the feature with the highest value.
     */
    public static final int HIGHEST_IQR = 0;

    protected Experiment experiment;
    private Set<String> keys;

    public HyperGTestsOnAnnotsAlgoParameters(AlgoParameters algoParameters) {
        super(algoParameters);
    }

    @Override
    public void setToDefault() {
        // Both column indices default to 0, meaning the first annotation column of whichever
        // experiment is used. The last-used entries store the enum names as text.
        setFilter(HIGHEST_IQR);
        setDataToUse(SampleData.ORIGINAL);
        setAnnotCol(0);
        setLastUsedAnnot( ExpressionAnnotationColumnEnum.GO_BIO_PROC.toString() );
        setRemoveDuplicates(false);
        setGeneIdCol(0);
        setLastUsedGeneId(ExpressionAnnotationColumnEnum.ENTREZ_GENE.toString() );
    }

    /**
     * Built once and reused. LinkedHashSet keeps the order in which the keys are added.
     */
    public Set<String> getKeys() {
        if (this.keys == null) {
            keys = new LinkedHashSet<>();
            keys.add(UKEY_LAST_USED_ANNOT);
            keys.add(UKEY_ANNOT_COL);
            keys.add(UKEY_FILTER);
            keys.add(UKEY_REMOVE_DUPLICATES);
            keys.add(UKEY_GENE_ID_COL);
            keys.add(UKEY_LAST_USED_GENE_ID);
            keys.add(UKEY_DATA_TO_USE);

        }
        return keys;
    }

    public void setExperiment(Experiment experiment) { this.experiment = experiment; }

    public Experiment getExperiment() { return experiment; }

    public int getFilter(){
        return getIntegerParameter(UKEY_FILTER).getValue();
    }

    public void setFilter(int filter){
        // The value definition is built from 0 and 1, matching the two filter choices the
        // algorithm knows.
        putIntegerParameter(UKEY_FILTER, pf.createIntegerParameter("filter", UKEY_FILTER, null, pf.createIntegerParameterValueDefinition(0, 1), false, filter));
    }   
    
    @Override
    public void setDataToUse(SampleData chosenDataUse){
        // Stores the enum's name(), so getSampleData can rebuild the constant with valueOf. A
        // stored string that matches no constant makes valueOf throw IllegalArgumentException.
        putStringParameter(UKEY_DATA_TO_USE, pf.createStringParameter("data-to-use", UKEY_DATA_TO_USE, null, pf.createStringParameterValueDefinition(), false, chosenDataUse.name()));
    }
    
    @Override
    public SampleData getSampleData(){
        return SampleData.valueOf(getStringParameter(UKEY_DATA_TO_USE).getValue());        
    }

    public String getLastUsedAnnot(){
        return getStringParameter(UKEY_LAST_USED_ANNOT).getValue();
    }

    public void setLastUsedAnnot(String annotCol){
        putStringParameter(UKEY_LAST_USED_ANNOT, pf.createStringParameter("last-used-annotation", UKEY_LAST_USED_ANNOT, null, pf.createStringParameterValueDefinition(), false, annotCol));
    }

    /**
     * The algorithm uses this as an index into the universe experiment's annotation column enum
     * list.
     */
    public int getAnnotCol(){
        return getIntegerParameter(UKEY_ANNOT_COL).getValue();
    }

    public void setAnnotCol(int annotCol){
        // The value definition takes 0 as its first bound, matching the fact that the stored value
        // is used as a list index.
        putIntegerParameter(UKEY_ANNOT_COL, pf.createIntegerParameter("annotation-column", UKEY_ANNOT_COL, null, pf.createIntegerParameterValueDefinition(Integer.valueOf(0), null), false, annotCol));
    }

    public boolean getRemoveDuplicates(){
        return getBooleanParameter(UKEY_REMOVE_DUPLICATES).getValue();
    }

    public void setRemoveDuplicates(boolean removeDuplicates){
        putBooleanParameter(UKEY_REMOVE_DUPLICATES, pf.createBooleanParameter("remove-duplicates", UKEY_REMOVE_DUPLICATES, null, pf.createBooleanParameterValueDefinition(), false, removeDuplicates));
    }

    public String getLastUsedGeneId(){
        return getStringParameter(UKEY_LAST_USED_GENE_ID).getValue();
    }

    public void setLastUsedGeneId(String geneId){
        putStringParameter(UKEY_LAST_USED_GENE_ID, pf.createStringParameter("last-used-gene-identifier", UKEY_LAST_USED_GENE_ID, null, pf.createStringParameterValueDefinition(), false, geneId));
    }

    /**
     * Like getAnnotCol, this is an index into the universe's annotation column enum list, here
     * naming the gene identifier column.
     */
    public int getGeneIdCol(){
        return getIntegerParameter(UKEY_GENE_ID_COL).getValue();
    }

    public void setGeneIdCol(int geneIdCol){
        putIntegerParameter(UKEY_GENE_ID_COL, pf.createIntegerParameter("gene-identifier-column", UKEY_GENE_ID_COL, null, pf.createIntegerParameterValueDefinition(0, null), false, geneIdCol));
    }
    
    @Override
    public Set<SampleData> getAvailableSampleData() {
        // Depends on the experiment set through setExperiment, not on the experiments the
        // algorithm later picks.
        return SampleDataTools.getAvailableExpressionValues(experiment);
    }

    /**
     * Uses the experiment passed in, which hides the field of the same name.
     */
    public List<AnnotationColumnEnum> getAvailableAnnotationEnums(Experiment experiment){
        return experiment.getAnnotationColumnEnums();
    }

    @Override
    public String getClassKey() {
        return "HyperGTestsOnAnnotsAlgoParameters";
    }
}
