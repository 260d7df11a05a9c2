package com.zalvevio.api.clc.util.tabular;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.AsynchronousClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.selection.TrackSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionFeature;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrackTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.Position;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;

import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A repaintable table model for expression track models. It wraps the model from the
 * expression track.
 */
public class ExpressionTrackRepaintableTableModel extends RepaintableTableModel implements Cleanupable, AsynchronousClcTableModel {
	
	private static final long serialVersionUID = 1L;
	
	private final ExpressionTrack expressionTrack; 

	private final ExpressionTrackTableModel baseModel;
	
	//false while a selection update is in progress, to prevent recursive selection updates
	private boolean selectionSynchronizationEnabled = true;
	
    //has this table model been initialized?
	private boolean isConstructed = false;

	/**
	 * Creates a repaintable table model for an expression track.
	 * 
	 * @param track the track where the model comes from.
	 */
	public ExpressionTrackRepaintableTableModel(ExpressionTrack track) {
		this.expressionTrack = track;
		this.baseModel = track.getTableModel();
	}

	/**
	 * Returns the list of all tags that apply to this model.
	 * Normally only one will be present.
	 * @return the list of all tags that apply to this model
	 */
	public List<String> getTagNames() {
		return baseModel.getTagNames();
	}
	
	@Override
	public void rowsSelected(int[] rows) {
		// While the flag is false, a nested call made while the track selection is being updated
		// returns here without touching the selection. If it was switched off through
		// setSelectionSynchronizationEnabled, every call returns here and the flag stays false.
		if (!selectionSynchronizationEnabled)
			return;
		
		selectionSynchronizationEnabled = false;
		try {
			TrackSelection<?> selection = expressionTrack.getSelection();
		
			// The track selection is cleared before any check, so each early return below leaves
			// the track with no selection rather than the previous one.
			selection.clear();
			// Empty selections and those above 50 rows only clear the track selection; exactly 50
			// rows is still handled.
			if (rows.length == 0 || 50 < rows.length) //ignore very large selections
				return;
			
			int firstRow = rows[0];
			// Only the first row is checked for being on the track; if it is not, the selection
			// stays cleared.
			if (!baseModel.isOnTrack(firstRow))
				return;
			
			Chromosome chromosome = baseModel.getChromosome(firstRow);
			Region region = baseModel.getRegion(firstRow);
			for (int i = 1; i<rows.length; i++) {
				int row = rows[i];
				// Chromosomes are compared by identity. If any selected row lies on another
				// chromosome object, nothing is highlighted.
				if (chromosome != baseModel.getChromosome(row))
					return;
				region = region.getUnion(baseModel.getRegion(row));
			}
			selection.setChromosome(chromosome);
			selection.setRegion(region);
			selection.fireHighlightEvent();
		} finally {
			// Restores the flag after every path, including the early returns and exceptions.
			// Since this point is only reached when the flag was true, this puts back its earlier
			// value.
			selectionSynchronizationEnabled = true;
		}
	}
	
	@Override
	public void initialize(Activity activity) throws InterruptedException {
		// Initialization runs at most once per wrapper. The flag is set only after the base model
		// returns, so an interrupted call is retried on the next call.
		if (isInitialized())
			return;
		baseModel.initialize(activity);
		isConstructed = true;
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
	public void cellClicked(int row, int col, int[] selectedRows, MouseEvent event) {
		// Only a single left click changes the track selection; double clicks and other buttons do
		// nothing here.
		if (event.getButton() == MouseEvent.BUTTON1 && event.getClickCount() == 1 ) //select row
			rowsSelected(selectedRows);
	}

	/**
	 * Returns the number of rows from the model.
	 * 
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	@Override
	public int getRowCount() {
		return baseModel.getRowCount();
	}

	/**
	 * Returns the number of columns in the model.
	 * 
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	@Override
	public int getColumnCount() {
		return baseModel.getColumnCount();
	}

	/**
	 * Returns the name of the column.
	 * 
	 * @see javax.swing.table.TableModel#getColumnName(int)
	 */
	@Override
	public String getColumnName(int column) {
		return baseModel.getColumnName(column);
	}
	
    @Override
    public String getHeaderText() {
        return baseModel.getHeaderText();
    }


	/**
	 * Returns the value of the cell at row and col.
	 * 
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	@Override
	public Object getValueAt(int row, int col) {
		return baseModel.getValueAt(row, col);
	}

	@Override
	public String getToolTip(int columnIndex) {
		return baseModel.getColumnDescription(columnIndex);
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return baseModel.getColumnClass(columnIndex);
	}

	public Region getRegion(int row) {
		return baseModel.getRegion(row);
	}

	public Chromosome getChromosome(int row) {
		return baseModel.getChromosome(row);
	}
	

	/**
	 * Returns true if this model synchronizes its selection to the track selection.
	 * @return true if this table model synchronizes its selection to the track selection;
	 * otherwise returns false
	 */
	public boolean isSelectionSynchronizationEnabled() {
		return selectionSynchronizationEnabled;
	}
	
	/**
	 * Sets if this model will update the track selection whenever rows
	 * are selected in this model.
	 * @param synchronizing the new value
	 */
	public void setSelectionSynchronizationEnabled(boolean synchronizing) {
		// When false, rowsSelected returns at once, so table selections no longer reach the track.
		this.selectionSynchronizationEnabled = synchronizing;
	}

	
	public int getFirstIndexOfPosition(Chromosome chromosome, Position position) {
		return baseModel.getFirstIndexOfPosition(chromosome, position);
	}
	
	@Override
	public void cleanup() {
		// A base model that is not Cleanupable needs no release here, so nothing is done.
		if (baseModel instanceof Cleanupable) {
			((Cleanupable)baseModel).cleanup();
		}
	}
	
	/**
	 * The columns hidden by default in a gene expression track when exon counts are available
	 */
	private static final Set<String> DEFAULT_HIDDEN_COLUMNS_GE_EXON_COUNTS_AVAILABLE; 
	static {
		// These names are matched exactly against column names in getDefaultColumns, so each entry
		// must equal a column name to hide it.
		Set<String> tmp = new HashSet<String>(Arrays.asList(new String[] {
			"Chromosome",
			"Region",
			"Expression value",
			ExpressionFeature.ExpressionFeatureColumns.GENE_LENGTH.getName(),
			ExpressionFeature.ExpressionFeatureColumns.RPKM.getName(),
			ExpressionFeature.ExpressionFeatureColumns.UNIQUE_GENE_READS.getName(),
			ExpressionFeature.ExpressionFeatureColumns.TOTAL_GENE_READS.getName(),
			ExpressionFeature.ExpressionFeatureColumns.RATIO_UNIQUE_TOTAL_EXON.getName(),
			ExpressionFeature.ExpressionFeatureColumns.UNIQUE_EXON_EXON_READS.getName(),
			ExpressionFeature.ExpressionFeatureColumns.TOTAL_EXON_EXON_READS.getName(),
			ExpressionFeature.ExpressionFeatureColumns.UNIQUE_INTRON_READS.getName(),
			ExpressionFeature.ExpressionFeatureColumns.TOTAL_INTRON_READS.getName(),
			ExpressionFeature.ExpressionFeatureColumns.RATIO_INTRON_TOTAL_GENE.getName(),
		}));
		DEFAULT_HIDDEN_COLUMNS_GE_EXON_COUNTS_AVAILABLE = Collections.unmodifiableSet(tmp);
	}
	
	/**
	 * The columns hidden by default in a gene expression track when exon counts are not available
	 */
	private static final Set<String> DEFAULT_HIDDEN_COLUMNS_GE_EXON_COUNTS_UNAVAILABLE; 
	static {
		Set<String> tmp = new HashSet<String>(Arrays.asList(new String[] {
			"Chromosome",
			"Region",
			"Expression value",
			ExpressionFeature.ExpressionFeatureColumns.GENE_LENGTH.getName(),
			ExpressionFeature.ExpressionFeatureColumns.RPKM.getName(),
		}));
		DEFAULT_HIDDEN_COLUMNS_GE_EXON_COUNTS_UNAVAILABLE = Collections.unmodifiableSet(tmp);
	}
	
	/**
	 * The columns hidden by default in a transcripts expression track
	 */
	private static final Set<String> DEFAULT_HIDDEN_COLUMNS_TE; 
	static {
		Set<String> tmp = new HashSet<String>(Arrays.asList(new String[] {
			"Chromosome",
			"Region",
			"Expression value",
			ExpressionFeature.ExpressionFeatureColumns.RPKM.getName(),
			ExpressionFeature.ExpressionFeatureColumns.RELATIVE_RPKM.getName(),
			ExpressionFeature.ExpressionFeatureColumns.TRANSCRIPTS_ANNOTATED.getName(),
			ExpressionFeature.ExpressionFeatureColumns.DETECTED_TRANSCRIPTS.getName(),
			ExpressionFeature.ExpressionFeatureColumns.RATIO_UNIQUE_TOTAL_TRANSCRIPT.getName(),
		}));
		DEFAULT_HIDDEN_COLUMNS_TE = Collections.unmodifiableSet(tmp);
	}
	
	/**
	 * Returns an array containing {@code true} for each column that should be visible by default,
	 * {@code false} for columns that should be hidden.
	 * @return a boolean array with a value for each column in the model.
	 */
	@Override
	public boolean[] getDefaultColumns() {
		int columnCount = getColumnCount();
		boolean[] defaultColumns = new boolean[columnCount];
		Set<String> blacklist = new HashSet<String>();
		
		// With no track, or a view other than "Genes" or "Transcripts", the blacklist stays empty
		// and every column is visible.
		if (expressionTrack != null) {
			String view = expressionTrack.getView();
			
			if (view.equals("Genes")) {
	
				//exon counts available?
				boolean exonCountsAvailable = calcExonCountsAvailable();
				// The exon-count check picks the larger blacklist, which also hides the read-count
				// and ratio columns.
				if (exonCountsAvailable) {
					blacklist.addAll(DEFAULT_HIDDEN_COLUMNS_GE_EXON_COUNTS_AVAILABLE);
				} else {
					blacklist.addAll(DEFAULT_HIDDEN_COLUMNS_GE_EXON_COUNTS_UNAVAILABLE);
				}
				
				//make sure to show the expression value column if read counts are not available
				if (!hasColumn(ExpressionFeature.ExpressionFeatureColumns.TOTAL_GENE_READS.getName())) {
					blacklist.remove("Expression value");
				}
				
			} else if (view.equals("Transcripts")) {
				blacklist.addAll(DEFAULT_HIDDEN_COLUMNS_TE);
				
				//make sure to show the expression value column if read counts are not available
				if (!hasColumn(ExpressionFeature.ExpressionFeatureColumns.TOTAL_TRANSCRIPT_READS.getName())) {
					blacklist.remove("Expression value");
				}
			}
		}
		
		//set visibility
		for (int column = 0; column < columnCount; column++) {
			String columnName = getColumnName(column);
			// The blacklist is matched by exact name, unlike hasColumn, which matches by
			// substring.
			defaultColumns[column] = (!blacklist.contains(columnName));
		}
		
		return defaultColumns;
	}
	
	
	/**
	 * Returns true if either the unique or the total exon read counts are in the table model
	 * @return true if either the unique or the total exon read counts are in the table model
	 */
	private final boolean calcExonCountsAvailable() {
		// Either exon read column alone is enough to count as exon counts available.
		return hasColumn(ExpressionFeature.ExpressionFeatureColumns.TOTAL_EXON_READS.getName()) ||
			hasColumn(ExpressionFeature.ExpressionFeatureColumns.UNIQUE_EXON_READS.getName());
	}
	
	/**
	 * Returns true if there is a column in the table that matches a given name. The column may contain the
	 * name but not equal the name
	 * @param testColumnName the column name to test for
	 */
	private boolean hasColumn(String testColumnName) {
		// Substring match: a column named "X (sample)" counts as having "X". The result is true on
		// the first match and false for a table with no columns.
		for (int column = 0; column<getColumnCount(); column++) {
			String columnName = getColumnName(column);
			if (columnName.contains(testColumnName))
				return true;
		}
		return false;
	}
}
