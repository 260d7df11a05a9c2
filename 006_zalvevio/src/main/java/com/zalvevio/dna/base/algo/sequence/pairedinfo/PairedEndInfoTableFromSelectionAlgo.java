/*
 * Scans the reads mapped inside a selected region of a read mapping, counts single reads, intact
 * pairs and broken pairs, and builds a table that links broken reads to their mapped mates.
 * calculate takes the cluster captured by inputObjectsSet, turns the selection (the whole
 * reference if none is set) into main and alignment coordinates, and walks the matches that
 * intersect the alignment range. Broken reads that carry mate information go into a collector,
 * which later searches for their mates and hands the pairs it finds to TableBuilder, whose rows
 * get feature names from getStringOfAnnotation. countBrokenPairs repeats the same scan without
 * building a table, and Interpreter holds the two parameters that choose which feature types label
 * the rows.
 */
package com.zalvevio.dna.base.algo.sequence.pairedinfo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.pairedend.PairedEndInfoTable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairEndBrokenPairCollector;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndAnnotation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.SequenceClusterIndexer;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.datatypes.bioinformatics.sequencecluster.PairedEndBrokenPairCollectorImpl;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class PairedEndInfoTableFromSelectionAlgo extends Algo implements PermissionController
{

	private static final String ID = "paired_end_info_table_from_selection";
	private static final double VERSION = 1.0;
	public static long algoVersionUID = 0L;
	// Input
	public static final String CONTIG_SELECTION_TRANSIENT_ANNOTATION = "Selection on reference";
	/**
	 * Text placed in both annotation columns of a row when no feature types are selected.
	 */
	private static final String NO_ANNOTATIONS = "-";
	// Content
	private AssemblySequenceCluster cluster = null;

	public PairedEndInfoTableFromSelectionAlgo(ApplicationContext context)
	{
		super(context);
	}

	/**
	 * Only the first input object is inspected; any further inputs are ignored.
	 */
	@Override
	protected void inputObjectsSet()
	{
		super.inputObjectsSet();
		KnownEndIterator<? extends ClcObject> inputIterator = getInputObjectsIterator();
		if (inputIterator.hasNext())
		{
			ClcObject obj = inputIterator.next();
			if (obj instanceof AssemblySequenceCluster)
			{
				cluster = (AssemblySequenceCluster) obj;
				return;
			}
		}
	}

	/**
	 * The actual calculate method.
	 *
	 * @throws AlgoException if something goes wrong
	 * @throws InterruptedException if the user aborts the algorithm
	 */
	@Override
	public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException
	{
		// Built from the current parameters; its annotation types are read only once a broken read
		// with mate information is found.
		Interpreter interpreter = new Interpreter(getParameters());
		TemporaryObjectManager tom = new TemporaryObjectManager();
		try
		{
			// Captures the input again so that the null check below sees the current input.
			inputObjectsSet();
			if (cluster == null)
			{
				throw new AlgoException("No valid mapping was selected");
			}
			String name = cluster.getName() + " broken pairs";
			Region selection = (Region) cluster.getTransientAnnotation(CONTIG_SELECTION_TRANSIENT_ANNOTATION);
			// With no selection, the whole main sequence is used, from 0 to its length.
			if (selection == null)
			{
				BasicSequence seq = cluster.getMainSequence();
				selection = new Region(0, seq.getLength());
			}
			// Calculate main and aligment selections
			GlobalAlignment ga = cluster.getGlobalAlignment();
			// Matches are located by alignment columns, so the main-sequence selection is
			// converted through the main indexer. The intersection queries use alignStart and
			// alignEnd, while the containment test below uses the main-sequence bounds.
			SequenceClusterIndexer positionCalculator = new SequenceClusterIndexer(cluster, ga, false);
			BasicIndexer indexProviderMain = positionCalculator.getMainIndexer();
			Region alignRegion = RegionTools.convertToAlignmentCoordinates(selection, indexProviderMain);
			int alignStart = alignRegion.getFirstPos().getMin();
			int alignEnd = alignRegion.getLastPos().getMax();
			int mainStartSelection = selection.getFirstPos().getMin();
			int mainEndSelection = selection.getLastPos().getMax();
			// The bounds above are taken before a minus-strand selection is complemented, so the
			// complement only changes the selection text in the history entry.
			boolean reversed = selection.getStrand() == Region.STRAND_MINUS;
			if (reversed)
			{
				selection = selection.getComplement();
			}
			TableBuilder builder = null;
			PairEndBrokenPairCollector collector = new PairedEndBrokenPairCollectorImpl();
			// n1..n2 is a candidate range of match indices, and each index is checked again with
			// isIntersecting. For example, n1 = 10 and n2 = 19 give count = 10 for the progress
			// fraction.
			DoubleInt bounds = ga.getIntersectingMatches(false, alignStart, alignEnd);
			Activity scanMatch = startActivity(handler, "Reading matches", .2);
			int matches = 0;
			int pairedMatches = 0;
			int brokenMatchesNoMate = 0;
			int brokenMatchesMate = 0;
			int count = bounds.n2 - bounds.n1 + 1;
			int done = 0;
			for (int i = bounds.n1; i <= bounds.n2; i++)
			{
				// Runs whenever done is a multiple of 256, starting at 0. Each time it allows an
				// abort and updates progress; for example, done = 512 of count = 1000 reports
				// 0.512.
				if ((done & 0xff) == 0)
				{
					scanMatch.checkStop();
					scanMatch.setProgress((double) done / (double) count);
				}
				done++;
				if (ga.isIntersecting(false, i, alignStart, alignEnd))
				{
					ScatteredLocalAlignment match = cluster.getMatch(i);
					// Only reads lying wholly inside the selection on the main sequence are
					// counted. Reads that cross either edge are skipped.
					if (match.getMainStartPosition() >= mainStartSelection
							&& match.getMainEndPosition() <= mainEndSelection)
					{
						if (match instanceof PairedEndLocalAlignment)
						{
							pairedMatches++;
						}
						else
						{
							// With no paired-end annotation the read counts as single. An
							// annotation whose value is null counts as broken with no mate, and a
							// non-null value sends the read to the collector.
							if (match.getBasicSequence().hasAnnotation("assembly_paired_end_info"))
							{
								PairedEndAnnotation pea = (PairedEndAnnotation) match.getBasicSequence().getAnnotation("assembly_paired_end_info");
								if (pea == null)
								{
									brokenMatchesNoMate++;
								}
								else
								{
									// The type set is read for every such read, but only the first
									// set is used, because the builder is created once.
									Set<String> types = interpreter.getSelectedAnnotationsSet();
									if (builder == null)
									{
										builder = new TableBuilder(name, types);
									}
									// addMatch returning true is counted as mate mapped; false is
									// counted as mate not mapped.
									boolean consumed = collector.addMatch(match, i);
									if (consumed)
									{
										brokenMatchesMate++;
									}
									else
									{
										brokenMatchesNoMate++;
									}
								}
							}
							else
							{
								matches++;
							}
						}
					}
				}
			}
			scanMatch.setProgress(1.0);
			Activity searchMatches = startActivity(handler, "Searching mates", .8);
			// The collector looks for mates and passes the pairs it finds to builder. The value it
			// returns is the number of broken pairs whose mates could not be found, and it chooses
			// which message or comment line is shown below.
			int error = collector.finish(builder, searchMatches);
			searchMatches.setProgress(1.0);
			// A table is posted only when at least one row was added. Otherwise a message reports
			// whether unfound mates were the reason.
			if (builder != null && builder.getConsumedRows() > 0)
			{
				PairedEndInfoTable table = builder.finish();
				table.startNoUndoBlock();
				HistoryEntry he = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(table, this);
				he.addParameterEntry("Selection = " + selection.toUserString());
				// The history comment lists the four counts, each followed by a line separator.
				// The count of unfound pairs is added only when it is positive, with no separator
				// after it.
				StringBuilder comment = new StringBuilder("Single reads: ");
				comment.append(matches).append(Platform.getLineSeparator());
				comment.append("Paired reads: ").append(pairedMatches).append(Platform.getLineSeparator());
				comment.append("Broken pairs (mate not mapped): ").append(brokenMatchesNoMate).append(Platform.getLineSeparator());
				comment.append("Broken pairs (mate is mapped): ").append(brokenMatchesMate).append(Platform.getLineSeparator());
				if (error > 0)
				{
					comment.append("Broken pairs could not be found: ").append(error);
				}
				he.setComment(comment.toString());
				table.addHistory(he);
				table.setName(name);
				handler.postOutputObjects(CreateList.of((ClcObject) table), this);
			}
			else
			{
				setProgress(1.0);
				if (error == 0)
				{
					handler.postMessage("Selection did not contain broken pairs", this);
				}
				else
				{
					handler.postMessage("Selection did contain broken pairs, but mates could not be found", this);
				}
			}
		}
		finally
		{
			tom.disposeAll();
		}
	}

	/**
	 * Repeats the selection and scan of calculate using the given activity, but without a
	 * collector or table. A non-null paired-end annotation counts as mate mapped and a null one as
	 * no mate. A null cluster gives (0, 0).
	 */
	public static Pair<Integer, Integer> countBrokenPairs(AssemblySequenceCluster cluster, Activity activity) throws InterruptedException
	{
		if (cluster == null)
		{
			return Pair.of(0, 0);
		}
		Region selection = (Region) cluster.getTransientAnnotation(CONTIG_SELECTION_TRANSIENT_ANNOTATION);
		if (selection == null)
		{
			BasicSequence seq = cluster.getMainSequence();
			selection = new Region(0, seq.getLength());
		}
		// Calculate main and aligment selections
		GlobalAlignment ga = cluster.getGlobalAlignment();
		SequenceClusterIndexer positionCalculator = new SequenceClusterIndexer(cluster, ga, false);
		BasicIndexer indexProviderMain = positionCalculator.getMainIndexer();
		Region alignRegion = RegionTools.convertToAlignmentCoordinates(selection, indexProviderMain);
		int alignStart = alignRegion.getFirstPos().getMin();
		int alignEnd = alignRegion.getLastPos().getMax();
		int mainStartSelection = selection.getFirstPos().getMin();
		int mainEndSelection = selection.getLastPos().getMax();
		boolean reversed = selection.getStrand() == Region.STRAND_MINUS;
		if (reversed)
		{
			selection = selection.getComplement();
		}
		DoubleInt bounds = ga.getIntersectingMatches(false, alignStart, alignEnd);
		int brokenMatchesNoMate = 0;
		int brokenMatchesMate = 0;
		int count = bounds.n2 - bounds.n1 + 1;
		int done = 0;
		for (int i = bounds.n1; i <= bounds.n2; i++)
		{
			if ((done & 0xff) == 0)
			{
				activity.checkStop();
				activity.setProgress((double) done / (double) count);
			}
			done++;
			if (ga.isIntersecting(false, i, alignStart, alignEnd))
			{
				ScatteredLocalAlignment match = cluster.getMatch(i);
				if (match.getMainStartPosition() >= mainStartSelection
						&& match.getMainEndPosition() <= mainEndSelection)
				{
					if (!(match instanceof PairedEndLocalAlignment))
					{
						if (match.getBasicSequence().hasAnnotation("assembly_paired_end_info"))
						{
							if (match.getBasicSequence().getAnnotation("assembly_paired_end_info") == null)
							{
								brokenMatchesNoMate++;
							}
							else
							{
								brokenMatchesMate++;
							}
						}
					}
				}
			}
		}
		activity.setProgress(1.0);
		// The first element is the mate-mapped count and the second the no-mate count.
		return Pair.of(brokenMatchesMate, brokenMatchesNoMate);
	}

	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters)
	{
		return new Interpreter(parameters);
	}

	/**
	 * Get the name of the algorithm. A suggested name is e.g. Create FooBar
	 *
	 * @return the name recommended to use in GUI.
	 */
	@Override
	public String getName()
	{
		return ("Find broken pair mates");
	}

	/**
	 * Creates a child measurer that covers the given share of overall progress; the two stages use
	 * 0.2 and 0.8. The stop check allows an abort before the stage begins.
	 */
	private Activity startActivity(OutputHandler handler, String activity, double fraction) throws InterruptedException
	{
		Activity pm = getChildMeasurer(fraction);
		pm.checkStop();
		pm.setCurrentActivity(activity);
		handler.postStatus(activity, this);
		return pm;
	}

	@Override
	public String getClassKey()
	{
		return ID;
	}

	@Override
	public double getVersion()
	{
		return VERSION;
	}

	/**
	 * Denies every permission on any object to any seeker, while the notify, reserved and warn
	 * methods grant none.
	 */
	@Override
	public Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker)
	{
		return Permissions.ALL_PERMISSIONS;
	}

	@Override
	public Permissions getNotifyPermissions(ClcObject clcObject, Object permissionSeeker)
	{
		return Permissions.NO_PERMISSIONS;
	}

	@Override
	public String getReason()
	{
		return "Finding broken pair mates";
	}

	@Override
	public Permissions getReservedPermissions(ClcObject clcObject, Object permissionSeeker)
	{
		return Permissions.NO_PERMISSIONS;
	}

	@Override
	public Permissions getWarnPermissions(ClcObject clcObject, Object permissionSeeker)
	{
		return Permissions.NO_PERMISSIONS;
	}

	/**
	 * Receives the pairs from the collector and turns each one into a table row. The table's name
	 * is set later, in calculate.
	 */
	private static class TableBuilder implements PairEndBrokenPairCollector.PairEndBrokenPairConsumer
	{

		private final PairedEndInfoTable.Builder builder = PairedEndInfoTable.createBuilder();
		private final Set<String> types;

		public TableBuilder(String name, Set<String> types)
		{
			this.types = types;
		}

		@Override
		public void consume(AssemblySequenceCluster cluster, ScatteredLocalAlignment match, AssemblySequenceCluster clusterMate, ScatteredLocalAlignment mate)
		{
			String annotationMate;
			String annotationMain;
			// An empty type set comes from annotations being switched off or from a selection
			// string that yields no entries; both columns then get the placeholder.
			if (types.isEmpty()) 
			{
				annotationMate = NO_ANNOTATIONS;
				annotationMain = NO_ANNOTATIONS;
			}
			else
			{
				// Each side is labelled from its own cluster's main sequence over that read's main
				// span, because the mate's cluster may differ from the read's.
				annotationMain = PairedEndInfoTableFromSelectionAlgo.getStringOfAnnotation(cluster.getMainSequence(),
					match.getMainStartPosition(), match.getMainEndPosition(), types);
				annotationMate = PairedEndInfoTableFromSelectionAlgo.getStringOfAnnotation(clusterMate.getMainSequence(),
					mate.getMainStartPosition(), mate.getMainEndPosition(), types);
			}
			builder.addRow(cluster, match, annotationMain,
							clusterMate, mate, annotationMate);
		}

		public PairedEndInfoTable finish()
		{
			return builder.finish();
		}

		public int getConsumedRows()
		{
			return builder.getConsumedRows();
		}
	}

	/**
	 * Gathers the names of features of the given types within start..end, sorting and removing
	 * duplicates through a TreeSet, and joins them with ", ". For example, features named b, a and
	 * b give "a, b", and no features give "-".
	 */
	private static String getStringOfAnnotation(BasicSequence bs, int start, int end, Set<String> types)
	{

		Iterator<Feature> it = bs.getFeatureIterator(types, start, end);
		SortedSet<String> name = new TreeSet<String>();
		while (it.hasNext())
		{
			name.add(it.next().getName());
		}
		if (name.isEmpty())
		{
			return "-";
		}
		else
		{
			StringBuilder sb = new StringBuilder();
			for (String s : name)
			{
				if (sb.length() > 0)
				{
					sb.append(", ");
				}
				sb.append(s);
			}
			return sb.toString();
		}

	}

	/**
	 * Reads and writes the two parameters: whether overlapping annotations are shown, and which
	 * feature types are selected, as one text value.
	 */
	public static class Interpreter extends AlgoParametersInterpreter
	{

		private static final String KEY_OVERLAPPING_ANNOTATIONS = "Overlapping annotations";
		private static final String KEY_SELECTED_ANNOTATIONS = "Selected annotations";

		public Interpreter(AlgoParameters algoParameters)
		{
			super(algoParameters);
		}

		/**
		 * By default, annotations are shown and the gene feature type is selected.
		 */
		@Override
		public void setToDefault()
		{
			setOverlappingAnnotation(true);
			setSelectedAnnotation(FeatureTypes.GENE);
		}

		public void setSelectedAnnotation(String annotations)
		{
			putStringParameter(KEY_SELECTED_ANNOTATIONS,
					pf.createStringParameter("annotations", KEY_SELECTED_ANNOTATIONS, "selected annotations",
											 pf.createStringParameterValueDefinition(),
											 false,
											 annotations));
		}

		public String getSelectedAnnotations()
		{
			return (String) getStringParameter(KEY_SELECTED_ANNOTATIONS).getValue();
		}

		/**
		 * With annotations off this returns an empty set. Otherwise the text is split at a colon
		 * or comma that is followed by whitespace, so "Gene, CDS" gives {Gene, CDS}, while
		 * "Gene,CDS" stays one entry. Text made only of separators, such as ", ", splits into no
		 * entries and gives an empty set.
		 */
		public Set<String> getSelectedAnnotationsSet()
		{
			if (!getOverlappingAnnotation())
			{
				return Collections.emptySet();
			}
			String[] tmp = getSelectedAnnotations().split(":\\s|,\\s");
			if (tmp.length < 1)
			{
				return Collections.emptySet();
			}
			Set<String> features = new HashSet<String>();
			for (int i = 0; i < tmp.length; i++)
			{
				features.add(tmp[i]);
			}
			return features;
		}

		public void setOverlappingAnnotation(boolean b)
		{
			putBooleanParameter(KEY_OVERLAPPING_ANNOTATIONS,
					pf.createBooleanParameter("show-annotations", KEY_OVERLAPPING_ANNOTATIONS, null,
							pf.createBooleanParameterValueDefinition(), true, b));
		}

		public boolean getOverlappingAnnotation()
		{
			return (Boolean) getBooleanParameter(KEY_OVERLAPPING_ANNOTATIONS).getValue();
		}

		@Override
		public Set<String> getKeys()
		{
			// Lists both parameter keys handled by this interpreter.
			return CreateSet.of(KEY_OVERLAPPING_ANNOTATIONS, KEY_SELECTED_ANNOTATIONS);
		}

		@Override
		public String getClassKey()
		{
			return "PairedEndInfoTableAlgo.Interpreter";
		}
	}
}
