/*
 * Shows a list of primer tuples as a single-selection table and, when a row is picked, selects the
 * matching primer regions on the template the tuples were designed on. initEditorInstance stores
 * the PrimerTupleList from the first data object before the inherited setup runs. createTable
 * builds a table that renders Double cells through a locale-aware renderer and shows a tooltip for
 * each cell. createModelView attaches the selection listener that maps the chosen view row back to
 * a tuple index, and cleanupInner detaches that same listener, so createModelView has to run
 * before cleanup.
 */
package com.zalvevio.plugins.editors;

import com.zalvevio.api.clc.datatypes.bioinformatics.primer.AlignmentPrimer;
import com.zalvevio.api.clc.datatypes.bioinformatics.primer.Primer;
import com.zalvevio.api.clc.datatypes.bioinformatics.primer.PrimerTuple;
import com.zalvevio.api.clc.datatypes.bioinformatics.primer.PrimerTupleList;
import com.zalvevio.api.clc.plugins.editors.table.SearchTableModel;
import com.zalvevio.api.clc.plugins.editors.table.TableSorter;
import com.zalvevio.api.free.actions.framework.toolbar.ClipBoardSupport;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.SimplePosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.components.ClcTable;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;

public final class PrimerGeneTableEditor extends PrimerTableEditor implements UserSettingsStateable {

	public final static String PLUGIN_GROUP = "genestd";

	/**
	 * Set from data[0] in initEditorInstance; the selection listener reads tuples from it by model
	 * row index.
	 */
	private PrimerTupleList tupleList=null;
	
	/**
	 * Kept so cleanupInner can remove exactly the listener that createModelView registered.
	 */
	private ListSelectionListener selectionListener;

	private final DecimalFormat decimalFormat = new DecimalFormat();

	@Override
	protected void cleanupInner() {
		super.cleanupInner();
		// Without this removal the selection model would keep calling back into this editor after
		// cleanup.
		table.getSelectionModel().removeListSelectionListener(selectionListener);
	}

    @Override
    public boolean isDefaultEditor() {
        return true;
    }

	@Override
	public void initEditorInstance(WorkbenchManager manager, ClcObject[] data, Workspace workspace)  {
        decimalFormat.setMaximumFractionDigits(2);
		// The cast throws ClassCastException unless the first data object is a PrimerTupleList; it
		// is assigned before the superclass initialisation, so the field is already set for
		// anything that setup triggers.
		tupleList = (PrimerTupleList)data[0];
		super.initEditorInstance(manager, data, workspace);
	}

	@Override
    protected int getInitialSortingStatus() {
    	return -1;
    }
	
	@Override
	protected ClcTable createTable() {
		return new ClcTable(manager,sorter){
			private static final long serialVersionUID = 52496195725627447L;

			{
				// Columns keep their own widths instead of being squeezed to fit, so the table can
				// grow wider than its viewport.
				setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			}

			/* Renderer for double values, created lazily for the editor's current locale.
			 */
			private ClcDoubleRendererMaxDecimal maxDecimalRenderer = null;

			private ClcDoubleRendererMaxDecimal getMaxDecimalRenderer() {
				// A new renderer is built when none exists yet, and also on every call while the
				// editor's locale field is null.
				if (maxDecimalRenderer == null || PrimerGeneTableEditor.this.locale == null) {
					maxDecimalRenderer = new ClcTable.ClcDoubleRendererMaxDecimal(PrimerGeneTableEditor.this.getCurrentLocale());
				}
				return maxDecimalRenderer;
			}

			@Override
			public String getToolTipText(MouseEvent e) {
				int col = columnAtPoint(e.getPoint());
				int row = rowAtPoint(e.getPoint());
				// Points outside any cell, or rows past the editor table's row count, get an empty
				// tooltip.
				if (col < 0 || row < 0 || row >= PrimerGeneTableEditor.this.table.getRowCount()) {
					return "";
				}
				// The sorter converts the view row to a model row and getModelCol converts the
				// view column, so the description matches the sorted display.
				int modelRow = ((TableSorter)PrimerGeneTableEditor.this.table.getModel()).modelIndex(row);
				return PrimerGeneTableEditor.this.getTableModel().getDescription(modelRow, PrimerGeneTableEditor.this.getModelCol(col)).toString();
			}

    @Override
    public TableCellRenderer getDefaultRenderer(Class<?> columnClass) {
        // Only Double columns use the max-decimal renderer; all other column types keep the
        // inherited default.
        if (Double.class.equals(columnClass)) {
            return getMaxDecimalRenderer();
        }
        return super.getDefaultRenderer(columnClass);
    }

    @Override
    public boolean canDoClipOperation(String actionCommand) {
        // A clipboard action is allowed only when both ClipBoardSupport, with this fixed flag set,
        // and the inherited check accept it.
        return ClipBoardSupport.getCanDoOperation(true, false, false, false, actionCommand)  && super.canDoClipOperation(actionCommand);
    }
		};
		
	}
	
    @Override
    protected JComponent createModelView() {
        JComponent v = super.createModelView();
        // Single selection means the listener below always deals with at most one row.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        ListSelectionModel rowSM = table.getSelectionModel();
        selectionListener = new ListSelectionListener() {
        	@Override
        	public void valueChanged(ListSelectionEvent e) {
				// Revalidation and repaint run for every event, including adjusting ones, because
				// they come before the early return.
				table.revalidate(); 
				table.repaint();
					
				//Ignore extra messages.
				if (e.getValueIsAdjusting()) {
					return;
				}
	
				ListSelectionModel lsm = (ListSelectionModel)e.getSource();
				if (!lsm.isSelectionEmpty()) {
					int selectedRow = lsm.getMinSelectionIndex();
					TableSorter tableSorter =(TableSorter)table.getModel();
					SearchTableModel tableModel = (SearchTableModel)tableSorter.getTableModel();
					// Two mappings are applied in turn: the sorter turns the view row into a row
					// of the search model, and the search model then maps that row to the tuple's
					// index in tupleList.
					int rowNum = tableSorter.modelIndex(table.getSelectedRow());
					rowNum = tableModel.modelIndex(rowNum);
					PrimerTuple tuple = (PrimerTuple)tupleList.getTuple(rowNum);
					// The first primer decides whether the whole tuple is treated as lying on an
					// alignment or on a single sequence.
					Primer p = tuple.get(0);
					if (p instanceof AlignmentPrimer) {
						Alignment alignment = ((AlignmentPrimer)p).getTemplateAlignment();
						if (alignment!=null) {
							AlignmentSelection as = alignment.getSelection();
							int lastStart = -1;
							List<SimpleInterval> regions = new ArrayList<SimpleInterval>();
							for (int i=0; i< tuple.getSize(); i++) {
								Primer primer = tuple.get(i);
								int start = primer.getStartPosition();
								// Consecutive primers with the same start add only one interval;
								// for example, starts 10, 10, 40 yield two intervals.
								if (start==lastStart) continue;
								lastStart = start;
								char strand = primer.isForward() ? Region.STRAND_PLUS : Region.STRAND_MINUS;
								regions.add(new SimpleInterval(SimplePosition.valueOf(start), SimplePosition.valueOf(primer.getEndPostition()), strand));
							}
							// One flag per alignment sequence; only the indices listed as template
							// sequences are set to true, so the region is selected on those rows
							// alone.
							boolean[] s = new boolean[alignment.getSequenceCount()];
							int[] idx = ((AlignmentPrimer)p).getTemplateSequences();
							for (int i=0; i< idx.length; i++) {
								s[idx[i]] = true;
							}
							as.setSelection(s, new Region(regions));
						}
					} else {
						Sequence sequence = p.getTemplate();
						if (sequence!=null) {
							List<SimpleInterval> regions = new ArrayList<SimpleInterval>();
							// Unlike the alignment branch, every primer adds an interval here,
							// even when starts repeat.
							for (int i=0; i< tuple.getSize(); i++) {
								Primer primer = tuple.get(i);
								char strand = primer.isForward() ? Region.STRAND_PLUS : Region.STRAND_MINUS;
								regions.add(new SimpleInterval(SimplePosition.valueOf(primer.getStartPosition()), SimplePosition.valueOf(primer.getEndPostition()), strand));
							}
							// An empty tuple leaves the sequence selection untouched.
							if (regions.size()>0 && sequence!=null) {
								sequence.getSelection().setRegionAndActivePosition(new Region(regions));
							}
						}
					}
				} 
        	}
        };
        rowSM.addListSelectionListener(selectionListener);
        return v;
    }
    

}
