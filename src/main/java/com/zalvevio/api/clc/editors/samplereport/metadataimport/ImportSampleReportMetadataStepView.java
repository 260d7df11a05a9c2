/*
 * Builds a wizard step where the user picks a text or spreadsheet file, sets how it is parsed,
 * previews up to 100 rows and types a metadata category above each column. Each change to the file
 * or to a parsing option rebuilds the preview through updateParsingPreview and display, while the
 * shared suppressEvents flag stops changes made inside a handler from starting another preview. On
 * commit the settings and per-column mappings go into the step model, with the column labelled
 * name, in any case, stored as a separate index. updateUI and restoreMappings read those stored
 * values back when the step is shown again.
 */
package com.zalvevio.api.clc.editors.samplereport.metadataimport;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.util.MetadataImportTools;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReport;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportDataItem;
import com.zalvevio.api.free.gui.ClcSpinner;
import com.zalvevio.api.free.gui.components.FileBrowser;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepLayout;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.apache.poi.hssf.OldExcelFormatException;
import org.slf4j.Logger;

/**
 * Wizard step that previews a tabular file and lets the user map its columns to sample report
 * metadata categories; the column mapped to "Name" holds the sample ids.
 */
class ImportSampleReportMetadataStepView extends ClcWizardStepView {

    /**
     * Used only to log failures while setting the suppress flag from another thread.
     */
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, "ImportSampleReportMetadataStepView");

    /**
     * Receives the committed settings, and also holds the plain values that restoreMappings reads
     * back.
     */
    private final ImportSampleReportMetadataStepModel model;
    /**
     * Used only to collect sample ids when guessing which column holds the names.
     */
    private final SampleReport sampleReport;
    /**
     * Supplies the main frame over which read errors are shown.
     */
    private final WorkbenchManager manager;

    /**
     * Each entry must be mapped to some column, or validation blocks the step.
     */
    private final List<String> requiredAttributes = Collections.unmodifiableList(CreateList.of("Name"));

    /**
     * Returned by getUI; holds the three component groups added in the constructor.
     */
    private final ClcWizardStepLayout layout = new ClcWizardStepLayout();

    /**
     * Offers only double and single quote; the choice goes to the text parser and is stored by
     * commit.
     */
    private final JComboBox<Character> quoteChar = new JComboBox<Character>(new Character[] { '"', '\'' });
    private final JCheckBox namedColumns = new JCheckBox("Named columns", true);
    /**
     * Hidden until display first rebuilds the text fields for a new column count.
     */
    private final JLabel helpLabel = new JLabel("<html><div width=500>One column called \"Name\" must contain the ids of the samples. Data in the \"Name\" category will not appear as metadata. Use the other columns of the table as metadata categories, with the name of the category written in the first row.</div></html>");
    private final JComboBox<MetadataImportTools.Separator> separator = new JComboBox<MetadataImportTools.Separator>(MetadataImportTools.Separator.values());
    /**
     * Starts at 0 with step 1 and an upper bound of Integer.MAX_VALUE; its value is passed to
     * createPreviewTableModel and stored by commit.
     */
    private final ClcSpinner offsetSpinner = new ClcSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
    private final FileBrowser fileBrowser = createFileBrowser();
    /**
     * Lists every charset the running JVM supports, in the sorted order of availableCharsets;
     * spreadsheets are read without it.
     */
    private final JComboBox<Charset> encodings = new JComboBox<Charset>(Charset.availableCharsets().values().toArray(new Charset[0]));
    /**
     * Shows the preview with one text field per column, in which the user types the category for
     * that column.
     */
    private final ColumnMappingTable table = new ColumnMappingTable();

    /**
     * Keys under which commit stores the encoded mappings and the name column index as model
     * values, for restoreMappings to read.
     */
    private static final String MAPPINGS_KEY = "sample-report-metadata-mappings";
    private static final String NAME_COLUMN_INDEX_KEY = "sample-report-metadata-name-column-index";

    /**
     * While true, the listeners ignore events; handlers raise it around their own work so that
     * programmatic changes, such as setting a guessed separator, start no extra preview.
     */
    private boolean suppressEvents = false;

    ImportSampleReportMetadataStepView(ImportSampleReportMetadataStepModel model, SampleReport sampleReport, WorkbenchManager manager) {
        super(model);
        this.model = model;
        this.sampleReport = sampleReport;
        this.manager = manager;

        quoteChar.setToolTipText("The type of quote used in the file for escaping certain characters, such as line breaks/newline and others.");
        namedColumns.setToolTipText("First line parsed contains the names of the columns.");
        separator.setToolTipText("Character used to separate cells/fields.");
        offsetSpinner.setToolTipText("Number of lines to skip before parsing.");
        fileBrowser.setToolTipText("The file containing the data to import.");
        encodings.setToolTipText("The encoding of the selected file.");

        // Set before the listeners are attached, so it does not start a preview of its own.
        encodings.setSelectedItem(Charset.forName("UTF-8"));
        // Sizes the spinner's text field for about two characters.
        offsetSpinner.setColumns(2);

        layout.addComponentGroup("Import", createFileSelectorPanel(), 2);
        layout.addComponentGroup("Parsing", createDelimitersOptionsPanel(), 2);
        layout.addComponentGroup("Preview and mappings", createMappingOptionsAndPreviewPanel(), 1);

        // Attached only after all panels exist and the default encoding is selected.
        attachListeners();
        // No event fires for the initial state, so the first preview is made here.
        updateParsingPreview();
    }

    private JPanel createFileSelectorPanel() {
        final JPanel panel = new JPanel(new GridBagLayout());
        final JPanel encodingRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        encodingRow.add(new JLabel("Encoding "));
        encodingRow.add(encodings);
        final JPanel offsetRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        offsetRow.add(new JLabel("Start at row "));
        offsetRow.add(offsetSpinner);
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 1.0f;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        // Minimum, preferred and maximum are equal, so the layout keeps the browser at exactly 700
        // by 55.
        fileBrowser.setMinimumSize(new Dimension(700, 55));
        fileBrowser.setPreferredSize(new Dimension(700, 55));
        fileBrowser.setMaximumSize(new Dimension(700, 55));
        panel.add(fileBrowser, constraints);
        // RELATIVE followed by REMAINDER puts the encoding row and the start-row row side by side
        // on one grid row.
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        panel.add(encodingRow, constraints);
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(offsetRow, constraints);
        return panel;
    }

    /**
     * Places the separator row and the quote row side by side in one horizontal sequence.
     */
    private JPanel createDelimitersOptionsPanel() {
        final JPanel panel = new JPanel();
        GroupLayout groupLayout = new GroupLayout(panel);
        panel.setLayout(groupLayout);
        final JPanel separatorRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        separatorRow.add(new JLabel("Field separator "));
        separatorRow.add(separator);
        final JPanel quoteRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        quoteRow.add(new JLabel("Quote symbol "));
        quoteRow.add(quoteChar);
        groupLayout.setHorizontalGroup(groupLayout.createParallelGroup().addGroup(groupLayout.createSequentialGroup().addComponent(separatorRow).addComponent(quoteRow)));
        groupLayout.setVerticalGroup(groupLayout.createSequentialGroup().addGroup(groupLayout.createParallelGroup().addComponent(separatorRow).addComponent(quoteRow)));
        return panel;
    }

    /**
     * Stacks the named-columns checkbox and the initially hidden help text above the preview
     * table.
     */
    private JPanel createMappingOptionsAndPreviewPanel() {
        final JPanel panel = new JPanel();
        GroupLayout groupLayout = new GroupLayout(panel);
        panel.setLayout(groupLayout);
        final JPanel topRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        final JPanel optionsRow = new JPanel(new GridBagLayout());
        final GridBagConstraints constraints = new GridBagConstraints();
        constraints.weightx = 0;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.anchor = GridBagConstraints.LINE_START;
        optionsRow.add(namedColumns, constraints);
        helpLabel.setVisible(false);
        optionsRow.add(helpLabel, constraints);
        topRow.add(optionsRow);
        groupLayout.setHorizontalGroup(groupLayout.createParallelGroup().addGroup(groupLayout.createSequentialGroup().addComponent(topRow)).addComponent(table));
        groupLayout.setVerticalGroup(groupLayout.createSequentialGroup().addGroup(groupLayout.createParallelGroup().addComponent(topRow)).addComponent(table));
        return panel;
    }

    private void attachListeners() {
        // Shared by the three combo boxes and the checkbox; the flag stays raised while the
        // preview runs, so selection events fired meanwhile are ignored.
        final ItemListener previewOnItem = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (!suppressEvents) {
                    suppressEvents(true);
                    updateParsingPreview();
                    suppressEvents(false);
                }
            }
        };
        separator.addItemListener(previewOnItem);
        namedColumns.addItemListener(previewOnItem);
        quoteChar.addItemListener(previewOnItem);
        encodings.addItemListener(previewOnItem);
        // Skipped whenever another handler has the flag raised.
        offsetSpinner.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (!suppressEvents) {
                    updateParsingPreview();
                }
            }
        });
        fileBrowser.addChangeListener(new ChangeListener() {
            // The separator is guessed with events suppressed, so one preview runs for the new
            // file.
            @Override
            public void stateChanged(ChangeEvent e) {
                if (!suppressEvents) {
                    suppressEvents(true);
                    final File selectedFile = getSelectedFile();
                    // A cleared selection skips the guess, and the preview that follows then shows
                    // an empty table.
                    if (selectedFile != null) {
                        separator.getModel().setSelectedItem(MetadataImportTools.guessSeparator(selectedFile));
                    }
                    updateParsingPreview();
                    suppressEvents(false);
                }
            }
        });
    }

    private char getSelectedSeparator() {
        // The combo holds only Separator constants, so the cast holds; getSymbol gives the
        // character passed to the text parser.
        return ((MetadataImportTools.Separator) separator.getSelectedItem()).getSymbol();
    }

    private char getSelectedQuoteChar() {
        return (Character) quoteChar.getSelectedItem();
    }

    /**
     * Rebuilds the preview from the current file and parsing settings, showing at most 100 rows.
     * A missing file, a directory or a read failure leaves an empty table.
     */
    private void updateParsingPreview() {
        File f = getSelectedFile();
        if (f != null && f.exists() && f.isFile()) {
            final char sep = getSelectedSeparator();
            final char qc = getSelectedQuoteChar();
            // The spinner model holds integers, so the value unboxes to a non-negative int.
            final int offset = (Integer) offsetSpinner.getValue();
            final Charset encoding = (Charset) encodings.getSelectedItem();
            // Spreadsheets are read without the encoding, separator or quote settings, while other
            // files use all three; try-with-resources closes the iterator even when reading fails.
            try (MetadataImportTools.ClosableIterator iter = MetadataImportTools.isSpreadsheet(f)
                    ? MetadataImportTools.getSpreadsheetRowIterator(f)
                    : MetadataImportTools.getTextFileLineIterator(f, encoding, sep, qc)) {
                display(MetadataImportTools.createPreviewTableModel(iter, namedColumns.isSelected(), offset, 100));
            } catch (IOException e) {
                // An empty model has zero columns, so unless the table was already empty, display
                // rebuilds it with no text fields and the typed mappings are lost.
                display(new DefaultTableModel());
                ClcMessages.showError(manager.getCurrentMainFrame(), "Error reading file", e.getMessage());
            } catch (OldExcelFormatException e) {
                display(new DefaultTableModel());
                ClcMessages.showInformation(manager.getCurrentMainFrame(), "Unfortunately, the format of the selected spreadsheet is not supported. You will have to convert the file to a newer format, or a different type of file, to use it.", "Unsupported Excel format");
            }
        } else {
            display(new DefaultTableModel());
        }
    }

    /**
     * Sets the flag that makes the listeners ignore events, always on the event dispatch thread.
     */
    private void suppressEvents(final boolean suppress) {
        // On the event dispatch thread the flag is set directly, since invokeAndWait throws an
        // Error when called from that thread.
        if (SwingUtilities.isEventDispatchThread()) {
            suppressEvents = suppress;
        } else {
            try {
                // Blocks until the dispatch thread has set the flag, so the caller goes on only
                // after the change.
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        suppressEvents = suppress;
                    }
                });
            } catch (InterruptedException e) {
                // Failures are only logged; the caller is not told and the flag may keep its old
                // value.
                LOGGER.error("", e);
            } catch (InvocationTargetException e) {
                LOGGER.error("", e);
            }
        }
    }

    /**
     * Keys are column indices; columns whose text field is empty are left out.
     */
    private Map<Integer, String> getMappingsFromTextFields() {
        final Map<Integer, String> mappings = CreateMap.<Integer, String> of();
        JTextField[] txts = table.getTextFields();
        for (int columnIndex = 0; columnIndex < txts.length; columnIndex++) {
            String selected = txts[columnIndex].getText();
            // Text is taken as typed, without trimming or case folding, so a field holding only
            // spaces still counts as a mapping.
            if (selected != null && !selected.equals("")) {
                mappings.put(columnIndex, selected);
            }
        }
        return mappings;
    }

    private static FileBrowser createFileBrowser() {
        // The filter offers only files ending in txt, csv, xls or xlsx.
        FileBrowser fb = new FileBrowser(FileBrowser.SelectionMode.FILES_ONLY, new FileNameExtensionFilter("Tabular data (*.txt, *.csv, *.xls, *.xlsx)", "txt", "csv", "xls", "xlsx"));
        fb.setRemoteAndUpdate(false);
        return fb;
    }

    /**
     * With the same column count the existing text fields are kept, so typed mappings survive
     * changes to the parsing options. Otherwise the fields are rebuilt from the header names, and
     * a guessed sample id column is labelled "Name".
     */
    private void display(TableModel tableModel) {
        // Example: a new separator that still splits a 3-column file into 3 columns keeps the
        // typed fields, while one that gives 5 columns rebuilds all five from the header names.
        if (tableModel.getColumnCount() == table.getTableModel().getColumnCount()) {
            table.setTableModel(tableModel);
        } else {
            final JTextField[] txts = new JTextField[tableModel.getColumnCount()];
            for (int i = 0; i < txts.length; i++) {
                final JTextField field = new JTextField();
                // Each field starts as its column name, so every column maps to its own header
                // unless the user clears or changes it.
                field.setText(tableModel.getColumnName(i));
                field.setToolTipText("Map data in this column to the specified metadata category.");
                txts[i] = field;
            }
            // Run after the fields are filled, so the guess replaces that column's header text.
            int i = guessNameColumn(sampleReport, tableModel);
            if (i != -1) {
                txts[i].setText("Name");
            }
            table.setTableModel(tableModel, txts);
            // Shown from the first rebuild on; nothing in this class hides it again.
            helpLabel.setVisible(true);
        }
    }

    /**
     * Returns the index of the column most likely to hold the sample ids, or -1. A header "Name"
     * or "Sample" (any case) wins outright; otherwise the column with the most cells equal to a
     * sample id of the report, the earlier column on a tie.
     */
    private static int guessNameColumn(SampleReport report, TableModel tableModel) {
        for (int i = 0; i < tableModel.getColumnCount(); i++) {
            if (tableModel.getColumnName(i).equalsIgnoreCase("Name") || tableModel.getColumnName(i).equalsIgnoreCase("Sample")) {
                return i;
            }
        }
        // Ids are collected into a set so each cell is checked with one lookup.
        Set<String> sampleIds = CreateSet.<String> of();
        for (SampleReportDataItem item : report.getItems()) {
            sampleIds.add(item.getSampleId());
        }
        int bestBet = -1;
        int bestMatches = 0;
        // Example: with ids s1 and s2, a column holding s1, x, s2 scores 2 and a later column
        // holding only s1 scores 1, so the first wins; with no matching cell anywhere, -1 is
        // returned because a score must exceed 0.
        for (int i = 0; i < tableModel.getColumnCount(); i++) {
            int matches = 0;
            for (int j = 0; j < tableModel.getRowCount(); j++) {
                Object o = tableModel.getValueAt(j, i);
                // The algorithm trims the name column's values before matching them to samples.
                if (o != null && sampleIds.contains(o.toString().trim())) {
                    matches++;
                }
            }
            if (matches > bestMatches) {
                bestMatches = matches;
                bestBet = i;
            }
        }
        return bestBet;
    }

    /**
     * Returns false without a message when no file or a directory is selected.
     */
    @Override
    public boolean commit() {
        final File f = getSelectedFile();
        if (f == null || f.isDirectory()) {
            return false;
        }

        // A set, so a message repeated by validation appears only once.
        final Set<String> problems = CreateSet.<String> of();
        // A table with no columns, or with only the row of text fields, counts as empty.
        if (table.getTextFields().length == 0 || table.getTableModel().getRowCount() == 1) {
            problems.add("No data.");
        } else {
            problems.addAll(validateMappings());
        }
        if (!problems.isEmpty()) {
            // All problems are shown together in one dialog, one per line.
            String message = StringTools.concatenateWithSeparator(Platform.getLineSeparator(), problems.iterator());
            ClcMessages.showError(table, "Unable to proceed", message);
            return false;
        }

        // The settings saved are those of the current controls, the same ones that produced the
        // previewed table.
        model.setFile(f);
        model.setEncoding((Charset) encodings.getSelectedItem());
        model.setSeparator(getSelectedSeparator());
        model.setQuoteChar(getSelectedQuoteChar());
        model.setNamedColumns(namedColumns.isSelected());
        model.setOffset((Integer) offsetSpinner.getValue());
        // Cleared first, so an index from an earlier commit does not remain when no column is
        // labelled "name" now.
        model.setNameColumnIndex(null);
        ArrayList<String> mappings = new ArrayList<String>();
        JTextField[] txts = table.getTextFields();
        // A column labelled name in any case sets the index instead of becoming a mapping; if
        // several are labelled so, the last one wins.
        for (int columnIndex = 0; columnIndex < txts.length; columnIndex++) {
            String selected = txts[columnIndex].getText();
            if (selected != null && !selected.equals("")) {
                if (selected.toLowerCase().equals("name")) {
                    model.setNameColumnIndex(columnIndex);
                } else {
                    // The encoded strings are later passed to decodeMappings, which gives back
                    // each category with its column index.
                    mappings.add(MetadataImportTools.encodeMapping(selected, columnIndex));
                }
            }
        }
        model.setMappings(mappings);
        // Kept as plain values too, so restoreMappings can refill the fields when the step is
        // shown again.
        model.putValue(MAPPINGS_KEY, mappings);
        // Stores null when no column was labelled name, so restoreMappings then sets no Name
        // field.
        model.putValue(NAME_COLUMN_INDEX_KEY, model.getNameColumnIndex());
        return true;
    }

    /**
     * One message per problem; going back skips validation.
     */
    private Set<String> validateMappings() {
        final Set<String> problems = CreateSet.<String> of();
        if (getModel().getModel().isMovingBackwards()) {
            return problems;
        }
        Map<Integer, String> mappings = getMappingsFromTextFields();
        for (String required : requiredAttributes) {
            // An exact, case-sensitive match against the typed text.
            if (!mappings.values().contains(required)) {
                problems.add("\"" + required + "\" is not mapped to a column");
            }
        }
        Set<String> mapped = CreateSet.<String> of();
        for (Map.Entry<Integer, String> e : mappings.entrySet()) {
            // add returns false for a category already seen; for example, "Age" in columns 1, 3
            // and 4 fails twice but leaves one message, since problems is a set.
            if (!mapped.add(e.getValue())) {
                problems.add(e.getValue() + " is mapped to multiple columns");
            }
        }
        return problems;
    }

    private File getSelectedFile() {
        return fileBrowser.getSelectedFile();
    }

    @Override
    public void updateUI() {
        if (getSelectedFile() == null) {
            // The model's file is used only while none is selected, so a file chosen in the
            // browser is kept.
            ClcUrlBean url = model.getFile();
            if (url != null) {
                File file = MetadataImportTools.getSelectableFileFromClcUrl(url);
                if (file != null) {
                    fileBrowser.setSelectedFile(file);
                }
            }
        }
        // Applied after the file, so the model's values replace a separator guessed for it.
        offsetSpinner.setValue(model.getOffset());
        quoteChar.setSelectedItem(model.getQuoteChar());
        separator.setSelectedItem(model.getSeparator());
        namedColumns.setSelected(model.getNamedColumns());
        encodings.setSelectedItem(model.getEncoding());
        // Every field is reset to its header text first, so text typed but never committed is
        // discarded before the saved mappings are applied.
        JTextField[] txts = table.getTextFields();
        for (int i = 0; i < txts.length; i++) {
            txts[i].setText(table.getTableModel().getColumnName(i));
        }
        restoreMappings();
        table.repaint();
    }

    /**
     * Reapplies the mappings saved by commit. Indices beyond the current column count are
     * ignored, since the file may now have fewer columns.
     */
    @SuppressWarnings("unchecked")
    private void restoreMappings() {
        // Absent before the first commit, in which case no mapping is restored.
        Object value = model.getValue(MAPPINGS_KEY);
        if (value != null) {
            final Map<String, Integer> mappings = MetadataImportTools.decodeMappings((ArrayList<String>) value);
            JTextField[] txts = table.getTextFields();
            for (Map.Entry<String, Integer> mapping : mappings.entrySet()) {
                int columnIndex = mapping.getValue();
                if (columnIndex < txts.length) {
                    txts[columnIndex].setText(mapping.getKey());
                }
            }
        }
        Object nameColumnIndex = model.getValue(NAME_COLUMN_INDEX_KEY);
        if (nameColumnIndex != null) {
            // Applied after the other mappings, so Name replaces any category restored for the
            // same column.
            int index = (Integer) nameColumnIndex;
            if (index < table.getTextFields().length) {
                table.getTextFields()[index].setText("Name");
            }
        }
    }

    @Override
    public JComponent getUI() {
        // The same layout instance is returned on every call, holding the groups built in the
        // constructor.
        return layout;
    }
}
