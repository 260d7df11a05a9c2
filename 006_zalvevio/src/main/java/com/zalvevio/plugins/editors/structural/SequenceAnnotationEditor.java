/*
 * Shows the features of a sequence, or of a sequence collection, as a table that can be filtered,
 * sorted, edited and copied. The feature table model is wrapped by FeatureSearchTableModel for
 * filtering, which is wrapped by a TableSorter, and the ClcTable shows the sorter. Row indices
 * therefore pass through both layers in each direction: view to sorter to filter to feature model,
 * and back. The side panel model's feature-type map is given to the feature model when it is
 * created and again on each side panel change. While a filter runs, a permission controller that
 * denies all permissions is attached to the sequence data. Cell edits are checked for permission
 * before they reach the feature model.
 */
package com.zalvevio.plugins.editors.structural;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutputList;
import com.zalvevio.api.clc.datatypes.tabular.feature.FeatureTableModel;
import com.zalvevio.api.clc.datatypes.tabular.feature.PreHtml;
import com.zalvevio.api.clc.datatypes.tabular.feature.SequenceAccessibleFeatureTableModel;
import com.zalvevio.api.clc.graphics.export.ClcExportableEditor;
import com.zalvevio.api.clc.gui.components.CustomSequenceAnnotationHtmlHandler;
import com.zalvevio.api.clc.gui.components.CustomSequenceAnnotationHtmlHandlerTools;
import com.zalvevio.api.clc.io.parser.GBFeatureLocationParser;
import com.zalvevio.api.clc.plugins.editors.table.SearchTableModel;
import com.zalvevio.api.clc.plugins.editors.table.SearchTableTextField;
import com.zalvevio.api.clc.plugins.editors.table.TableSorter;
import com.zalvevio.api.clc.print.ClcPrintable;
import com.zalvevio.api.clc.print.PrintDialog;
import com.zalvevio.api.clc.print.PrintSetting;
import com.zalvevio.api.clc.print.fo.AbstractPrinterGraphical;
import com.zalvevio.api.clc.print.fo.TablePrinter;
import com.zalvevio.api.free.actions.framework.toolbar.ClipBoardSupport;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsBasic;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.editors.framework.AbstractEditor;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.components.ClcTable;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.dialog.TextObservable;
import com.zalvevio.api.free.gui.focus.ClcFocusPanel;
import com.zalvevio.api.free.gui.focus.ClcFocusScrollPane;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.util.BrowserLauncher;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.CellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.slf4j.Logger;

public class SequenceAnnotationEditor extends AbstractEditor implements ClcPrintable, ClcExportableEditor {

	/**
	 * Used only to log an IOException raised while a cell edit is applied.
	 */
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "SequenceAnnotationEditor");
	/**
	 * Default-locale formatter, shared by the row-count label and the selection message in the
	 * status bar.
	 */
	private final NumberFormat nf = NumberFormat.getInstance();

	/**
	 * Sorting limit on the filtered row count. With 9,999 rows the header is attached to the
	 * sorter and sorting works; with 10,000 it is detached, and a click on the header shows an
	 * information message instead.
	 */
	private static final int MAX_NUM_ROWS_FOR_SORTING = 10000;

	/**
	 * Kept in a field so that cleanupInner can remove the listener it added to the table header.
	 */
	private MouseAdapter mouseAdapter;

	/*
	 * The sequence data whose annotations are shown.
	 */
	protected BasicSequenceAccessible seqAcc;

	/*
	 * Panel containing the table.
	 */
	private JPanel tablePanel;

	/*
	 * Label containing the number of features.
	 */
	private final JLabel numRowsLabel = new JLabel();

	/**
	 * Filtering model wrapping the feature table model.
	 */
	private FeatureSearchTableModel searchTableModel;

	/**
	 * The table displaying the features.
	 */
	protected ClcTable table;

	/**
	 * The scrollpane containing the table.
	 */
	protected JScrollPane scrollPane;

	/**
	 * One instance per editor, so that searchEnded removes the same controller that searchStarted
	 * added.
	 */
	private final PermissionController denyAccessPermissionController = new DenyConcurrentAccessPermissionController();

	/**
	 * Created in initEditorInstance. createFeatureTableModel reads its map, so it must exist
	 * before the table is built.
	 */
	protected SequenceAnnotationEditorSidePanelModel annotationEditorSidePanelModel;

	@Override
	protected boolean validateInit(final WorkbenchManager manager, ClcObject[] models) {
		// Refuses more than 10 million sequences of all types. A count of exactly 10,000,000 still
		// opens, because the test is strictly greater.
		if (super.validateInit(manager, models)) {
			// Assumes the first model is a BasicSequenceAccessible, which canEdit requires of the
			// single class it accepts.
			seqAcc = (BasicSequenceAccessible)models[0];
			final long count = seqAcc.getBasicSequenceAccessor().getBasicSequenceCount(SequenceType.ALL);
			if (count > 10000000L) {
				setErrorView("Cannot open Annotation Table with more than 10 million sequences.");
				return false;
			}
			return true;
		}
		return false;
	}

	@Override
	public void initEditorInstance(WorkbenchManager manager, ClcObject[] models,
			Workspace editorWorkspace) {
		super.initEditorInstance(manager, models, editorWorkspace);
		seqAcc = (BasicSequenceAccessible)models[0];
		annotationEditorSidePanelModel = new SequenceAnnotationEditorSidePanelModel(seqAcc);
		SequenceAnnotationEditorSidePanelView annotationEditorSidePanelView =
				new SequenceAnnotationEditorSidePanelView(annotationEditorSidePanelModel);
		addSidePanelView(annotationEditorSidePanelView);
		annotationEditorSidePanelModel.setExpanded(true);

		// On each side panel change, any open cell edit is cancelled, so its value is discarded
		// before the rows are rebuilt from the new feature-type map.
		annotationEditorSidePanelModel.addSidePanelListener(new SidePanelListener() {
			@Override
			public void modelChanged(SidePanelModel model, SidePanelEvent event) {
				// The table is null until createModelView runs. Changes before then are skipped
				// here, but the model is later created from the current map.
				if(table != null) {
					CellEditor cellEditor = table.getCellEditor();
					if(cellEditor != null) {
						cellEditor.cancelCellEditing();
					}
					getFeatureTableModel().setFeatureTypeMap(annotationEditorSidePanelModel.getMap());
				}
		}
		}, false);

	}

	/**
	 * Finds the annotation at a location in a feature's HTML; can be replaced
	 * through setAnnotationProvider.
	 */
	private static AnnotationProvider annotationProvider = new AnnotationProvider() {
		@Override
		public ClcKeyValue getAnnotationAtLocation(int htmlLocation, Feature f) {
			return PreHtml.getAnnotationAtLocation(htmlLocation, f);
		}
	};
	/**
	 * The provider is static, so replacing it affects every instance of this editor.
	 */
	protected static final void setAnnotationProvider(AnnotationProvider ap) {
		annotationProvider = ap;
	}

	/**
	 * May return null. hyperlinkUpdate then treats the location as having no annotation.
	 */
	protected interface AnnotationProvider {
		ClcKeyValue getAnnotationAtLocation(int htmlLocation, Feature f);
	}

	/**
	 * Paints a region cell red when its feature lies outside its sequence. That is the case when
	 * the first position's min is below 0, the last position's max exceeds the sequence length, or
	 * min is greater than max. For a sequence of length 100, a region ending at 105 is red, while
	 * 1..100 is not.
	 */
	private class BadRegionRenderer implements TableCellRenderer {
		/**
		 * The darker red is used for selected rows while the table has focus. The lighter red
		 * covers every other case.
		 */
		private final Color selectedRed = new Color(200, 0, 0);
		private final Color deselectedRed = new Color(214, 135, 135);

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {

			// The renderer receives a view row, so the row is mapped through the sorter and filter
			// to reach the feature.
			final Feature feature = getFeatureTableModel().getFeature(getModelIndex(row));

			final int min = feature.getRegion().getFirstPos().getMin();
			final int max = feature.getRegion().getLastPos().getMax();

			// Text, font and selection colours come from the default String renderer. Only the
			// background changes, and only for a bad region.
			final Component tableCellRendererComponent =
					table.getDefaultRenderer(String.class).getTableCellRendererComponent(
							table, value, isSelected, hasFocus, row,
							column);

			if (min < 0 || max > getFeatureTableModel().getSequenceAtRow(getModelIndex(row)).getLength() || min > max) {
				if (table.hasFocus() && isSelected) {
					tableCellRendererComponent.setBackground(selectedRed);
				} else {
					tableCellRendererComponent.setBackground(deselectedRed);
				}
			}
			return tableCellRendererComponent;
		}
	}

	/**
	 * JEditorPane that renders PreHtml cells as HTML. Two instances are made. One paints cells.
	 * The other, the detached one, listens to the table's mouse events and replays them on itself,
	 * because a renderer is only painted and never receives events itself. This is how links in
	 * annotation cells can show a hover cursor and be clicked.
	 */
	private class AnnotationRenderer extends JEditorPane
			implements TableCellRenderer, MouseMotionListener,
			MouseListener {

		private static final long serialVersionUID = 3892621862710470838L;
		/**
		 * Set by mouseMoved and mouseClicked. They stay at -1 until the first mouse event over a
		 * row, and the hyperlink handler reads them.
		 */
		private int currentViewRow = -1;
		private int currentViewColumn = -1;
		private ClcKeyValue currentAnnotation = null;
		public AnnotationRenderer() {
			// Empty HTML document. The text is replaced for each cell that is rendered or hovered.
			super("text/html", "");
			setEditable(false);
			addHyperlinkListener();
		}

		private void updateCurrentAnnotation(Point p) {
			// The point is in this pane's own coordinates, which the replayed events provide.
			// viewToModel2D turns it into a document offset, and the provider finds the annotation
			// at that offset.
			final int clickedLocation = viewToModel2D(p);
			final Feature f = getFeatureTableModel().getFeature(getModelIndex(currentViewRow));
			currentAnnotation = annotationProvider.getAnnotationAtLocation(clickedLocation, f);
		}

		private void addHyperlinkListener() {
			addHyperlinkListener(new HyperlinkListener() {
				// A failure to open the page is reported in an error dialog instead of being
				// propagated.
				protected void launchBrowser(final String url) {
					try {
						BrowserLauncher.openURL(url);
					} catch (final IOException e1) {
						final String errorMsg = "Unable to open web-page";
						ClcMessages.showError(manager.getCurrentMainFrame(), "Error", errorMsg, e1, BugSubmission.CLC_URL);
					}
				}

				@Override
				public void hyperlinkUpdate(HyperlinkEvent e) {
					final InputEvent inputEvent = e.getInputEvent();
					// Only mouse-triggered events move the current annotation. Other events reuse
					// the annotation from the last mouse event.
					if (inputEvent instanceof MouseEvent) {
						updateCurrentAnnotation(((MouseEvent)inputEvent).getPoint());
					}

					// A custom handler is chosen by the runtime class of the annotation value, and
					// only in the annotation column. When a handler exists it receives every event
					// type, and the method returns without opening a browser.
					if (currentViewColumn == getFeatureTableModel().getAnnoCol() && currentAnnotation != null && currentAnnotation.getValue() != null) {
						final Object value = currentAnnotation.getValue();
						final CustomSequenceAnnotationHtmlHandler customHandler = CustomSequenceAnnotationHtmlHandlerTools.getCustomHandler(value.getClass());
						if (customHandler != null) {
							final int modelIndex = getModelIndex(currentViewRow);
							final SequenceAccessibleFeatureTableModel fm = getFeatureTableModel();
							customHandler.hyperlinkUpdate(value, e, fm.getFeature(modelIndex), fm.getSequenceAtRow(modelIndex));
							return;
						}
					}

					// Without a custom handler, only a click (ACTIVATED) opens the link. Entered
					// and exited events are ignored.
					if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
						launchBrowser(e.getURL().toString());
					}
				}
			});
		}

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			if (value == null) {
				setText("");
			} else {
				setText(((PreHtml)value).getHtml());
				// Gives the pane a layout size before prepareRenderer reads its preferred height
				// to set the row height.
				setSize(getPreferredSize().width, 100);
			}

			final Component tableCellRendererComponent =
					table.getDefaultRenderer(String.class).getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// The returned component is this pane, tinted like the default renderer so selected
			// rows match the other columns.
			setBackground(tableCellRendererComponent.getBackground());
			return this;
		}

		@Override
		public void mouseDragged(MouseEvent e) {
		}

		@Override
		public void mouseMoved(MouseEvent e) {
            int row = table.rowAtPoint(e.getPoint());
            // Outside any row there is nothing to forward.
            if (row < 0) {
                return;
            }
            final int col = table.columnAtPoint(e.getPoint());

            currentViewRow = row;
            currentViewColumn = col;

			// Loads the hovered cell's HTML, places the pane over that cell, and replays the event
			// in cell-local coordinates. For a cell at (200, 40), a mouse at (230, 55) becomes
			// (30, 15). The pane's cursor, such as a link cursor, is then copied to the table.
			if (col == getFeatureTableModel().getAnnoCol()) {
                setText(((PreHtml)table.getValueAt(row, col)).getHtml());
                final Rectangle r = table.getCellRect(row, col, false);
                setBounds(r);
                final MouseEvent e2 =
                    new MouseEvent(this, e.getID(), e.getWhen(),
                        e.getModifiersEx(), (int)(e.getX() - r.getX()),
                        (int)(e.getY() - r.getY()), e.getClickCount(),
                        e.isPopupTrigger(), e.getButton());
                e.setSource(this);
                processMouseMotionEvent(e2);
                table.setCursor(this.getCursor());
            }
		}

		@Override
		public void mouseClicked(MouseEvent e) {
            final int row = table.rowAtPoint(e.getPoint());
            if (row < 0) {
                return;
            }
            final int col = table.columnAtPoint(e.getPoint());
			final SequenceAccessibleFeatureTableModel fm = getFeatureTableModel();

            currentViewRow = row;
            currentViewColumn = col;

            // Same replay as mouseMoved, but as a click. A non-editable JEditorPane turns a click
            // on a link into an ACTIVATED hyperlink event, which reaches hyperlinkUpdate.
            if (col == fm.getAnnoCol()) {
                final PreHtml preHtmlValue = (PreHtml)table.getValueAt(row, col);
                setText(preHtmlValue.getHtml());
                final Rectangle r = table.getCellRect(row, col, false);
                setBounds(r);
                final MouseEvent e2 =
                    new MouseEvent(this, e.getID(), e.getWhen(),
                        e.getModifiersEx(), (int)(e.getX() - r.getX()),
                        (int)(e.getY() - r.getY()), e.getClickCount(),
                        e.isPopupTrigger(), e.getButton());
                e.setSource(this);
                processMouseEvent(e2);
            }
		}

		@Override
		public void mouseEntered(MouseEvent e) {
		}

		@Override
		public void mouseExited(MouseEvent e) {
		}

		@Override
		public void mousePressed(MouseEvent e) {
		}

		@Override
		public void mouseReleased(MouseEvent e) {
		}

	}


	/*
	 * Scrolls to the row of a feature.
	 */
	private void scrollToFeature(Feature newFeature) {
		// A negative index means the feature is not in the model, and nothing happens.
		final int tableModelIndex = getFeatureTableModel().getFeatureIndex(newFeature);
		if (tableModelIndex >= 0) {
			scrollToRow(tableModelIndex);
		}
	}

	/*
	 * Scrolls to a row.
	 */
	private void scrollToRow(final int row) {
		// Deferred to a later event-queue turn, so the view index is computed after the current
		// model change and editing cleanup have finished.
		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run() {
				int viewIndex;
				// A row hidden by the filter maps to a negative view index, so it is neither
				// selected nor scrolled to.
				if (row >= 0 && (viewIndex = getViewIndex(row)) >= 0) {
					table.getSelectionModel().setSelectionInterval(viewIndex, viewIndex);
					final Rectangle rect = table.getCellRect(viewIndex, 0, true);
					table.scrollRectToVisible(rect);
				}
			}
		});
	}

	/*
	 * Get table view index from the model row index.
	 */
	private int getViewIndex(int r) {
		// Model row, then filtered index, then sorted view index. getModelIndex applies the
		// inverse steps in reverse order.
		int v = searchTableModel.viewIndex(r);
		final TableSorter ts = (TableSorter)table.getModel();
		v = ts.viewIndex(v);
		return v;
	}
	/*
	 * Get model index from the table view index
	 */
	private int getModelIndex(int v) {
		// View index, then sorter model index, then search model index, which is a row of the
		// feature model.
		int r = searchTableModel.modelIndex(((TableSorter)table.getModel()).modelIndex(v));
		return r;
	}
	/*
	 * Get model indices from the table view selection
	 */
	protected int[] getModelIndex(final int[] selected) {
		// Same length and order as the view selection.
		final int[] actualRows = new int[selected.length];
		for (int i = 0; i < actualRows.length; i++) {
			actualRows[i] = getModelIndex(selected[i]);
		}
		return actualRows;
	}

	/**
	 * Returns the feature table model underneath the sorter and the search model.
	 */
	protected SequenceAccessibleFeatureTableModel getFeatureTableModel() {
		// The casts rely on the model chain built in createModelView, and table must already be
		// set.
		final TableSorter sorter = (TableSorter)table.getModel();
		final SearchTableModel searchTableModel = (SearchTableModel)sorter.getTableModel();
		final SequenceAccessibleFeatureTableModel featureTableModel =
				(SequenceAccessibleFeatureTableModel)searchTableModel.getTableModel();
		return featureTableModel;
	}

	/**
	 * Return false. Subclass can override this.
	 */
	@Override
	public boolean isDefaultEditor() {
		return false;
	}

	@Override
	public void doPopup(MouseEvent e) {
		super.doPopup(e);
		getContextGroup().getPopup().show((Component) e.getSource(), e.getX(), e.getY());
	}

	@Override
	public boolean canEdit(Class<?>[] classes) {
		// Accepts exactly one class. It must be a BasicSequenceAccessible but not a
		// BlastOutputList or MatchTrack. A null array or several classes gives false.
		if (classes != null && classes.length == 1) {
			final Class<?> cls = classes[0];
			if (!BasicSequenceAccessible.class.isAssignableFrom(cls)) {
				return false;
			}
			if (BlastOutputList.class.isAssignableFrom(cls)) {
				return false;
			}
			if (MatchTrack.class.isAssignableFrom(cls)) {
				return false;
			}
			return true;
		}
		return false;

	}

	@Override
	public String getSideTitle() {
		return getName();
	}

	@Override
	public String getName() {
		return "Annotation Table";
	}

	@Override
	public ClcObject[] getEditingObjects(boolean forSaving) {
		// Returns the sequence data whether or not the request is for saving.
		return new ClcObject[] {
				seqAcc
		};
	}

	/**
	 * Creates the panel with the filter controls and the feature table.
	 */
	protected JComponent createModelView() {
		// create panels and borders
		tablePanel = new ClcFocusPanel();
		tablePanel.setLayout(new BorderLayout());

		final JLabel searchLabel = new JLabel("Filter:");
		// The filter layer is built on the feature model first, and the sorter then wraps the
		// filter layer.
		searchTableModel = new FeatureSearchTableModel(createFeatureTableModel());
		final JTextField searchField = new SearchTableTextField(new SearchTableTextField.SearchStrategy(){
			@Override
			public void search(String s) {
				searchTableModel.search(s);
			}
		});
		searchField.setColumns(15);

		final TableSorter sorter = new TableSorter(searchTableModel);

		// Runs after every change to the filtered model. It updates the label, clears the sort
		// order and attaches or detaches the header by the filtered row count. For example, a
		// filter of 500 out of 20,000 rows shows "Rows: 500 / 20,000" (in the default locale's
		// format) and enables sorting.
		searchTableModel.addTableModelListener(new TableModelListener(){
			@Override
			public void tableChanged(TableModelEvent e) {
				final int orgCount = searchTableModel.getTableModel().getRowCount();
				final int filterRowCount = searchTableModel.getRowCount();
				if (orgCount == filterRowCount) {
					numRowsLabel.setText("Rows: " + nf.format(filterRowCount));
				} else {
					numRowsLabel.setText("Rows: " + nf.format(filterRowCount) + " / " + nf.format(orgCount));

				}
				final TableSorter tableSorter = (TableSorter)table.getModel();
				// Every column is set to sorting status 0, so the previous sort order is dropped
				// after each change.
				for (int i = 0; i < table.getColumnCount(); ++i) {
					tableSorter.setSortingStatus(i, 0);
				}
				if (searchTableModel.getRowCount() < MAX_NUM_ROWS_FOR_SORTING) {
					tableSorter.setTableHeader(table.getTableHeader());
				}
				else {
					tableSorter.setTableHeader(null);
				}
			}
		});

		// Initial count. The listener above only runs after the first model change.
		numRowsLabel.setText("Rows: " + nf.format(searchTableModel.getRowCount()));

		final JLabel searchStatusLabel = getSearchStatusLabel();
		final JComboBox<String> columnBox = searchTableModel.getColumnBox();
		searchTableModel.addSearchListener(new SearchTableModel.SearchListener(){

			// One timer per search, started in searchStarted and stopped in searchEnded.
			Timer t = null;
			@Override
			public void searchStarted(final Activity activity) throws SearchTableModel.CannotSearchInCurrentStateException {
				final StringBuffer sb = new StringBuffer();
				// If the controller cannot be attached, the user is told why, and the exception
				// stops the search from running.
				if (!PermissionToolsBasic.addPermissionControllerIfAllowed(seqAcc, denyAccessPermissionController, sb)) {
					ClcMessages.showInformation(manager.getCurrentMainFrame(), sb.toString(), "Info");
					throw new SearchTableModel.CannotSearchInCurrentStateException(sb.toString());
				}
				searchField.setEnabled(false);
				columnBox.setEnabled(false);
				searchField.setEnabled(false);

				// Every 200 ms the label shows progress truncated to a whole percent. A progress
				// of 0.456 reads "Filtering 45%".
				t = new Timer(200, new ActionListener(){
					@Override
					public void actionPerformed(ActionEvent e) {
						searchStatusLabel.setText("Filtering " + (int)(100*activity.getProgress()) + "%");
					}
				});
				t.start();
			}

			@Override
			public void searchEnded() {
				t.stop();
				searchStatusLabel.setText("");
				searchField.setEnabled(true);
				columnBox.setEnabled(true);
				// Detaching the controller gives other permission seekers access to the data
				// again.
				seqAcc.removePermissionController(denyAccessPermissionController);
			}
		});

		final AnnotationRenderer annoRenderer = new AnnotationRenderer();
		final AnnotationRenderer detachedAnnoRenderer = new AnnotationRenderer();
		final BadRegionRenderer badRegionRenderer = new BadRegionRenderer();
		table =
				new ClcTable(manager, sorter) {

					private static final long serialVersionUID = 1883864603343072801L;

					@Override
					public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
						final Component comp = super.prepareRenderer(renderer, row, column);
						if (column != getFeatureTableModel().getAnnoCol()) {
							return comp;
						}
						final int preferredHeight = comp.getPreferredSize().height;
						final int rowHeight = table.getRowHeight(row);
						if (rowHeight != preferredHeight) {
							table.setRowHeight(row, preferredHeight);
						}
						return comp;
					}

					@Override
					public String getToolTipText(MouseEvent e) {
						final int row = table.rowAtPoint(e.getPoint());
						final int col = table.columnAtPoint(e.getPoint());
						if (row >= 0 && col >= 0) {
							final Object valueAt = table.getValueAt(row, col);
							if (valueAt != null) {
								final String toString = valueAt.toString();
								return toString;
							}
						}
						return "";
					}

					@Override
					public TableCellRenderer getDefaultRenderer(Class<?> cls) {
						if (PreHtml.class.isAssignableFrom(cls)) {
							return annoRenderer;
						}
						if (cls.equals(RegionTools.RegionString.class)) {
							return badRegionRenderer;
						}
						return super.getDefaultRenderer(cls);
					}

					@Override
					public TableCellEditor getCellEditor(final int row, final int column) {
						if (column == getFeatureTableModel().getRegionCol()) {
							final TableCellEditor ce = new DefaultCellEditor(new JTextField()) {

								private static final long serialVersionUID = 1632158814849134113L;

								@Override
								public Component getTableCellEditorComponent(JTable table,
										Object value, boolean isSelected, int row, int column) {
									return super.getTableCellEditorComponent(table,
											value, isSelected, row, column);
								}

							};
							return ce;
						}
						return super.getCellEditor(row, column);
					}

					@Override
					public void editingStopped(final ChangeEvent e) {
						final int col = table.getEditingColumn();
						// Applies only to columns before the annotation column, and only if change
						// permission is granted. super.editingStopped still runs in every case to
						// end the edit.
						if (col >= 0 && col < getFeatureTableModel().getAnnoCol() && PermissionToolsUi.seekPermission(seqAcc, Permissions.SEQUENCE_CHANGE_FEATURES, SequenceAnnotationEditor.this, manager.getCurrentMainFrame())) {
							final CellEditor source = (CellEditor)e.getSource();
							final Object value = source.getCellEditorValue();
							// The editing row is a view index, so it is mapped to the feature
							// model row.
							final int row = getModelIndex(table.getEditingRow());
							final SequenceAccessibleFeatureTableModel model = getFeatureTableModel();
							try {
								// An unchanged text value causes no model call. A changed one
								// yields the resulting feature, which is then scrolled to and
								// selected.
								if (!table.getValueAt(table.getEditingRow(), col).toString().equals(value.toString())) {
									final Feature newFeature = model.featureModified(value, row, col);
									scrollToFeature(newFeature);
								}
							} catch (ParseException e1) {
								ClcMessages.showError(manager.getCurrentMainFrame(), "Illegal region", "Valid region examples: " +
										GBFeatureLocationParser.getExampleRegions() + ".");
							} catch (IOException e2) {
								LOGGER.error("", e2);
							} catch (SequenceAccessibleFeatureTableModel.IllegalFeatureException ife) {
								ClcMessages.showError(manager.getCurrentMainFrame(), "Illegal type", ife.getMessage());
							}
						}
						super.editingStopped(e);
					}

					@Override
					public boolean canDoClipOperation(final String actionID) {
						// Combines the clipboard rules with this editor's add and delete
						// abilities, which are both false in this class.
						return ClipBoardSupport.getCanDoOperation(true, canDeleteFeatures(), canAddFeatures(), canDeleteFeatures(), actionID) && super.canDoClipOperation(actionID);
					}
					public void deleteSelection() {
						// Asks for change permission before delegating to the editor's
						// deleteSelection, which does nothing in this class.
						if (PermissionToolsUi.seekPermission(seqAcc, Permissions.SEQUENCE_CHANGE_FEATURES, SequenceAnnotationEditor.this, manager.getCurrentMainFrame())) {
							SequenceAnnotationEditor.this.deleteSelection();
						}
					}
				};
		// Delete and Backspace both trigger the manager's delete action.
		table.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "zalvevio.deletekey");
		table.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "zalvevio.deletekey");
		table.getActionMap().put("zalvevio.deletekey", manager.getActionManager().getAction("delete_action"));
		table.setRowHeight(0, table.getRowHeight());

		// The header starts attached only below the sorting limit. Later changes are handled by
		// the model listener.
		if (searchTableModel.getRowCount() < MAX_NUM_ROWS_FOR_SORTING) {
			sorter.setTableHeader(table.getTableHeader());
		}

		// Registration makes the table's getToolTipText override take effect.
		ToolTipManager.sharedInstance().registerComponent(table);

		// The detached renderer receives the table's mouse events and replays them over annotation
		// cells.
		table.addMouseMotionListener(detachedAnnoRenderer);
		table.addMouseListener(detachedAnnoRenderer);

		table.setPreferredScrollableViewportSize(new Dimension(600, 500));
		table.setFillsViewportHeight(true);

		int width = table.getColumnModel().getColumn(0).getPreferredWidth();
		// The annotation column starts three times as wide as the first column.
		table.getColumnModel().getColumn(getFeatureTableModel().getAnnoCol()).setPreferredWidth(3*width);

		final ListSelectionListener listener =
			new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent event) {
				// Acts only on the final event of a selection gesture. It posts the count to the
				// status bar and passes the selected feature model rows to the feature model.
				if (!event.getValueIsAdjusting()) {
					final String string =
							StringTools.getCountString(table.getSelectedRowCount(),
									"row", nf) + " selected";
					manager.getMainFrame().postInformation(string);
					getFeatureTableModel().rowsSelected(getModelIndex(table.getSelectedRows()));
				}
			}
		};

		addMouseAdapter();
		table.getSelectionModel().addListSelectionListener(listener);

		// Column indices from columnAtPoint and getEditingColumn are compared with getAnnoCol and
		// getRegionCol as model columns, which holds only while columns keep their order.
		table.getTableHeader().setReorderingAllowed(false);

		final JPanel topTablePanel = new JPanel();
		topTablePanel.setLayout(new GridBagLayout());

		// The count sits at the left. The filter label, column box and search field follow to the
		// right, with the progress label under the search field in row 1.
		topTablePanel.add(numRowsLabel, new GridBagConstraints(8, 0, 1, 1, 1, 1, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0));

		topTablePanel.add(searchLabel, new GridBagConstraints(10, 0, 1, 1, 100, 1, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(10, 20, 0, 0), 0, 0));
		topTablePanel.add(columnBox, new GridBagConstraints(11, 0, 1, 1, 100, 1, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(10, 20, 0, 5), 0, 0));
		topTablePanel.add(searchField, new GridBagConstraints(20, 0, 1, 1, 1, 1, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(10, 0, 0, 10), 0, 0));

		topTablePanel.add(searchStatusLabel, new GridBagConstraints(20, 1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 10, 0), 0, 0));

		tablePanel.add(topTablePanel, BorderLayout.NORTH);

		scrollPane = new ClcFocusScrollPane(table);
		tablePanel.add(scrollPane, BorderLayout.CENTER);

		table.setBackground(topTablePanel.getBackground());

		setTransferHandler();

		return tablePanel;
	}

	/**
	 * Returns a new label on each call. The single space keeps the label's height when it has no
	 * text.
	 */
	public JLabel getSearchStatusLabel() {
		final JLabel searchLabel = new JLabel(" ");
		searchLabel.setFont(searchLabel.getFont().deriveFont(9.0f));
		searchLabel.setForeground(Color.gray);
		return searchLabel;
	}

	protected void setTransferHandler() {
		// Export only, as a copy. canImport always refuses, so nothing can be pasted or dropped
		// onto the table.
		table.setTransferHandler(new TransferHandler() {

			protected static final long serialVersionUID = 14L;

			@Override
			public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
				return false;
			}

			@Override
			public int getSourceActions(JComponent c) {
				return COPY;
			}

			@Override
			protected void exportDone(JComponent source, Transferable data, int action) {
				super.exportDone(source, data, action);
			}

			@Override
			public boolean importData(JComponent comp, Transferable t) {
				return super.importData(comp, t);
			}

			@Override
			protected Transferable createTransferable(JComponent c) {
				return new FeatureTransferable();
			}
		});
	}


	/**
	 * A single Sequence gets a FeatureTableModel, and any other sequence data gets the general
	 * model. Both start from the side panel's current feature-type map.
	 */
	protected SequenceAccessibleFeatureTableModel createFeatureTableModel() {
		if (seqAcc instanceof Sequence) {
			return new FeatureTableModel(manager, ((Sequence)seqAcc), annotationEditorSidePanelModel.getMap());
		}
		return new SequenceAccessibleFeatureTableModel(manager, seqAcc, annotationEditorSidePanelModel.getMap());
	}

	protected void addMouseAdapter() {
		// At or above the sorting limit the header has no sorter, so a click on it explains why
		// nothing happens.
		mouseAdapter = new MouseAdapter(){
			@Override
			public void mouseClicked(MouseEvent e) {
				super.mouseClicked(e);
				if (searchTableModel.getRowCount() >= MAX_NUM_ROWS_FOR_SORTING) {
					ClcMessages.showInformation(getManager().getCurrentMainFrame(),
							"If the table contains more than " + MAX_NUM_ROWS_FOR_SORTING +
							" rows, it cannot be sorted.", "Too many rows");


				}
			}
		};
		table.getTableHeader().addMouseListener(mouseAdapter);
	}


	@Override
	public void doPrint() {
		int options = 1;
		PrintDialog pDialog = new PrintDialog(getManager().getCurrentMainFrame(),
				new PrintSetting[] {PrintSetting.VIEW, PrintSetting.CANVAS}, getManager(),
				"Print", "PrintGraphics", options) {
			private static final long serialVersionUID = 1L;

			private AbstractPrinterGraphical getPrinter(){
				return new TablePrinter(new ClcTable[] {table}, manager);
			}

			@Override
			protected void confirmPressed() {
				super.confirmPressed();
				getPrinter().print();
			}

			@Override
			public void previewPressed() {
				super.previewPressed();
				getPrinter().preview();
			}
		};
		pDialog.setVisible(true);
	}

	@Override
	public void toPDF(File outputFile, PrintSetting exportSetting,
			TextObservable textObservable, Activity progressMeasurer)
			throws IOException {
		// Prints the table to PDF. exportSetting is not read.
		TablePrinter printer = new TablePrinter(new ClcTable[] {table}, manager);
		printer.toPdf(outputFile, textObservable, progressMeasurer);
	}

	/**
	 * Text is built when getTransferData is called, from the selection at that time, and only as a
	 * plain string.
	 */
	protected class FeatureTransferable implements Transferable{


		@Override
		public Object getTransferData(DataFlavor flavor) {
			if (flavor.equals(DataFlavor.stringFlavor)) {
				final StringBuffer sb = makeTabSeparated();
				return sb.toString();
			}
			return null;
		}

		/**
		 * Writes a header line of column names, then one line for each selected view row in
		 * selection order, with cells separated by tabs and a trailing empty line. For two columns
		 * and one row this gives "Name\tRegion", a separator, the row, a separator, and a final
		 * separator.
		 */
		protected StringBuffer makeTabSeparated() {
			final StringBuffer sb = new StringBuffer();
			final int[] selection = table.getSelectedRows();

			int numCols = table.getColumnCount();
			for (int j = 0; j < numCols; ++j) {
				sb.append(table.getColumnName(j));
				if (j != numCols-1) {
					sb.append('\t');
				}
			}
			sb.append(Platform.getLineSeparator());

			for (int i = 0; i < selection.length; ++i) {
				for (int j = 0; j < numCols; ++j) {
					Object valueAt = table.getValueAt(selection[i], j);
					if (valueAt != null && valueAt instanceof String) {
						// String cells pass through removeBackSlashNs. Feature cells are written
						// as their region's user string.
						valueAt = StringTools.removeBackSlashNs((String)valueAt);
					}
					if (valueAt instanceof Feature) {
						valueAt = ((Feature)valueAt).getRegion().toUserString();
					}
					sb.append(valueAt);
					if (j != numCols-1) {
						sb.append('\t');
					}
				}
				sb.append(Platform.getLineSeparator());
			}
			sb.append(Platform.getLineSeparator());
			return sb;
		}

		@Override
		public DataFlavor[] getTransferDataFlavors() {
			final DataFlavor[] flavors = {DataFlavor.stringFlavor};
			return flavors;
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return flavor.equals(DataFlavor.stringFlavor);
		}
	}

	/**
	 * Deletes the selected items from the table; does nothing here.
	 */
	@Override
	public void deleteSelection() {
	}

	/**
	 * Protected hooks that return false here, which keeps the clipboard operations that depend on
	 * them off in this class.
	 */
	protected boolean canAddFeatures() {
		return false;
	}

	protected boolean canDeleteFeatures() {
		return false;
	}

	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getClassKey() {
		return "com.zalvevio.plugins.editors.structural.SequenceAnnotationEditor_V2";
	}

	@Override
	public String getClcHelpId() {
		return "sequence_annotation_editor";
	}

	@Override
	public ClcIcon getMenuIcon() {
		return new DefaultClcIcon("editors/annotationeditor");
	}

	@Override
	public int getPreferredLocation() {
		return 30;
	}


	@Override
	protected void cleanupInner() {
		super.cleanupInner();
		if (table != null) {
			final SequenceAccessibleFeatureTableModel featureTableModel = getFeatureTableModel();
			featureTableModel.cleanup();
		}
		if (annotationEditorSidePanelModel != null) {
			annotationEditorSidePanelModel.cleanup();
		}
		if (table != null && mouseAdapter != null) {
			table.getTableHeader().removeMouseListener(mouseAdapter);
		}
	}

	@Override
	protected void setEditorStateToDefault() {
		super.setEditorStateToDefault();
		// Resets the side panel together with the editor's base state.
		annotationEditorSidePanelModel.setToDefault();
	}

	/**
	 * Key under which the side panel's state is stored inside the editor state.
	 */
	private static final String UKEY_SIDE = "UKEY_SIDE";

	@Override
	protected void setEditorState(State state) {
		super.setEditorState(state);
		// Expects a child state saved under UKEY_SIDE by getEditorState.
		annotationEditorSidePanelModel.load(state.getChild(UKEY_SIDE));
	}

	@Override
	protected State getEditorState() {
		final State state = super.getEditorState();
		// Adds the side panel's saved state to the base editor state, so setEditorState can
		// restore it.
		state.put(UKEY_SIDE, annotationEditorSidePanelModel.save());
		return state;
	}

	/**
	 * Denies all permissions to other seekers while attached. It gives no warning, reservation or
	 * notification permissions, and it reports the annotation table as the reason.
	 */
	final static class DenyConcurrentAccessPermissionController implements PermissionController{
		public Permissions getWarnPermissions(ClcObject objectToCheck,
				Object permissionSeeker) {
			return Permissions.NO_PERMISSIONS;
		}

		@Override
		public Permissions getReservedPermissions(ClcObject objectToCheck,
				Object permissionSeeker) {
			return Permissions.NO_PERMISSIONS;
		}

		public String getReason() {
			return "Annotation table is using it.";
		}

		@Override
		public Permissions getNotifyPermissions(ClcObject objectToCheck,
				Object permissionSeeker) {
			return Permissions.NO_PERMISSIONS;
		}

		public Permissions getDeniedPermissions(ClcObject objectToCheck,
				Object permissionSeeker) {
			return Permissions.ALL_PERMISSIONS;
		}
	}
}
