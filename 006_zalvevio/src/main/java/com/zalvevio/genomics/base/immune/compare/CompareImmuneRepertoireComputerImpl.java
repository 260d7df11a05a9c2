/*
 * Computes pairwise Jaccard similarities between two or more clonotype sets and hands them to the
 * output handler. It then makes a heat map and a similarity table, each only when the handler
 * implements the matching optional interface and asks for that output. Progress is split into
 * child activities: a share for the similarity step and a share for the heat map. The table step
 * gets no child activity, and the parent is set to 1.0 at the end. A stop check runs between the
 * similarity step and the optional outputs.
 */
package com.zalvevio.genomics.base.immune.compare;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.MessageHandler;
import com.zalvevio.api.genomics.base.immune.compare.ComparableClonotypesSource;
import com.zalvevio.api.genomics.base.immune.compare.CompareImmuneRepertoireComputer;
import com.zalvevio.api.genomics.base.immune.compare.CompareImmuneRepertoireContext;
import com.zalvevio.api.genomics.base.immune.compare.CompareImmuneRepertoireException;
import com.zalvevio.api.genomics.base.immune.compare.CompareImmuneRepertoireInput;
import com.zalvevio.api.genomics.base.immune.compare.CompareImmuneRepertoireOutputHandler;
import com.zalvevio.api.genomics.base.immune.compare.CompareImmuneRepertoireUserException;
import com.zalvevio.api.genomics.base.immune.compare.HeatMapOutputHandler;
import com.zalvevio.api.genomics.base.immune.compare.ImmuneRepertoireSimilarities;
import com.zalvevio.api.genomics.base.immune.compare.JaccardSimilaritiesComputer;
import com.zalvevio.api.genomics.base.immune.compare.SimilarityTableOutputHandler;

import java.util.List;

public class CompareImmuneRepertoireComputerImpl implements CompareImmuneRepertoireComputer {

    /**
     * Fractions of the parent activity given to the child activities for similarities and heat
     * map; the final setProgress(1.0) fills whatever these shares leave.
     */
    private static final double JACCARD_INDEX_PROGRESS = 0.3;
    private static final double HEAT_MAP_PROGRESS = 0.1;

    @Override
    public void compute(CompareImmuneRepertoireInput input, CompareImmuneRepertoireOutputHandler outputHandler, CompareImmuneRepertoireContext ctx) throws CompareImmuneRepertoireException, CompareImmuneRepertoireUserException, InterruptedException {
        List<? extends ComparableClonotypesSource> clonotypesSources = input.getClonotypesSources();
        // One set has nothing to compare against, so fewer than two sources ends the run with a
        // user-level exception before any status is posted or work is done.
        if (clonotypesSources.size()<2) {
            throw new CompareImmuneRepertoireUserException("At least two sets of clonotypes are needed");
        }
                
        TemporaryObjectManager tom = ctx.getTemporaryObjectManager();
        Activity activity = ctx.getActivity();
        MessageHandler messageHandler = ctx.getMessageHandler();

        messageHandler.postStatus("Computing similarities");
        Activity similaritiesActivity = activity.getChildActivity(JACCARD_INDEX_PROGRESS);
        similaritiesActivity.setCurrentActivity("Computing similarities...");
        ImmuneRepertoireSimilarities similarities = JaccardSimilaritiesComputer.computeSimilarities(clonotypesSources);
        // Similarities are delivered before the optional outputs, so the handler has them even if
        // a later step is skipped or the run is stopped.
        outputHandler.similarities(similarities);
        similaritiesActivity.setCurrentActivity("Computed similarities");
        // Lets a stop requested during the similarity step end the run before the heat map and
        // table are built.
        activity.checkStop();

        // Handlers that do not implement HeatMapOutputHandler skip the heat map with no error; one
        // handler may implement both interfaces, and then the heat map is built first.
        if (outputHandler instanceof HeatMapOutputHandler castHandler && castHandler.isGenerateHeatMap()) {
            messageHandler.postStatus("Generating heat map");
            Activity heatMapActivity = activity.getChildActivity(HEAT_MAP_PROGRESS);
            HeatMapGenerator.generateAndOutputHeatMap(
                    clonotypesSources, 
                    similarities, 
                    castHandler, 
                    heatMapActivity
            );
        }
        
        // The table reuses the same similarities and gets the temporary object manager so a table
        // builder left unfinished can be cleaned up.
        if (outputHandler instanceof SimilarityTableOutputHandler castHandler && castHandler.isGenerateSimilarityTable()) {
            messageHandler.postStatus("Generating similarity table");
            SimilaritiesTableGenerator.generateAndOutputTable(
                    clonotypesSources, 
                    similarities, 
                    castHandler,
                    tom
            );
        }
        
        activity.setProgress(1.0);
    }

}
