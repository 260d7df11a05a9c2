/*
 * Maps unaligned-end read sequences against a reference by running an RNA-Seq algorithm and
 * returns the resulting match track. The caller supplies the reference, mRNA and gene tracks,
 * optional chromosomes to index on their own, and one or more sequence lists. An optional
 * parameter setter may adjust the RNA-Seq parameters before the fixed output choices are applied.
 */
package com.zalvevio.genomics.base.algo.fusion.uemapping;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.SimpleAlgoExecuter;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.genomics.base.algo.rnaseq.rna.RnaSeqAlgoFacade;

import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;

public class UnalignedEndMapper {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, UnalignedEndMapper.class);

    private final Activity currentActivity;
    private final ApplicationContext applicationContext;
    /**
     * Stays null when the two-argument constructor is used, in which case no parameter changes are
     * applied.
     */
    private Consumer<RnaSeqInterpreter> rnaSeqParameterSetter;

    public UnalignedEndMapper(Activity currentActivity, ApplicationContext applicationContext, Consumer<RnaSeqInterpreter> rnaSeqParameterSetter) {
        this(currentActivity, applicationContext);
        this.rnaSeqParameterSetter = rnaSeqParameterSetter;
    }

    public UnalignedEndMapper(Activity currentActivity, ApplicationContext applicationContext) {
        this.currentActivity = currentActivity;
        this.applicationContext = applicationContext;
    }

    /**
     * @return The match track containing mapped reads, if found. May contain no matches in which case the track will be empty.
     * Ownership of track (if any) is transfered to caller.
     */
    public MatchTrack mapUnalignedEnds(SymbolTrack referenceTrack, FeatureTrack mrnaTrack, FeatureTrack geneTrack, List<Chromosome> fusionChromosomes, SequenceList unalignedEndSequences) throws AlgoException, InterruptedException {
        // Wraps the single list as a one-element list and uses the list-based overload.
        return mapUnalignedEnds(referenceTrack, mrnaTrack, geneTrack, fusionChromosomes, List.of(unalignedEndSequences));
    }

    /**
     * @return The match track containing mapped reads, if found. May contain no matches in which case the track will be empty.
     * Ownership of track (if any) is transfered to caller.
     */
    public MatchTrack mapUnalignedEnds(SymbolTrack referenceTrack, FeatureTrack mrnaTrack, FeatureTrack geneTrack, List<Chromosome> fusionChromosomes, List<SequenceList> unalignedEndSequences) throws AlgoException, InterruptedException {
        final RnaSeqAlgoFacade.RnaSeqSettings settings = new RnaSeqAlgoFacade.RnaSeqSettings();
        // Chromosomes are indexed separately only when a non-empty list is given.
        if (!Null.isEmpty(fusionChromosomes)) {
            settings.indexSeparately(fusionChromosomes);
        }
        Algo algo = RnaSeqAlgoFacade.getInstance().createRnaSeqAlgo(applicationContext, settings);

        final AlgoParameters params = algo.createNewDefaultParameterObject();
        final RnaSeqInterpreter interpreter = new RnaSeqInterpreter(params);

        interpreter.references.putClcObject(referenceTrack);
        interpreter.mRnaTrack.putClcObject(mrnaTrack);
        interpreter.geneTrack.putClcObject(geneTrack);
        // Runs after the tracks are set, so it can replace them, but any change it makes to the
        // three output flags below is overwritten.
        if (rnaSeqParameterSetter != null) {
            rnaSeqParameterSetter.accept(interpreter);
        }

        // Only a reads track is requested, which is the one output this method returns.
        interpreter.createReport.put(false);
        interpreter.createSeqList.put(false);
        interpreter.createReadsTrack.put(true);

        final SimpleAlgoExecuter executer = new SimpleAlgoExecuter();

        try {
            executer.executeAndThrowExceptions(algo, params, unalignedEndSequences, currentActivity);
        } catch (InterruptedException e) {
            LOGGER.debug("Got interrupted during RNA Seq");
            throw e;
        } catch (AlgoWarningException e) {
            throw new AlgoWarningException("Failed to map unaligned reads", e);
        } catch (Exception e) {
            throw new AlgoException("Failed to map unaligned reads", e);
        }

        // Stays null when no output is a MatchTrack; when several are, the last one in iteration
        // order is returned.
        MatchTrack result = null;
        for (ClcObject o : executer.getOutputObjects()) {
            if (o instanceof MatchTrack) {
                result = (MatchTrack) o;
            } else {
                // Outputs other than match tracks are not handed to the caller; each goes through
                // one increase and one decrease of its usage count instead.
                o.increaseUsage();
                o.decreaseUsage();
            }
        }

        return result;
    }
}
