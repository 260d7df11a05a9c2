/*
 * Runs in the background to fetch records by id from a named database and place them in a busy
 * placeholder object. `run` picks a tool set from the database name: NCBI nucleotide, protein or
 * EST use GenBank tools, "structure" uses structure tools, and any other name uses SwissProt
 * tools. The fetch happens inside a memory handler, and errors are reported as dialogs on the
 * Swing thread. `run`, `doStop`, `getProgress` and `getStatusDescription` share `hasStopped` and
 * `seqDbTools` across threads. Once finished, `createTerminatedProcess` keeps the ids of results
 * that have a parent.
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
import com.zalvevio.api.clc.search.ncbi.GenbankTools;
import com.zalvevio.api.clc.search.ncbi.NcbiQueryException;
import com.zalvevio.api.clc.util.WebTools;
import com.zalvevio.api.free.datatypes.BusyClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.DatabaseDownloadProcess;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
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
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core,"DownloadProcess");

	/**
	 * The database name decides the tool set, whether the download counts as a structure download,
	 * and the text of the history entry.
	 */
	private final String db;
	private final String[] selectedIds;
	private final BusyClcObject busyModel;
	private SeqDbTools seqDbTools;
	/**
	 * Set by `doStop` when the user stops the process and by `run` when it finishes. While true,
	 * error dialogs are suppressed, progress reads 100, and `start` launches a copy instead of
	 * rerunning this process.
	 */
	private boolean hasStopped = false;
	/**
	 * Holds the fetched records only while `run` is working; it is reset to null at the end.
	 */
	private List<Sequence> sl = null;
	/**
	 * The denominator of the progress percentage. Both actions pass the number of summaries here.
	 */
	private int numberOfSeqsToDownload = 50;
	private final WorkbenchManager manager;
	/**
	 * These regions are applied only when exactly one sequence is downloaded and exactly one
	 * region is given.
	 */
	private Region[] sequenceSelections = null;
	private boolean isSnp = false; // is snp
	private boolean openatend = false;	
	int answer;

	public DownloadProcess(WorkbenchManager manager, String db,
			String[] selectedIds, BusyClcObject model,
			int numberOfSeqsToDownload) {
		super(manager);
		this.manager = manager;
		this.selectedIds = selectedIds;
		busyModel = model;
		this.numberOfSeqsToDownload = numberOfSeqsToDownload;
		this.db = db;
		// the busy model starts out as not dirty
		model.setDirty(false);
	}

	@Override
	public synchronized void start() {
		// A stopped process is not run again. The placeholder is emptied and a new process with
		// the same database, ids, placeholder and count is started. The new process gets default
		// selections and default snp and open-at-end flags.
		if (hasStopped) {
			busyModel.setContainedModel(null);
			DownloadProcess fdp = new DownloadProcess(manager, db, selectedIds,
					busyModel, numberOfSeqsToDownload);
			fdp.start();
		} else {
			// The process is registered with the process manager before the inherited start is
			// called.
			manager.getProcessManager().addProcess(this);
			super.start();
		}
	}

	public String getDb() {
		return db;
	}

	public void setSequenceSelections(Region[] sequenceSelections) {
		this.sequenceSelections = sequenceSelections;
	}

	public void setSnp(boolean isSnp) {
		this.isSnp = isSnp;
	}

	@Override
	public Icon getIcon() {
	    return new DefaultClcIcon("editoractions/download_and_save");
	}

	@Override
	public final String toString() {
		return "Download " + db;
	}

	@Override
	public String getDescription() {
		return "Download process";
	}

	public String getDescToolTip() {
		return "Download process";
	}

	public String getStatusDescription() {
		// Returns null before `run` has chosen its tools and after the process has stopped.
		if (!hasStopped && seqDbTools != null) {
			return seqDbTools.getThroughputDescription();
		} else {
			return null;
		}
	}

	@Override
	public int getProgress() {
		// For example, 50 ids with 20 downloaded gives 100*20/50 = 40. The multiplication comes
		// first so that integer division does not truncate the result to 0.
		if (hasStopped) {
			return 100;
		} else if ((seqDbTools == null) || (numberOfSeqsToDownload == 1)) {
			return -1;
		} else {
			int abe = (100 * seqDbTools.getNumDownloaded())
					/ numberOfSeqsToDownload;
			return abe;
		}
	}

	@Override
	public void run() {
		// Clears any earlier result so that a failed fetch leaves `sl` null.
		sl = null;
		// NCBI names are checked before "structure", and every other name falls through to
		// SwissProt tools.
		if (isNcbiDatabase()) {
			seqDbTools = SeqDbToolsFactory.getInstance().getGenBankTools(
					manager);
		} else if (isStructureDownload()) {
			seqDbTools = SeqDbToolsFactory.getInstance().getGenBankStructureTools(manager);
		} else {
			seqDbTools = SeqDbToolsFactory.getInstance().getSwissProtTools(
					manager);
		}
		// Both the fetch and the storing of the result run inside a handler built with a message
		// about data too large for memory.
		MemoryUtil.MemoryHandler h = MemoryUtil.createMemoryHandler(manager, "Data too large to fit in memory");
		
		h.handle(new Runnable() {			
			public void run() {
				try {
					// This cast requires GenBank tools, so the snp flag is only meaningful for an
					// NCBI database.
					if (isSnp) {
						sl = ((GenbankTools) seqDbTools).getSnpSequences(selectedIds);
					} else if (seqDbTools.getClass().equals(GenbankTools.class)) {
						sl = seqDbTools.getSeqs(db, selectedIds);
						List<Sequence> forDeletion = new ArrayList<Sequence>();
						Iterator<Sequence> iter = sl.iterator();
						Sequence seq;
						Integer length;
						// A record whose "Genbank length" annotation is 1500 but which holds 1200
						// residues is removed. A record with no such annotation is kept.
						while (iter.hasNext()) {
							seq = iter.next();
							length = (Integer) seq.getAnnotation("Genbank length");
							// if the sequence length does not match the length as found in the header, the download is incomplete
							if (length != null && length.intValue() != seq.getLength()) {
								forDeletion.add(seq);
							}
						}
						if (!forDeletion.isEmpty()) { //clean out failed files.
							sl.removeAll(forDeletion);
							// If every record is removed, `sl` becomes null, so the placeholder is
							// emptied further down.
							if (sl.isEmpty()) {
								sl = null;
							}
							
							StringBuilder sb=new StringBuilder();
							sb.append("The following sequence(s) were not downloaded correctly.");
							sb.append(Platform.getLineSeparator());
							for (Iterator<Sequence> iterator = forDeletion.iterator(); iterator.hasNext();) {
								Sequence sequence = iterator.next();
								sb.append(sequence.getName());
								if(iterator.hasNext()) {
									sb.append(", ");
								}
							}
							sb.append(Platform.getLineSeparator());
							sb.append("Please try again or verify the entries by pressing \"Open at NCBI\"");
							
							final String errorMessage=sb.toString();
							Runnable r = new Runnable() {
								public void run() {
									ClcMessages.showError(
											manager.getCurrentMainFrame(),
											"Download error",
											errorMessage);
								}
							};
							// The list of incomplete records is shown before the result is stored,
							// because this call waits for the runnable.
							Edt.executeAndWait(r);
						}
						// This can only happen when the fetch itself returned an empty list,
						// because a list emptied by the removal step is already null here.
						if (sl != null && sl.size()==0) {
							SwingUtilities.invokeLater(() -> ClcMessages.showError(manager.getCurrentMainFrame(),"Download error","Download files did not contain sequence information"));
						}
					} else {
						sl = seqDbTools.getSeqs(db, selectedIds);
					}
				} catch (MalformedURLException e) {
					// Each error handler reports only while `hasStopped` is false, so a failure
					// after a user stop shows no dialog.
					if (!hasStopped) {
						String msg = "MalformedURL Error";
						LOGGER.error(msg, e);
						showDialog(manager.getCurrentMainFrame(), msg, msg, e);
					}
				} catch (IOException e) {
					if (!hasStopped) {
						// `WebTools` turns the IO error into a readable message and names NCBI
						// Entrez as the service.
						final String msg = WebTools.parseIOExceptionMessages(e, "NCBI Entrez");
						LOGGER.error(msg, e);
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								LOGGER.error(msg, e);
								ClcMessages.showError(
										manager.getCurrentMainFrame(), "Network Error",
										msg);
							}
						});
					}
				} catch (ParseException e) {
					if (!hasStopped) {
						String msg = "Error during parsing.";
						LOGGER.error(msg, e);
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								ClcMessages
										.showError(
												manager.getCurrentMainFrame(),
												"Error during download",
												"An error occurred. This may be due to a parse error, or the sequence record(s) may have been removed."
														+ Platform
																.getLineSeparator()
														+ Platform
																.getLineSeparator()
														+ "Error message: "
														+ e.getMessage());
							}
						});

					}
				} catch (NcbiQueryException e) {
					if (!hasStopped) {
						String msg = "NCBI search error";
						LOGGER.error(msg, e);
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								ClcMessages.showError(
										manager.getCurrentMainFrame(), msg,
										e.getMessage());
							}
						});								
					}
				} catch (PersistenceException e) {
					// Persistence errors are only logged; the user sees no dialog for them.
					if (!hasStopped) {
						LOGGER.error("PersistenceException during download", e);
					}
				} catch (final Exception all) {
					if (!hasStopped) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								String msg = "An error occurred during download.";

								LOGGER.error(msg, all);
								ClcMessages.showError(
										manager.getCurrentMainFrame(),
										"Error during download.", msg);
							}
						});

					}
				}
				// This point is reached after every handled error as well. If the fetch threw
				// before `sl` was assigned, `sl` is still null and the else branch empties the
				// placeholder.
				if (sl != null && !sl.isEmpty()) {
					ClcObject[] sequencesOrStructures;
					sequencesOrStructures = sl.toArray(new ClcObject[0]);
					// Structures are stored exactly as returned, whatever their number.
					if (isStructureDownload()) {						
						busyModel.setContainedModel(sequencesOrStructures);
					} else if (sequencesOrStructures.length != 0) {

						if (sequencesOrStructures.length == 1) {
							if ((sequenceSelections != null)
									&& (sequenceSelections.length == sequencesOrStructures.length)) {
								for (int i = 0; i < sequencesOrStructures.length; i++) {
									Sequence s = sl.get(i);
									s.getSelection().setRegion(
											sequenceSelections[i]);
								}
							}
							busyModel.setContainedModel(sequencesOrStructures);
						} else {

							// Two or more sequences are combined into one list named "Downloaded
							// sequences", with a history entry that names the database. The
							// no-undo block wraps the renaming and the history entry.
							SequenceListFactory fac = FactoryManager
									.getInstance()
									.getSequenceListFactory();
							SequenceListBuilder builder = fac.createBuilder();
							for (ClcObject seq : sequencesOrStructures) {
								builder.addSequence((BasicSequence) seq);
							}
							ClcObject obj = builder.finish();
							obj.startNoUndoBlock();
							obj.setName("Downloaded sequences");
							obj.addHistory(new HistoryEntry("Imported from "
									+ DatabaseChoice.getUserFriendlyName(db), manager));
							obj.endNoUndoBlock();
							busyModel.setContainedModel(new ClcObject[] { obj });
						}
					}
				} else {
					busyModel.setContainedModel(null);
				}
				// The process marks itself finished and drops its references.
				// `DownloadProcess.super.doStop` calls the inherited stop directly, not this
				// class's override.
				hasStopped = true;
				sl = null;
				seqDbTools = null;
				DownloadProcess.super.doStop();
			}
		});
	}

	private boolean isNcbiDatabase() {
		// The match against each `DatabaseChoice` name ignores case.
		return isDatabase(DatabaseChoice.NUCLEOTIDE)
				|| isDatabase(DatabaseChoice.PROTEIN)
				|| isDatabase(DatabaseChoice.EST);
	}

	private boolean isDatabase(DatabaseChoice databasechoice) {
		return db.equalsIgnoreCase(databasechoice.getDbName());
	}

	@Override
	public void cleanup() {
	}

	@Override
	public void doStop() {
		// The flag is set before the tools are asked to stop, so the error handlers in `run`
		// already see it.
		hasStopped = true;
		if (seqDbTools != null) {
			seqDbTools.stopDownload();
		}
	}

	@Override
	public boolean isStoppable() {
		return true;
	}

	@Override
	public boolean isSuspendable() {
		return false;
	}

	/**
	 * Logs the error and shows a dialog with the bug submission link on the Swing thread. The one
	 * caller passes the same text as both the message and the title.
	 */
	private void showDialog(final Component parent, final String message,
			final String title, final Throwable advancedMessage) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				LOGGER.error(message, advancedMessage);
				ClcMessages.showError(parent, title, message, advancedMessage, BugSubmission.CLC_URL);
			}
		});
	}

	public boolean isStructureDownload() {
		return db.toLowerCase().equals("structure");
	}

	public void setOpenAtEnd(boolean oae) {
		this.openatend = oae;
	}

	public boolean openAtEnd() {
		return openatend;
	}
	
	

    @Override
    public TerminatedProcess createTerminatedProcess(ApplicationContext manager) {
        // The result ids are read from the placeholder at the moment this is called.
        return new TerminatedDownloadProcess(this, manager, busyModel);
    }

    /**
     * Keeps the ids of the downloaded objects that have a parent, once a DownloadProcess has finished.
     */
    static class TerminatedDownloadProcess extends TerminatedProcess implements OutputReference {

        private final List<String> l = new ArrayList<String>();
        
        public TerminatedDownloadProcess(ClcProcess originalProcess, ApplicationContext applicationContext,BusyClcObject busyModel) {
            super(originalProcess, applicationContext);
            ClcObject[] containedModel = busyModel.getContainedModel();
            if (containedModel!=null) {
                for (int i = 0; i < containedModel.length; i++) {
                    ClcObject clcObject = containedModel[i];  
                    // Contained objects without a parent are left out of the output references.
                    if (clcObject.getParent()!=null) {
                    	l.add(clcObject.getId());
                    }
                }
            }
        }
        
        @Override
        public List<String> getOutputReferences(ApplicationContext appContext) {
            // Returns the internal list itself rather than a copy.
            return l;
        }
        
        @Override
        public AlgoLog getLogs(ApplicationContext appContext) {
            return null;
        }

		@Override
		public List<String> getMessages(ApplicationContext appContext) {
			return Collections.emptyList();
		}

		@Override
		public List<ThinException> getServerExceptions() {
			return Collections.emptyList();
		}    
    }




}
