/*
 * Runs sequence database searches for one SearchObject and shows the hits in an editable-view
 * table. createModelView builds the database choice and parameter rows on top, the result table in
 * the middle, and the open, save, web and "more..." buttons below, so it must run before any
 * search. runSearch turns the selected database and parameter rows into a query, saves those
 * settings on the search object, and starts a background SearchProcess at offset 0; fetchNextPage
 * starts another at the current offset. Each SearchProcess fetches one page of summaries, then on
 * the Swing thread appends them to the shared summaryModel and updates totalHits, the hit label
 * and the more button. offset, totalHits, summaryModel and runningProcesses are the state these
 * paths share.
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
import com.zalvevio.plugins.actions.wizards.DatabaseSelectionPanel;
import com.zalvevio.plugins.actions.wizards.SearchParametersModel;
import com.zalvevio.plugins.actions.wizards.SearchWizardPanel;
import com.zalvevio.plugins.preferences.SearchHitsPreference;
import com.zalvevio.search.DatabaseSelection;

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

/**
 * Searches a sequence database and shows the hits
 */
public final class SeqDbSearchResultEditor extends GeneralTableEditor {
	/**
	 * Used for warnings on network, XML parser and browser failures.
	 */
	static final Logger logger = ClcLogger.getLogger(ClcLogger.UserInterface, SeqDbSearchResultEditor.class);
	private ClcFocusScrollPane scrollPane;
	private ClcFocusLabel summaryLabel;
	private SearchObject searchObject;
	private JButton moreButton;
	/**
	 * Total reported by the last finished page; null means no total was given, in which case
	 * "more..." stays enabled and the label says "at least" the row count.
	 */
	private Integer totalHits = 0;

	/**
	 * Start index of the next page. runSearch sets it to one page size; each fetchNextPage uses it
	 * and then adds a page size. With 50 hits per page: after runSearch it is 50, the first
	 * "more..." fetches from 50 and leaves 100.
	 */
	private int offset;
	private ClcFocusLabel totalHitsLabel;

	// Wizard components
	private final SearchParametersModel paramStep = new SearchParametersModel(this);
	private SearchWizardPanel dbChoicePanel;
	private DatabaseSelection databaseSelector;
	private DatabaseSelectionPanel choiceWizard;

	private DownloadAndSaveAction downloadAndSaveAction;
	private DownloadAndOpenAction downloadAndOpenAction;
	private OpenAtWwwAction openAtWwwAction;
	/**
	 * Every search started here is tracked so a new search or cleanup can stop it.
	 */
	private final List<SearchProcess> runningProcesses = new ArrayList<SearchProcess>();

	/**
	 * Page size comes from getNcbiHits on this preference, both for requests and for advancing
	 * offset.
	 */
	private SearchHitsPreference hitsPreference;
	/**
	 * Set only in createModelView; getContextGroup adds these, so they are null before the view
	 * exists.
	 */
	private PropagateAction downloadSaveAction;
	private PropagateAction downloadOpenAction;
	/**
	 * Created once in createTableModel; appended to and cleared by SearchProcess, read by the
	 * transfer handler and the actions.
	 */
	private SummaryTableModel summaryModel;

	public String getName() {
		return "Search Parameters";
	}

	public ClcIcon getMenuIcon() {
		return new DefaultClcIcon("editors/search");
	}

	@Override
	protected void cleanupInner() {
		// Running searches are stopped after the superclass cleanup so none keeps fetching for a
		// closed editor.
		super.cleanupInner();
		stopProcesses();
		if (this.paramStep != null) {
			this.paramStep.cleanup();
		}
	}

	public ClcTable getResultTable() {
		return this.table;
	}

	public boolean isDefaultEditor() {
		return true;
	}

	/**
	 * The structure check comes first, so a structure search gets its own id even if it would also
	 * pass the NcbiSearchObject test; any other type falls back to the last id.
	 */
	private String getSearchHelpId() {
		if (this.searchObject instanceof NcbiStructureSearchObject) {
			return "StructureSearchAction";
		}
		if (this.searchObject instanceof NcbiSearchObject) {
			return "EntrezSearchAction";
		}
		return "SwissProtSearchAction";
	}

	/**
	 * True only for exactly one class that is SearchObject or a subtype; null, empty or several
	 * classes give false.
	 */
	public boolean canEdit(Class<?>[] clazz) {
		if ((null != clazz) && (1 == clazz.length)
				&& SearchObject.class.isAssignableFrom(clazz[0])
		)
			return true;
		return false;
	}

	@Override
	protected RepaintableTableModel createTableModel() {
		// Built from the search object only on the first call; later calls return the same model.
		if (this.summaryModel == null) {
			this.summaryModel = (SummaryTableModel) TabularTools.getTableModel(this.searchObject);
		}


		return this.summaryModel;
	}


	public void initEditorInstance(WorkbenchManager manager, ClcObject[] clcObjects, Workspace workspace) {
		// Stored before the superclass initialisation so overridden methods that read searchObject
		// see it. The cast needs the first object to be a SearchObject, which canEdit checks.
		this.searchObject = (SearchObject) clcObjects[0];
		super.initEditorInstance(manager, clcObjects, workspace);

		this.hitsPreference = (SearchHitsPreference) this.getManager().getPreferenceManager().getPreferenceSet(SearchHitsPreference.class);
		final String pid = ProgramInfo.getProductId();
		// True only for SwissProt or structure searches and only when the product id equals the
		// literal below; it is passed to the parameter panel.
		boolean isSearch = false;
		if (this.searchObject instanceof SwissProtSearchObject || this.searchObject instanceof NcbiStructureSearchObject) {
			isSearch = pid.equals("clcfreewb");
		}

		this.dbChoicePanel = new SearchWizardPanel(this.paramStep, isSearch);

		this.downloadAndSaveAction = new DownloadAndSaveAction();
		this.downloadAndSaveAction.init(manager);

		this.downloadAndOpenAction = new DownloadAndOpenAction();
		this.downloadAndOpenAction.init(manager);

		this.openAtWwwAction = new OpenAtWwwAction();
		this.openAtWwwAction.init(manager);


		this.databaseSelector = new DatabaseSelection(this.searchObject.getAvailableDatabases(), this.searchObject.getDbSelectionPolicy());
		this.choiceWizard = new DatabaseSelectionPanel(this.databaseSelector);

		// Reset so the first "more..." after opening counts from the start.
		this.offset = 0;

		// Load previous state
		final State searchSettings = this.searchObject.getSearchSettings();
		// These child keys are the same ones runSearch writes, so a renamed key would silently
		// drop the saved selection.
		this.databaseSelector.loadState(searchSettings.getChild("dbchoice_step2"));
		this.paramStep.restoreState(searchSettings.getChild("param_step"));

		// Refreshes the panel after the selection was loaded into databaseSelector.
		this.choiceWizard.updateSelection();
	}

	protected boolean canAddRows() {
		return false;
	}

	protected boolean canDeleteModelRows(int[] rowsToDelete) {
		return false;
	}

	protected JComponent createModelView() {
		final JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());

		// The superclass builds the table and fills super.panel; its return value is not used, the
		// panel is placed inside this layout instead.
		super.createModelView();
		JPanel dataPanel = super.panel;
		this.table.setToolTipText("<html>Drag and drop to download<br>Double click to download and view <br>Right click for options</html>");
		// Top panel
		final ClcFocusPanel parameterPanel = new ClcFocusPanel();
		parameterPanel.setLayout(new BorderLayout());

		final JComponent databasePanel = this.choiceWizard.getPanel();
		this.summaryLabel = new ClcFocusLabel("Summary of hits for query: ");


		parameterPanel.add(databasePanel, BorderLayout.NORTH);
		parameterPanel.add(this.dbChoicePanel.getPanel(), BorderLayout.SOUTH);
		// Rows are filled after the parameter panel is added to its parent.
		this.dbChoicePanel.populateRows();
		// Main layout
		panel.add(parameterPanel, BorderLayout.NORTH);
		panel.add(dataPanel, BorderLayout.CENTER);


		// Bottom panel
		final ClcFocusPanel bottomPanel = new ClcFocusPanel();
		// Wrappers hand the selected rows to the download actions before running them.
		this.downloadSaveAction = new PropagateAction(this.downloadAndSaveAction, this);
		this.downloadOpenAction = new PropagateAction(this.downloadAndOpenAction, this);
		this.downloadOpenAction.init(this.manager);
		this.downloadSaveAction.init(this.manager);
		final JButton saveButton = new JButton(this.downloadSaveAction);
		final JButton openButton = new JButton(this.downloadOpenAction);
		final JButton openWWW = new JButton(this.openAtWwwAction);
		// All three buttons start disabled; the selection listener enables them whenever at least
		// one row is selected.
		openWWW.setEnabled(false);
		openButton.setEnabled(false);
		saveButton.setEnabled(false);

		this.table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent arg0) {
				final boolean enabled = SeqDbSearchResultEditor.this.table.getSelectedRowCount() > 0;
				openButton.setEnabled(enabled);
				saveButton.setEnabled(enabled);
				openWWW.setEnabled(enabled);
			}
		});


		this.moreButton = new JButton("more...");
		// At first offset and totalHits are both 0, so 0 < 0 is false and the button starts
		// disabled unless totalHits is null.
		this.moreButton.setEnabled(this.totalHits == null || this.offset < this.totalHits);
		this.totalHitsLabel = new ClcFocusLabel();
		// All five controls share grid row 2, columns 1 to 5; the label takes the spare width and
		// the more button ends the row.
		bottomPanel.add(openButton, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.LINE_START, 0, new Insets(15, 5, 15, 5), 0, 0));
		bottomPanel.add(saveButton, new GridBagConstraints(2, 2, 1, 1, 0, 0, GridBagConstraints.LINE_START, 0, new Insets(15, 5, 15, 5), 0, 0));
		bottomPanel.add(openWWW, new GridBagConstraints(3, 2, 1, 1, 0, 0, GridBagConstraints.LINE_START, 0, new Insets(16, 1, 15, 5), 0, 0));
		bottomPanel.add(this.totalHitsLabel, new GridBagConstraints(4, 2, GridBagConstraints.RELATIVE, 1, 1, 0, GridBagConstraints.EAST, 0, new Insets(15, 5, 15, 5), 0, 0));
		bottomPanel.add(this.moreButton, new GridBagConstraints(5, 2, 0, 1, 0, 0, GridBagConstraints.LINE_END, 0, new Insets(16, 5, 15, 5), 0, 0));

		this.moreButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				fetchNextPage();
			}
		});
		panel.add(bottomPanel, BorderLayout.SOUTH);
		this.scrollPane = new ClcFocusScrollPane(panel);
		// Called only after totalHitsLabel exists, since the method writes to it.
		this.updateHitCountLabel();
		// Dragging uses the transfer handler from getTransferHandler.
		this.table.setDragEnabled(true);
		return this.scrollPane;
	}

	/**
	 * Context menu: the superclass actions plus a group with save, open and open-on-web.
	 */
	public ActionGroup getContextGroup() {
		final ActionGroup result = new ActionGroup(this.getManager(), "", "", ActionGroup.AREATYPE, null);
		result.addActionGroup(super.getContextGroup());
		final ActionGroup download = new ActionGroup(this.getManager(), "", "", ActionGroup.AREATYPE, null);
		download.addAction(this.downloadSaveAction);
		download.addAction(this.downloadOpenAction);
		download.addAction(this.openAtWwwAction);
		result.addActionGroup(download);
		return result;
	}

	/**
	 * The search object is always the one and only object being edited.
	 */
	public ClcObject[] getEditingObjects(boolean includeAll) {
		return new ClcObject[]{ this.searchObject };
	}


	@Override
	protected TransferHandler getTransferHandler() {
		// Copy-only handler: drags out of the table work, dropping into it is refused and doImport
		// does nothing.
		return new PersistenceStructureTransferHandler() {
			private static final long serialVersionUID = 8842532320492626554L;

			public int getSourceActions(JComponent c) {
				return TransferHandler.COPY;
			}

			public boolean canImport(JComponent c, DataFlavor[] flavors) {
				return false;
			}

			protected void doImport(PersistenceStructure[] sel) {
			}

			protected Transferable createTransferable(JComponent c) {
				return new Transferable() {
					// Built once when the transferable is made, so one download process serves
					// every getTransferData call of that drag.
					final PersistenceStructure[] a = getPersistenceStructures();

					public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
						if (flavor == ClcDataFlavors.PersistenceStructureFlavor) {
							return this.a;
						} else if (flavor == DataFlavor.stringFlavor) {
							// Plain-text drops get the table as tab-separated values.
							return TableUtil.createSeparatedValuesString(SeqDbSearchResultEditor.this.table, "\t", true, true, true);
						}
						throw new UnsupportedFlavorException(flavor);
					}

					public DataFlavor[] getTransferDataFlavors() {
						return new DataFlavor[]{ ClcDataFlavors.PersistenceStructureFlavor, DataFlavor.stringFlavor };
					}

					public boolean isDataFlavorSupported(DataFlavor flavor) {
						return (ClcDataFlavors.PersistenceStructureFlavor == flavor) || (DataFlavor.stringFlavor == flavor);
					}
				};
			}

			// View rows are mapped to model rows, so sorting does not change which summaries are
			// used. db ends as the db of the last selected row and that one database is used for
			// every accession; with no selection db stays null and the array is empty.
			protected PersistenceStructure[] getPersistenceStructures() {
				final int[] selectedRows = getModelRows(SeqDbSearchResultEditor.this.table.getSelectedRows());
				final BusyClcObject busy = BusyClcObject.createNamed();
				String db = null;
				final String[] accessions = new String[selectedRows.length];
				for (int i = 0; i < selectedRows.length; i++) {
					final SeqDbSummary summary = SeqDbSearchResultEditor.this.summaryModel.getElmAt(selectedRows[i]);
					accessions[i] = summary.getDownloadId();
					db = summary.db;
				}
				// One busy placeholder is returned and its DownloadProcess fetches all accessions.
				busy.setControllingProcess(new DownloadProcess(SeqDbSearchResultEditor.this.getManager(), db, accessions, busy, accessions.length));
				return new ClcObject[]{ busy };
			}
		};
	}


	/**
	 * The process gets the current offset, then offset moves on one page before the fetch ends, so
	 * quick repeated clicks ask for successive pages. Example with 50 per page and 80 total: fetch
	 * from 50, offset becomes 100, 100 < 80 is false and the button disables. A non-zero start
	 * keeps earlier rows.
	 */
	private void fetchNextPage() {
		final SearchProcess searchProcess = new SearchProcess(this.manager, this.searchObject.getQuery(), this.offset);
		this.offset += this.hitsPreference.getNcbiHits();
		this.moreButton.setEnabled(this.totalHits == null || this.offset < this.totalHits);
		searchProcess.setStartTime(System.currentTimeMillis());
		this.manager.getProcessManager().addProcess(searchProcess);
		this.runningProcesses.add(searchProcess);
		searchProcess.start();
	}

	private void stopProcesses() {
		// Each tracked process is stopped and the list emptied; finished processes stay listed
		// until this runs.
		for (final Object runningProcess : this.runningProcesses) {
			final SearchProcess sp = (SearchProcess) runningProcess;
			sp.doStop();

		}
		this.runningProcesses.clear();
	}


	/**
	 * Callers run off the Swing thread, so logging and the dialog are posted with invokeLater.
	 * Callers pass the advice text as msg and the exception name as title.
	 */
	private void showErrorLater(final Component comp, final String msg, final String title, final Throwable tr) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				logger.warn(msg, tr);
				ClcMessages.showError(comp, title, msg, tr, BugSubmission.CLC_URL);
			}
		});
	}

	/**
	 * Fetches one page of summaries for a query starting at a given index.
	 */
	private class SearchProcess extends ClcProcess {
		/**
		 * -1 until the page is done or stopped, then 100.
		 */
		private int progress = -1;
		private SeqDbTools tools;
		private final SeqDbQuery query;
		private boolean stopped = false;
		private final String queryText;
		private int startOffset = -1;


		public SearchProcess(WorkbenchManager manager, SeqDbQuery query, int startOffset) {
			super(manager);
			this.query = query;
			this.startOffset = startOffset;
			this.queryText = query.toString();
			// A start of 0 means a new search: the model, totalHits and label are cleared in the
			// constructor, on the caller's thread, before the process starts.
			if (startOffset == 0) {
				this.clearResults();
			}
		}

		public Icon getIcon() {
			return new DefaultClcIcon("actions/search_database");
		}

		public String getDescription() {
			return "Search(" + this.queryText + ")";
		}

		public String getDescToolTip() {
			return StringTools.getTooltipText(this.queryText);
		}

		public int getProgress() {
			return this.progress;
		}

		public void run() {
			// UI changes from run are posted to the Swing event thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					SeqDbSearchResultEditor.this.summaryLabel.setText("Summary of hits for query: " + SearchProcess.this.query.toString());
				}
			});
			// Kept in a field so doStop can abort the download in progress.
			this.tools = SeqDbSearchResultEditor.this.searchObject.getSeqDbTools(SeqDbSearchResultEditor.this.manager);
			try {
				// Asks for up to one page of summaries beginning at startOffset.
				final SeqDbSearchResult sumRes = this.tools.getSums(this.query, this.startOffset, SeqDbSearchResultEditor.this.hitsPreference.getNcbiHits());
				if (sumRes != null) {
					final StringBuffer allMsgs = new StringBuffer();
					// Rows are added only when there are no errors and no warnings; server
					// messages alone do not block them.
					final boolean success = sumRes.getErrors().isEmpty() && sumRes.getWarnings().isEmpty();
					if (success) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								final java.util.List sums = sumRes.getSummaries();
								// Row numbers continue after the rows present when the runnable
								// runs, starting at 1. With 50 rows already shown, the next page
								// gets 51 to 100.
								int paddedRowNum = SeqDbSearchResultEditor.this.summaryModel.getRowCount() + 1;
								final Iterator it = sums.iterator();
								while (it.hasNext()) {
									final SeqDbSummary el = (SeqDbSummary) it.next();
									el.arrivalOrder = new Integer(paddedRowNum);
									paddedRowNum++;
								}
								SeqDbSearchResultEditor.this.summaryModel.addElements(sums);
								SeqDbSearchResultEditor.this.totalHits = sumRes.getTotalNumHits();
								// More stays enabled while the total is unknown or rows are fewer
								// than it: 50 of 80 enables, 80 of 80 disables.
								SeqDbSearchResultEditor.this.moreButton.setEnabled(SeqDbSearchResultEditor.this.totalHits == null || SeqDbSearchResultEditor.this.getTableModel().getRowCount() < SeqDbSearchResultEditor.this.totalHits);
								SeqDbSearchResultEditor.this.updateHitCountLabel();
								// The zero-hit notice appears only when the total is known to be 0
								// and there are no server messages, which go to the error dialog
								// instead.
								if (SeqDbSearchResultEditor.this.totalHits != null && SeqDbSearchResultEditor.this.totalHits == 0 && sumRes.getMsgs().isEmpty()) {
									ClcMessages.showInformation(SeqDbSearchResultEditor.this.getManager().getMainFrame(), "The query returned zero hits", "No items found");
								}
							}
						});
					}
					// Collect invalid search fields

					for (String invalidField : sumRes.getErrors()) {
						// Errors are reported as unknown field names; null or empty entries are
						// skipped.
						if ((invalidField != null) && (invalidField.length() > 0)) {
							allMsgs.append("Field not found: " + invalidField + Platform.getLineSeparator());
						}
					}
					// Collect invalid search values

					for (String invalidField : sumRes.getWarnings()) {
						// Warnings are reported as phrases not found, skipping null or empty
						// entries.
						if ((invalidField != null) && (invalidField.length() > 0)) {
							allMsgs.append("Phrase not found: " + invalidField + Platform.getLineSeparator());
						}
					}
					// Collect database return messages
					for (String msg : sumRes.getMsgs()) {
						if ((msg != null) && (msg.length() > 0)) {
							allMsgs.append("NCBI responds with: \"" + msg + "\"" + Platform.getLineSeparator());
						}
					}

					// All collected lines go into one error dialog.
					if (allMsgs.length() > 0) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								ClcMessages.showError(SeqDbSearchResultEditor.this.getManager().getCurrentMainFrame(), "Search error", allMsgs.toString());
							}
						});
					}
				}
			} catch (final IOException ioe) {
				// A network error is shown only if the search was not stopped, so cancelling a
				// search does not raise a dialog for the aborted download. The first word of the
				// search object's name is passed as the source name.
				if (!this.stopped) {
					final String msg = WebTools.parseIOExceptionMessages(ioe, SeqDbSearchResultEditor.this.searchObject.getName().split("\\s")[0]);
					logger.warn(msg, ioe);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							logger.warn(msg, msg);
							ClcMessages.showError(SeqDbSearchResultEditor.this.getManager().getCurrentMainFrame(), "Network Error", msg);
						}
					});

				}
			} catch (final ParserConfigurationException pce) {
				// Parser and SAX errors are reported even after a stop.
				final String msg = "ParserConfigurationException";
				logger.warn(msg, pce);
				showErrorLater(SeqDbSearchResultEditor.this.getManager().getCurrentMainFrame(), "Check internet connection and retry.", msg, pce);
			} catch (final SAXException sae) {
				final String msg = "SAXException";
				logger.warn(msg, sae);
				showErrorLater(SeqDbSearchResultEditor.this.getManager().getCurrentMainFrame(), "Check internet connection and retry.", msg, sae);
			}
			// Whatever the outcome, the process ends by marking itself done and stopped.
			this.progress = 100;
			this.doStop();
		}

		private void clearResults() {
			// Runs from the constructor, so the label must already exist, that is createModelView
			// must have run.
			SeqDbSearchResultEditor.this.summaryModel.clear();
			SeqDbSearchResultEditor.this.totalHits = 0;
			SeqDbSearchResultEditor.this.updateHitCountLabel();
		}

		public void cleanup() {

		}


		public void doStop() {
			// Set before the download is aborted so the resulting IOException in run is ignored.
			this.stopped = true;
			if (this.tools != null) {
				this.tools.stopDownload();
			}
			this.progress = 100;
			super.doStop();
		}

		public boolean isStoppable() {
			return true;
		}

		public boolean isSuspendable() {
			return false;
		}


	}

	/**
	 * Opens the web page of each selected hit in the browser.
	 */
	private class OpenAtWwwAction extends DefaultClcAction {
		private static final long serialVersionUID = 4308470824576162806L;

		public void init(WorkbenchManager manager) {
			super.init(manager);
		}

		@Override
		public double getVersion() {
			return 1.0;
		}

		@Override
		public String getClassKey() {
			return "openAtNcbi";
		}

		@Override
		public ClcIcon createIcon() {
			return null;
		}

		@Override
		public String getName() {
			// Uses the search object's database name, or if that is empty the first word of its
			// name: a name "Foo Search" gives "Open at Foo".
			String dataSourceName = SeqDbSearchResultEditor.this.searchObject.getDatabase();
			if (StringTools.isEmptyOrNull(dataSourceName)) {
				dataSourceName = SeqDbSearchResultEditor.this.searchObject.getName().split("\\s")[0];
			}
			return "Open at " + dataSourceName;
		}

		@Override
		public int getPreferredMenuLocation() {
			return 100;
		}


		protected void execute(ActionEvent e) throws PersistenceException {
			// One browser call per selected row; view rows are mapped to model rows first.
			if (SeqDbSearchResultEditor.this.table.getSelectedRows().length > 0) {
				final int[] selectedRows = getModelRows(SeqDbSearchResultEditor.this.table.getSelectedRows());
				for (int i = 0; i < selectedRows.length; i++) {
					final SeqDbSummary summary = SeqDbSearchResultEditor.this.summaryModel.getElmAt(selectedRows[i]);
					openUrl(SeqDbSearchResultEditor.this.searchObject.getDatabaseUrl(summary));
				}

			}
		}

		protected void openUrl(String url) {
			try {
				BrowserLauncher.openURL(url);
			} catch (IOException e3) {
				final String msg = "Unable to open web-page";
				logger.warn(msg, e3);
				ClcMessages.showError(manager.getCurrentMainFrame(), "Error", msg, e3, BugSubmission.CLC_URL);
			}
		}

	}

	/**
	 * Wraps a DownloadAction: execute hands it the selected summaries, and listeners, values,
	 * enabled state and menu details are all read from or written to the wrapped action, so a
	 * button built on the wrapper follows it.
	 */
	private class PropagateAction extends ClcAction {
		private static final long serialVersionUID = 4473938219324943150L;
		private final DownloadAction action;
		private final SeqDbSearchResultEditor editor;

		public PropagateAction(DownloadAction a, SeqDbSearchResultEditor ve) {
			this.action = a;
			this.editor = ve;
		}

		protected void execute(ActionEvent e) {

			// With no selected rows nothing runs.
			if (this.editor.getResultTable().getSelectedRows().length > 0) {
				final int[] selectedRows = this.editor.getModelRows(this.editor.getResultTable().getSelectedRows());
				final List<SeqDbSummary> summaries = new ArrayList<SeqDbSummary>();
				for (int i = 0; i < selectedRows.length; i++) {
					final SeqDbSummary summary = SeqDbSearchResultEditor.this.summaryModel.getElmAt(selectedRows[i]);
					summaries.add(summary);
				}
				// The context is set before actionPerformed so the action downloads exactly these
				// summaries.
				this.action.setContext(summaries.toArray(new SeqDbSummary[summaries.size()]));
				this.action.actionPerformed(e);
			}
		}


		public void addPropertyChangeListener(PropertyChangeListener listener) {
			this.action.addPropertyChangeListener(listener);
		}

		public Object getValue(String key) {
			return this.action.getValue(key);
		}

		public boolean isEnabled() {
			return this.action.isEnabled();
		}

		public void putValue(String key, Object value) {
			this.action.putValue(key, value);
		}

		public void removePropertyChangeListener(PropertyChangeListener listener) {
			this.action.removePropertyChangeListener(listener);

		}

		public void setEnabled(boolean b) {
			this.action.setEnabled(b);
		}

		@Override
		public boolean appliesTo(Class<?>[] clazz) {
			return this.action.appliesTo(clazz);
		}

		@Override
		public String getName() {
			return this.action.getName();
		}

		@Override
		public int getPreferredMenuLocation() {
			return this.action.getPreferredMenuLocation();
		}

		@Override
		public boolean isInMenu() {
			return this.action.isInMenu();
		}

		public boolean isInToolBar() {
			return this.action.isInToolBar();
		}

		@Override
		public double getVersion() {
			return this.action.getVersion();
		}

		@Override
		public String getClassKey() {
			return this.action.getClassKey();
		}

		public ClcIcon createIcon() {
			return this.action.getApplicationIcon();
		}

	}

	/**
	 * Does nothing until a table model exists. A known total of 12345 shows "Total number of hits:
	 * 12,345" with locale grouping; a null total with 50 rows shows "at least 50".
	 */
	private void updateHitCountLabel() {
		if (this.getTableModel() != null) {
			final String labelBegin = "Total number of hits: ";
			if (this.totalHits == null) {
				this.totalHitsLabel.setText(String.format(labelBegin + " at least %,d", this.getTableModel().getRowCount()));
			} else {
				this.totalHitsLabel.setText(String.format(labelBegin + "%,d", this.totalHits));
			}
		}
	}

	@Override
	public String getClassKey() {
		return ActionsKeys.SEQDB_SEARCHEDITOR;
	}

	public SearchField[] getSearchFields() {
		// Search fields offered for the databases selected in the choice panel.
		return this.searchObject.getSearchFields(this.choiceWizard.getSelectedIndices());
	}

	public void runSearch() {
		// The panel is committed first so the database selection matches what is shown; "more..."
		// stays off until a page arrives.
		this.choiceWizard.commit();
		this.moreButton.setEnabled(false);
		// Search
		final SeqDbQuery query;
		final DatabaseChoice[] choices = getSelectedDatabases();
		// With no selection a notice is shown and nothing is searched; otherwise only the first
		// chosen database goes into the query.
		if ((choices == null) || (choices.length == 0) || (choices[0] == null)) {
			ClcMessages.showInformation(this.getManager().getCurrentMainFrame(), "Select database(s)!", "No database selected");
		} else {
			final List<Pair<SearchField, String>> params = new ArrayList<Pair<SearchField, String>>();
			for (final Object o : this.paramStep.getEntries()) {
				final SearchWizardPanel.SearchRow row = (SearchWizardPanel.SearchRow) o;
				// Each row becomes a pair of the search field found by its shown name and the
				// typed value.
				final String fName = row.getSelectedField().toString();
				final String value = row.getValueEditor().getValue();
				final Pair<SearchField, String> param = Pair.of(SearchObject.findSearchField(this.paramStep.getSearchFields(), fName), value);
				params.add(param);
			}
			query = this.searchObject.getSeqDbQuery(choices[0].getDbName(), params, this.paramStep.isWildcard());
			// Uses the same keys initEditorInstance reads.
			final State state = new State();
			state.put("dbchoice_step2", this.databaseSelector.saveState());
			state.put("param_step", this.paramStep.saveState());
			// Settings are stored and a history entry added only when they changed; the entry
			// lists the chosen databases by readable name, comma separated, then each parameter
			// name and value.
			if (!this.searchObject.getSearchSettings().equals(state)) {
				this.searchObject.setSearchSettings(state);
				this.searchObject.startNoUndoBlock();
				final HistoryEntry historyEntry = new HistoryEntry("Saving parameters", this.getManager());
				final List dbIndices = this.databaseSelector.getSelectedIndices();
				final StringBuffer selectedDbsString = new StringBuffer();
				for (final Iterator it = dbIndices.iterator(); it.hasNext();) {
					final Integer index = (Integer) it.next();
					selectedDbsString.append(this.databaseSelector.getChoices()[index.intValue()].getHumanReadableName());
					if (it.hasNext()) {
						selectedDbsString.append(", ");
					}
				}
				historyEntry.addParameterEntry("Database(s)", selectedDbsString.toString());
				for (final List entry : this.paramStep.getParams()) {
					historyEntry.addParameterEntry((String) entry.get(0), (String) entry.get(1));
				}
				this.searchObject.addHistory(historyEntry);
				this.searchObject.endNoUndoBlock();
			}
			// Update user-state

			final UserSettingsStateable uss = (UserSettingsStateable) this.manager.getActionManager().getAction(this.searchObject.getActionId());
			// The same state is also handed to the action registered under the search object's
			// action id, when one exists.
			if (uss != null) {
				uss.setUserState(state.asSerializable());
			}
			// A null or empty query saves the settings but starts no search.
			if (query.getQuery() != null && !query.getQuery().equals("")) {
				// Page one starts at 0, so the next "more..." begins one page later.
				this.offset = this.hitsPreference.getNcbiHits();
				// Start 0 clears the old results at once; earlier searches are stopped before the
				// new one is tracked, so it is the only one in the list.
				final SearchProcess searchProcess = new SearchProcess(this.manager, query, 0);
				searchProcess.setStartTime(System.currentTimeMillis());
				this.manager.getProcessManager().addProcess(searchProcess);
				this.stopProcesses();
				this.runningProcesses.add(searchProcess);
				searchProcess.start();
			}

		}
	}


	/**
	 * @return the selected databases as DatabaseChoice[] objects
	 */
	private DatabaseChoice[] getSelectedDatabases() {
		// Maps the selected indices to their choices in the same order; no selection gives an
		// empty array.
		final List dbIndices = this.databaseSelector.getSelectedIndices();
		final DatabaseChoice[] choices = this.databaseSelector.getChoices();
		final List selectedDbs = new ArrayList();
		for (final Object dbIndice : dbIndices) {
			final Integer index = (Integer) dbIndice;
			selectedDbs.add(choices[index.intValue()]);
		}
		return (DatabaseChoice[]) selectedDbs.toArray(new DatabaseChoice[selectedDbs.size()]);
	}

	@Override
	public String getClcHelpId() {
		return this.getSearchHelpId();
	}
}
