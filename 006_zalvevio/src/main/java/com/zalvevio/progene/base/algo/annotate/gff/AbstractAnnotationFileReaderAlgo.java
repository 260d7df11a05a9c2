/*
 * Annotates input sequences with features read from an annotation file. Subclasses supply the
 * file, the reader, the sequence-name filter, the undo choice and an optional history entry.
 * calculate first has the reader parse the whole file, which takes 90% of the progress. It then
 * walks the inputs for the remaining 10%. A sequence list gets one undo or no-undo block wrapped
 * around a feature addition per member, and a standalone sequence gets its own block. Every object
 * change goes through the supplied CallableExecutor. When the ignore-duplicates parameter is set,
 * features that match existing ones are dropped before they are added.
 */
package com.zalvevio.progene.base.algo.annotate.gff;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.FilterTools;
import com.zalvevio.api.clc.algorithms.DeepObjectList;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Abstract base for annotation file reader algorithm. Handles all
 * permissions and undo block business.
 */
public abstract class AbstractAnnotationFileReaderAlgo extends Algo implements PermissionController {

    public AbstractAnnotationFileReaderAlgo(final ApplicationContext applicationContext) {
        super(applicationContext);
    }

    /**
     * A missing file fails at once with AlgoException. Later, an InterruptedException is rethrown
     * unchanged and any other exception is wrapped in AlgoException, so callers see only these two
     * types.
     */
    @Override
    public void calculate(final OutputHandler handler, final CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {

        final File file = getAnnotationFile();

        if (file == null) {
            throw new AlgoException("Supplied annotation file unavailable. Please check if the file has been moved or deleted.");
        }

        // first make a sequence name-to-length map
        final Map<String, Integer> seqNames = new HashMap<String, Integer>();
        // DeepObjectList visits nested objects as well as top-level inputs, so sequences inside
        // lists are included. A later sequence with the same name overwrites the earlier length.
        DeepObjectList.traverse(getInputObjectsIterator(), new DeepObjectList.Visitor<RuntimeException>() {

            @Override
            public void visit(ClcObject clcObject) {
                if (clcObject instanceof Sequence) {
                    Sequence next = (Sequence) clcObject;
                    seqNames.put(next.getName(), next.getLength());
                }
            }
        });


        try {

            // Reading the file is weighted 0.9 of the algorithm's progress and adding annotations
            // 0.1.
            Activity subActivity = getActivity().getChildActivity(0.9);
            Activity annotateActivity = getActivity().getChildActivity(0.1);
            subActivity.setCurrentActivity("Reading file");

            final AnnotationFileReader annotationReader = getAnnotationFileReader();


            Filter<String> filter = getSequenceNameFilter();
            // A null filter is replaced by a pass-all filter, so the reader keeps features for
            // every sequence name in the file.
            if (filter == null) {
                filter = FilterTools.noFilter();
            }

            annotationReader.read(file, filter, subActivity);

            try {
                subActivity.setProgress(1.0);
                annotateActivity.setCurrentActivity("Adding annotations");

                // The total sequence count splits the annotation progress. For example, with 10
                // sequences a list of 4 gets a child activity of weight 0.4 and a standalone
                // sequence gets 0.1.
                double count = SequenceTools.getSequenceCount(SequenceType.ALL, getInputObjectsIterator());
                Map<String, String> changedTopLevelObjects = new HashMap<String, String>();


                Iterator<?> it = getInputObjectsIterator();
                while (it.hasNext()) {
                    ClcObject obj = (ClcObject) it.next();
                    if (obj instanceof SequenceList) {
                        final SequenceList sequenceList = (SequenceList) obj;
                        subActivity = annotateActivity.getChildActivity((double) sequenceList.size() / count);

                        // start undo block
                        objectModificationExecutor.execute(new Callable<Object>() {
                            @Override
                            public Object call() throws Exception {
                                // Without undo, the list's existing edits are discarded and the
                                // changes run in a no-undo block. With undo, all additions form
                                // one undoable block named "Add annotations". The matching end
                                // call runs after modifyAll.
                                if (!useUndo()) {
                                    sequenceList.getUndoManager().discardAllEdits();
                                    sequenceList.startNoUndoBlock();
                                } else {
                                    sequenceList.startUndoAndEventBlock("Add annotations");
                                }
                                return null;
                            }
                        });

                        IoList<BasicSequence> seqList = sequenceList.asIoListofBasicSequences();
                        // modifyAll visits indexes 0 to size and returns each sequence object
                        // itself after its features have been added.
                        seqList.modifyAll(new IoList.Modifier<BasicSequence, BasicSequence>() {

                            @Override
                            public BasicSequence modify(int index, final BasicSequence next) {
                                // get parameters
                                AnnotateWithGffParameters parameters = new AnnotateWithGffParameters(getParameters(), getApplicationContext());
                                // The parameters are re-read for every sequence. The
                                // ignore-duplicates flag chooses between the filtered list and the
                                // reader's full list.
                                boolean ignoreDuplicates = parameters.getKeyForIgnoreDuplicates();
                                List<Feature> uniqueFeatures = null;
                                if (ignoreDuplicates) {
                                    List<Feature> newFeatures = annotationReader.getFeatures(next.getName());
                                    List<Feature> existingFeatures = next.getFeatures();
                                    Map<FeatureHash, Feature> existingFeaturesMap = createFeatureMap(existingFeatures);
                                    uniqueFeatures = getUniqueFeatures(newFeatures, existingFeaturesMap);
                                }
                                final List<Feature> features = ignoreDuplicates ? uniqueFeatures : annotationReader.getFeatures(next.getName());

                                // The features are null when the reader holds nothing under this
                                // sequence name, and then the sequence is left unchanged. An empty
                                // list is still passed to addFeatures.
                                if (features != null) {
                                    try {
                                        objectModificationExecutor.execute(new Callable<Object>() {

                                            @Override
                                            public Object call() throws Exception {
                                                next.addFeatures(features);
                                                return null;
                                            }
                                        });
                                    } catch (InterruptedException e) {
                                        // Failures of this single addition are printed, and the
                                        // remaining sequences are still processed.
                                        e.printStackTrace();
                                    } catch (AlgoException e) {
                                        e.printStackTrace();
                                    }
                                }
                                return next;
                            }
                        }, 0, seqList.size(), subActivity);

                        // end undo block
                        objectModificationExecutor.execute(new Callable<Object>() {
                            @Override
                            public Object call() throws Exception {
                                HistoryEntry historyEntry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(sequenceList, AbstractAnnotationFileReaderAlgo.this);
                                if (!useUndo()) {
                                    sequenceList.addHistory(historyEntry);
                                    sequenceList.endNoUndoBlock();
                                } else {
                                    sequenceList.addHistory(historyEntry);
                                    sequenceList.endUndoAndEventBlock();
                                }
                                return null;
                            }
                        });

                        // post the results
                        handler.postOutputObjects(CreateList.of((ClcObject) sequenceList), this);

                    } else if (obj instanceof Sequence) {

                        final Sequence next = (Sequence) obj;
                        subActivity = annotateActivity.getChildActivity(1.0 / count);

                        // Checking for a stop request here lets the user stop between standalone
                        // sequences.
                        annotateActivity.checkStop();
                        // get parameters
                        AnnotateWithGffParameters parameters = new AnnotateWithGffParameters(getParameters(), getApplicationContext());
                        boolean ignoreDuplicates = parameters.getKeyForIgnoreDuplicates();

                        List<Feature> uniqueFeatures = null;
                        if (ignoreDuplicates) {
                            List<Feature> newFeatures = annotationReader.getFeatures(next.getName());
                            List<Feature> existingFeatures = next.getFeatures();
                            Map<FeatureHash, Feature> existingFeaturesMap = createFeatureMap(existingFeatures);
                            uniqueFeatures = getUniqueFeatures(newFeatures, existingFeaturesMap);
                        }
                        final List<Feature> features = ignoreDuplicates ? uniqueFeatures : annotationReader.getFeatures(next.getName());

                        // Only a non-empty feature list leads to a change, a history entry and an
                        // output or top-level record.
                        if (features != null && features.size() > 0) {
                            objectModificationExecutor.execute(new Callable<Object>() {
                                @Override
                                public Object call() throws Exception {
                                    // The history entry defaults to null, and addHistory then
                                    // skips it. Without undo, prior edits are discarded before the
                                    // no-undo block, just as for lists.
                                    HistoryEntry historyEntry = getHistoryEntry(next, features);
                                    if (!useUndo()) {
                                        next.getUndoManager().discardAllEdits();
                                        next.startNoUndoBlock();
                                        next.addFeatures(features);
                                        addHistory(next, historyEntry);
                                        next.endNoUndoBlock();
                                    } else {
                                        next.startUndoAndEventBlock("Add annotations");
                                        next.addFeatures(features);
                                        addHistory(next, historyEntry);
                                        next.endUndoAndEventBlock();
                                    }
                                    return null;
                                }
                            });

                            // post the results
                            if (next.getContainerObject() == null) {
                                handler.postOutputObjects(CreateList.of((ClcObject) next), this);
                            } else {
                                changedTopLevelObjects.put(getTopLevelObject(next).getId(), null);
                            }
                        }
                        // Progress is marked complete even when nothing was added.
                        subActivity.setProgress(1.0);
                    }
                }
                annotateActivity.checkStop();
                // The subclass hook runs once, after all inputs are annotated and a final stop
                // check has passed.
                postProcessResult(handler, objectModificationExecutor);
            } finally {
                // cleanup
                if (annotationReader instanceof Cleanupable) {
                    ((Cleanupable) annotationReader).cleanup();
                }
            }
        } catch (InterruptedException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new AlgoException(ex);
        }
    }

    /**
     * Keys are FeatureHash values, so features equal under FeatureHash collapse to the last one
     * seen. Callers use only the key set.
     */
    private Map<FeatureHash, Feature> createFeatureMap(
            List<Feature> features) {
        Map<FeatureHash, Feature> map = new HashMap<FeatureHash, Feature>();
        for (Feature f : features) {
            map.put(new FeatureHash(f), f);
        }
        return map;
    }

    /**
     * Returns null for null input. Otherwise it keeps a new feature only if it is the first with
     * its FeatureHash among the new features and matches no existing feature, either as is or with
     * its name wrapped in double quotes. For example, a new feature geneA is dropped if an
     * otherwise equal existing feature is named "geneA" with quotes.
     */
    static List<Feature> getUniqueFeatures(List<Feature> features, Map<FeatureHash, Feature> existingFeaturesMap) {
        if (features == null) {
            return null;
        }
        Set<FeatureHash> featuresProcessed = new HashSet<FeatureHash>();
        List<Feature> uniqueFeatures = new ArrayList<Feature>();

        for (Feature feature : features) {
            if (featuresProcessed.add(new FeatureHash(feature))) {
                if (!existingFeaturesMap.containsKey(new FeatureHash(feature))) {
                    Feature featureWithQuotes = new Feature(feature);
                    featureWithQuotes.setName("\"" + feature.getName() + "\"");
                    if (!existingFeaturesMap.containsKey(new FeatureHash(featureWithQuotes))) {
                        uniqueFeatures.add(feature);
                    }
                }
            }
        }
        return uniqueFeatures;
    }

    /**
     * The default does nothing. Subclasses may post extra output or report reader results after
     * annotation.
     */
    protected void postProcessResult(OutputHandler handler, CallableExecutor objectModificationExecutor) {
    }

    /**
     * Climbs container links recursively until it reaches an object with no container.
     */
    private ClcObject getTopLevelObject(ClcObject clcObject) {
        ClcObject containerObject = clcObject.getContainerObject();
        if (containerObject == null) {
            return clcObject;
        } else {
            return getTopLevelObject(containerObject);
        }
    }

    private void addHistory(Sequence next, HistoryEntry historyEntry) {
        if (historyEntry != null) {
            next.addHistory(historyEntry);
        }
    }

    /**
     * Returning null means no history entry is added to standalone sequences. The list branch
     * builds its own entry.
     */
    protected HistoryEntry getHistoryEntry(com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence next, List<Feature> features) {
        return null;
    }

    /**
     * A null return is treated as "accept every sequence name".
     */
    public abstract Filter<String> getSequenceNameFilter();

    /**
     * Chooses between one undoable "Add annotations" block and a no-undo block that first discards
     * existing edits.
     */
    public abstract boolean useUndo();

    public abstract AnnotationFileReader getAnnotationFileReader();

    public abstract File getAnnotationFile();

    /**
     * Reports SEQUENCE_ANY_CHANGE as denied and SEQUENCE_ADD_FEATURES as reserved for every
     * object, ignoring both arguments.
     */
    public final Permissions getDeniedPermissions(ClcObject clcObject, Object o) {
        return Permissions.SEQUENCE_ANY_CHANGE;
    }

    @Override
    public final Permissions getReservedPermissions(ClcObject clcObject, Object o) {
        return Permissions.SEQUENCE_ADD_FEATURES;

    }

    /**
     * Nothing is reported for warning or notification.
     */
    public final Permissions getWarnPermissions(ClcObject clcObject, Object o) {
        return Permissions.NO_PERMISSIONS;
    }

    ;

    @Override
    public final Permissions getNotifyPermissions(ClcObject clcObject, Object o) {
        return Permissions.NO_PERMISSIONS;
    }

    ;

    /**
     * The reason shown for the permission lock is the algorithm name followed by " in progress".
     */
    public final String getReason() {
        return getName() + " in progress";
    }


}
