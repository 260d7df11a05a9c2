/*
 * Table model that puts an expression track's own table model into an editor, passing row, column,
 * value, header and tooltip queries straight to it. Selecting or single-clicking rows turns them
 * into one highlighted region in the track's selection when all rows lie on the same chromosome.
 * Initialization goes to the base model and is remembered by a flag. The default visible columns
 * depend on whether the track's view is Genes or Transcripts, and for genes on whether exon read
 * columns exist.
 */
package com.zalvevio.api.clc.util.tabular;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.free.datatypes.AsynchronousClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.selection.TrackSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionFeature;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrackTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;

import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExpressionTrackRepaintableTableModel extends RepaintableTableModel implements Cleanupable,
		AsynchronousClcTableModel {
	private static final long serialVersionUID = 1L;

	private final ExpressionTrack expressionTrack;
	private final ExpressionTrackTableModel baseModel;

	private boolean isConstructed = false;

	/**
	 * Columns hidden by default in the gene view when exon read columns are present. They are
	 * matched by exact column name against getColumnName.
	 */
	private static final Set<String> DEFAULT_HIDDEN_COLUMNS_GE_EXON_COUNTS_AVAILABLE = Collections
			.unmodifiableSet(new HashSet<String>(Arrays.asList(
					new String[] { "Chromosome", "Region", "Expression value",
							ExpressionFeature.ExpressionFeatureColumns.GENE_LENGTH.getName(),
							ExpressionFeature.ExpressionFeatureColumns.RPKM.getName(),
							ExpressionFeature.ExpressionFeatureColumns.UNIQUE_GENE_READS.getName(),
							ExpressionFeature.ExpressionFeatureColumns.TOTAL_GENE_READS.getName(),
							ExpressionFeature.ExpressionFeatureColumns.RATIO_UNIQUE_TOTAL_EXON.getName(),
							ExpressionFeature.ExpressionFeatureColumns.UNIQUE_EXON_EXON_READS.getName(),
							ExpressionFeature.ExpressionFeatureColumns.TOTAL_EXON_EXON_READS.getName(),
							ExpressionFeature.ExpressionFeatureColumns.UNIQUE_INTRON_READS.getName(),
							ExpressionFeature.ExpressionFeatureColumns.TOTAL_INTRON_READS.getName(),
							ExpressionFeature.ExpressionFeatureColumns.RATIO_INTRON_TOTAL_GENE.getName() })));

	/**
	 * Hidden set for the gene view when calcExonCountsAvailable finds no exon read columns. It
	 * hides only location, expression value, gene length and RPKM.
	 */
	private static final Set<String> DEFAULT_HIDDEN_COLUMNS_GE_EXON_COUNTS_UNAVAILABLE = Collections
			.unmodifiableSet(new HashSet<String>(Arrays
					.asList(new String[] { "Chromosome", "Region", "Expression value",
							ExpressionFeature.ExpressionFeatureColumns.GENE_LENGTH.getName(),
							ExpressionFeature.ExpressionFeatureColumns.RPKM.getName() })));

	/**
	 * Hidden set for the transcript view. Any column whose name is not in it stays visible.
	 */
	private static final Set<String> DEFAULT_HIDDEN_COLUMNS_TE = Collections
			.unmodifiableSet(new HashSet<String>(
					Arrays.asList(new String[] { "Chromosome", "Region", "Expression value",
							ExpressionFeature.ExpressionFeatureColumns.RPKM.getName(),
							ExpressionFeature.ExpressionFeatureColumns.RELATIVE_RPKM.getName(),
							ExpressionFeature.ExpressionFeatureColumns.TRANSCRIPTS_ANNOTATED.getName(),
							ExpressionFeature.ExpressionFeatureColumns.DETECTED_TRANSCRIPTS.getName(),
							ExpressionFeature.ExpressionFeatureColumns.RATIO_UNIQUE_TOTAL_TRANSCRIPT.getName() })));

	public ExpressionTrackRepaintableTableModel(ExpressionTrack expressionTrack) {
		this.expressionTrack = expressionTrack;
		baseModel = expressionTrack.getTableModel();
	}

	public List<String> getTagNames() {
		return baseModel.getTagNames();
	}

	@Override
	public void rowsSelected(int[] indices) {
		// The old selection is cleared first, so a selection rejected below still removes any
		// earlier highlight.
		TrackSelection selection = expressionTrack.getSelection();
		selection.clear();

		// only highlight selections of at most 50 rows
		if (indices.length == 0 || 50 < indices.length) {
			return;
		}

		// The first selected row sets the chromosome and the starting region. Each later row
		// widens the region through getUnion.
		Chromosome name = baseModel.getChromosome(indices[0]);
		Region region = baseModel.getRegion(indices[0]);

		for (int i = 1; i < indices.length; i++) {

			// Chromosomes are compared by reference. A row on another chromosome object ends the
			// method with the selection left empty and no highlight event.
			if (name != baseModel.getChromosome(indices[i])) {
				return;
			}
			region = region.getUnion(baseModel.getRegion(indices[i]));
		}

		selection.setChromosome(name);
		selection.setRegion(region);
		// The highlight fires only after both chromosome and region are set.
		selection.fireHighlightEvent();
	}

	@Override
	public void initialize(Activity activity) throws InterruptedException {
		try {
			if (isInitialized()) {
				return;
			}
			baseModel.initialize(activity);
			// The flag is set only after the base model finishes. If initialization is
			// interrupted, isInitialized stays false and a later call tries again.
			isConstructed = true;

		} catch (InterruptedException e) {
			throw e;
		}

	}

	@Override
	public boolean isInitialized() {
		return isConstructed;
	}

	@Override
	public void willInitializeLater() {
		baseModel.willInitializeLater();
	}

	@Override
	public void cellClicked(int rowIndex, int columnIndex, int[] selectedRows, MouseEvent e) {
		// Only a single left click updates the highlight. Double clicks and other buttons leave
		// the track selection untouched.
		if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 1) {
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
	public Object getValueAt(int row, int column) {
		return baseModel.getValueAt(row, column);
	}

	@Override
	public String getToolTip(int column) {
		return baseModel.getColumnDescription(column);
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return baseModel.getColumnClass(columnIndex);
	}

	@Override
	public void cleanup() {
		// Cleanup is passed on only when the base model supports it.
		if (baseModel instanceof Cleanupable) {
			((Cleanupable) baseModel).cleanup();
		}
	}

	@Override
	public boolean[] getDefaultColumns() {

		// Every column starts visible. For a null track, or a view other than Genes or
		// Transcripts, that stays the result.
		boolean[] defaultColumns = ArrayTools.createFilled(getColumnCount(), true);

		if (expressionTrack != null && expressionTrack.getView().equals("Genes")) {
			// Computed once before the loop, because the answer is the same for every column.
			boolean exonCountsAvailable = calcExonCountsAvailable();
			for (int i = 0; i < getColumnCount(); i++) {
				if (exonCountsAvailable) {
					defaultColumns[i] = !DEFAULT_HIDDEN_COLUMNS_GE_EXON_COUNTS_AVAILABLE.contains(getColumnName(i));
				} else {
					defaultColumns[i] = !DEFAULT_HIDDEN_COLUMNS_GE_EXON_COUNTS_UNAVAILABLE.contains(getColumnName(i));
				}
			}
		} else if (expressionTrack != null && expressionTrack.getView().equals("Transcripts")) {
			for (int i = 0; i < getColumnCount(); i++) {
				defaultColumns[i] = !DEFAULT_HIDDEN_COLUMNS_TE.contains(getColumnName(i));
			}
		}
		return defaultColumns;
	}

	/**
	 * Figuring out if exons are availabe is done by looking at the columns and hope it works.
	 * 
	 * @return true if exon values are available.
	 */
	private final boolean calcExonCountsAvailable() {
		// Uses a substring match on column names, so any column whose name contains either phrase
		// counts as evidence that exon counts exist.
		for (int i = 0; i < getColumnCount(); i++) {
			if (getColumnName(i).contains("Total exon reads") || getColumnName(i).contains("Unique exon reads")) {
				return true;
			}
		}
		return false;
	}

}
