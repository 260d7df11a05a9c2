/*
 * Runs a BLAST search of each protein sequence input against a sequence-to-structure database,
 * turns the hits into PdbMatch objects, and outputs one table per protein that had any hits, with
 * rows sorted by template quality. checkParametersAndInput must run before calculate, because it
 * sets database and databaseKey, which calculate reads. Proteins without hits get no table; they
 * are counted instead, and calculate ends with a warning naming that count once all tables have
 * been posted.
 */
package com.zalvevio.progene.base.algo.structureprediction;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.structure.base.utils.TextUtils;
import com.zalvevio.progene.base.algo.pdbblastdb.SequenceToStructureDatabase;
import com.zalvevio.progene.base.algo.pdbblastdb.SequenceToStructureDatabaseCache;
import com.zalvevio.progene.base.algo.pdbblastdb.SequenceToStructureDatabaseEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

@Streaming
@NonExclusive(minThreads = 1, maxThreads = 1)
public class FindStructureAlgo extends Algo implements Cleanupable, PermissionController {

	/**
	 * Set in checkParametersAndInput, and set to null again by cleanup, so calculate needs a fresh
	 * check after a cleanup.
	 */
	private SequenceToStructureDatabase database;
	private String databaseKey;

	public static long instanceCounter = 0;

	public FindStructureAlgo(ApplicationContext ac) {
		super(ac);
	}

	@Override
	public void checkParametersAndInput(final Target<String> errorList) {
		super.checkParametersAndInput(errorList);

		/* Find a database compatible with sequence type of the inputs. */
		final Pair<String, SequenceToStructureDatabase> databaseInfo = SequenceToStructureDatabaseCache.findCompatibleDatabase(
				getApplicationContext(), 1, errorList);
		// The key goes to PdbBlastRunner for the search; the database object supplies the version,
		// date and entry map used in calculate.
		databaseKey = databaseInfo.left();
		database = databaseInfo.right();
	}

	@Override
	public void calculate(final OutputHandler output, final CallableExecutor executor) throws AlgoException, InterruptedException {

		output.postStatus(String.format("Using database version %s (created: %s)", database.getVersion(), database.getFormattedDate()), this);

		/* Do the search */
		PdbBlastRunner blastRunner = new PdbBlastRunner(databaseKey);
		// One cache is built per calculate call and shared by all proteins in that run.
		StructureBlastCache structureBlastCache = new StructureBlastCache(blastRunner);

		int noResultsCount = 0;
		int processedSeqs = 0;
		List<GeneralClcTabular> resultTables = new ArrayList<GeneralClcTabular>();
		final Map<String, SequenceToStructureDatabaseEntry> pdbMap = database.getEntries();
		// Progress is set to 0.01 before any search; after that, each processed protein sets it to
		// processed over total inputs, so 3 of 12 gives 0.25.
		getActivity().setProgress(1d / 100d);
		for (ClcObject object : this.getInputObjectsIteratorProvider()) {
			// Objects that are not ProteinSequence are skipped and do not advance processedSeqs.
			if (object instanceof ProteinSequence) {
				// Called once per protein, before its search starts.
				checkStop();
				final ProteinSequence proteinSequence = (ProteinSequence) object;
				List<PdbMatch> resultList = findPdbMatches(proteinSequence, structureBlastCache, pdbMap, output);
				processedSeqs++;
				getActivity().setProgress((double) processedSeqs / (double) getInputObjectsCount());

				output.postStatus(String.format("Found %s structures for %s.", resultList.size(), proteinSequence.getName()), this);

				// An empty result yields no table but still counts toward the final warning.
				if (resultList.isEmpty()) {
					/* Add to counter and continue with next sequence */
					noResultsCount++;
				} else {
					/* Create result table */
					final GeneralClcTabular resultTable = buildResultTable(resultList, object.getName(), proteinSequence.getString(), pdbMap);

					/* Add history entry to table */
					addHistoryEntry(resultTable, object, resultList.size());
					resultTables.add(resultTable);
				}
			}
		}
		// Tables are posted before the warning below is thrown, so proteins with hits still
		// produce output when others had none.
		output.postOutputObjects(resultTables, this);

		/* Message if no matches were found */
		if (noResultsCount > 0) {
			// With noResultsCount 2, the count 2 fills the %s placeholder of the pluralized text.
			String message = "No candidate structures found in " + SequenceToStructureDatabase.getDisplayName() + TextUtils.pluralize(" database for %s sequence(s).", noResultsCount);
			throw new AlgoWarningException(message);
		}
	}

	/**
	 * Perform actual BLAST search and process the results.
	 */
	List<PdbMatch> findPdbMatches(final Sequence query, final StructureBlastCache blastCache, final Map<String, SequenceToStructureDatabaseEntry> pdbMap,
			final OutputHandler output) throws AlgoException {
		String seqName = query.getName();

		/* Fetch the BLAST result for the query. */
		final BlastNativeResult blastNativeResult = blastCache.fetch(seqName, query, getApplicationContext(), NullActivity.INSTANCE, output, this);

		// The query string and the database entries let PdbMatchFinder turn the raw BLAST result
		// into PdbMatch objects.
		return PdbMatchFinder.findMatches(blastNativeResult, query.getString(), pdbMap);
	}

	/**
	 * Build result table from resultList.
	 */
	GeneralClcTabular buildResultTable(final List<PdbMatch> resultList, final String name, final String sequenceUnderStudy,
			final Map<String, SequenceToStructureDatabaseEntry> pdpMap) {

		/* Create table builder */
		final String tableName = "Structures found for " + name;
		final String description = "Summary of hits from query: " + name;

		final StructureTableModel tableModel = new StructureTableModel();
		final GeneralClcTabular.Builder tableBuilder = GeneralClcTabular.createBuilder(tableName, description, tableModel.getColumnNames(), tableModel.getColumnVisibility());

		// Sorts the caller's list in place, in descending order: the arguments to Double.compare
		// are swapped, so a quality of 0.9 comes before 0.7.
		Collections.sort(resultList, new Comparator<PdbMatch>() {

			@Override
			public int compare(PdbMatch p0, PdbMatch p1) {
				return Double.compare(p1.getTemplateQuality(), p0.getTemplateQuality());
			}
		});

		/* Add rows to table builder */
		int rowNo = 0;
		for (PdbMatch match : resultList) {
			// Incremented before use, so row numbers start at 1.
			rowNo++;
			FindStructureResult result = new FindStructureResult(match, name, sequenceUnderStudy);
			// Map.get returns null for an accession not in the map, and that null is passed on to
			// getRowValues unchanged.
			final SequenceToStructureDatabaseEntry db = pdpMap.get(match.getAccession());
			final Object[] values = tableModel.getRowValues(rowNo, result, db);
			tableBuilder.addRow(values);
		}

		return tableBuilder.finish();
	}

	/**
	 * Create a history entry for use when the {@link GeneralClcTabular} will be added to a resource manager.
	 */
	void addHistoryEntry(final GeneralClcTabular resultTable, final ClcObject input, final int size) {

		final HistoryEntry historyEntry = new HistoryEntry(getName(), getApplicationContext());
		historyEntry.addReferredObject(input);
		// The same text becomes the history comment and also the table description, replacing the
		// description given to the builder.
		final String comment = TextUtils.pluralize("Found %s candidate structure(s)", size)
				+ String.format(" in %s database.", SequenceToStructureDatabase.getDisplayName());
		historyEntry.setComment(comment);

		// The description and history changes sit between startNoUndoBlock and endNoUndoBlock, and
		// the two calls must stay paired.
		resultTable.startNoUndoBlock();
		resultTable.setDescription(comment);
		resultTable.addHistory(historyEntry);
		resultTable.endNoUndoBlock();
	}

	@Override
	public void cleanup() {

		// Only the database reference is dropped; databaseKey keeps its value.
		database = null;
	}

	@Override
	public AlgoParameters createNewDefaultParameterObject() {
		return super.createNewDefaultParameterObject();
	}

	@Override
	public String getName() {
		return "Find and Model Structure";
	}

	@Override
	public String getClassKey() {
		return "find_structure_algo";
	}

	@Override
	public double getVersion() {
		return 1.0;
	}

	/**
	 * Every permission is denied on an object, while the notify, warn and reserved sets below are
	 * all empty.
	 */
	public Permissions getDeniedPermissions(final ClcObject object, final Object owner) {
		return Permissions.ALL_PERMISSIONS;
	}

	@Override
	public Permissions getNotifyPermissions(final ClcObject object, final Object owner) {
		return Permissions.NO_PERMISSIONS;
	}

	public Permissions getWarnPermissions(final ClcObject object, final Object owner) {
		return Permissions.NO_PERMISSIONS;
	}

	@Override
	public Permissions getReservedPermissions(final ClcObject object, final Object owner) {
		return Permissions.NO_PERMISSIONS;
	}

	public String getReason() {
		return getName() + " (in progress)";
	}
}
