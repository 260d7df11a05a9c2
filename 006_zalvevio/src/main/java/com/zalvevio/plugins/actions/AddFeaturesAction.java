package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.wizard.SelectObjectsWizardModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardDialog;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardListener;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardListenerAdapter;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

/**
 *   Plugin that allows the user to select a set of sequences and lets them
 *   be processed by some algorithm that delivers a list of features.  The
 *   features are added to the sequence upon completion of the algorithm.
 *
 *   The implementers of this abstract class must implement a method that returns
 *   features and a history entry for each sequence, on the basis of a wizard configuration.
 *
 */
public abstract class AddFeaturesAction extends ClcAction implements UserSettingsStateable, PermissionController
{
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "AddFeaturesAction");

    private static final long serialVersionUID = 3674624714881990800L;

    /**
     * Replaced on every finished wizard. The running process and unlockSequences read this field,
     * not a copy, so both see the most recent selection.
     */
    private List<Sequence> seqs;
    private SelectObjectsWizardModel wizardModel = null;
    /**
     * Step states of the last finished wizard, kept between runs and exposed as user settings.
     * Stays null until a wizard finishes or setUserState restores a state.
     */
    private Serializable wizardState = null;




    @Override
    public boolean appliesTo(Class<?>[] types)
    {
        return true;
    }

    public boolean isInToolBar()
    {
        return false;
    }


    @Override
    public boolean isInMenu()
    {
        return true;
    }

    public JComponent getToolbarComponent() {
        return null;
    }




    /**
     * Called when the action should be performed. Starts a wizard, after which a calcAndApply-process is started.
     */
    protected final void execute(ActionEvent e)
    {
        // A new model on every run; earlier choices come back only through wizardState.
        wizardModel = getNewWizardModel();

        ClcWizardListener wizardListener = new ClcWizardListenerAdapter()
            {
                @Override
                public void userFinishes()
                {
                    super.userFinishes();
                    // Work starts only when the user finishes the wizard. Cancelling leaves seqs
                    // and wizardState untouched.
                    wizardDone();
                }
            };

        wizardModel.addListener(wizardListener);
        wizardModel.loadStepStates(State.fromSerializable(wizardState));

        ClcWizardDialog wizardDialog = new ClcWizardDialog(getManager().getCurrentMainFrame(), wizardModel);
        wizardDialog.setVisible(true);
    }


    /**
     * Should return a new instance of the SelectObjectsWizardModel for the derived class.
     */
    protected abstract SelectObjectsWizardModel getNewWizardModel();


    /**
     * If a getFeatures method returns null, this method gets it's return message
     *
     */
    protected abstract String getMsgWhenNoResult();


    /**
     * When the wizard is finished, this method is called. It creates the new process
     * and the calcAndApply-threads
     */
    private void wizardDone()
    {
        //remember the wizard state for future wizards
        wizardState = wizardModel.saveStepStates().asSerializable();

        //get the sequences
        seqs = new ArrayList<Sequence>();
        // Sequences from all selected objects go into one list, and nothing removes duplicates.
        ClcObject[] objects = wizardModel.getSelectedObjects();
        for (int i = 0 ; i < objects.length ; i++)
            addSequences(objects[i]);

        //lock sequences
        lockSequences();

        //start process
        CalcProcess proc = new CalcProcess(manager);
        // The sequences are already locked at this point, before any calculation begins.
        manager.getProcessManager().addProcess(proc);
        proc.start();
    }


    /**
     * When the process is done, remember to unlock the sequences
     *
     */
    private void processDone()
    {
        // -- Unblock and unlock the edited sequences
        unlockSequences();
    }



    /**
     * Registers this action as permission controller on every collected sequence, so
     * getDeniedPermissions applies to them until unlockSequences runs. Always returns true.
     */
    private boolean lockSequences()
    {
        // -- the sequences are not checked for being unlocked -- don't worry about this for
        //   features
        Sequence s;
        for (Iterator<Sequence> i = seqs.iterator(); i.hasNext(); )
        {
            s =  i.next();
        }

        // add this action as permission controller of every sequence
        for (Iterator<Sequence> i = seqs.iterator(); i.hasNext(); )
        {
            s =  i.next();
            s.addPermissionController(this);
        }


        return true;
    }


    /**
     * Must walk the same list that lockSequences used. It runs on the event thread after all
     * queued feature additions.
     */
    private void unlockSequences()
    {
        Sequence s;
        for (Iterator<Sequence> i = seqs.iterator(); i.hasNext(); )
        {
            s =  i.next();
            s.removePermissionController(this);
        }
    }


    private void addSequences(ClcObject object)
    {
        seqs.addAll(SequenceTools.getSequences(SequenceType.ALL, new Object[]{object}));
    }





    // for each sequence we should return a hist entry and a list of features
    /**
     *  Returns the result of the algorithm operating on a given sequence.  The
     *  return value is a FeaturesAndHistory object that has a list of features and
     *  a History entry that will go on the sequence.
     */
    protected abstract FeaturesAndHistory     getFeaturesAndHistory(Sequence seq, Activity ifo) throws PersistenceException;



    /**
     * Return the plugin name by default.
     */
    private String getProcessDescription()
    {
        return getName();
    }


    /**
     * return a tooltip for the process description, by default return the description.
     */
    private String getProcessDescToolTip()
    {
        return getName();
    }


    /**
     * Calculates each sequence off the event thread and queues each result onto it. Progress, stop
     * and suspend all go through one ProgressMeasurer.
     */
    private class CalcProcess extends ClcProcess
    {
        private final Activity progressMeasurer;

        public CalcProcess(WorkbenchManager manager) {
            super(manager);
            this.progressMeasurer = new ProgressMeasurer();
        }

        @Override
        public int getProgress() {
            // The measurer gives a fraction from 0 to 1, and the cast truncates it: 0.337 gives
            // 33.
            return (int)(progressMeasurer.getProgress()*100.0);
        }

        @Override
        public void run()
        {
            //Action calc
            final StringBuffer sb = new StringBuffer();
            for (Iterator<Sequence> i = seqs.iterator(); i.hasNext(); )
            {
                final Sequence sequence = i.next();


                //Calculate the result
                FeaturesAndHistory featAndHist;
                try
                {
                    // Every sequence gets an equal share of progress; with 4 sequences each child
                    // activity covers 0.25.
                    featAndHist = getFeaturesAndHistory(sequence, progressMeasurer.getChildActivity(1.0/seqs.size()));
                } catch (PersistenceException e1) {
                    LOGGER.error("", e1);
                    // A failing sequence is logged and skipped, and it adds no line to the
                    // summary.
                    continue;
                }


                //wait if suspended
                while(progressMeasurer.isSuspended())
                {
                    try {
                        //TODO just wait/notify!!!
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // An interrupt ends the wait even while suspended. The stop check below
                        // runs only after this sequence's result is computed, so a stop discards
                        // that result.
                        break;
                    }

                }

                //escape if stopped
                if(progressMeasurer.shouldStop())
                    break;

                //apply result
                if (featAndHist==null||featAndHist.getFeatures()==null||featAndHist.getFeatures().size()==0)
                {
                    // A null result, a null feature list and an empty list all count as no result.
                    // The sequence is named in the summary instead of being edited.
                    sb.append(sequence.getName()+": "+ getMsgWhenNoResult());
                    sb.append(Platform.getLineSeparator());
                    continue;
                }


                //add the result to the sequence on the event thread
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The undo label is the action name with its first letter lowered ("Find
                        // Motifs" gives "find Motifs"). A null or empty name gives an empty label.
                        String tmp = AddFeaturesAction.this.getName();
                        if (tmp == null || tmp.length() == 0)
                            tmp = "";
                        else
                            tmp = tmp.substring(0, 1).toLowerCase() + tmp.substring(1);
                        // Features and history are grouped in one undo and event block under that
                        // label.
                        sequence.startUndoAndEventBlock(tmp);
                        sequence.addFeatures(featAndHist.getFeatures());
                        if (featAndHist.getHistoryEntry() != null)
                            sequence.addHistory(featAndHist.getHistoryEntry());
                        sequence.endUndoAndEventBlock();

                        if (sequence.getUsage() == 0)
                            AddFeaturesAction.this.getManager().getWorkspaceManager().getCurrentWorkspace().edit(new ClcObject[]{sequence});

                    }
                }); // invokeLater


            } //end sequence loop


            // done on invokeLater as well so that it happens after the results are added to the sequences

            if(sb.length()>0)
            {
                SwingUtilities.invokeLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ClcMessages.showInformation(AddFeaturesAction.this.getManager().getCurrentMainFrame(), sb.toString(), "Result");
                        }
                    });
            }
            // Calls super.doStop, not doStop, so a normal finish never calls stopProcess.
            // Unlocking is queued last, and invokeLater keeps order, so it runs after every
            // feature addition and the summary.
            super.doStop();
            SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                       processDone();
                    }
                });
        }


        @Override
        public String getDescription()
        {
            return getProcessDescription();
        }

        public String getDescToolTip()
        {
            return getProcessDescToolTip();
        }

        @Override
        public boolean isStoppable() {

            return true;
        }

        @Override
        public void doStop()
        {
            super.doStop();
            // Makes shouldStop true, so run() leaves the loop after the current sequence.
            progressMeasurer.stopProcess();
        }


        @Override
        public boolean isSuspendable() {

            return true;
        }


        @Override
        public void doSuspend()
        {
            // run() polls this flag every 100 ms, but only between sequences.
            progressMeasurer.setSuspended(true);
            super.doSuspend();
        }


        @Override
        public void doResume()
        {
            progressMeasurer.setSuspended(false);
            super.doResume();
        }

        @Override
        public void cleanup() {
            //no cleanup
        }
    } // end ProcessCalc



    @Override
    public Serializable getUserState() {
        return wizardState;
    }

    @Override
    public void setUserState(Serializable state) {
        wizardState = state;
    }


    public Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker)
    {
        // Locked sequences refuse residue changes, inserts and deletes, while features and history
        // can still be added. The answer is the same for every object and seeker.
        return Permissions.union(Permissions.SEQUENCE_CHANGE_RESIDUES, Permissions.SEQUENCE_INSERT_DELETE_RESIDUES);
    }

    @Override
    public Permissions getNotifyPermissions(ClcObject clcObject, Object permissionSeeker)
    {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getWarnPermissions(ClcObject clcObject, Object permissionSeeker)
    {
        return Permissions.NO_PERMISSIONS;
    }

    public String getReason()
    {
        return getName()+ " is adding annotations to this sequence";
    }

    /**
     * Result for one sequence. A null or empty feature list means no result, and a null history
     * entry adds the features without history.
     */
    protected static class FeaturesAndHistory
    {
        private final List<Feature> features;
        private final HistoryEntry historyEntry;


        private FeaturesAndHistory(List<Feature> features, HistoryEntry entry)
        {
            this.features = features;
            historyEntry = entry;
        }

        public List<Feature> getFeatures()
        {
            return features;
        }

        public HistoryEntry getHistoryEntry()
        {
            return historyEntry;
        }

    }
}
