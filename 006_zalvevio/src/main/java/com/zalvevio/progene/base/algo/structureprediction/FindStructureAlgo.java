/*
 * Runs as a platform algorithm that BLASTs each input protein sequence against a curated
 * sequence-to-structure database. For each sequence with hits, it outputs a table of candidate
 * structures ranked by template quality. checkParametersAndInput must run before calculate,
 * because it loads the database and its location that calculate reads; cleanup drops the database
 * again. calculate passes each protein through blastSequence, which searches via a cache and
 * filters hits against the database entries, then tabulates them and adds a history entry.
 * Non-proteins are skipped, and sequences without hits are counted into a warning raised after the
 * tables are posted.
 */
package com.zalvevio.progene.base.algo.structureprediction;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.blast.BlastResult;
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
import com.zalvevio.progene.base.algo.pdbblastdb.SequenceToStructureDatabaseEntry;
import com.zalvevio.progene.base.algo.pdbblastdb.SequenceToStructureDatabaseUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

@Streaming
@NonExclusive(minThreads = 1, maxThreads = 1)
public class FindStructureAlgo extends Algo implements Cleanupable, PermissionController {

  private static final int CURATED_DATABASE_VERSION_REQUIRED = 1;
  private SequenceToStructureDatabase curatedDatabase;
  private String databaseLocation;
  public static long algoVersionUID = 0;

  public FindStructureAlgo(final ApplicationContext applicationContext) {
    super(applicationContext);
  }

  @Override
  public void checkParametersAndInput(final Target<String> problems) {
    super.checkParametersAndInput(problems);

    final Pair<String, SequenceToStructureDatabase> locationAndDatabase =
            SequenceToStructureDatabaseUtils.getDatabase(getApplicationContext(), CURATED_DATABASE_VERSION_REQUIRED,
                    problems);
    this.databaseLocation = locationAndDatabase.left();
    curatedDatabase = locationAndDatabase.right();
  }

  @Override
  public void calculate(final OutputHandler handler, final CallableExecutor objectModificationExecutor) throws
          AlgoException, InterruptedException {

    handler.postStatus(String.format("Using database version %s (created: %s)",
            curatedDatabase.getVersion(),
            curatedDatabase.getFormattedDate()), this);

    // A new BLAST wrapper and cache are created for each calculate call, so cached results do not
    // outlive it.
    final StructureBlast structureBlast = new StructureBlast(databaseLocation);
    final StructureBlastCache cache = new StructureBlastCache(structureBlast);
    final Map<String, SequenceToStructureDatabaseEntry> databaseEntries = curatedDatabase.getEntries();
    int sequencesBlasted = 0;
    int inputSequencesWithNoMatchesFound = 0;
    // Progress starts just above zero before the first search.
    getActivity().setProgress(0.01);

    final List<GeneralClcTabular> results = new ArrayList<GeneralClcTabular>();
    for (final ClcObject inputObject : getInputObjectsIteratorProvider()) {
      if (inputObject instanceof ProteinSequence) {
        // checkStop is called once per protein, before its search.
        checkStop();
        final Sequence sequence = (Sequence) inputObject;
        final List<PdbMatch> candidatesFound = blastSequence(sequence, cache, databaseEntries, handler);
        sequencesBlasted++;
        // Progress is proteins searched over all input objects, non-proteins included; for
        // example, the second protein among four inputs gives 0.5.
        getActivity().setProgress(((double) sequencesBlasted)/((double) getInputObjectsCount()));
        final String status =
                String.format("Found %s structures for %s.", candidatesFound.size(), sequence.getName());
        handler.postStatus(status, this);
        // A sequence with no candidates gets no table and only counts toward the warning.
        if (candidatesFound.isEmpty())
          inputSequencesWithNoMatchesFound++;
        else {
          final GeneralClcTabular table =
                  createTableWithCandidates(candidatesFound, inputObject.getName(), sequence.getString(), databaseEntries);
          createHistoryEntry(table, inputObject, candidatesFound.size());
          results.add(table);
        }
      }
    }
    // All tables are posted together after the loop and before any warning is thrown, so results
    // are still delivered when some sequences had no hits.
    handler.postOutputObjects(results, this);

    if (inputSequencesWithNoMatchesFound > 0) {
      final String message = "No candidate structures found in " + SequenceToStructureDatabase.getDisplayName() +
              TextUtils.pluralize(" database for %s sequence(s).", inputSequencesWithNoMatchesFound);
      throw new AlgoWarningException(message);
    }
  }

  List<PdbMatch> blastSequence(final Sequence sequence, final StructureBlastCache cache,
                               final Map<String, SequenceToStructureDatabaseEntry> databaseEntries,
                               final OutputHandler handler) throws AlgoException {
    final String sequenceName = sequence.getName();
    // The search runs with NullActivity, so it reports no progress of its own; overall progress is
    // set in calculate.
    final BlastResult blastResult = cache.blast(sequenceName, sequence, getApplicationContext(), NullActivity.INSTANCE,
            handler, this);
    // Candidates are the BLAST hits that StructureBlastFilter keeps, given the query string and
    // the database entries.
    final List<PdbMatch> candidatesFound =
            StructureBlastFilter.filterCandidateStructures(blastResult, sequence.getString(), databaseEntries);
    return candidatesFound;
  }

  GeneralClcTabular createTableWithCandidates(final List<PdbMatch> candidates,
                                              final String sequenceName, String sequenceString,
                                              final Map<String, SequenceToStructureDatabaseEntry> databaseEntries) {
    final String tableName = "Structures found for " + sequenceName;
    final String header = "Summary of hits from query: " + sequenceName;

    final FindStructureTabulator tabulator = new FindStructureTabulator();
    GeneralClcTabular.Builder tableBuilder =
            GeneralClcTabular.createBuilder(tableName, header, tabulator.getColumnHeadings(),
                    tabulator.getDefaultColumns());
    // Sorts the caller's list in place by template quality, highest first, because second is
    // compared with first.
    Collections.sort(candidates, new Comparator<PdbMatch>() {
      @Override
      public int compare(final PdbMatch first, final PdbMatch second) {
        return Double.compare(second.getTemplateQuality(), first.getTemplateQuality());
      }
    });
    // Ranks start at 1 in sorted order; each row also gets the database entry for the match's
    // accession, which is null when that accession is absent from the map.
    int rank = 0;
    for (final PdbMatch match : candidates) {
      rank++;
      tableBuilder.addRow(tabulator.getRow(rank, new FindStructureResult(match, sequenceName, sequenceString),
              databaseEntries.get(match.getAccession())));
    }

    final GeneralClcTabular hitsTable = tableBuilder.finish();
    return hitsTable;
  }

  void createHistoryEntry(final GeneralClcTabular table, final ClcObject object,
                          final int candidatesFound) {
    // The history entry refers back to the input object, and one comment, built from the candidate
    // count and the database display name, serves as both the history comment and the table
    // description.
    final HistoryEntry historyEntry = new HistoryEntry(getName(), getApplicationContext());
    historyEntry.addReferredObject(object);
    final String comment = TextUtils.pluralize("Found %s candidate structure(s)", candidatesFound)
            + String.format(" in %s database.", SequenceToStructureDatabase.getDisplayName());
    historyEntry.setComment(comment);
    table.startNoUndoBlock();
    table.setDescription(comment);
    table.addHistory(historyEntry);
    table.endNoUndoBlock();
  }

  @Override
  public void cleanup() {
    // Releases the database; checkParametersAndInput must run again before another calculate.
    curatedDatabase = null;
  }

  @Override
  public AlgoParameters createNewDefaultParameterObject() {
    final AlgoParameters result = super.createNewDefaultParameterObject();
    return result;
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
   * Every permission is reported as denied for any object and seeker, while the notify, warn and
   * reserved permissions below are all empty.
   */
  public Permissions getDeniedPermissions(final ClcObject clcObject, final Object permissionSeeker) {
    return Permissions.ALL_PERMISSIONS;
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
    return Permissions.NO_PERMISSIONS;
  }

  /**
   * The reason text is the algorithm name with " (in progress)" appended.
   */
  public String getReason() {
    return getName() + " (in progress)";
  }
}
