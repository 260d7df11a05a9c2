/*
 * Wraps a Swing TableModel and shows a filtered view of its rows without changing the wrapped
 * data. A free-text search or a list of column criteria becomes a MappingStrategy, which runs on a
 * new background thread and puts the indices of matching original rows into a MappingBuilder. The
 * result is installed on the EDT as a MappingTableModel, but only if no newer job has started in
 * the meantime. While a search runs, getRowCount reports zero, and changes to the wrapped model
 * re-run the current search. An optional AdditionalFilter drops rows from every search, and the
 * nested Operator enum decides how each criterion compares a cell value as text, number, date-time
 * or region.
 */
package com.zalvevio.api.clc.plugins.editors.table;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.permutation.PermutationTools;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.tools.HtmlString;
import com.zalvevio.api.base.tools.NumberString;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.BooleanFormatTools;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.NumberTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.primitive.ints.IntegerCollections;
import com.zalvevio.api.base.util.primitive.ints.IntegerList;
import com.zalvevio.api.base.util.table.FilterableTableEntry;
import com.zalvevio.api.base.util.table.RegionTableEntry;
import com.zalvevio.api.free.gui.components.ClcTable;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import org.apache.commons.lang3.StringUtils;

/**
 * TableModel that wraps another {@code TableModel} to add filtering.
 * The values of the original {@code TableModel} are unchanged.
 * {@code SearchTableModel} implements two kinds of filtering: searching by string and searching by criteria.
 *
 * {@code SearchTableModel} is not thread safe and has to be accessed in EDT.
 */
public class SearchTableModel extends AbstractTableModel implements Cleanupable {
  private static final long serialVersionUID = 4455141151956368825L;
  /**
   * Characters that split the entries of a list search string; ISINLIST and ISNOTINLIST use them
   * to find whole entries and to decide whether a search string counts as a list at all.
   */
  private static final Set<Character> SEARCH_STRING_LIST_SEPARATORS =
          CreateSet.of(' ', ',', ';', '\t');
  /**
   * Returned by MappingTableModel.viewIndex on its binary-search path when the given original row
   * is not part of the current filtered view.
   */
  public static final int VIEW_INDEX_NOT_FOUND = -1;

  /**
   * Latch of the most recent background job. It is set when that job's thread starts and counted
   * down when the job ends, and abortSearch waits on it. It stays null until the first background
   * search has begun.
   */
  private final AtomicReference<CountDownLatch> searchTerminationLatch = new AtomicReference<>();
  /**
   * Each background job increments this and keeps its own id. The EDT callback installs the job's
   * mapping only if the id is still the latest, so an older job that finishes late is discarded.
   */
  private final AtomicInteger currentSearchJobId = new AtomicInteger();
  /**
   * The wrapped model. Every search reads its rows from here, and every index a strategy puts into
   * a target is a row index of this model.
   */
  protected TableModel orgTableModel;
  /**
   * Either orgTableModel itself, when unfiltered, or a MappingTableModel over it. All TableModel
   * methods of this class delegate here.
   */
  protected TableModel mappingModel;
  /**
   * Registered on orgTableModel in the constructor so that data changes there re-apply the current
   * filter.
   */
  protected final TableModelListener tableModelListener;
  /**
   * Set this to {@code true} to indicate a search in progress.
   * When jobs that should be interrupted when a search starts call{@link Activity#checkStop()}
   * on the passed activity these jobs will be interrupted.
   */
  protected volatile boolean searchInProgress = false;
  /**
   * Set by abortSearch. The next call to search(MappingStrategy) first sends searchEnded to the
   * listeners and clears it, so listeners see an end before the following start.
   */
  private boolean searchIsAborting = false;
  /**
   * Set this to {@code true} to indicate that a search should be aborted.
   * The search must check if abort is set so that waiting for a search to finish is quicker.
   */
  protected volatile boolean abort = false;
  /**
   * Trimmed, lower-cased text of the last free-text search. It is null when no text search is
   * active, including while a criteria search is active.
   */
  protected String currentSearchString = null;

  /*
   * Listeners
   */
  private final List<SearchListener> searchListeners = new ArrayList<>();
  /**
   * Criteria list of the last criteria search, kept as the same list object that was passed in; it
   * is null after a free-text search.
   */
  private List<SearchCriteria> currentSearchCriteria;
  /**
   * OR/AND mode that belongs to currentSearchCriteria, reused when the listener re-runs that
   * search.
   */
  private boolean curUseOr;
  /**
   * Never null after construction; a missing filter is replaced by an inactive one that includes
   * every row.
   */
  private final AdditionalFilter additionalFilter;

  /**
   * Create a new SearchTableModel based on another TableModel
   *
   * @param tableModel Underlying {@code TableModel} with unsorted data.
   */
  public SearchTableModel(TableModel tableModel) {
    // A null filter makes the other constructor install its pass-through, inactive filter.
    this(null, tableModel);
  }

  /**
   * Create a new SearchTableModel based on another TableModel
   *
   * @param tableModel Underlying {@code TableModel} with unsorted data.
   * @param additionalFilter an {@code AdditionalFilter} to filter away elements even if they would otherwise match
   */
  public SearchTableModel(AdditionalFilter additionalFilter, TableModel tableModel) {
    // The listener is built before registration so that it exists at the moment orgTableModel
    // starts notifying it.
    this.tableModelListener = createTableModelListener();
    this.orgTableModel = tableModel;
    this.mappingModel = tableModel;
    this.orgTableModel.addTableModelListener(tableModelListener);
    if (additionalFilter == null) {
      // Placeholder filter: it accepts every row and reports itself inactive, so every search path
      // treats it as if there were no extra filter.
      additionalFilter = new AdditionalFilter() {
        @Override
        public boolean shouldInclude(int row) {
          return true;
        }

        @Override
        public boolean isActive() {
          return false;
        }
      };
    }
    this.additionalFilter = additionalFilter;
  }

  /**
   * Returns a fresh copy and never null, so callers can change the list without affecting the
   * stored criteria.
   */
  public final List<SearchCriteria> getCurrentSearchCriterias() {
    return this.currentSearchCriteria == null ? new ArrayList<>() : new ArrayList<>(currentSearchCriteria);
  }

  public boolean hasCurrentSearchCriteria() {
    return currentSearchCriteria != null && !currentSearchCriteria.isEmpty();
  }

  public boolean hasCurrentSearchString() {
    return StringUtils.isNotBlank(currentSearchString);
  }

  /*
   * SearchListener management
   */
  /**
   * Add a {@code SearchListener} to listen to changes of the searched state
   *
   * @param searchListener {@code SearchListener} to add as listener
   */
  public final void addSearchListener(SearchListener searchListener) {
    searchListeners.add(searchListener);
  }

  /**
   * Remove a {@code SearchListener} as listener
   *
   * @param searchListener {@code SearchListener} to remove as listener
   */
  public final void removeSearchListener(SearchListener searchListener) {
    searchListeners.remove(searchListener);
  }

  /**
   * Iterates the live list. The first listener that throws stops notification of the remaining
   * ones, and the exception reaches search(MappingStrategy), which then returns without starting
   * the background job.
   */
  protected void notifySearchStarted(Activity activity) throws CannotSearchInCurrentStateException {
    for (SearchListener sl : searchListeners) {
      sl.searchStarted(activity);
    }
  }

  /**
   * Iterates a copy so a listener may remove itself inside searchEnded without breaking the loop.
   */
  protected void notifySearchEnded() {
    for (SearchListener sl : new ArrayList<>(searchListeners)) {
      sl.searchEnded();
    }
  }

  /**
   * The listener re-applies whatever filter is current whenever the wrapped model changes, then
   * forwards the original event.
   */
  protected TableModelListener createTableModelListener() {
    TableModelListener tableModelListener = new TableModelListener() {
      @Override
      public void tableChanged(final TableModelEvent e) {
        Edt.assertOn();
        // The running job's row indices may no longer fit the changed data, and every search entry
        // point returns early while searchInProgress is set, so the job is stopped first.
        if (searchInProgress) {
          abortSearch();
        }

        // With an active additional filter the last strategy is re-run, or the all-rows strategy
        // if there is none, so the filter keeps applying even without a user search.
        if (additionalFilter.isActive()) {
          search(latestOriginalSearch == null ? emptySearch : latestOriginalSearch);
        } else if (currentSearchString == null && currentSearchCriteria == null) {
          reset();
        } else if (currentSearchCriteria != null) {
          search(currentSearchCriteria, curUseOr);
        } else {
          search(currentSearchString);
        }
        // The event is forwarded right after the new search has been started; the new mapping
        // replaces the view asynchronously later.
        fireTableChanged(e);
      }
    };
    return tableModelListener;
  }

  /**
   * Describes the active criteria with one line each. For example, column "Length" with
   * GREATERTHAN and "100" gives "Length > 100.\n". It returns null when no criteria are set, which
   * includes any free-text search.
   */
  public final String getSearchAsStringOrNull() {
    if (!getCurrentSearchCriterias().isEmpty()) {
      final StringBuilder b = new StringBuilder();
      b.append("The filtering applied was:\n");

      for (SearchCriteria sc : getCurrentSearchCriterias()) {
        b.append(getColumnName(sc.getColumnIndex()) + " " + sc.getOperand() + " " + sc.getSearchString() + ".\n");
      }
      return b.toString();
    }

    return null;
  }

  /**
   * Retrieve the {@code Permutation} that maps this table's indices to the original's.
   *
   * @return {@code Permutation}.
   */
  public final Permutation getPermutation() {
    // Without a filtered view, every original row keeps its own position.
    if (!(mappingModel instanceof MappingTableModel)) {
      return PermutationTools.getIdentityPermutation(orgTableModel.getRowCount());
    }
    MappingTableModel mtm = (MappingTableModel) mappingModel;
    int rowCount = mtm.getRowCount();
    // Indexed by original row and holding the view row, or -1 for hidden rows. For example, with 5
    // original rows of which rows 1 and 3 are shown, this gives perm = [-1,0,-1,1,-1] and rowCount
    // 2.
    int[] perm = new int[orgTableModel.getRowCount()];
    Arrays.fill(perm, -1);

    for (int i = 0, n = rowCount; i < n; i++) {
      perm[mtm.modelIndex(i)] = i;
    }

    return PermutationTools.getPermutation(perm, rowCount);
  }

  /**
   * Convert the specified {@code viewIndex} to the original model's corresponding index.
   *
   * @param viewIndex the view index
   * @return model index
   */
  public final int modelIndex(int viewIndex) {
    // Without a mapping, view and model indices are identical.
    return mappingModel instanceof MappingTableModel ? ((MappingTableModel) mappingModel).modelIndex(viewIndex) : viewIndex;
  }

  /**
   * Convert the specified {@code modelIndex} to the mapping models corresponding index.
   * If the element is not in this table model, an index of {@link #VIEW_INDEX_NOT_FOUND} is returned.
   *
   * @param modelIndex the model index
   * @return view index
   */
  public final int viewIndex(int modelIndex) {
    return mappingModel instanceof MappingTableModel ? ((MappingTableModel) mappingModel).viewIndex(modelIndex) : modelIndex;
  }

  /**
   * Indicate that this {@code SearchTableModel} should re-search based on the last successful search
   */
  public void searchAgain() {
    // Only a free-text search is repeated; after a criteria search, or with no search, nothing
    // happens.
    if (currentSearchString != null) {
      search(currentSearchString);
    }
  }

  /**
   * Blocks the caller until the current background job has counted down its latch, and returns at
   * once if no job has ever started or the last one already finished. Setting abort makes
   * strategies that poll it leave their row loops early.
   */
  public final void abortSearch() {
    final CountDownLatch latch = searchTerminationLatch.get();
    if (latch == null) {
      return;
    }

    abort = true;
    try {
      latch.await();
    } catch (InterruptedException ex) {
      // Restores the interrupt flag that the await cleared, so callers further up can still see
      // it.
      Thread.currentThread().interrupt();
    } finally {
      // abort is cleared so the next search is not stopped at once. searchIsAborting makes the
      // next search send searchEnded before its own searchStarted.
      abort = false;
      searchInProgress = false;
      searchIsAborting = true;
    }
  }

  /**
   * Free-text search over all columns. It silently does nothing while another search runs. It
   * clears any criteria, and an empty string falls back to all rows or to the unfiltered model.
   */
  public void search(final String searchString) {
    Edt.assertOn();
    if (searchInProgress) {
      return;
    }

    latestOriginalSearch = null;
    currentSearchCriteria = null;
    if (StringTools.isEmptyOrNull(searchString)) {
      currentSearchString = null;
      if (additionalFilter.isActive()) {
        search(emptySearch);
      } else {
        reset();
      }
      return;
    }

    // The stored copy is trimmed and lower-cased, while the strategy below hands the unmodified
    // searchString to SearchStringHelper.
    currentSearchString = searchString.trim().toLowerCase();

    search(new MappingStrategy() {
      @Override
      public void createMapping(Activity activity, Target<Integer> target) {
        // Runs on the background thread, so the row count is read when the job starts, not when
        // search was called.
        int rowCount = orgTableModel.getRowCount();
        try {
          SearchStringHelper sh = new SearchStringHelper(searchString, true);
          int columnCount = orgTableModel.getColumnCount();
          for (int i = 0; i < rowCount; i++) {
            // checkStop ends the loop through InterruptedException when the activity is stopped;
            // the abort flag set by abortSearch is polled as well.
            activity.checkStop();
            if (abort) {
              return;
            }
            // Progress as a fraction; for example, row 50 of 200 reports 0.25.
            activity.setProgress(i / (double) rowCount);
            // Each row becomes a list of pairs of lower-cased column name and lower-cased display
            // text, which the helper matches against the search string.
            List<SearchStringHelper.SearchableColumn> columns = new ArrayList<>(columnCount);
            for (int j = 0; j < columnCount; j++) {
              String columnName = orgTableModel.getColumnName(j).toLowerCase();
              Object o = orgTableModel.getValueAt(i, j);
              // Icon cells contribute nothing, so they can never make a row match.
              if (o instanceof Icon) { // don't filter on icons
                continue;
              }
              String s = getValueString(o).toLowerCase();
              SearchStringHelper.SearchableColumn searcheable = new SearchStringHelper.SearchableColumn(columnName, s);
              if (1 == j) { // the second column is also matched by prefix
                searcheable.markCheckStartsWith();
              }
              columns.add(searcheable);
            }
            // Rows are visited in ascending order, so a text search always produces a sorted
            // mapping that viewIndex can binary-search.
            if (sh.matches(columns)) {
              target.put(i);
            }
          }
        } catch (InterruptedException ex) {
          // stopped: end the search
        }
      }
    });
  }

  /**
   * Initiate a search with the given {@code mappingStrategy}.
   * This will asynchronously trigger the specified search on a separate thread and the search will replace
   * the displayed mode of how the original {@code TableModel} is represented.
   * <p/>
   * Note that the search mode can only be changed if not search is in progress. If user interaction
   * has to triggered multiple search, it is the responsibility of the caller to not trigger another
   * search before the current search has terminated.
   *
   * @param mappingStrategy {@code MappingStrategy} to use for creating the new view
   */
  protected void search(MappingStrategy mappingStrategy) {
    // The order matters. searchInProgress is set first so getRowCount returns 0, then listeners
    // are told, then the view is refreshed to show no rows, and only then is the background thread
    // started.
    Activity activity = new ProgressMeasurer();
    searchInProgress = true;
    // Settles an end notification still owed from an earlier abort before the new start is
    // announced.
    if (searchIsAborting) {
      notifySearchEnded();
      searchIsAborting = false;
    }
    try {
      // A listener that refuses ends the call here, and no background job is started.
      notifySearchStarted(activity);
    } catch (CannotSearchInCurrentStateException e) {
      return;
    }
    fireTableDataChanged();
    // The all-rows strategy is not remembered, so update() and the listener can still tell that no
    // user search is active.
    if (emptySearch != mappingStrategy) {
      latestOriginalSearch = mappingStrategy;
    }
    final MappingStrategy realMappingStrategy;
    // Wraps the target so that rows rejected by the additional filter never reach the
    // MappingBuilder, whatever the user strategy puts.
    if (additionalFilter.isActive()) {
      realMappingStrategy = (act, target) -> {
        Target<Integer> extraFilter = t -> {
          if (additionalFilter.shouldInclude(t)) {
            target.put(t);
          }
        };
        mappingStrategy.createMapping(act, extraFilter);
      };
    } else {
      realMappingStrategy = mappingStrategy;
    }
    Runnable runnable = () -> {
      // The latch is created on the background thread at job start, and this is the latch
      // abortSearch waits on.
      searchTerminationLatch.set(new CountDownLatch(1));
      try {
        int searchJobId = currentSearchJobId.incrementAndGet();
        MappingBuilder mappingBuilder = new MappingBuilder(orgTableModel);
        activity.setCurrentActivity("Filtering...");
        realMappingStrategy.createMapping(activity, mappingBuilder);
        // The mapping is installed on the EDT. If a newer job has incremented the id, this result
        // is dropped, and searchInProgress stays true until the newer job installs its own.
        SwingUtilities.invokeLater(() -> {
          if (currentSearchJobId.get() == searchJobId) {
            mappingModel = new MappingTableModel(mappingBuilder);
            searchInProgress = false;
            fireTableDataChanged();
            notifySearchEnded();
            searchIsAborting = false;
          }
        });
      } finally {
        // Counting down in finally lets abortSearch stop waiting even when the strategy throws.
        searchTerminationLatch.get().countDown();
      }
    };
    // Each search starts its own plain thread; only one job's result is ever installed, chosen by
    // the job id.
    new Thread(runnable).start();
  }

  /**
   * Filter the model underlying this {@code SearchTableModel} based on the searchCriteria supplied
   *
   * @param searchCriteria {@code List<SearchCriteria>} to filter on
   * @param useOr When {@code true} then at least one criteria must be met.
   *              When {@code false} then all criteria must be met.
   */
  public void search(final List<SearchCriteria> searchCriteria, final boolean useOr) {
    // Criteria search. It silently does nothing while another search runs, and it clears the text
    // search and keeps the passed list itself as the current criteria.
    Edt.assertOn();
    if (searchInProgress) {
      return;
    }

    currentSearchCriteria = searchCriteria;
    currentSearchString = null;
    curUseOr = useOr;
    latestOriginalSearch = null;
    // A list without criteria falls back to all rows when the additional filter is active, and
    // otherwise to the unfiltered model.
    if (Null.isEmpty(searchCriteria)) {
      if (additionalFilter.isActive()) {
        search(emptySearch);
      } else {
        reset();
      }
      return;
    }

    search((activity, target) -> {
      int rowCount = orgTableModel.getRowCount();
      // one iteration per row of the table
      for (int i = 0; i < rowCount; i++) {
        // Starts from the neutral value: false for OR and true for AND.
        boolean fullFilled = useOr ? false : true; // neutral elements of || and &&.
        // Criteria are combined with OR or AND depending on useOr
        for (SearchCriteria sc : searchCriteria) {
          if (useOr) {
            if (criteriaFullFilled(sc, i)) {
              fullFilled = true;
            } else {
              continue;
            }
          } else {
            if (criteriaFullFilled(sc, i)) {
              continue;
            } else {
              fullFilled = false;
            }
          }
          // note if break was not called, the criteria evaluates to true if !useOr, else it is false at this point.
          break;
        }
        if (fullFilled) {
          target.put(i);
        }
        // This strategy only polls abort, once per row after that row is handled; it does not call
        // checkStop.
        if (abort) {
          return;
        }
        // Adding 0. forces floating division; for example, i = 3 of 12 reports 0.25.
        activity.setProgress((i + 0.) / rowCount);
      }
    });
  }

  // true if the criteria is fulfilled to keep the row.
  public boolean criteriaFullFilled(SearchCriteria sc, int rowIndex) {
    // A column index outside the wrapped model's range makes the criterion fail for every row
    // instead of throwing.
    if (sc.columnIndex >= 0 && this.orgTableModel.getColumnCount() > sc.columnIndex) {
      Object o = this.orgTableModel.getValueAt(rowIndex, sc.columnIndex);
      // Icon cells fail every criterion, negated operators such as CONTAINSNOT included.
      if (o instanceof Icon) { // can't apply any criteria to icons
        return false;
      }
      return sc.eval(o);
    }
    return false;
  }

  /**
   * Get this {@code SearchTableModel}'s underlying {@code TableModel}.
   *
   * @return a {@code TableModel}.
   */
  public final TableModel getTableModel() {
    return orgTableModel;
  }

  /**
   * Perform a necessary update of this {@code SearchTableModel} based on the latestOriginalSearch
   */
  public void update() {
    // With an active additional filter there is always a search, using the all-rows strategy if no
    // user search exists. Otherwise the last user strategy is re-run, or the view is reset.
    if (additionalFilter.isActive()) {
      search(latestOriginalSearch == null ? emptySearch : latestOriginalSearch);
    } else if (latestOriginalSearch != null) {
      search(latestOriginalSearch);
    } else {
      reset();
    }
  }

  /**
   * Returns the text shown for a cell value; an empty string for {@code null}.
   */
  private static String getValueString(final Object o) {
    // Display text used by the free-text search and by the string operators. Date-times and dates
    // use the table's own formatters so the text matches what the table shows, and if formatting
    // fails, toString is used instead.
    if (o instanceof LocalDateTime) {
      try {
        final LocalDateTime ldt = (LocalDateTime) o;
        return ldt.format(ClcTable.DATE_TIME_FORMATTER);
      } catch (DateTimeException ignored) {
        return o.toString();
      }
    }
    if (o instanceof LocalDate) {
      final LocalDate ld = (LocalDate) o;
      final LocalDateTime ldt = ld.atStartOfDay();
      try {
        return ldt.format(ClcTable.DATE_FORMATTER);
      } catch (DateTimeException ignored) {
        return o.toString();
      }
    }
    if (o instanceof Date) {
      return o.toString();
    }
    if (o instanceof Number) {
      // Formatted with the default locale, so grouping separators can appear; for example, 1234.5
      // gives "1,234.5" in a US locale. An EQUALS criterion "1234" can still match such a value
      // through the numeric path.
      return NumberFormat.getInstance(Locale.getDefault()).format(o);
    }
    if (o instanceof RegionTableEntry) {
      return o.toString();
    }
    if (o instanceof NumberString) {
      final NumberString numberString = (NumberString) o;
      return numberString.getString();
    }
    if (o instanceof HtmlString) {
      final HtmlString htmlValue = (HtmlString) o;
      return StringTools.stripHtml(htmlValue.getString());
    }
    if (o instanceof Boolean) {
      return BooleanFormatTools.formatBoolean((Boolean) o);
    }
    return o != null ? o.toString() : "";
  }

  /**
   * This method will return null if it does not recognize the type (no exceptions).
   * It will always return the double value of a number if it corresponds to a number
   */
  private static Double tryGetValueDouble(final Object o) {
    // Returns null for every type that is not numeric. A NumberString is compared through its long
    // value and gives null when it has none.
    if (o instanceof Number) {
      final Number number = (Number) o;
      return number.doubleValue();
    }
    if (o instanceof NumberString) {
      final NumberString number = (NumberString) o;
      final Long l = number.getLong();
      return l == null ? null : l.doubleValue();
    }
    return null;
  }

  private static LocalDateTime tryGetValueLocalDateTime(final Object o) {
    if (o instanceof LocalDateTime) {
      return (LocalDateTime) o;
    }
    // A LocalDate becomes midnight of that day, and a Date is converted in the system default
    // zone, so all date types compare as LocalDateTime.
    if (o instanceof LocalDate) {
      final LocalDate localDate = (LocalDate) o;
      return localDate.atStartOfDay();
    }
    if (o instanceof Date) {
      final Date d = (Date) o;
      return LocalDateTime.ofInstant(d.toInstant(), ZoneId.systemDefault());
    }
    return null;
  }

  private static RegionTableEntry<?> tryGetValueRegion(final Object o) {
    if (o instanceof RegionTableEntry) {
      return (RegionTableEntry<?>) o;
    }
    return null;
  }

  /**
   * Reset this {@code SearchTableModel} to show the full underlying {@code TableModel}.
   */
  protected final void reset() {
    // Drops any mapping and shows the wrapped model unfiltered.
    mappingModel = orgTableModel;
    fireTableDataChanged();
  }

  /*
   * TableModel implementation
   */
  @Override
  public final String getColumnName(final int arg0) {
    return mappingModel.getColumnName(arg0);
  }

  @Override
  public final int getRowCount() {
    // Reports no rows while a search runs, because mappingModel is about to be replaced and its
    // rows must not be shown or edited.
    return searchInProgress ? 0 : mappingModel.getRowCount();
  }

  @Override
  public final int getColumnCount() {
    return mappingModel.getColumnCount();
  }

  @Override
  public final Object getValueAt(final int row, final int col) {
    return mappingModel.getValueAt(row, col);
  }

  @Override
  public final Class<?> getColumnClass(int columnIndex) {
    return mappingModel.getColumnClass(columnIndex);
  }

  @Override
  public final boolean isCellEditable(int rowIndex, int columnIndex) {
    return mappingModel.isCellEditable(rowIndex, columnIndex);
  }

  @Override
  public final void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
    // In a filtered view the MappingTableModel translates the row, so the edit lands on the
    // matching original row.
    mappingModel.setValueAt(aValue, rowIndex, columnIndex);
  }

  /**
   * Thrown by a SearchListener from searchStarted to refuse a search; search(MappingStrategy) then
   * returns without starting a job.
   */
  public static final class CannotSearchInCurrentStateException extends Exception {
    private static final long serialVersionUID = 1L;

    public CannotSearchInCurrentStateException() {
    }

    public CannotSearchInCurrentStateException(final String message) {
      super(message);
    }
  }

  /**
   * Interface that must be implemented by classes that wants to modify the work of a <code>SearchTableModel</code>
   */
  public interface SearchListener {
    /**
     * Notification that a search has been started by the <code>SearchTableModel</code>.
     * If the thrown exception is not {@code null} it will stop the ongoing search and no further search
     * is possible
     * @param activity {@code Activity} to report progress on
     * @throws CannotSearchInCurrentStateException in case it is not possible to search in the current state
     */
    public void searchStarted(Activity activity) throws CannotSearchInCurrentStateException;

    /**
     * Notification that a the ongoing search has finished
     */
    public void searchEnded();
  }

  /**
   * The search string parsed once into every type an operator may need, so rows are not reparsed.
   * Each typed field is null when the string does not parse as that type.
   */
  public static class SearchValues {
    private final String searchString;
    private final Integer searchInteger;
    private final Double searchDouble;
    private final LocalDateTime searchLocalDateTime;

    private SearchValues(final String searchString, final Integer searchInteger, final Double searchDouble, final LocalDateTime searchLocalDateTime) {
      this.searchString = searchString;
      this.searchInteger = searchInteger;
      this.searchDouble = searchDouble;
      this.searchLocalDateTime = searchLocalDateTime;
    }

    public static SearchValues fromSearchString(final String searchString) {
      LocalDateTime searchLocalDateTime = null;
      // A 10-character string is parsed as a date at midnight by appending " 00:00", and a
      // 16-character one as a date and time, both with the table's date-time formatter. Other
      // lengths, or a failed parse, leave no date.
      if (searchString.length() == "yyyy-MM-dd".length()) {
        try {
          searchLocalDateTime = LocalDateTime.parse(searchString + " 00:00", ClcTable.DATE_TIME_FORMATTER);
        } catch (DateTimeParseException ignored) {
        }
      } else if (searchString.length() == "yyyy-MM-dd HH:mm".length()) {
        try {
          searchLocalDateTime = LocalDateTime.parse(searchString, ClcTable.DATE_TIME_FORMATTER);
        } catch (DateTimeParseException ignored) {
        }
      }
      Integer searchInteger;
      try {
        // For example, "12" gives 12, while "1.5" or "abc" give null.
        searchInteger = Integer.valueOf(searchString);
      } catch (NumberFormatException e) {
        searchInteger = null;
      }

      Double searchDouble;
      try {
        // NaN and the infinities are accepted only in Java's exact string forms, the same forms
        // isSpecialDouble rejects for the ordering operators.
        if (Double.toString(Double.NaN).equals(searchString)) {
          searchDouble = Double.NaN;
        } else if (Double.toString(Double.NEGATIVE_INFINITY).equals(searchString)) {
          searchDouble = Double.NEGATIVE_INFINITY;
        } else if (Double.toString(Double.POSITIVE_INFINITY).equals(searchString)) {
          searchDouble = Double.POSITIVE_INFINITY;
        } else if (!searchString.contains(",") || (DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator() == ',' && searchString.indexOf(',') == searchString.lastIndexOf(','))) {
          searchDouble = NumberTools.parseDouble(searchString);
        } else {
          searchDouble = null;
        }
      } catch (final NumberFormatException e) {
        searchDouble = null;
      }

      return new SearchValues(searchString, searchInteger, searchDouble, searchLocalDateTime);
    }

  }

  /**
   * Abstraction of a search criteria.
   */
  public static class SearchCriteria {
    /**
     * Index into the wrapped model's columns, checked against its range in criteriaFullFilled.
     */
    private final int columnIndex;
    private final Operator operand;
    private final SearchValues searchValues;

    public SearchCriteria(final Operator operand, final int columnIndex, final String searchString) {
      this.operand = operand;
      this.columnIndex = columnIndex;
      // The string is parsed into all types here, once per criterion.
      this.searchValues = SearchValues.fromSearchString(searchString);
    }

    public Operator getOperand() {
      return operand;
    }

    public String getSearchString() {
      return searchValues.searchString;
    }

    public int getColumnIndex() {
      return columnIndex;
    }

    /**
     * Delegates to the operator's private Object evaluation, which handles FilterableTableEntry
     * cells and plain values.
     */
    public boolean eval(Object o) {
      return operand.eval(o, searchValues);
    }

    /**
     * Enum of possible operators
     */
    public enum Operator {
      /**
       * Case-insensitive substring test. Positive operators use the ANY strategy, so one matching
       * representation or list element is enough.
       */
      CONTAINS(StrategyType.ANY) {
        @Override
        public boolean eval(final String s1, final String s2) {
          return 0 <= s1.toLowerCase().indexOf(s2.toLowerCase());
        }

        @Override
        public boolean canEvalString() {
          return true;
        }

        @Override
        public boolean isValidSearchString(String searchString) {
          // An empty string is rejected because it would be contained in every value; any other
          // string is accepted because this operator handles strings.
          if (searchString == null || searchString.isEmpty()) {
            return false;
          } else {
            return super.isValidSearchString(searchString);
          }
        }

        @Override
        public String toString() {
          return "contains";
        }
      },
      /**
       * Negated operators use the ALL strategy, so every applicable representation and list
       * element must pass.
       */
      CONTAINSNOT(StrategyType.ALL) {
        @Override
        public boolean eval(final String s1, final String s2) {
          return s1.toLowerCase().indexOf(s2.toLowerCase()) < 0;
        }

        @Override
        public boolean canEvalString() {
          return true;
        }

        @Override
        public boolean isValidSearchString(String searchString) {
          if (searchString == null || searchString.isEmpty()) {
            return false;
          } else {
            return super.isValidSearchString(searchString);
          }
        }

        @Override
        public String toString() {
          return "doesn't contain";
        }
      },
      /**
       * Numbers are compared as doubles and date-times with compareTo. NaN and the infinities are
       * not accepted as search strings.
       */
      LESSOREQUALS(StrategyType.ANY) {
        @Override
        public boolean eval(final Number n1, final Number n2) {
          return n1.doubleValue() <= n2.doubleValue();
        }

        @Override
        public boolean canEvalNumber() {
          return true;
        }

        @Override
        public boolean eval(final LocalDateTime d1, final LocalDateTime d2) {
          return d1.compareTo(d2) <= 0;
        }

        @Override
        public boolean canEvalLocalDateTime() {
          return true;
        }

        @Override
        public boolean isValidSearchString(String searchString) {
          return !isSpecialDouble(searchString) && super.isValidSearchString(searchString);
        }

        @Override
        public String toString() {
          return "<=";
        }
      },
      LESSTHAN(StrategyType.ANY) {
        @Override
        public boolean eval(final Number n1, final Number n2) {
          return n1.doubleValue() < n2.doubleValue();
        }

        @Override
        public boolean canEvalNumber() {
          return true;
        }

        @Override
        public boolean eval(final LocalDateTime d1, final LocalDateTime d2) {
          return d1.compareTo(d2) < 0;
        }

        @Override
        public boolean canEvalLocalDateTime() {
          return true;
        }

        @Override
        public boolean isValidSearchString(String searchString) {
          return !isSpecialDouble(searchString) && super.isValidSearchString(searchString);
        }

        @Override
        public String toString() {
          return "<";
        }
      },
      GREATEROREQUALS(StrategyType.ANY) {
        @Override
        public boolean eval(final Number n1, final Number n2) {
          return n1.doubleValue() >= n2.doubleValue();
        }

        @Override
        public boolean canEvalNumber() {
          return true;
        }

        @Override
        public boolean eval(final LocalDateTime d1, final LocalDateTime d2) {
          return 0 <= d1.compareTo(d2);
        }

        @Override
        public boolean canEvalLocalDateTime() {
          return true;
        }

        @Override
        public boolean isValidSearchString(String searchString) {
          return !isSpecialDouble(searchString) && super.isValidSearchString(searchString);
        }

        @Override
        public String toString() {
          return ">=";
        }
      },
      GREATERTHAN(StrategyType.ANY) {
        @Override
        public boolean eval(final Number n1, final Number n2) {
          return n1.doubleValue() > n2.doubleValue();
        }

        @Override
        public boolean canEvalNumber() {
          return true;
        }

        @Override
        public boolean eval(final LocalDateTime d1, final LocalDateTime d2) {
          return 0 < d1.compareTo(d2);
        }

        @Override
        public boolean canEvalLocalDateTime() {
          return true;
        }

        @Override
        public boolean isValidSearchString(String searchString) {
          return !isSpecialDouble(searchString) && super.isValidSearchString(searchString);
        }

        @Override
        public String toString() {
          return ">";
        }
      },
      /**
       * Compares magnitudes. For example, a value of -5 against search 3 tests 5 < 3, which is
       * false.
       */
      ABSLESSTHAN(StrategyType.ANY) {
        @Override
        public boolean eval(final Number n1, final Number n2) {
          return Math.abs(n1.doubleValue()) < Math.abs(n2.doubleValue());
        }

        @Override
        public boolean canEvalNumber() {
          return true;
        }

        @Override
        public boolean isValidSearchString(String searchString) {
          return !isSpecialDouble(searchString) && super.isValidSearchString(searchString);
        }

        @Override
        public String toString() {
          return "abs value <";
        }
      },
      ABSGREATERTHAN(StrategyType.ANY) {
        @Override
        public boolean eval(final Number n1, final Number n2) {
          return Math.abs(n1.doubleValue()) > Math.abs(n2.doubleValue());
        }

        @Override
        public boolean canEvalNumber() {
          return true;
        }

        @Override
        public boolean isValidSearchString(String searchString) {
          return !isSpecialDouble(searchString) && super.isValidSearchString(searchString);
        }

        @Override
        public String toString() {
          return "abs value >";
        }
      },
      /**
       * Unlike the == operator on doubles, NaN equals NaN here, so the search "NaN" finds NaN
       * values.
       */
      EQUALS(StrategyType.ANY) {
        @Override
        public boolean eval(final String s1, final String s2) {
          return s1.equalsIgnoreCase(s2);
        }

        @Override
        public boolean canEvalString() {
          return true;
        }

        @Override
        public boolean eval(final Number n1, final Number n2) {
          double d1 = n1.doubleValue();
          double d2 = n2.doubleValue();
          // For example, d1 = d2 = NaN fails the first test but passes the second, so the result
          // is true.
          return d1 == d2 || Double.isNaN(d1) && Double.isNaN(d2);
        }

        @Override
        public boolean canEvalNumber() {
          return true;
        }

        @Override
        public boolean eval(final LocalDateTime d1, final LocalDateTime d2) {
          return d1.compareTo(d2) == 0;
        }

        @Override
        public boolean canEvalLocalDateTime() {
          return true;
        }

        @Override
        public String toString() {
          return "=";
        }
      },
      /**
       * Consistent with EQUALS: two NaN values count as equal, so this returns false for them.
       */
      NOTEQUALS(StrategyType.ALL) {
        @Override
        public boolean eval(final String s1, final String s2) {
          return !s1.equalsIgnoreCase(s2);
        }

        @Override
        public boolean canEvalString() {
          return true;
        }

        @Override
        public boolean eval(final Number n1, final Number n2) {
          double d1 = n1.doubleValue();
          double d2 = n2.doubleValue();
          return d1 != d2 && (!Double.isNaN(d1) || !Double.isNaN(d2));
        }

        @Override
        public boolean canEvalNumber() {
          return true;
        }

        @Override
        public boolean eval(final LocalDateTime d1, final LocalDateTime d2) {
          return d1.compareTo(d2) != 0;
        }

        @Override
        public boolean canEvalLocalDateTime() {
          return true;
        }

        @Override
        public String toString() {
          return "\u2260";
        }
      },
      /**
       * The region matches when it contains the search value; testOperand passes the parsed double
       * truncated to int, so "12.7" tests 12.
       */
      OVERLAPS(StrategyType.ANY) {
        @Override
        public String toString() {
          return "overlaps";
        }

        @Override
        public boolean eval(final RegionTableEntry<?> value, final int search) {
          return value.contains(search);
        }

        @Override
        public boolean canEvalRegion() {
          return true;
        }
      },
      OVERLAPSNOT(StrategyType.ALL) {
        @Override
        public String toString() {
          return "doesn't overlap";
        }

        @Override
        public boolean eval(final RegionTableEntry<?> value, final int search) {
          return !value.contains(search);
        }

        @Override
        public boolean canEvalRegion() {
          return true;
        }
      },
      /**
       * Case-insensitive prefix test; an empty prefix is rejected as a search string, the same as
       * for CONTAINS.
       */
      STARTSWITH(StrategyType.ANY) {
        @Override
        public boolean eval(final String s1, final String s2) {
          return s1.toLowerCase().startsWith(s2.toLowerCase());
        }

        @Override
        public boolean canEvalString() {
          return true;
        }

        @Override
        public boolean isValidSearchString(String searchString) {
          if (searchString == null || searchString.isEmpty()) {
            return false;
          } else {
            return super.isValidSearchString(searchString);
          }
        }

        @Override
        public String toString() {
          return "starts with";
        }
      },
      /**
       * s1 is the cell text and s2 the search list. s1 must appear as a whole entry bounded by
       * separators or the string ends.
       */
      ISINLIST(StrategyType.ANY) {
        private boolean isSeparator(final char c) {
          return getSeparators().contains(c);
        }

        @Override
        public boolean eval(String s1, String s2) {
          int len1 = s1.length();
          int len2 = s2.length();

          // Empty values are never in a list, and an empty list contains nothing.
          if (len1 == 0 || len2 == 0) {
            return false;
          }

          // s1 must occur in the list s2 as a whole, separator-delimited entry
          s1 = s1.toLowerCase();
          s2 = s2.toLowerCase();
          int index = 0;

          // Each hit is accepted only if it is a whole entry. For example, "ab" in "xab, ab": the
          // hit at 1 follows 'x' and is skipped, and the hit at 5 follows a space and ends the
          // string, so the result is true.
          while ((index = s2.indexOf(s1, index)) != -1) {
            if ((index == 0 || isSeparator(s2.charAt(index - 1))) && (index + len1 == len2 || isSeparator(s2.charAt(index + len1)))) {
              return true;
            }

            ++index;
          }

          return false;
        }

        @Override
        public boolean eval(final Number n1, final String searchString) {
          // Only Integer and Long values are looked up, as decimal strings; for example, 42 in "41
          // 42" is true, and any Double gives false.
          if (!(n1 instanceof Integer) && !(n1 instanceof Long)) {
            return false;
          } else {

            final String valueString = Long.toString(n1.longValue());
            return eval(valueString, searchString);
          }
        }

        @Override
        public boolean canEvalString() {
          return true;
        }

        @Override
        public boolean canEvalValueNumberSearchString() {
          return true;
        }

        @Override
        public boolean canEvalNumber() {
          return true;
        }

        @Override
        public boolean isValidSearchString(String searchString) {
          // Valid only when the search string has at least one separator; for example, "a b" is
          // valid and "ab" is not.
          return isSearchStringAList(searchString);
        }

        @Override
        public String toString() {
          return "is in list";
        }
      },
      ISNOTINLIST(StrategyType.ALL) {
        @Override
        public boolean eval(final String s1, final String s2) {
          // Pure negation of ISINLIST; together with the ALL strategy, the value must be absent
          // from the list in every representation.
          return !ISINLIST.eval(s1, s2);
        }

        @Override
        public boolean eval(final Number n1, final String searchString) {
          return !ISINLIST.eval(n1, searchString);
        }

        @Override
        public boolean canEvalString() {
          return true;
        }

        @Override
        public boolean canEvalValueNumberSearchString() {
          return true;
        }

        @Override
        public boolean canEvalNumber() {
          return true;
        }

        @Override
        public boolean eval(final Number n1, final Number n2) {
          // Numeric form of the negation, using EQUALS and so treating NaN as equal to NaN.
          return !EQUALS.eval(n1, n2);
        }

        @Override
        public boolean isValidSearchString(String searchString) {
          return isSearchStringAList(searchString);
        }

        @Override
        public String toString() {
          return "is not in list";
        }
      };

      /**
       * True as soon as any separator character occurs anywhere in the string.
       */
      private static boolean isSearchStringAList(String searchString) {
        for (Character separator : getSeparators()) {
          if (searchString.contains(separator.toString())) {
            return true;
          }
        }
        return false;
      }

      /**
       * The base overloads all return false, so an operator matches only through the types it
       * overrides.
       */
      public boolean eval(final Number n1, final Number n2) {
        return false;
      }

      public boolean eval(final Number n1, final String searchString) {
        return false;
      }

      public boolean eval(final LocalDateTime d1, final LocalDateTime d2) {
        return false;
      }

      public boolean eval(final RegionTableEntry<?> value, final int search) {
        return false;
      }

      public boolean eval(final String s1, final String s2) {
        return false;
      }

      /**
       * These flags gate which typed eval overloads testOperand and the FilterableTableEntry path
       * call at all.
       */
      public boolean canEvalNumber() {
        return false;
      }
      
      public boolean canEvalValueNumberSearchString() {
        return false;
      }

      public boolean canEvalRegion() {
        return false;
      }

      public boolean canEvalString() {
        return false;
      }

      public boolean canEvalLocalDateTime() {
        return false;
      }

      /**
       * Check if this operator can search with the specified {@code searchString}
       *
       * @param searchString Search criteria to check
       * @return {@code true} if this operator will accept {@code searchString} as valid input
       */
      public boolean isValidSearchString(String searchString) {
        // Operators that handle strings accept any string, unless a constant overrides this.
        // Otherwise the string must parse as a type the operator handles. For example, LESSTHAN
        // with "abc" gives no double and no date, so false; with "10" it gives 10.0, so true.
        if (canEvalString()) {
          return true;
        }
        final SearchValues searchValues = SearchValues.fromSearchString(searchString);
        if (this.canEvalNumber() && searchValues.searchDouble != null) {
          return true;
        }
        if (this.canEvalRegion() && searchValues.searchInteger != null) {
          return true;
        }
        if (this.canEvalLocalDateTime() && searchValues.searchLocalDateTime != null) {
          return true;
        }
        return false;
      }

      // A set of characters which separate the entries of a list of strings.
      private static Set<Character> getSeparators() {
        return SEARCH_STRING_LIST_SEPARATORS;
      }

      /**
       * Dispatches to this constant's strategy, ANY or ALL.
       */
      private <T> boolean applyPredicate(final Iterable<T> iter, final Predicate<T> pred) {
        return strategy.applyPredicate(iter, pred);
      }

      /**
       * A FilterableTableEntry supplies lists of strings, doubles and regions, and each element
       * goes back through this method as a plain value. Under ANY, one matching element in a list
       * the operator handles is enough. Under ALL, a handled non-empty list with any failing
       * element rejects the value, and if no such list exists the value passes.
       */
      private boolean eval(final Object value, final SearchValues searchValues) {
        if (value instanceof FilterableTableEntry) {
          final FilterableTableEntry filterableTableEntry = (FilterableTableEntry) value;
          final List<String> filterStrings = filterableTableEntry.filterStrings();
          final List<Double> filterDoubles = filterableTableEntry.filterDoubles();
          @SuppressWarnings("unchecked")
          final List<RegionTableEntry<?>> filterRegions = filterableTableEntry.filterRegions();
          if (strategy == StrategyType.ANY) { // If none match, then false
            if (canEvalString() && !Null.isEmpty(filterStrings) && applyPredicate(filterStrings, (x) -> eval(x, searchValues))) {
              return true;
            } else if (canEvalNumber() && !Null.isEmpty(filterDoubles) && applyPredicate(filterDoubles, (x) -> eval(x, searchValues))) {
              return true;
            } else if (canEvalRegion() && !Null.isEmpty(filterRegions) && applyPredicate(filterRegions, (x) -> eval(x, searchValues))) {
              return true;
            } else {
              return false;
            } 
          }
          // First must match at least one, then must all match
          if (canEvalString() && !Null.isEmpty(filterStrings) && !applyPredicate(filterStrings, (x) -> eval(x, searchValues))) {
            return false;
          }
          if (canEvalNumber() && !Null.isEmpty(filterDoubles) && !applyPredicate(filterDoubles, (x) -> eval(x, searchValues))) {
            return false;
          }
          if (canEvalRegion() && !Null.isEmpty(filterRegions) && !applyPredicate(filterRegions, (x) -> eval(x, searchValues))) {
            return false;
          }
          return true;
        }
        return evaluateSingleItem(value, searchValues);
      }

      /**
       * Detects Java's exact string forms of NaN and the two infinities; ordering and
       * absolute-value operators use it to refuse them as search strings.
       */
      private static boolean isSpecialDouble(final String searchString) {
        // true for the string forms of NaN and the infinities
        if (Double.valueOf(Double.NaN).toString().equals(searchString)) {
          return true;
        }
        if (Double.valueOf(Double.NEGATIVE_INFINITY).toString().equals(searchString)) {
          return true;
        }
        if (Double.valueOf(Double.POSITIVE_INFINITY).toString().equals(searchString)) {
          return true;
        }
        return false;
      }

      /**
       * Evaluate the current object value against a search string.
       * This method does not support {@code FilterableTableEntry}.
       *
       * @param value the object value to compare against
       * @param searchValues the filtering string converted to different types
       * @return {@code true} if the value passes this operator
       */
      private boolean evaluateSingleItem(final Object value, final SearchValues searchValues) {
        // Builds every representation of the value at once. valueString is never null, because
        // null cells give an empty string, while the other three are null when they do not apply.
        final String valueString = getValueString(value);
        final Double valueDouble = tryGetValueDouble(value);
        final LocalDateTime valueLocalDateTime= tryGetValueLocalDateTime(value);
        final RegionTableEntry<?> valueRegion = tryGetValueRegion(value);
        return testOperand(value, valueString, valueDouble, valueLocalDateTime, valueRegion, searchValues);
      }

      /**
       * Under ANY, the first handled representation that matches gives true. Under ALL, the first
       * handled representation that fails gives false, and true remains when none fails, including
       * when none applies. For example, NOTEQUALS on Integer 5 with search "5": the string test
       * "5" against "5" fails, so the row is rejected.
       */
      private boolean testOperand(final Object value, final String valueString, final Double valueDouble, final LocalDateTime valueLocalDateTime, final RegionTableEntry<?> valueRegion, final SearchValues searchValues) {
        final String searchString = searchValues.searchString;
        final Double searchDouble = searchValues.searchDouble;
        final LocalDateTime searchLocalDateTime = searchValues.searchLocalDateTime;
        if (strategy == StrategyType.ANY) {
          if (canEvalString() && valueString != null && eval(valueString, searchString)) {
            return true;
          } 
          // If NaN value is search for and the search string is exactly "NaN" the search will now match numeric values
          else if (canEvalNumber() && searchDouble != null && valueDouble != null && eval(valueDouble, searchDouble)) {
            return true;
          } else if (canEvalValueNumberSearchString() && value instanceof Number && eval((Number) value , searchString)) {
            return true;
          } else if (canEvalRegion() && searchDouble != null && valueRegion != null && eval(valueRegion, searchDouble.intValue())) {
            return true;
          } else if (canEvalLocalDateTime() && searchLocalDateTime != null && valueLocalDateTime != null && eval(valueLocalDateTime, searchLocalDateTime)) {
            return true;
          } else {
            return false;
          } 
        } else {
         if (canEvalString() && valueString != null && !eval(valueString, searchString)) {
            return false;
          } 
          // If NaN value is search for and the search string is exactly "NaN" the search will now match numeric values
          else if (canEvalNumber() && searchDouble != null && valueDouble != null && !eval(valueDouble, searchDouble)) {
            return false;
          } else if (canEvalValueNumberSearchString() && value instanceof Number && !eval((Number) value , searchString)) {
            return false;
          } else if (canEvalRegion() && searchDouble != null && valueRegion != null && !eval(valueRegion, searchDouble.intValue())) {
            return false;
          } else if (canEvalLocalDateTime() && searchLocalDateTime != null && valueLocalDateTime != null && !eval(valueLocalDateTime, searchLocalDateTime)) {
            return false;
          } else {
            return true;
          } 
        }

      }

      /**
       * Combines a predicate over list elements: ALL for negated operators and ANY for positive
       * ones.
       */
      private enum StrategyType {
        ALL {

          @Override
          <T> boolean applyPredicate(final Iterable<T> iter, final Predicate<T> pred) {
            // Every element is tested without short-circuiting, and an empty iterable gives false
            // because of the wasEmpty term.
            boolean result = true;
            boolean wasEmpty = true;
            for (T item : iter) {
              result &= pred.test(item);
              wasEmpty = false;
            }
            return result & !wasEmpty;
          }

        },
        ANY {

          @Override
          <T> boolean applyPredicate(final Iterable<T> iter, final Predicate<T> pred) {
            // Stops at the first match, and an empty iterable gives false.
            for (T item : iter) {
              if (pred.test(item)) {
                return true;
              }
            }
            return false;
          }

        }, ;

        abstract <T> boolean applyPredicate(Iterable<T> iter, Predicate<T> pred);

      }

      /**
       * Fixed per constant by its constructor argument and read by testOperand, eval and
       * applyPredicate.
       */
      private StrategyType strategy;

      Operator(StrategyType strategyType) {
        this.strategy = strategyType;
      }

    }
  }

  /**
   * Implementations run on the background thread and put original row indices into the target.
   * They should poll abort or the activity so that abortSearch does not wait long.
   */
  protected interface MappingStrategy {
    void createMapping(Activity activity, Target<Integer> target);
  }

  /**
   * Collects the row indices a strategy puts and tracks whether they arrived in non-decreasing
   * order.
   */
  private static final class MappingBuilder implements Target<Integer> {

    private final TableModel tableModel;
    private final IntegerList mapping = IntegerCollections.mutableListOf();
    private boolean isSorted = true;
    private Integer lastValue = null;

    public MappingBuilder(TableModel original) {
      this.tableModel = original;
    }

    @Override
    public void put(Integer n) {
      if(isSorted) {
        if (lastValue == null) {
          lastValue = n;
        } else {
          // Once an index is smaller than the previous one, the order check stops and isSorted
          // stays false for good.
          isSorted = lastValue <= n;
          lastValue = n;
        }
      }
      mapping.add(n);
    }

    boolean isSorted() {
      return isSorted;
    }

    TableModel getTableModel() {
      return tableModel;
    }

    int[] getMapping() {
      // Returns null, meaning identity, when the indices are sorted and as many as the model's
      // rows at this moment. For example, in a 3-row model, putting 0, 1, 2 gives null, while
      // putting 0 and 2 gives [0, 2].
      return isSorted && mapping.size() == tableModel.getRowCount() ? null : mapping.toArray();
    }
    
  }

  /**
   * Read-only view of the wrapped model through the builder's index array; a null array means
   * every row in its original order.
   */
  private static class MappingTableModel extends AbstractTableModel {

    private static final long serialVersionUID = 1L;

    private final TableModel mappedModel;
    private final int[] mapping;
    private final boolean isSorted;

    private MappingTableModel(MappingBuilder builder) {
      mappedModel = builder.getTableModel();
      mapping = builder.getMapping();
      isSorted = builder.isSorted();
    }

    @Override
    public int getRowCount() {
      // With the identity mapping, the count follows the wrapped model live instead of being fixed
      // at build time.
      return mapping == null ? mappedModel.getRowCount() : mapping.length;
    }

    @Override
    public final Object getValueAt(int row, int col) {
      return mappedModel.getValueAt(modelIndex(row), col);
    }

    public final int modelIndex(int viewIndex) {
      return mapping == null ? viewIndex : mapping[viewIndex];
    }

    /**
     * Reverse lookup. A sorted mapping uses binary search and returns VIEW_INDEX_NOT_FOUND for
     * missing rows, while an unsorted one falls back to a linear search over the array.
     */
    public final int viewIndex(int modelIndex) {
      if(mapping == null) {
        return modelIndex;
      }

      if (isSorted) {
        int searchIndex = Arrays.binarySearch(mapping, modelIndex);
        return searchIndex < 0 ? VIEW_INDEX_NOT_FOUND : searchIndex;
      }
      return ArrayTools.indexOf(mapping, modelIndex);
    }

    /*
     * TableModel implementation
     */

    @Override
    public Class<?> getColumnClass(int columnIndex) {
      return mappedModel.getColumnClass(columnIndex);
    }

    @Override
    public String getColumnName(int columnIndex) {
      return mappedModel.getColumnName(columnIndex);
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      // Editability and edits are looked up on the original row that this view row maps to.
      return mappedModel.isCellEditable(modelIndex(rowIndex), columnIndex);
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
      mappedModel.setValueAt(aValue, modelIndex(rowIndex), columnIndex);
    }

    @Override
    public int getColumnCount() {
      return mappedModel.getColumnCount();
    }

  }

  /**
   * All-rows strategy used when the additional filter is active and no user search applies, so the
   * filter alone decides which rows show. It is never stored as latestOriginalSearch.
   */
  private MappingStrategy emptySearch = new MappingStrategy() {
    @Override
    public void createMapping(Activity activity, Target<Integer> target) {
      final int rowCount = orgTableModel.getRowCount();
      try {
        for (int i = 0; i < rowCount; ++i) {
          // Reports progress as row index and total before each row; checkStop and abort can end
          // the loop early, leaving only the rows put so far.
          activity.setProgress(i, rowCount);
          activity.checkStop();
          if (abort) {
            return;
          }
          target.put(i);
        }
      } catch (InterruptedException ignored) {
      }
    }
  };
  /**
   * Last user strategy passed to search(MappingStrategy). The public search methods clear it
   * before starting a new one, and update() and the listener re-run it.
   */
  private MappingStrategy latestOriginalSearch = null;
  List<SearchCriteria> searchCriteria;
  boolean useOr = false;

  @Override
  public void cleanup() {
    // Stops a running search and waits for its thread before the model is released; the listener
    // on the wrapped model is left registered.
    abortSearch();
  }

}
