/*
 * Provides an action on a sequence in a BLAST result editor that downloads the matching hit from
 * NCBI and opens it. setContext enables the action only for hits that can be fetched. execute
 * chooses a nucleotide or protein database from the BLAST program, turns the hit id into an
 * accession and starts a background SequenceDownloadProcess with the hit coordinates of the HSP.
 * The process downloads the entry and selects the hit region on it, using the minus strand when
 * the coordinates run backwards. It then opens the sequence on the Swing event thread in its
 * default editor, split below the current area. Errors are logged and shown as dialogs, and the
 * process stops itself once the download has finished or failed.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster.actions;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastHsp;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeNameAction;
import com.zalvevio.api.clc.search.GenbankToolsBase;
import com.zalvevio.api.clc.search.SeqDbTools;
import com.zalvevio.api.clc.search.ncbi.EntrezQuery;
import com.zalvevio.api.clc.search.ncbi.GenbankTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.editors.framework.AreaSplitType;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.util.MemoryUtil;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.editors.graphics.sequencecluster.FreeSequenceClusterEditor;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

public class DownloadSequenceAction extends AbstractSequenceTypeNameAction
{
	private static final long serialVersionUID = 1L;
	public static final String PLUGIN_GROUP = "free";

	private final Logger logger = Logger.getLogger("com.zalvevio.plugins.editors.graphics.sequencecluster.actions.DownloadSequenceAction");

	@Override
	public void init(WorkbenchManager man)
	{
		super.init(man);

		// Adds this action to the group registered under BlastNameActionGroup.ID, so that group
		// must already be known to the action manager.
		man.getActionManager().findActionGroup(BlastNameActionGroup.ID).addAction(this);
	}

	@Override
	public void setContext(SequenceTypeEditor ste, Sequence seq)
	{
		super.setContext(ste, seq);
		// Casts assume the editor is a FreeSequenceClusterEditor whose cluster is a BlastOutput;
		// any other editor or cluster type throws ClassCastException here.
		BlastOutput output = (BlastOutput) ((FreeSequenceClusterEditor) ste).getCluster();
		// Despite its name, this is true when the action must be disabled: local BLAST results,
		// the query sequence itself, or a hit id containing "lcl" or "gnl".
		boolean enable = "local".equals(output.getRid())                                    // Local BLAST results
			    || ((FreeSequenceClusterEditor) ste).getCluster().getMainSequence() == seq  // Do not download query sequence
			    || output.getHit(seq).getId().indexOf("lcl") != -1                                  // SeqID is either lcl or gnl (local or general)-> can not be downloaded
			    || output.getHit(seq).getId().indexOf("gnl") != -1;
		setEnabled(!enable);
		// The same description is used for every disabling reason, not only the query-sequence
		// case.
		if (!isEnabled())
			putValue(SHORT_DESCRIPTION, "Cannot download query sequence");
	}

	protected void execute(ActionEvent ae)
	{
		BlastOutput output = (BlastOutput) ((FreeSequenceClusterEditor) editor).getCluster();
		// The HSP and hit are looked up before the null check on sequence below.
		BlastHsp hsp = output.getHsp(sequence);
		BlastHit hit = output.getHit(sequence);
		if (sequence != null)
		{
			String dbName = null;
			String accession = null;
			String prog = output.getProgram();
			// blastn and tblastn hits come from nucleotide databases; every other program name is
			// treated as a protein search.
			if (prog.equals("blastn") || prog.equals("tblastn"))
			{
				dbName = EntrezQuery.NUCLEOTIDE.getDbName();
			}
			else
			{
				dbName = EntrezQuery.PROTEIN.getDbName();
			}

			boolean snp = false;
			accession = hit.getId();
			if (accession != null)
			{
				// The raw hit id is reduced to an accession; if no accession can be found, the
				// user gets an error dialog and no process is started.
				accession = GenbankToolsBase.getIdFromIdString(accession);
			}
			if(accession == null) {
				ClcMessages.showError(manager.getCurrentMainFrame(), "Not an NCBI Entry", "It was not possible to find a NCBI accession number for this sequence.");
				return;
			}
			// A case-insensitive "snp|rs" in the accession switches the process to the SNP lookup
			// path.
			if (accession.toLowerCase().indexOf("snp|rs") != -1)
				snp = true;

			// The process is given the HSP hit coordinates, registered with the process manager,
			// and has its SNP flag set before start, so run sees the flag.
			SequenceDownloadProcess process = new SequenceDownloadProcess(getManager(), dbName, accession, hsp.getHitFrom(), hsp.getHitTo());
			getManager().getProcessManager().addProcess(process);
			process.setSnpLookup(snp);
			process.start();
		}
	}

	@Override
	public String getName()
	{
		return "Download and Open";
	}

	@Override
	public double getVersion()
	{
		return 1.0;
	}

	@Override
	public String getClassKey()
	{
		return "DownloadSequenceAction";
	}

	@Override
	public ClcIcon createIcon()
	{
		return new DefaultClcIcon("editoractions/download_and_open");
	}

	private class SequenceDownloadProcess extends ClcProcess
	{
		/**
		 * Stays -1 for the whole download; doStop sets it to 100.
		 */
		private int progress = -1;
		private final WorkbenchManager workbenchManager;
		private final String databaseName;
		private final String accession;
		/**
		 * Not final, because run may swap start and end and decrements start before building the
		 * region.
		 */
		private int start;
		private int end;
		/**
		 * Kept in a field so doStop can cancel a download in progress; cleanup drops it.
		 */
		private SeqDbTools downloader;
		/**
		 * Set by doStop, so an IOException that follows a stop is not shown as a connection error.
		 */
		private boolean stopped = false;
		private boolean snpLookup = false;

		public SequenceDownloadProcess(WorkbenchManager workbenchManager, String databaseName, String accession, int start, int end)
		{
			super(workbenchManager);
			this.workbenchManager = workbenchManager;
			this.databaseName = databaseName;
			this.accession = accession;
			this.start = start;
			this.end = end;
		}

		public void setSnpLookup(boolean snpLookup)
		{
			this.snpLookup = snpLookup;
		}

		@Override
		public int getProgress()
		{
			return progress;
		}

		@Override
		public String getDescription()
		{
			return "Downloading gi|" + accession;
		}

		public String getDescToolTip()
		{
			return "Downloading gi|" + accession + " from NCBI";
		}

		@Override
		public boolean isStoppable()
		{
			return true;
		}

		@Override
		public void doStop()
		{
			// The flag is raised before cancelling the downloader, so the IOException catch
			// already sees stopped when the cancelled download fails.
			stopped = true;
			if (downloader != null)
			{
				downloader.stopDownload();
			}
			this.progress = 100;
			super.doStop();
		}

		@Override
		public boolean isSuspendable()
		{
			return false;
		}

		@Override
		public void cleanup()
		{
			downloader = null;
		}

		@Override
		public void run()
		{
			// The download runs inside the memory handler created with this message.
			MemoryUtil.createMemoryHandler(workbenchManager, "Data too large to fit in memory").handle(new Runnable()
			{
				public void run()
				{
					try
					{
						downloader = new GenbankTools(workbenchManager);
						logger.log(Level.INFO, "Get sequence db=" + databaseName + " gi=" + accession);
						List sequences;
						if (snpLookup)
						{
							// SNP entries need the GenbankTools-specific lookup, hence the cast;
							// other entries use the general SeqDbTools call with the chosen
							// database.
							sequences = ((GenbankTools) downloader).getSnpSequences(new String[] { accession });
						}
						else
						{
							sequences = downloader.getSeqs(databaseName, new String[] { accession });
						}

						if (sequences != null)
						{
							// Only the first returned sequence is used; an empty list throws here
							// and ends in the generic error branch.
							final Sequence seq = (Sequence) sequences.get(0);

							// Set right region
							Region.Strand type = Region.Strand.PLUS;
							// For example, hitFrom 500 and hitTo 101 are swapped to start 101, end
							// 500 on the minus strand, then start-- gives Region(100, 500, MINUS);
							// the end is kept as given.
							if (end < start)
							{
								type = Region.Strand.MINUS;
								int tmp = end;
								end = start;
								start = tmp;
							}
							start--;
							seq.getSelection().setRegion(new Region(start, end, type));

							// Opening the editor and splitting the area happen on the Swing event
							// thread, after the download has finished.
							SwingUtilities.invokeLater(new Runnable()
							{
								public void run()
								{

									ClcObject[] objs = new ClcObject[] { seq };
									Editor ed = workbenchManager.getEditorManager().getDefaultEditor(new Class[] { seq.getClass() });
									// If no editor is registered for the sequence class, the
									// download completes but nothing is opened.
									if (ed != null)
									{
										workbenchManager.getWorkspaceManager().getCurrentWorkspace().edit(objs, ed);
										workbenchManager.getWorkspaceManager().getCurrentWorkspace().splitCurrentArea(ed, AreaSplitType.BOTTOMSPLIT);
									}
								}
							});
						}
					}
					catch (MalformedURLException ex)
					{
						// Each specific failure is logged at SEVERE and reported in a dialog with
						// the bug submission link.
						String msg = "The attempt to make a query on NCBI failed";
						logger.log(Level.SEVERE, msg, ex);
						ClcMessages.showError(workbenchManager.getCurrentMainFrame(), "Error", msg, ex, BugSubmission.CLC_URL);
					}
					catch (IOException ex)
					{
						// IO errors are reported only when the user did not stop the process.
						if (!stopped)
						{
							String msg = "Check Internet connection and retry. IO Error";
							logger.log(Level.SEVERE, msg, ex);
							ClcMessages.showError(workbenchManager.getCurrentMainFrame(), "Error", msg, ex, BugSubmission.CLC_URL);
						}
					}
					catch (ParseException ex)
					{
						String msg = "Could not read result from NCBI";
						logger.log(Level.SEVERE, msg, ex);
						ClcMessages.showError(workbenchManager.getCurrentMainFrame(), "Error", msg, ex, BugSubmission.CLC_URL);
					}
					catch (PersistenceException ex)
					{
						String msg = "Could not save the result from NCBI";
						logger.log(Level.SEVERE, msg, ex);
						ClcMessages.showError(workbenchManager.getCurrentMainFrame(), "Error", msg, ex, BugSubmission.CLC_URL);
					}
					catch (Exception ex)
					{
						final Exception all = ex;
						// Unexpected exceptions are logged and reported from the event thread, in
						// a dialog without exception details.
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{

								String msg = "An error occurred during download.";
								logger.log(Level.SEVERE, msg, all);
								ClcMessages.showError(workbenchManager.getCurrentMainFrame(), "Error during download.", msg);
							}
						});
					}
					// Runs after a successful download and after any caught exception, setting
					// progress to 100 and ending the process.
					doStop();
				}
			});
		}
	}
}
