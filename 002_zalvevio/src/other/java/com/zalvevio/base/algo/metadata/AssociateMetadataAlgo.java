/*
 * Matches input data elements by name against the key column of one or more metadata tables and
 * attaches each matching row to the element under a chosen role. calculate first indexes the
 * inputs by name. It then builds a key-to-row-ID map per table and looks each name up, either
 * exactly or by the partial scheme. Finally it posts the inputs back out in chunks of ten, handing
 * each chunk to a MetadataAssociationSync task on the executor before posting its objects.
 * Parameters are read through an AssociateMetadataParameters view created over the stored
 * parameter object whenever needed.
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
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociation;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRole;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTableReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

@NonExclusive(minThreads = 1, maxThreads = 1)
public final class AssociateMetadataAlgo extends Algo {
    /**
     * Serves as both the input and the output channel, so the objects posted out are the input
     * objects themselves, zero or more of them.
     */
    private static final ChannelDescription<ClcObject> INPUT_CHANNEL = ChannelDescription
            .create("Input", ClcObject.class, "input", Multiplicity.ZERO_OR_MORE);
    /**
     * Optional preselected table, null when built with the one-argument constructor; it is only
     * used to prefill the tables key of new default parameters.
     */
    private final MetadataTableObject metadataTable;
    public static long buildId = 2456362L;

    public AssociateMetadataAlgo(ApplicationContext applicationContext) {
        this(applicationContext, null);
    }

    public AssociateMetadataAlgo(ApplicationContext applicationContext,
                                 MetadataTableObject metadataTable) {
        super(applicationContext);
        this.metadataTable = metadataTable;
        addInputOutputChannel(INPUT_CHANNEL.createDefaultInputOutputChannel());
    }

    @Override
    public String getName() {
        return "Associate Data with Metadata";
    }

    @Override
    public String getClassKey() {
        return "associate_metadata";
    }

    public double getVersion() {
        return 1.5;
    }

    /**
     * Each call returns a new interpreter over the given parameter object.
     */
    protected AssociateMetadataParameters createParameters(AlgoParameters parameters) {
        return new AssociateMetadataParameters(parameters);
    }

    @Override
    public AlgoParameters createNewDefaultParameterObject() {
        AlgoParameters parameters = super.createNewDefaultParameterObject();
        if (metadataTable != null)
            createParameters(parameters).tables.putClcObject(metadataTable);
        return parameters;
    }

    @Override
    public void checkParametersAndInput(Target<String> problem) {
        // Reports one problem per selected table that lacks a key column, so the same message can
        // appear several times; calculate later calls keyColumnOf on each table and selects that
        // column.
        List<MetadataTableObject> tables = createParameters(getParameters()).tables.getClcObjects(
                getApplicationContext());
        for (MetadataTableObject table : tables) {
            checkKeyColumn(table, problem);
        }
    }

    static void checkKeyColumn(MetadataTableObject table, Target<String> problem) {
        if (MetadataBridge.instance().keyColumnOf(table) == null)
            problem.put("Metadata table must have a key column");
    }

    @Override
    public void calculate(OutputHandler outputHandler, CallableExecutor executor) throws AlgoException, InterruptedException {
        List<PersistenceStructure> structures = new ArrayList<PersistenceStructure>();
        // Maps each input name to every structure carrying it, so when that name matches a key,
        // two objects with the same name are both associated.
        MapOfLists<String, PersistenceStructure> availableInput = MapOfLists.<String, PersistenceStructure>createEmpty();
        //Scan inputs and build index from data element names to PersistenceStructures:
        String statusMessage = String.format("Scanning %s", StringTools.getCountString(getInputObjectsIterator().getElementCount(), "input element"));
        outputHandler.postStatus(statusMessage, this);
        //The following three progress scalings are passed to activities, which then modify the
        //progress measurer according to the scaling:
        Activity scanActivity = getChildMeasurer(0.2);
        Activity matchActivity = getChildMeasurer(0.1);
        Activity postActivity = getChildMeasurer(0.7);
        for (ClcObject object : getInputObjectsIteratorProvider()) {
            scanActivity.checkStop();
            //Add input to index map:
            availableInput.add(object.getName(), object.getObjectHolder());
            // Keeps the input order; posting later walks this list, not the name index.
            structures.add(object.getObjectHolder());
        }
        int nbInputElements = structures.size();
        scanActivity.setProgress(1.0);

        //Input parameters:
        AssociateMetadataParameters parameters = createParameters(getParameters());
        List<MetadataTableObject> tables = parameters.tables.getClcObjects(getApplicationContext());
        MetadataColumn<Long> idColumn = MetadataColumn.surrogateId();
        MetadataRole role = MetadataRole.valueOf(parameters.role.get());

        //For every table, select surrogate ID and name of key column and build a map from names to surrogate IDs:
        Set<MetadataTableReference> availableTables = new LinkedHashSet<MetadataTableReference>();
        MapOfLists<PersistenceStructure, MetadataAssociation> associations = MapOfLists.<PersistenceStructure, MetadataAssociation>createEmpty();
        statusMessage = String.format("Matching %s against %s using %s matching scheme.",
                StringTools.getCountString(nbInputElements, "data element"),
                StringTools.getCountString(tables.size(), "metadata table"),
                parameters.matchingScheme.get().toString().toLowerCase());
        outputHandler.postStatus(statusMessage, this);
        List<String> unmatchedObjects = new ArrayList<String>();
        // The scheme is read once here; any value other than EXACT falls to the partial lookup.
        boolean exactMatching = parameters.matchingScheme.get().equals(AssociateMetadataParameters.MatchingScheme.EXACT);
        for (ClcObject t : tables) {
            matchActivity.checkStop();
            MetadataTableObject table = (MetadataTableObject) t;
            MetadataBridge bridge = MetadataBridge.instance();
            MetadataTableReference reference = bridge.tableReferenceFrom(table);
            //Save table reference:
            availableTables.add(reference);

            MetadataColumn<?> keyColumn = bridge.keyColumnOf(table);
            MetadataTable index = bridge.select(table, CreateList.<MetadataColumn<?>>of(idColumn, keyColumn));
            // Maps key-column text to surrogate row ID in sorted order; if two rows share a key
            // text, the later row's ID replaces the earlier one.
            TreeMap<String, Long> rowIndex = new TreeMap<String, Long>();

            //Build a map from names to surrogate IDs:
            for (MetadataRow row : index.rows()) {
                rowIndex.put(row.stringAt(keyColumn), row.valueAt(idColumn));
            }

            //For each input object name, identify corresponding surrogate IDs:
            matchActivity.checkStop();
            for (String objectName : availableInput.asMap().keySet()) {
                Optional<String> keyOfObject;
                if (exactMatching) {
                    // The exact lookup is case-sensitive because the map uses natural String
                    // order, so "S1" does not match a key "s1".
                    String key = rowIndex.containsKey(objectName) ? objectName : null;
                    keyOfObject = Optional.ofNullable(key);
                } else {
                    // An empty result from this lookup is treated below as no match.
                    keyOfObject = PrefixKeyLookup.findLongestPrefixKey(rowIndex, objectName);
                }

                // Unmatched names are collected per table, so a name missing from two tables is
                // listed twice and counted twice in the message.
                if (!keyOfObject.isPresent()) {
                    //No matching key: record the object as unmatched
                    unmatchedObjects.add(objectName);
                } else {
                    //Use ID of the row whose key matched the name:
                    for (PersistenceStructure structure : availableInput.get(objectName)) {
                        // Every structure with this name gets an association to the same row, and
                        // a structure matched in several tables collects one association per
                        // table.
                        Long rowId = rowIndex.get(keyOfObject.get());
                        MetadataAssociation association = reference.rowReference(rowId).association(role);
                        associations.add(structure, association);
                    }
                }
            }
        }
        matchActivity.setProgress(1.0);
        // Warns only when something went unmatched; the count is of recorded names, not of data
        // objects.
        if (!unmatchedObjects.isEmpty())
            outputHandler.postMessage(String.format("%s not associated with any data: %s", StringTools.getCountString(unmatchedObjects.size(), "object"), StringTools.asString(unmatchedObjects, 15, 16)), this);

        //Associate metadata to corresponding output objects.
        statusMessage = String.format("Associating metadata with %,d of %s", associations.asMap().size(), StringTools.getCountString(nbInputElements, "data element"));
        // The first count is the number of structures with at least one association, so unmatched
        // objects are excluded from it.
        outputHandler.postStatus(statusMessage, this);
        // startPosting and endPosting bracket every chunk posted on the output channel.
        getOutputChannel(INPUT_CHANNEL).startPosting();
        // i advances by chunkSize inside the body. For 23 elements the chunks are 10, 10 and 3,
        // and progress is set to 0, 10/23 and 20/23 before each one. With no input the loop never
        // runs, so the division never sees zero.
        for (int i = 0; i < nbInputElements; ) {
            int maxChunkSize = 10;
            int chunkSize = Math.min(nbInputElements - i, maxChunkSize);
            postActivity.checkStop();
            postActivity.setProgress(((double) i) / nbInputElements);
            // subList is a view of structures, which is no longer modified at this point.
            List<PersistenceStructure> toPost = structures.subList(i, i + chunkSize);
            postInChunks(toPost, availableTables, associations, role.asString(), outputHandler, this, executor);
            i += chunkSize;
        }
        getOutputChannel(INPUT_CHANNEL).endPosting();
        postActivity.setProgress(1);
    }

    /**
     * Called once per chunk with only that chunk's structures, but with the full table set and
     * association map.
     */
    private void postInChunks(List<PersistenceStructure> structures, Set<MetadataTableReference> tables,
                              MapOfLists<PersistenceStructure, MetadataAssociation> associations, String role, OutputHandler outputHandler,
                              Algo algo, CallableExecutor executor)
            throws InterruptedException, AlgoException {
        // The sync task goes to the executor before any object of the chunk is posted.
        executor.execute(new MetadataAssociationSync(structures, tables, associations, role, algo));
        for (PersistenceStructure structure : structures) {
            ClcObject object = structure.getObject();
            outputHandler.postOutputObjects(object, this);
            getOutputChannel(INPUT_CHANNEL).postOutputObject(object);
        }
    }

    /**
     * Returns a new interpreter, so it includes the matching scheme key.
     */
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        return createParameters(parameters);
    }

}
