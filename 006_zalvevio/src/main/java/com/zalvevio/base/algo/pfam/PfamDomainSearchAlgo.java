/*
 * Runs a Pfam domain search over protein sequence inputs as a workflow step and outputs annotated
 * sequences, a result table, or both. The constructor sets up one input channel and two output
 * channels. alignParametersToChannelUse turns the used channels into the addAnnotations and
 * createTable flags, which calculate reads after running the search. calculate shares a
 * temporary-object manager with the search and disposes it on every exit path. Each posted object
 * gets a history entry recording the parameters and inputs.
 */
package com.zalvevio.base.algo.pfam;

import com.zalvevio.api.base.algo.pfam.PfamDomainSearchParameters;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.bioinformatics.pfam.PfamDatabase;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequenceSource;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;

import java.util.List;
import java.util.Set;

/**
 * Declares the step as streaming, with exactly one thread.
 */
@Streaming
@NonExclusive(minThreads = 1, maxThreads = 1)
public class PfamDomainSearchAlgo extends Algo implements PermissionController {
	public static final ChannelDescription<ProteinSequenceSource> SEQUENCES = ChannelDescription.create("Sequences", ProteinSequenceSource.class, "sequences", Multiplicity.AT_LEAST_ONE);
	public static final ChannelDescription<GeneralClcTabular> TABLE_OUTPUT = ChannelDescription.create("Search Result Table", GeneralClcTabular.class, "table");


	public static long algoVersionUID = 3783362397217572000L;


	public PfamDomainSearchAlgo(ApplicationContext applicationContext) {
		super(applicationContext);
		// The input is a modifying channel because calculate annotates these same sequence objects
		// in place and then posts them again on the SEQUENCES output.
		addInputChannel(SEQUENCES.createModifyingInputChannel());
		addOutputChannel(SEQUENCES.createDefaultOutputChannel());
		addOutputChannel(TABLE_OUTPUT.createDefaultOutputChannel());
	}

	@Override
	public String getName() {
		return "Pfam domain search";
	}

	@Override
	public String getClassKey() {
		return "pfam_domain_search";
	}

	@Override
	public double getVersion() {
		return 1.3;
	}


	@Override
	public void checkParametersAndInput(final Target<String> problems) {
		// Reports one problem for each input that is not a protein sequence source, so several bad
		// inputs give several messages.
		for (ClcObject input : getInputObjectsIteratorProvider()) {
			if (!(input instanceof ProteinSequenceSource)) {
				problems.put("Input not of correct type. Expected ProteinSequence, got "+input.getClass().getName());
			}
		}

		final PfamDomainSearchParameters p = getInterpreter(getParameters());
		// The database parameter is resolved through the application context. A missing object is
		// reported as a problem instead of thrown.
		final PfamDatabase db = (PfamDatabase) p.database.getClcObject(getApplicationContext());
		if (db == null) {
			problems.put("No DB given.");
		}
	}


	@Override
	protected PfamDomainSearchParameters getInterpreter(AlgoParameters parameters) {
		return new PfamDomainSearchParameters(parameters);
	}

	@Override
	public void alignParametersToChannelUse(final Set<? extends ChannelDescription<?>> usedChannels, final Target<String> alignmentProblems) {
		// p wraps getParameters(), so these puts set the flags that calculate later reads. With
		// only the table channel used, createTable is true and addAnnotations is false.
		final PfamDomainSearchParameters p = new PfamDomainSearchParameters(getParameters());
		p.createTable.put(usedChannels.contains(TABLE_OUTPUT));
		p.addAnnotations.put(usedChannels.contains(SEQUENCES));
	}


	/**
	 * calculate always runs the search through this overridable method, using the full set of
	 * input objects.
	 */
	protected void doSearch(final PfamDomainSearch search, final PfamDomainSearchParameters p, final Iterable<? extends ClcObject> sequences,
			final Activity activity) throws AlgoException, InterruptedException {
		search.search(p, sequences, activity);
	}

	@Override
	public void calculate(final OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
		// The manager is handed to the search and disposed in the finally block, so temporary
		// objects are released on success, on the early return and on exceptions.
		final TemporaryObjectManager tom = new TemporaryObjectManager();
		final PfamDomainSearchParameters p = getInterpreter(getParameters());
		
		try {
			PfamDomainSearch search = new PfamDomainSearch(getApplicationContext(), tom);
			final KnownEndIteratorProvider<? extends ClcObject> sequences = getInputObjectsIteratorProvider();
			Activity activity = getActivity();
			doSearch(search, p, sequences, activity);
			
			final int resultSize = search.getResultSize();
			// With zero results the step returns before annotating or posting anything, so neither
			// output channel gets an object.
			if (resultSize == 0) {
				handler.postMessage("No pfam domains found", this);
				return;
			}
			handler.postStatus("Got " + resultSize + " results in pfam domains", this);
			if (p.addAnnotations.get()) {
				// Annotation runs through the modification executor before the inputs are read
				// again, so the list posted below holds the annotated objects. The raw cast relies
				// on checkParametersAndInput having flagged inputs of any other type.
				search.annotateInput(objectModificationExecutor);
				final List<ProteinSequenceSource> result = (List) CreateList.from(getInputObjectsIterator());
				for(ProteinSequenceSource seq : result) {
					addFullHistory(seq);
				}
				postToChannel(SEQUENCES, result);
				handler.postOutputObjects(result, this);
			}
			if (p.createTable.get()) {
				// The table is built with a null activity, so this phase reports no progress.
				GeneralClcTabular tbl = search.createTable(NullActivity.INSTANCE);
				addFullHistory(tbl);
				postToChannel(TABLE_OUTPUT, tbl);
				handler.postOutputObjects(tbl, this);
			}
		} finally {
			tom.disposeAll();
		}
	}

	/**
	 * While the step runs, any change to a sequence is denied, and adding features is reserved,
	 * matching the annotation done in calculate.
	 */
	public Permissions getDeniedPermissions(final ClcObject clcObject, final Object permissionSeeker) {
		return Permissions.SEQUENCE_ANY_CHANGE;
	}

	@Override
	public Permissions getNotifyPermissions(final ClcObject clcObject, final Object permissionSeeker) {
		return Permissions.NO_PERMISSIONS;
	}

	public Permissions getWarnPermissions(final ClcObject clcObject, final Object permissionSeeker) {
		return Permissions.NO_PERMISSIONS;
	}

	@Override
	public Permissions getReservedPermissions(final ClcObject clcObject, final Object permissionSeeker) {
		return Permissions.SEQUENCE_ADD_FEATURES;
	}

	/**
	 * Message shown to whoever is refused a permission, built from getName.
	 */
	public String getReason() {
		return getName()+" is currently running. Try again later.";
	}
	
	/**
	 * Called once for each posted object, and each call reads all inputs again to list them in the
	 * history. The no-undo block keeps adding the history entry from becoming an undoable edit.
	 */
	private void addFullHistory(ClcObject targetObj) throws InterruptedException
	{
		targetObj.startNoUndoBlock();
		HistoryEntry h = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(targetObj, this);
		PfamDomainSearchParameters p = getInterpreter(getParameters());
		p.enrichHistoryEntryWithRelevantParameters(h, getApplicationContext(), CreateList.from(getInputObjectsIterator()).toArray(new ClcObject[getInputObjectsCount()]));
		targetObj.addHistory(h);
		targetObj.endNoUndoBlock();
	}

}
