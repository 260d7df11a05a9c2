/*
 * Searches each input nucleotide sequence for places where a set of primers could bind on either
 * strand. It then pairs forward and reverse sites into PCR fragments and reports them as
 * binding-site tables, fragment tables and sequence annotations. calculate walks the inputs and
 * hands each sequence to doStuff; with several sequences it merges the per-sequence tables into
 * one fragment table and one joined binding-site table, and with one sequence it posts them
 * directly. doStuff runs findMatches for every primer, splits the sorted hits by strand, and feeds
 * them to createFragments and createBindingSiteTable. Per-sequence state lives in fields: doStuff
 * clears both counters before each sequence, and findMatches resets the symbol buffer used by
 * getSymbols before each scan.
 */
package com.zalvevio.dna.base.algo.epcr;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.HtmlString;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.base.util.iterator.MovableSequenceIterator;
import com.zalvevio.api.clc.algorithms.DeepObjectList;
import com.zalvevio.api.clc.datatypes.JoinedTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.epcr.Fragment;
import com.zalvevio.api.clc.datatypes.bioinformatics.epcr.PcrFragmentTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.primer.Primer;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.twodimensions.RnaSecondaryStructure;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.CircularSequenceHelper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.gene.base.algo.primer.AnnealingTools;
import com.zalvevio.api.gene.base.algo.primer.EpcrParameters;
import com.zalvevio.api.gene.base.algo.primer.structureprediction.NussinovPrediction;
import com.zalvevio.api.gene.base.algo.primer.structureprediction.ScoreMatrix;
import com.zalvevio.api.gene.base.algo.primer.thermodynamics.SantaLucia98ThermoModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Declared to use one thread. The counters, the symbol buffer and the output list are plain
 * instance fields shared by every method, so sequences and primers are processed strictly one
 * after another.
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class EpcrAlgo extends Algo {
	 private static final String ID                            = "find_primer_binding_sites";
	 private static final double VERSION                       = 1.0;
	 public static long algoVersionUID                         = 0;

	/**
	 * Symbol index of 'N' in the DNA alphabet; findMatches skips any window that holds two of
	 * these side by side.
	 */
	private static final byte N = AlphabetTools.getDnaAlphabet().getSymbolIndex('N');
	/**
	 * Per primer id, the number of matches on the current sequence minus one. The first match
	 * stores 0 and each further one adds 1, so the value is the count of other matches. doStuff
	 * clears it per sequence and reads it when splitting the match list.
	 */
	private final HashMap<String, Integer> primerCountOnSeq = new HashMap<String, Integer>();
	/**
	 * Same zero-based counting, but per pair of primers, keyed by the forward id followed by the
	 * reverse id; createFragments fills it through updateFragmentCount.
	 */
	private final HashMap<String, Integer> fragmentCountOnSeq = new HashMap<String, Integer>();

	/**
	 * Objects from multi-input runs that are neither fragment tables nor binding-site tables, such
	 * as annotated sequences. sort creates the list on first use, and calculate posts it after the
	 * merged tables.
	 */
	private List<ClcObject> outputObjectsList;
	/**
	 * Set to true by doStuff once any primer matches any sequence. calculate reads it to decide
	 * whether to report that no binding sites were found and does not reset it.
	 */
	boolean bindingTableResult = false;

	public EpcrAlgo(ApplicationContext applicationContext) {
		super(applicationContext);
	}

	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
		// The other methods build their own EpcrParameters from getParameters() each time they
		// need a setting.
		return new EpcrParameters(parameters);
	}

	@Override
	public void calculate(final OutputHandler handler, final CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
		// Only the primer counter is cleared here; doStuff clears both counters again before each
		// sequence.
		primerCountOnSeq.clear();
		boolean fragmentTablePosted = false;
		boolean bindingTablePosted = false;

		// Total number of sequences over all inputs. It selects the merging branch or the
		// single-sequence branch and sets each sequence's progress share to 1/total, e.g. 4
		// sequences get 0.25 each.
		long totalInputCount = SequenceTools.getSequenceCount(SequenceType.ALL, new Object[] { getInputObjectsIterator() });
		boolean multipleInput = totalInputCount > 1L;
		final EpcrParameters epm = new EpcrParameters(getParameters());

		// With several sequences every result goes through sort, so per-sequence tables are
		// collected as (sequence name, table) pairs and merged after the loop.
		if (multipleInput) {
			List<Pair<String, GeneralClcTabular>> bindingSitesTables = new ArrayList<Pair<String, GeneralClcTabular>>();
			List<Pair<String, PcrFragmentTable>> fragmentTables = new ArrayList<Pair<String, PcrFragmentTable>>();
			List<ClcObject> res;

			for (Iterator<? extends ClcObject> it = getInputObjectsIterator(); it.hasNext();) {
				ClcObject next = it.next();
				if (next instanceof SequenceList) {
					final SequenceList sl = (SequenceList) next;
					// Opens the list's blocks on the modification executor before any sequence in
					// it is annotated, so all feature additions from doStuff form one undoable
					// step without child histories. The matching close runs after the loop.
					objectModificationExecutor.execute(new Callable<Object>() {
						@Override
						public Object call() throws Exception {
							sl.startNoChildHistoriesBlock();
							sl.startUndoAndEventBlock(getName());
							return null;
						}
					});

					MovableSequenceIterator sequenceIterator = sl.getSequenceIterator();
					while (sequenceIterator.hasNext()) {
						Sequence seq = sequenceIterator.next();
						// Each sequence gets a child activity worth 1/totalInputCount of the
						// overall progress.
						res = doStuff(handler, objectModificationExecutor, seq, getActivity().getChildActivity(1.0 / totalInputCount));
						sort(handler, bindingSitesTables, fragmentTables, res, seq.getName());
					}
					// Closes the blocks opened above. When annotation is on, one history entry
					// carrying every parameter is added to the whole list.
					objectModificationExecutor.execute(new Callable<Object>() {
						@Override
						public Object call() throws Exception {
							sl.endNoChildHistoriesBlock();
							if (epm.getBindingSiteAnnotation()) {
								HistoryEntry historyEntry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(sl, EpcrAlgo.this);
								epm.enrichHistoryEntryWithAllParameters(historyEntry, getApplicationContext());
								sl.addHistory(historyEntry);
							}
							sl.endUndoAndEventBlock();
							return null;
						}
					});
				} else if (next instanceof Alignment && ((Alignment) next).getSequence(0) instanceof NucleotideSequence) {
					final Alignment alignment = (Alignment) next;
					// Same block bracketing as for sequence lists, applied to the alignment.
					objectModificationExecutor.execute(new Callable<Object>() {

						@Override
						public Object call() throws Exception {
							alignment.startNoChildHistoriesBlock();
							alignment.startUndoAndEventBlock(getName());
							return null;
						}
					});
					Iterator<Sequence> iter = alignment.getBasicSequenceAccessor().getSequenceIterator(SequenceType.ALL);
					while (iter.hasNext()) {
						Sequence seq = iter.next();
						res = doStuff(handler, objectModificationExecutor, seq, getActivity().getChildActivity(1.0 / totalInputCount));
						sort(handler, bindingSitesTables, fragmentTables, res, seq.getName());
					}
					objectModificationExecutor.execute(new Callable<Object>() {
						@Override
						public Object call() throws Exception {
							alignment.endNoChildHistoriesBlock();
							if (epm.getBindingSiteAnnotation()) {
								HistoryEntry historyEntry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(alignment, EpcrAlgo.this);
								epm.enrichHistoryEntryWithAllParameters(historyEntry, getApplicationContext());
								alignment.addHistory(historyEntry);
							}
							alignment.endUndoAndEventBlock();
							return null;
						}
					});
				} else if (next instanceof Sequence) {
					// A standalone sequence gets no bracketing here; createBindingSiteTable opens
					// its own undo block when it adds features.
					Sequence seq = (Sequence) next;
					res = doStuff(handler, objectModificationExecutor, seq, getActivity().getChildActivity(1.0 / totalInputCount));
					sort(handler, bindingSitesTables, fragmentTables, res, seq.getName());
				}
			}

			// Builds one fragment table for all sequences. Each fragment is copied with the name
			// of the sequence it came from, so rows from different sequences can be told apart.
			if (!fragmentTables.isEmpty()) {
				List<HistoryEntry> entries = new ArrayList<HistoryEntry>();
				List<Fragment> tablesWithNames = new ArrayList<Fragment>();
				for (Pair<String, PcrFragmentTable> pair : fragmentTables) {
					PcrFragmentTable right = pair.right();
					// Overwritten on each pass, so after the loop it holds the history of the last
					// fragment table; that history's last entry seeds the merged table.
					entries = right.getHistory().getEntries();
					for (Fragment f : right.fragments()) {
						tablesWithNames.add(new Fragment(f, pair.left()));
					}
				}
				PcrFragmentTable tableWithNames = new PcrFragmentTable(tablesWithNames);
				tableWithNames.startNoUndoBlock();
				tableWithNames.setName("Fragments");
				tableWithNames.endNoUndoBlock();
				// The entry is copied only when the new table has no history of its own, and it is
				// cloned rather than shared.
				if (tableWithNames.getHistory().isEmpty()) {
					tableWithNames.addHistory(entries.get(entries.size() - 1).clone());
				}
				handler.postOutputObjects(CreateList.of(tableWithNames), this);
				fragmentTablePosted = true;
			}
			// Joins the per-sequence binding-site tables under their sequence names. While the
			// joined table's own history is still empty, the last entry of a sub-table's history
			// is cloned onto it.
			if (!bindingSitesTables.isEmpty()) {
				JoinedTable joinedBindingTable = new JoinedTable();
				joinedBindingTable.startNoUndoBlock();
				joinedBindingTable.setName("Binding sites");
				joinedBindingTable.endNoUndoBlock();
				for (Pair<String, GeneralClcTabular> pair : bindingSitesTables) {
					GeneralClcTabular generalClcTabular = pair.right();
					joinedBindingTable.addTableObject(generalClcTabular, pair.left());
					if (joinedBindingTable.getHistory().isEmpty()) {
						List<HistoryEntry> entries = generalClcTabular.getHistory().getEntries();
						joinedBindingTable.addHistory(entries.get(entries.size() - 1).clone());
					}
				}
				handler.postOutputObjects(CreateList.of(joinedBindingTable), this);
				bindingTablePosted = true;
			}
		} else {
			// Single-sequence branch: results are gathered into res without sorting and posted in
			// one call. seq ends up as the last sequence iterated, and its name is the one stamped
			// on the fragments below.
			List<ClcObject> res = new ArrayList<ClcObject>();
			Sequence seq = null;
			for (Iterator<? extends ClcObject> it = getInputObjectsIterator(); it.hasNext();) { // Should be only one; parameters should handle that
				ClcObject next = it.next();
				// NucleotideSequenceSource is tested before Alignment and SequenceList, so an
				// object that is of more than one of these types takes this path.
				if (next instanceof NucleotideSequenceSource) {
					NucleotideSequenceSource ss = (NucleotideSequenceSource) next;
					Iterator<Sequence> iter = ss.getBasicSequenceAccessor().getSequenceIterator(SequenceType.ALL);
					while (iter.hasNext()) {
						seq = iter.next();
						res.addAll(doStuff(handler, objectModificationExecutor, seq, getActivity()));
					}
				} else if (next instanceof Alignment) {
					Iterator<Sequence> iter = ((Alignment) next).getBasicSequenceAccessor().getSequenceIterator(SequenceType.ALL);
					while (iter.hasNext()) {
						seq = iter.next();
						res.addAll(doStuff(handler, objectModificationExecutor, seq, getActivity()));
					}
				} else if (next instanceof SequenceList) {
						MovableSequenceIterator sequenceIterator = ((SequenceList) next).getSequenceIterator();
						while (sequenceIterator.hasNext()) {
							seq = sequenceIterator.next();
							res.addAll(doStuff(handler, objectModificationExecutor, seq, getActivity()));
						}
				} else {
					// Any other input is cast directly to Sequence; an object of another type
					// throws ClassCastException here.
					seq = (Sequence) next;
					res.addAll(doStuff(handler, objectModificationExecutor, seq, getActivity()));
				}
			}
			// Replaces the per-sequence fragment table with a copy named Fragments whose fragments
			// carry the sequence name and whose history is the original's first entry. A
			// binding-site table only records that one was produced.
			for (ClcObject clcObject : res) {
				if (clcObject instanceof PcrFragmentTable) {
					PcrFragmentTable fragmentTable = (PcrFragmentTable) clcObject;
					List<Fragment> fragments = fragmentTable.fragments();
					List<Fragment> tablesWithNames = new ArrayList<Fragment>();
					for (Fragment fragment : fragments) {
						tablesWithNames.add(new Fragment(fragment, seq.getName()));
					}
					PcrFragmentTable tableWithNames = new PcrFragmentTable(tablesWithNames);
					tableWithNames.startNoUndoBlock();
					tableWithNames.setName("Fragments");
					tableWithNames.addHistory(fragmentTable.getHistory().getEntries().get(0));
					tableWithNames.endNoUndoBlock();
					res.remove(clcObject);
					res.add(tableWithNames);
					fragmentTablePosted = true;
				} else if (clcObject instanceof GeneralClcTabular) {
					bindingTablePosted = true;
				}
			}
			handler.postOutputObjects(res, this);
		}
		// A fresh interpreter over the same parameters, used only to choose the end-of-run
		// message.
		final EpcrParameters pm = new EpcrParameters(getParameters());
		// Only sort fills this list, and only the multi-input branch calls sort.
		if (outputObjectsList != null) {
			handler.postOutputObjects(this.outputObjectsList, this);
		}

		// Messages are checked in order. First: both tables were requested and neither was posted.
		// Next: fragments were requested and none were posted. Last: no primer matched anywhere.
		// The last case uses bindingTableResult, which records matches rather than posted tables,
		// so it fires even when no binding-site output was requested.
		if (!fragmentTablePosted && pm.getFragmentTable() && (!bindingTablePosted && pm.getBindingSiteTable())) {
			handler.postMessage("No fragments or binding sites found with the given parameters", this);
		} else if (!fragmentTablePosted && pm.getFragmentTable()) {
			handler.postMessage("No fragments found with the given parameters", this);
		} else if (!bindingTableResult) {
			handler.postMessage("No binding sites found with the given parameters", this);
		}
	}

	/**
	 * Routes one sequence's outputs. Fragment tables and other tabular results go to the two pair
	 * lists under the sequence name; everything else goes to outputObjectsList. Because fragment
	 * tables are tested first and then skipped with continue, they never land among the
	 * binding-site tables.
	 */
	private void sort(OutputHandler handler, List<Pair<String, GeneralClcTabular>> bindingSitesTables, List<Pair<String, PcrFragmentTable>> fragmentTables, List<ClcObject> res, String name) throws AlgoException, InterruptedException {
		for (ClcObject clcObject : res) {
			if (clcObject instanceof PcrFragmentTable) {
				fragmentTables.add(Pair.of(name, (PcrFragmentTable) clcObject));
				continue;
			}
			if (clcObject instanceof GeneralClcTabular) {
				bindingSitesTables.add(Pair.of(name, (GeneralClcTabular) clcObject));
				continue;
			}
			if (outputObjectsList == null)
				outputObjectsList = new ArrayList<ClcObject>();
			outputObjectsList.add(clcObject);
		}
	}

	/**
	 * Processes one sequence against every selected primer and returns the objects to post: the
	 * input sequence (when annotation is on), a binding-site table and a fragment table. Each
	 * table is returned only when its option is on and it has rows. Progress runs up to 0.5 for
	 * matching, is set to 0.6, gets 0.3 more for fragments, and then is set to 0.95 and 1.0.
	 */
	private List<ClcObject> doStuff(OutputHandler handler, CallableExecutor objectModificationExecutor, Sequence seq, Activity progressMeasurer) throws AlgoException, InterruptedException {
		// Circular sequences are wrapped so that windows can read across the origin. Later steps
		// detect the wrapper with instanceof and take lengths from the original sequence.
		if (!seq.isLinear()) {
			seq = new CircularSequenceHelper(seq);
		}
		// Counts are per sequence, so they are reset before any matching on this sequence begins.
		primerCountOnSeq.clear();
		fragmentCountOnSeq.clear();

		ClcObject[] primers = null;
		final EpcrParameters pm = new EpcrParameters(getParameters());
		try {
			primers = pm.getPrimers(getApplicationContext());
		} catch(Exception e1) {
			// Any failure while fetching the primers is rethrown as an AlgoException, which
			// propagates out of calculate and ends the whole run.
			throw new AlgoException("The selected primer could not be fetched.", e1);
		}

		List<PrimerMatchInfo> l = new ArrayList<PrimerMatchInfo>();
		// Here starts the search.
		progressMeasurer.setCurrentActivity("Searching for primer matches");
		// Use a deep object list to find deeply nested primers.
		DeepObjectList deepObjectList = new DeepObjectList(false);
		for (int i = 0; i < primers.length; i++) {
			ClcObject clcObject = primers[i];
			deepObjectList.addObject(clcObject);
		}

		for (@SuppressWarnings("rawtypes")
		Iterator iter = deepObjectList.iterator(); iter.hasNext();) {
			checkStop();
			ClcObject clcObject = (ClcObject) iter.next();
			List<PrimerMatchInfo> findMatches;
			// Each primer gets an equal slice of half the progress, e.g. 4 primers get 0.125 each.
			// Only Sequence entries of the flattened list are searched; other nested objects are
			// ignored.
			int numberOfSelectedPrimers = deepObjectList.size();
			if (clcObject instanceof Sequence) {
				Sequence primerSeq = (Sequence) clcObject;
				findMatches = findMatches(seq, primerSeq, progressMeasurer.getChildActivity(0.5 / numberOfSelectedPrimers));
				l.addAll(findMatches);
				if (!bindingTableResult && !findMatches.isEmpty()) {
					bindingTableResult = true;
				}
			}
		}

		final int numberOfTotalMatches = l.size();
		progressMeasurer.setCurrentActivity("Creating fragments");
		// Sorted by PrimerMatchInfo's own ordering before splitting, so each strand list keeps
		// that order.
		Collections.sort(l);

		List<PrimerMatchInfo> fwdMatches = new ArrayList<PrimerMatchInfo>();
		List<PrimerMatchInfo> revMatches = new ArrayList<PrimerMatchInfo>();
		progressMeasurer.setProgress(0.6);
		for (int i = 0; i < numberOfTotalMatches; i++) {
			final String primerId = l.get(i).primerId;
			checkStop();
			// Stored positions are one-based, positive for forward hits and negated for reverse
			// hits, and both are turned back into the zero-based window start. A forward hit at
			// window 41 is stored as 42 and becomes 41; a reverse hit there is stored as -42 and
			// becomes 42 - 1 = 41. The copy also takes the primer's other-match count from
			// primerCountOnSeq.
			if (l.get(i).reverseString) {
				PrimerMatchInfo revContent = new PrimerMatchInfo(-l.get(i).position - 1, l.get(i).misPrimes, primerCountOnSeq.get(primerId), l.get(i).primerName, l.get(i).primerString, primerId, l.get(i).reverseString, l.get(i).meltingTemp, l.get(i).selfAnnealing, l.get(i).selfAnnealingAlignment, l.get(i).selfEndAnnealing, l.get(i).gcContent, l.get(i).secondaryStructureScore, l.get(i).secondaryStructure);
				revMatches.add(revContent);
			} else {
				PrimerMatchInfo fwdContent = new PrimerMatchInfo(l.get(i).position - 1, l.get(i).misPrimes, primerCountOnSeq.get(primerId), l.get(i).primerName, l.get(i).primerString, primerId, l.get(i).reverseString, l.get(i).meltingTemp, l.get(i).selfAnnealing, l.get(i).selfAnnealingAlignment, l.get(i).selfEndAnnealing, l.get(i).gcContent, l.get(i).secondaryStructureScore, l.get(i).secondaryStructure);
				fwdMatches.add(fwdContent);
			}
		}
		// If the sort is ascending by stored position, the negated reverse hits come out with
		// falling starts, and reversing them makes the starts rise like the forward list.
		Collections.reverse(revMatches);

		List<Fragment> fragment = createFragments(seq, fwdMatches, revMatches, progressMeasurer.getChildActivity(0.3));
		final int numberOfFragments = fragment.size();

		// Creation of output.
		progressMeasurer.setCurrentActivity("Create output");
		handler.postStatus("Sequence: " + seq.getName(), this);

		int totalPrimerMatches = 0;
		for (@SuppressWarnings("rawtypes")
		Iterator iter = deepObjectList.iterator(); iter.hasNext();) {

			ClcObject clcObject = (ClcObject) iter.next();
			if (clcObject instanceof Sequence) {
				Sequence primerSeq = (Sequence) clcObject;
				String seqId = primerSeq.getId();
				int intValue = 0;
				// A primer with a stored count c has c + 1 matches, and a primer never seen counts
				// 0. Reverse hits beyond the original length were not counted in findMatches, so
				// they are missing from these totals.
				if (primerCountOnSeq.containsKey(seqId)) {
					intValue = primerCountOnSeq.get(seqId) + 1;
				}
				// Per-primer status is only posted for at most 50 primers.
				if (deepObjectList.size() <= 50) {
					// The per-primer message picks the singular "match" only for exactly one.
					handler.postStatus(primerSeq.getName() + ": " + intValue + (intValue == 1 ? " match" : " matches"), this);
				}
				totalPrimerMatches = totalPrimerMatches + intValue;
			}
		}
		handler.postStatus("Total primer matches: " + totalPrimerMatches, this);

		List<ClcObject> outPutObjects = new ArrayList<ClcObject>();
		if (pm.getBindingSiteAnnotation()) {
			List<ClcObject> out = new ArrayList<ClcObject>();
			// For a circular input the wrapper is unwrapped, so the original sequence object is
			// posted rather than the wrapper.
			if (seq instanceof CircularSequenceHelper) {
				out.add(((CircularSequenceHelper) seq).getOrgSequence());
			} else {
				out.add(seq);
			}
			outPutObjects.addAll(out);
		}

		progressMeasurer.setProgress(0.95);
		// The table builder also creates the features, so it runs when either option is on. It
		// returns null when only annotation is requested, which is why the table is used only
		// under getBindingSiteTable().
		if (pm.getBindingSiteTable() || pm.getBindingSiteAnnotation()) {
			GeneralClcTabular tableBindingSite = createBindingSiteTable(fwdMatches, revMatches, seq, objectModificationExecutor, pm.getBindingSiteTable(), pm.getBindingSiteAnnotation());
			// An empty table is dropped: it gets a history and is returned only when at least one
			// match exists on either strand.
			if (pm.getBindingSiteTable() && (fwdMatches.size() > 0 || revMatches.size() > 0)) {
				tableBindingSite.startNoUndoBlock();
				HistoryEntry historyEntryBindingTable = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(tableBindingSite, this);
				pm.enrichHistoryEntryWithAllParameters(historyEntryBindingTable, getApplicationContext());
				tableBindingSite.addHistory(historyEntryBindingTable);
				outPutObjects.addAll(CreateList.of(tableBindingSite));
				tableBindingSite.endNoUndoBlock();
			}
		}

		// The fragment table is named after the sequence; calculate later copies it under the name
		// Fragments.
		if (pm.getFragmentTable() && numberOfFragments != 0) {
			PcrFragmentTable tablePcr = new PcrFragmentTable(fragment);
			tablePcr.startNoUndoBlock();
			tablePcr.setName(seq.getName() + " - fragments");
			HistoryEntry historyEntryFragmentTable = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(tablePcr, this);
			pm.enrichHistoryEntryWithAllParameters(historyEntryFragmentTable, getApplicationContext());
			tablePcr.addHistory(historyEntryFragmentTable);
			outPutObjects.addAll(CreateList.of(tablePcr));
			tablePcr.endNoUndoBlock();
		}
		progressMeasurer.setProgress(1.0);
		return outPutObjects;
	}

	/**
	 * Builds the rows and features for all binding sites of one sequence in one pass, forward
	 * sites first and then reverse sites. The table builder and the feature list exist only when
	 * their flag is on. The features are attached on the modification executor inside one undo
	 * block. Returns the finished table, or null when bindingSiteTable is false.
	 */
	private GeneralClcTabular createBindingSiteTable(List<PrimerMatchInfo> fwdMatches, List<PrimerMatchInfo> revMatches, Sequence seq, CallableExecutor objectModificationExecutor, boolean bindingSiteTable, boolean annotationSelected) throws AlgoException, InterruptedException {
		int revPos;
		boolean isCircular = false;
		int seqLength;
		// Region ends are compared with the original length, so sites that run past the origin of
		// a circular sequence can be wrapped.
		if (seq instanceof CircularSequenceHelper) {
			seqLength = ((CircularSequenceHelper) seq).getOrgSequence().getLength();
			isCircular = true;
		} else {
			seqLength = seq.getLength();
		}

		final int numberOfFwdMatches = fwdMatches.size();
		final int numberOfRevMatches = revMatches.size();
		int totalNumberOfMatches = numberOfFwdMatches + numberOfRevMatches;

		List<Feature> featureList;
		if (annotationSelected) {
			featureList = new ArrayList<Feature>();
		} else {
			featureList = null;
		}
		GeneralClcTabular.Builder tableBuilder;
		if (bindingSiteTable) {
			// Thirteen columns in the same order as the row arrays below; only the first six are
			// shown by default.
			boolean[] defaultColumns = { true, true, true, true, true, true, false, false, false, false, false, false, false };
			tableBuilder = GeneralClcTabular.createBuilder(seq.getName() + " - binding sites", "Binding sites", new String[] { "Primer name", "Primer Sequence", "Orientation", "Region", "Mismatches", "Number of other hits on the same sequence", "Melt. temp.", "Self annealing", "Self annealing alignment", "Self end-annealing", "GC content", "Secondary structure score", "Secondary structure" }, defaultColumns);
		} else {
			tableBuilder = null;
		}

		// The rows are the fwd matches followed by the rev matches
		int j = 0;

		for (int i = 0; i < numberOfFwdMatches; i++) {
			PrimerMatchInfo fwdMatchId = fwdMatches.get(i);
			int fwdPos = fwdMatchId.position;
			// The end is the start plus the primer length. With an original length of 1000, a
			// 20-mer forward site at 990 ends at 1010; on a circular sequence RegionTools wraps it
			// into a region across the origin.
			int fwdEndPos = fwdPos + fwdMatchId.primerString.length();
			int primerCount = fwdMatchId.otherMatchesOnSeq;
			String fwdName = fwdMatchId.primerName;
			String fwdPrimerString = fwdMatchId.primerString;
			int misMatches = fwdMatchId.misPrimes;
			Region region;
			if (fwdEndPos > seqLength && isCircular) {
				Region wideRegion = new Region(fwdPos, fwdEndPos, Region.STRAND_PLUS);
				region = RegionTools.getCircularized(wideRegion, seqLength);
			} else {
				region = new Region(fwdPos, fwdEndPos, Region.STRAND_PLUS);
			}

			String regionUserString = region.toUserString();
			double meltingTemp = fwdMatchId.meltingTemp;
			double selfAnnealing = fwdMatchId.selfAnnealing;
			// The alignment text is wrapped as HTML tagged small and pre.
			HtmlString selfAnnealingAlignment = new HtmlString(fwdMatchId.selfAnnealingAlignment, new String[] { "small", "pre" });

			double selfEndAnnealing = fwdMatchId.selfEndAnnealing;
			double gcContent = fwdMatchId.gcContent;
			double secondaryStructureScore = fwdMatchId.secondaryStructureScore;
			RnaSecondaryStructure secondaryStructure = fwdMatchId.secondaryStructure;

			if (bindingSiteTable) {
				tableBuilder.addRow(seq, region, new Serializable[] { fwdName, fwdPrimerString, "fwd", regionUserString, misMatches, primerCount, meltingTemp, selfAnnealing, selfAnnealingAlignment, selfEndAnnealing, gcContent, secondaryStructureScore, secondaryStructure });
			}
			if (annotationSelected) {
				Feature feature = new Feature(fwdName + " (mismatches: " + misMatches + ")", region, FeatureTypes.PRIMER_BINDING_SITE);
				feature.addAnnotation("note", "Primer: " + fwdMatchId.primerString);
				feature.addAnnotation("note", "Number of mismatches: " + misMatches);
				feature.addAnnotation("note", "Number of other matches on " + seq.getName() + ": " + primerCount);
				feature.addAnnotation("note", "Primer binding region: " + regionUserString);
				featureList.add(feature);
			}
		}

		// j walks revMatches from 0, while i continues the overall row count from the forward
		// total.
		for (int i = numberOfFwdMatches; i < totalNumberOfMatches; i++) {
			final PrimerMatchInfo revMatchId = revMatches.get(j);
			j++;
			revPos = revMatchId.position;
			String revPrimerString = revMatchId.primerString;
			int revEndPos = revPos + revMatchId.primerString.length();
			// A reverse site starting past the original length ends the loop, so it and every
			// later reverse site are left out of both the table and the features.
			if (revPos > seqLength) {
				break;
			}
			int primerCount = revMatchId.otherMatchesOnSeq;
			String revName = revMatchId.primerName;
			int misMatches = revMatchId.misPrimes;
			Region region;
			if (revEndPos > seqLength && isCircular) {
				Region wideRegion = new Region(revPos, revEndPos, Region.STRAND_MINUS);
				region = RegionTools.getCircularized(wideRegion, seqLength);
			} else {
				region = new Region(revPos, revEndPos, Region.STRAND_MINUS);
			}
			String regionUserString = region.toUserString();
			double meltingTemp = revMatchId.meltingTemp;
			double selfAnnealing = revMatchId.selfAnnealing;
			// Unlike the forward case, the reverse alignment text is wrapped in a span with a
			// fixed colour.
			HtmlString selfAnnealingAlignment = new HtmlString("<span style=\"color: #000\">" + revMatchId.selfAnnealingAlignment + "</span>", new String[] { "small", "pre" });

			double selfEndAnnealing = revMatchId.selfEndAnnealing;
			double gcContent = revMatchId.gcContent;
			double secondaryStructureScore = revMatchId.secondaryStructureScore;
			RnaSecondaryStructure secondaryStructure = revMatchId.secondaryStructure;

			if (bindingSiteTable) {
				tableBuilder.addRow(seq, region, new Serializable[] { revName, revPrimerString, "rev", regionUserString, misMatches, primerCount, meltingTemp, selfAnnealing, selfAnnealingAlignment, selfEndAnnealing, gcContent, secondaryStructureScore, secondaryStructure });
			}
			if (annotationSelected) {
				Feature feature = new Feature(revName + " (mismatches: " + misMatches + ")", region, FeatureTypes.PRIMER_BINDING_SITE);
				feature.addAnnotation("note", "Primer: " + revMatchId.primerString);
				feature.addAnnotation("note", "Number of mismatches: " + misMatches);
				feature.addAnnotation("note", "Number of other hits on " + seq.getName() + ": " + primerCount);
				feature.addAnnotation("note", "Primer binding region: " + regionUserString);
				featureList.add(feature);
			}
		}
		// All features go onto the sequence in one addFeatures call, inside an undo and event
		// block, with a history entry carrying every parameter.
		if (annotationSelected) {
			objectModificationExecutor.execute(new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					seq.startUndoAndEventBlock("Annotate sequence");
					HistoryEntry historyEntry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(seq, EpcrAlgo.this);
					EpcrParameters pm = new EpcrParameters(getParameters());
					pm.enrichHistoryEntryWithAllParameters(historyEntry, getApplicationContext());
					seq.addFeatures(featureList, historyEntry, "EPCR");
					seq.endUndoAndEventBlock();
					return null;
				}
			});
		}

		if (bindingSiteTable) {
			return tableBuilder.finish();
		} else {
			return null;
		}
	}

	/**
	 * Pairs each forward site with the reverse sites that follow it when the span fits the length
	 * limits. Both lists are expected to rise by start. The inner loop begins at revMatchesPassed,
	 * which skips reverse sites already found to lie before an earlier forward site, and it breaks
	 * once a span is too long. Each fragment then gets the number of other fragments made by the
	 * same primer pair.
	 */
	private List<Fragment> createFragments(final Sequence seq, List<PrimerMatchInfo> fwdMatches, List<PrimerMatchInfo> revMatches, Activity progressMeasurer) {
		int numberOfRev = revMatches.size();
		List<Fragment> fragment = new ArrayList<Fragment>();
		boolean isCircular = false;
		// Ids of the sequence's container (first, when present) and of the sequence itself; the
		// same list is passed to every fragment.
		List<String> ids = new ArrayList<String>();
		ids.add(seq.getId());
		ClcObject containerObject = seq.getContainerObject();
		if (containerObject != null) {
			ids.add(0, containerObject.getId());
		}

		final EpcrParameters pm = new EpcrParameters(getParameters());
		final int minFragmentLength = pm.getMinFragmentLength();
		final int maxFragmentLength = pm.getMaxFragmentLength();

		int i, j;
		int sizeFwd = fwdMatches.size();
		int revMatchesPassed = 0;
		int length;
		if (seq instanceof CircularSequenceHelper) {
			length = ((CircularSequenceHelper) seq).getOrgSequence().getLength();
			isCircular = true;
		} else {
			length = seq.getLength();
		}
		for (i = 0; i < sizeFwd; i++) {
			progressMeasurer.setProgress((double) i / (double) sizeFwd);
			PrimerMatchInfo fwdGetIndex = fwdMatches.get(i);
			int fwdPosition = fwdGetIndex.position;
			if (fwdPosition > length) // Stop once forward primers lie outside of the sequence.
				break;
			String fwdName = fwdGetIndex.primerName;
			String fwdSeq = fwdGetIndex.primerString;
			int fwdMisPrimes = fwdGetIndex.misPrimes;
			double fwdMeltingPoint = fwdGetIndex.meltingTemp;
			String fwdId = fwdGetIndex.primerId;
			for (j = revMatchesPassed; j < numberOfRev; j++) {
				PrimerMatchInfo revGetIndex = revMatches.get(j);
				int revStartPosition = revGetIndex.position;
				int revEndPosition = revStartPosition + revGetIndex.primerString.length();
				// Span from the forward start to the reverse end. For example, a forward site at
				// 100 and a 20-mer reverse site starting at 300 give 320 - 100 = 220.
				int fragmentLength = revEndPosition - fwdPosition;

				int fwdLength = 0;
				int revLength = 0;
				// Check if fragment was adjusted for circular sequence, to generate a wide-region that crosses sequences start index
				boolean islargerThanSequenceLength = false;
				// Check if primer binding sites are within the fragment
				boolean bindingsitesAreWithinFragementLength = fwdPosition < revStartPosition;
				// On a circular sequence, a pair whose reverse site does not start after the
				// forward one is tried as a fragment around the origin. The span gains one
				// sequence length, and the pair is kept when both test terms are positive. With
				// length 1000, two 20-mers, forward at 100 and reverse starting at 90 (end 110):
				// span 10 + 1000 = 1010, terms 100 - 90 + 40 = 50 and 110 - 100 = 10, so the pair
				// is kept.
				if (isCircular && !bindingsitesAreWithinFragementLength) {
					fwdLength = fwdGetIndex.primerString.length();
					revLength = revGetIndex.primerString.length();
					fragmentLength += length;
					bindingsitesAreWithinFragementLength = (fwdPosition - revStartPosition + fwdLength + revLength) > 0 && (revEndPosition - fwdPosition) > 0;
					islargerThanSequenceLength = true;
				}

				if (bindingsitesAreWithinFragementLength) {
					if (minFragmentLength <= fragmentLength && fragmentLength <= maxFragmentLength) {

						// Stops this forward site when a circular span exceeds one sequence length
						// plus both primer lengths; those lengths are 0 unless the origin case
						// above applied.
						if (isCircular && fragmentLength > length + fwdLength + revLength) {
							break;
						}
						String revName = revGetIndex.primerName;
						String revSeq = revGetIndex.primerString;
						int revMisPrimes = revGetIndex.misPrimes;
						double revMeltingPoint = revGetIndex.meltingTemp;
						String revId = revGetIndex.primerId;

						Region region;
						// An origin-crossing fragment is built from two intervals, forward start
						// to the sequence end and 0 to the reverse end, and is then circularized.
						if (islargerThanSequenceLength) {
							Interval startInterval = new SimpleInterval(fwdPosition, length);
							Interval endInterval = new SimpleInterval(0, revEndPosition);
							region = RegionTools.getCircularized(new Region(CreateList.of(startInterval, endInterval)), length);
						} else if (revEndPosition > length && isCircular) {
							Region r = new Region(fwdPosition, revEndPosition, Region.STRAND_PLUS);
							region = RegionTools.getCircularized(r, length);
						} else {
							region = new Region(fwdPosition, revEndPosition, Region.STRAND_PLUS);
						}
						Fragment f = new Fragment(fwdPosition, revStartPosition, fragmentLength, 0, fwdMisPrimes, revMisPrimes, fwdMeltingPoint, revMeltingPoint, fwdName, revName, fwdSeq, revSeq, region, ids, fwdId, revId);
						updateFragmentCount(fwdId, revId);
						fragment.add(f);
					} else if (fragmentLength > maxFragmentLength || fragmentLength > length) {
						break;
					}
				} else {
					// This reverse site does not lie after the current forward site, and forward
					// starts only rise, so it is skipped for every later forward site too.
					revMatchesPassed = revMatchesPassed + 1;
				}
			}
		}
		// fragmentCountOnSeq is complete only after all pairs are made, so the other-fragment
		// count is set in a second pass.
		for (Fragment f : fragment) {
			String fwdId = f.fwdPrimerId;
			String revId = f.revPrimerId;
			String id = fwdId + revId;
			Integer integer = fragmentCountOnSeq.get(id);
			f.setOtherFragment(integer);
		}
		return fragment;
	}

	/**
	 * Same zero-based counting as updatePrimerCountOnSeq: the first occurrence of a pair stores 0.
	 */
	private void updateFragmentCount(String fwdId, String revId) {
		String id = fwdId + revId;
		if (fragmentCountOnSeq.containsKey(id)) {
			int value = fragmentCountOnSeq.get(id);
			fragmentCountOnSeq.put(id, value + 1);
		} else {
			fragmentCountOnSeq.put(id, 0);
		}
	}

	/**
	 * Slides a window the length of the primer over the sequence and tests each position for a
	 * forward site and a reverse-complement site. It returns one PrimerMatchInfo per hit, with a
	 * one-based position that is negated for reverse hits. Linear sequences are scanned from
	 * -primerLength to length, with windows hanging off either end padded by -1. Circular wrappers
	 * are scanned from 0 to length - primerLength. A hit needs the minimum 3' matches, counted
	 * from the 3' end, and the minimum total matches.
	 */
	public List<PrimerMatchInfo> findMatches(final Sequence sequence, Sequence primerSeq, Activity progressMeasurer) throws InterruptedException {
		// The symbol buffer belongs to one sequence, so it is dropped before a new scan.
		buffer = null;
		curBufferStart = 0;
		boolean isCircular = false;

		final byte[] primer = primerSeq.getSymbols();
		String primerName = primerSeq.getName();
		String primerString = primerSeq.getString();
		String primerId = primerSeq.getId();
		primerString = primerString.toUpperCase();
		final Alphabet alphabet = sequence.getAlphabet();
		// The primer symbols get the same synonym resolution with the target's alphabet that
		// getSymbols applies to each window.
		alphabet.resolveSynonyms(primer);
		EpcrParameters pm = new EpcrParameters(getParameters());
		int min3endBasePairCount = pm.getMin3endMatches();
		int minBasePairCount = pm.getMinMatches();
		// Exact matching raises both thresholds to the primer length, so every base must match.
		if (pm.getExactMatch()) {
			min3endBasePairCount = primer.length;
			minBasePairCount = primer.length;
		}
		List<PrimerMatchInfo> matches = new ArrayList<PrimerMatchInfo>();

		final int length = sequence.getLength();
		int actualLength;
		if (sequence instanceof CircularSequenceHelper) {
			isCircular = true;
			actualLength = ((CircularSequenceHelper) sequence).getOrgSequence().getLength();
		} else {
			actualLength = length;
		}
		final int primerLength = primer.length;
		final int difLength = length - primerLength;
		final int startIndex = isCircular ? 0 : -primerLength;
		final int endIndex = isCircular ? difLength : length;
		// A base match is counted only when at least the 3' minimum of the window's bases lie on
		// the sequence. With a 20-mer and a 3' minimum of 15, lowerLimit is -5 and upperLimit is
		// length - 15, so a counted window overhangs either end by at most 5 bases.
		final int lowerLimit = -(primerLength - min3endBasePairCount);
		final int upperLimit = length - min3endBasePairCount;
		// Fill value for window positions outside the sequence.
		byte n = -1;
		for (int i = startIndex; i <= endIndex; i++) {
			checkStop();
			progressMeasurer.setProgress((double) i / (double) difLength);
			byte[] residues;
			// Windows fully inside the sequence, and every circular window, are read straight
			// through the buffer.
			if (i >= 0 && i <= difLength) {
				residues = getSymbols(sequence, i, primerLength);
			} else if (isCircular) {
				residues = getSymbols(sequence, i, primerLength);
			} else {
				// Window starting before position 0: -i padding bytes, then the first primerLength
				// + i symbols, plus right padding when the sequence is shorter than that. A 20-mer
				// at i = -5 on a long sequence gives 5 pad bytes followed by symbols 0 to 14.
				if (i < 0) {
					int currentIndexLength = primerLength + i;
					int minLength = Math.min(sequence.getLength(), currentIndexLength);
					if (minLength >= currentIndexLength) {
						residues = ArrayTools.concatenate(new byte[][] {
								ArrayTools.createFilled(-i, n),
								getSymbols(sequence, 0, minLength),
						});
					} else {
						residues = ArrayTools.concatenate(new byte[][] {
								ArrayTools.createFilled(-i, n),
								getSymbols(sequence, 0, minLength),
								ArrayTools.createFilled(currentIndexLength - minLength, n),
						});

					}
				} else {
					// Window past the last full position: the remaining length - i symbols, then
					// padding up to the primer length.
					int positionsAfterSequenceEnd = i + primerLength - length;
					residues = ArrayTools.concatenate(new byte[][] {
							getSymbols(sequence, i, length - i), ArrayTools.createFilled(positionsAfterSequenceEnd, n),
					});
				}
			}
			// A window holding two adjacent N symbols is skipped for both strands.
			boolean tooManyNs = false;
			for (int f = 1; f < residues.length; f++) {
				if (residues[f - 1] == N && residues[f] == N) {
					tooManyNs = true;
					break;
				}
			}
			if (tooManyNs) {
				continue;
			}

			// Forward primer binding site
			int basePairCount = 0;
			PrimerMatchInfo result = null;
			List<Integer> fwdMisPositions = new ArrayList<Integer>();
			int j;
			// The forward test runs from the primer's 3' end toward its 5' end. A mismatch before
			// the 3' minimum is reached ends the test; after that, mismatches are only recorded.
			// The hit is created the first time both thresholds are met, and counting then
			// continues to the 5' end. For example, a 20-mer with 3' minimum 5 and total minimum
			// 18 that mismatches only at index 14 passes with 19 matches.
			for (j = primerLength - 1; j >= 0; j--) {
				boolean match = alphabet.couldBeIdentical(residues[j], primer[j]);
				if (match) {
					if (i >= lowerLimit && i <= upperLimit) {
						basePairCount++;
					}
				} else {
					fwdMisPositions.add(j);
					if (basePairCount < min3endBasePairCount) {
						break;
					}
				}
				if (result == null && basePairCount >= min3endBasePairCount && basePairCount >= minBasePairCount) {
					// Stored one-based; doStuff subtracts 1 again.
					int matchPosition = i + 1;
					if (matchPosition > actualLength) {
						// If the primes match the sequence outside of SeqLength
						// the loop will terminate.
						break;
					}

					// The concentrations from the parameters are divided by 1,000 and by
					// 1,000,000,000 before the thermodynamic model receives them.
					SantaLucia98ThermoModel tm = new SantaLucia98ThermoModel(pm.getSaltConcentration() / 1000.0, pm.getPrimerConcentration() / 1000000000.0);

					double meltingTemp = getMeltingTemp(primerSeq, tm, sequence, matchPosition, alphabet);
					Primer p = new Primer();
					p.setSymbols(primer);
					// Self-annealing, GC content and secondary structure depend only on the primer
					// symbols, so every hit of one primer carries the same values. Only the
					// melting temperature uses the binding position.
					p.setSelfAnneal(AnnealingTools.saSimple(primer));
					p.setSelfAnnealAlignment(AnnealingTools.getAlign(primer, primer));
					p.setSelfEndAnneal(AnnealingTools.seaSimple(primer));
					p.setGcContent(getGcContent(primer, alphabet));
					NussinovPrediction np = new NussinovPrediction(p.getSeqString(), p.getSeqString().length(), 2, new ScoreMatrix(ScoreMatrix.DNA2));
					p.setSecondaryStructureScore(np.getScore());
					p.setSecondaryStructure(np.backtrack());

					result = new PrimerMatchInfo(matchPosition, -1, -1, primerName, primerString, primerId, false, meltingTemp, p.getSelfAnneal(), p.getSelfAnnealAlignment(), p.getSelfEndAnneal(), p.getGcContent(), p.getSecondaryStructureScore(), p.getSecondaryStructure());
				}
			}

			if (result != null) {
				StringBuilder sb = new StringBuilder(primerString);
				// Mismatched bases appear in lower case in the reported primer string; a mismatch
				// at index 14 lowers the fifteenth letter.
				if (fwdMisPositions.size() > 0) {
					for (Integer misInt : fwdMisPositions) {
						sb.replace(misInt, (misInt + 1), primerString.substring(misInt, misInt + 1).toLowerCase());
					}
					result.updatePrimerString(sb.toString());
				}
				updatePrimerCountOnSeq(primerId);
				// The mismatch count is the primer length minus the counted matches, e.g. 20 - 19
				// = 1.
				int misPrimes = primerLength - basePairCount;
				result.updateMisPrimes(misPrimes);
				matches.add(result);
			}

			// Reverse primer binding site
			basePairCount = 0;
			result = null;
			List<Integer> revMisPositions = new ArrayList<Integer>();
			// The reverse test compares the primer's reverse complement against the same window,
			// from index 0 upward. Index 0 of the reverse complement pairs with the primer's last
			// base, so the 3' end is again checked first.
			byte[] revPrimer = new byte[primerLength];
			System.arraycopy(primer, 0, revPrimer, 0, primerLength);
			AlphabetTools.reverseComplement(revPrimer, alphabet);
			int matchPosition;
			boolean revMatchOutsideSeqLength = false;
			int revPrimerLength;
			int revFrom = 0;
			revMatchOutsideSeqLength = false;
			revPrimerLength = revPrimer.length;
			for (j = revFrom; j < revPrimerLength; j++) {
				boolean match = alphabet.couldBeIdentical(residues[j], revPrimer[j]);
				if (match) {
					if (i >= lowerLimit && i <= upperLimit) {
						basePairCount++;
					}
				} else {
					// Record mismatch position
					revMisPositions.add(revPrimerLength - j - 1);
					if (basePairCount < min3endBasePairCount) {
						break;
					}
				}
				if (result == null && basePairCount >= min3endBasePairCount && basePairCount >= minBasePairCount) {
					matchPosition = i + 1;
					if (matchPosition > actualLength) { // The binding site is only allowed to exceed SeqLength for circular sequences
						// Such a hit is still returned, but it is not added to primerCountOnSeq.
						revMatchOutsideSeqLength = true;
					}

					SantaLucia98ThermoModel tm = new SantaLucia98ThermoModel(pm.getSaltConcentration() / 1000.0, pm.getPrimerConcentration() / 1000000000.0);
					double meltingTemp = getMeltingTemp(primerSeq, tm, sequence, matchPosition, alphabet);
					Primer p = new Primer();
					p.setSymbols(primer);
					p.setSelfAnneal(AnnealingTools.saSimple(primer));
					p.setSelfAnnealAlignment(AnnealingTools.getAlign(primer, primer));
					p.setSelfEndAnneal(AnnealingTools.seaSimple(primer));
					p.setGcContent(getGcContent(primer, alphabet));
					NussinovPrediction np = new NussinovPrediction(p.getSeqString(), p.getSeqString().length(), 2, new ScoreMatrix(ScoreMatrix.DNA2));
					p.setSecondaryStructureScore(np.getScore());
					p.setSecondaryStructure(np.backtrack());
					// A negative position marks a reverse hit.
					result = new PrimerMatchInfo(-matchPosition, -1, -1, primerName, primerString, primerId, true, meltingTemp, p.getSelfAnneal(), p.getSelfAnnealAlignment(), p.getSelfEndAnneal(), p.getGcContent(), p.getSecondaryStructureScore(), p.getSecondaryStructure());

				}
			}

			if (result != null) {
				if (!revMatchOutsideSeqLength) {
					updatePrimerCountOnSeq(primerId);
				}
				StringBuilder sbRev = new StringBuilder(primerString);
				if (revMisPositions.size() > 0) {
					for (Integer misInt : revMisPositions) {
						sbRev.replace(misInt, (misInt + 1), primerString.substring(misInt, misInt + 1).toLowerCase());
					}
					result.updatePrimerString(sbRev.toString());
				}

				int misPrimes = primerLength - basePairCount;
				result.updateMisPrimes(misPrimes);
				matches.add(result);
			}

		}
		return matches;
	}

	private void updatePrimerCountOnSeq(String primerId) {
		if (primerCountOnSeq.containsKey(primerId)) {
			int value = primerCountOnSeq.get(primerId);
			primerCountOnSeq.put(primerId, value + 1);
		} else {
			primerCountOnSeq.put(primerId, 0);
		}
	}

	/**
	 * Block of resolved symbols cached by getSymbols; findMatches resets it for each scan.
	 */
	private byte[] buffer;
	private static final int BUFFER_SIZE = 10000;
	private int curBufferStart = 0;

	/**
	 * Returns a new array of length symbols starting at start, copied from a cached block of up to
	 * BUFFER_SIZE resolved symbols. The block is refetched from start whenever the request falls
	 * outside it. Windows advance one position at a time, so one block serves many windows before
	 * a refetch. Every caller keeps start + length within the sequence, which matters because the
	 * block is capped at the sequence length.
	 */
	private byte[] getSymbols(Sequence sequence, int start, int length) {
		if (buffer == null || start < curBufferStart || start + length > curBufferStart + BUFFER_SIZE) {
			this.buffer = sequence.getSymbols(start, Math.min(sequence.getLength(), start + BUFFER_SIZE));
			sequence.getAlphabet().resolveSynonyms(this.buffer);
			curBufferStart = start;
		}
		byte[] symbols = new byte[length];
		System.arraycopy(buffer, start - curBufferStart, symbols, 0, length);
		return symbols;
	}

	@Override
	public String getName() {
		return "Find Binding Sites and Create Fragments";
	}

	/**
	 * Computes the primer's melting temperature at its site, using the bases just outside the site
	 * as dangling ends when they are available. The template is the base-by-base complement of the
	 * primer, not the sequence itself, framed by those danglers. The primer array gets -1 at each
	 * end that has a dangler, so that both arrays line up.
	 */
	private double getMeltingTemp(Sequence primerSeq, SantaLucia98ThermoModel tm, Sequence sequence, int matchPosition, Alphabet alphabet) {
		byte[] primer = primerSeq.getSymbols();
		String primerString = primerSeq.getString();
		int primerLength = primerSeq.getLength();
		String dangler3End = new String();
		String dangler5End = new String();

		// For a circular wrapper, the base before the site is read at matchPosition - 2, which is
		// the window start minus one; when that is negative it is wrapped by the original length,
		// so a site at window 0 takes the last base. The base after the site is read at the window
		// start plus the primer length.
		if (sequence instanceof CircularSequenceHelper) {
			if ((matchPosition - 2) >= 0) {
				byte symbolIndexAt = sequence.getSymbolIndexAt(matchPosition - 2);
				char charNameDangler3 = alphabet.getSymbol(symbolIndexAt).getCharName();
				dangler3End = Character.toString(charNameDangler3);
			} else {
				int actualSeqLength = ((CircularSequenceHelper) sequence).getOrgSequence().getLength();
				byte symbolIndexAt = sequence.getSymbolIndexAt((matchPosition - 2 + actualSeqLength));
				char charNameDangler3 = alphabet.getSymbol(symbolIndexAt).getCharName();
				dangler3End = Character.toString(charNameDangler3);
			}
			byte symbolIndexAt = sequence.getSymbolIndexAt(matchPosition + primerString.length() - 1);
			char charNameDangler5 = alphabet.getSymbol(symbolIndexAt).getCharName();
			dangler5End = Character.toString(charNameDangler5);
		} else {
			int primerStringLength = primerString.length();
			// On a linear sequence the 3' dangler is taken only when the site does not start at
			// position 0.
			if ((matchPosition - 2) >= 0) {
				byte symbolIndexAt = sequence.getSymbolIndexAt(matchPosition - 2);
				char charNameDangler3 = alphabet.getSymbol(symbolIndexAt).getCharName();
				dangler3End = Character.toString(charNameDangler3);
			}
			if ((matchPosition + primerStringLength - 1) < primerLength) {
				if (matchPosition + primerStringLength <= sequence.getLength()) {
					byte symbolIndexAtEnd = sequence.getSymbolIndexAt(matchPosition + primerStringLength - 1);
					char charNameDangler5 = alphabet.getSymbol(symbolIndexAtEnd).getCharName();
					dangler5End = Character.toString(charNameDangler5);
				}
			}

		}

		String template = new String();
		StringBuffer sb = new StringBuffer();
		// Complemented without reversal, so template position k pairs with primer position k.
		for (MovableByteIterator iter = primerSeq.getSymbolIterator(); iter.hasNext();) {
			byte b = iter.next();
			sb.append(alphabet.getSymbol(alphabet.getComplement(b)).getCharName());
		}
		template = sb.toString();
		String tmp = dangler3End + template + dangler5End;

		byte[] templateSyms = new byte[tmp.length()];

		for (int k = 0; k < templateSyms.length; k++) {
			templateSyms[k] = alphabet.getSymbolIndex(tmp.charAt(k));
		}

		double temp;
		// For example, a 20-mer with danglers on both ends becomes 22 symbols matched against a
		// 22-symbol template.
		if ((dangler3End.length() + dangler5End.length()) == 0) { // No danglers
			temp = tm.getMeltTempMismatches(primer, templateSyms);
		} else if ((dangler3End.length() + dangler5End.length()) == 2) { // Danglers on both 3' and 5' end.
			byte[] newSyms = new byte[primer.length + 2];
			newSyms[0] = -1;
			newSyms[newSyms.length - 1] = -1;
			System.arraycopy(primer, 0, newSyms, 1, primer.length);
			temp = tm.getMeltTempMismatches(newSyms, templateSyms);
		} else { // Only one dangler
			byte[] newSyms = new byte[primer.length + 1];
			if (dangler3End.length() == 1) { // Dangler on 3' end.
				newSyms[0] = -1;
				System.arraycopy(primer, 0, newSyms, 1, primer.length);
			} else { // Dangler on 5' end.
				newSyms[newSyms.length - 1] = -1;
				System.arraycopy(primer, 0, newSyms, 0, primer.length);
			}
			temp = tm.getMeltTempMismatches(newSyms, templateSyms);
		}
		return temp;
	}

	/**
	 * Percentage of symbols whose resolved index is 1 or 2, out of all symbols; symbols with other
	 * indices count only in the total. Nine such symbols out of 20 give 45.0, and an empty array
	 * yields NaN from 0 / 0.0.
	 */
	private double getGcContent(byte[] symbols, Alphabet alpha) {
		int total = 0;
		int gc = 0;
		for (int i = 0; i < symbols.length; i++) {
			byte symbol = alpha.getSynonym(symbols[i]);
			total++;
			if (symbol < 4) {
				if (symbol == 1 || symbol == 2) {
					gc++;
				}
			}
		}
		return gc * 100 / (double) total;
	}

	@Override
	public String getClassKey() {
		return ID;
	}

	@Override
	public double getVersion() {
		return VERSION;
	}
}
