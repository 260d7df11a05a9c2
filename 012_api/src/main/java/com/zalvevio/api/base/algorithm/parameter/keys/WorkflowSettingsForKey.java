/*
 * Holds seven immutable settings for how a key behaves in workflows, created only through the
 * nested Builder obtained from begin(). Each builder field starts at the matching DEFAULT_
 * constant and setters overwrite it. finish copies the current values into a new instance, so one
 * builder can produce several independent settings objects. toString names which of four of the
 * settings differ from their defaults.
 */
package com.zalvevio.api.base.algorithm.parameter.keys;

import java.util.Objects;

/**
 * Describes how a parameter key is handled in workflows: whether it is unlocked
 * by default or always locked, whether it is ignored at configure time or at
 * runtime, and how its label is shown.
 */
public class WorkflowSettingsForKey {

    /**
     * These two are initialised before the DEFAULT_ constants below in textual order. That works
     * because the boolean defaults are compile-time constants and DEFAULT_DESCRIPTION is still
     * null when read. A default that is not a constant expression would be read here as its zero
     * value.
     */
    public static final WorkflowSettingsForKey DEFAULT = begin().finish();
    public static final WorkflowSettingsForKey UNLOCKED_IN_WORKFLOWS_BY_DEFAULT =
            begin()
                .unlockedInWorkflowsByDefault(true)
                .finish();
    private static final boolean DEFAULT_UNLOCKED_IN_WORKFLOWS_BY_DEFAULT = false;
    private static final boolean DEFAULT_ALWAYS_LOCKED_IN_WORKFLOWS = false;
    private static final boolean DEFAULT_IGNORE_AT_RUNTIME = false;
    private static final boolean DEFAULT_IGNORE_AT_CONFIGURE = false;
    private static final boolean DEFAULT_HIDE_LABEL = false;
    private static final boolean DEFAULT_EDITABLE_LABEL = true;
    private static final String DEFAULT_DESCRIPTION = null;

    /**
     * Set once in the constructor and never changed, so instances such as DEFAULT can be shared.
     */
    private final boolean unlockedInWorkflowsByDefault;
    private final boolean alwaysLockedInWorkflows;
    private final boolean ignoreAtRuntime;
    private final boolean ignoreAtConfigure;

    private final boolean hideLabel;
    private final boolean editableLabel;
    private final String description;

    private WorkflowSettingsForKey(
            boolean unlockedInWorkflowsByDefault,
            boolean alwaysLockedInWorkflows,
            boolean ignoreAtRuntime,
            boolean ignoreAtConfigure,
            boolean hideLabel,
            boolean editableLabel,
            String description) {
        this.unlockedInWorkflowsByDefault = unlockedInWorkflowsByDefault;
        this.alwaysLockedInWorkflows = alwaysLockedInWorkflows;
        this.ignoreAtRuntime = ignoreAtRuntime;
        this.ignoreAtConfigure = ignoreAtConfigure;
        this.hideLabel = hideLabel;
        this.editableLabel = editableLabel;
        this.description = description;
    }

    public boolean isUnlockedInWorkflowsByDefault() {
        return unlockedInWorkflowsByDefault;
    }

    public boolean isAlwaysLockedInWorkflows() {
        return alwaysLockedInWorkflows;
    }

    public boolean isIgnoreAtRuntime() {
        return ignoreAtRuntime;
    }

    /**
     * If true, this key is ignored at configure time.
     */
    public boolean isIgnoreAtConfigure() {
        return ignoreAtConfigure;
    }

    public boolean isEditableLabel() {
        return editableLabel;
    }

    public boolean isHideLabel() {
        return hideLabel;
    }

    public String getDescription() {
        return description;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // Only unlockedInWorkflowsByDefault, alwaysLockedInWorkflows, ignoreAtRuntime and
        // description are compared; ignoreAtConfigure and the two label settings never appear. For
        // a non-null description only the word "description" is added, not its text. For example,
        // unlocked set plus description "x" gives "unlocked in workflows by default; description".
        appendIfNotDefault(sb, unlockedInWorkflowsByDefault,
                DEFAULT_UNLOCKED_IN_WORKFLOWS_BY_DEFAULT,
                "unlocked in workflows by default");
        appendIfNotDefault(sb, alwaysLockedInWorkflows,
                DEFAULT_ALWAYS_LOCKED_IN_WORKFLOWS,
                "always locked in workflows");
        appendIfNotDefault(sb, ignoreAtRuntime,
                DEFAULT_IGNORE_AT_RUNTIME,
                "ignore at runtime");
        appendIfNotDefault(sb, description,
                DEFAULT_DESCRIPTION,
                "description");

        // When every compared setting is at its default, the result is "default".
        if (sb.length() == 0) {
            sb.append("default");
        }
        return sb.toString();
    }

    private static <T> void appendIfNotDefault(StringBuilder sb,
            T actualValue, T defaultValue, String explanation) {
        // Booleans arrive boxed, so Objects.equals compares their values. It also handles a null
        // default or a null actual description.
        if (!Objects.equals(defaultValue, actualValue)) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(explanation);
        }
    }


    /**
     * Each call returns a fresh Builder with every field at its default.
     */
    public static Builder begin() {
        return new Builder();
    }

    public static class Builder {

        private boolean unlockedInWorkflowsByDefault =
                DEFAULT_UNLOCKED_IN_WORKFLOWS_BY_DEFAULT;
        private boolean alwaysLockedInWorkflows =
                DEFAULT_ALWAYS_LOCKED_IN_WORKFLOWS;
        private boolean ignoreAtRuntime =
                DEFAULT_IGNORE_AT_RUNTIME;
        private boolean ignoreAtConfigure =
                DEFAULT_IGNORE_AT_CONFIGURE;
        private boolean hideLabel =
                DEFAULT_HIDE_LABEL;
        private boolean editableLabel =
                DEFAULT_EDITABLE_LABEL;
        private String description =
                DEFAULT_DESCRIPTION;

        public Builder unlockedInWorkflowsByDefault(
                boolean unlockedInWorkflowsByDefault) {
            this.unlockedInWorkflowsByDefault = unlockedInWorkflowsByDefault;
            return this;
        }

        public Builder alwaysLockedInWorkflows(boolean alwaysLockedInWorkflows) {
            this.alwaysLockedInWorkflows = alwaysLockedInWorkflows;
            return this;
        }

        public Builder ignoreAtRuntime(boolean ignoreAtRuntime) {
            this.ignoreAtRuntime = ignoreAtRuntime;
            return this;
        }

        public Builder ignoreAtConfigure(boolean ignoreAtConfigure) {
            this.ignoreAtConfigure = ignoreAtConfigure;
            return this;
        }

        /**
         * Sets both flags. A later ignoreAtRuntime or ignoreAtConfigure call overrides one of
         * them, so ignoreInWorkflows(true).ignoreAtRuntime(false) leaves only configure-time
         * ignoring on.
         */
        public Builder ignoreInWorkflows(boolean ignore) {
            ignoreAtRuntime(ignore);
            ignoreAtConfigure(ignore);
            return this;
        }

        public Builder hideLabel(boolean hideLabel) {
            this.hideLabel = hideLabel;
            return this;
        }

        public Builder editableLabel(boolean editableLabel) {
            this.editableLabel = editableLabel;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        /**
         * No combination is checked, so unlockedInWorkflowsByDefault and alwaysLockedInWorkflows
         * can both be true. The builder stays usable after finish.
         */
        public WorkflowSettingsForKey finish() {
            return new WorkflowSettingsForKey(
                    unlockedInWorkflowsByDefault,
                    alwaysLockedInWorkflows,
                    ignoreAtRuntime,
                    ignoreAtConfigure,
                    hideLabel,
                    editableLabel,
                    description);
        }
    }
}
