/*
 * Builds and maintains the Swing widgets that show one process as a row: a description label with
 * a live tooltip, an icon, a progress bar, a percentage label and an options label that opens a
 * popup menu. notifyProgress pulls progress, text and state from the process, colours the row and
 * then recurses into child sets, which are kept sorted by their processes' own ordering. The popup
 * menu is built lazily on the first mouse release over the options label, together with a listener
 * registered on the process manager that re-enables the stop, pause and resume items on each tick
 * while the menu is visible. The menu actions stop, pause or resume the process, open or locate
 * its outputs, and show its logs, messages and server errors. cleanup unregisters the tooltip
 * label and that listener.
 */
package com.zalvevio.framework.workspace.toolbox.processes;

import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.OutputReference;
import com.zalvevio.api.base.process.ProcessListener;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.clcurl.ClcFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.clc.framework.workspace.toolbox.RepaintableView;
import com.zalvevio.api.clc.gui.process.ProcessActionProvider;
import com.zalvevio.api.clc.gui.process.ProcessActionRegistry;
import com.zalvevio.api.clc.util.ServerTools;
import com.zalvevio.api.clc.workbench.HasAccessToExternalFiles;
import com.zalvevio.api.clientserver.services.serialization.ExceptionSerializer;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.api.free.framework.navigation.Navigator;
import com.zalvevio.api.free.framework.navigation.PersistenceNavigator;
import com.zalvevio.api.free.gui.components.ClcPopupMenu;
import com.zalvevio.api.free.gui.dialog.BusyDialog;
import com.zalvevio.api.free.gui.dialog.BusyWindow;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIconLabel;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.util.bugsubmission.BugSubmitter;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.client.thin.model.command.ProcessActionParameter;
import com.zalvevio.client.thin.model.exceptions.ThinException;
import com.zalvevio.framework.components.ThinProgressBar;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.ToolTipManager;

import org.slf4j.Logger;

/**
 * Holds one process's widgets plus its child rows; ordering delegates to the process's compareTo,
 * so sorted children follow the same order as their processes.
 */
public class ComponentSet implements Cleanupable, Comparable<ComponentSet> {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "ComponentSet");

    private final JLabel descLabel;
    private final JProgressBar progressBar;
    private final JLabel progressLabel;
    private final JLabel iconLabel;
    private final ClcProcess process;
    private final JLabel processControlLabel;
    /**
     * Becomes true the first time notifyProgress sees the process done; every later notifyProgress
     * call then does nothing, freezing the final text, colours and value and no longer updating
     * children.
     */
    private boolean processIsDone = false;
    private final RepaintableView repaintableView;
    /**
     * Null until the options label is first released on, then reused, so that path registers only
     * one process listener for this set.
     */
    private JPopupMenu processMenu;
    /**
     * Grey used for the progress bar when the process terminated as cancelled and did not fail.
     */
    private static final Color CANCELLED_COLOR = new Color(166, 166, 166);
    /**
     * Set by createProcessMenu; stays null if the menu was never built, which is why cleanup
     * checks it before use.
     */
    private ProcessMenuProcessListener processListener;
    /**
     * Kept sorted by addChildProcess; the synchronized accessors guard it, but getChildren hands
     * out this list itself.
     */
    private ArrayList<ComponentSet> childProcesses;
    /**
     * Only stored and returned here; nothing in this class reads it to decide what to draw.
     */
    private boolean childrenVisible;

    /**
     * The emp argument is not used; the call only repaints the owning view.
     */
    public void emphasize(boolean emp) {
        repaintableView.repaint();
    }

    @Override
    public void cleanup() {
        // Undoes the registerComponent from the constructor so the shared tooltip manager no
        // longer tracks this label.
        ToolTipManager.sharedInstance().unregisterComponent(descLabel);
        if (processListener != null)
            processListener.cleanup();
    }

    /**
     * Sorts the whole list again after each add, so getChildren yields children in process order;
     * the same child added twice appears twice.
     */
    public synchronized void addChildProcess(ComponentSet child) {
        childProcesses.add(child);
        Collections.sort(childProcesses);
    }

    /**
     * Returns the live list, not a copy, so changes made through it affect this set and its later
     * sorts.
     */
    public synchronized List<ComponentSet> getChildren() {
        return childProcesses;
    }

    /**
     * removeListener is attached to the progress bar, description label and progress label, so the
     * same mouse handling applies on any of them; manager is only captured for building the menu
     * later.
     */
    public ComponentSet(final ClcProcess process, RepaintableView repaintableView, final WorkbenchManager manager, MouseAdapter removeListener) {
        this.process = process;
        this.repaintableView = repaintableView;
        childProcesses = new ArrayList<ComponentSet>();
        childrenVisible = false;
        // Tooltip text is read from the process each time Swing asks for it, so it needs no
        // updating from notifyProgress.
        descLabel = new JLabel() {
            private static final long serialVersionUID = -1208149117693577920L;

            public String getToolTipText() {
                return process.getDescriptionTooltip();
            }
        };
        // The tooltip comes from an override instead of setToolTipText, so the label is registered
        // with the tooltip manager by hand.
        ToolTipManager.sharedInstance().registerComponent(descLabel);
        iconLabel = new JLabel(process.getIcon());

        // Named after the process so the bar can be found by name.
        progressBar = new ThinProgressBar();
        progressBar.setName("progress_bar." + process.getName());

        // Created once and handed to createProcessMenu when the menu is first built.
        final DefaultClcIcon stopIcon = new DefaultClcIcon("actions/stop_play");
        final DefaultClcIcon pauseIcon = new DefaultClcIcon("actions/pause");
        final DefaultClcIcon resumeIcon = new DefaultClcIcon("actions/forward_or_next");

        progressBar.addMouseListener(removeListener);
        descLabel.addMouseListener(removeListener);
        processControlLabel = new ClcIconLabel(new DefaultClcIcon("editors/annotations_popup"));
        processControlLabel.setToolTipText("Process Options..");

        processControlLabel.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseReleased(MouseEvent e) {
                super.mouseReleased(e);
                // First release builds the menu and its process listener; later releases reuse
                // both.
                if (processMenu == null) {
                    processMenu = createProcessMenu(process, manager, stopIcon, pauseIcon, resumeIcon);
                }
                // Opens the menu at the click point, relative to the options label.
                processMenu.show(processControlLabel, e.getX(), e.getY());

            }
        });

        // Shows "0 %" until the first notifyProgress call sets a real value.
        progressLabel = new JLabel("0 %");
        progressLabel.addMouseListener(removeListener);
    }

    /**
     * Keeps the enabled state of the stop, pause and resume items in step with the process; of the
     * listener events, only tick does any work.
     */
    private class ProcessMenuProcessListener implements ProcessListener {

        private List<ProcessMenuItem> processItems;
        private JPopupMenu processMenu;
        private WorkbenchManager manager;

        public ProcessMenuProcessListener(List<ProcessMenuItem> processItems, JPopupMenu processMenu, WorkbenchManager manager) {
            this.processItems = processItems;
            this.processMenu = processMenu;
            this.manager = manager;
            // Registers itself on construction, so it stays in the process manager's listener list
            // until cleanup removes it.
            manager.getProcessManager().addProcessListener(this);
        }

        @Override
        public void tick() {
            // Skips the refresh while the menu is hidden; items are refreshed again on the next
            // tick after the menu is shown.
            if (processMenu.isVisible()) {
                updateProcessButtons();
            }
        }

        @Override
        public void processSubstituted(ClcProcess oldProcess, ClcProcess newProcess) {

        }

        @Override
        public void processRemoved(ClcProcess process) {

        }

        @Override
        public void processAdded(ClcProcess process) {

        }

        @Override
        public void currentProcessStateChanged(ClcProcess process) {

        }

        /**
         * Checks each item against the outer set's process field; only the items put in
         * processItems (stop, pause, resume) are refreshed here.
         */
        public void updateProcessButtons() {
            for (ProcessMenuItem item : processItems) {
                item.setEnabled(item.canExecute(process));
            }
        }

        public void cleanup() {
            manager.getProcessManager().removeProcessListener(this);
        }
    }

    /**
     * Assembles the menu in a fixed order: control items, separator, output, log, message and
     * error items, then process-defined actions. Each call makes a new listener, registers it and
     * overwrites the processListener field.
     */
    public JPopupMenu createProcessMenu(ClcProcess process, final WorkbenchManager manager, DefaultClcIcon stopIcon, DefaultClcIcon pauseIcon, DefaultClcIcon resumeIcon) {

        final JPopupMenu processMenu = new ClcPopupMenu();

        List<ProcessMenuItem> processItems = new LinkedList<ProcessMenuItem>();
        processListener = new ProcessMenuProcessListener(processItems, processMenu, manager);
        // Stop is offered only while the process is stoppable and not yet done.
        ProcessMenuItem stopItem = new ProcessMenuItem(stopIcon, "Stop", process, manager) {

            private static final long serialVersionUID = -5038390875210023502L;

            @Override
            protected boolean canExecute(ClcProcess process) {
                return process.isStoppable() && !process.isDone();
            }

            @Override
            protected void execute(ClcProcess process) {

                // The reason is set before stopping so that notifyProgress sees CANCELLED and
                // greys the bar, unless a failure turns it red first.
                process.setTerminationReason(ClcProcess.TerminationReason.CANCELLED);
                BusyDialog.showBusyMessageIfNecessary("Stopping Process", manager.getCurrentMainFrame(), process::doStop);
                // Refreshes the items at once instead of waiting for the next tick.
                processListener.updateProcessButtons();
            }
        };

        // Cancelable.......

        processItems.add(stopItem);
        processMenu.add(stopItem);

        // Pause......
         ProcessMenuItem suspendItem = new ProcessMenuItem(pauseIcon, "Pause", process, manager) {

            private static final long serialVersionUID = -5344283106663797935L;

            @Override
            protected boolean canExecute(ClcProcess process) {
                // Requires suspendable, not suspended and not done; Resume requires suspended
                // instead, so at most one of the two is enabled at a time.
                return process.isSuspendable() && !process.isSuspended() && !process.isDone();
            }

            @Override
            protected void execute(ClcProcess process) {
                // Refreshes right after suspending so Pause greys out and Resume becomes
                // available.
                process.doSuspend();
                processListener.updateProcessButtons();
            }
        };
        processItems.add(suspendItem);
        processMenu.add(suspendItem);

        // resume....
         ProcessMenuItem resumeItem = new ProcessMenuItem(resumeIcon, "Resume", process, manager) {

            private static final long serialVersionUID = -995038323147626637L;

            @Override
            protected boolean canExecute(ClcProcess process) {
                // Mirror of the Pause condition: enabled only for a suspended, unfinished,
                // suspendable process.
                return process.isSuspendable() && process.isSuspended() && !process.isDone();
            }

            @Override
            protected void execute(ClcProcess process) {

                process.doResume();
                processListener.updateProcessButtons();
            }
        };
        processItems.add(resumeItem);
        processMenu.add(resumeItem);
        processMenu.add(new JSeparator());

        JMenuItem openMenuItem = new ProcessMenuItem(new DefaultClcIcon("actions/open_file_or_folder"), "Show Results", process, manager) {
            private static final long serialVersionUID = -8035148240133463470L;

            @Override
            protected boolean canExecute(ClcProcess process) {
                // Enabled only for an OutputReference with at least one output that is not a cloud
                // file.
                if (!(process instanceof OutputReference))
                    return false;
                WorkbenchManager applicationContext = getWorkbenchManager();
                Collection<String> outputReferences = ((OutputReference) process).getOutputReferences(applicationContext);
                return anyViewableOutputs(outputReferences);
            }

            @Override
            protected void execute(ClcProcess process) {

                List<String> ids = ((OutputReference) process).getOutputReferences(getWorkbenchManager());
                // Twenty or more outputs ask for confirmation first; only an answer of 3 from
                // showConfirm continues, any other answer returns without opening anything.
                if (ids.size() >= 20) {
                    int ans = ClcMessages.showConfirm(getWorkbenchManager().getCurrentMainFrame(), "You are about to open " + ids.size() + " elements. Are you sure you want to do this?",
                            "Warning", 0);
                    if (ans != 3) {
                        return;
                    }
                }
                // An empty list gets its own notice; with zero ids the confirmation above is never
                // reached.
                if (ids.size() == 0) {
                    ClcMessages.showInformation(getWorkbenchManager().getCurrentMainFrame(), "No result elements were produced!", "No results found");
                    return;
                }
                final List<ClcObject> objs = new ArrayList<ClcObject>(ids.size());
                boolean notfound = false;
                // Each id is resolved as an object URL through the URL factory when it parses as
                // one, otherwise fetched as a plain id from the persistence model manager.
                for (Iterator iterator = ids.iterator(); iterator.hasNext(); ) {
                    String s = (String) iterator.next();

                    try {

                        Optional<ClcObjectUrl> optionalUrl = isClcObjectUrl(s);
                        PersistenceStructure structure;
                        if (optionalUrl.isPresent()) {
                            structure = ClcUrlFactory.getPersistenceStructureFrom(manager, optionalUrl.get());
                        } else {
                            structure = PersistenceModelManager.getInstance().fetch(s);
                        }
                        ClcObject clcObject = structure.getObject();
                        LOGGER.info("ID=" + s + "  Name=" + clcObject.getName());
                        objs.add(clcObject);
                    } catch (PersistenceException _ex) {
                    } catch (Exception ex) {
                        LOGGER.error("", ex);
                        notfound = true;
                    }
                }

                // The error is shown before loading, and the objects that did resolve are still
                // opened afterwards.
                if (notfound) {
                    ClcMessages.showError(getWorkbenchManager().getCurrentMainFrame(), "Not found", "Some of the result elements could not be found");
                }

                // Opens each resolved object with its own edit call while the busy window is
                // shown.
                BusyWindow.showBusyMessage("Loading...", getWorkbenchManager().getCurrentMainFrame(), new Runnable() {

                    public void run() {
                        for (Iterator iterator = objs.iterator(); iterator.hasNext(); ) {
                            ClcObject clcObject = (ClcObject) iterator.next();
                            getWorkbenchManager().getWorkspaceManager().getCurrentWorkspace().edit(new ClcObject[]{clcObject});
                        }
                    }
                });
            }
        };
        processMenu.add(openMenuItem);

        JMenuItem showMenuItem = new ProcessMenuItem(EmptyIcon.getInstance(), "Find Results", process, manager) {
            private static final long serialVersionUID = -4650466000714703436L;

            @Override
            protected void execute(ClcProcess process) {

                List<String> outIds = ((OutputReference) process).getOutputReferences(getWorkbenchManager());
                if (outIds.size() == 0) {
                    ClcMessages.showInformation(getWorkbenchManager().getCurrentMainFrame(), "No result Objects were generated!", "No results found");
                    return;
                }else{
                    //allow us to manipulate the list
                    List<String> resultIDs = new ArrayList<>(outIds);
                    // File URLs are moved out of resultIDs; what remains is expanded in the
                    // persistence navigator below.
                    List<ClcFileUrl> clcFileURls = removeClcFileUrls(resultIDs);

                    // The persistence navigator is made current first; it stays current unless
                    // file URLs switch to another navigator.
                    Navigator nav = getWorkbenchManager().getWorkspaceManager().getCurrentWorkspace().getNavigator("persistencemodel_navigator");
                    getWorkbenchManager().getWorkspaceManager().getCurrentWorkspace().setCurrentNavigator(nav);
                    if(!clcFileURls.isEmpty()){
                        List<Navigator> navigators = getWorkbenchManager().getWorkspaceManager().getCurrentWorkspace().getNavigators();
                        // Every navigator with external file access is made current in turn and
                        // given the files, so with several such navigators the last one ends up
                        // current.
                        for (Navigator navigator : navigators) {
                            if(navigator instanceof HasAccessToExternalFiles externalFiles){
                                getWorkbenchManager().getWorkspaceManager().getCurrentWorkspace().setCurrentNavigator(navigator);
                                externalFiles.setSelectedFiles(clcFileURls);
                            }
                        }
                    }
                    // Expands the remaining ids only when that navigator is a PersistenceNavigator
                    // and ids are left, even if another navigator is now current.
                    if(nav instanceof PersistenceNavigator && !resultIDs.isEmpty()) {
                        ((PersistenceNavigator) nav).expandIds(resultIDs);
                    }
                }
            }

            @Override
            protected boolean canExecute(ClcProcess process) {
                // Enabled only for an OutputReference that currently reports at least one output.
                return (process instanceof OutputReference) && ((OutputReference) process).getOutputReferences(
                        getWorkbenchManager()).size() > 0;
            }
        };
        processMenu.add(showMenuItem);

        JMenuItem showLogInfo = new ProcessMenuItem(EmptyIcon.getInstance(), "Show Log Information", process, manager) {

            private static final long serialVersionUID = 1025199520847162921L;

            @Override
            protected boolean canExecute(ClcProcess process) {

                // The usage count is raised and lowered again before isEmpty is read, leaving it
                // at the same net value.
                if (process instanceof OutputReference) {
                    AlgoLog logs = ((OutputReference) process).getLogs(getWorkbenchManager());
                    if (logs != null) {
                        logs.increaseUsage();
                        logs.decreaseUsage();
                        return !logs.isEmpty();
                    }
                }
                return false;
            }

            @Override
            protected void execute(ClcProcess process) {
                AlgoLog logObj = ((OutputReference) process).getLogs(getWorkbenchManager());
                if (logObj == null) {
                    ClcMessages.showInformation(getWorkbenchManager().getCurrentMainFrame(), "No log output was generated!", "No logs found");
                } else {
                    // Usage is held across the isEmpty check and the edit call and released
                    // afterwards; an empty log opens nothing and shows no notice.
                    logObj.increaseUsage();
                    if (!logObj.isEmpty()) {
                        getWorkbenchManager().getWorkspaceManager().getCurrentWorkspace().edit(new ClcObject[]{logObj});
                    }
                    logObj.decreaseUsage();
                }
            }
        };
        processMenu.add(showLogInfo);

        JMenuItem showMsgInfo = new ProcessMenuItem(EmptyIcon.getInstance(), "Show Messages", process, manager) {
            private static final long serialVersionUID = 1560495729017152156L;

            @Override
            protected boolean canExecute(ClcProcess process) {
                return (process instanceof OutputReference) && ((OutputReference) process).getMessages(getWorkbenchManager())
                        .size() > 0;
            }

            @Override
            protected void execute(ClcProcess process) {
                List<String> msgs = ((OutputReference) process).getMessages(getWorkbenchManager());
                if (msgs.size() > 0) {
                    for (Iterator iterator = msgs.iterator(); iterator.hasNext(); ) {
                        String msg = (String) iterator.next();
                        // Each message gets its own dialog; an answer of 0 stops the loop and
                        // skips the remaining messages.
                        int ans = ClcMessages.showConfirm(getWorkbenchManager().getCurrentMainFrame(), msg, "Log Information", 1);
                        if (ans == 0) {
                            break;
                        }
                    }

                } else {
                    ClcMessages.showInformation(getWorkbenchManager().getCurrentMainFrame(), "No messages were generated!", "No messages found");
                }
            }
        };
        processMenu.add(showMsgInfo);

        JMenuItem showErrors = new ProcessMenuItem(EmptyIcon.getInstance(), "Show Errors / Warnings", process, manager) {
            private static final long serialVersionUID = 1560495729017152156L;

            @Override
            protected boolean canExecute(ClcProcess process) {
                // Enabled only for an OutputReference that reports at least one server exception.
                return (process instanceof OutputReference) && ((OutputReference) process).getServerExceptions().size() > 0;
            }

            @Override
            protected void execute(ClcProcess process) {
                List<ThinException> exceptionList = ((OutputReference) process).getServerExceptions();
                if (exceptionList != null && exceptionList.size() > 0) {

                    // Serialized exceptions are rebuilt as throwables so they can be classified as
                    // warnings and attached to the error dialog.
                    ExceptionSerializer es = new ExceptionSerializer();
                    List<Throwable> throwables = new ArrayList<Throwable>();
                    for (ThinException thinException : exceptionList) {
                        throwables.add(es.recreateFromSerializableException(thinException));
                    }
                    int algoWarningsFound = 0;
                    for (Throwable t : throwables) {
                        if (t instanceof AlgoWarningException) {
                            algoWarningsFound++;
                        }
                    }
                    // When every throwable is a warning, all their messages go into one warning
                    // dialog, numbered across exceptions: two exceptions with two and one messages
                    // give Warning 1, 2 and 3. A single non-warning switches to the error dialog.
                    if (algoWarningsFound == throwables.size()) {
                        String newLine = Platform.getLineSeparator();
                        String message = "Warnings found when running process \"" + process.getDescription() + "\":"
                                + newLine;
                        int warningIndex = 1;
                        for (Throwable t : throwables) {
                            AlgoWarningException awe = (AlgoWarningException) t;
                            for (String m : awe.getMessages()) {
                                message += newLine + "Warning " + warningIndex++ + ":" + newLine + m + newLine;
                            }
                        }

                        String title = "Warnings Found";
                        ClcMessages.showWarning(getWorkbenchManager().getCurrentMainFrame(), message, title);
                    } else {
                        // Providers come from the registry when the process offers actions, from
                        // the process itself when it is a provider, and otherwise the list is
                        // empty.
                        final List<BugSubmitter.BugSubmissionAttachmentsProvider> bugSubmissionAttachmentsProviders;
                        // Provide some metadata for the Bug Report
                        if(process instanceof ProcessActionProvider pap){
                            bugSubmissionAttachmentsProviders = getProcessDefinedBugSubmissionAttachmentsProviders(pap);
                        }
                        else if(process instanceof BugSubmitter.BugSubmissionAttachmentsProvider bsap){
                            bugSubmissionAttachmentsProviders = List.of(bsap);
                        }else {
                            bugSubmissionAttachmentsProviders = List.of();
                        }
                        try {
                            // The providers are added to the shared list only while the error
                            // dialog is open; the finally block removes them again even if the
                            // dialog throws.
                            BugSubmitter.getBugSubmissionAttachmentsProviders().addAll(bugSubmissionAttachmentsProviders);
                            // The human-readable summary uses only the first throwable; the full
                            // list is passed for the details view.
                            String humError = ServerTools.getHumanErrorString(throwables.get(0));
                            ClcMessages.showError(getWorkbenchManager().getCurrentMainFrame(),
                                    "Server Process \"" + process.getDescription() + "\" errors", "Your process \"" + process.getDescription()
                                            + "\" had errors during execution." + "\n" + "\n" + humError + "\n" + "\n"
                                            + "Click the \"Advanced\" tab to see the details.", throwables,
                                    BugSubmission.CLC_URL
                            );
                        }finally {
                            BugSubmitter.getBugSubmissionAttachmentsProviders().removeAll(bugSubmissionAttachmentsProviders);
                        }
                    }
                } else {
                    ClcMessages.showInformation(getWorkbenchManager().getCurrentMainFrame(), "No errors were generated!", "No errors found");
                }

            }
        };
        processMenu.add(showErrors);

        // Process-defined actions are appended after their own separator, and only when the
        // registry produced at least one item.
        if (process instanceof ProcessActionProvider) {
            List<JMenuItem> processDefinedMenuItems = getProcessDefinedMenuItems((ProcessActionProvider) process);
            if (!processDefinedMenuItems.isEmpty()) {
                processMenu.add(new JSeparator());
                for (JMenuItem processMenuItem : processDefinedMenuItems) {
                    processMenu.add(processMenuItem);
                }
            }
        }
        return processMenu;
    }

    /**
     * True when at least one output is not a cloud file; an empty collection or one holding only
     * cloud files gives false, which disables Show Results.
     */
    static boolean anyViewableOutputs(Collection<String> outputs) {
        return outputs.stream().filter(Predicate.not(ClcUrlFactory::isCloudFile)).findAny().isPresent();
    }

    /**
     * Changes the given list: entries that parse as file URLs are removed through the iterator and
     * returned in their original order.
     */
    private List<ClcFileUrl> removeClcFileUrls(List<String> resultIds) {
        List<ClcFileUrl> clcFileUrls = new ArrayList<>();
        for (Iterator<String> iterator = resultIds.iterator(); iterator.hasNext(); ) {
            String resultId = iterator.next();
            Optional<ClcFileUrl> cfu = isClcFileUrl(resultId);
            if (cfu.isPresent()){
                clcFileUrls.add(cfu.get());
                iterator.remove();
            }
        }
        return clcFileUrls;
    }

    /**
     * Strings that fail to parse, or that parse as another URL kind, give empty, so they stay in
     * the caller's id list.
     */
    private Optional<ClcFileUrl> isClcFileUrl(String resultId) {
        try {
            ClcUrl<?> clcUrl = ClcUrlFactory.createClcUrl(resultId);
            return clcUrl instanceof ClcFileUrl ? Optional.of((ClcFileUrl) clcUrl) : Optional.empty();
        } catch (InvalidClcUrlException e) {
            return Optional.empty();
        }

    }


    /**
     * Each parameter is offered to the registry; parameters with no registered action give no item
     * and are skipped.
     */
    private List<JMenuItem> getProcessDefinedMenuItems(ProcessActionProvider processActionProvider) {
        List<JMenuItem> processDefinedMenuItems = new ArrayList<>();
        for (ProcessActionParameter processActionParameter : processActionProvider.hasProcessActionParameters()) {
            final Optional<JMenuItem> optionalProcessMenuItem = ProcessActionRegistry.createProcessAction(processActionParameter);
            if (optionalProcessMenuItem.isPresent()) {
                processDefinedMenuItems.add(optionalProcessMenuItem.get());
            }
        }
        return processDefinedMenuItems;
    }

    /**
     * Same walk over the parameters as getProcessDefinedMenuItems, collecting bug-report
     * attachment providers instead of menu items.
     */
    private List<BugSubmitter.BugSubmissionAttachmentsProvider> getProcessDefinedBugSubmissionAttachmentsProviders(ProcessActionProvider processActionProvider) {
        List<BugSubmitter.BugSubmissionAttachmentsProvider> bugSubmissionAttachmentsProviders = new ArrayList<>();
        for (ProcessActionParameter processActionParameter : processActionProvider.hasProcessActionParameters()) {
            final Optional<BugSubmitter.BugSubmissionAttachmentsProvider> bugSubmissionAttachmentsProvider
                    = ProcessActionRegistry.createBugSubmissionAttachmentsProvider(processActionParameter);
            if (bugSubmissionAttachmentsProvider.isPresent()) {
                bugSubmissionAttachmentsProviders.add(bugSubmissionAttachmentsProvider.get());
            }
        }
        return bugSubmissionAttachmentsProviders;
    }

    /**
     * Same parsing as isClcFileUrl; parse failures and other URL kinds give empty, so the caller
     * falls back to a plain fetch.
     */
    private Optional<ClcObjectUrl> isClcObjectUrl(String id) {
        try {
            ClcUrl<?> clcUrl = ClcUrlFactory.createClcUrl(id);
            return clcUrl instanceof ClcObjectUrl ? Optional.of((ClcObjectUrl) clcUrl) : Optional.empty();
        } catch (InvalidClcUrlException e) {
            return Optional.empty();
        }
    }

    public JLabel getDescLabel() {
        return descLabel;
    }

    public JLabel getProcessControlLabel() {
        return processControlLabel;
    }

    public JProgressBar getProgressBar() {
        return progressBar;
    }

    public JLabel getProgressLabel() {
        return progressLabel;
    }

    public ClcProcess getProcess() {
        return process;
    }

    public JLabel getIconLabel() {
        return iconLabel;
    }

    /**
     * Refreshes the row from the process; once done has been seen, the whole body is skipped on
     * later calls.
     */
    public void notifyProgress() {
        if (!processIsDone) {
            int progress = process.getProgress();
            String text = process.getFullDescriptionNonTruncated();
            String oldText = descLabel.getText();
            descLabel.setText(text);
            // The icon is repainted only when the description text actually changed.
            if (!Objects.equals(oldText, text)) {
                iconLabel.repaint();
            }
            // Failure of this process or any descendant takes precedence over cancellation and
            // also turns the description red.
            if (processFailed()) {
                progressBar.setForeground(Color.RED);
                descLabel.setForeground(Color.RED);
            } else if (process.getTerminatedReason() == ClcProcess.TerminationReason.CANCELLED) {
                progressBar.setForeground(CANCELLED_COLOR);
            }
            if (process.isDone()) {
                progressBar.setToolTipText("Terminated...");
                processIsDone = true;
                // A finished process never shows 0 and a running one never shows 100: a done
                // process reporting 0 displays "1 %", a running one reporting 100 displays "99 %".
                if (progress == 0) {
                    progress = 1;
                }
            } else {
                if (progress == 100) {
                    progress = 99;
                }
                if (process.isSuspended()) {
                    progressBar.setToolTipText("Paused...");
                } else {
                    progressBar.setToolTipText("Running...");
                }

            }
            // A progress of -1 is treated as unknown: the bar goes indeterminate and the label
            // shows " - %".
            if (progress != -1) {
                progressBar.setIndeterminate(false);
                progressBar.setValue(progress);
                progressLabel.setText(String.valueOf(progress) + " %");
            } else {
                progressBar.setIndeterminate(true);
                progressLabel.setText(" - %");
            }
            // Children are refreshed only through their parent, so they stop updating once the
            // parent's row is frozen.
            for (ComponentSet child : getChildren()) {
                child.notifyProgress();
            }
        }
    }

    /**
     * Recursive: true when this process has server exceptions (OutputReference only) or ended with
     * ERROR_OCCURRED, or when any descendant set does.
     */
    private boolean processFailed() {
        if ((process instanceof OutputReference && !((OutputReference) process).getServerExceptions().isEmpty())
                || process.getTerminatedReason() == ClcProcess.TerminationReason.ERROR_OCCURRED) {
            return true;
        }
        for (ComponentSet child : getChildren()) {
            if (child.processFailed()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same ordering that addChildProcess sorts the children by.
     */
    public int compareTo(ComponentSet o) {
        return process.compareTo(o.getProcess());
    }

    public boolean isChildrenVisible() {
        return childrenVisible;
    }

    public void setChildrenVisible(boolean isVisible) {
        this.childrenVisible = isVisible;
    }

}
