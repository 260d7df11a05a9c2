/*
 * Provides an action whose icon comes from an optional path and whose name, tooltip and behaviour
 * can be set inline through Builder. Builder.done creates an anonymous subclass that returns the
 * builder's name and description and runs its Runnable. It then initializes that action against
 * the given context and copies the tooltip into SHORT_DESCRIPTION.
 */
package com.zalvevio.api.clc.gui.components;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * A simplistic action suitable for rarely used actions and self-contained
 * actions, especially throw-away actions.
 */
public abstract class SimpleAction extends DefaultClcAction {

    private static final long serialVersionUID = 1L;

    public static Builder build() {
        return new Builder();
    }

    public SimpleAction(String iconPath) {
        this.iconPath = iconPath;
    }

    // Implement DefaultClcAction

    @Override
    public String getClassKey() {
        // Uses the runtime class, so every action made by Builder.done reports the name of that
        // one anonymous class.
        return getClass().getName();
    }

    @Override
    public String getName() {
        // Builder's subclass overrides this to return the configured name, which stays null if
        // named was never called.
        return null;
    }

    private final String iconPath;

    @Override
    public ClcIcon createIcon() {
        // A null path yields no icon, which is what withNoIcon arranges.
        if (iconPath != null) {
            return new DefaultClcIcon(iconPath);
        } else {
            return null;
        }
    }

    /**
     * Builder for inline-actions.
     */
    public static final class Builder {
        private String name;
        private String description;
        private String iconPath;
        private Runnable runnable;
        /**
         * Set by done so that a second call throws; the setter methods do not check it.
         */
        private boolean done;

        public Builder named(String name) {
            this.name = name;
            return this;
        }

        public Builder describedAs(String description) {
            this.description = description;
            return this;
        }

        public Builder withIconPath(String iconPath) {
            this.iconPath = iconPath;
            return this;
        }

        public Builder withNoIcon() {
            iconPath = null;
            return this;
        }

        public Builder executing(Runnable runnable) {
            this.runnable = runnable;
            return this;
        }

        public SimpleAction done(ApplicationContext context) {
            checkNotDone();
            done = true;
            SimpleAction action = new SimpleAction(iconPath) {
                private static final long serialVersionUID = 1L;
                // These overrides read the builder's fields at call time, so later setter calls on
                // this builder change what the built action reports and runs.
                @Override
                public String getName() {return name;}
                @Override
                public String getToolTip() {return description;}
                protected void execute(ActionEvent e) throws Exception {
                    // A builder with no Runnable yields an action that does nothing when executed.
                    if (runnable != null) {
                        runnable.run();
                    }
                }
            };
            // The context is passed to init only when it is a WorkbenchManager; any other context,
            // or null, passes null.
            action.init(context instanceof WorkbenchManager ? (WorkbenchManager) context : null);
            action.putValue(Action.SHORT_DESCRIPTION, action.getToolTip());
            return action;
        }

        private void checkNotDone() {
            if (done) {
                throw new IllegalStateException("Building has already completed");
            }
        }
    }
}
