/*
 * Adds a "Download and Open" action for hit sequences in a BLAST cluster editor. It picks a
 * nucleotide or protein database from the BLAST program, reduces the hit id to an NCBI id and
 * starts a background DownloadProcess. That process fetches the sequence, or runs a SNP query when
 * the id contains "snp|rs", then selects the aligned HSP range on it. It then opens the sequence
 * in its default editor in a bottom split. execute reads the inherited editor and sequence fields
 * that setContext hands to the superclass, so setContext must run first.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster.actions;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastHsp;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeNameAction;
import com.zalvevio.api.clc.search.DatabaseChoice;
import com.zalvevio.api.clc.search.GenbankToolsBase;
import com.zalvevio.api.clc.search.SeqDbTools;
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

/**
 * Downloads a sequence from NCBI.
 */
public class DownloadSequenceAction extends AbstractSequenceTypeNameAction {

    private static final long serialVersionUID = 1L;

    public static final String PLUGIN_GROUP = "free";

    /**
     * A per-instance logger; the inner DownloadProcess also writes to it.
     */
    private final Logger logger = Logger.getLogger("com.zalvevio.plugins.editors.graphics.sequencecluster.actions.DownloadSequenceAction");

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        manager.getActionManager().findActionGroup("BlastNameActionGroup").addAction(this);

    }

    @Override
    public void setContext(SequenceTypeEditor editor, Sequence sequence) {

        super.setContext(editor, sequence);

        // The cast assumes the editor is a FreeSequenceClusterEditor whose cluster is a
        // BlastOutput; any other editor throws ClassCastException.
        BlastOutput blastOutput = (BlastOutput) ((FreeSequenceClusterEditor) editor).getCluster();
        // Enabled only for a non-local run (RID other than "local"), for a sequence that is not
        // the query by reference, and for a hit id containing neither "lcl" nor "gnl". Because &&
        // short-circuits, getHit is never called for the query sequence itself.
        setEnabled(!"local".equals(blastOutput.getRid()) && ((FreeSequenceClusterEditor) editor).getCluster().getMainSequence() != sequence
                && blastOutput.getHit(sequence).getId().indexOf("lcl") == -1
                && blastOutput.getHit(sequence).getId().indexOf("gnl") == -1);
        // The same tooltip is set whichever of the conditions disabled the action.
        if (!isEnabled())
            putValue("ShortDescription", "Cannot download query sequence");
    }

    protected void execute(ActionEvent e) {
        BlastOutput blastOutput = (BlastOutput) ((FreeSequenceClusterEditor) editor).getCluster();
        // The HSP supplies the hit coordinates that later become the selected region of the
        // downloaded sequence.
        BlastHsp hsp = blastOutput.getHsp(sequence);
        BlastHit hit = blastOutput.getHit(sequence);

        if (sequence != null) {

            String db = null;

            String program = blastOutput.getProgram();

            // Only "blastn" and "tblastn" map to the nucleotide database; every other program,
            // such as "blastp" or "blastx", goes to the protein database.
            if (program.equals("blastn") || program.equals("tblastn")) {
                db = DatabaseChoice.NUCLEOTIDE.getDbName();
            } else {
                db = DatabaseChoice.PROTEIN.getDbName();
            }

            boolean isSnp = false;
            String id = hit.getId();

            if (id != null) {
                // Reduces the raw hit id string to an NCBI id; a null result is reported as "Not
                // an NCBI Entry" below.
                id = GenbankToolsBase.getIdFromIdString(id);
            }

            if (id == null) {
                ClcMessages.showError(manager.getCurrentMainFrame(), "Not an NCBI Entry",
                        "It was not possible to find a NCBI accession number for this sequence.");
                return;
            }

            // Case-insensitive check, so both "snp|rs" and "SNP|rs" select the SNP query.
            if (id.toLowerCase().indexOf("snp|rs") != -1) {
                isSnp = true;
            }

            // Hit coordinates are passed as they are; reversed order is resolved inside run.
            DownloadProcess process = new DownloadProcess(getManager(), db, id, hsp.getHitFrom(), hsp.getHitTo());

            getManager().getProcessManager().addProcess(process);
            // The SNP flag is set before start so that run sees it.
            process.setSnp(isSnp);
            process.start();
        }
    }

    @Override
    public String getName() {
        return "Download and Open";
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "DownloadSequenceAction";
    }

    /**
     * Process for downloading a sequence.
     */
    private class DownloadProcess extends ClcProcess {

        /**
         * Stays -1 until doStop sets it to 100; no intermediate progress is reported.
         */
        private int progress = -1;

        private final WorkbenchManager manager;

        private final String db;

        private final String id;

        private int startPos;
        private int endPos;

        /**
         * Created inside run and read by doStop to abort a transfer in flight; cleanup clears it.
         */
        private SeqDbTools seqDbTools;

        /**
         * Keeps track of the process being stopped.
         */
        private boolean hasStopped = false;

        /** If this is a snp we will do a different query */
        private boolean isSnp = false;

        public DownloadProcess(WorkbenchManager manager, String db, String id, int hspStartPos, int hspEndPos) {
            super(manager);
            this.manager = manager;
            this.db = db;
            this.id = id;
            this.startPos = hspStartPos;
            this.endPos = hspEndPos;
        }

        public void setSnp(boolean b) {
            this.isSnp = b;

        }

        @Override
        public int getProgress() {
            return progress;
        }

        @Override
        public String getDescription() {
            return "Downloading " + id;
        }

        public String getDescToolTip() {
            return "Downloading " + id + " from NCBI";
        }

        @Override
        public boolean isStoppable() {
            return true;
        }

        @Override
        public void doStop() {
            hasStopped = true;
            if (seqDbTools != null) {
                seqDbTools.stopDownload();
            }
            progress = 100;
            super.doStop();
        }

        @Override
        public boolean isSuspendable() {
            return false;
        }

        @Override
        public void cleanup() {
            seqDbTools = null;
        }

        @Override
        public void run() {

            // The handler will make sure we get a dialog if the
            // data is too large to fit in memory:
            MemoryUtil.MemoryHandler h = MemoryUtil.createMemoryHandler(manager, "Data too large to fit in memory");
            h.handle(new Runnable() {
                @Override
                public void run() {

                    try {

                        // Assigned to the field rather than a local so that a concurrent doStop
                        // can reach it.
                        seqDbTools = new GenbankTools(manager);
                        logger.log(Level.INFO, "Get sequence db=" + db + " id=" + id);
                        java.util.List<Sequence> sl;
                        // The SNP path uses the GenbankTools-specific query and ignores db.
                        if (isSnp) {
                            sl = ((GenbankTools) seqDbTools).getSnpSequences(new String[] { id });
                        } else {
                            sl = seqDbTools.getSeqs(db, new String[] { id });
                        }
                        if (sl != null) {
                            // Only the first sequence is used; an empty list throws
                            // IndexOutOfBoundsException, which the generic catch reports.
                            Sequence seq = sl.get(0);

                            Region.Strand s = Region.Strand.PLUS;
                            // A hit with from > to lies on the minus strand. For example, from=500
                            // and to=200 become MINUS with start 200, end 500, then start 199
                            // after the decrement below, giving region 199..500.
                            if (endPos < startPos) {
                                s = Region.Strand.MINUS;
                                int tmp = endPos;
                                endPos = startPos;
                                startPos = tmp;
                            }
                            // Hit positions are 1-based, regions are 0-based.
                            startPos--;
                            seq.getSelection().setRegion(new Region(startPos, endPos, s));

                            // Opening the editor and splitting the area are posted to the Swing
                            // event thread with invokeLater.
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    ClcObject[] gm = { seq };
                                    Editor defaultEditor = manager.getEditorManager().getDefaultEditor(
                                            new Class[] { seq.getClass() });
                                    // If no default editor exists for the sequence class, the
                                    // download is not shown anywhere.
                                    if (defaultEditor != null) {
                                        manager.getWorkspaceManager().getCurrentWorkspace().edit(gm, defaultEditor);
                                        manager.getWorkspaceManager().getCurrentWorkspace()
                                                .splitCurrentArea(defaultEditor, AreaSplitType.BOTTOMSPLIT);
                                    }
                                }
                            });
                        }
                    } catch (MalformedURLException e1) {
                        // A malformed query URL is logged and reported with the bug-submission
                        // link.
                        String msg = "The attempt to make a query on NCBI failed";
                        logger.log(Level.SEVERE, msg, e1);
                        ClcMessages.showError(manager.getCurrentMainFrame(), "Error", msg, e1,
                                BugSubmission.CLC_URL);
                    } catch (IOException e1) {
                        // IO failures caused by the user stopping the download are suppressed; any
                        // others are reported as connection problems.
                        if (!hasStopped) {
                            String msg = "Check Internet connection and retry. IO Error";
                            logger.log(Level.SEVERE, msg, e1);
                            ClcMessages.showError(manager.getCurrentMainFrame(), "Error", msg, e1,
                                    BugSubmission.CLC_URL);
                        }
                    } catch (ParseException e1) {
                        String msg = "Could not read result from NCBI";
                        logger.log(Level.SEVERE, msg, e1);
                        ClcMessages.showError(manager.getCurrentMainFrame(), "Error", msg, e1,
                                BugSubmission.CLC_URL);
                    } catch (PersistenceException e1) {
                        String msg = "Could not save the result from NCBI";
                        logger.log(Level.SEVERE, msg, e1);
                        ClcMessages.showError(manager.getCurrentMainFrame(), "Error", msg, e1,
                                BugSubmission.CLC_URL);
                    } catch (Exception all) {
                        // Unlike the specific catches, this generic message is shown through
                        // invokeLater, and without the exception or bug link.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                String msg = "An error occurred during download.";
                                logger.log(Level.SEVERE, msg, all);
                                ClcMessages.showError(manager.getCurrentMainFrame(),
                                        "Error during download.", msg);
                            }
                        });
                    }
                    // Runs after success and after every caught failure, setting progress to 100
                    // and ending the process.
                    doStop();
                }
            });
        }
    }

    @Override
    public ClcIcon createIcon() {
        return new DefaultClcIcon("editoractions/download_and_open");
    }
}
