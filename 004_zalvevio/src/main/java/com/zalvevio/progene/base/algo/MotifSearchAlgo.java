/*
 * Searches each input sequence for motifs and, depending on two parameters, adds the hits to the
 * sequences as MOTIF features and builds one summary table. calculate walks the input objects and
 * expands each into its sequences. For each sequence it calls findMotifs, which runs a
 * MotifSearcher with a MatchCollector, turns each match into a feature and feeds the match rows to
 * one shared MotifSearchTableBuilder. Feature and history changes are submitted as tasks to the
 * CallableExecutor rather than applied inline. As a PermissionController, it denies residue edits
 * while it runs and reserves the adding of features.
 */
package com.zalvevio.progene.base.algo;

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

@NonExclusive(maxThreads = 1, minThreads = 1)
public class MotifSearchAlgo extends Algo implements PermissionController
{
    public static long SERIAL_ID = 3878873905199947541L;

    public MotifSearchAlgo(ApplicationContext context)
    {
        super(context);
    }

    @Override // com.zalvevio.api.base.algorithm.Algo
    public String getName()
    {
        return "Motif Search";
    }


    @Override // com.zalvevio.api.base.algorithm.Algo
    public String getClassKey()
    {
        return "motif_search";
    }


    @Override // com.zalvevio.api.base.algorithm.Algo
    public double getVersion()
    {
        return 0.5d;
    }


    @Override // com.zalvevio.api.base.algorithm.Algo
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters params)
    {
        return new MotifSearchParameters(params);
    }


    @Override // com.zalvevio.api.base.algorithm.Algo
    public void checkParametersAndInput(Target<String> errors)
    {
        super.checkParametersAndInput(errors);
        KnownEndIterator it = getInputObjectsIterator();
        // The first input object sets the kind, nucleotide or not; the first later object of the
        // other kind adds one error and ends the check. Since it reads the first object without
        // calling hasNext, the check expects at least one input object.
        boolean isNucleotideSeq = it.next() instanceof NucleotideSequenceSource;
        while (it.hasNext())
        {
            ClcObject o = (ClcObject) it.next();
            if (isNucleotideSeq != (o instanceof NucleotideSequenceSource))
            {
                errors.put("Select only protein or nucleotide data");
                return;
            }
        }
    }


    @Override // com.zalvevio.api.base.algorithm.Algo
    public void calculate(OutputHandler outputHandler, CallableExecutor executor) throws AlgoException, InterruptedException
    {
        // Total residue length over all inputs is the denominator for each sequence's share of
        // progress. For example, a sequence of 300 residues out of 1200 in total gets a child
        // activity of 0.25.
        long totalLength = SequenceTools.getSequenceLength(SequenceType.ALL, getInputObjectsIterator());
        // One builder collects rows from every sequence of every input, so a single table covers
        // all inputs.
        MotifSearchTableBuilder tableBuilder = new MotifSearchTableBuilder();
        KnownEndIterator it = getInputObjectsIterator();
        while (it.hasNext())
        {
            ClcObject feature = (ClcObject) it.next();
            long nNewFtrs = 0;
            // The add-annotations flag is read again for each input object.
            boolean addAnnotations = ((Boolean) new MotifSearchParameters(getParameters()).addAnnotationsKey.get()).booleanValue();
            if (addAnnotations)
            {
                // While features are added, child histories are suppressed on the input object.
                // The block is closed once its sequences are done, and one entry then records the
                // total.
                feature.startNoChildHistoriesBlock();
            }
            // One input object may hold several sequences; each of them is searched separately.
            List<Sequence> seqs = SequenceTools.getSequences(SequenceType.ALL, new Object[]{feature});
            Activity pi = getActivity();
            // Many small sequences: report progress per sequence only, not from the child activities
            if (seqs.size() > 500)
            {
                pi = new NullActivityWithCheckStop(getActivity());
            }
            for (int i = 0; i < seqs.size(); i++)
            {
                final Sequence sequence = (Sequence) seqs.get(i);
                Activity childPI = pi.getChildActivity(((double) sequence.getLength()) / totalLength);
                try
                {
                    // nNewFtrs sums the features found over all sequences of this input, for the
                    // object's history comment.
                    final List<Feature> footprints = findMotifs(tableBuilder, sequence, childPI);
                    nNewFtrs += footprints.size();
                    if (addAnnotations)
                    {
                        // Adding the features and the history is handed to the executor. sequence
                        // and footprints are final so that the anonymous Callable can capture
                        // them.
                        executor.execute(new Callable<Object>()
                        {
                            @Override // java.util.concurrent.Callable
                            public Object call() throws Exception
                            {
                                // Unlike recordHistory, this entry is created inside the task. It
                                // is attached only when the sequence belongs to a container
                                // object, and the features are added in one undo and event block.
                                HistoryEntry he = MotifSearchAlgo.this.createHistoryEntry(sequence, (long) footprints.size());
                                sequence.startUndoAndEventBlock("Add features block");
                                sequence.addFeatures(footprints);
                                if (sequence.getContainerObject() != null)
                                {
                                    sequence.addHistory(he);
                                }
                                sequence.endUndoAndEventBlock();
                                return null;
                            }
                        });
                    }
                }
                catch (PersistenceException e2)
                {
                    // Only the message of the persistence failure is kept in the AlgoException.
                    throw new AlgoException(e2.getMessage());
                }
                // Overall progress is set as sequence index i out of the sequence count of the
                // current input, on the algorithm's own activity.
                getActivity().setProgress(i, seqs.size());
            }
            // Closes the history suppression, records one entry with the total feature count and
            // posts the changed object; without annotations, input objects are not posted.
            if (addAnnotations)
            {
                feature.endNoChildHistoriesBlock();
                recordHistory(executor, feature, nNewFtrs);
                outputHandler.postOutputObjects(feature, this);
            }
        }
        MotifSearchParameters parameters = new MotifSearchParameters(getParameters());
        // When the table parameter is set, one table is built from all collected rows after every
        // input is done. It gets a history entry enriched with the search parameters and is then
        // posted.
        if (((Boolean) parameters.createTableKey.get()).booleanValue())
        {
            GeneralClcTabular table = tableBuilder.buildTable();
            HistoryEntry he2 = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(table, this);
            new MotifSearchParameters(getParameters()).enrichHistoryEntry(he2, getApplicationContext());
            table.startUndoAndEventBlock("Add history to table");
            table.addHistory(he2);
            table.endUndoAndEventBlock();
            outputHandler.postOutputObjects(table, this);
        }
    }


    /**
     * Builds the history entry on the calling thread; only adding it, inside an undo and event
     * block, is left to the executor task.
     */
    private void recordHistory(CallableExecutor executor, final ClcObject object, final long nNewFtrs) throws AlgoException, InterruptedException
    {
        final HistoryEntry he = createHistoryEntry(object, nNewFtrs);
        executor.execute(new Callable<Object>()
        {
            @Override // java.util.concurrent.Callable
            public Object call() throws Exception
            {
                object.startUndoAndEventBlock("History block");
                object.addHistory(he);
                object.endUndoAndEventBlock();
                return null;
            }
        });
    }


    /**
     * Runs a new searcher for one sequence, then reads back the matches the collector filed under
     * this sequence's id. Having no matches gives an empty list and adds no table rows.
     */
    private List<Feature> findMotifs(MotifSearchTableBuilder tableBuilder, Sequence sequence, Activity pi) throws PersistenceException, InterruptedException, AlgoException
    {
        List<Feature> result = new ArrayList<>();
        MatchCollector matchCollector = new MatchCollector();
        MotifSearcher motifSearcher = new MotifSearcher(pi, getApplicationContext(), new MotifSearchParameters(getParameters()));
        motifSearcher.search(sequence, matchCollector);
        // Checks for a stop request before the matches are converted.
        checkStop();
        List<SequenceWrapper> annotations = (List) matchCollector.getMatchesBySequence().get(sequence.getId());
        if (!Null.isEmpty(annotations))
        {
            for (int j = 0; j < annotations.size(); j++)
            {
                SequenceWrapper annotation = (SequenceWrapper) annotations.get(j);
                // Each match becomes a MOTIF feature spanning its start and end positions. It is
                // annotated with the matched text, the text's length and the accuracy as a whole
                // percent; an accuracy of 0.876 is stored as 87 because the cast truncates.
                Feature feature = new Feature(annotation.getName(), new Region(annotation.getStartPosition(), annotation.getEndPosition()));
                feature.setType(FeatureTypes.MOTIF);
                feature.addAnnotation("Match", annotation.getMatchString());
                feature.addAnnotation("Length of match", annotation.getMatchString().length());
                feature.addAnnotation("Accuracy (%)", (int) (annotation.getAccuracy() * 100.0d));
                String description = annotation.getDescription();
                if (description != null)
                {
                    feature.addAnnotation("Description", description);
                }
                // Protein sequences get no strand annotation. Nucleotide matches on the reverse
                // strand are marked Negative and added as the feature's complement, and forward
                // nucleotide matches are marked Positive.
                if (!(sequence instanceof NucleotideSequence) || annotation.isReverse())
                {
                    if ((sequence instanceof NucleotideSequence) && annotation.isReverse())
                    {
                        feature.addAnnotation("Found at strand", "Negative");
                        result.add(feature.getComplement());
                    }
                    else
                    {
                        result.add(feature);
                    }
                }
                else
                {
                    feature.addAnnotation("Found at strand", "Positive");
                    result.add(feature);
                }
            }
            // Every match of the sequence becomes a table row, whatever its strand.
            tableBuilder.addMatchRows(sequence, annotations);
        }
        return result;
    }

    /**
     * Comment wording follows the count: 0 gives "no motifs", 1 gives "one motif", and 5 gives
     * "Found and added 5 motifs". A negative count leaves the comment unset. The entry is then
     * enriched with the search parameters.
     */
    protected HistoryEntry createHistoryEntry(ClcObject object, long nNewFeatures)
    {
        HistoryEntry he = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(object, this);
        if (nNewFeatures == 0)
        {
            he.setComment("Found and added no motifs");
        }
        if (nNewFeatures == 1)
        {
            he.setComment("Found and added one motif");
        }
        if (nNewFeatures > 1)
        {
            he.setComment("Found and added " + nNewFeatures + " motifs");
        }
        new MotifSearchParameters(getParameters()).enrichHistoryEntry(he, getApplicationContext());
        return he;
    }


    public Permissions getDeniedPermissions(ClcObject object, Object editingEntity)
    {
        // Changing residues and inserting or deleting residues are denied for any object and
        // editing entity while this controller applies.
        return Permissions.union(Permissions.SEQUENCE_CHANGE_RESIDUES, Permissions.SEQUENCE_INSERT_DELETE_RESIDUES);
    }


    @Override // com.zalvevio.api.free.datatypes.framework.permission.PermissionController
    public Permissions getNotifyPermissions(ClcObject object, Object editingEntity)
    {
        // No permissions trigger a notification.
        return Permissions.NO_PERMISSIONS;
    }


    public Permissions getWarnPermissions(ClcObject object, Object editingEntity)
    {
        // No permissions trigger a warning.
        return Permissions.NO_PERMISSIONS;
    }


    @Override // com.zalvevio.api.free.datatypes.framework.permission.PermissionController
    public Permissions getReservedPermissions(ClcObject object, Object editingEntity)
    {
        // Adding features is the permission this controller reserves, matching the features that
        // calculate adds.
        return Permissions.SEQUENCE_ADD_FEATURES;
    }


    public String getReason()
    {
        // Reason text given alongside these permission restrictions.
        return "Motif Search is running";
    }
}
