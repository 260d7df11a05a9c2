/*
 * Searches protein sequences for Pfam domains in a chosen Pfam database and delivers the hits as
 * sequence annotations, a result table, or both. alignParametersToChannelUse sets the two output
 * flags from whichever channels are used. calculate reads those flags after PfamDomainSearch has
 * run. Each output object gets a history entry with the relevant search parameters and all inputs.
 * While the algorithm runs, the permission methods deny other changes to the input sequences and
 * reserve adding features.
 */
package com.zalvevio.base.algo.pfam;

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

import java.util.Iterator;
import java.util.List;
import java.util.Set;

@NonExclusive(minThreads = 1, maxThreads = 1)
@Streaming
public class PfamDomainSearchAlgo extends Algo implements PermissionController
{
    public PfamDomainSearchAlgo(ApplicationContext applicationContext)
    {
        super(applicationContext);
        // The sequence channel is both input and output: annotated inputs are posted back on it.
        addInputOutputChannel(sequenceChannel.createDefaultInputOutputChannel());
        addOutputChannel(tableChannel.createDefaultOutputChannel());
    }

    @Override
    public String getName()
    {
        return "Pfam domain search";
    }

    @Override
    public String getClassKey()
    {
        return "pfam_domain_search";
    }

    @Override
    public double getVersion()
    {
        return 1.2;
    }

    @Override
    public void checkParametersAndInput(Target<String> errorMessages)
    {
        // Every input must be a protein sequence source; each mismatch adds its own error message.
        final Iterator<?> iterator = getInputObjectsIteratorProvider().iterator();
        while (iterator.hasNext()) {
            final ClcObject object = (ClcObject) iterator.next();
            if (!(object instanceof ProteinSequenceSource)) {
                errorMessages.put("Input not of correct type. Expected ProteinSequence, got " + object.getClass().getName());
            }
        }
        // The database parameter is resolved to its object, and a null result adds the "No DB
        // given." error.
        final PfamDatabase database = (PfamDatabase) createParameters(getParameters()).database.getClcObject(getApplicationContext());
        if (database == null) {
            errorMessages.put("No DB given.");
        }
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters)
    {
        return createParameters(parameters);
    }

    protected PfamDomainSearchParameters createParameters(AlgoParameters p)
    {
        return new PfamDomainSearchParameters(p);
    }

    @Override
    public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedChannels, Target<String> errorMessages)
    {
        // createTable is set when the table channel is used, and addAnnotations when the sequence
        // channel is.
        PfamDomainSearchParameters params = new PfamDomainSearchParameters(getParameters());
        params.createTable.put(usedChannels.contains(tableChannel));
        params.addAnnotations.put(usedChannels.contains(sequenceChannel));
    }

    @Override
    public void calculate(OutputHandler outputHandler, CallableExecutor callableExecutor)
            throws AlgoException, InterruptedException
    {
        // Holds temporary objects made during the search; disposeAll in the finally block releases
        // them on every exit, including the early return for zero hits.
        final TemporaryObjectManager tempObjMgr = new TemporaryObjectManager();
        final PfamDomainSearchParameters parameters = createParameters(getParameters());
        try {
            final PfamDomainSearch pfamDomainSearch = new PfamDomainSearch(getApplicationContext(), tempObjMgr);
            pfamDomainSearch.search(parameters, getInputObjectsIteratorProvider(), getActivity());
            // With no hits nothing is posted on either channel, only the message.
            if (pfamDomainSearch.getHitCount() == 0) {
                outputHandler.postMessage("No pfam domains found", this);
                return;
            } else {
                if (parameters.addAnnotations.get()) {
                    // The annotations go onto the input sequences, which then get a history entry
                    // each and are posted as outputs.
                    pfamDomainSearch.annotateSequences(callableExecutor);
                    final List<ProteinSequenceSource> inputObjects = CreateList.from(getInputObjectsIterator());
                    for (ProteinSequenceSource sequenceSource : inputObjects) {
                        addSearchHistory(sequenceSource);
                    }
                    postToChannel(sequenceChannel, inputObjects);
                    outputHandler.postOutputObjects(inputObjects, this);
                }
                if (parameters.createTable.get()) {
                    // NullActivity means building the table reports no progress.
                    final GeneralClcTabular table = pfamDomainSearch.toTable(NullActivity.INSTANCE);
                    addSearchHistory(table);
                    postToChannel(tableChannel, table);
                    outputHandler.postOutputObjects(table, this);
                }
            }
        } finally {
            tempObjMgr.disposeAll();
        }
    }

    /**
     * Any change to the input sequences is denied, and SEQUENCE_ADD_FEATURES is reserved through
     * getReservedPermissions.
     */
    public Permissions getDeniedPermissions(ClcObject object, Object arg1)
    {
        return Permissions.SEQUENCE_ANY_CHANGE;
    }

    @Override
    public Permissions getNotifyPermissions(ClcObject object, Object arg1)
    {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getWarnPermissions(ClcObject object, Object arg1)
    {
        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public Permissions getReservedPermissions(ClcObject object, Object arg1)
    {
        return Permissions.SEQUENCE_ADD_FEATURES;
    }

    /**
     * Yields "Pfam domain search is currently running. Try again later."
     */
    public String getReason()
    {
        return this.getName() + " is currently running. Try again later.";
    }

    /**
     * Written inside a no-undo block; the entry gets the relevant search parameters plus every
     * input object, passed as an array sized by getInputObjectsCount.
     */
    private void addSearchHistory(ClcObject clcObject) throws InterruptedException
    {
        clcObject.startNoUndoBlock();
        final HistoryEntry ha = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(clcObject, this);
        final PfamDomainSearchParameters params = createParameters(getParameters());
        params.enrichHistoryEntryWithRelevantParameters(ha, getApplicationContext(),
                CreateList.from(getInputObjectsIterator()).toArray((new ClcObject[getInputObjectsCount()])));
        clcObject.addHistory(ha);
        clcObject.endNoUndoBlock();
    }

    /**
     * The input side needs at least one protein sequence.
     */
    public static final ChannelDescription<ProteinSequenceSource> sequenceChannel = ChannelDescription.create("Sequences", ProteinSequenceSource.class, "sequences", Multiplicity.AT_LEAST_ONE);
    /**
     * Table output; whether this channel is used decides createTable.
     */
    public static final ChannelDescription<GeneralClcTabular> tableChannel = ChannelDescription.create("Search Result Table", GeneralClcTabular.class, "table");

    public static long serialVersionUID = 3783362397217572000L;
}
