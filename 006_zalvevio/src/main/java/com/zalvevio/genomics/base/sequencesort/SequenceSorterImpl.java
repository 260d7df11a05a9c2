/*
 * Sorts the sequences of one or more sequence sources with a given comparator and returns them as
 * a SortedSequences result. The input is checked and collected into a list, and then the code
 * chooses a path. An empty input or a single input takes a shortcut. Inputs already marked as
 * sorted are wrapped in a merge view. Any other input is copied into builder lists, and each list
 * is sorted. If merging is requested, the merge view is written into new lists. A
 * TemporaryObjectManager tracks every temporary builder, list and view: it disposes them on
 * failure, or hands them to the returned result, which then owns their cleanup.
 */
package com.zalvevio.genomics.base.sequencesort;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.genomics.base.sequencesort.SequenceSorter;
import com.zalvevio.api.genomics.base.sequencesort.SequenceSorterAsserts;
import com.zalvevio.api.genomics.base.sequencesort.SequenceSorterException;
import com.zalvevio.api.genomics.base.sequencesort.SequenceSorterInput;
import com.zalvevio.api.genomics.base.sequencesort.SequenceSorterInput.PreservePairednessMode;
import com.zalvevio.api.genomics.base.sequencesort.SortableSequenceListsBuilder;
import com.zalvevio.api.genomics.base.sequencesort.SortedSequences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * The top-level progress splits 0.2 to copying, 0.7 to sorting and the remaining 0.1 to merging,
 * so the three fractions always sum to 1.0.
 */
public class SequenceSorterImpl implements SequenceSorter {

    /** How much of the progress bar is assigned to the copy step */
    private static final double COPY_PROGRESS_FRACTION = 0.2;
    /** How much of the progress bar is assigned to the sort step */
    private static final double SORT_PROGRESS_FRACTION = 0.7;
    /** How much of the progress bar is assigned to the merge step */
    private static final double MERGE_PROGRESS_FRACTION = 1.0 - COPY_PROGRESS_FRACTION - SORT_PROGRESS_FRACTION;
    /**
     * The value is Integer.MAX_VALUE minus one. It is package-visible, so it can be read from
     * other classes in this package.
     */
    static final int DEFAULT_MAX_SIZE_PER_SEQUENCE_LIST = 2147483646;

    /**
     * The method runs validation, then the empty and singleton shortcuts, then either the
     * pre-sorted path or the copy-and-sort path. Each path ends in a result that owns any
     * temporaries it created.
     */
    public <S extends SequenceSource> SortedSequences<S> getSortedSequences(
            SequenceSorterInput<S> input) throws InterruptedException, SequenceSorterException {
        // The class check runs first, so a disallowed restriction to SequenceList or Sequence
        // fails before any input is read into the list.
        validateSequenceSourceClass(input);
        final Iterable<? extends S> inputSequenceSources = input.getInputSequenceSources();
        // The input iterable is gathered into a list, so its size and indexed access are
        // available. The class check above may already have walked the iterable once.
        List<S> inputList = getAsList(inputSequenceSources);
        validatePreservePairednessSetting(input, inputList);
        // No inputs produce an empty result without touching the activity.
        if ( inputList.isEmpty() ) {
            return EmptySortedSequences.empty();
        }
        // A single input skips the builder and merge machinery entirely.
        if ( inputList.size() == 1 ) {
            S first = inputList.get(0);
            return getSortedSequencesForSingleton(first, input);
        }

        final Class<S> sequenceSourceClass = input.getSequenceSourceClass();
        final Activity activity = input.getActivity();
        Comparator<? super BasicSequence> comparator = input.getComparator();
        // Inputs marked as sorted are never copied. They are only wrapped in a merge view, which
        // is materialized into new lists only if merging is requested.
        if ( input.isSequenceSourcesSorted() ) {
            final MergeGivenSortedSequences<S> mergeSortedSequences = new MergeGivenSortedSequences<S>(inputList, sequenceSourceClass, comparator);
            if ( input.isMergeSortedSequenceSources() ) {
                final PreservePairednessMode preservePairednessMode = input.getPreservePairednessMode();
                return produceMergedLists(input, mergeSortedSequences, sequenceSourceClass, preservePairednessMode, activity);
            } else {
                return mergeSortedSequences;
            }
        }
        // This manager collects the sorting builder and its output lists. It is disposed here on
        // failure; otherwise it passes to the returned result.
        TemporaryObjectManager tom = new TemporaryObjectManager();
        final List<SequenceList> outputLists;
        try {
            Activity copyActivity = activity.getChildActivity(COPY_PROGRESS_FRACTION);
            final PreservePairednessMode preservePairednessMode = input.getPreservePairednessMode();
            outputLists = copyIntoMaxSizeSequenceListsForSorting(input, inputList, preservePairednessMode, tom, copyActivity);
            final Activity sortActivity = activity.getChildActivity(SORT_PROGRESS_FRACTION);
            sortMaxSizeSequenceLists(outputLists, comparator, sortActivity);
        } catch(InterruptedException | RuntimeException e ) {
            tom.disposeAll();
            throw e;
        }
        // When the builder produced a single list, that list is already fully sorted, so no merge
        // is needed and progress jumps straight to 1.0.
        if ( outputLists.size() == 1 ) {
            activity.setProgress(1.0);
            return new TemporaryListsSortedSequences<S>(outputLists, sequenceSourceClass, tom);
        }
        // The builder lists are cast to the requested source class so the merge view can expose
        // them as S. A list that is not an S fails here with ClassCastException.
        final List<S> castOutputLists = new ArrayList<S>(outputLists.size());
        for (SequenceList outputList : outputLists) {
            castOutputLists.add(sequenceSourceClass.cast(outputList));
        }
        final MergeTemporarySortedSequences<S> mergeSortedSequences =
                new MergeTemporarySortedSequences<S>(castOutputLists, sequenceSourceClass, comparator, tom);
        // With merging, the merge step gets the last 0.1 of the progress. Without it, the lazy
        // merge view over the temporary lists is returned, and it owns the manager.
        if ( input.isMergeSortedSequenceSources() ) {
            final PreservePairednessMode preservePairednessMode = input.getPreservePairednessMode();
            Activity mergeActivity = activity.getChildActivity(MERGE_PROGRESS_FRACTION);
            return produceMergedLists(input, mergeSortedSequences, sequenceSourceClass, preservePairednessMode, mergeActivity);
        } else {
            activity.setProgress(1.0);
            return mergeSortedSequences;
        }
    }

    /**
     * Copies the input to max size sequence list builders
     * @param input The input (only {@link SequenceSorterInput#getSortableSequenceListsBuilderFactory()} is used. And it must be non null.
     * @param preservePairednessMode The pairedness mode to use
     * @param tom A cleanup registry
     * @param activity The activity for feedback and control
     * @return The lists holding the copied sequences
     * @throws InterruptedException as per spec
     * @throws SequenceSorterException as per spec
     */
    private List<SequenceList> copyIntoMaxSizeSequenceListsForSorting(final SequenceSorterInput<?> input,
            List<? extends SequenceSource> inputList, final PreservePairednessMode preservePairednessMode,
            final TemporaryObjectManager tom, final Activity activity) throws InterruptedException,
            SequenceSorterException {
        // The builder is registered at once, so a failure during the copy loop cleans it up
        // through the caller's manager.
        final SortableSequenceListsBuilder builder = input.getSortableSequenceListsBuilderFactory()
                .createBuilderForSorting();
        tom.registerCleanupable(builder);

        // The paired-end setting is derived from all inputs and the requested mode. It is set on
        // the builder before any sequence is added.
        final PairedSequenceListTools.PairedEndSetting pairedEndSetting =
                SequenceSorterCommons.getPairedEndSetting(inputList, preservePairednessMode);
        builder.setPairedEndSetting(pairedEndSetting);

        for( int i = 0; i < inputList.size(); i++ ) {
            // Each input gets an equal share of the copy progress regardless of its size. For
            // example, with 4 inputs each gets 0.25.
            Activity curActivity = activity.getChildActivity(1.0/inputList.size());
            final SequenceSource curSequenceSource = inputList.get(i);
            curActivity.setCurrentActivity("Copying from " + curSequenceSource.getName());
            // The count is only used to scale progress inside addSequences.
            final long sequenceCount = SequenceSorterCommons.getSequenceCount(curSequenceSource);

            final BasicSequenceAccessor basicSequenceAccessor = curSequenceSource.getBasicSequenceAccessor();
            addSequences(basicSequenceAccessor, sequenceCount, builder, curActivity);
        }
        activity.setCurrentActivity("Finishing copy");
        // The builder decides how many lists to produce; the caller handles both one list and
        // several.
        final List<SequenceList> outputLists = builder.finish();
        // The output lists are registered before the builder is deregistered, so at no point is
        // either left untracked.
        tom.registerClcObjects(outputLists);
        tom.deregisterCleanupable(builder);
        activity.setProgress(1.0);
        return outputLists;
    }

    /**
     * The method drains the accessor's iterator and adds each sequence to the builder. The total
     * count only drives progress reporting.
     */
    private void addSequences(BasicSequenceAccessor accessor, long sequenceCount,
            SortableSequenceListsBuilder builder, Activity activity) throws InterruptedException {
        final SequenceFactory sequenceFactory = FactoryManager.getInstance().getSequenceFactory();
        final Iterator<BasicSequence> iterator = accessor.getBasicSequenceIterator(SequenceType.ALL);
        long sequenceIndex = 0L;
        while(iterator.hasNext()) {
            final BasicSequence bs = iterator.next();
            // Each sequence is passed through the factory before being added, so the builder
            // receives the factory's object rather than the one the iterator handed out.
            BasicSequence copy = sequenceFactory.createBasicSequence(bs);
            builder.addSequence(copy);
            sequenceIndex++;
            // The mask value is (1<<16)-1 = 65535. Progress updates and stop checks therefore
            // happen after 65535, 131070, … sequences, not after every one.
            if( (sequenceIndex%((1<<16)-1)) == 0 ) {
                activity.setProgress(sequenceIndex, sequenceCount);
                activity.checkStop();
            }
        }
        // The last batch rarely ends on a 65535 boundary, so completion is set explicitly after
        // the loop.
        activity.setProgress(1.0);
    }

    /**
     * Each list gets an equal share of the sort progress. The label names the list's position only
     * when there is more than one list.
     */
    private void sortMaxSizeSequenceLists(List<SequenceList> outputLists, Comparator<? super BasicSequence> comparator,
            Activity activity) throws InterruptedException {
        final int outputListCount = outputLists.size();
        for( int i = 0; i < outputListCount; i++ ) {
            Activity curActivity = activity.getChildActivity(1.0/outputListCount);
            if( outputListCount == 1 ) {
                curActivity.setCurrentActivity("Sorting copy");
            } else {
                curActivity.setCurrentActivity("Sorting copy " + (i+1) + " of " + outputListCount);
            }
            SequenceList outputList = outputLists.get(i);
            // The list is sorted in place through its IoList view; the caller keeps using the same
            // list objects afterwards.
            sort(outputList, comparator, curActivity);
            curActivity.setProgress(1.0);
        }
    }

    /**
     * A lone Sequence, or a lone list marked as sorted, is returned as given without temporaries.
     * Any other single input is treated as a SequenceList and sorted through a new list.
     */
    private <S extends SequenceSource> SortedSequences<S> getSortedSequencesForSingleton(final S singleton,
                                                                                         SequenceSorterInput<S> input) throws InterruptedException {
        if ( singleton instanceof Sequence ) {
            return new GivenSingletonSortedSequences<S>(singleton);
        }
        // Every input that is not a Sequence is cast to SequenceList here. Any other
        // SequenceSource type would throw ClassCastException.
        final SequenceList singletonList = (SequenceList) singleton;
        if ( input.isSequenceSourcesSorted() ) {
            return new GivenSingletonSortedSequences<S>(singleton);
        }
        Activity activity = input.getActivity();
        activity.setCurrentActivity("Copying sequence list");
        final TemporaryObjectManager tom = new TemporaryObjectManager();
        // The object from createObject, not the input list, is sorted and returned. It is
        // registered immediately, so it is disposed if the sort is interrupted or fails.
        SequenceList copyOfList = (SequenceList)singletonList.createObject();
        tom.registerClcObject(copyOfList);
        try {
            activity.checkStop();
            // No separate copy progress is reported: the bar jumps to 0.2 and the sort gets the
            // remaining 0.8.
            activity.setProgress(COPY_PROGRESS_FRACTION);
            Activity sortActivity = activity.getChildActivity(1.0-COPY_PROGRESS_FRACTION);
            sortActivity.setCurrentActivity("Sorting sequence list");
            Comparator<? super BasicSequence> comparator = input.getComparator();
            sort(copyOfList, comparator, sortActivity);
            // The paired-end status is copied from the input to the sorted list only after a
            // successful sort.
            PairedSequenceListTools.copyPairedEndStatus(singletonList, copyOfList);
        } catch(InterruptedException | RuntimeException e) {
            tom.disposeClcObject(copyOfList);
            throw e;
        }
        // On success the manager holding the sorted list moves into the result, which disposes it
        // on cleanup.
        return new TemporaryListsSortedSequences<S>(Collections.singleton(copyOfList), input.getSequenceSourceClass(),
                tom);
    }

    /**
     * The method reads the merged stream from the view through its accessor and copies it into a
     * merging builder, which writes it out as new lists. The view itself is registered, so it is
     * cleaned up if anything fails midway.
     */
    private <S extends SequenceSource> SortedSequences<S> produceMergedLists(
            final SequenceSorterInput<?> input,
            MergeSortedSequences<S> mergeSortedSequences,
            final Class<S> sequenceSourceClass,
            final PreservePairednessMode preservePairednessMode, final Activity activity)
            throws InterruptedException {
        TemporaryObjectManager tom = new TemporaryObjectManager();
        tom.registerCleanupable(mergeSortedSequences);
        final List<SequenceList> outputLists;
        try {
            final SortableSequenceListsBuilder builder = input.getSortableSequenceListsBuilderFactory().createBuilderForMerging();
            tom.registerCleanupable(builder);
            // The merge view derives the paired-end setting from its own inputs under the given
            // mode.
            final PairedSequenceListTools.PairedEndSetting pairedEndSetting = mergeSortedSequences.getPairedEndSetting(preservePairednessMode);
            builder.setPairedEndSetting(pairedEndSetting);
            activity.setCurrentActivity("Merging into sequence lists");
            long sequenceCount = mergeSortedSequences.getSequenceCount();
            final BasicSequenceAccessor basicSequenceAccessor = mergeSortedSequences.getBasicSequenceAccessor();
            addSequences(basicSequenceAccessor, sequenceCount, builder, activity);
            // Once all sequences are copied, the merge view is released and deregistered before
            // the builder finishes. Afterwards the manager tracks only the builder and then the
            // output lists.
            mergeSortedSequences.cleanup();
            tom.deregisterCleanupable(mergeSortedSequences);
            activity.setCurrentActivity("Finishing merged sequence list");
            outputLists = builder.finish();
            // As in the copy step, the outputs are registered before the builder is deregistered.
            tom.registerClcObjects(outputLists);
            tom.deregisterCleanupable(builder);
        } catch(InterruptedException | RuntimeException e ) {
            tom.disposeAll();
            throw e;
        }
        // The returned result owns the manager, which by now holds only the merged output lists.
        return new TemporaryListsSortedSequences<S>(outputLists, sequenceSourceClass, tom);
    }

    /**
     * A requested class that is neither SequenceList nor Sequence (nor a subtype of either)
     * passes. SequenceList or Sequence is allowed only when merging is requested with zero inputs,
     * or with a single input that is a SequenceList. For example, merging two inputs restricted to
     * SequenceList throws.
     */
    private static void validateSequenceSourceClass(SequenceSorterInput<? extends SequenceSource> input) {
        Class<? extends SequenceSource> sequenceSourceClass = input.getSequenceSourceClass();
        // Only do comprehensive check when lists or sequence type is requested
        if ( !SequenceList.class.isAssignableFrom(sequenceSourceClass) && !Sequence.class.isAssignableFrom(sequenceSourceClass) ) {
            return;
        }
        // Maybe it works anyway in some cases, to avoid artificial breakages allow it here if no merging has to be done
        // Don't allow general exceptions. Getting non-direct sub-interfaces can lead to
        // unwanted behaviour from the implementation classes
        if ( input.isMergeSortedSequenceSources() ) {
            // The input iterable is iterated here independently of getAsList, so it must support
            // being iterated more than once.
            Iterable<? extends SequenceSource> inputSequenceSources = input.getInputSequenceSources();
            Iterator<? extends SequenceSource> iterator = inputSequenceSources.iterator();
            if ( !iterator.hasNext() ) {
                return; // No inputs are always allowed
            }
            SequenceSource first = iterator.next();
            if ( iterator.hasNext() ) {
                return; // Only a single input
            }
            if ( first instanceof SequenceList ) {
                return; // Hopefully compatible with anything and the requested class can even not be Sequence in this case
            }
        }
        throw new IllegalArgumentException("Restriction to " + sequenceSourceClass
                + " is not allowed. It is generally not allow to restrict to lists or single sequence, only to some direct sub-interface of "
                + SequenceSource.class.getName());
    }

    /**
     * With DONT_PRESERVE, or with one input or none, there is nothing to check. Several inputs
     * require merging, and each input's paired-end setting must be compatible with the first
     * input's under the mode.
     */
    private static void validatePreservePairednessSetting(SequenceSorterInput<? extends SequenceSource> input, List<? extends SequenceSource> inputList) {
        SequenceSorterInput.PreservePairednessMode preservePairednessMode = input.getPreservePairednessMode();
        if (PreservePairednessMode.DONT_PRESERVE == preservePairednessMode) {
            return; // Nothing to check
        }
        if ( inputList.size() <= 1 ) {
            return; // No problems there
        }
        if ( !input.isMergeSortedSequenceSources() ) {
            // Not clear how to concatenate/merge/retain pairedness and keep sorting
            throw new IllegalArgumentException("When there are multiple inputs preserving pairedness requires merging output sequences");
        }
        // This assertion runs only when there are several inputs, merging is on, and pairedness is
        // preserved.
        SequenceSorterAsserts.assertPreservePairnednessRequiresUniquePairedness();
        SequenceSource first = inputList.get(0);
        PairedSequenceListTools.PairedEndSetting forFirst = PairedSequenceListTools.getPairedEndSetting(first);
        // Each input is compared against the first only, not pairwise. Compatibility is decided by
        // arePairedEndSettingsCompatible for the given mode.
        for ( int i = 1; i < inputList.size(); i++ ) {
            final SequenceSource subsequent = inputList.get(i);
            final PairedSequenceListTools.PairedEndSetting forOther = PairedSequenceListTools.getPairedEndSetting(subsequent);
            if ( !SequenceSorterCommons.arePairedEndSettingsCompatible(forFirst, forOther, preservePairednessMode)) {
                throw new IllegalArgumentException("When preserving pairedness all inputs must have the same setting, got "
                        + forFirst.getDescription() + " for " + first.getName() + " and then " + forOther.getDescription()
                        + " for " + subsequent.getName());
            }
        }
    }

    /**
     * The sources are collected in iteration order into a new ArrayList. An empty iterable gives
     * an empty list.
     */
    private static <S extends SequenceSource> List<S> getAsList(Iterable<? extends S> inputSequenceSources) {
        List<S> result = new ArrayList<S>();
        final Iterator<? extends S> iterator = inputSequenceSources.iterator();
        while( iterator.hasNext() ) {
            result.add(iterator.next());
        }
        return result;
    }

    /**
     * The list is sorted in place through its IoList view. The activity is passed on so the sort
     * can report progress.
     */
    private static void sort( SequenceList list, Comparator<? super BasicSequence> comparator, Activity activity) throws InterruptedException {
        final IoList<BasicSequence> ioList = list.asIoListofBasicSequences();
        ioList.sort(comparator, activity);
    }
}
