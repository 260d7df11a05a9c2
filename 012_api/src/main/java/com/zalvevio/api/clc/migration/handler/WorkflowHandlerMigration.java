/*
 * Common base for handler migrations: holds the basis channel and direction the executor sets
 * before each call, and builds history labels from a change type and handler name.
 */
package com.zalvevio.api.clc.migration.handler;

import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.migration.AbstractMigration;

@SuppressWarnings("PMD.EqualsNull")
public abstract class WorkflowHandlerMigration extends AbstractMigration<WorkflowHandler> {

    /**
     * Channel the handler is compared against, set through setBase before each migrate call;
     * subclasses read it without a null check.
     */
    protected WorkflowHandler basis;
    /**
     * Selects 'input' or 'output' wording in subclass messages.
     */
    protected boolean isInputRef;

    public enum ChangeType {

        TYPE("Type changed"),
        MULTIPLICITY("Multiplicity changed"),
        NAME("Name changed"),
        DESCRIPTION("Description changed");

        private String description;

        ChangeType(final String value) {
            description = value;
        }

        public String getDescription() {
            return description;
        }

        @Override
        public String toString() {
            return description;
        }
    };

    WorkflowHandlerMigration(final double from, final double to) {
        super(from, to);
    }

    /**
     * The label is the type description plus the quoted name. For example, TYPE with the name 'in'
     * gives "Type changed 'in'"; a null name gives only "Type changed".
     */
    protected final void addHistory(final ChangeType type, final String name, final Object value) {
        if (name == null) {
            addHistory(type.getDescription(), value);
        } else {
            addHistory(type.getDescription() + " '" + name + "'", value);
        }
    }

    public final void setBase(final WorkflowHandler handler) {
        basis = handler;
    }

    public void setInputRef(final boolean isInputRef) {
        this.isInputRef = isInputRef;
    }

    public static void ensureChannelReferenceEquality() {
    }
}
