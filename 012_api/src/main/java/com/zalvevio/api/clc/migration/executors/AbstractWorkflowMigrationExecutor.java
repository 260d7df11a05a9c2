/*
 * Common skeleton for a migration step on one named source, going from version from to version to.
 * start replaces the message and error holders and runs the subclass's doStart, which prepares the
 * change. apply then performs the change through innerApply, and afterwards runs every extra
 * applicable that migrations registered through add. The history object is created once per
 * executor and only grows through addHistory.
 */
package com.zalvevio.api.clc.migration.executors;

import com.zalvevio.api.base.math.misc.DoubleString;
import com.zalvevio.api.base.math.misc.ListTarget;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.clc.migration.MigrationAdditionApplicationHolder;
import com.zalvevio.api.clc.migration.MigrationHistory;
import com.zalvevio.api.clc.migration.MigrationSimpleApplicable;

import java.util.Collection;
import java.util.List;

abstract class AbstractWorkflowMigrationExecutor implements MigrationExecutable, MigrationAdditionApplicationHolder{

    protected ListTarget<String> messageHolder = new ListTarget<String>();
    protected ListTarget<String> errorHolder = new ListTarget<String>();

    protected final double to;
    protected final double from;
    
    /**
     * Holds extra actions registered through add while preparing; they run after innerApply, in
     * registration order.
     */
    private final List<MigrationSimpleApplicable> applicables = CreateList.<MigrationSimpleApplicable>of();
    private final Named source;
    private final MigrationHistory history;

    AbstractWorkflowMigrationExecutor (double from, double to, Named source) {
        this.from = from;
        this.to = to;
        this.source = source;
        this.history = new MigrationHistory(source, from, to);
    }

    @Override
    public final void add(MigrationSimpleApplicable applicable) {
        applicables.add(applicable);
    }

    @Override
    public final void apply() {
        innerApply();
        for (MigrationSimpleApplicable each : applicables) {
            each.apply();
        }
    }

    @Override
    public final Named getSource(){
        return source;
    }

    @Override
    public final double getOldVersion() {
        return from;
    }

    @Override
    public final double getNewVersion() {
        return to;
    }

    @Override
    public final List<String> getErrors(){
        return errorHolder.getList();
    }
    @Override
    public final MigrationHistory getHistory() {
        return history;
    }

    protected final void addHistory(Collection<DoubleString> collection) {
        history.addEntries(collection);
    }

    @Override
    public final List<String> getMessages(){
        return messageHolder.getList();
    }

    @Override
    public final MigrationApplicable start() {
        // New holders on each start mean getErrors and getMessages report only the latest run.
        messageHolder = new ListTarget<String>();
        errorHolder = new ListTarget<String>();
        doStart();
        return this;
    }

    protected abstract void doStart();

    protected abstract void innerApply ();

    @Override
    public boolean isEmpty() {
        // Equal versions, such as 2.0 to 2.0, count as empty without consulting checkEmpty;
        // otherwise the subclass decides.
        return from == to || checkEmpty();
    }

    protected abstract boolean checkEmpty();
}
