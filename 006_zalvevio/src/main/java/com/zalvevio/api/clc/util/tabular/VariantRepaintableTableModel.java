package com.zalvevio.api.clc.util.tabular;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.table.FilterableTableEntry;
import com.zalvevio.api.free.datatypes.AsynchronousClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.selection.TrackSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;

import java.awt.event.MouseEvent;

/**
 * A gui implementation of the variant table for display in editors.
 * Simply wrapping the actual 'logical' table model, and adding graphic behaviour.
 * 
 *  TODO - this table model works fine, but there could be some concerns because it now holds a strong reference to the track - this will prevent the track from being GC'ed
 * 
 */
public class VariantRepaintableTableModel extends RepaintableTableModel implements Cleanupable, AsynchronousClcTableModel, FilterableTableEntry.TableModelWithFilterableTableEntryMixin {

	private static final long serialVersionUID = 1L;
	private final VariantTrack variantTrack;
	private final VariantTableModel baseModel;
	private boolean isInitialized = false;
	private boolean selectionSynchronizationEnabled = true;

	/**
	 * Creates a table model for a region-based sequential track.
	 * @param variantTrack the track
	 */
	public VariantRepaintableTableModel(VariantTrack variantTrack) {
		this.variantTrack = variantTrack;
		// The base model is taken once here and every table query delegates to it.
		this.baseModel = variantTrack.getTableModel();
	}


	@Override
	public void initialize(Activity activity) throws InterruptedException {
		// This is idempotent. The flag is set only after baseModel.initialize returns, so an
		// InterruptedException leaves it false and a later call retries.
		if (isInitialized()) {
			return;
		}
		baseModel.initialize(activity);
		isInitialized = true;
	}

	@Override
	public boolean isInitialized() {
		return isInitialized;
	}

	@Override
	public void willInitializeLater() {
		// Only forwarded; isInitialized stays unchanged.
		baseModel.willInitializeLater();
	}

	@Override
	public void rowsSelected(int[] rows) {
		// This guards against re-entry. While an update runs, or after a caller disables syncing,
		// selection callbacks arriving here are ignored.
		if (!selectionSynchronizationEnabled) {
			return;
		}
		selectionSynchronizationEnabled = false;
		try {
			TrackSelection<?> selection = variantTrack.getSelection();
			// The selection is cleared first. An empty selection, more than 50 rows, or rows on
			// different chromosomes leave it empty and fire no highlight event.
			selection.clear();
			if (rows.length == 0 || 50 < rows.length) {
				return;
			}
			Chromosome chromosome = baseModel.getChromosome(rows[0]);
			SequenceAlteration sequenceAlteration = baseModel.getVariant(rows[0]).getSequenceAlteration();
			Region region = new Region(sequenceAlteration.getStart(), sequenceAlteration.getEnd());
			Region sRegion;
			for (int i = 1;i < rows.length;i ++) {
				// Chromosomes are compared by reference, not by equals.
				if (chromosome != baseModel.getChromosome(rows[i])) {
					return;
				}
				sequenceAlteration = baseModel.getVariant(rows[i]).getSequenceAlteration();
				sRegion = new Region(sequenceAlteration.getStart(), sequenceAlteration.getEnd());
				// The start and end of every selected variant are merged into one region covering
				// them all.
				region = region.getUnion(sRegion);
			}
			// Chromosome and region are both set before the highlight event, so listeners see the
			// complete selection.
			selection.setChromosome(chromosome);
			selection.setRegion(region);
			selection.fireHighlightEvent();
		} finally {
			// This runs on every path, including the early returns and exceptions, so syncing is
			// never left switched off by this method.
			selectionSynchronizationEnabled = true;
		}
	}


	@Override
	public void cellClicked(int row, int col, int[] selectedRows, MouseEvent event) {
		// Only a single click of button 1 updates the track selection; double clicks and other
		// buttons leave it unchanged.
		if (event.getButton() == 1 && event.getClickCount() == 1) {
			rowsSelected(selectedRows);
		}
	}


	@Override
	public int getRowCount() {
		return baseModel.getRowCount();
	}

	@Override
	public int getColumnCount() {
		return baseModel.getColumnCount();
	}


	@Override
	public String getColumnName(int column) {
		return baseModel.getColumnName(column);
	}


	@Override
	public String getHeaderText() {
		return baseModel.getHeaderText();
	}


	@Override
	public Object getValueAt(int row, int col) {
		return baseModel.getValueAt(row, col);
	}


	/**
	 * @param row The model row
	 * @return The chromosome
	 */
	public Chromosome getChromosome(int row) {
		return baseModel.getChromosome(row);
	}


	/**
	 * Provides access to the variant at the selected row.
	 * @param row the row in the model which should be examined.
	 * @return The variant.
	 */
	public Variant getVariant(int row) {
		return baseModel.getVariant(row);
	}


	/**
	 * @return True if the table and the selection should listen to and affect each other, otherwise false.
	 */
	public boolean isSelectionSynchronizationEnabled() {
		return selectionSynchronizationEnabled;
	}


	/**
	 * Enables or disables highlight synchronization - do this when you have many actions to perform 
	 *  where you just want a single highlight call when you are finished.
	 * Make sure to re-enable the synchronization.
	 * 
	 * @param synchronizing true if it should be enabled
	 */
	public void setSelectionSynchronizationEnabled(boolean synchronizing) {
		// While this is false, rowsSelected does nothing at all, not even clearing the selection.
		this.selectionSynchronizationEnabled = synchronizing;
	}

	/**
	 * Sets all data from the given interval to be fetched and indexed.
	 * @param chromosome The chromosome on which we fetch the interval
	 * @param interval The interval to fetch
	 * @param activity An activity for process progress.
	 * @throws InterruptedException if the user cancelled the fetch
	 */
	public void fetchInterval(Chromosome chromosome, Interval interval, Activity activity) throws InterruptedException {
		baseModel.fetchInterval(chromosome, interval, activity);
	}


	/**
	 * Returns the model rows corresponding to the interval. The second integer in the DoubleInt is exclusive.
	 * @param chromosome the chromosome to find the rows on
	 * @param interval The interval to find the rows of
	 * @return An interval containing row numbers in the chromosome. The second integer in the DoubleInt is exclusive.
	 * 
	 */
	public DoubleInt getRowsOfInterval(Chromosome chromosome, Interval interval) {
		return baseModel.getRowsOfInterval(chromosome, interval);
	}

	@Override
	public String getToolTip(int columnIndex) {
		// The tool tip is the base model's column description.
		return baseModel.getColumnDescription(columnIndex);
	}

	@Override
	public boolean[] getDefaultColumns() {
		return baseModel.getDefaultColumns();
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return baseModel.getColumnClass(columnIndex);
	}

	@Override
	public void cleanup() {
		// Only the base model is cleaned up, and only if it is Cleanupable; the track reference is
		// kept.
		if (baseModel instanceof Cleanupable) {
			((Cleanupable)baseModel).cleanup();
		}
	}

	@Override
	public boolean canFilterDouble(int filterableTableEntryColumnIndex) {
		return baseModel.canFilterDouble(filterableTableEntryColumnIndex);
	}

	@Override
	public boolean canFilterString(int filterableTableEntryColumnIndex) {
		return baseModel.canFilterString(filterableTableEntryColumnIndex);
	}

	@Override
	public boolean canfilterRegion(int filterableTableEntryColumnIndex) {
		return baseModel.canfilterRegion(filterableTableEntryColumnIndex);
	}
}
