/*
 * Searches protein sequences for Pfam domains and attaches the hits as features to the input
 * sequences, produces a result table, or both, depending on which output channels are used.
 * alignParametersToChannelUse turns channel use into the addAnnotations and createTable flags.
 * checkParametersAndInput validates the input types and the chosen database. calculate then runs
 * PfamDomainSearch and posts whichever outputs the flags ask for, and each posted output gets a
 * history entry listing the parameters and the inputs.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.algo.pfam.PfamDomainSearchParameters;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.bioinformatics.pfam.PfamDatabase;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequenceSource;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;

import java.util.List;
import java.util.Set;

@Streaming @NonExclusive(minThreads = 1, maxThreads = 1)
public class PfamDomainSearch2 extends Algo implements PermissionController {

    public static final ChannelDescription<ProteinSequenceSource> sequenceChannel = ChannelDescription.create("Sequences", ProteinSequenceSource.class, "sequences", Multiplicity.AT_LEAST_ONE);
    public static final ChannelDescription<GeneralClcTabular> tableChannel = ChannelDescription.create("Search Result Table", GeneralClcTabular.class, "table");

    public static long serialVersionUID=3783362397217572000L;

    public PfamDomainSearch2(ApplicationContext applicationContext) {
        super(applicationContext);
        addInputOutputChannel(sequenceChannel.createDefaultInputOutputChannel());
        addOutputChannel(tableChannel.createDefaultOutputChannel());
    }

    @Override
    public String getName() {
        return "Pfam domain search";
    }

    @Override
    public String getClassKey() {
        return "pfam_domain_search";
    }

    public double getVersion() {
        return 1.1;
    }

    @Override
    public void checkParametersAndInput(final Target<String> target) {
        // Test that all the input objects are of the appropriate type:
        for (ClcObject inputObject : getInputObjectsIteratorProvider()) {
            if (!(inputObject instanceof ProteinSequenceSource))
                target.put("Input not of correct type. Expected ProteinSequence, " + "got " + inputObject.getClass().getName());
        }
        PfamDomainSearchParameters parameters = createSearchParameters(getParameters());
        // The database parameter is resolved to an object through the application context, and a
        // null result is reported as an error.
        PfamDatabase database = parameters.database.getClcObject(getApplicationContext());
        if (database == null) {
            target.put("No DB given.");
        }
    }

    protected PfamDomainSearchParameters createSearchParameters(AlgoParameters params) {
        return new PfamDomainSearchParameters(params);
    }

    public void alignParametersToChannelUse(final Set<? extends ChannelDescription<?>> outputChannels, Target<String> target) {
        PfamDomainSearchParameters params = new PfamDomainSearchParameters(getParameters());
        // An output is produced only when its channel is used: including the table channel sets
        // createTable, and including the sequence channel sets addAnnotations.
        params.createTable.put(outputChannels.contains(tableChannel));
        params.addAnnotations.put(outputChannels.contains(sequenceChannel));
    }

    @Override
    public void calculate(OutputHandler outputHandler, CallableExecutor executor) throws AlgoException, InterruptedException {
        // Holds temporary objects handed to the search. disposeAll in finally releases them on
        // every exit, including the early return when nothing is found.
        TemporaryObjectManager tmp = new TemporaryObjectManager();

        PfamDomainSearchParameters params = createSearchParameters(getParameters());
        try {
            PfamDomainSearch search = new PfamDomainSearch(getApplicationContext(), tmp);
            search.run(params, getInputObjectsIteratorProvider(), getActivity());
            // With zero hits neither channel receives anything, even if annotation or table output
            // was requested.
            if (search.hitCount() == 0) {
                outputHandler.postMessage("No pfam domains found", this);
                return;
            }
            if (params.addAnnotations.get()) {
                // Features are attached to the input sequences themselves, which are then posted
                // as outputs; this matches the SEQUENCE_ADD_FEATURES permission reserved below.
                search.attachFeatures(executor);
                List<ProteinSequenceSource> targets = (List) CreateList.from(getInputObjectsIterator());
                for (ProteinSequenceSource target : targets)
                    addHistoryEntry(target);
                postToChannel(sequenceChannel, targets);
                outputHandler.postOutputObjects(targets, this);
            }
            if (params.createTable.get()) {
                // The table is built with a NullActivity, so this step reports no progress.
                GeneralClcTabular table = search.toTable(NullActivity.INSTANCE);
                addHistoryEntry(table);
                postToChannel(tableChannel, table);
                outputHandler.postOutputObjects(table, this);
            }
        } finally {
            tmp.disposeAll();
        }
    }

    /**
     * These answers do not depend on the object or metadata: all sequence changes are denied,
     * notify and warn return NO_PERMISSIONS, and adding features is reserved.
     */
    public Permissions getDeniedPermissions(ClcObject clcObject, Object metaData) {
        return Permissions.SEQUENCE_ANY_CHANGE;
    }

    @Override
    public Permissions getNotifyPermissions(ClcObject clcObject, Object metaData) {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getWarnPermissions(ClcObject clcObject, Object metaData) {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getReservedPermissions(ClcObject clcObject, Object metaData) {
        return Permissions.SEQUENCE_ADD_FEATURES;
    }

    public String getReason() {
        return getName() + " is currently running. Try again later.";
    }

    /**
     * The entry is created and filled inside the no-undo block. Parameters are re-read from
     * getParameters, and the full array of input objects is passed along, not only the target.
     */
    private void addHistoryEntry(ClcObject target) throws InterruptedException {
        target.startNoUndoBlock();
        HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(target, this);
        createSearchParameters(getParameters()).enrichHistoryEntryWithRelevantParameters(entry, getApplicationContext(), CreateList.from(getInputObjectsIterator()).toArray(new ClcObject[getInputObjectsCount()]));
        target.addHistory(entry);
        target.endNoUndoBlock();
    }

    /**
     * Parameters are interpreted through the same createSearchParameters wrapper that calculate
     * and the history entries use.
     */
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters e) {
        return createSearchParameters(e);
    }
}
