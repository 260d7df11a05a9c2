/*
 * Attaches one fixed metadata row, given at construction, to every input data element under a
 * chosen role, with no name matching. calculate collects the inputs in order and builds one
 * association per element from the row reference. It then posts the elements back out in chunks of
 * ten, each chunk first handed to a MetadataAssociationSync task on the executor. Only the first
 * entry of the table list is used, as the single table reference passed to the sync task.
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

public final class AssociateMetadataRowAlgo extends Algo {

    public static long buildCode = 27418L;
    /**
     * Serves as both the input and the output channel, so the posted objects are the inputs
     * themselves.
     */
    private static final ChannelDescription<ClcObject> INPUT_CHANNEL = ChannelDescription.create("Input", ClcObject.class, "input", Multiplicity.ZERO_OR_MORE);
    private final MetadataTableObject metadataTable;
    /**
     * The row attached to every input. It is null when built with the one-argument constructor,
     * and calculate needs it non-null whenever there is input.
     */
    private final MetadataRowReference rowReference;

    public AssociateMetadataRowAlgo(ApplicationContext applicationContext) {
        this(applicationContext, null, null);
    }

    /**
     * The table is used only to prefill default parameters; the row reference is not checked
     * against it.
     */
    public AssociateMetadataRowAlgo(ApplicationContext applicationContext, MetadataTableObject metadataTable, MetadataRowReference ref) {
        super(applicationContext);
        this.metadataTable = metadataTable;
        this.rowReference = ref;
        addInputOutputChannel(INPUT_CHANNEL.createDefaultInputOutputChannel());
    }

    @Override
    public String getName() {
        return "Associate Data with Metadata Row";
    }

    @Override
    public String getClassKey() {
        return "associate_metadata_row";
    }

    public double getVersion() {
        return 1.5;
    }

    protected AssociateMetadataRowParameters createParameters(AlgoParameters parameters) {
        return new AssociateMetadataRowParameters(parameters);
    }

    @Override
    public AlgoParameters createNewDefaultParameterObject() {
        AlgoParameters parameters = super.createNewDefaultParameterObject();
        if (metadataTable != null)
            createParameters(parameters).tables.putClcObject(metadataTable);
        return parameters;
    }

    @Override
    public void calculate(OutputHandler outputHandler, CallableExecutor executor) throws AlgoException, InterruptedException {
        List<PersistenceStructure> structures = new ArrayList<PersistenceStructure>();
        String statusMessage = String.format("Scanning %s", StringTools.getCountString(getInputObjectsIterator().getElementCount(), "input element"));
        outputHandler.postStatus(statusMessage, this);
        // The progress weights 0.2, 0.1 and 0.7 split the run into scanning, association and
        // posting.
        Activity scanActivity = getChildMeasurer(0.2);
        Activity matchActivity = getChildMeasurer(0.1);
        Activity postActivity = getChildMeasurer(0.7);
        for (ClcObject object : getInputObjectsIteratorProvider()) {
            scanActivity.checkStop();
            //Collect input structures:
            structures.add(object.getObjectHolder());
        }
        int nbInputElements = structures.size();
        scanActivity.setProgress(1.0);

        //Input parameters:
        AssociateMetadataRowParameters parameters = createParameters(getParameters());
        List<MetadataTableObject> tables = parameters.tables.getClcObjects(getApplicationContext());
        MetadataRole role = MetadataRole.valueOf(parameters.role.get());
        Set<MetadataTableReference> availableTables = new LinkedHashSet<MetadataTableReference>();
        MapOfLists<PersistenceStructure, MetadataAssociation> associations = MapOfLists.<PersistenceStructure, MetadataAssociation>createEmpty();
        //Only the first table is used:
        ClcObject t = tables.get(0);
        matchActivity.checkStop();
        MetadataTableObject table = (MetadataTableObject) t;
        //Save table reference:
        availableTables.add(MetadataBridge.instance().tableReferenceFrom(table));
        for (PersistenceStructure structure : structures) {
            // Every element gets an association to the same row, so the count in the next status
            // message equals the number of distinct structures.
            associations.add(structure, rowReference.association(role));
        }
        matchActivity.setProgress(1.0);
        statusMessage = String.format("Associating metadata with %,d of %s", associations.asMap().size(), StringTools.getCountString(nbInputElements, "data element"));
        outputHandler.postStatus(statusMessage, this);
        getOutputChannel(INPUT_CHANNEL).startPosting();
        // Chunks hold at most ten elements: for 23 elements they are 10, 10 and 3, with progress
        // set to 0, 10/23 and 20/23 beforehand. With no input the loop never runs, so the division
        // never sees zero.
        for (int i = 0; i < nbInputElements; ) {
            int maxChunkSize = 10;
            int chunkSize = Math.min(nbInputElements - i, maxChunkSize);
            postActivity.checkStop();
            postActivity.setProgress(((double) i) / nbInputElements);
            List<PersistenceStructure> toPost = structures.subList(i, i + chunkSize);
            postInChunks(toPost, availableTables, associations, role.asString(), outputHandler, this, executor);
            i += chunkSize;
        }
        // endPosting follows the last chunk, matching the startPosting before the loop.
        getOutputChannel(INPUT_CHANNEL).endPosting();
        postActivity.setProgress(1);
    }

    /**
     * Static, so the algorithm comes in as a parameter, and both the posting and the output
     * channel go through it.
     */
    private static void postInChunks(List<PersistenceStructure> structures, Set<MetadataTableReference> tables,
                                     MapOfLists<PersistenceStructure, MetadataAssociation> associations, String role, OutputHandler outputHandler,
                                     Algo algo, CallableExecutor executor)
            throws InterruptedException, AlgoException {
        // Each chunk is sent with the whole association map and table set, although only the
        // chunk's structures are listed.
        executor.execute(new MetadataAssociationSync(structures, tables, associations, role, algo));
        for (PersistenceStructure structure : structures) {
            ClcObject object = structure.getObject();
            outputHandler.postOutputObjects(object, algo);
            algo.getOutputChannel(INPUT_CHANNEL).postOutputObject(object);
        }

    }

    /**
     * Returns a new row-parameters interpreter, which has no matching-scheme key.
     */
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        return createParameters(parameters);
    }


}
