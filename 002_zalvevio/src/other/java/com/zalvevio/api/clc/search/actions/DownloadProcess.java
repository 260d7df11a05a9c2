/*
 * Background process that fetches sequences or structures for a list of ids from one named
 * database and hands the result to a busy placeholder. start registers and runs it; run picks a
 * GenBank, structure or SwissProt tool from the database name, downloads inside a memory handler,
 * reports failures as dialogs on the event thread, and sets the placeholder's contained model. The
 * hasStopped flag links run, doStop, the progress methods and start: once set, it suppresses error
 * dialogs, makes progress read 100 and makes a further start launch a fresh process. On
 * termination, createTerminatedProcess records the ids of results that have a parent.
 */
package com.zalvevio.api.clc.search.actions;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.OutputReference;
import com.zalvevio.api.base.process.TerminatedProcess;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.search.DatabaseChoice;
import com.zalvevio.api.clc.search.SeqDbTools;
import com.zalvevio.api.clc.search.SeqDbToolsFactory;
import com.zalvevio.api.clc.search.ncbi.EntrezQuery;
import com.zalvevio.api.clc.search.ncbi.GenbankTools;
import com.zalvevio.api.clc.util.WebTools;
import com.zalvevio.api.free.datatypes.BusyClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.DatabaseDownloadProcess;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.util.MemoryUtil;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.client.thin.model.exceptions.ThinException;

import java.awt.Component;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

public class DownloadProcess extends DatabaseDownloadProcess {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "DownloadProcess");
	
	private final String db;
	private final String[] selectedIds;
	private final BusyClcObject busyModel;
	/**
	 * Set at the start of run and cleared at its end; status and progress read it only while it is
	 * non-null.
	 */
	private SeqDbTools seqDbTools;
	/**
	 * Set by doStop and at the end of run; once true, errors go unreported and start launches a
	 * new process instead of rerunning this one.
	 */
	private boolean hasStopped = false;
	private List<Sequence> sl = null;
	/**
	 * Divisor for percentage progress; the constructor always overwrites this default with the
	 * caller's count.
	 */
	private int numberOfSeqsToDownload = 50;
	private final WorkbenchManager manager;
	/**
	 * Optional regions for the downloaded sequence's selection, used only when the result is one
	 * non-structure entry.
	 */
	private Region[] sequenceSelections = null;
	private boolean isSnp = false;
	/**
	 * Read through openAtEnd; the open action sets it true and the save action false.
	 */
	private boolean openatend = false;

	public DownloadProcess(WorkbenchManager manager, String db, String[] selectedIds, BusyClcObject busy,
			int numberOfSeqsToDownload) {
		super(manager);
		this.manager = manager;
		this.selectedIds = selectedIds;
		busyModel = busy;
		this.numberOfSeqsToDownload = numberOfSeqsToDownload;
		this.db = db;
		// The placeholder starts out marked as not dirty.
		busy.setDirty(false);
	}

	@Override
	public synchronized void start() {
		// A finished or stopped process is not rerun: the placeholder is emptied and a new process
		// with the same arguments is started, which registers itself.
		if (hasStopped) {
			busyModel.setContainedModel(null);
			new DownloadProcess(manager, db, selectedIds, busyModel, numberOfSeqsToDownload).start();
		} else {
			manager.getProcessManager().addProcess(this);
			super.start();
		}
	}

	public String getDb() {
		return db;
	}

	public void setSequenceSelections(Region[] selections) {
		sequenceSelections = selections;
	}

	public void setSnp(boolean isSnp) {
		this.isSnp = isSnp;
	}

	public Icon getIcon() {
		return new DefaultClcIcon("editoractions/download_and_save");
	}

	public final String toString() {
		return "Download " + db;
	}

	public String getDescription() {
		return "Download process";
	}

	public String getDescToolTip() {
		return "Download process";
	}

	public String getStatusDescription() {
		if (hasStopped)
			return null;
		else if (seqDbTools != null)
			return seqDbTools.getThroughputDescription();
		else
			return null;
	}

	/**
	 * Percentage done, e.g. 12 of 50 gives 100*12/50 = 24; multiplying first keeps integer
	 * division from truncating to 0. A single-entry download or one whose tool is not set yet
	 * returns -1, and a stopped one 100.
	 */
	public int getProgress() {
		if (hasStopped)
			return 100;
		else if (seqDbTools != null && numberOfSeqsToDownload != 1)
			return 100 * seqDbTools.getNumDownloaded() / numberOfSeqsToDownload;
		else
			return -1;
	}

	public void run() {
		sl = null;
		// Nucleotide, protein and EST names select GenBank tools, the name structure in any case
		// selects structure tools, and every other name falls to SwissProt tools.
		if (isGenBankDatabase())
			seqDbTools = SeqDbToolsFactory.getInstance().getGenBankTools(manager);
		else if (isStructureDownload())
			seqDbTools = SeqDbToolsFactory.getInstance().getGenBankStructureTools(manager);
		else
			seqDbTools = SeqDbToolsFactory.getInstance().getSwissProtTools(manager);

		// The download runs inside a memory handler that reports the given message when the data
		// does not fit in memory.
		MemoryUtil.createMemoryHandler(manager, "Data too large to fit in memory").handle(new Runnable() {
			public void run() {
				try {
					if (isSnp) {
						// The SNP path casts the tool to GenbankTools, so setSnp(true) needs one
						// of the GenBank database names.
						sl = ((GenbankTools) seqDbTools).getSnpSequences(selectedIds);
					} else {
						// Exact class match: only plain GenbankTools results are checked for
						// length mismatches; any other tool class takes the else branch.
						if (seqDbTools.getClass().equals(GenbankTools.class)) {
							sl = seqDbTools.getSeqs(db, selectedIds);
							List<Sequence> offSeqs = new ArrayList<Sequence>();
							for (Sequence sequence : sl) { //look for sequence errors
								Integer genbankLength = (Integer) sequence.getAnnotation("Genbank length");
								// An entry counts as bad when its Genbank length annotation
								// differs from its actual length; entries without that annotation
								// are kept.
								if (genbankLength != null && genbankLength.intValue() != sequence.getLength())
									offSeqs.add(sequence);
							}
							if (!offSeqs.isEmpty()) {
								sl.removeAll(offSeqs);
								// If every entry was bad, sl becomes null so the placeholder ends
								// up empty.
								if (sl.isEmpty())
									sl = null;

								StringBuilder sb = new StringBuilder();
								sb.append("The following sequence(s) were not downloaded correctly.");
								sb.append(Platform.getLineSeparator());

								for (Iterator<Sequence> it = offSeqs.iterator(); it.hasNext();) {
									Sequence sequence = it.next();
									sb.append(sequence.getName());
									if (it.hasNext())
										sb.append(", ");
								}
								sb.append(Platform.getLineSeparator());
								sb.append("Please try again or verify the entries by pressing \"Open at NCBI\"");
								final String errorMessage = sb.toString();
								// The dialog is shown on the event thread, and the download thread
								// waits until that has run before going on.
								Edt.executeAndWait(new Runnable() {
									public void run() {
										ClcMessages.showError(manager.getCurrentMainFrame(), "Download error",
												errorMessage);
									}
								});
							}
							if (sl != null && sl.size() == 0) {
								ClcMessages.showError(manager.getCurrentMainFrame(), "Download error",
										"Download files did not contain sequence information");
							}
						} else
							sl = seqDbTools.getSeqs(db, selectedIds);
					}
				} catch (MalformedURLException e) {
					// Each handler stays silent once the process has been stopped, so a user stop
					// does not produce error dialogs.
					if (!hasStopped) {
						String msg = "MalformedURL Error";
						LOGGER.error(msg, e);
						showDialog(manager.getCurrentMainFrame(), msg, msg, e);
					}
				} catch (IOException e) {
					if (!hasStopped) {
						final String msg = WebTools.parseIOExceptionMessages(e, "NCBI Entrez");
						LOGGER.error(msg, e);
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								LOGGER.error(msg, e);
								ClcMessages.showError(manager.getCurrentMainFrame(), "Network Error", msg);
							}
						});
					}

				} catch (ParseException pex) {
					if (!hasStopped) {
						LOGGER.error("Error during parsing.", pex);
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								ClcMessages
										.showError(
												manager.getCurrentMainFrame(),
												"Error during download",
												"This could indicate a parse error, or the sequence record(s) may have been removed."
														+ Platform.getLineSeparator() + "Error message: "
														+ pex.getMessage());
							}
						});
					}
				} catch (PersistenceException e) {
					if (!hasStopped) {
						LOGGER.error("PersistenceException during download", e);
					}
				} catch (final Exception ex) {
					if (!hasStopped) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								String msg = "An error occurred during download.";
								LOGGER.error(msg, ex);
								ClcMessages.showError(manager.getCurrentMainFrame(), "Error during download.", msg);
							}
						});
					}
				}
				//make sure something is set
				if (sl == null || sl.isEmpty()) {
					busyModel.setContainedModel(null);
				} else {
					// Structures pass through as they are, a single sequence gets its region
					// selection, and two or more sequences are combined into one list named for
					// NCBI.
					ClcObject[] entities = (ClcObject[]) sl.toArray(new ClcObject[0]);
					if (isStructureDownload()) {
						busyModel.setContainedModel(entities);

					} else if (entities.length == 1) {
						// Selections are applied only when their count matches the entity count,
						// here one region for the one sequence.
						if (sequenceSelections != null && sequenceSelections.length == entities.length) {
							for (int i = 0; i < entities.length; i++)
								sl.get(i).getSelection().setRegion(sequenceSelections[i]);
						}
						busyModel.setContainedModel(entities);
					} else if (entities.length != 0) {
						SequenceListBuilder builder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
						for (ClcObject clcObject : entities) {
							builder.addSequence((BasicSequence) clcObject);
						}
						ClcObject sequenceList = builder.finish();
						sequenceList.setName("Sequences from NCBI");
						busyModel.setContainedModel(new ClcObject[] { sequenceList });
					}
				}
				// Marks completion so progress reports 100 and a later start spawns a new process,
				// drops the results and tool, then calls the inherited doStop directly rather than
				// this class's override.
				hasStopped = true;
				sl = null;
				seqDbTools = null;
				DownloadProcess.super.doStop();
			}
		});
	}

	private boolean isGenBankDatabase() {
		return (isDatabase(EntrezQuery.NUCLEOTIDE) || isDatabase(EntrezQuery.PROTEIN) || isDatabase(EntrezQuery.EST));
	}

	private boolean isDatabase(DatabaseChoice d) {
		// Compares case-insensitively against the choice's database name.
		return db.equalsIgnoreCase(d.getDbName());
	}

	public void cleanup() {

	}

	/**
	 * Marks the process stopped before asking the tool to stop, so errors from the interrupted
	 * download are not reported.
	 */
	public void doStop() {
		hasStopped = true;
		if (seqDbTools != null)
			seqDbTools.stopDownload();
	}

	public boolean isStoppable() {
		return true;
	}

	public boolean isSuspendable() {
		return false;
	}

	/**
	 * Logs and shows the error on the event thread with the throwable as detail and a
	 * bug-submission link.
	 */
	private void showDialog(final Component parent, final String message, final String title,
			final Throwable advancedMessage) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				LOGGER.error(message, advancedMessage);
				ClcMessages.showError(parent, title, message, advancedMessage, BugSubmission.CLC_URL);
			}
		});
	}

	public boolean isStructureDownload() {
		// Case-insensitive match on structure; the open action uses it to choose how the
		// placeholder is shown.
		return db.toLowerCase().equals("structure");
	}

	public void setOpenAtEnd(boolean o) {
		openatend = o;
	}

	public boolean openAtEnd() {
		return openatend;
	}

	/**
	 * Builds the terminated record from the placeholder's contents at the time of this call.
	 */
	public TerminatedProcess createTerminatedProcess(ApplicationContext context) {
		return new TerminatedDownloadProcess(this, context, busyModel);
	}

	static class TerminatedDownloadProcess extends TerminatedProcess implements OutputReference {

		private final List<String> references = new ArrayList<String>();

		public TerminatedDownloadProcess(ClcProcess process, ApplicationContext context, BusyClcObject busyModel) {
			super(process, context);

			// Objects without a parent are left out, and an empty placeholder gives an empty
			// reference list.
			ClcObject[] model = busyModel.getContainedModel();
			if (model != null) {
				for (int i = 0; i < model.length; i++) {
					ClcObject object = model[i];
					if (object.getParent() != null)
						references.add(object.getId());
				}
			}
		}

		@Override
		public List<String> getOutputReferences(ApplicationContext context) {
			return references;
		}

		/**
		 * No logs, messages or server exceptions are kept; only the output references carry
		 * information.
		 */
		@Override
		public AlgoLog getLogs(ApplicationContext context) {
			return null;
		}

		@Override
		public List<String> getMessages(ApplicationContext context) {
			return Collections.emptyList();
		}

		@Override
		public List<ThinException> getServerExceptions() {
			return Collections.emptyList();
		}
	}
}
