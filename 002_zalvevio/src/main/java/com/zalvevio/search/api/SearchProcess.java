/*
 * Runs one search on a worker thread. run passes the criteria data and the activity to the data
 * source's search, then sends the result list to SearchResultsUpdater or the exception to
 * SearchErrorNotifier, both on the event thread. doStop runs in either case and also stops the
 * activity. Progress and description are read from the activity.
 */
package com.zalvevio.search.api;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.util.List;

import javax.swing.Icon;

class SearchProcess extends ClcProcess {

    final Activity activity;
    final SearchCriteriaPanel.AbstractMatchConsumer listener;
    final SearchLauncher launcher;

    SearchProcess(SearchLauncher searchlauncher, ApplicationContext applicationcontext, Activity activity1, SearchCriteriaPanel.AbstractMatchConsumer abstractmatchconsumer) {
        super(applicationcontext);
        launcher = searchlauncher;
        activity = activity1;
        listener = abstractmatchconsumer;
    }

    @Override
    public void cleanup() {
    }

    @Override
    public Icon getIcon() {
        return new DefaultClcIcon("actions/search_database");
    }

    @Override
    public boolean isSuspendable() {
        return false;
    }

    @Override
    public boolean isStoppable() {
        return true;
    }

    @Override
    public int getProgress() {
        // NaN gives -1; any other value gives a truncated percentage, so 0.25 gives 25.
        return Double.isNaN(activity.getProgress()) ? -1 : (int) (activity.getProgress() * 100D);
    }

    @Override
    public String getDescription() {
        String s = activity.getCurrentActivity();
        String s1 = (new StringBuilder()).append(launcher.editor.dataSource.getName()).append(": ").toString();
        // With no current step the text is the source name, ": " and the criteria data; otherwise
        // it is the source name, ": " and the step.
        return s == null ? (new StringBuilder()).append(s1).append(launcher.criteria.getData()).toString() : (new StringBuilder()).append(s1).append(s).toString();
    }

    public String getDescToolTip() {
        return getDescription();
    }

    @Override
    public void doStop() {
        super.doStop();
        activity.stopProcess();
    }

    @Override
    public void run() {
        try {
            // The criteria are read when the process runs, not when it was launched.
            List<?> list = launcher.editor.dataSource.search(launcher.criteria.getData(), activity);
            Edt.execute(new SearchResultsUpdater(this, list));
        } catch (Exception e) {
            Edt.execute(new SearchErrorNotifier(this, e));
        } finally {
            doStop();
        }
        return;
    }
}
