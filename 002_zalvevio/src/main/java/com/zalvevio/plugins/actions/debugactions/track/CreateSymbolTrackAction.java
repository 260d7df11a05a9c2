/*
 * A debug menu action that turns one selected track into a symbol track over the same genome, with
 * every position of every chromosome set to the DNA alphabet's 'N' symbol. The action registers
 * itself in the debug track group, limits the selection to one Track and hands out an inner
 * algorithm. That algorithm checks its input, takes only the genome from the input track, builds
 * one tracklet per chromosome, finishes the builder, adds a history entry and posts the single
 * result.
 */
package com.zalvevio.plugins.actions.debugactions.track;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;

import java.util.Arrays;
import java.util.Set;

public class CreateSymbolTrackAction extends AlgoAction {

    private static final long serialVersionUID = 1L;

    @Override public String getClassKey() {
        return "com.zalvevio.plugins.actions.debugactions.track.CreateSymbolTrackAction";
    }

    @Override public String getName() {
        return "Create symbol track from any track";
    }

    @Override public int getPreferredMenuLocation() {
        return 10;
    }

    protected void addToActionGroup() {
        StaticActionGroupDefinitions.DEBUG_TRACK_GROUP.addAction(this);
    }

    @Override public Algo createAlgo() {
        return new SymbolTrackAlgo(getManager());
    }

    /**
     * Only objects of class Track can be chosen, and adding is allowed under the single-element
     * constraint, matching the algorithm's one-input check.
     */
    public MultiSelectRestrictor createRestrictor(WarningReceptor adviceReceptor) {
        return new MultiSelectClassRestrictor(new Class[]{Track.class}, "Select one track").allowAddWhen(SelectionAddConstraint.SINGLE_ELEMENT);
    }


    /**
     * An inner, non-static class, so it can reuse the enclosing action's name.
     */
    private class SymbolTrackAlgo extends Algo {

        public SymbolTrackAlgo(ApplicationContext manager) {
            super(manager);
        }

        @Override public String getName() {
            return CreateSymbolTrackAction.this.getName();
        }

        @Override public String getClassKey() {
            return "create_symbol_track";
        }

        public double getVersion() {
            return 1.0;
        }

        /**
         * The early return after a failed count check keeps iterator().next() from running on
         * empty input; with zero or two inputs only the count error is reported.
         */
        @Override public void checkParametersAndInput(Target<String> errors) {
            if (getInputObjectsCount() != 1) {
                errors.put("Algo accepts exactly 1 input");
                return;
            }
            ClcObject obj = getInputObjectsIteratorProvider().iterator().next();
            if (!(obj instanceof Track)) {
                errors.put("This algo accepts only tracks as input");
            }
        }

        @Override public void calculate(OutputHandler outputHandler, CallableExecutor executor) throws AlgoException, InterruptedException {
            // Relies on the input check having passed. Only the track's genome is read; the
            // input's own data plays no part in the result.
            Genome genome = ((Track)getInputObjectsIteratorProvider().iterator().next()).getGenome();
            SymbolTrackBuilder builder = FactoryManager.getInstance().getTrackFactory().createSymbolTrackBuilder(genome.getName(), genome, AlphabetTools.getDnaAlphabet());
            // The cast through a raw Set views the chromosomes as Set<Chromosome> without a
            // compile-time check.
            for(Chromosome c : (Set<Chromosome>) (Set) genome.getChromosomes()) {
                // every chromosome is filled entirely with 'N' symbols
                byte[] t = new byte[c.getLength()];
                // One byte per position: a chromosome of length 1000 gets 1000 bytes, each holding
                // the alphabet index of 'N'.
                Arrays.fill(t, AlphabetTools.getDnaAlphabet().getSymbolIndex('N'));
                builder.add(FactoryManager.getInstance().getTrackFactory().createSymbolTracklet(c, t, AlphabetTools.getDnaAlphabet()));
            }
            // Called only after every chromosome's tracklet has been added.
            SymbolTrack result = builder.finish();
            // The history entry goes on before posting, so the posted track already carries it.
            result.addHistory(AlgoHistoryTools.createEnrichedEntry(result, this));
            outputHandler.postOutputObjects(CreateList.of(result), this);
        }
    }
}
