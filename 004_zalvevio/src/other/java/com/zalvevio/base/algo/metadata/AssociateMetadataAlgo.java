/*
 * Associates input objects with metadata rows by matching each object's name against the key
 * column of every configured metadata table, using the exact, prefix or suffix scheme chosen in
 * the parameters. Inputs are first grouped by name, so objects sharing a name receive the same
 * matches. Each table is then loaded as a sorted map from key to surrogate row id, and every
 * distinct name is looked up in it. Names without a match are reported in one message, and the
 * inputs are passed through in batches of ten while an updater on the executor applies the
 * collected associations. checkParametersAndInput rejects tables that lack a key column, which the
 * matching step depends on.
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

/**
 * The annotation declares at least one and at most one thread for this algorithm.
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public final class AssociateMetadataAlgo extends Algo {

    public static long versionId = 2456362L;
    private static final ChannelDescription<ClcObject> inputChannel = ChannelDescription.create("Input", ClcObject.class, "input", Multiplicity.ZERO_OR_MORE);

    private final MetadataTableObject metadataTable;

    public AssociateMetadataAlgo(ApplicationContext context) {
        this(context, null);
    }

    /**
     * A null table is allowed; it only affects which table the default parameters name.
     */
    public AssociateMetadataAlgo(ApplicationContext context, MetadataTableObject table) {
        super(context);
        this.metadataTable = table;
        addInputOutputChannel(inputChannel.createDefaultInputOutputChannel());
    }

    @Override
    public String getName() {
        return "Associate Data with Metadata";
    }

    @Override
    public String getClassKey() {
        return "associate_metadata";
    }

    @Override
    public double getVersion() {
        return 1.5;
    }

    protected AssociateMetadataParameters createParameters(AlgoParameters parameters) {
        return new AssociateMetadataParameters(parameters);
    }

    @Override
    public AlgoParameters createNewDefaultParameterObject() {
        AlgoParameters parameters = super.createNewDefaultParameterObject();
        if (metadataTable != null) {
            createParameters(parameters).tables.putClcObject(metadataTable);
        }
        return parameters;
    }

    @Override
    public void checkParametersAndInput(final Target<String> target) {
        AssociateMetadataParameters associateParams = createParameters(getParameters());
        for (final ClcObject o : associateParams.tables.getClcObjects(getApplicationContext())) {
            checkKeyColumn((MetadataTableObject) o, target);
        }
    }

    /**
     * Treats a null key column from the bridge as missing.
     */
    static void checkKeyColumn(final MetadataTableObject o, final Target<String> target) {
        if (MetadataBridge.instance().keyColumnOf(o) == null) {
            target.put("Metadata table must have a key column");
        }
    }

    @Override
    public void calculate(OutputHandler output, CallableExecutor executor) throws AlgoException, InterruptedException {
        List<PersistenceStructure> inputPersistenceStructures = new ArrayList<>();
        // Several inputs with the same name end up in one list under that name.
        MapOfLists<String, PersistenceStructure> nameMap = MapOfLists.createEmpty();

        // Scan the input objects
        output.postStatus(String.format("Scanning %s", StringTools.getCountString(getInputObjectsIterator().getElementCount(), "input element")), this);
        Activity scanning = getChildMeasurer(0.2);
        Activity matchingActivity = getChildMeasurer(0.1);
        Activity associatingActivity = getChildMeasurer(0.7);
        for (ClcObject input : getInputObjectsIteratorProvider()) {
            scanning.checkStop();
            nameMap.add(input.getName(), input.getObjectHolder());
            inputPersistenceStructures.add(input.getObjectHolder());
        }
        // Counts every input object, including those that share a name.
        int inputObjects = inputPersistenceStructures.size();
        scanning.setProgress(1.0);

        AssociateMetadataParameters associateParams = createParameters(getParameters());
        List<ClcObject> tables = associateParams.tables.getClcObjects(getApplicationContext());

        // Prepare for the association
        MetadataColumn id = MetadataColumn.surrogateId();
        MetadataRole role = MetadataRole.valueOf(associateParams.role.get());
        Set<MetadataTableReference> tableReferences = new LinkedHashSet<>();
        MapOfLists<PersistenceStructure, MetadataAssociation> associationsMap = MapOfLists.createEmpty();

        // The scheme label comes from the enum's toString, lower-cased, so Exact becomes exact.
        output.postStatus(String.format("Matching %s against %s using %s matching scheme.",
                StringTools.getCountString(inputObjects, "data element"),
                StringTools.getCountString(tables.size(), "metadata table"),
                associateParams.matchingScheme.get().toString().toLowerCase()
        ), this);

        // Names are collected per table, so a name missing from two tables appears twice and is
        // counted twice in the report.
        List<String> notFoundKeys = new ArrayList<>();
        for (ClcObject metadata : tables) {
            matchingActivity.checkStop();
            // Find the key column
            MetadataTableObject tableObject = (MetadataTableObject) metadata;
            MetadataTableReference tableReference = MetadataBridge.instance().tableReferenceFrom(tableObject);
            // The linked set keeps tables in configured order and holds each reference once.
            tableReferences.add(tableReference);
            MetadataColumn keyColumn = MetadataBridge.instance().keyColumnOf(tableObject);
            MetadataTable table = MetadataBridge.instance().select(tableObject, CreateList.of(id, keyColumn));
            // A TreeMap supplies the sorted NavigableMap that the matching schemes take. When two
            // rows share a key, the later row's id replaces the earlier one.
            TreeMap<String, Long> metadataMap = new TreeMap<>();
            for (MetadataRow row : table.rows()) {
                metadataMap.put(row.stringAt(keyColumn), (Long) row.valueAt(id));
            }

            matchingActivity.checkStop();

            // Iterates over distinct names, not objects; an object matched in several tables
            // collects one association per table.
            for (String name : nameMap.asMap().keySet()) {
                Optional<String> metadataKey = associateParams.matchingScheme.get().findKey(name, metadataMap);
                if (!metadataKey.isPresent()) {
                    notFoundKeys.add(name);
                    continue;
                }

                // Finally set membership
                for (PersistenceStructure p : nameMap.get(name)) {
                    // The matched key maps back to its surrogate id, which the table reference
                    // turns into a row reference carrying the role.
                    associationsMap.add(p, tableReference.rowReference(metadataMap.get(metadataKey.get())).association(role));
                }
            }
        }
        // All associations should have been found by now, report any elements that were missed
        matchingActivity.setProgress(1.0);
        // Unmatched names are only reported in a message; their objects are still passed through
        // below.
        if (!notFoundKeys.isEmpty()) {
            output.postMessage(String.format("%s not associated with any data: %s",
                    StringTools.getCountString(notFoundKeys.size(), "object"),
                    StringTools.asString(notFoundKeys, 15, 16)), this);
        }

        // Now update the PersistenceStructures
        output.postStatus(String.format("Associating metadata with %,d of %s",
                associationsMap.asMap().size(),
                StringTools.getCountString(inputObjects, "data element")
        ), this);
        getOutputChannel(inputChannel).startPosting();
        // Batching works as in the single-row variant: at most ten per batch, progress set to the
        // finished fraction before each batch, and no division when there are no inputs.
        for (int i = 0; i < inputObjects;) {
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
     * The updater gets the algo argument, while posting uses this instance directly.
     */
    private void postBatch(final List<PersistenceStructure> ps, final Set<MetadataTableReference> tableReferences, final MapOfLists<PersistenceStructure, MetadataAssociation> associationsMap, String role, final OutputHandler output, final Algo algo, final CallableExecutor executor) throws InterruptedException, AlgoException {
        executor.execute(new AssociationUpdater(ps, tableReferences, associationsMap, role, algo));
        for (PersistenceStructure p : ps) {
            ClcObject o = p.getObject();
            output.postOutputObjects(o, this);
            getOutputChannel(inputChannel).postOutputObject(o);
        }
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        return createParameters(parameters);
    }

}
