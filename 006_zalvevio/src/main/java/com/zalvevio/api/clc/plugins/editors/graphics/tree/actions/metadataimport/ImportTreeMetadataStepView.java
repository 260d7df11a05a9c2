/*
 * Builds a wizard step where the user picks a text or spreadsheet file, sets the parsing options
 * and types a metadata category into a text field above each previewed column. Every option
 * listener calls updateParsingPreview, which parses the file and passes the resulting table model
 * to display. display rebuilds the mapping fields only when the column count changes, and it fills
 * in "Name" above the column guessed to hold the tree's sequence names. commit validates the
 * fields and writes the options and encoded mappings into the step model, also storing them as
 * values so that updateUI and restoreMappings can refill the fields when the step is shown again.
 * A shared suppressEvents flag stops nested listener calls while one update runs.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.actions.metadataimport;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.tree.TreeMetadataTools;
import com.zalvevio.api.clc.util.MetadataImportTools;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTools;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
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
import java.util.HashSet;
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

class ImportTreeMetadataStepView extends ClcWizardStepView {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, "ImportTreeMetadataStepView");

	private ImportTreeMetadataStepModel model;
	private final WorkbenchManager manager;

	/**
	 * validateMappings reports each entry here that no field holds with exactly this text; the
	 * list cannot be modified.
	 */
	private final List<String> requiredAttributes = Collections.unmodifiableList(CreateList.of("Name"));
	/**
	 * Filled in the constructor with the metadata names already present on the tree.
	 */
	private final List<String> localAttributes = CreateList.<String> of();

	private final ClcWizardStepLayout layout = new ClcWizardStepLayout();

	protected JComboBox<Character> quoteChar = new JComboBox<Character>(new Character[] { '"', '\'' });
	protected JCheckBox namedColumns = new JCheckBox("Named columns", true);
	protected JLabel helpLabel = new JLabel("<html><div width=500>One column called \"Name\" must contain the original names of the samples. Data in the \"Name\" category will not appear as metadata. Use the other columns of the table as metadata categories, with the name of the category written in the first row.</div></html>");
	protected JComboBox<MetadataImportTools.Separator> separator = new JComboBox<MetadataImportTools.Separator>(MetadataImportTools.Separator.values());
	/**
	 * Allowed values run from 0 to Integer.MAX_VALUE in steps of 1. The value is the offset given
	 * to the preview and stored by commit.
	 */
	protected ClcSpinner offsetSpinner = new ClcSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
	/**
	 * Created through the static factory in the field initialiser, so the browser already exists
	 * when the constructor builds the panels.
	 */
	protected FileBrowser fileBrowser = getFileBrowser();
	private JComboBox<Charset> encodings = new JComboBox<Charset>(Charset.availableCharsets().values().toArray(new Charset[0]));
	private ColumnMappingTable table = new ColumnMappingTable();

	/**
	 * These keys store the mapping list and the name column index through model.putValue in
	 * commit, and restoreMappings reads them back.
	 */
	private final static String LOCATION_MAPPINGS_KEY_PREFIX = "tabular-decorate-mappings-";
	private final static String LOCATION_NAME_COLUMN_INDEX_KEY_PREFIX = "tabular-decorate-name-column-index-";

	/**
	 * True while a listener's update runs. The listeners check it, so selections made by code,
	 * such as the guessed separator, do not start a second preview.
	 */
	private boolean suppressEvents = false;
	private final PhyloTree tree;

	public ImportTreeMetadataStepView(ImportTreeMetadataStepModel model, PhyloTree tree, WorkbenchManager manager) {
		super(model);
		this.tree = tree;
		this.model = model;
		this.manager = manager;

		localAttributes.addAll(TreeMetadataTools.getMetadataNames(tree));

		quoteChar.setToolTipText("The type of qoute used in the file for escaping certain characters, such as line breaks/newline and others.");
		namedColumns.setToolTipText("First line parsed contains the names of the columns.");
		separator.setToolTipText("Character used to separate cells/fields.");
		offsetSpinner.setToolTipText("Number of lines to skip before parsing.");
		fileBrowser.setToolTipText("The file containing the data to import.");
		encodings.setToolTipText("The encoding of the selected file.");

		// This is set before attachListeners runs, so choosing the default fires no preview.
		encodings.setSelectedItem(Charset.forName("UTF-8"));

		offsetSpinner.setColumns(2);

		layout.addComponentGroup("Import", getFileSelectorPanel(), 2);
		layout.addComponentGroup("Parsing", getDelimitersOptionsPanel(), 2);

		layout.addComponentGroup("Preview and mappings", getMappingOptionsAndPreviewPanel(), 1);

		// The listeners are attached only after the defaults are set. The final preview call then
		// fills the table, or leaves it empty when no file is chosen yet.
		attachListeners();

		updateParsingPreview();
	}

	private JPanel getFileSelectorPanel() {
		final JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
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
		// Minimum, preferred and maximum size are all fixed, so the browser stays 700 by 55
		// whatever the panel width.
		fileBrowser.setMinimumSize(new Dimension(700, 55));
		fileBrowser.setPreferredSize(new Dimension(700, 55));
		fileBrowser.setMaximumSize(new Dimension(700, 55));
		panel.add(fileBrowser, constraints);
		// RELATIVE makes the encoding row next-to-last and the following REMAINDER ends the line,
		// so encoding and offset share the line below the browser.
		constraints.gridwidth = GridBagConstraints.RELATIVE;
		panel.add(encodingRow, constraints);
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		panel.add(offsetRow, constraints);
		return panel;
	}

	private JPanel getDelimitersOptionsPanel() {
		final JPanel panel = new JPanel();
		GroupLayout layout = new GroupLayout(panel);
		panel.setLayout(layout);
		final JPanel separatorRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
		separatorRow.add(new JLabel("Field separator "));
		separatorRow.add(separator);
		final JPanel quoteRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
		quoteRow.add(new JLabel("Quote symbol "));
		quoteRow.add(quoteChar);
		// The separator and quote rows sit side by side horizontally and share one parallel group
		// vertically, forming a single line.
		layout.setHorizontalGroup(layout.createParallelGroup().addGroup(layout.createSequentialGroup().addComponent(separatorRow).addComponent(quoteRow)));
		layout.setVerticalGroup(layout.createSequentialGroup().addGroup(layout.createParallelGroup().addComponent(separatorRow).addComponent(quoteRow)));
		return panel;
	}

	private JPanel getMappingOptionsAndPreviewPanel() {
		final JPanel panel = new JPanel();
		GroupLayout layout = new GroupLayout(panel);
		panel.setLayout(layout);
		final JPanel topRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
		final JPanel namedColumnsAndAutomapRow = new JPanel(new GridBagLayout());
		final GridBagConstraints constraints = new GridBagConstraints();
		constraints.weightx = 0;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.anchor = GridBagConstraints.LINE_START;
		namedColumnsAndAutomapRow.add(namedColumns, constraints);
		// The label stays hidden until display first rebuilds the mapping fields.
		helpLabel.setVisible(false);
		namedColumnsAndAutomapRow.add(helpLabel, constraints);
		topRow.add(namedColumnsAndAutomapRow);
		layout.setHorizontalGroup(layout.createParallelGroup().addGroup(layout.createSequentialGroup().addComponent(topRow)).addComponent(table));
		layout.setVerticalGroup(layout.createSequentialGroup().addGroup(layout.createParallelGroup().addComponent(topRow)).addComponent(table));
		return panel;
	}

	protected void attachListeners() {
		separator.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (!suppressEvents)
					updateParsingPreview();
			}
		});
		namedColumns.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent e) {
				if (!suppressEvents)
					updateParsingPreview();
			}
		});
		// While events are suppressed, a newly chosen file gets its separator guessed and
		// selected. This stops the separator listener from building its own preview, so exactly
		// one preview runs afterwards.
		fileBrowser.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				if (!suppressEvents) {
					suppressEvents(true);
					final File selectedFile = getSelectedFile();
					if (selectedFile != null) {
						separator.getModel().setSelectedItem(MetadataImportTools.guessSeparator(selectedFile));
					}
					updateParsingPreview();
					suppressEvents(false);
				}
			}
		});
		quoteChar.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent e) {
				if (!suppressEvents) {
					suppressEvents(true);
					updateParsingPreview();
					suppressEvents(false);
				}
			}
		});
		offsetSpinner.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				if (!suppressEvents)
					updateParsingPreview();
			}
		});
		encodings.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent e) {
				if (!suppressEvents) {
					suppressEvents(true);
					updateParsingPreview();
					suppressEvents(false);
				}
			}
		});
	}

	/**
	 * This cast assumes the combo box holds only Separator values, which its constructor
	 * guarantees.
	 */
	private char getSelectedSeparator() {
		return ((MetadataImportTools.Separator) separator.getSelectedItem()).getSymbol();
	}

	private char getSelectedQuoteChar() {
		return (Character) quoteChar.getSelectedItem();
	}

	protected void updateParsingPreview() {
		File f = getSelectedFile();
		// A missing file, or a path that is not a regular file, gets an empty model. Its zero
		// columns clear any mapping fields left from an earlier file.
		if (f != null && f.exists() && f.isFile()) {
			final char sep = getSelectedSeparator();
			final char qc = getSelectedQuoteChar();
			final int offset = (Integer) offsetSpinner.getValue();
			final Charset encoding = (Charset) encodings.getSelectedItem();
			// Try-with-resources closes the iterator even if building the preview throws. The
			// spreadsheet branch uses neither the encoding, the separator nor the quote character.
			try (MetadataImportTools.ClosableIterator iter = MetadataImportTools.isSpreadsheet(f)
					? MetadataImportTools.getSpreadsheetRowIterator(f)
					: MetadataImportTools.getTextFileLineIterator(f, encoding, sep, qc)) {
				display(MetadataImportTools.createPreviewTableModel(iter, namedColumns.isSelected(), offset, 100));
			} catch (IOException e) {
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
		// Off the event dispatch thread, the flag is set through invokeAndWait, so it has changed
		// before this method returns. An interruption or a failure is only logged, and the flag
		// may then remain unchanged.
		if (SwingUtilities.isEventDispatchThread()) {
			suppressEvents = suppress;
		} else {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {

					public void run() {
						suppressEvents = suppress;
					}
				});
			} catch (InterruptedException e) {
				LOGGER.error("", e);
			} catch (InvocationTargetException e) {
				LOGGER.error("", e);
			}
		}
	}

	/**
	 * The result maps each column index to its non-empty field text. For example, fields "Name",
	 * "" and "Host" give {0=Name, 2=Host}, and the empty column is left unmapped.
	 */
	private Map<Integer, String> getMappingsFromTextFields() {
		final Map<Integer, String> mappings = CreateMap.<Integer, String> of();
		JTextField[] txts = table.getTextFields();
		for (int columnIndex = 0; columnIndex < txts.length; columnIndex++) {
			String selected = txts[columnIndex].getText();
			if (selected != null && !selected.equals("")) {
				mappings.put(columnIndex, selected);
			}
		}
		return mappings;
	}

	private static FileBrowser getFileBrowser() {
		// The dialog accepts only files, filtered to the txt, csv, xls and xlsx extensions.
		FileBrowser fb = new FileBrowser(FileBrowser.SelectionMode.FILES_ONLY, new FileNameExtensionFilter("Tabular data (*.txt, *.csv, *.xls, *.xlsx)", "txt", "csv", "xls", "xlsx"));
		fb.setRemoteAndUpdate(false);
		return fb;
	}

	/**
	 * With the same column count, only the data is swapped and the fields keep whatever the user
	 * typed, for example after changing the offset. A change in count, such as 3 columns becoming
	 * 5 when the separator changes, replaces every field with a fresh one holding the header name.
	 */
	protected void display(TableModel model) {
		if (model.getColumnCount() == table.getTableModel().getColumnCount()) {
			table.setTableModel(model);
		} else {
			final JTextField[] txts = new JTextField[model.getColumnCount()];
			for (int i = 0; i < txts.length; i++) {
				final JTextField cb = new JTextField();
				cb.setText(model.getColumnName(i));
				cb.setToolTipText("Map data in this column to the specified metadata category.");
				txts[i] = cb;
			}

			int i = guessNameColumn(tree, model);
			if (i != -1) {

				// This overwrites the header text, so the guessed column is mapped to the required
				// "Name" attribute by default.
				txts[i].setText("Name");
			}

			table.setTableModel(model, txts);
			helpLabel.setVisible(true);
		}
	}

	/**
	 * The first column whose header is "Name" or "Sequence Name", ignoring case, wins. Otherwise
	 * each column scores the summed lengths of its cells that occur, lowercased, anywhere inside a
	 * tree sequence name. For example, with a node named "abc12", cells "abc" and "c12" score 6,
	 * and "xyz" scores 0. The result is -1 when no cell matches.
	 */
	private static int guessNameColumn(PhyloTree tree, TableModel model) {
		// first search for named columns
		for (int i = 0; i < model.getColumnCount(); i++) {
			if (model.getColumnName(i).equalsIgnoreCase("Name") || model.getColumnName(i).equalsIgnoreCase("Sequence Name")) {
				return i;
			}
		}

		// count matches for each column
		Set<String> seqNames = new HashSet<String>();

		// This walks every node depth-first. Only nodes carrying a sequence add their names, as
		// every substring, so long names add quadratically many entries.
		for (PhyloNode n : IteratorTools.foreach(PhyloTools.depthFirstIterator(tree.getRoot()))) {
			if (n.getSeq() != null) {
				String name = n.getSeq().getName().toLowerCase();
				for (int i = 0; i < name.length(); i++) {
					for (int j = i + 1; j <= name.length(); j++) {
						String subName = name.substring(i, j);
						seqNames.add(subName);
					}
				}
			}
		}
		int bestBet = -1;
		int bestMatches = -1;
		for (int i = 0; i < model.getColumnCount(); i++) {
			int matches = 0;
			for (int j = 0; j < model.getRowCount(); j++) {
				Object o = model.getValueAt(j, i);
				if (o != null) {
					String s = o.toString().toLowerCase();
					if (seqNames.contains(s)) {
						matches += s.length();
					}
				}
			}
			// The strict comparison keeps the earliest column on a tie.
			if (matches > bestMatches) {
				bestMatches = matches;
				bestBet = i;
			}
		}
		// bestMatches starts at -1, so the first column always becomes bestBet. This check turns a
		// best score of 0 into -1.
		if (bestMatches > 0)
			return bestBet;
		return -1;
	}

	/**
	 * Returns false without a file, for a directory, or when validation finds problems, which are
	 * then shown together, one per line. On success, every option and mapping is written to the
	 * model.
	 */
	public boolean commit() {
		final File f = getSelectedFile();
		if (f == null || f.isDirectory())
			return false;

		// validate mappings
		final Set<String> problems = CreateSet.<String> of();
		// No mapping fields, or a preview of exactly one row, counts as no data, and the mappings
		// are then not validated.
		if (table.getTextFields().length == 0 || table.getTableModel().getRowCount() == 1) {
			problems.add("No data.");
		} else {
			problems.addAll(validateMappings());
		}
		if (!problems.isEmpty()) {
			String message = StringTools.concatenateWithSeparator(Platform.getLineSeparator(), problems.iterator());
			ClcMessages.showError(table, "Unable to proceeed", message);
			return false;
		}

		model.setFile(f);
		model.setEncoding((Charset) encodings.getSelectedItem());
		model.setSeparator(getSelectedSeparator());
		model.setQuoteChar(getSelectedQuoteChar());
		model.setNamedColumns(namedColumns.isSelected());
		model.setOffset((Integer) offsetSpinner.getValue());
		// The index is cleared first, so it stays null unless some field reads "name" in any
		// letter case. If several do, the last such column wins.
		model.setNameColumnIndex(null);
		ArrayList<String> mappings = new ArrayList<String>();
		JTextField[] txts = table.getTextFields();
		for (int columnIndex = 0; columnIndex < txts.length; columnIndex++) {
			JTextField txt = txts[columnIndex];
			String selected = txt.getText();
			if (selected != null && !selected.equals("")) {
				if (selected.toLowerCase().equals("name")) {
					model.setNameColumnIndex(columnIndex);
				} else {
					// Every other non-empty field becomes an encoded category and column index
					// entry.
					mappings.add(MetadataImportTools.encodeMapping(selected, columnIndex));
				}
			}
		}
		model.setMappings(mappings);
		// The same list and index are stored as plain values, and restoreMappings uses them to
		// refill the fields later.
		model.putValue(LOCATION_MAPPINGS_KEY_PREFIX, mappings);
		model.putValue(LOCATION_NAME_COLUMN_INDEX_KEY_PREFIX, model.getNameColumnIndex());
		// Any problems have already returned false above, so this line always yields true.
		return problems.isEmpty();
	}

	/**
	 * Nothing is checked while the wizard moves backwards, so going back is never blocked. The
	 * required check is case-sensitive, and duplicates are reported per category. For example,
	 * "Host" typed above columns 1 and 3 gives "Host is mapped to multiple columns".
	 */
	private Set<String> validateMappings() {
		final Set<String> problems = CreateSet.<String> of();
		if (getModel().getModel().isMovingBackwards())
			return problems;

		// report missing mandatory attributes
		Map<Integer, String> mappings = getMappingsFromTextFields();
		for (String required : requiredAttributes) {
			if (!mappings.values().contains(required)) {
				problems.add("\"" + required + "\" is not mapped to a column");
			}
		}

		Set<String> mapped = CreateSet.<String> of();
		for (Map.Entry<Integer, String> e : mappings.entrySet()) {
			if (!mapped.add(e.getValue())) {
				problems.add(e.getValue() + " is mapped to multiple columns");
			}
		}
		return problems;
	}

	private File getSelectedFile() {
		return fileBrowser.getSelectedFile();
	}

	private void setSelectedFile(File f) {
		fileBrowser.setSelectedFile(f);
	}

	/**
	 * A file is restored from the model only if none is selected yet. The option setters can fire
	 * their listeners and rerun the preview, because events are not suppressed here. The fields
	 * are reset to the header names and then overlaid with the saved mappings.
	 */
	@Override
	public void updateUI() {
		if (getSelectedFile() == null) {
			ClcUrlBean url = model.getFile();
			if (url != null) {
				File file = MetadataImportTools.getSelectableFileFromClcUrl(url);
				if (file != null) {
					setSelectedFile(file);
				}
			}
		}
		offsetSpinner.setValue(model.getOffset());
		quoteChar.setSelectedItem(model.getQuoteChar());
		separator.setSelectedItem(model.getSeparator());
		namedColumns.setSelected(model.getNamedColumns());
		encodings.setSelectedItem(model.getEncoding());
		JTextField[] txts = table.getTextFields();
		for (int i = 0; i < txts.length; i++) {
			txts[i].setText(table.getTableModel().getColumnName(i));
		}
		restoreMappings();
		table.repaint();
	}

	/**
	 * The saved list is decoded to a map from category to column. Columns past the current field
	 * count are skipped, for example a saved column 4 when the file now has 3. The name index is
	 * applied last, so it overrides a category saved for the same column.
	 */
	@SuppressWarnings("unchecked")
	private void restoreMappings() {
		Object value = model.getValue(LOCATION_MAPPINGS_KEY_PREFIX);
		if (value != null) {
			final Map<String, Integer> mappings = MetadataImportTools.decodeMappings((ArrayList<String>) value);
			JTextField[] txts = table.getTextFields();
			for (Map.Entry<String, Integer> mapping : mappings.entrySet()) {
				String selectedAttribute = mapping.getKey();
				int columnIndex = mapping.getValue();
				if (columnIndex < txts.length) {
					txts[columnIndex].setText(selectedAttribute);
				}
			}
		}
		Object nameColumnIndex = model.getValue(LOCATION_NAME_COLUMN_INDEX_KEY_PREFIX);
		if (nameColumnIndex != null) {
			int index = (Integer) nameColumnIndex;
			if (index < table.getTextFields().length)
				table.getTextFields()[index].setText("Name");
		}
	}

	/**
	 * The returned component holds the three groups of import, parsing, and preview and mappings.
	 */
	public JComponent getUI() {
		return layout;
	}
}
