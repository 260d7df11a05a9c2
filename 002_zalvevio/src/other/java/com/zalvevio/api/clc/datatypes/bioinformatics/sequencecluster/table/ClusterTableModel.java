/*
 * Serves an assembly sequence cluster's conflict rows as a table, delegating columns, values and
 * header text to the tabular field, whose rows stay null until calculated. The outer model fills
 * rows synchronously on first access and drops them again on each SequenceClusterEvent. The inner
 * proxy model calculates them in the background through ClusterTableUpdate and shows a single
 * "Calculating..." row until the result arrives. Selecting rows selects their conflict regions on
 * the consensus, and the cell action group gets the clicked row's conflict annotation. Each model
 * registers a cluster listener that cleanup must remove.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.table;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ActivityHelper;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.clc.gui.framework.update.UpdateManagerFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureColorMap;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceCenterSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceFeatureEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterBaseTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterBaseTableModel.Column;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterBaseTableModel.Row;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterConflictTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterConsensusTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.editors.framework.RowHeightMode;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JTable;
import javax.swing.Timer;

public final class ClusterTableModel
extends RepaintableTableModel implements Cleanupable {

//
// Static data members and constants
//

private static final long    serialVersionUID  = -8852621774993934293L;
/**
 * Pattern with three numbered placeholders, passed to SequenceClusterConsensusTools when the
 * consensus is not the cluster's main sequence.
 */
private static final String REFERENCE_CONSENSUS_READS_PATTERN = "Reference: {0}. Consensus: {1}. Reads: {2}.";

//
// Instance data members
//

private final AssemblySequenceCluster cluster;
/**
 * Fixed at construction; picks the column layout used by Column.getColumn and getColumnIndex, so
 * one column can sit at different indexes in the two layouts.
 */
private final boolean isDeNovo;
private final ObjectListener clusterListener;
/**
 * Replaced, never modified here: by the cluster listener, by ensureRowsCalculated and by the
 * proxy's setTabular. Null rows mean not yet calculated, and a reference taken before
 * ensureRowsCalculated may point to the replaced model.
 */
public AssemblySequenceClusterBaseTableModel tabular;

//
// Constructors
//

/**
 * @param cluster The cluster to create the model from.
 */
public ClusterTableModel(
    final AssemblySequenceCluster cluster) {
  this.cluster = cluster;
  this.isDeNovo = cluster.isDeNovoResult();
  // First create the version without rows.
  this.tabular =
    AssemblySequenceClusterBaseTableModel.createWithoutRows(cluster);
  this.clusterListener = new ObjectListener() {
    @Override
    public void eventOccurred(final ObjectEvent event) {
      // Keeps columns and header current but discards the rows, so the next row access
      // recalculates them.
      if (event instanceof SequenceClusterEvent) {
        tabular =
          AssemblySequenceClusterBaseTableModel.createWithoutRows(cluster);
      }
    }
  };
  // Stays registered until cleanup removes it.
  cluster.addListener(clusterListener);
}

//
// Instance methods
//

@Override
public void cleanup() {
  cluster.removeListener(clusterListener);
}

@Override
public int getRowCount() {
  // The first call after construction or a cluster event calculates all rows on the calling
  // thread.
  ensureRowsCalculated();
  return tabular.getRowCount();
}

@Override
public int getColumnCount() {
  return tabular.getColumnCount();
}

@Override
public String getColumnName(final int columnIndex) {
  return tabular.getColumnName(columnIndex);
}

@Override
public int[] getColumnSizes() {
  final int[] columnSizes = new int[getColumnCount()];
  for (int i = 0;
       i < columnSizes.length;
       i++) {
    // Each index is mapped to its column through the layout chosen by isDeNovo before a weight is
    // picked.
    final Column column = Column.getColumn(isDeNovo, i);
    columnSizes[i] = sizeFor(column);
  }
  return columnSizes;
}

/**
 * Weights by column kind: status 2, notes 5, other residues 3, any other column 1; a table of
 * status, notes and one more column totals 8, notes taking 5 of it.
 */
private int sizeFor(
    final Column column) {
  switch (column) {
  case STATUS:
    return 2;
  case NOTES:
    return 5;
  case OTHER_RESIDUES:
    return 3;
  default:
    return 1;
  }
}


@Override
public String getHeaderText() {
  return tabular.getHeaderText();
}

@Override
public Object getValueAt(
    final int rowIndex,
    final int columnIndex) {
  ensureRowsCalculated();
  return tabular.getValueAt(rowIndex, columnIndex);
}

/**
 * Calculates rows synchronously, without a progress measurer, only when none exist; the proxy
 * model checks for rows before delegating to avoid this path.
 */
public void ensureRowsCalculated() {
  if (tabular.rows == null) {
    this.tabular = AssemblySequenceClusterBaseTableModel.createWithRows(cluster);
  }
}

@Override
public Color getBackgroundColor(final int rowStart, final int columnStart, final int rowEnd, final int columnEnd) {
  ensureRowsCalculated();
  // Only the status column gets a colour, taken from the row at rowStart: the conflict colour for
  // an actual conflict, the resolved-conflict colour otherwise; every other column gets null.
  if (columnStart == Column.STATUS.getColumnIndex(isDeNovo)) {
    final Row row = (Row) tabular.rows.get(rowStart);
    if (row.isActualConflict) {
      return FeatureColorMap.getColor(FeatureTypes.CONFLICT);
    }
    else {
      return FeatureColorMap.getColor(FeatureTypes.RESOLVED_CONFLICT);
    }
  }
  return null;
}

@Override
public void rowsSelected(final int[] selectedRows) {
  final Sequence consensus = tabular.consensus;
  ensureRowsCalculated();
  // An empty selection clears the consensus selection instead of setting an empty region.
  if (selectedRows.length == 0) {
    consensus.getSelection().clear();
  }
  else {
    ensureRowsCalculated();
    // Intervals of every selected row's conflict region go into one list, so a multi-row selection
    // becomes a single multi-interval region.
    final List regions = new ArrayList();
    for (int i = 0;
         i < selectedRows.length;
         i++) {
      final Row row = (Row) tabular.rows.get(selectedRows[i]);
      final Region conflictRegion = SequenceClusterConflictTools.getConflictRegion(row.consensusPosition);
      for (Iterator ii = conflictRegion.getIntervalIterator(); ii.hasNext();) {
        regions.add(ii.next());
      }
    }
    // Only a non-empty region is set, followed by a centre-selection event fired on the consensus.
    if (regions.isEmpty()) {
      consensus.getSelection().clear();
    }
    else {
      consensus.getSelection().setRegion(new Region(regions));
      consensus.fireEvent(new SequenceCenterSelectionEvent(consensus));
    }
  }
}

@Override
public ActionGroup getCellActionGroup(final int rowIndex, final int columnIndex, final int[] selectedRows,
                                      final JTable table, final MouseEvent event) {
  ensureRowsCalculated();
  // The same shared group is looked up on every call and re-contexted for this row, overwriting
  // the previous row's context.
  final ActionGroup cellActionGroup =
    WorkbenchManager.getSharedInstance().getActionManager().findActionGroup(ClusterConflictActionGroup.ID);
  setContext(cellActionGroup, (Row) tabular.rows.get(rowIndex));
  return cellActionGroup;
}

/**
 * Walks the group tree depth first, giving each contained action the consensus, whether the row
 * already has a stored annotation, and either that annotation or one built from the row's
 * consensus position.
 */
private void setContext(
    final ActionGroup actionGroup,
    final Row row) {
  Feature conflictAnnotation = row.annotation;
  if (row.annotation == null) {
    final Region conflictRegion =
      SequenceClusterConflictTools.getConflictRegion(row.consensusPosition);
      // Text and resolution mode come from SequenceClusterConflictTools when the consensus is the
      // main sequence, otherwise from SequenceClusterConsensusTools with the
      // reference/consensus/reads pattern.
      if (tabular.consensus == cluster.getMainSequence()) {
        conflictAnnotation = SequenceClusterConflictTools.getConflictAnnotation(
          conflictRegion,
          SequenceClusterConflictTools.getConflictText(cluster, row.consensusPosition),
          SequenceClusterConflictTools.getConflictResolutionModeAnnotation(cluster));
      }
      else {
        conflictAnnotation = SequenceClusterConflictTools.getConflictAnnotation(
          conflictRegion,
          SequenceClusterConsensusTools.getConflictText(cluster, row.consensusPosition, REFERENCE_CONSENSUS_READS_PATTERN),
          SequenceClusterConsensusTools.getConflictResolutionMode(cluster));
      }
  }
  for (final ActionGroup actionGroup2 : (List<ActionGroup>) (List) actionGroup.getChildGroups()) {
    setContext(actionGroup2, row);
  }
  // Every contained action at every level must be a ClusterConflictAction, or this cast throws
  // ClassCastException.
  for (final ClusterConflictAction clusterConflictAction : (List<ClusterConflictAction>) (List) actionGroup.getContainedActions()) {
    clusterConflictAction.setContext(tabular.consensus, row.annotation != null, conflictAnnotation);
  }
}

@Override
public String getDescription(final int rowIndex, final int columnIndex) {
  return getToolTip(columnIndex);
}

@Override
public String getToolTip(final int columnIndex) {
  return Column.getColumn(isDeNovo, columnIndex).description;
}

@Override
public RowHeightMode getRowHeightMode() {
  // Only the notes column index is passed to createFixedMax.
  return RowHeightMode.createFixedMax(new int[] {
    Column.NOTES.getColumnIndex(isDeNovo)
  });
}

@Override
public RepaintableTableModel getProxyModel() {
  // Each call builds a new proxy that at once posts a background calculation and registers its own
  // listener, so each one needs cleanup.
  return new ClusterTableProxyModel();
}

/**
 * Shares the outer model's tabular field: delegates to the outer model once rows exist, otherwise
 * shows one placeholder row with the calculation's progress.
 */
final class ClusterTableProxyModel
extends RepaintableTableModel
implements Cleanupable {

  private static final long serialVersionUID = -5271409391835879405L;

  private final Timer repaintTimer;
  private Activity progressMeasurer;
  private final ObjectListener clusterListener;

  ClusterTableProxyModel() {
    // Fires every 500 ms while a calculation runs so the progress text in the placeholder row is
    // repainted.
    this.repaintTimer = new Timer(500, new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        refreshStatusRow();
      }
    });
    this.repaintTimer.setRepeats(true);
    // The first calculation is posted from the constructor, before the listener is registered.
    updateRows();
    clusterListener = new ObjectListener() {
      @Override
      public void eventOccurred(final ObjectEvent event) {
        // Feature events also restart the calculation, unlike the outer listener, which reacts to
        // cluster events only.
        if (event instanceof SequenceClusterEvent || event instanceof SequenceFeatureEvent) {
          updateRows();
        }
      }
    };
    cluster.addListener(clusterListener);
  }

  @Override
  public int getColumnCount() {
    return ClusterTableModel.this.getColumnCount();
  }

  @Override
  public int[] getColumnSizes() {
    return ClusterTableModel.this.getColumnSizes();
  }

  @Override
  public String getHeaderText() {
    return ClusterTableModel.this.getHeaderText();
  }

  @Override
  public int getRowCount() {
    // While rows are null, exactly one placeholder row is reported.
    return ClusterTableModel.this.tabular.rows!=null ? ClusterTableModel.this.getRowCount() : 1;
  }

  @Override
  public Object getValueAt(
      final int rowIndex,
      final int columnIndex) {
    if (ClusterTableModel.this.tabular.rows!=null) {
      return ClusterTableModel.this.getValueAt(rowIndex, columnIndex);
    }
    else if (columnIndex == Column.STATUS.getColumnIndex(isDeNovo)) {
      return "<html><b><font color=red>Calculating...</font></b></html>";
    }
    else if (columnIndex == Column.NOTES.getColumnIndex(isDeNovo)) {
      return ActivityHelper.getStatusDescription(progressMeasurer);
    }
    return " _ ";
  }

  @Override
  public String getColumnName(
      final int columnIndex) {
    return ClusterTableModel.this.getColumnName(columnIndex);
  }

  @Override
  public Color getBackgroundColor(final int rowStart, final int columnStart, final int rowEnd, final int columnEnd) {
    if (ClusterTableModel.this.tabular.rows!=null) {
      return ClusterTableModel.this.getBackgroundColor(rowStart, columnStart, rowEnd, columnEnd);
    }
    else {
      return null;
    }
  }

  @Override
  public void rowsSelected(final int[] selectedRows) {
    // Selections made while calculating are ignored.
    if (ClusterTableModel.this.tabular.rows!=null) {
      ClusterTableModel.this.rowsSelected(selectedRows);
    }
  }

  @Override
  public ActionGroup getCellActionGroup(final int rowIndex, final int columnIndex, final int[] selectedRows,
                                        final JTable table, final MouseEvent event) {
    if (ClusterTableModel.this.tabular.rows!=null) {
      return ClusterTableModel.this.getCellActionGroup(rowIndex, columnIndex, selectedRows, table, event);
    }
    else {
      return null;
    }
  }

  @Override
  public String getDescription(final int rowIndex, final int columnIndex) {
    // Either branch yields the column tooltip, since the outer getDescription ignores the row.
    return ClusterTableModel.this.tabular.rows!=null ? ClusterTableModel.this.getDescription(rowIndex, columnIndex) : ClusterTableModel.this.getToolTip(columnIndex);
  }

  @Override
  public String getToolTip(final int columnIndex) {
    return ClusterTableModel.this.getToolTip(columnIndex);
  }

  @Override
  public RowHeightMode getRowHeightMode() {
    return ClusterTableModel.this.getRowHeightMode();
  }

  @Override
  public void cleanup() {
    // Removes this proxy's listener, stops a running calculation and invalidates its pending
    // updates; the outer cleanup then removes the outer listener.
    ClusterTableModel.this.cluster.removeListener(clusterListener);
    if (progressMeasurer != null) {
      progressMeasurer.stopProcess();
    }
    UpdateManagerFactory.getUpdateManager().invalidateUpdates(this);
    ClusterTableModel.this.cleanup();
  }

  private void updateRows() {
    // Stops the running calculation and invalidates updates pending for this model before posting
    // a new one with a fresh progress measurer.
    if (progressMeasurer != null) {
      progressMeasurer.stopProcess();
    }
    UpdateManagerFactory.getUpdateManager().invalidateUpdates(this);
    progressMeasurer = new ProgressMeasurer();
    UpdateManagerFactory.getUpdateManager().postUpdate(this, new ClusterTableUpdate(cluster, this, progressMeasurer));
  }

  private void setTabular(AssemblySequenceClusterBaseTableModel tabular) {
    ClusterTableModel.this.tabular = tabular;
    // Notifies listeners that all data changed, since the row count can go from one placeholder to
    // many rows or back.
    fireTableDataChanged();
  }

  void updateStarted() {
    // Called from ClusterTableUpdate.performDummyUpdate: drops the current rows so the placeholder
    // shows, then starts the repeating repaint.
    setTabular(AssemblySequenceClusterBaseTableModel.createWithoutRows(cluster));
    repaintTimer.start();
  }

  void updatedEnded(final AssemblySequenceClusterBaseTableModel model) {
    // Called from ClusterTableUpdate.performRealUpdate. The status row is refreshed with
    // "Rendering table" at full progress before the swap; an interrupted calculation delivers a
    // model without rows, so the placeholder stays with the timer stopped.
    repaintTimer.stop();
    progressMeasurer.setProgress(1.0);
    progressMeasurer.setCurrentActivity("Rendering table");
    refreshStatusRow();
    setTabular(model);
  }

  private void refreshStatusRow() {
    // Repaints only row 0, and only while the placeholder is shown.
    if (ClusterTableModel.this.tabular.rows == null) {
      fireTableRowsUpdated(0, 0);
    }
  }
}

}
/*No code after this point*/
