/*
 * Action base that derives its class key from the runtime class and its icon from an optional
 * path, plus a fluent Builder. The builder collects a name, tooltip, icon path and Runnable; done
 * then creates an anonymous subclass answering with those values, initialises it and copies the
 * tooltip into Swing's description. Each builder can finish only once.
 */
package com.zalvevio.api.clc.gui.components;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

public abstract class SimpleAction extends DefaultClcAction {
	private static final long serialVersionUID = 1L;

	public static Builder build() {
		return new Builder();
	}

	private final String iconPath;

	public SimpleAction(String iconPath) {
		this.iconPath = iconPath;
	}

	@Override
	public String getClassKey() {
		// Each anonymous subclass has its own runtime class name, so built actions get distinct
		// keys.
		return this.getClass().getName();
	}

	@Override
	public String getName() {
		return null;
		
	}

	@Override
	public ClcIcon createIcon() {
		// A null path, as set by withNoIcon, yields no icon.
		return iconPath != null ? new DefaultClcIcon(iconPath) : null;
	}

	public static final class Builder {

		private String name, description, iconPath;
		private Runnable runnable;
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
			this.iconPath = null;
			return this;
		}

		public Builder executing(Runnable runnable) {
			this.runnable = runnable;
			return this;
		}

		/**
		 * A second call throws IllegalStateException. The anonymous action reads the builder's
		 * fields when asked, so setter calls after done still change its name, tooltip and
		 * behaviour.
		 */
		public SimpleAction done(ApplicationContext appContext) {
			checkNotDone();
			done = true;

			SimpleAction action = new SimpleAction(iconPath) {
				private static final long serialVersionUID = 1L;

				@Override
				public String getName() {
					return name;
				}

				@Override
				public String getToolTip() {
					return description;
				}

				@Override
				protected void execute(ActionEvent e) throws Exception {
					// With no runnable set, executing does nothing.
					if (runnable != null) {
						runnable.run();
					}
				}

			};

			// A context that is not a WorkbenchManager initialises the action with null.
			WorkbenchManager workbenchManager = appContext instanceof WorkbenchManager ? ((WorkbenchManager) appContext) : null;

			action.init(workbenchManager);
			// Stores the tooltip under SHORT_DESCRIPTION so Swing components built from the action
			// show it.
			action.putValue(javax.swing.Action.SHORT_DESCRIPTION, action.getToolTip());
			
			return action;
		}

		private void checkNotDone() {
			if (done)
				throw new IllegalStateException("Building has already completed");
		}

	}
}
