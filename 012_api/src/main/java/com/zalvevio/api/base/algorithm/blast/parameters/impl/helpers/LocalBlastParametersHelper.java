/*
 * Holds the settings used only for local BLAST runs, the thread count and the best-hit filter, in
 * the client's parameter store, and turns them into command-line arguments. setToDefault requests
 * every available processor. It also sets the shared maximum hit count through a temporary
 * BlastParametersHelper in local mode. getCommands caps the stored thread count at the processor
 * count reported when it runs.
 */
package com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers;

import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.Commandable;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.StringTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Parameters specific to local blast searches
 */
public class LocalBlastParametersHelper extends AlgoParametersInterpreter implements Commandable{
    /**
     * setToDefault writes this value as the maximum hit count.
     */
    public static final int MAX_NUMBER_OF_HITS = 250; //Default number of hits for a local blast search

    private static final String UKEY_NUM_THREADS = "Number of threads";
    private static final String UKEY_USE_BEST_HIT = "Filter out redundant results";

    private final AlgoParametersInterpreter client;

    private String optionPrefix = "";

    public LocalBlastParametersHelper(AlgoParametersInterpreter client, boolean prefixOptions){
        super(client.getAlgoParameters());
        this.client = client;
        if (prefixOptions){
            optionPrefix = StringTools.trim(client.getClassKey()).toLowerCase()+"-";
        }
    }

    private String getOptionPrefix() {
        return optionPrefix;
    }

    @Override
    public Set<String> getKeys() {
        return CreateSet.of(UKEY_NUM_THREADS, UKEY_USE_BEST_HIT);
    }

    @Override
    public String getClassKey() {
        return client.getClassKey();
    }

    @Override
    public void setToDefault() {
        setNumberOfThreads(Platform.getMaxProcessorCount());
        setUseBestHit(false);
        // Passing this works because getClassKey delegates to the client, so the option prefix
        // still matches. The true argument selects local mode, where the hit count has no upper
        // bound.
        BlastParametersHelper blastParametersHelper = new BlastParametersHelper(this, optionPrefix.length() > 0, true);
        blastParametersHelper.setMaxNumHits(MAX_NUMBER_OF_HITS);
    }

    public void setNumberOfThreads(int threads) {
        // Requires at least one thread and stores no upper bound; the cap is applied only in
        // getCommands.
        putIntegerParameter(UKEY_NUM_THREADS, pf.createIntegerParameter(
            getOptionPrefix()+"num-threads",
            UKEY_NUM_THREADS,
            null,
            pf.createIntegerParameterValueDefinition(1, null),
            false,
            threads));
    }

    public int getNumberOfThreads() {
        return getIntegerParameter(UKEY_NUM_THREADS).getValue();
    }

    //Get the parameter values as a list that can be used as commandline args
    @Override
    public List<String> getCommands(){
        List<String> tmpList = new ArrayList<String>();
        
        //Use best hit filter out redundant results
        if(getUseBestHit()){
            // A bare flag with no value.
            tmpList.add("-subject_besthit");
        }
        //No. of threads, capped at the available processors
        tmpList.add("-num_threads");
        // A stored value of 16 on a machine reporting 8 processors gives "-num_threads 8", and the
        // stored value itself is left unchanged.
        int num = getNumberOfThreads();
        int max = Platform.getMaxProcessorCount();
        num = Math.min(num, max);
        tmpList.add(""+num);

        return tmpList;
    }

    public void setUseBestHit(boolean useBestHit){
        putBooleanParameter(UKEY_USE_BEST_HIT, pf.createBooleanParameter(
            getOptionPrefix()+"use-best-hit",
            UKEY_USE_BEST_HIT,
            null,
            pf.createBooleanParameterValueDefinition(),
            true,
            useBestHit));
    }

    public boolean getUseBestHit(){
        return getBooleanParameter(UKEY_USE_BEST_HIT).getValue();
    }

}
