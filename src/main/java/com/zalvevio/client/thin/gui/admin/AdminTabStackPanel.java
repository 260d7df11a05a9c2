/*
 * Holds seven built-in editor stacks plus any added modules, and loads a stack from the server
 * only while this panel's outer tab is the selected one. The outer tab panel reports selection
 * through the TabListener methods, which compare it against the index given to setMyTabIndex().
 * Both showStack() and onTabSelected() lead to populate(), which finds the shown widget by
 * identity and calls its loader. While the tab is selected, a repeating timer runs; when auto
 * update is on, it reloads only the process queue stack. clear() stops the timer and removes every
 * stack.
 */
package com.zalvevio.client.thin.gui.admin;

import java.util.ArrayList;
import java.util.List;

import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.SourcesTabEvents;
import com.google.gwt.user.client.ui.StackPanel;
import com.google.gwt.user.client.ui.TabListener;
import com.google.gwt.user.client.ui.Widget;
import com.zalvevio.client.thin.gui.ModelTree;
import com.zalvevio.client.thin.gui.QueryPanel;
import com.zalvevio.client.thin.gui.admin.jobdistribution.JobDistributionConfPanel;
import com.zalvevio.client.thin.gui.admin.templatecommand.TemplateCommandsEditor;
import com.zalvevio.client.thin.gui.admin.schedule.ScheduleEditor;
import com.zalvevio.client.thin.gui.admin.user.UserEditor;
import com.zalvevio.client.thin.gui.module.model.Module;
import com.zalvevio.client.thin.helper.ExceptionHelper;
import com.zalvevio.client.thin.helper.LoginManager;
import com.zalvevio.client.thin.helper.ServiceLocator;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.TemplateCommandManagerConfiguration;

/**
 * The administration tab: the server configuration, the process queue, users, schedules, job
 * distribution, external applications, the index server and the administration modules, one
 * stack each. A stack is loaded from the server when
 * it is shown; while auto update is on, the shown stack is reloaded every few seconds.
 */
@SuppressWarnings("deprecation")
public class AdminTabStackPanel extends StackPanel implements TabListener, AutoPopulateable {

    /**
     * This is the timer interval: while the process queue is shown, it is reloaded at most every
     * 5000 ms.
     */
    private static final int AUTO_UPDATE_MILLISECONDS = 5000;

    private final ServerConfigurationEditor serverConfigurationEditor;
    private final ServerCommandQueueEditor serverCommandQueueEditor;
    private final UserEditor userEditor;
    private final ScheduleEditor scheduleEditor;
    private final IndexServerStatusPanel indexServerStatusPanel;
    private final JobDistributionConfPanel jobDistributionConfPanel;
    private final SimplePanel externalApplicationsPanel = new SimplePanel();
    /**
     * Holds the modules added after construction; populate() and clear() walk this list to find
     * and release their UIs.
     */
    private final List<Module> modules = new ArrayList<Module>();
    /**
     * This stays -1 until setMyTabIndex() is called, so until then no tab index of 0 or more
     * matches, and nothing loads or ticks.
     */
    private int myTabIndex = -1;
    /**
     * True while the outer tab showing this panel is selected; it is set only in onTabSelected()
     * and reset in clear().
     */
    private boolean tabSelected;
    private boolean autoUpdate = true;
    private ModelTree modelTree;
    private QueryPanel queryPanel;
    private final Timer autoUpdateTimer = new Timer() {
        @Override
        public void run() {
            // The timer keeps firing after setAutoUpdate(false); the flag only suppresses the
            // reload, and it is turned back on when the tab is entered again.
            if (autoUpdate && tabSelected) {
                autoPopulate();
            }
        }
    };

    public AdminTabStackPanel() {
        super();
        serverConfigurationEditor = new ServerConfigurationEditor(this);
        serverCommandQueueEditor = new ServerCommandQueueEditor(this);
        userEditor = new UserEditor();
        scheduleEditor = new ScheduleEditor();
        indexServerStatusPanel = new IndexServerStatusPanel();
        jobDistributionConfPanel = new JobDistributionConfPanel();
        // The order of adding fixes the stack indices: Processes 0, Configuration 1, Users and
        // groups 2, Schedules 3, Job distribution 4, External applications 5, Index server 6;
        // modules follow from 7.
        add(serverCommandQueueEditor, "Processes");
        add(serverConfigurationEditor, "Configuration");
        add(userEditor, "Users and groups");
        add(scheduleEditor, "Schedules");
        add(jobDistributionConfPanel, "Job distribution");
        add(externalApplicationsPanel, "External applications");
        add(indexServerStatusPanel, "Index server");
    }

    public void setMyTabIndex(int myTabIndex) {
        this.myTabIndex = myTabIndex;
    }

    public void setModelTree(ModelTree modelTree) {
        this.modelTree = modelTree;
        // Of the built-in stacks, only the configuration editor is handed the tree and, below, the
        // query panel.
        serverConfigurationEditor.setModelTree(modelTree);
    }

    public ModelTree getModelTree() {
        return modelTree;
    }

    public void setQueryPanel(QueryPanel queryPanel) {
        this.queryPanel = queryPanel;
        serverConfigurationEditor.setQueryPanel(queryPanel);
    }

    public QueryPanel getQueryPanel() {
        return queryPanel;
    }

    public void addModule(Module module) {
        modules.add(module);
        // The third argument, true, renders the module's headline as HTML in the stack header.
        add(module.getUi(), module.getHtmlHeadline(), true);
    }

    @Override
    public void showStack(int index) {
        // super.showStack() runs first so the stack is open before its content loads. A stack
        // opened while the admin tab is not selected stays unloaded until the tab is entered.
        super.showStack(index);
        if (tabSelected) {
            populate(index);
        }
    }

    private void populate(int index) {
        // Indices outside 0 to getWidgetCount()-1, such as -1, load nothing.
        if (index < 0 || index >= getWidgetCount()) {
            return;
        }
        Widget shown = getWidget(index);
        // The dispatch compares widget identity, not type. Job distribution loads through
        // refresh(), and the external applications stack loads through a server call below.
        if (shown == serverConfigurationEditor) {
            serverConfigurationEditor.populate();
        } else if (shown == serverCommandQueueEditor) {
            serverCommandQueueEditor.populate();
        } else if (shown == userEditor) {
            userEditor.populate();
        } else if (shown == scheduleEditor) {
            scheduleEditor.populate();
        } else if (shown == jobDistributionConfPanel) {
            jobDistributionConfPanel.refresh();
        } else if (shown == externalApplicationsPanel) {
            populateExternalApplications();
        } else if (shown == indexServerStatusPanel) {
            indexServerStatusPanel.populate();
        } else {
            // Any other widget is matched against the module UIs, and each module whose UI is the
            // shown widget is populated.
            for (Module module : modules) {
                if (module.getUi() == shown) {
                    module.populate();
                }
            }
        }
    }

    private void populateExternalApplications() {
        ServiceLocator.getAdminService().getServerConfiguration(LoginManager.getManager().getSessionID(),
                ServerConfigurationModule.SUBSYSTEM_TEMPLATE_COMMAND, new AsyncCallback<ServerConfiguration>() {

                    @Override
                    public void onSuccess(ServerConfiguration result) {
                        // Each load replaces the stack's content with a new editor built from the
                        // answer, dropping the previous editor and anything typed into it. The
                        // cast relies on the server answering this subsystem key with a template
                        // command configuration.
                        externalApplicationsPanel.setWidget(new TemplateCommandsEditor((TemplateCommandManagerConfiguration) result));
                    }

                    @Override
                    public void onFailure(Throwable caught) {
                        ExceptionHelper.dealWithThrowable(caught);
                    }
                });
    }

    @Override
    public void autoPopulate() {
        // Only the process queue is reloaded by the timer; any other shown stack is left alone.
        if (getWidget(getSelectedIndex()) == serverCommandQueueEditor) {
            serverCommandQueueEditor.populate();
        }
    }

    @Override
    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    @Override
    public void clear() {
        // Cancelling the timer and clearing tabSelected come first, so no reload follows. Modules
        // are cleared before super.clear() detaches every stack, the built-in ones included.
        autoUpdateTimer.cancel();
        tabSelected = false;
        for (Module module : modules) {
            module.clear();
        }
        modules.clear();
        super.clear();
    }

    @Override
    public boolean onBeforeTabSelected(SourcesTabEvents sender, int tabIndex) {
        // A tab change is never vetoed.
        return true;
    }

    @Override
    public void onTabSelected(SourcesTabEvents sender, int tabIndex) {
        boolean wasSelected = tabSelected;
        // True only when the newly selected outer tab has this panel's own index.
        tabSelected = tabIndex == myTabIndex;
        // Loading happens only on the transition into selection; reselecting while already
        // selected does nothing. Entering turns auto update back on, loads the open stack and
        // starts the repeating timer.
        if (tabSelected && !wasSelected) {
            autoUpdate = true;
            populate(getSelectedIndex());
            autoUpdateTimer.scheduleRepeating(AUTO_UPDATE_MILLISECONDS);
        } else if (!tabSelected) {
            // Leaving the tab stops the timer; auto update keeps whatever setAutoUpdate() set
            // until the tab is entered again.
            autoUpdateTimer.cancel();
        }
    }
}
