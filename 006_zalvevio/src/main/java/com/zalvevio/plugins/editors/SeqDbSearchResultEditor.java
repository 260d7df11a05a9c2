/*
 * Shows the results of a sequence database search in a table, with a database chooser and search
 * parameter lines above it and download buttons below. searchPressed reads the chosen databases
 * and parameter lines and builds a query. If the settings changed, it stores them on the search
 * object with a history entry, then starts a SearchProcess at offset 0. The More button starts
 * further SearchProcess pages at numQueried. Each process fetches summaries on its own thread and
 * appends them to the shared tableModel on the event thread, updating numHits. Selected rows feed
 * the download, open and browser actions, and dragging rows hands out a busy object driven by a
 * DownloadProcess. initEditorInstance must run before createModelView, because the view reads
 * dbView, parameterView and the actions it creates.
 */
package com.zalvevio.plugins.editors;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.actions.ActionsKeys;
import com.zalvevio.api.clc.plugins.editors.table.GeneralTableEditor;
import com.zalvevio.api.clc.search.DatabaseChoice;
import com.zalvevio.api.clc.search.SearchField;
import com.zalvevio.api.clc.search.SearchObject;
import com.zalvevio.api.clc.search.SeqDbQuery;
import com.zalvevio.api.clc.search.SeqDbSearchResult;
import com.zalvevio.api.clc.search.SeqDbSummary;
import com.zalvevio.api.clc.search.SeqDbTools;
import com.zalvevio.api.clc.search.SummaryTableModel;
import com.zalvevio.api.clc.search.actions.DownloadAction;
import com.zalvevio.api.clc.search.actions.DownloadAndOpenAction;
import com.zalvevio.api.clc.search.actions.DownloadAndSaveAction;
import com.zalvevio.api.clc.search.actions.DownloadProcess;
import com.zalvevio.api.clc.search.ncbi.NcbiQueryException;
import com.zalvevio.api.clc.search.ncbi.NcbiSearchObject;
import com.zalvevio.api.clc.search.ncbi.NcbiStructureSearchObject;
import com.zalvevio.api.clc.search.swissprot.SwissProtSearchObject;
import com.zalvevio.api.clc.util.WebTools;
import com.zalvevio.api.clc.util.tabular.TabularTools;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.BusyClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.framework.datatransfer.ClcDataFlavors;
import com.zalvevio.api.free.framework.datatransfer.PersistenceStructureTransferHandler;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.components.ClcTable;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.focus.ClcFocusLabel;
import com.zalvevio.api.free.gui.focus.ClcFocusPanel;
import com.zalvevio.api.free.gui.focus.ClcFocusScrollPane;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.util.BrowserLauncher;
import com.zalvevio.api.free.util.TableUtil;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.actions.wizards.search.SearchDatabaseView;
import com.zalvevio.plugins.actions.wizards.search.SearchParameterModel;
import com.zalvevio.plugins.actions.wizards.search.SearchParameterView;
import com.zalvevio.plugins.preferences.SearchHitsPreference;
import com.zalvevio.search.swissprot.SearchDatabaseModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringJoiner;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.xml.sax.SAXException;

public final class SeqDbSearchResultEditor extends GeneralTableEditor {
	
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, SeqDbSearchResultEditor.class);
	
	private ClcFocusScrollPane scrollPane;
	private ClcFocusLabel queryLabel;
	private SearchObject searchObj;
	private JButton nextButton;
	/**
	 * Total hit count reported by the latest result; null means the total is unknown, which keeps
	 * More enabled and makes the label say "at least". Starting at 0 with numQueried 0 leaves More
	 * disabled until a search reports hits.
	 */
	private Integer numHits = 0;
	/**
	 * Offset for the next More request; it grows by the preference's maximum hit count each time a
	 * page is requested.
	 */
	private int numQueried;
	private ClcFocusLabel hitCountLabel;
	private final SearchParameterModel parameterModel = new SearchParameterModel(this);
	private SearchParameterView parameterView;
	private SearchDatabaseModel dbModel;
	private SearchDatabaseView dbView;
	private DownloadAndSaveAction downloadAndSaveAction;
	private DownloadAndOpenAction downloadAndOpenAction;
	private OpenAtWwwAction openAtDbAction;
	/**
	 * Searches started from this editor, so that cancelAllSearches can stop them when a new search
	 * starts or the editor is cleaned up.
	 */
	private final List<SearchProcess> processList = new ArrayList<SearchProcess>();
	private SearchHitsPreference pref;
	private PropagateAction propagateSaveAction;
	private PropagateAction propagateOpenAction;
	/**
	 * Created lazily by createTableModel and shared by the search processes, the actions and the
	 * transfer handler.
	 */
	private SummaryTableModel tableModel;

	public String getName() {
		return "Search Parameters";
	}

	@Override
	public ClcIcon getMenuIcon() {
		return new DefaultClcIcon("editors/search");
	}

	

	/**
	 * Stops every search in processList as well, so no process keeps downloading into this
	 * editor's table after cleanup.
	 */
	protected void cleanupInner() {
		super.cleanupInner();
		cancelAllSearches();
		if (parameterModel != null) {
			parameterModel.cleanup();
		}
	}
	
	public ClcTable getTable() {
		return table;
	}

	public boolean isDefaultEditor() {
		return true;
	}

	/**
	 * The structure check comes first, so an object that is both kinds gets the structure key; any
	 * other search object falls through to the SwissProt key.
	 */
	private String getHelpPropertyKey() {
		if (searchObj instanceof NcbiStructureSearchObject) {
			return "StructureSearchAction";
		}
		if (searchObj instanceof NcbiSearchObject) {
			return "EntrezSearchAction";
		}
		return "SwissProtSearchAction";
	}

	/** Checks if an editor can be made for an object.
	 * @return true if exactly one type is given and it is a SearchObject. */
	public boolean canEdit(Class<?>[] types) {
		if (types != null && types.length == 1 && SearchObject.class.isAssignableFrom(types[0])) {
			return true;
		}
		return false;
	}
	
	@Override
	protected RepaintableTableModel createTableModel() {
		// Cached so that every caller gets the same model; it needs searchObj, which
		// initEditorInstance sets before calling the superclass.
		if (tableModel == null) {
			tableModel = (SummaryTableModel) TabularTools.getTableModel(searchObj);
		}
		return tableModel;
	}

	/** Init an instance of this object. */
	public void initEditorInstance(WorkbenchManager manager, ClcObject[] models, Workspace ws) {
		// Assigned before the superclass init, so overridden hooks reached during that init can
		// already read it.
		searchObj = (SearchObject)models[0];
		super.initEditorInstance(manager, models, ws);
		pref = (SearchHitsPreference) getManager().getPreferenceManager().getPreferenceSet(SearchHitsPreference.class);
		String productId = ProgramInfo.getProductId();
		// Search is disabled only for SwissProt or structure search objects running under product
		// id "clcfreewb"; an NCBI search object in that product stays enabled.
		boolean disableSearch = (searchObj instanceof SwissProtSearchObject || searchObj instanceof NcbiStructureSearchObject) && productId.equals("clcfreewb");
		parameterView = new SearchParameterView(parameterModel, disableSearch);
		downloadAndSaveAction = new DownloadAndSaveAction();
		downloadAndSaveAction.init(manager);
		downloadAndOpenAction = new DownloadAndOpenAction();
		downloadAndOpenAction.init(manager);
		openAtDbAction = new OpenAtWwwAction();
		openAtDbAction.init(manager);

		dbModel = new SearchDatabaseModel(searchObj.getAvailableDatabases(), searchObj.getDbSelectionPolicy());
		dbView = new SearchDatabaseView(dbModel);

		// Together with numHits being 0, this keeps More disabled until the first search returns a
		// total.
		numQueried = 0;
		State wizardState = searchObj.getSearchSettings();

		// Restores the database choice and the parameter lines from the same keys that
		// searchPressed writes, so a reopened result shows its last settings.
		dbModel.loadModel(wizardState.getChild("dbchoice_step2"));
		parameterModel.loadModel(wizardState.getChild("param_step"));

		//updates the ui properly as the state has changed
		dbView.updateUI();
	}
	
	@Override
	protected boolean canAddRows() {
		return false;
	}

	@Override
	protected boolean canDeleteModelRows(int[] rows) {
		return false;
	}
	
	/**
	 * Returns a new view of the search result, which is a panel with a scroll pane displaying a table that contains
	 * the search results. 
	 */
	protected JComponent createModelView() {
		JPanel allPanel = new JPanel();
		allPanel.setLayout(new BorderLayout());
		
		// The superclass builds table and panel; its returned component is not used, because panel
		// is wrapped into allPanel here instead.
		super.createModelView();
		JPanel seqDbPanel = panel;
		
		table.setToolTipText("<html>Drag and drop to download<br>Double click to download and view <br>Right click for options</html>");
		ClcFocusPanel topPanel = new ClcFocusPanel();
		topPanel.setLayout(new BorderLayout());

		JComponent headerPanel = dbView.getUI();
		// Each SearchProcess sets this label's text to its query on the event thread.
		queryLabel = new ClcFocusLabel("Summary of hits for query: ");
		topPanel.add(headerPanel, BorderLayout.NORTH);

		final JComponent doStuff = parameterView.getUI();
		topPanel.add(doStuff, BorderLayout.SOUTH);
		parameterView.updateUI();
		allPanel.add(topPanel, BorderLayout.NORTH);
		allPanel.add(seqDbPanel, BorderLayout.CENTER);

		ClcFocusPanel bottomPanel = new ClcFocusPanel();

		// The buttons and context menu use these wrappers, which hand the selected summaries to
		// the download actions before running them.
		propagateSaveAction = new PropagateAction(downloadAndSaveAction, this);
		propagateOpenAction = new PropagateAction(downloadAndOpenAction, this);
		propagateOpenAction.init(manager);
		propagateSaveAction.init(manager);

		final JButton downloadAndSaveButton = new JButton(propagateSaveAction);
		final JButton downloadAndOpenButton = new JButton(propagateOpenAction);
		final JButton openAtNcbiButton = new JButton(openAtDbAction);
		// All three buttons start disabled; the selection listener below enables them whenever at
		// least one row is selected.
		openAtNcbiButton.setEnabled(false);
		downloadAndOpenButton.setEnabled(false);
		downloadAndSaveButton.setEnabled(false);

		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				boolean enableButtons = table.getSelectedRowCount() > 0;
				downloadAndOpenButton.setEnabled(enableButtons);
				downloadAndSaveButton.setEnabled(enableButtons);
				openAtNcbiButton.setEnabled(enableButtons);
			}
		});

		nextButton = new JButton("More\u2026");
		// More is enabled when the total is unknown or more hits remain; for example numQueried 50
		// and numHits 120 gives enabled, and numQueried 150 with numHits 120 gives disabled.
		nextButton.setEnabled(numHits == null || numQueried < numHits);
		hitCountLabel = new ClcFocusLabel();
		// All controls share grid row 2; only the hit count label has horizontal weight 1.0, so it
		// absorbs spare width and pushes More toward the line end.
		bottomPanel.add(downloadAndOpenButton, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(15, 5, 15, 5), 0, 0));
		bottomPanel.add(downloadAndSaveButton, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(15, 5, 15, 5), 0, 0));
		bottomPanel.add(openAtNcbiButton, new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(16, 1, 15, 5), 0, 0));
		bottomPanel.add(hitCountLabel, new GridBagConstraints(4, 2, GridBagConstraints.RELATIVE, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(15, 5, 15, 5), 0, 0));
		bottomPanel.add(nextButton, new GridBagConstraints(5, 2, 0, 1, 0.0, 0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets(16, 5, 15, 5), 0, 0));
		nextButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent event) {
				nextButtonPressed();
			}});
		allPanel.add(bottomPanel, BorderLayout.SOUTH);
		
		scrollPane = new ClcFocusScrollPane(allPanel);
		// Called only now because hitCountLabel is null until it is created above, and
		// updateHitLabel dereferences it.
		updateHitLabel();
		
		// Dragged rows are exported through the handler from getTransferHandler.
		table.setDragEnabled(true);
		return scrollPane;
	}
	
	/**
	 * Opens each selected hit's page on the database web site in the system browser.
	 */
	private class OpenAtWwwAction extends DefaultClcAction  {
		private static final long serialVersionUID = 4308470824576162806L;

		public void init(WorkbenchManager manager) {
			super.init(manager);			
		}

		public double getVersion() {
			return 1D;
		}

		public String getClassKey() {
			return "openAtNcbi";
		}

		public ClcIcon createIcon() {
			return null;
		}

		/**
		 * Falls back to the first whitespace-separated word of the search object's name; a name
		 * "NCBI nucleotide search" with no database gives "Open at NCBI".
		 */
		public String getName() {
			String database = searchObj.getDatabase();
			if (StringTools.isEmptyOrNull(database)) {
				database = searchObj.getName().split("\\s")[0];
			}
			return "Open at " + database; //$NON-NLS-1$
		}

		public int getPreferredMenuLocation() {
			return 100;
		}

		/**
		 * View rows are mapped to model rows, since the table's row order can differ from the
		 * model's; one browser page is opened per selected row.
		 */
		protected void execute(ActionEvent e) throws PersistenceException {
			int[] viewSelection = table.getSelectedRows();
			if (viewSelection.length > 0) {
				int[] modelSelection = getModelRows(table.getSelectedRows());
				for (int i = 0; i < modelSelection.length; i++) {
					SeqDbSummary tmpSum = tableModel.getElmAt(modelSelection[i]);
					launchBrowser(searchObj.getDatabaseUrl(tmpSum));
				}
			}
		}

		/**
		 * A failure is logged and shown as an error dialog, and the calling loop goes on with the
		 * next row.
		 */
		protected void launchBrowser(String url) {
			try {
				BrowserLauncher.openURL(url);
			} catch (IOException e1) {
				String errorMsg = "Unable to open web-page"; //$NON-NLS-1$
				LOGGER.warn(errorMsg, e1);
				ClcMessages.showError(manager.getCurrentMainFrame(), "Error", errorMsg, e1, BugSubmission.CLC_URL);
			}
		}

	}
	

	/**
	 * The context menu is the superclass group followed by one group with save, open and
	 * open-at-database.
	 */
	public ActionGroup getContextGroup() {
		ActionGroup tmp = new ActionGroup(getManager(), "", "", ActionGroup.AREATYPE, null); //$NON-NLS-1$ //$NON-NLS-2$		
		tmp.addActionGroup(super.getContextGroup());
		ActionGroup extra = new ActionGroup(getManager(), "", "", ActionGroup.AREATYPE, null); //$NON-NLS-1$ //$NON-NLS-2$
		extra.addAction(propagateSaveAction);
		extra.addAction(propagateOpenAction);
		extra.addAction(openAtDbAction);
		tmp.addActionGroup(extra);
		return tmp;
	}

	public ClcObject[] getEditingObjects(boolean isDragging) {
		return new ClcObject[] {searchObj};
	}

	@Override
	protected TransferHandler getTransferHandler() {
		// Export only: drags copy data out, imports are always refused and doImport does nothing.
		return new PersistenceStructureTransferHandler() {
			private static final long serialVersionUID = 8842532320492626554L;
			public int getSourceActions(JComponent c) {
				return TransferHandler.COPY;
			}
			public boolean canImport(JComponent arg0, DataFlavor[] arg1) {
				return false;
			}

			protected void doImport(PersistenceStructure[] ctrs) {

			}

			protected Transferable createTransferable(JComponent c) {

				Transferable trans = new Transferable() {

					// Built once when the transferable is created, so it reflects the selection at
					// drag start rather than at drop time.
					final PersistenceStructure[] persistenceStructures = getPersistenceStructures();

					public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
						if (flavor == ClcDataFlavors.PersistenceStructureFlavor) {
							return persistenceStructures;
						}
						if (flavor == DataFlavor.stringFlavor) {
							// Plain-text drops get the table rendered as tab-separated text.
							return TableUtil.createSeparatedValuesString(table, "\t", true, true, true);
						}

						throw new UnsupportedFlavorException(flavor);
					}

					public DataFlavor[] getTransferDataFlavors() {
						return new DataFlavor[] {ClcDataFlavors.PersistenceStructureFlavor, DataFlavor.stringFlavor};
					}

					public boolean isDataFlavorSupported(DataFlavor flavor) {
						return			
						ClcDataFlavors.PersistenceStructureFlavor == flavor ||
						DataFlavor.stringFlavor == flavor;
					}
				};
				return trans;
			}

			// db is overwritten on each row, so the last selected row's database is used for all
			// ids; with no selection, db stays null and ids is empty. The returned single busy
			// object has the DownloadProcess as its controlling process.
			protected PersistenceStructure[] getPersistenceStructures() {
				int[] modelSelection = getModelRows(table.getSelectedRows());
				BusyClcObject busyModel = BusyClcObject.createNamed();

				String db = null;
				String[] ids = new String[modelSelection.length];
				for (int i = 0; i < modelSelection.length; i++) {						
					SeqDbSummary tmpSum = tableModel.getElmAt(modelSelection[i]);
					ids[i] = tmpSum.getDownloadId();
					db = tmpSum.db;
				}

				DownloadProcess downloadProc = new DownloadProcess(getManager(), db , ids, busyModel, modelSelection.length);
				busyModel.setControllingProcess(downloadProc);
				return new ClcObject[] {busyModel};
			}
		};

	}

	/**
	 * Requests the next page starting at numQueried and advances the offset before the process
	 * runs; with max hits 50, the first search sets numQueried to 50, so More asks from 50 and
	 * moves it to 100. Earlier searches are not cancelled here, so pages can arrive in any order.
	 */
	private void nextButtonPressed() {
		SearchProcess searchProcess = new SearchProcess(manager, searchObj.getQuery(), numQueried);
		numQueried += pref.getNCBIMaxHits();
		nextButton.setEnabled(numHits == null || numQueried < numHits);
		searchProcess.setStartTime(System.currentTimeMillis());
		manager.getProcessManager().addProcess(searchProcess);
		processList.add(searchProcess);
		searchProcess.start();		
	}

	/**
	 * Stops each process, then empties the list so stopped processes are not stopped again.
	 */
	private void cancelAllSearches() {
		for (SearchProcess p : processList) {
			p.doStop();
		}
		processList.clear();
	}

	/**
	 * Posted to the event thread because the callers run on a search process thread.
	 */
	private void showDialog(final Component parent, final String message, final String title, final Throwable advancedMessage) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				LOGGER.warn(message, advancedMessage);
				ClcMessages.showError(parent, title, message, advancedMessage, BugSubmission.CLC_URL);	
			}
		});
	}

	/**
	 * With an unknown total the label shows the current row count as a lower bound; a known total
	 * of 12345 is shown as "12,345" with grouping separators.
	 */
	private void updateHitLabel() {
		if (getTableModel() != null) {
			String s = "Total number of hits: ";
			if (numHits == null) {
				hitCountLabel.setText(String.format(s + " at least %,d", getTableModel().getRowCount()));
			}
			else {
				hitCountLabel.setText(String.format(s + "%,d", numHits));
			}
		}
	}

	/**
	 * Fetches one page of summaries for a query on a background thread and posts every table and
	 * dialog update to the event thread.
	 */
	private class SearchProcess extends ClcProcess {		
		private int progress = -1;
		private SeqDbTools seqDbTools;
		private final SeqDbQuery gbq;
		private boolean hasStopped = false;
		private final String description;
		private int startIndex = -1;


		public SearchProcess(WorkbenchManager manager, SeqDbQuery gbq, int startIndex) {
			super(manager);
			this.gbq = gbq;
			this.startIndex = startIndex;
			this.description = gbq.toString();
			if (startIndex == 0) { // clear table when new search is created, not when more (or more...) is pushed.
				clearTable();
			}
		}

		public Icon getIcon() {
			return new DefaultClcIcon("actions/search_database");
		}

		public String getDescription() {
			return "Search("+description+")";
		}

		public String getDescToolTip() {
			return StringTools.getTooltipText(description);
		}

		public int getProgress() {
			return progress;
		}

		public void run() {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					queryLabel.setText("Summary of hits for query: " + gbq.toString());
				}
			});
			seqDbTools = searchObj.getSeqDbTools(manager);
			try {
				// Asks for at most the preference's max hit count, starting at startIndex within
				// the full result list.
				final SeqDbSearchResult sumRes = seqDbTools.getSums(gbq, startIndex, pref.getNCBIMaxHits());
				if (sumRes != null) {
					final StringJoiner allMsgs = new StringJoiner(Platform.getLineSeparator());
					boolean noErrorsOrWarnings = sumRes.getErrors().isEmpty() && sumRes.getWarnings().isEmpty();
					// Rows are added only when the result has no errors and no warnings; the
					// messages below are reported in either case.
					if (noErrorsOrWarnings) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								List<SeqDbSummary> summaries = sumRes.getSummaries();
								// Arrival numbers are 1-based and continue after the existing
								// rows; with 50 rows already shown, the new summaries get 51, 52
								// and so on.
								int start = tableModel.getRowCount() + 1;
								for (SeqDbSummary summary : summaries) {
									summary.arrivalOrder = start;
									start++;
								}
								tableModel.addElements(summaries);
								numHits = sumRes.getTotalNumHits();
								// Here the actual row count, not numQueried, decides whether more
								// hits remain.
								nextButton.setEnabled(numHits == null || getTableModel().getRowCount() < numHits);
								updateHitLabel();
								// The zero-hit notice appears only for an exact total of 0 with no
								// server messages; server messages are shown by the error dialog
								// below instead.
								if (numHits != null && numHits == 0 && sumRes.getMsgs().isEmpty()) { // If there are no hits, and no messages.
									ClcMessages.showInformation(getManager().getMainFrame(), "The query returned zero hits", "No items found");	
								}
							}
						});
					}
					// since the errors and warnings are parsed, we do not care with mixed ones or all of them, just print them all
					for (String string : sumRes.getErrors()) {
						if (string != null && string.length() > 0) {
							allMsgs.add("Field not found: " + string);
						}
					}
					for (String string : sumRes.getWarnings()) {
						if (string != null && string.length() > 0) {
							allMsgs.add("Phrase not found: "+string);
						}
					}
					for (String string : sumRes.getMsgs()) {
						if (string != null && string.length() > 0) {
							allMsgs.add("NCBI responds with: \"" + string + "\"");
						}
					}
					// All errors, warnings and server messages are shown together in one dialog,
					// one per line.
					if (allMsgs.length() > 0 ) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								ClcMessages.showError(getManager().getCurrentMainFrame(), "Search error", allMsgs.toString());
							}
						});
					}
				}
			} catch (final IOException e) {
				// An IOException after doStop is not reported, so a cancelled search shows no
				// network error.
				if (!hasStopped) {
					final String msg = WebTools.parseIOExceptionMessages(e, searchObj.getName().split("\\s")[0]);
					LOGGER.warn(msg, e);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							LOGGER.warn(msg, msg);
							ClcMessages.showError(getManager().getCurrentMainFrame(), "Network Error", msg);
						}
					});
				}
			} catch (ParserConfigurationException e) {
				String msg = "ParserConfigurationException";
				LOGGER.warn(msg, e);
				showDialog(getManager().getCurrentMainFrame(), "Check internet connection and retry.", msg, e);
			} catch (SAXException e) {
				String msg = "SAXException";
				LOGGER.warn(msg, e);
				showDialog(getManager().getCurrentMainFrame(), "Check internet connection and retry.", msg, e);
			} catch (NcbiQueryException e) {
				String msg = "NCBI/UniProt search error";
				LOGGER.warn(msg, e);
				showDialog(getManager().getCurrentMainFrame(), e.getMessage(), msg, e);
			}
			// Reached after success or any of the caught exceptions, so the process always reports
			// completion and stops itself in those cases.
			progress = 100;
			doStop();
		}

		private void clearTable() {
			tableModel.clear();
			numHits = 0;
			updateHitLabel();
		}

		public void cleanup() {
		}

		/**
		 * hasStopped is set before the download is stopped, so an IOException raised by stopping
		 * is already marked as expected in run.
		 */
		public void doStop() {
			hasStopped = true;
			if (seqDbTools != null) {
				seqDbTools.stopDownload();
			}
			progress = 100;
			super.doStop();
		}

		public boolean isStoppable() {
			return true;
		}

		public boolean isSuspendable() {
			return false;
		}

	}

	public String getClassKey() {
		return ActionsKeys.SEQDB_SEARCHEDITOR;
		
	}
	
	public SearchField[] getSearchFields() {
		return searchObj.getSearchFields(dbView.getSelectedDbIndices());
	}

	/**
	 * Runs a fresh search from the current chooser and parameter state, replacing any rows and
	 * searches already running.
	 */
	public void searchPressed() {
		dbView.commit(); // commit the database selection before it is read 		
		nextButton.setEnabled(false);
		final DatabaseChoice[] dbc = getChosenDbs(); 
		// An empty selection shows a notice and returns; More has already been disabled above and
		// stays so.
		if (dbc == null || dbc.length == 0 || dbc[0] == null) {
			ClcMessages.showInformation(getManager().getCurrentMainFrame(), "Select database(s)!", "No database selected");
			return;
		}
		List<Pair<SearchField,String>> parmLines = new ArrayList<Pair<SearchField,String>>();
		List<SearchParameterView.ParameterLine> paramLines = parameterModel.getParamLines();
		// Each parameter line becomes a pair of the search field matching its selected type name
		// and the entered value.
		for (SearchParameterView.ParameterLine parameterLine : paramLines) {
			String type = parameterLine.getSelectedParamType().toString();
			String value = parameterLine.getValueComponent().getValue();
			SearchField searchField = SearchObject.findSearchField(parameterModel.getSearchFields(), type);
			Pair<SearchField, String> of = Pair.of(searchField, value);
			parmLines.add(of);
		}
		SeqDbQuery gbq = searchObj.getSeqDbQuery(dbc, parmLines, parameterModel.useWildCards());
		State newSettings = new State();
		newSettings.put("dbchoice_step2", dbModel.saveModel());
		newSettings.put("param_step", parameterModel.saveModel());
		
		State oldSettings = searchObj.getSearchSettings();
		// The settings and a history entry are written only when they differ from the stored ones,
		// inside a no-undo block, so repeating the same search adds no history.
		if (!oldSettings.equals(newSettings)) {			

			searchObj.setSearchSettings(newSettings);
			searchObj.startNoUndoBlock();
			HistoryEntry he = new HistoryEntry("Saving parameters", getManager());
			List<Integer> dbs = dbModel.getSelectedDbs();
			StringBuffer sb = new StringBuffer();
			Iterator<Integer> iter = dbs.iterator();
			while (iter.hasNext()) {
				sb.append(dbModel.getAvailableDbs()[iter.next()].getHumanReadableName());
				if (iter.hasNext()) {
					sb.append(", ");
				}
			}
			he.addParameterEntry("Database(s)", sb.toString());
			List<List<String>> parameters = parameterModel.getParams();
			for (List<String> pair : parameters) {
				he.addParameterEntry(pair.get(0), pair.get(1));
			}
			searchObj.addHistory(he);
			searchObj.endNoUndoBlock();
		}
		
		// The settings are also stored as the search action's user state, when that action exists,
		// so it can start from them.
		UserSettingsStateable userSettingsStateable = (UserSettingsStateable)manager.getActionManager().getAction(searchObj.getActionId());
		if (userSettingsStateable != null) {
			userSettingsStateable.setUserState(newSettings.asSerializable());
		}
		
		// An empty or null query starts nothing. numQueried is set to one page size because this
		// first request already covers offset 0 up to max hits.
		if (gbq.getQuery() != null && !gbq.getQuery().equals("")) {			
			this.numQueried = pref.getNCBIMaxHits();
			SearchProcess searchProcess = new SearchProcess(manager, gbq, 0);
			searchProcess.setStartTime(System.currentTimeMillis());
			manager.getProcessManager().addProcess(searchProcess);
			// Old searches are cancelled before the new process joins processList, so the new one
			// is not stopped with them.
			this.cancelAllSearches();
			processList.add(searchProcess);
			searchProcess.start();
		}
	}

	/**
	 * Maps the selected indices to their database choices, in the order the model returns them.
	 */
	private DatabaseChoice[] getChosenDbs() {
		List<Integer> dbs = dbModel.getSelectedDbs();
		DatabaseChoice[] dss = dbModel.getAvailableDbs();
		List<DatabaseChoice> tmp = new ArrayList<DatabaseChoice>();
		for (int i : dbs) {
			tmp.add(dss[i]);
		}
		return tmp.toArray(new DatabaseChoice[tmp.size()]);
	}

	public String getClcHelpId() {
		return getHelpPropertyKey();
	}

	/**
	 * Wraps a DownloadAction and forwards every Action property to it, so name, icon and enabled
	 * state are the wrapped action's. execute sets the selected summaries as the wrapped action's
	 * context before forwarding the event.
	 */
	private class PropagateAction extends ClcAction {

		private static final long serialVersionUID = 4473938219324943150L;
		private final DownloadAction action;
		private final SeqDbSearchResultEditor editor;


		public PropagateAction(DownloadAction action, SeqDbSearchResultEditor editor) {
			this.action = action;
			this.editor = editor;
		}

		protected void execute(ActionEvent e) {
			int[] viewSelection = editor.getTable().getSelectedRows();
			if (viewSelection.length > 0) {
				int[] modelSelection = editor.getModelRows(editor.getTable().getSelectedRows());
				List<SeqDbSummary> sums = new ArrayList<SeqDbSummary>();
				for (int i = 0; i < modelSelection.length; i++) {						
					SeqDbSummary tmpSum = tableModel.getElmAt(modelSelection[i]);
					sums.add(tmpSum);
				}
				action.setContext(sums.toArray(new SeqDbSummary[sums.size()]));
				action.actionPerformed(e);
			}
		}

		public void addPropertyChangeListener(PropertyChangeListener listener) {
			action.addPropertyChangeListener(listener);
		}

		public  Object getValue(String key) {
			return action.getValue(key);
		}

		/**
		 * Enabled state lives in the wrapped action, so the selection listener's setEnabled on a
		 * button changes the shared download action itself.
		 */
		public boolean isEnabled() {
			return action.isEnabled();
		}

		public void putValue(String key, Object value) {
			action.putValue(key, value);
		}

		public void removePropertyChangeListener(PropertyChangeListener listener) {
			action.removePropertyChangeListener(listener);

		}

		public void setEnabled(boolean b) {
			action.setEnabled(b);
		}

		public boolean appliesTo(Class<?>[] typeList) {
			return action.appliesTo(typeList);
		}

		public String getName() {
			return action.getName();
		}

		public int getPreferredMenuLocation() {
			return action.getPreferredMenuLocation();
		}

		public boolean isInMenu() {
			return action.isInMenu();
		}

		public boolean isInToolBar() {
			return action.isInToolBar();
		}

		public double getVersion() {
			return action.getVersion();
		}

		@Override
		public String getClassKey() {
			return action.getClassKey();
		}

		/**
		 * Uses the wrapped action's application icon rather than creating one.
		 */
		public ClcIcon createIcon() {
			return action.getApplicationIcon();
		}
	}
}
