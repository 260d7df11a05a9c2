/*
 * Associates every input object with one fixed metadata row under a role chosen in the parameters,
 * then passes the objects through unchanged on the same channel. The table given to the
 * constructor only seeds the default parameters. calculate reads the table list back from the
 * parameters, takes its first entry as the table reference and attaches the constructor's row
 * reference to each input. Work runs in three measured phases: scanning the inputs, preparing the
 * associations, and handing batches of ten to an updater on the executor while posting each object
 * to the output.
 */
package com.zalvevio.base.algo.metadata;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociation;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRole;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRowReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTableReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Associates the input objects with one row of a MetadataTable
 */
public final class AssociateMetadataRowAlgo extends Algo {

    public static long versionId = 27418L;
    /**
     * One channel description serves as both input and output, and zero inputs are allowed.
     */
    private final static ChannelDescription<ClcObject> inputChannel = ChannelDescription.create("Input", ClcObject.class, "input", Multiplicity.ZERO_OR_MORE);

    private final MetadataTableObject metadataTable;
    private final MetadataRowReference rowReference;

    public AssociateMetadataRowAlgo(final ApplicationContext context) {
        this(context, null, null);
    }

    /**
     * Both table and row reference may be null, as the one-argument constructor passes them; the
     * table is consulted only when building default parameters.
     */
    public AssociateMetadataRowAlgo(final ApplicationContext context, MetadataTableObject table, MetadataRowReference rowReference) {
        super(context);
        this.metadataTable = table;
        this.rowReference = rowReference;
        addInputOutputChannel(inputChannel.createDefaultInputOutputChannel());
    }

    @Override
    public String getName() {
        return "Associate Data with Metadata Row";
    }

    @Override
    public String getClassKey() {
        return "associate_metadata_row";
    }

    @Override
    public double getVersion() {
        return 1.5;
    }

    protected AssociateMetadataRowParameters createParameters(AlgoParameters parameters) {
        return new AssociateMetadataRowParameters(parameters);
    }

    @Override
    public AlgoParameters createNewDefaultParameterObject() {
        AlgoParameters parameters = super.createNewDefaultParameterObject();
        if (metadataTable != null) {
            // Preselects the constructor's table so a freshly created parameter object already
            // names it.
            createParameters(parameters).tables.putClcObject(metadataTable);
        }
        return parameters;
    }

    @Override
    public void calculate(OutputHandler output, CallableExecutor executor) throws AlgoException, InterruptedException {
        List<PersistenceStructure> inputPersistenceStructures = new ArrayList<>();
        // Scan the input objects
        output.postStatus(String.format("Scanning %s", StringTools.getCountString(getInputObjectsIterator().getElementCount(), "input element")), this);
        // The progress weights 0.2, 0.1 and 0.7 add up to the whole run.
        Activity scanning = getChildMeasurer(0.2);
        Activity matchingActivity = getChildMeasurer(0.1);
        Activity associatingActivity = getChildMeasurer(0.7);
        for (ClcObject input : getInputObjectsIteratorProvider()) {
            scanning.checkStop();
            inputPersistenceStructures.add(input.getObjectHolder());
        }
        int inputObjects = inputPersistenceStructures.size();
        scanning.setProgress(1.0);
        AssociateMetadataRowParameters associateParams = createParameters(getParameters());
        List<ClcObject> tables = associateParams.tables.getClcObjects(getApplicationContext());
        // Prepare for the association
        MetadataRole role = MetadataRole.valueOf(associateParams.role.get());
        Set<MetadataTableReference> tableReferences = new LinkedHashSet<>();
        MapOfLists<PersistenceStructure, MetadataAssociation> associationsMap = MapOfLists.createEmpty();

        // Only the first configured table is used; an empty table list makes get(0) throw
        // IndexOutOfBoundsException.
        ClcObject metadata = tables.get(0);
        matchingActivity.checkStop();
        MetadataTableObject tableObject = (MetadataTableObject) metadata;
        MetadataTableReference tableReference = MetadataBridge.instance().tableReferenceFrom(tableObject);
        tableReferences.add(tableReference);

        // Each input holder gets the same association; a holder listed twice gets two entries in
        // its list.
        for (PersistenceStructure p : inputPersistenceStructures) {
            associationsMap.add(p, rowReference.association(role));
        }

        matchingActivity.setProgress(1.0);
        // Now update the PersistenceStructures
        output.postStatus(String.format("Associating metadata with %,d of %s",
                associationsMap.asMap().size(),
                StringTools.getCountString(inputObjects, "data element")
        ), this);
        // Every batch is posted between startPosting and endPosting on the pass-through channel.
        getOutputChannel(inputChannel).startPosting();
        for (int i = 0; i < inputObjects;) {
            // A batch holds at most ten items: 23 inputs give batches starting at 0, 10 and 20,
            // with lengths 10, 10 and 3. With no inputs the loop never runs, so the progress
            // division never sees a zero divisor.
            int batchLength = Math.min(inputObjects - i, 10);
            associatingActivity.checkStop();
            associatingActivity.setProgress((double) i / inputObjects);
            postBatch(inputPersistenceStructures.subList(i, i + batchLength), tableReferences, associationsMap, role.asString(), output, this, executor);
            i += batchLength;
        }
        getOutputChannel(inputChannel).endPosting();
        associatingActivity.setProgress(1.0);
    }

    /**
     * Hands the batch to an AssociationUpdater through the executor, then posts each object of the
     * batch both to the output handler and to the pass-through channel, in batch order.
     */
    private static void postBatch(final List<PersistenceStructure> ps,
            final Set<MetadataTableReference> tableReferences,
            final MapOfLists<PersistenceStructure, MetadataAssociation> associationsMap,
            String role,
            final OutputHandler output,
            final Algo algo,
            final CallableExecutor executor) throws InterruptedException, AlgoException {
        executor.execute(new AssociationUpdater(ps, tableReferences, associationsMap, role, algo));
        for (PersistenceStructure p : ps) {
            ClcObject o = p.getObject();
            output.postOutputObjects(o, algo);
            algo.getOutputChannel(inputChannel).postOutputObject(o);
        }
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        // Parameters are read through the same wrapper that calculate and the defaults use.
        return createParameters(parameters);
    }
}
