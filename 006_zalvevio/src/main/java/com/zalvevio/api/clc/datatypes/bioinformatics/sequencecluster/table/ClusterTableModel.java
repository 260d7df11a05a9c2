/*
 * Shows an assembly sequence cluster's conflict rows as a table. The outer model hands each call
 * to the AssemblySequenceClusterBaseTableModel held in tabular and builds its rows on the calling
 * thread the first time they are needed. The inner proxy model instead computes the rows through
 * the update manager and shows a single "Calculating..." row meanwhile. The proxy posts a
 * ClusterTableUpdate when built and after each cluster or feature event. That update calls
 * updateStarted, which installs a row-less model and starts a repaint timer, and later
 * updatedEnded, which installs the computed model. Both models register a listener on the cluster,
 * and cleanup removes it.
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
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterBaseTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterBaseTableModel.Column;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterBaseTableModel.Row;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConflictResolutionMode;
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

final public class ClusterTableModel extends RepaintableTableModel implements Cleanupable{
	private static final long serialVersionUID = -8852621774993934293L;
	private static final String REFERENCE_CONSENSUS_READS_PATTERN = "Reference: {0}. Consensus: {1}. Reads: {2}.";
	private final AssemblySequenceCluster cluster;
	private final boolean isDeNovo;
	private final ObjectListener clusterListener;
	/**
	 * Shared by the outer and proxy models and replaced as a whole, never edited in place; rows
	 * being null means the rows have not been computed yet.
	 */
	public AssemblySequenceClusterBaseTableModel tabular;

	public ClusterTableModel(final AssemblySequenceCluster cluster) {
		this.cluster = cluster;
		this.isDeNovo =  cluster.isDeNovoResult();
		this.tabular = AssemblySequenceClusterBaseTableModel.createWithoutRows(cluster);
		// Any SequenceClusterEvent swaps in a row-less model, so the next row access rebuilds the
		// rows through ensureRowsCalculated.
		this.clusterListener = new ObjectListener() {
			public void eventOccurred(final ObjectEvent e) {
				if(e instanceof SequenceClusterEvent){
					tabular = AssemblySequenceClusterBaseTableModel.createWithoutRows(cluster);
				}
			}
		};
		cluster.addListener(clusterListener);
	}

	/**
	 * Removes only the outer listener; the proxy's cleanup removes its own listener and then calls
	 * this.
	 */
	public void cleanup() {
		cluster.removeListener(clusterListener);
	}

	@Override
	public int getRowCount() {
		// Asking for the row count may compute every row synchronously if they are missing.
		ensureRowsCalculated();
		return this.tabular.getRowCount();
	}

	@Override
	public int getColumnCount() {
		return this.tabular.getColumnCount();
	}

	@Override
	public String getColumnName(final int column) {
		return this.tabular.getColumnName(column);
	}

	@Override
	public int[] getColumnSizes() {
		final int [] sizes = new int[getColumnCount()];
		for(int col = 0; col < sizes.length; col++){
			// Column.getColumn maps the index through isDeNovo, so the same index can name a
			// different column in a de novo result; for example NOTES gets 5 and an unlisted
			// column gets 1.
			sizes[col] = this.sizeFor(Column.getColumn(isDeNovo, col));
		}
		return sizes;
	}

	private  int sizeFor(final Column column) {
		final int sizeChars;
		switch(column){
		case OTHER_RESIDUES:
			sizeChars = 3;
			break;
		case STATUS:
			sizeChars = 2;
			break;
		case NOTES:
			sizeChars = 5;
			break;
		default:
			sizeChars = 1;
			break;
		}
		return sizeChars;
	}

	@Override
	public String getHeaderText() {
		return this.tabular.getHeaderText();
	}

	@Override
	public Object getValueAt(final int rowIndex, final int columnIndex) {
		ensureRowsCalculated();
		return this.tabular.getValueAt(rowIndex, columnIndex);
	}

	@Override
	public Color getBackgroundColor(final int modelRow, final int modelCol, final int viewRow, final int viewCol) {
		ensureRowsCalculated();
		// Only the STATUS cell is coloured, by the conflict colour for an actual conflict or the
		// resolved-conflict colour otherwise; every other cell gets null.
		if(modelCol == Column.STATUS.getColumnIndex(isDeNovo)){
			return FeatureColorMap.getColor(this.tabular.rows.get(modelRow).isActualConflict ? FeatureTypes.CONFLICT : FeatureTypes.RESOLVED_CONFLICT);
		}
		return null;
	}

	/**
	 * Rebuilds the whole model with rows when tabular has none, on whatever thread calls it.
	 */
	public void ensureRowsCalculated() {
		if(this.tabular.rows == null){
			this.tabular = AssemblySequenceClusterBaseTableModel.createWithRows(cluster);
		}
	}

	@Override
	public void rowsSelected(final int[] rowIndices) {
		final Sequence sequence = this.tabular.consensus;
		ensureRowsCalculated();
		// An empty selection clears the consensus selection and stops before any row is read.
		if(rowIndices.length == 0){
			sequence.getSelection().clear();
			return;
		}
		ensureRowsCalculated();
		final List<Interval> intervals = new ArrayList<Interval>();
		// Each selected row adds the intervals of the conflict region at its consensus position,
		// and all of them are merged into one Region.
		for(int i = 0; i < rowIndices.length; i++){
			final Row row = this.tabular.rows.get(rowIndices[i]);
			final int position = row.consensusPosition;
			final Region region = SequenceClusterConflictTools.getConflictRegion(position);
			final Iterator<Interval> it = region.getIntervalIterator();
			while(it.hasNext()){
				intervals.add(it.next());
			}
		}
		// When no interval was collected the selection is cleared; otherwise the merged region
		// becomes the selection and a SequenceCenterSelectionEvent is fired on the consensus.
		if(intervals.isEmpty()){
			sequence.getSelection().clear();
		} else{
			sequence.getSelection().setRegion(new Region(intervals));
			sequence.fireEvent(new SequenceCenterSelectionEvent(sequence));
		}
	}

	@Override
	public ActionGroup getCellActionGroup(final int row, final int col, final int[] selectedRows, final JTable table, final MouseEvent e) {
		ensureRowsCalculated();
		// The group is looked up by name on the shared action manager, so each call overwrites the
		// context left by the previous row.
		final ActionGroup actionGroup =WorkbenchManager.getSharedInstance().getActionManager().findActionGroup("ClusterConflictActionGroup");
		setContext(actionGroup, this.tabular.rows.get(row));
		return actionGroup;
	}

	/**
	 * Uses the row's existing annotation, or builds a suggested conflict annotation when the row
	 * has none. The context is pushed recursively into child groups, and every contained action
	 * must be a ClusterConflictAction or the cast fails.
	 */
	private void setContext(final ActionGroup actionGroup, final Row row) {
		Feature suggestedOrCurrentFeature = row.annotation;
		if(row.annotation == null){
			final int position = row.consensusPosition;
			final Region conflictRegion = SequenceClusterConflictTools.getConflictRegion(position);
			final String conflictText;
			final ConflictResolutionMode crm;
			// When the consensus is the cluster's main sequence, the text and resolution mode come
			// from the conflict tools; otherwise they come from the consensus tools, with the text
			// formatted from the reference, consensus and reads pattern.
			if(this.tabular.consensus == this.cluster.getMainSequence()){
				conflictText = SequenceClusterConflictTools.getConflictText(cluster, position);
				crm = SequenceClusterConflictTools.getConflictResolutionModeAnnotation(cluster);
			} else{
				conflictText = SequenceClusterConsensusTools.getConflictText(cluster, position, REFERENCE_CONSENSUS_READS_PATTERN);
				crm = SequenceClusterConsensusTools.getConflictResolutionMode(cluster);
			}
			suggestedOrCurrentFeature = SequenceClusterConflictTools.getConflictAnnotation(conflictRegion, conflictText, crm);
		}

		for(final Object o : actionGroup.getChildGroups()){
			this.setContext((ActionGroup)o, row);
		}
		for(final Object o : actionGroup.getContainedActions()){
			final ClusterConflictAction action = (ClusterConflictAction)o;
			// The boolean tells the action whether the feature already exists on the row or is
			// only a suggestion.
			action.setContext(this.tabular.consensus, row.annotation != null, suggestedOrCurrentFeature);
		}
	}

	@Override
	public String getDescription(final int row, final int col) {

		return getToolTip(col);
	}

	@Override
	public String getToolTip(final int col) {
		return Column.getColumn(isDeNovo, col).description;
	}

	@Override
	public RowHeightMode getRowHeightMode() {
		// Only the NOTES column is given the fixed maximum row height mode.
		return RowHeightMode.createFixedMax(new int[]{Column.NOTES.getColumnIndex(isDeNovo)});
	}

	/** Proxy model */

	@Override
	public RepaintableTableModel getProxyModel() {
		// Each call builds a new proxy, and each proxy registers its own listener and starts its
		// own background calculation.
		return new ClusterTableProxyModel();
	}
	final class ClusterTableProxyModel extends RepaintableTableModel implements Cleanupable{
		private static final long serialVersionUID = -5271409391835879405L;
		private final Timer repaintTimer;
		private Activity progressMeasurer;
		private final ObjectListener clusterListener;
		ClusterTableProxyModel(){
			// Fires every 500 ms on the Swing event thread while a calculation runs, so the
			// progress text in the status row keeps refreshing.
			repaintTimer = new Timer(500, new ActionListener(){public void actionPerformed(final ActionEvent e) {refreshStatusRow();}	});
			repaintTimer.setRepeats(true);
			// The first calculation is posted before the listener is attached, so it does not
			// depend on any event.
			updateRows();
			clusterListener = new ObjectListener(){
				public void eventOccurred(final ObjectEvent e) {
					if(e instanceof SequenceClusterEvent || e instanceof SequenceFeatureEvent){
						updateRows();
					}
				}
			};
			cluster.addListener(clusterListener);
		}
		@Override public int getColumnCount() 								{return ClusterTableModel.this.getColumnCount();}
		@Override public int[] getColumnSizes() 							{return ClusterTableModel.this.getColumnSizes();}
		@Override public String getHeaderText() 							{return ClusterTableModel.this.getHeaderText();}
		/**
		 * While rows are missing, the proxy reports one status row and never calls the outer
		 * getRowCount, which would compute the rows synchronously.
		 */
		@Override public int getRowCount() 									{if(tabular.rows != null) return ClusterTableModel.this.getRowCount(); return 1;}
		@Override public Object getValueAt(final int rowIndex, final int columnIndex) 						{
			if(tabular.rows != null) return ClusterTableModel.this.getValueAt(rowIndex, columnIndex);
			// Status row contents: a red "Calculating..." in STATUS, the progress description in
			// NOTES, and " _ " in every other column.
			if(columnIndex == Column.STATUS.getColumnIndex(isDeNovo))return 	"<html><b><font color=red>Calculating...</font></b></html>";
			if(columnIndex == Column.NOTES.getColumnIndex(isDeNovo)) return ActivityHelper.getStatusDescription(progressMeasurer);
			return " _ ";
		}
		@Override public String getColumnName(final int column) 				{return ClusterTableModel.this.getColumnName(column);}
		@Override public Color getBackgroundColor(final int modelRow, final int modelCol, final int viewRow, final int viewCol) 		{if(tabular.rows != null) return ClusterTableModel.this.getBackgroundColor(modelRow, modelCol, viewRow, viewCol);return null;}
		@Override public void rowsSelected(final int[] rowIndices) 								{if(tabular.rows != null) ClusterTableModel.this.rowsSelected(rowIndices);}
		@Override public ActionGroup getCellActionGroup(final int row, final int col, final int[] selectedRows, final JTable table, final MouseEvent e) {if(tabular.rows != null) return ClusterTableModel.this.getCellActionGroup(row, col, selectedRows, table, e); return null;}
		/**
		 * Without rows the description falls back to the column tooltip, as the outer
		 * getDescription also does.
		 */
		@Override public String getDescription(final int row, final int col) 						{if(tabular.rows != null) return ClusterTableModel.this.getDescription(row, col);return ClusterTableModel.this.getToolTip(col);}
		@Override public String getToolTip(final int col) 											{return ClusterTableModel.this.getToolTip(col);}
		@Override public RowHeightMode getRowHeightMode() {return ClusterTableModel.this.getRowHeightMode();	}

		/**
		 * Stops the running progress and drops pending updates for this proxy before releasing the
		 * outer model's listener.
		 */
		public void cleanup() {
			cluster.removeListener(clusterListener);
			if(progressMeasurer != null){
				progressMeasurer.stopProcess();
			}
			UpdateManagerFactory.getUpdateManager().invalidateUpdates(this);
			ClusterTableModel.this.cleanup();
		}
		/**
		 * Stopping the previous measurer and invalidating queued updates before posting means a
		 * stale calculation is not applied on top of a newer one.
		 */
		private void updateRows() {
			if(progressMeasurer != null){
				progressMeasurer.stopProcess();
			}
			UpdateManagerFactory.getUpdateManager().invalidateUpdates(this);
			this.progressMeasurer = new ProgressMeasurer();
			UpdateManagerFactory.getUpdateManager().postUpdate(this, new ClusterTableUpdate(cluster, this, progressMeasurer));
		}

		private void setTabular(final AssemblySequenceClusterBaseTableModel tabular){
			ClusterTableModel.this.tabular = tabular;
			// Writes the outer field, so the outer and proxy models both see the new rows, and
			// then notifies the table that all data changed.
			fireTableDataChanged();
		}

		void updateStarted(){
			// Installing a row-less model switches the proxy to its single status row until the
			// result arrives.
			setTabular(AssemblySequenceClusterBaseTableModel.createWithoutRows(cluster));
			repaintTimer.start();
		}

		void updatedEnded(final AssemblySequenceClusterBaseTableModel tabular){
			repaintTimer.stop();
			// Progress is marked complete and the status row repainted once more, so "Rendering
			// table" shows before the computed rows replace it.
			progressMeasurer.setProgress(1.0);
			progressMeasurer.setCurrentActivity("Rendering table");

			refreshStatusRow();
			setTabular(tabular);
		}

		private void refreshStatusRow(){
			// Repaints row 0 only while the status row is the one on screen.
			if(ClusterTableModel.this.tabular.rows == null){
				fireTableRowsUpdated(0, 0);
			}
		}

	}
}
