/*
 * Base for versioned migrations that move an object from one numeric version to another. migrate
 * clears the history and delegates to the subclass's doMigrate, which can record name/value steps
 * through addHistory. A subclass-built structure of type T is prepared once at construction.
 * applyStructure later hands it, with the migrated object, to the optional applicator, and does
 * nothing when no applicator was given.
 */
package com.zalvevio.api.clc.migration;

import com.zalvevio.api.base.math.misc.DoubleString;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.workflow.WorkflowApiVersioned;

import java.util.Collection;
import java.util.Collections;

public abstract class WorkflowApiMigration<T,V extends WorkflowApiVersioned> implements Migration<V>{
    private final double from;
    private final double to;
    private Collection<DoubleString> history = CreateList.of();
    
    protected T structure;
    private final WorkflowMigrationApplicator<T,V> applicator;

    public WorkflowApiMigration (double from, double to, WorkflowMigrationApplicator<T,V> applicator) {
        this.from = from;
        this.to = to;
        this.applicator = applicator;
        // This call runs inside the base constructor, so a subclass's override executes before
        // that subclass's own field initializers; it is the hook that fills structure.
        initMigrationStructure();
    }

    @Override
    public final boolean migrate(V object, Target<String> messageHolder, Target<String> errorHolder, MigrationAdditionApplicationHolder addHolder) {
        // A fresh list per run keeps entries from an earlier migrate call out of getHistory.
        history = CreateList.of();
        return doMigrate(object, messageHolder, errorHolder, addHolder);
    }
    
    protected abstract boolean doMigrate(V object, Target<String> messageHolder, Target<String> errorHolder, MigrationAdditionApplicationHolder addHolder);

    @Override
    public final Collection<DoubleString> getHistory() {
        return Collections.unmodifiableCollection(history);
    }

    @Override
    public final void addHistory(String name, Object value) {
        // A null value stays null rather than becoming the text "null"; any other value is stored
        // through String.valueOf, so 2.5 becomes "2.5".
        history.add(DoubleString.with(name, value == null ? null : String.valueOf(value)));
    }

    @Override
    public final double from() {
        return from;
    }

    @Override
    public final double to() {
        return to;
    }

    @Override
    public String toString(){
        return from+" -> "+to;
    }

    protected abstract void initMigrationStructure();

    public final void applyStructure(V object) {
        if (applicator != null)
            applicator.applyMigration(object, structure);
    }

    public static interface WorkflowMigrationApplicator<T,V extends WorkflowApiVersioned> {
        public void applyMigration(V object, T structure);
    }
}
