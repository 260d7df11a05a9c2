/*
 * Shows the features of one sequence as a table that can be filtered, sorted, edited, copied,
 * printed and exported to PDF. The table's model is three layers: a feature table model, a column
 * search model that filters it, and a sorter on top. The toViewRow and toModelRow methods map
 * indices through both upper layers. A side panel of shown annotation types feeds the feature
 * model. The annotation column is drawn as HTML, and mouse events are forwarded to a second HTML
 * pane so links can fire. initEditorInstance must run before createModelView, because building the
 * table model reads the sequence and the side panel model.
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
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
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
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.slf4j.Logger;

public class SequenceAnnotationEditor extends AbstractEditor implements ClcPrintable, ClcExportableEditor {

  private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "SequenceAnnotationEditor");
  /**
   * Formats row counts with the default locale's grouping, for example 12345 as "12,345" in
   * English locales.
   */
  private final NumberFormat numberFormat = NumberFormat.getInstance();
  /**
   * Kept so cleanupInner can remove the same listener from the table header.
   */
  private MouseAdapter headerListener;
  protected BasicSequenceAccessible sequence;
  private JPanel viewPanel;
  private final JLabel rowCountLabel = new JLabel();
  /**
   * The middle, filtering layer; its row count is the visible row count that both the sorting
   * threshold and the header click message test.
   */
  ColumnSearchTableModel tableModel;
  protected ClcTable table;
  protected JScrollPane scrollPane;
  protected ShownAnnotationTypesModel sidePanelModel;
  /**
   * The default lookup maps a character offset in an annotation cell's HTML to the key/value
   * annotation at that offset. Being static, it is shared by every editor instance.
   */
  private static AnnotationLookup annotationLookup = new AnnotationLookup() {
    @Override
    public ClcKeyValue lookupAnnotation(int annotationIndex, Feature feature) {
      return PreHtml.getAnnotationAtLocation(annotationIndex, feature);
    }
  };

  @Override
  public void initEditorInstance(WorkbenchManager workbenchManager, ClcObject[] objects, Workspace workspace) {
    super.initEditorInstance(workbenchManager, objects, workspace);
    // Only the first object is used; the cast relies on canEdit having accepted a single
    // sequence-accessible class.
    sequence = (BasicSequenceAccessible) objects[0];
    sidePanelModel = new ShownAnnotationTypesModel(sequence);
    FilterSidePanelView sidePanel = new FilterSidePanelView(sidePanelModel);
    addSidePanelView(sidePanel);
    sidePanelModel.setExpanded(true);

    sidePanelModel.addSidePanelListener(new SidePanelListener() {
      public void modelChanged(SidePanelModel source, SidePanelEvent event) {
        // The side panel can change before createModelView has built the table, and
        // getFeatureTableModel needs the table, so changes made before that are skipped here; the
        // model instead takes the shown types when it is created.
        if (table != null) {
          getFeatureTableModel().setFeatureTypeMap(sidePanelModel.getShownTypes());
        }
      }
    }, false);
  }

  /**
   * @param annotationLookup The annotation lookup to set.
   */
  protected static final void setAnnotationLookup(AnnotationLookup annotationLookup) {
    // Replaces the lookup for all editors, including open ones, because the renderer reads this
    // field on each lookup.
    SequenceAnnotationEditor.annotationLookup = annotationLookup;
  }

  @Override
  protected void setEditorStateToDefault() {
    super.setEditorStateToDefault();
    sidePanelModel.reset();
  }

  /**
   * Select the given feature in the table.
   *
   * @param feature
   *          The feature to select.
   */
  private void selectFeature(Feature feature) {
    // A feature not found in the model gives a negative row, and then the selection is left
    // unchanged.
    int row = getFeatureTableModel().getFeatureIndex(feature);
    if (row >= 0) {
      scrollToRow(row);
    }
  }

  /**
   * Select and scroll to the specified (model) row.
   *
   * @param modelRow
   *          The row to select.
   */
  private void scrollToRow(int modelRow) {
    // Deferred onto the event thread, so selection and scrolling happen after events already
    // queued, such as the table update caused by an edit.
    SwingUtilities.invokeLater(new RowScroller(this, modelRow));
  }

  /**
   * Returns the view row for the specified model row.
   * <p>
   * If we sort the table, the view rows of the table may differ a lot from the model rows.
   */
  final int toViewRow(int modelRow) {
    // Model to view goes filter first, then sorter. For example, model row 5 might be the third
    // filtered row, index 2, which sorting places at view row 0.
    int filterModelRow = tableModel.viewIndex(modelRow);
    return ((TableSorter) table.getModel()).viewIndex(filterModelRow);
  }

  /**
   * Returns the model row for the specified view row.
   * <p>
   * If we sort the table, the view rows of the table may differ a lot from the model rows.
   */
  final int toModelRow(int viewRow) {
    // The reverse of toViewRow, so the sorter is undone first and the filter second.
    int filterViewRow = ((TableSorter) table.getModel()).modelIndex(viewRow);
    return tableModel.modelIndex(filterViewRow);
  }

  /**
   * Returns model rows for the specified view rows.
   * <p>
   * If we sort the table, the view rows of the table may differ a lot from the model rows.
   */
  protected int[] toModelRows(int[] viewRows) {
    // The result keeps the input order and length, one model row for each view row.
    int[] modelRows = new int[viewRows.length];
    for (int i = 0; i < modelRows.length; i++) {
      modelRows[i] = toModelRow(viewRows[i]);
    }
    return modelRows;
  }

  /**
   * Get the feature table model,
   *
   */
  protected SequenceAccessibleFeatureTableModel getFeatureTableModel() {
    // Unwraps sorter, then search model, then feature model. It needs the table to exist, so
    // before createModelView it throws NullPointerException.
    return (SequenceAccessibleFeatureTableModel) ((SearchTableModel) ((TableSorter) table.getModel()).getTableModel()).getTableModel();
  }

  @Override
  public boolean isDefaultEditor() {
    return false;
  }

  @Override
  public void doPopup(MouseEvent e) {
    super.doPopup(e); // This method prepares the popup
    // The popup is shown at the click position on whatever component raised the event, after super
    // has filled it.
    getContextGroup().getPopup().show((Component) e.getSource(), e.getX(), e.getY());
  }

  @Override
  public boolean canEdit(Class<?>[] classes) {
    // Don't allow editing of BLAST output lists and match tracks.
    return classes != null && classes.length == 1 && BasicSequenceAccessible.class.isAssignableFrom(classes[0])
        && !(BlastOutputList.class.isAssignableFrom(classes[0])) && !(MatchTrack.class.isAssignableFrom(classes[0]));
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
  public ClcObject[] getEditingObjects(boolean forEditing) {
    // The forEditing flag makes no difference; the editor always works on its one sequence.
    return new ClcObject[] {sequence};
  }

  protected JComponent createModelView() {
    viewPanel = new ClcFocusPanel();
    viewPanel.setLayout(new BorderLayout());
    JLabel filterLabel = new JLabel("Filter:");

    // Create the filtering table model
    tableModel = new ColumnSearchTableModel(createTableModel());

    // Search component
    JTextField searchField = new SearchTableTextField(new SearchTableTextField.SearchStrategy() {
      @Override
      public void search(String query) {
        tableModel.search(query);
      }
    });
    searchField.setColumns(15);

    // Create a table sorter wrapping our table model
    TableSorter tableSorter = new TableSorter(tableModel);

    // Set labels based on row count
    tableModel.addTableModelListener(new TableModelListener() {
      @Override
      public void tableChanged(TableModelEvent e) {
        // totalRowCount counts all features and rowCount only those passing the filter. For
        // example, 120 matches out of 4000 give "Rows: 120 / 4,000", and with no filter the label
        // is just "Rows: 4,000".
        int totalRowCount = tableModel.getTableModel().getRowCount();
        int rowCount = tableModel.getRowCount();
        if (totalRowCount == rowCount) {
          rowCountLabel.setText("Rows: " + numberFormat.format(rowCount));
        } else {
          rowCountLabel.setText("Rows: " + numberFormat.format(rowCount) + " / " + numberFormat.format(totalRowCount));
        }

        // Reset sorting, and disable sorting for large tables
        TableSorter model = (TableSorter) table.getModel();
        // Any change in the filtered content sets every column back to status 0, which clears the
        // sort indicators.
        for (int i = 0; i < table.getColumnCount(); i++) {
          model.setSortingStatus(i, 0);
        }
        // Below 10,000 rows the header is given to the sorter so clicks sort. At or above that,
        // null detaches it, and header clicks only bring up the HeaderClickListener message.
        if (tableModel.getRowCount() < 10000) {
          model.setTableHeader(table.getTableHeader());
        } else {
          model.setTableHeader(null);
        }
      }
    });
    // Sets the label once up front, since the listener only runs on later model changes.
    rowCountLabel.setText("Rows: " + numberFormat.format(tableModel.getRowCount()));

    final JLabel searchStatusLabel = createSearchStatusLabel();

    final JComboBox columnFilter = tableModel.getColumnFilter();
    tableModel.addSearchListener(new SearchTableModel.SearchListener() {
      // Shared between the two callbacks: searchStarted creates the timer and searchEnded stops
      // it, so searchEnded relies on a prior searchStarted.
      Timer timer = null;

      @Override
      public void searchEnded() {
        // Stopping the timer ends the progress updates before the label is cleared and the inputs
        // are turned back on.
        timer.stop();
        searchStatusLabel.setText("");
        searchField.setEnabled(true);
        columnFilter.setEnabled(true);
      }

      @Override
      public void searchStarted(final Activity activity) {
        searchField.setEnabled(false);
        columnFilter.setEnabled(false);
        searchField.setEnabled(false);
        // Every 200 ms the status shows truncated progress; for example 0.375 gives "Filtering
        // 37%".
        timer = new Timer(200, new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            int progress = (int) (100 * activity.getProgress());
            searchStatusLabel.setText("Filtering " + progress + "%");
          }
        });
        timer.start();
      }
    });

    // Our special HTML cell renderers
    final HtmlCellRenderer htmlRenderer = new HtmlCellRenderer();
    // A separate pane receives the forwarded mouse events. Painting other cells calls setText on
    // htmlRenderer, and that does not replace the text of the pane that is tracking links under
    // the mouse.
    final HtmlCellRenderer htmlCellSupport = new HtmlCellRenderer();
    final BadRegionRenderer regionRenderer = new BadRegionRenderer();

    // Create table
    // overrides getCellEditor(.) to return custom cell-editors
    table = new ClcTable(manager, tableSorter) {
      private static final long serialVersionUID = 1883864603343072801L;

      /*
       * (non-Javadoc)
       *
       * @see javax.swing.JTable#prepareRenderer(javax.swing.table.TableCellRenderer, int, int)
       */
      @Override
      public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component comp = super.prepareRenderer(renderer, row, column);

        // Only the annotation column drives row height, so other columns never resize rows.
        if (column != getFeatureTableModel().getAnnoCol()) {
          return comp;
        }

        // The row takes the HTML content's preferred height, so an annotation with three lines
        // gets a taller row. The inequality check avoids a relayout when the height is already
        // right.
        int rowHeight = comp.getPreferredSize().height;
        if (table.getRowHeight(row) != rowHeight) {
          table.setRowHeight(row, rowHeight);
        }

        return comp;
      }

      /**
       * Returns the tooltip text for a given position.
       */
      @Override
      public String getToolTipText(MouseEvent e) {
        // Points outside any cell give an empty tooltip; otherwise the cell value's text is shown
        // in full.
        int row = table.rowAtPoint(e.getPoint());
        int col = table.columnAtPoint(e.getPoint());
        if (row < 0 || col < 0) {
          return "";
        }
        Object value = table.getValueAt(row, col);
        if (value != null) {
          return value.toString();
        }
        return "";
      }

      /**
       * Select appropriate renderer
       */
      @Override
      public TableCellRenderer getDefaultRenderer(Class<?> columnClass) {
        // Annotation HTML and region columns get the custom renderers, matched by column class;
        // every other class uses the table default.
        if (PreHtml.class.isAssignableFrom(columnClass)) {
          return htmlRenderer;
        } else if (columnClass.equals(RegionTools.RegionString.class)) {
          return regionRenderer;
        } else {
          return super.getDefaultRenderer(columnClass);
        }
      }

      @Override
      public TableCellEditor getCellEditor(int row, int col) {
        // The region column gets a new plain text-field editor on each call; other columns keep
        // the table's default editors.
        if (col == getFeatureTableModel().getRegionCol()) {
          return new DefaultCellEditor(new JTextField()) {
            private static final long serialVersionUID = 1632158814849134113L;

            @Override
            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
              return super.getTableCellEditorComponent(table, value, isSelected, row, column);
            }
          };

        } else {
          return super.getCellEditor(row, col);
        }
      }

      @Override
      public void editingStopped(ChangeEvent e) {

        // try to parse region
        int col = table.getEditingColumn();
        // Only columns before the annotation column are written back to the feature, and only
        // after the user is granted permission to change features.
        if (col >= 0 && col < getFeatureTableModel().getAnnoCol()) {
          if (PermissionToolsUi.seekPermission(sequence, Permissions.SEQUENCE_CHANGE_FEATURES, SequenceAnnotationEditor.this,
              manager.getCurrentMainFrame())) {
            Object obj = ((CellEditor) e.getSource()).getCellEditorValue();
            int viewRow = table.getEditingRow();
            int modRow = toModelRow(viewRow);
            SequenceAccessibleFeatureTableModel tableModel = getFeatureTableModel();
            try {
              // An unchanged value, compared as text with what the cell shows, skips the model
              // update. A changed value updates the feature, and the table then reselects it
              // because its row may have moved.
              if (!table.getValueAt(table.getEditingRow(), col).toString().equals(obj.toString())) {
                Feature feature = tableModel.featureModified(obj, modRow, col);
                selectFeature(feature);
              }
            } catch (ParseException ex) {
              ClcMessages.showError(manager.getCurrentMainFrame(), "Illegal region", "Valid region examples: "
                  + GBFeatureLocationParser.getExampleRegions() + ".");
            } catch (IOException ex) {
              logger.error("", ex);
            } catch (SequenceAccessibleFeatureTableModel.IllegalFeatureException ex) {
              ClcMessages.showError(manager.getCurrentMainFrame(), "Illegal type", ex.getMessage());
            }
          }
        }
        // Runs in every case, even when permission is denied or parsing fails, so the cell editor
        // is always closed.
        super.editingStopped(e);
      }

      @Override
      public boolean canDoClipOperation(String operation) {
        // A clipboard operation needs both the editor's copy and cut flags, which are false by
        // default, and the table's own check.
        return ClipBoardSupport.getCanDoOperation(true, isCopyEnabled(), isCutEnabled(), isCopyEnabled(), operation)
            && super.canDoClipOperation(operation);
      }

      public void deleteSelection() {
        // A denied permission stops the delete before the editor's deleteSelection is reached, and
        // that method does nothing unless a subclass implements it.
        if (!PermissionToolsUi.seekPermission(sequence, Permissions.SEQUENCE_CHANGE_FEATURES, SequenceAnnotationEditor.this,
            manager.getCurrentMainFrame())) {
          return;
        }
        SequenceAnnotationEditor.this.deleteSelection();
      }
    };
    // Delete and Backspace both map to the workbench's shared delete action.
    table.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "zalvevio.deletekey");
    table.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "zalvevio.deletekey");
    table.getActionMap().put("zalvevio.deletekey", manager.getActionManager().getAction("delete_action"));
    // make sure the height of a row is >=0
    table.setRowHeight(0, table.getRowHeight());

    // Add header click support
    if (tableModel.getRowCount() < 10000) {
      tableSorter.setTableHeader(table.getTableHeader());
    }

    // Register tool tips and forward mouse events to the HTML renderer.
    ToolTipManager.sharedInstance().registerComponent(table);
    table.addMouseMotionListener(htmlCellSupport);
    table.addMouseListener(htmlCellSupport);

    // We are showing a lot of information here, allocate more space
    // for the table.
    table.setPreferredScrollableViewportSize(new Dimension(600, 500));
    table.setFillsViewportHeight(true);

    // Set column size
    int width = table.getColumnModel().getColumn(0).getPreferredWidth();
    // The annotation column is made three times as wide as column 0; for example 75 gives 225.
    table.getColumnModel().getColumn(getFeatureTableModel().getAnnoCol()).setPreferredWidth(3 * width);

    final ListSelectionListener selectionListener = new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        // Adjusting events are ignored, so a drag selection triggers one status message and one
        // model update at its end.
        if (!e.getValueIsAdjusting()) {
          String status = StringTools.getCountString(table.getSelectedRowCount(), "row", numberFormat) + " selected";
          manager.getMainFrame().postInformation(status);

          // pass the selected model rows to the table model
          getFeatureTableModel().rowsSelected(toModelRows(table.getSelectedRows()));
        }
      }
    };
    setupHeaderListener();

    table.getSelectionModel().addListSelectionListener(selectionListener);
    // With reordering off, view column indices from columnAtPoint stay equal to model indices,
    // which the annotation and region column checks depend on.
    table.getTableHeader().setReorderingAllowed(false);

    // Add it all together.
    JPanel topPanel = new JPanel();
    topPanel.setLayout(new GridBagLayout());
    // The row count sits on the left; the filter label, column chooser and search field follow on
    // the first grid row, and the search status label sits under the search field.
    topPanel.add(rowCountLabel, new GridBagConstraints(8, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10,
        10, 0, 0), 0, 0));
    topPanel.add(filterLabel, new GridBagConstraints(10, 0, 1, 1, 100, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 20,
        0, 0), 0, 0));
    topPanel.add(columnFilter, new GridBagConstraints(11, 0, 1, 1, 100, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 20,
        0, 5), 0, 0));
    topPanel.add(searchField, new GridBagConstraints(20, 0, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 0, 0,
        10), 0, 0));
    topPanel.add(searchStatusLabel, new GridBagConstraints(20, 1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
        0, 0, 10, 0), 0, 0));
    viewPanel.add(topPanel, BorderLayout.NORTH);
    scrollPane = new ClcFocusScrollPane(table);
    viewPanel.add(scrollPane, BorderLayout.CENTER);

    table.setBackground(topPanel.getBackground());
    setupTransferHandler();

    return viewPanel;
  }

  public JLabel createSearchStatusLabel() {
    JLabel status = new JLabel(" ");
    status.setFont(status.getFont().deriveFont(9f));
    status.setForeground(Color.gray);
    return status;
  }

  /**
   * Set transfer handler for this table.
   */
  protected void setupTransferHandler() {
    table.setTransferHandler(new TableTransferHandler(this)); // send selection
    // data
  }

  /**
   * Creates a feature table model for this editor.
   */
  protected SequenceAccessibleFeatureTableModel createTableModel() {
    // Full sequences get the richer FeatureTableModel; any other sequence-accessible object uses
    // the base model.
    if (sequence instanceof Sequence) {
      return new FeatureTableModel(manager, sequence, sidePanelModel.getShownTypes());
    } else {
      return new SequenceAccessibleFeatureTableModel(manager, sequence, sidePanelModel.getShownTypes());
    }
  }

  /**
   * Setup header listener for the table
   */
  protected void setupHeaderListener() {
    // Add header click support
    headerListener = new HeaderClickListener(this);
    table.getTableHeader().addMouseListener(headerListener);
  }

  @Override
  public void doPrint() {
    // Show dialog to choose view or page
    PrintDialog dialog = new PrintDialog(getManager().getCurrentMainFrame(), new PrintSetting[] {PrintSetting.VIEW, PrintSetting.CANVAS},
        getManager(), "Print", "PrintGraphics", 1) {
      private static final long serialVersionUID = 1L;

      private AbstractPrinterGraphical createPrinter() {
        return new TablePrinter(new ClcTable[] {table}, manager);
      }

      @Override
      protected void confirmPressed() {
        super.confirmPressed();
        createPrinter().print();
      }

      @Override
      public void previewPressed() {
        super.previewPressed();
        createPrinter().preview();
      }
    };
    dialog.setVisible(true);
  }

  /**
   * Print this table to pdf.
   */
  @Override
  public void toPDF(File file, PrintSetting printSetting, TextObservable textObservable, Activity activity) throws IOException {
    // The print setting argument is not used; the table is always exported as it is shown.
    new TablePrinter(new ClcTable[] {table}, manager).toPdf(file, textObservable, activity);
  }

  @Override
  protected void cleanupInner() {
    // The table checks cover editors whose view was never built, since getFeatureTableModel would
    // fail without a table.
    super.cleanupInner();

    // Clean up the table model first.
    if (table != null) {
      getFeatureTableModel().cleanup();
    }
    if (sidePanelModel != null) {
      sidePanelModel.cleanup();
    }
    if (table != null && headerListener != null) {
      table.getTableHeader().removeMouseListener(headerListener);
    }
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
    // Evaluates to 30.
    return (50 - 20);
  }

  @Override
  public void deleteSelection() {
    // Default: do nothing
    // Can be overriden to add the functionality to allow deletion
  }

  /**
   * Is cut (ctrl+x) enabled in this editor instance. Overridden in subclasses to make the cut the supported.
   *
   * @return <b>true</b> if cut is supported, <b>false</b> otherwise.
   */
  protected boolean isCutEnabled() {
    // Default: does not allow cut
    // Can be extended to allow cut
    return false;
  }

  /**
   * Is copy (ctrl+c) enabled in this editor instance.
   *
   * @return <b>true</b> if copy is supported, <b>false</b> otherwise.
   */
  protected boolean isCopyEnabled() {
    // Default: does not allow copy
    // Can be extended to allow copy
    return false;
  }

  @Override
  protected void setEditorState(State state) {
    // Side panel state is stored as a child under the key "UKEY_SIDE", so getEditorState and
    // setEditorState must use the same key.
    super.setEditorState(state);
    sidePanelModel.load(state.getChild("UKEY_SIDE"));
  }

  @Override
  protected State getEditorState() {
    State supState = super.getEditorState();
    supState.put("UKEY_SIDE", sidePanelModel.save());
    return supState;
  }

  /**
   * An HTML pane used in two roles: as the annotation cell renderer, and as the target of table
   * mouse events translated into cell coordinates so its HTML kit can detect and fire links. The
   * hover fields are read by HyperlinkHandler.
   */
  class HtmlCellRenderer extends JEditorPane implements TableCellRenderer, MouseMotionListener, MouseListener {

    private static final long serialVersionUID = 3892621862710470838L;

    /**
     * View row and column from the latest mouse move or click; -1 until the mouse has been over a
     * row.
     */
    int hoverRow = -1, hoverColumn = -1;
    ClcKeyValue hoverValue = null;

    public HtmlCellRenderer() {
      super("text/html", "");
      // The pane must be read-only because a JEditorPane with HTML content only fires hyperlink
      // events when it is not editable.
      this.setEditable(false);
      registerLinkListener();
    }

    @Override
    public void paint(Graphics g) {
      super.paint(g);
    }

    final void updateAnnotationAt(Point point) {
      // viewToModel turns the point into a character offset in the pane's text. That offset and
      // the hover row's feature select the annotation, so a hover row must already be set.
      int anno = this.viewToModel(point);
      Feature f = getFeatureTableModel().getFeature(toModelRow(hoverRow));
      hoverValue = annotationLookup.lookupAnnotation(anno, f);
    }

    private void registerLinkListener() {
      addHyperlinkListener(new HyperlinkHandler(this, SequenceAnnotationEditor.this));
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean,
     * boolean, int, int)
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

      // Set actual text.
      if (value == null) {
        setText("");
      } else {
        setText(((PreHtml) value).getHtml());
      }

      // The background is copied from the table's default String renderer, so selection and focus
      // colours match the other cells.
      Component ownerComponent = table.getDefaultRenderer(String.class).getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
          column);
      setBackground(ownerComponent.getBackground());
      return this;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.event.MouseMotionListener#mouseDragged(java.awt.event.MouseEvent)
     */
    @Override
    public void mouseDragged(MouseEvent e) {
    }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.event.MouseMotionListener#mouseMoved(java.awt.event.MouseEvent)
     */
    @Override
    public void mouseMoved(MouseEvent e) {
      // Rows outside the table are ignored. The hover column is still recorded for non-annotation
      // columns, so HyperlinkHandler's column check sees where the pointer really is.
      int viewRow = table.rowAtPoint(e.getPoint());
      if (viewRow < 0) {
        return;
      }
      int column = table.columnAtPoint(e.getPoint());

      // Remember hover row and column
      this.hoverRow = viewRow;
      this.hoverColumn = column;

      // Check if we are below the annotation column
      if (column == getFeatureTableModel().getAnnoCol()) {
        // The pane takes the cell's text and bounds so its layout matches what is painted. The
        // event is shifted to cell coordinates; for example a mouse at (350, 130) over a cell at
        // (300, 112) becomes (50, 18).
        setText(((PreHtml) table.getValueAt(viewRow, column)).getHtml());
        Rectangle cellRect = table.getCellRect(viewRow, column, false);
        setBounds(cellRect);
        MouseEvent myEvent = new MouseEvent(this, e.getID(), e.getWhen(), e.getModifiers(), (int) (e.getX() - cellRect.getX()), (int) (e.getY() - cellRect
            .getY()), e.getClickCount(), e.isPopupTrigger());
        e.setSource(this);
        processMouseMotionEvent(myEvent);
        // Copies the pane's cursor, such as a hand over a link, onto the table that is actually
        // under the mouse.
        table.setCursor(getCursor());
      }
    }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
     */
    @Override
    public void mouseClicked(MouseEvent e) {
      // Pass a click event to the html editor,
      // such that it may open the hyperlink.
      int viewRow = table.rowAtPoint(e.getPoint());
      // Uses the same translation as mouseMoved, but passes the click to the pane so an activated
      // hyperlink event reaches HyperlinkHandler.
      if (viewRow < 0) {
        return;
      }
      int column = table.columnAtPoint(e.getPoint());
      // Remember hover row and column
      this.hoverRow = viewRow;
      this.hoverColumn = column;

      // Check if we are below the annotation column
      if (column == getFeatureTableModel().getAnnoCol()) {
        setText(((PreHtml) table.getValueAt(viewRow, column)).getHtml());
        Rectangle cellRect = table.getCellRect(viewRow, column, false);
        setBounds(cellRect);
        MouseEvent myEvent = new MouseEvent(this, e.getID(), e.getWhen(), e.getModifiers(), (int) (e.getX() - cellRect.getX()), (int) (e.getY() - cellRect
            .getY()), e.getClickCount(), e.isPopupTrigger());
        e.setSource(this);
        processMouseEvent(myEvent);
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

  /**
   * Highlights regions that do not fit their sequence: a start below 0, an end past the sequence
   * length, or a start after the end. For example, on a 100-residue sequence the region 90..120 is
   * coloured because 120 > 100.
   */
  private class BadRegionRenderer implements TableCellRenderer {

    /*
     * (non-Javadoc)
     *
     * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean,
     * boolean, int, int)
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      // The renderer receives a view row, so it converts it before reading the feature.
      int modelRow = toModelRow(row);
      Feature feature = getFeatureTableModel().getFeature(modelRow);
      int firstPos = feature.getRegion().getFirstPos().getMin();
      int lastPos = feature.getRegion().getLastPos().getMax();
      Component comp = table.getDefaultRenderer(String.class).getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

      // If region is not valid, color differently.
      if (firstPos < 0 || lastPos > getFeatureTableModel().getSequenceAtRow(modelRow).getLength() || firstPos > lastPos) {
        // The darker red appears only for selected rows while the table has focus.
        if (table.hasFocus() && isSelected) {
          comp.setBackground(selectedErrorColor);
        } else {
          comp.setBackground(errorColor);
        }

      }
      return comp;

    }

    private final Color selectedErrorColor = new Color(200, 0, 0);
    private final Color errorColor = new Color(214, 135, 135);
  }

  /**
   * Offers the selected rows as plain text only. The text is built when the data is requested,
   * from the selection at that moment.
   */
  protected class SelectionTransferable implements Transferable {
    public SelectionTransferable() {
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
      if (flavor.equals(DataFlavor.stringFlavor)) {
        StringBuffer sb = getSelectedRowsAsText();
        return sb.toString();
      }
      // An unsupported flavor returns null rather than throwing.
      return null;
    }

    /**
     * Writes a header line of column names, then one line per selected row in view order, with
     * tab-separated cells and a blank line at the end. For example, two columns and one row give
     * "Name\tRegion", "gene1\t10..20", then an empty line.
     */
    protected StringBuffer getSelectedRowsAsText() {
      StringBuffer sb = new StringBuffer();
      int[] selectedRows = table.getSelectedRows();
      int columns = table.getColumnCount();

      // Header.
      for (int i = 0; i < columns; i++) {
        sb.append(table.getColumnName(i));
        if (i != columns - 1) {
          sb.append('\t');
        }

      }

      sb.append(Platform.getLineSeparator());

      // Data.
      for (int i = 0; i < selectedRows.length; i++) {
        for (int j = 0; j < columns; j++) {
          Object obj = table.getValueAt(selectedRows[i], j);
          if (obj != null && obj instanceof String) {
            // Change backslash ns to new lines.
            obj = StringTools.removeBackSlashNs((String) obj);
          }
          if (obj instanceof Feature) {
            Feature feature = (Feature) obj;
            // Feature cells are written as the region's user string instead of the object's
            // default text.
            obj = feature.getRegion().toUserString();
          }
          sb.append(obj);
          if (j != (columns - 1)) {
            sb.append('\t');
          }
        }

        sb.append(Platform.getLineSeparator());
      }

      sb.append(Platform.getLineSeparator());

      return sb;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.datatransfer.Transferable#getTransferDataFlavors()
     */
    @Override
    public DataFlavor[] getTransferDataFlavors() {
      return new DataFlavor[] {DataFlavor.stringFlavor};
    }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.datatransfer.Transferable#isDataFlavorSupported(java.awt.datatransfer.DataFlavor)
     */
    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
      return flavor.equals(DataFlavor.stringFlavor);
    }
  }

  /**
   * Maps a character offset in an annotation cell's HTML, together with the row's feature, to the
   * key/value annotation at that offset.
   */
  protected interface AnnotationLookup {
    public ClcKeyValue lookupAnnotation(int annotationIndex, Feature feature);
  }

}
