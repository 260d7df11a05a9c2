/*
 * Stores the shared BLAST search settings as typed parameters in the parameter store taken from a
 * client interpreter: expectation value, word size, lower-case and low-complexity masking, and
 * maximum hits and HSPs. It turns them back into either a command-line argument list or a
 * key/value map for a remote search. Each setter replaces the whole parameter under its fixed key,
 * and each getter reads that parameter back. A value must therefore be set, directly or by
 * setToDefault, before getCommands or getExternalCommands reads it. The isLocal flag picks the
 * default E-value and whether the hit count has an upper bound.
 */
package com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers;

import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.BlastParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.Commandable;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.ExternalCommandable;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterValueDefinition;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.StringTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * Handles the general BLAST search parameters shared by local and external searches.
 */
public class BlastParametersHelper extends AlgoParametersInterpreter implements BlastParameters,
        ExternalCommandable, Commandable{

    /**
     * These are the keys under which the parameters are stored; they are internal lookup keys,
     * separate from the option names that each setter builds with the prefix.
     */
    protected static final String UKEY_EVALUE = "evalue";
    protected static final String UKEY_MAX_NUM_HITS = "max_num_hits";
    protected static final String UKEY_MAX_NUM_HSPS = "max_num_hsps";
    protected static final String UKEY_WORD_SIZE = "word_size";
    protected static final String UKEY_LOWERCASE_MASKING = "Lower case masking";
    public static final String UKEY_LOWCOMPLEXITY_MASKING = "Lower complexity masking";

    private final AlgoParametersInterpreter client;
    private final boolean isLocal; // Local searches have no upper limit on the number of hits
    /**
     * Stays empty unless prefixOptions is true; each setter prepends it to the option name it
     * builds.
     */
    private String optionPrefix = "";

    public BlastParametersHelper(AlgoParametersInterpreter client, boolean prefixOptions, boolean isLocal){
        super(client.getAlgoParameters());
        this.isLocal = isLocal;
        this.client = client;
        if (prefixOptions){
            // A class key of " Blastn " becomes "blastn-", so the E-value option is named
            // "blastn-evalue".
            optionPrefix = StringTools.trim(client.getClassKey()).toLowerCase()+"-";
        }
    }

    private String getOptionPrefix() {
        return optionPrefix;
    }

    @Override
    public String getClassKey() {
        return client.getClassKey();
    }

    @Override
    public final void setEvalue(double evalue) {
        // Replaces any stored E-value with a new double parameter holding only this value; the
        // lookup key stays UKEY_EVALUE while the option name carries the prefix.
        putDoubleParameter(UKEY_EVALUE, pf.createDoubleParameter(
            getOptionPrefix()+UKEY_EVALUE,
            "Expectation value",
            "Expectation value (E) threshold for saving hits",
            pf.createDoubleParameterValueDefinition(0d, false, null, false),
            false,
            CreateList.of(evalue)));
    }

    @Override
    public final double getEvalue() {
        return getDoubleParameter(UKEY_EVALUE).getValue();
    }

    @Override
    public final void setWord_size(int wordSize) {
        // Negative sizes are rejected before anything is stored, so a failing call leaves the
        // previous word size in place.
        if (wordSize < 0){
            throw new IllegalArgumentException("word_size cannot be negative");
        }        //No upper limit

        putIntegerParameter(UKEY_WORD_SIZE, pf.createIntegerParameter(
            getOptionPrefix()+"word-size",
            "Word size",
            null,
            pf.createIntegerParameterValueDefinition(2, null),
            false,
            CreateList.of(wordSize)));
    }

    @Override
    public final int getWord_size() {
        return getIntegerParameter(UKEY_WORD_SIZE).getValue();
    }

    @Override
    public boolean isMaskLowerCase() {
        return getBooleanParameter(UKEY_LOWERCASE_MASKING).getValue();
    }

    @Override
    public void setMaskLowerCase(boolean lcaseMask) {
        putBooleanParameter(UKEY_LOWERCASE_MASKING, pf.createBooleanParameter(
            getOptionPrefix()+"lcase-masking",
            "Mask lower case",
            null,
            pf.createBooleanParameterValueDefinition(),
            false,
            CreateList.of(lcaseMask)));
    }

    @Override
    public boolean isMaskLowComplexity() {
        return getBooleanParameter(UKEY_LOWCOMPLEXITY_MASKING).getValue();
    }

    @Override
    public void setMaskLowComplexity(boolean lowComplexityMask) {
        putBooleanParameter(UKEY_LOWCOMPLEXITY_MASKING, pf.createBooleanParameter(
            getOptionPrefix()+"lcomplex-mask",
            "Mask low complexity regions",
            null,
            pf.createBooleanParameterValueDefinition(),
            false,
            CreateList.of(lowComplexityMask)));
    }

    @Override
    public Set<String> getKeys() {
        // The set returned by CreateSet.of must accept add, because the maximum-hits key is added
        // to it afterwards.
        Set<String> of = CreateSet.of(UKEY_EVALUE, UKEY_WORD_SIZE, UKEY_LOWERCASE_MASKING, UKEY_LOWCOMPLEXITY_MASKING);
        of.add(UKEY_MAX_NUM_HITS);
        return of;
    }

    @Override
    public void setToDefault() {
        // Local searches default to an E-value of 10, remote ones to 0.05.
        if(isLocal){
            setEvalue(10d);
        }else{
            setEvalue(0.05d);
        }
        setMaskLowerCase(false);
        setMaskLowComplexity(true);
        setWord_size(3);
        // Zero is the stored default meaning no HSP limit, and getCommands then leaves out
        // -max_hsps.
        setMaxNumHsps(0); // No limit as default
    }

    //Get the parameter values as a list that can be used as commandline args
    @Override
    public List<String> getCommands(){
        // Builds flag/value pairs in a fixed order. With E-value 10, word size 3, no lower-case
        // masking, 250 hits and 0 HSPs the result is ["-evalue", "10.0", "-word_size", "3",
        // "-max_target_seqs", "250"].
        ArrayList<String> tmpList = new ArrayList<String>();
        //Evalue
        tmpList.add("-evalue");
        tmpList.add(""+getEvalue());
        //word size
        tmpList.add("-word_size");
        tmpList.add(""+getWord_size());
        
        // -lcase_masking is a bare flag with no value, added only when masking is on.
        if(isMaskLowerCase()){
            tmpList.add("-lcase_masking");
        }

        //Max num hits
        tmpList.add("-max_target_seqs");
        tmpList.add(""+getMaxNumHits());

        //Only specify max num HSPs if not zero aka no limit
        if ( getMaxNumHsps() != 0 ){
            tmpList.add("-max_hsps");
            tmpList.add(""+getMaxNumHsps());
        }

        return tmpList;
    }

    @Override
    public TreeMap<String, String> getExternalCommands() {
        // A TreeMap keeps the keys sorted, so the entries come out in alphabetical order whatever
        // the insertion order.
        TreeMap<String, String> map = new TreeMap<String, String>();
        map.put("EXPECT", ""+getEvalue());
        map.put("WORD_SIZE", ""+getWord_size());
        if(isMaskLowerCase()){
            map.put("LCASE_MASK", "yes");
        }

        // Low-complexity masking is sent as FILTER=L; when it is off, this method adds no FILTER
        // entry.
        if(isMaskLowComplexity()){
            map.put("FILTER", "L");
        }
        // The same maximum-hit count fills both ALIGNMENTS and DESCRIPTIONS.
        map.put("ALIGNMENTS", ""+getMaxNumHits());
        map.put("DESCRIPTIONS", ""+getMaxNumHits());
        return map;
    }


    @Override
    public void setMaxNumHits(int numAlignments) {
        // Local searches accept any count from 1 upward; remote ones are bounded to 1 through
        // 5000.
        ParameterValueDefinition<Integer> maxHitLimits;
        if(isLocal){
            maxHitLimits = pf.createIntegerParameterValueDefinition(1, null);
        }else{
            maxHitLimits = pf.createIntegerParameterValueDefinition(1, 5000);
        }

        putIntegerParameter(UKEY_MAX_NUM_HITS, pf.createIntegerParameter(
            getOptionPrefix()+"max-num-hits",
            "Maximum number of hits",
            null,
            maxHitLimits,
            false,
            numAlignments));
    }
    
    @Override
    public void setMaxNumHsps(int maxHsps) {
        // The lower bound is 0 and there is no upper bound, since 0 stands for no limit.
        ParameterValueDefinition<Integer> maxHitDef = pf.createIntegerParameterValueDefinition(0,null);

        putIntegerParameter(UKEY_MAX_NUM_HSPS, pf.createIntegerParameter(
            getOptionPrefix()+"max-num-hsps",
            "Maximum number of HSPs (0 means no limt)",
            null,
            maxHitDef,
            false,
            maxHsps));
    }

    @Override
    public int getMaxNumHits() {
        // Unboxes the Integer stored by setMaxNumHits into an int.
        return getIntegerParameter(UKEY_MAX_NUM_HITS).getValue();
    }
    
    @Override
    public int getMaxNumHsps() {
        return getIntegerParameter(UKEY_MAX_NUM_HSPS).getValue();
    }

}
