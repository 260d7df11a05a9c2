/*
 * Runs a motif search over each input sequence, optionally attaches the hits as motif features and
 * optionally emits a summary table. calculate walks every input object and expands it into
 * sequences. For each sequence, getFeatures builds a MotifSearcher whose hits land in a
 * per-sequence MotifSearchResultBuilder; those hits become features and are also appended to one
 * MotifTableBuilder shared across all inputs. Searching runs on the calling thread, while feature
 * and history writes to input objects are passed as callables to the object modification executor.
 * The permission methods report residue edits as denied and feature addition as reserved.
 */
package com.zalvevio.progene.base.algo.motif;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivityWithCheckStop;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.datatypes.bioinformatics.patterns.SequenceWrapper;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.progene.base.algo.motif.MotifSearchParameters;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Algo class for performing motif search on sequences.
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class MotifSearchAlgo extends Algo implements PermissionController {

    /**
     * Name, class key and version are returned unchanged by the getters below.
     */
    private static final String NAME = "Motif Search";
    private static final String CLASS_KEY = "motif_search";
    private static final double VERSION = 0.5;
    public static long algoVersionUID = 3878873905199947541L;

    public MotifSearchAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getClassKey() {
        return CLASS_KEY;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(
            AlgoParameters parameters) {
        // A fresh interpreter wraps the raw parameters; elsewhere the class also builds a new
        // MotifSearchParameters from getParameters() wherever it reads a setting.
        return new MotifSearchParameters(parameters);
    }

    @Override
    public void checkParametersAndInput(Target<String> problems) {
        super.checkParametersAndInput(problems);
        KnownEndIterator<? extends ClcObject> inputObjectsIterator =
                getInputObjectsIterator();
        // Assumes at least one input, since next() is called before any hasNext() check. The first
        // input decides the kind, and each later input is compared with it. The first mismatch
        // records one problem and ends the check, so for inputs DNA, DNA, protein the problem is
        // found at the third.
        boolean isFirstObjectNucleotide = inputObjectsIterator.next() instanceof NucleotideSequenceSource;
        while (inputObjectsIterator.hasNext()) {
            ClcObject object = inputObjectsIterator.next();
            boolean isCurrentObjectNucleotide = object instanceof NucleotideSequenceSource;
            if (isFirstObjectNucleotide != isCurrentObjectNucleotide) {
                problems.put("Select only protein or nucleotide data");
                return;
            }
        }
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException,
            InterruptedException {
        // Total residue count across all inputs. Each sequence's share of progress is its length
        // divided by this, so a 200-residue sequence among 1000 in total gets a child activity of
        // 0.2.
        long accumulatedLength =
                SequenceTools.getSequenceLength(SequenceType.ALL,
                        new Object[]{getInputObjectsIterator()});


        // One table builder collects rows for every input, whether or not a table is finally
        // requested.
        MotifTableBuilder tableBuilder = new MotifTableBuilder();
        KnownEndIterator<? extends ClcObject> objectsIterator = getInputObjectsIterator();
        while (objectsIterator.hasNext()) {
            final ClcObject object = objectsIterator.next();
            long accumulatedFeatureCount = 0;
            // In annotation mode, the object's work is bracketed by a no-child-histories block
            // that is closed after all its sequences. One summary history entry carrying the
            // object's total feature count is then added.
            boolean addAnnotations =
                    new MotifSearchParameters(getParameters()).addAnnotationsKey.get();
            if (addAnnotations) {
                object.startNoChildHistoriesBlock();
            }
            List<Sequence> sequences = SequenceTools.getSequences(SequenceType.ALL, new Object[]{object});
            Activity act = getActivity();
            // For objects with more than 500 sequences, per-sequence child activities come from a
            // NullActivityWithCheckStop wrapper rather than from the algorithm's activity
            // directly; progress is still set after each sequence.
            if (sequences.size() > 500) {
                act = new NullActivityWithCheckStop(getActivity());
            }
            for (int i = 0; i < sequences.size(); i++) {
                final Sequence sequence = sequences.get(i);
                Activity child = act.getChildActivity(
                        ((double) sequence.getLength()) / accumulatedLength);

                try {
                    // The search runs here on the calculating thread; only the resulting features
                    // are handed to the executor.
                    final List<Feature> features = getFeatures(tableBuilder, sequence, child);
                    accumulatedFeatureCount += features.size();
                    if (addAnnotations) {
                        // Feature insertion and the sequence history are applied in one undo and
                        // event block on the modification executor. The history is added only when
                        // the sequence has a container object.
                        objectModificationExecutor.execute(new Callable<Object>() {
                            @Override
                            public Object call() throws Exception {
                                HistoryEntry he = createSequenceHistory(sequence, features.size());
                                sequence.startUndoAndEventBlock("Add features block");
                                sequence.addFeatures(features);
                                if (sequence.getContainerObject() != null) {
                                    sequence.addHistory(he);
                                }
                                sequence.endUndoAndEventBlock();
                                return null;
                            }
                        });
                    }
                } catch (PersistenceException e) {
                    // Persistence failures during the search are rethrown as an AlgoException that
                    // carries only the message.
                    throw new AlgoException(e.getMessage());
                }

                // Progress counts sequences within the current object, e.g. 3 of 10, independent
                // of the length-weighted child activities.
                getActivity().setProgress(i, sequences.size());
            }
            if (addAnnotations) {
                object.endNoChildHistoriesBlock();
                // The object history is built here and added on the executor. The modified object
                // is posted as output only in annotation mode.
                addHistory(objectModificationExecutor, object, accumulatedFeatureCount);
                handler.postOutputObjects(object, this);
            }
        }


        // The table is finished and posted once, after all inputs, with its own history entry that
        // refers to the table and records the parameters.
        Boolean createTable = new MotifSearchParameters(getParameters()).createTableKey.get();
        if (createTable) {
            GeneralClcTabular table = tableBuilder.finish();
            HistoryEntry he = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(table, this);
            new MotifSearchParameters(getParameters()).enrichHistoryEntry(he, getApplicationContext());
            table.startUndoAndEventBlock("Add history to table");
            table.addHistory(he);
            table.endUndoAndEventBlock();
            handler.postOutputObjects(table, this);
        }
    }

    /**
     * Builds the history entry on the calling thread, then adds it to the object inside an undo
     * and event block run by the modification executor.
     */
    private void addHistory(CallableExecutor objectModificationExecutor, final ClcObject object, long accumulatedCount)
            throws AlgoException, InterruptedException {
        final HistoryEntry he = createSequenceHistory(object, accumulatedCount);
        objectModificationExecutor.execute(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                object.startUndoAndEventBlock("History block");
                object.addHistory(he);
                object.endUndoAndEventBlock();
                return null;
            }
        });
    }

    /**
     * Runs one search on a single sequence and turns its hits into features. A new result builder
     * is used per sequence, and hits are looked up by sequence id; a missing or empty list returns
     * no features and adds no table rows. Each hit yields one motif feature spanning its start and
     * end positions, with match, length and truncated accuracy annotations, e.g. 0.957 is stored
     * as 95. Every hit is also appended to the shared table.
     */
    private List<Feature> getFeatures(final MotifTableBuilder tableBuilder,final Sequence sequence, Activity progressMeasurer)
            throws PersistenceException, InterruptedException, AlgoException {
        List<Feature> features = new ArrayList<Feature>();
        MotifSearchResultBuilder builder = new MotifSearchResultBuilder();
        MotifSearcher motifSearcher = new MotifSearcher(progressMeasurer, getApplicationContext(),
                new MotifSearchParameters(getParameters()));
        motifSearcher.search(sequence, builder);
        checkStop();
        List<SequenceWrapper> wrappers = builder.getSequenceWrappers().get(sequence.getId());
        if (Null.isEmpty(wrappers)) {
            return features;
        }
        for (int i = 0; i < wrappers.size(); i++) {
            SequenceWrapper sw = wrappers.get(i);

            //make a feature for each sw
            Feature f = new Feature(sw.getName(), new Region(sw.getStartPosition(), sw.getEndPosition()));
            f.setType(FeatureTypes.MOTIF);
            f.addAnnotation("Match", sw.getMatchString());
            f.addAnnotation("Length of match", sw.getMatchString().length());
            f.addAnnotation("Accuracy (%)", ((int) (100 * sw.getAccuracy())));

            String desc = sw.getDescription(); //may be null
            if (desc != null) {
                f.addAnnotation("Description", desc);
            }

            // Nucleotide hits get a strand annotation, and negative-strand hits are stored as the
            // complement of the feature. Protein hits are added unchanged.
            if (sequence instanceof NucleotideSequence) {
                if (!sw.isReverse()) {
                    f.addAnnotation("Found at strand", "Positive");
                    features.add(f);
                } else if (sw.isReverse()) {
                    f.addAnnotation("Found at strand", "Negative");
                    features.add(f.getComplement());
                }
            } else {
                features.add(f);
            }
        }
        tableBuilder.appendFeaturesToTable(sequence, wrappers);
        return features;
    }

    /**
     * Sets the comment from the count: 0 gives no motifs, 1 gives one motif, and 4 gives "Found
     * and added 4 motifs"; the search parameters are then recorded on the entry. It serves both
     * single sequences and whole input objects.
     */
    protected HistoryEntry createSequenceHistory(ClcObject sequence, long accumulatedCount) {
        HistoryEntry he = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(sequence, this);
        if (accumulatedCount == 0) {
            he.setComment("Found and added no motifs");
        }
        if (accumulatedCount == 1) {
            he.setComment("Found and added one motif");
        }
        if (accumulatedCount > 1) {
            he.setComment("Found and added " + accumulatedCount +
                    " motifs");
        }
        new MotifSearchParameters(getParameters()).enrichHistoryEntry(he,
                getApplicationContext());
        return he;
    }

    /**
     * Reports the two residue-editing permissions as denied for any object and seeker.
     */
    public Permissions getDeniedPermissions(ClcObject clcObject,
                                            Object permissionSeeker) {
        return Permissions.union(
                Permissions.SEQUENCE_CHANGE_RESIDUES,
                Permissions.SEQUENCE_INSERT_DELETE_RESIDUES);
    }

    @Override
    public Permissions getNotifyPermissions(ClcObject clcObject,
                                            Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getWarnPermissions(ClcObject clcObject,
                                          Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    /**
     * Adding features is reserved, matching the feature writes made in annotation mode.
     */
    @Override
    public Permissions getReservedPermissions(ClcObject clcObject,
                                              Object permissionSeeker) {
        return Permissions.SEQUENCE_ADD_FEATURES;
    }

    public String getReason() {
        return "Motif Search is running";
    }

}
