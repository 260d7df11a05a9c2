/*
 * Extracts part of an assembly into a new assembly. The selection region comes from a transient
 * annotation on the input cluster, or is the whole reference when that annotation is absent. The
 * region is mapped to alignment columns, and each match in that range goes through
 * getScatteredLocalAlignmentToAdd, which applies position rules and read-type, strand, uniqueness,
 * perfection and splicing filters. Matches that pass are cloned into a builder, shifted so the
 * selection start becomes position 0. The new cluster then gets a global alignment (or is
 * reversed), an optional consensus and a history entry before it is posted. The class also acts as
 * a permission controller that denies all permissions while it runs.
 */
package com.zalvevio.dna.base.algo.sequencecluster.extract;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.CompoundLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConflictResolutionMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndAnnotation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterConsensusTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SplicedLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.SequenceClusterIndexer;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.gene.base.algo.extract.ExtractSequencesParameterHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Contig Extraction Algorithm. It takes an assembly contig and a region
 * annotation as input. It makes a subcontig according to the passed in region.
 * It copies all the reads that are inside the border of the subcontig and
 * creates a new contig.
 * <p>
 * 
 * 
 */

public class CreateContigFromSelectionAlgo extends Algo implements PermissionController {

    /**
     * Display name returned by getName.
     */
    public static final String NAME = "Extract from Selection";
    /**
     * Class key returned by getClassKey.
     */
    private static final String ID = "create_contig_from_selection";
    /**
     * Version returned by getVersion.
     */
    private static final double VERSION = 1.3;
    public static long algoVersionUID = -2956041926092966596L;
    /**
     * Key under which calculate looks up the selection Region among the cluster's transient
     * annotations; when nothing is stored there, the whole main sequence is used.
     */
    public static final String CONTIG_SELECTION_TRANSIENT_ANNOTATION = "Selection on reference";
	/**
	 * Result of calculate; it stays null when no match passed the filters, and that null decides
	 * between posting an output object and posting a message.
	 */
	private AssemblySequenceCluster clustercopy = null;
    /**
     * Input cluster; set by inputObjectsSet only when the first input object is an
     * AssemblySequenceCluster.
     */
    private AssemblySequenceCluster cluster = null;

    public CreateContigFromSelectionAlgo(ApplicationContext context) {
        super(context);
    }

    @Override
    protected void inputObjectsSet() {
        // Only the first input object is inspected; if it is not a cluster, the field is left
        // unchanged and calculate's null check decides.
        super.inputObjectsSet();
        KnownEndIterator<? extends ClcObject> inputIterator = getInputObjectsIterator();
        if (inputIterator.hasNext()) {
            ClcObject obj = inputIterator.next();
            if (obj instanceof AssemblySequenceCluster) {
                cluster = (AssemblySequenceCluster) obj;
                return;
            }
        }
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException,
            InterruptedException {
        // Re-reads the inputs so that cluster reflects the current input objects before the null
        // check.
        inputObjectsSet();
        if (cluster == null) {
            throw new AlgoException("No valid cluster was selected");
        }
        // The stored value is cast to Region, so anything kept under this key must be a Region or
        // the cast throws.
        Region selection = (Region) cluster.getTransientAnnotation(CONTIG_SELECTION_TRANSIENT_ANNOTATION);
        if (selection == null) {
            BasicSequence seq = cluster.getMainSequence();
            // Fallback selection spans the full reference, from 0 to its length.
            selection = new Region(0, seq.getLength());
        }

        GlobalAlignment ga = cluster.getGlobalAlignment();
        SequenceClusterIndexer positionCalculator = new SequenceClusterIndexer(cluster, ga, false);
        BasicIndexer indexProviderMain = positionCalculator.getMainIndexer();
        // Reference coordinates are converted to alignment columns, which include gap columns, so
        // that matches can be looked up through the global alignment; the smallest and largest
        // column of the converted region bound the search.
        Region alignRegion = RegionTools.convertToAlignmentCoordinates(selection, indexProviderMain);
        int alignStart = alignRegion.getFirstPos().getMin();
        int alignEnd = alignRegion.getLastPos().getMax();
        int mainStartSelection = selection.getFirstPos().getMin();
        int mainEndSelection = selection.getLastPos().getMax();
        // Passed with each clone to addCloneOf so positions become relative to the selection
        // start; for example, a selection starting at 100 gives -100.
        int mainOffset = -1 * mainStartSelection;
        // Residue iterator of the original reference; the filter uses it to count mismatches for
        // the perfect and nonperfect tests.
        BulkByteIterator mainResidueIterator = cluster.getMainSequence().getResidueIterator();
        // The reference-coordinate bounds were captured above, before a minus-strand selection is
        // complemented here; the flag later makes the new cluster reversed instead of aligned
        // directly.
        boolean reversed = (selection.getStrand() == Region.STRAND_MINUS);
        if (reversed) {
            selection = selection.getComplement();
        }
        // The selected stretch of the reference becomes the main sequence of the new cluster.
        Sequence mainSequence = cluster.getMainSequence().getSubsequence(selection);
        List<ReadGroup> readGroups = cluster.getReadGroups();
        SequenceClusterBuilder builder = FactoryManager.getInstance().getSequenceClusterFactory()
                .createBuilder(mainSequence);
        // n1..n2 is the candidate range of match indices for the alignment interval; its size is
        // used only for progress.
        DoubleInt bounds = ga.getIntersectingMatches(false, alignStart, alignEnd);
        Activity copyMatch = startActivity(handler, "Copying matches", 0.4);
        int count = bounds.n2 - bounds.n1 + 1;
        int done = 0;
        ScatteredLocalAlignment match;
        CreateContigsFromSelectionParametersInterpreter parms = new CreateContigsFromSelectionParametersInterpreter(
                getParameters());

        for (int i = bounds.n1; i <= bounds.n2; i++) {
            // Progress and cancellation are checked once every 256 matches, when the low eight
            // bits of done are zero, to keep the loop cheap; checkStop can end the run here.
            if ((done & 0xff) == 0) {
                copyMatch.checkStop();
                copyMatch.setProgress((double) done / (double) count);
            }
            done++;
            // Each candidate index is tested again, and only matches that really intersect the
            // alignment interval reach the filter.
            if (ga.isIntersecting(false, i, alignStart, alignEnd)) {
                match = cluster.getMatch(i);
                // Only the in-interval flag is set, so a match is kept only if it lies inside the
                // selection, counting insertion extras, and passes the option filters.
                ScatteredLocalAlignment toAdd = getScatteredLocalAlignmentToAdd(match,
                        mainResidueIterator, cluster.getMainSequenceLength(), mainStartSelection, mainEndSelection,
                        true, false, false, parms.getHelper());
                if (toAdd != null) {
                    int readGroupIndex = match.getReadGroupIndex();
                    // Read group index 0 means no group; other values are 1-based into the
                    // cluster's read group list.
                    ReadGroup readGroup = (readGroupIndex == 0) ? null : readGroups.get(readGroupIndex - 1);
                    builder.addCloneOf(toAdd, mainOffset, readGroup);
                }
            }
        }
        copyMatch.setProgress(1.0);
        // With no accepted matches, the builder is released and no cluster is made, which leads to
        // the message below.
        if (builder.getMatchCount() == 0) {
            builder.cleanup();
            clustercopy = null;
        } else {
            // A consensus is recomputed only if the input had one; progress shares are 0.4 copy +
            // 0.3 alignment + 0.3 consensus, or 0.4 + 0.6 without consensus.
            boolean createConsensus = cluster.getConsensus() != null;
            clustercopy = builder.createUnsortedCluster(cluster.getName() + " selection");
            // The annotation, alignment, consensus and history edits up to endNoUndoBlock are
            // grouped in one no-undo block.
            clustercopy.startNoUndoBlock();

            // The de novo marker is carried over from the input cluster.
            if (cluster.hasAnnotation("assembly_de_novo")) {
                clustercopy.addAnnotation("assembly_de_novo", null);
            }
            Activity instalGA = startActivity(handler, "Calculating global alignment", createConsensus ? 0.3 : 0.6);
            // A minus-strand selection reverses the new cluster, and that call takes the place of
            // installGlobalAlignment.
            if (reversed) {
                clustercopy.reverse(instalGA);
            } else {
                clustercopy.installGlobalAlignment(instalGA);
            }
            instalGA.setProgress(1.0);
            if (createConsensus) {
                Activity installConsensus = startActivity(handler, "Calculating consensus sequence", 0.3);
                // Conflict handling and conflict annotation settings are read from the input
                // cluster so the new consensus is built with the same options.
                ConflictResolutionMode crm = SequenceClusterConsensusTools.getConflictResolutionMode(cluster);
                boolean annotateConflicts = SequenceClusterConsensusTools.shouldAnnotateConflicts(cluster);
                SequenceClusterConsensusTools.installConsensus(clustercopy,
                        crm, annotateConflicts, installConsensus);
            }
            HistoryEntry he = AlgoHistoryTools.createEnrichedEntry(clustercopy, this);
            // History records the selection after any complementing above.
            he.addParameterEntry("Selection = " + selection.toUserString());
            clustercopy.addHistory(he);
            clustercopy.endNoUndoBlock();
        }

        if (clustercopy != null) {
            handler.postOutputObjects(CreateList.of(clustercopy), this);
        } else {
            setProgress(1.0);
            handler.postMessage("Selection did not contain valid matches", this);
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Reserves the given share of overall progress as a child activity, checks for cancellation
     * before starting, and reports the activity name both to the measurer and as a handler status.
     */
    private Activity startActivity(OutputHandler handler, String activity, double fraction) throws InterruptedException {
        Activity pm = getChildMeasurer(fraction);
        pm.checkStop();
        pm.setCurrentActivity(activity);
        handler.postStatus(activity, this);
        return pm;
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters pp) {
        // Parameters are read through the same interpreter type that calculate builds to get the
        // extraction filter helper.
        return new CreateContigsFromSelectionParametersInterpreter(pp);
    }

    public Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker) {
        // Denies every permission for any object and seeker; the notify, reserved and warn methods
        // below return none.
        return Permissions.ALL_PERMISSIONS;
    }

    @Override
    public Permissions getNotifyPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    /**
     * Text given as the reason for the denied permissions.
     */
    public String getReason() {
        return "Extracting from selection";
    }

    @Override
    public Permissions getReservedPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getWarnPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    /**
     * Determines if two intervals overlap
     * 
     * @param aStart
     *            Start index of first interval (inclusive)
     * @param aEnd
     *            End index of first interval (exclusive)
     * @param bStart
     *            Start index of second interval (inclusive)
     * @param bEnd
     *            End index of second interval (exclusive)
     */
    static boolean intervalsOverlap(int aStart, int aEnd, int bStart, int bEnd) {
        // Intervals are half-open, so touching ones do not overlap: [0,5) and [5,8) give 5 > 5,
        // which is false.
        return aEnd > bStart && aStart < bEnd;
    }

    /**
     * Determines if an interval is totally contained inside another interval
     * (contigent intervals are considered contained)
     * 
     * @param start
     *            Start index of inner interval (inclusive)
     * @param end
     *            End index of inner interval (exclusive)
     * @param otherStart
     *            Start index of outer interval (inclusive)
     * @param otherEnd
     *            End index of outer interval (exclusive)
     */
    static boolean intervalInsideOtherInterval(int start, int end, int otherStart, int otherEnd) {
        // Both bounds are inclusive of equality, so [2,5) is inside [2,5), and a zero-length [4,4)
        // is inside [4,4).
        return (start >= otherStart && otherEnd >= end);
    }

    /**
     * Determines if one interval spans another one
     * 
     * @param start
     *            Start index of outer interval (inclusive)
     * @param end
     *            End index of outer interval (exclusive)
     * @param otherStart
     *            Start index of inner interval (inclusive)
     * @param otherEnd
     *            End index of inner interval (exclusive)
     */
    static boolean intervalSpansOtherInterval(int start, int end, int otherStart, int otherEnd) {
        // Both sides are strict: [0,10) spans [3,7), but [3,10) does not span [3,7) because the
        // starts are equal.
        return (start < otherStart && otherEnd < end);
    }

    /**
     * Determines whether the ScatteredLocalAlignment should be included in
     * selection extraction criterias
     * 
     * @param match
     *            the ScatteredLocalAlignment
     * @param residueIterator
     *            used to count mismatches
     * @param referenceLength
     *            length of reference in which to perform extractions. Used to
     *            determine if an interval wraps around the origin of the
     *            reference
     * @param start
     *            start of extraction interval
     * @param end
     *            end of extraction interval
     * @param inIntervalMatches
     *            extract matches located entirely within extraction interval
     * @param spanIntervalMatches
     *            extract matches located across extraction interval
     * @param noOverlapMatches
     *            extract matches located outside extraction interval
     * @param options
     *            pre-filter
     * @return the alignment to add to the selection cloned cluster. If filters
     *         determine the match should not be added NULL is returned. For
     *         paired reads a single read of the pair that passes the filters
     *         may be returned
     */
    public static ScatteredLocalAlignment getScatteredLocalAlignmentToAdd(ScatteredLocalAlignment match,
            BulkByteIterator residueIterator, int referenceLength, int start, int end, boolean inIntervalMatches,
            boolean spanIntervalMatches, boolean noOverlapMatches, ExtractSequencesParameterHelper options) {

        // With the only-matching-pairs option, each mate is split off and filtered on its own
        // through this same method. Both passing keeps the pair, one passing keeps that mate
        // alone, and none passing drops the match.
        if (options.isOnlyMatchingReadPairs() && match instanceof PairedEndLocalAlignment) {
            PairedEndLocalAlignment pair = (PairedEndLocalAlignment) match;
            Pair<ScatteredLocalAlignment, ScatteredLocalAlignment> pairAlignments = disconnectPairedRead(pair);
            ScatteredLocalAlignment left = (ScatteredLocalAlignment) pairAlignments.left();
            ScatteredLocalAlignment right = (ScatteredLocalAlignment) pairAlignments.right();

            ScatteredLocalAlignment addLeft = getScatteredLocalAlignmentToAdd(
                    left, residueIterator, referenceLength,
                    start, end, inIntervalMatches, spanIntervalMatches,
                    noOverlapMatches, options);
            ScatteredLocalAlignment addRight = getScatteredLocalAlignmentToAdd(
                    right, residueIterator, referenceLength,
                    start, end, inIntervalMatches, spanIntervalMatches,
                    noOverlapMatches, options);
            boolean includeLeft = (addLeft != null);
            boolean includeRight = (addRight != null);

            if (includeLeft && includeRight) {
                return match;
            } else if (includeLeft && !includeRight) {
                boolean reversedRight = ReverseTools.isRightReversed(pair);
                addPairedEndAnnotation(match, right, false, reversedRight);
                return left;
            } else if (!includeLeft && includeRight) {
                boolean reversedLeft = ReverseTools.isLeftReversed(pair);
                addPairedEndAnnotation(match, left, true, reversedLeft);
                return right;
            } else {
                return null;
            }
        }

        // Make Selection length end math easier
        if (end < start) {
            // A selection whose end lies before its start crosses the origin; it is unrolled past
            // the reference length, so with length 1000, start 900 and end 100, end becomes 1100.
            end += referenceLength;
        }

        int mainStart = match.getMainStartPosition();
        int mainEnd = match.getMainEndPosition();
        int mainLen = mainEnd - mainStart;
        // A match or selection that extends beyond the reference length crosses the origin and
        // needs the wrapped tests below.
        boolean wraps = mainEnd > referenceLength || end > referenceLength;

        // A selection as long as the reference covers everything: the no-overlap and span modes
        // reject every match, while in-interval mode skips the position tests and goes straight to
        // the option filters.
        if (end - start >= referenceLength) {
            if (noOverlapMatches) {
                return null;
            } else if (spanIntervalMatches) {
                return null;
            }
        } else {
            // The match interval is widened by one on a side whose first or last block has a
            // positive start or end offset, so a match beginning or ending in inserted bases at a
            // selection border still counts.
            int mainStartExtra = doesStartInsideInsertion(match) ? 1 : 0;
            int mainEndExtra = doesEndInsideInsertion(match) ? 1 : 0;
            // The match is rejected when its overlap result equals noOverlapMatches: overlap modes
            // drop matches that do not overlap, and no-overlap mode drops those that do.
            if (!wraps && intervalsOverlap(mainStart - mainStartExtra, mainEnd + mainEndExtra, start, end) == noOverlapMatches) {
                return null;
            }

            // Wrapped coordinates map the end modulo the reference length and keep the length:
            // with length 1000, a match at 950..1050 becomes -50..50, and a selection at 900..1100
            // becomes -100..100.
            int wrappedMainEnd = mainEnd % referenceLength;
            int wrappedMainStart = wrappedMainEnd - mainLen;
            int wrappedEnd = end % referenceLength;
            int wrappedStart = wrappedEnd - (end - start);
            if (end < start) {
                int len = end + referenceLength - start;
                wrappedEnd = end;
                wrappedStart = end - len;
                end += referenceLength;
            }

            if (wraps) {
                // For origin-crossing cases, the plain and wrapped forms of the match and
                // selection are compared in three combinations. No-overlap mode rejects if any
                // combination overlaps, and the other modes reject only if none does.
                boolean wrappedMatchOverlapsInterval = intervalsOverlap(wrappedMainStart - mainStartExtra, wrappedMainEnd + mainEndExtra, start, end);
                boolean wrappedMatchOverlapsWrappedInterval = intervalsOverlap(wrappedMainStart - mainStartExtra, wrappedMainEnd + mainEndExtra, wrappedStart, wrappedEnd);
                boolean matchOverlapsWrappedInterval = intervalsOverlap(mainStart - mainStartExtra, mainEnd, wrappedStart + mainEndExtra, wrappedEnd);
                if (noOverlapMatches && (wrappedMatchOverlapsInterval || wrappedMatchOverlapsWrappedInterval || matchOverlapsWrappedInterval)) {
                    return null;
                } else if (!noOverlapMatches && !wrappedMatchOverlapsInterval && !wrappedMatchOverlapsWrappedInterval && !matchOverlapsWrappedInterval) {
                    return null;
                }
            }

            if (inIntervalMatches) {
                // A zero-length match in a zero-length selection drops the insertion extras so
                // that [p,p) is inside [p,p) and is kept.
                if (mainStart == mainEnd && start == end) {
                    // Zero-length match in a zero-length selection: ignore insertion extras
                    mainStartExtra = 0;
                    mainEndExtra = 0;
                }
                // Containment is tested in plain coordinates, or, for wrapped cases, in either the
                // original or the wrapped selection.
                if (!wraps && !intervalInsideOtherInterval(mainStart - mainStartExtra, mainEnd + mainEndExtra, start, end)) {
                    return null;
                } else if (wraps && !intervalInsideOtherInterval(wrappedMainStart - mainStartExtra, wrappedMainEnd + mainEndExtra, start, end)
                        && !intervalInsideOtherInterval(wrappedMainStart - mainStartExtra, wrappedMainEnd + mainEndExtra, wrappedStart, wrappedEnd)) {
                    return null;
                }
            } else if (spanIntervalMatches) {
                // When the selection is a single insertion point, the extras are ignored; for
                // example, a match [2,8) spans the point selection [5,5) because 2 < 5 and 5 < 8.
                boolean selectionIsOnlyInsertion = start == end;
                int spanMainStartExtra = selectionIsOnlyInsertion ? 0 : mainStartExtra;
                int spanMainEndExtra = selectionIsOnlyInsertion ? 0 : mainEndExtra;
                if (!wraps && !intervalSpansOtherInterval(mainStart - spanMainStartExtra, mainEnd + spanMainEndExtra, start, end)) {
                    return null;
                } else if (wraps && !intervalSpansOtherInterval(wrappedMainStart - spanMainStartExtra, wrappedMainEnd + spanMainEndExtra, start, end)
                        && !intervalSpansOtherInterval(wrappedMainStart - spanMainStartExtra, wrappedMainEnd + spanMainEndExtra, wrappedStart, wrappedEnd)) {
                    return null;
                }
            }
        }

        // Read type comes from the class for proper pairs and from paired-end annotations on the
        // sequence for broken pairs; any read that is neither counts as single. Each type is
        // dropped when its option is off.
        boolean isProperPaired =  match instanceof PairedEndLocalAlignment;
        boolean isBroken =  (match.getBasicSequence().hasAnnotation("assembly_paired_end_info")
                || match.getBasicSequence().hasAnnotation("assembly_paired_end"));
        boolean isSingle = !isProperPaired && !isBroken;

        if (isProperPaired && !options.isPairedMatches()) {
            return null;
        }

        if (isBroken && !options.isBrokenPairMatches()) {
            return null;
        }

        if (isSingle && !options.isSingleMatches()) {
            return null;
        }

        // Both uniqueness options off rejects every match, and both on skips the test; with one
        // on, a multi-match count of at most 1 counts as unique.
        if (!options.isUniqueMatches() && !options.isMultiMatches()) {
            return null;
        }

        if (options.isUniqueMatches() != options.isMultiMatches()) {
            boolean um = (match.getMultiMatchCount() <= 1);
            if (options.isUniqueMatches() && !um) {
                return null;
            }
            if (options.isMultiMatches() && um) {
                return null;
            }
        }

        // Same scheme for perfection: a perfect match has no indels and no mismatches against the
        // reference residues.
        if (!options.isPerfectMatches() && !options.isNonperfectMatches()) {
            return null;
        }

        if (options.isPerfectMatches() != options.isNonperfectMatches()) {
            boolean pm = (match.getIndelCount() == 0 && match.getAlignedMismatchCount(residueIterator) == 0);
            if (options.isPerfectMatches() && !pm) {
                return null;
            }
            if (options.isNonperfectMatches() && pm) {
                return null;
            }
        }

        // Same scheme for splicing, which is decided by whether the match is a
        // SplicedLocalAlignment.
        if (!options.isNonSplicedMatches() && !options.isSplicedMatches()) {
            return null;
        }

        if (options.isSplicedMatches() != options.isNonSplicedMatches()) {
            boolean sp = (match instanceof SplicedLocalAlignment);
            if (options.isSplicedMatches() && !sp) {
                return null;
            }
            if (options.isNonSplicedMatches() && sp) {
                return null;
            }
        }

        boolean forward = options.isForward();
        boolean reverse = options.isReverse();
        // Strand filtering happens only when exactly one direction is chosen; choosing neither
        // rejects the match.
        if (!forward || !reverse) {
            if (!forward && !reverse) {
                return null;
            }
            if (match instanceof PairedEndLocalAlignment) {
                PairedEndLocalAlignment pair = (PairedEndLocalAlignment) match;
                Pair<ScatteredLocalAlignment, ScatteredLocalAlignment> pairAlignments = disconnectPairedRead(pair);
                ScatteredLocalAlignment left = (ScatteredLocalAlignment) pairAlignments.left();
                ScatteredLocalAlignment right = (ScatteredLocalAlignment) pairAlignments.right();
                boolean leftReversed = ReverseTools.isLeftReversed(pair);
                boolean rightReversed = ReverseTools.isRightReversed(pair);
                boolean differentDirections = (leftReversed != rightReversed);

                // For mates that point in opposite directions, the mate whose direction matches is
                // returned: with only reverse chosen and the left mate reversed, the left mate is
                // returned. Same-direction pairs are kept whole if their direction matches.
                if (differentDirections) {
                    if (leftReversed == reverse) {
                        return left;
                    } else {
                        return right;
                    }
                } else if (reverse && leftReversed) {
                    return match;
                } else if (forward && !leftReversed) {
                    return match;
                } else {
                    return null;
                }
            } else {
                // An unpaired read is kept only if its strand equals the chosen direction.
                boolean isReversed = ReverseTools.isReversed(match);
                if (isReversed != reverse) {
                    return null;
                }
            }
        }
        return match;
    }

    /**
     * Splits a pair into two standalone alignments, left then right. Each side's blocks keep their
     * reference start, while their read positions and separators are shifted by that side's
     * offset: 0 for the left, and the separator at the right alignment index for the right. Both
     * sides reuse the pair's multi-match count and keep the spliced type when the pair is spliced.
     * Each side needs at least one block, since the separator array has one slot fewer than the
     * block count.
     */
    private static Pair<ScatteredLocalAlignment, ScatteredLocalAlignment> disconnectPairedRead(PairedEndLocalAlignment pair) {
        List<ScatteredLocalAlignment> output = new ArrayList<ScatteredLocalAlignment>(2);
        for (int i = 0; i < 2; ++i) {
            CompoundLocalAlignment child = (i == 0) ? pair.getLeftLocalAlignment() : pair.getRightLocalAlignment();
            BasicSequence sequence = (i == 0) ? pair.getLeftSequence() : pair.getRightSequence();
            int matchStartOffset = (i == 0) ? 0 : pair.getChildLocalAlignmentSeparator(pair.getRightAlignmentIndex());
            int childrenChildren = child.getChildLocalAlignmentCount();
            BasicLocalAlignment[] children = new BasicLocalAlignment[childrenChildren];
            int[] childSeparators = new int[childrenChildren - 1];
            for (int j = 0; j < childrenChildren; ++j) {
                BasicLocalAlignment childChild = child.getChildLocalAlignment(j);
                children[j] = FactoryManager.getInstance().getSequenceClusterFactory()
                        .createMovedBasicLocalAlignment(childChild, childChild.getMainStartPosition(),
                        childChild.getMatchStartPosition() - matchStartOffset);
                if (j < childrenChildren - 1) {
                    childSeparators[j] = child.getChildLocalAlignmentSeparator(j + 1) - matchStartOffset;
                }
            }
            if (pair instanceof SplicedLocalAlignment) {
                output.add(FactoryManager
                        .getInstance()
                        .getSequenceClusterFactory()
                        .createSpliceLocalAlignment(sequence, pair.getMultiMatchCount(), children,
                        childSeparators));
            } else {
                output.add(FactoryManager
                        .getInstance()
                        .getSequenceClusterFactory()
                        .createScatteredLocalAlignment(sequence, pair.getMultiMatchCount(), children,
                        childSeparators));
            }
        }
        return Pair.of(output.get(0), output.get(1));
    }

    private static void addPairedEndAnnotation(ScatteredLocalAlignment match, ScatteredLocalAlignment sla,
            boolean isLeft, boolean reversed) {
        // Describes the mate given as sla by its reference span, multi-match count, side and
        // strand.
        PairedEndAnnotation pairedEndAnnotation = FactoryManager
                .getInstance()
                .getSequenceClusterFactory()
                .createPairedEndAnnotationBuilder().createPairedEndAnnotation(sla.getMainStartPosition(),
                        sla.getMainEndPosition(), sla.getMultiMatchCount(), isLeft, reversed, -1, null, 0);
        // Stored under the same key that the broken-pair check reads.
        match.getBasicSequence().addAnnotation("assembly_paired_end_info",
                pairedEndAnnotation);
    }

    private static boolean doesStartInsideInsertion(ScatteredLocalAlignment match) {
        // A match with no blocks is treated as not starting inside an insertion; otherwise this is
        // true when the first block's match start offset is positive.
        if (match.getChildLocalAlignmentCount() == 0) {
            return false;
        }
        BasicLocalAlignment firstChild = match.getChildLocalAlignment(0);
        return firstChild.getMatchStartOffset() > 0;
    }

    private static boolean doesEndInsideInsertion(ScatteredLocalAlignment match) {
        // Same test at the end, using the last block's match end offset.
        if (match.getChildLocalAlignmentCount() == 0) {
            return false;
        }
        BasicLocalAlignment lastChild = match.getChildLocalAlignment(match.getChildLocalAlignmentCount() - 1);
        return lastChild.getMatchEndOffset() > 0;
    }

}
