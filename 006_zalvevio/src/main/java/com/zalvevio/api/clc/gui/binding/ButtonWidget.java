/*
 * A button widget driven by a Swing `Action`, built through a `Builder`. The builder can wrap the
 * action so its enablement also depends on a `WidgetEnabledHandler`. It can also add repeat firing
 * while the mouse is held down. The action lives in a property, and each change to that property
 * is applied to the button, which is registered with the base class so the widget's enabled and
 * visible properties control it.
 */
package com.zalvevio.api.clc.gui.binding;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.SwingPropertyChangeSupport;

public class ButtonWidget extends AbstractWidget implements ActionWidget {

	private final Property<Action> actionProperty;
	private final JButton button;

	public static ButtonWidget create(WidgetId wid, Action action) {
		return begin(wid).action(action).finish();
	}

	/**
	 * Use sparingly, i.e. only where convenience is sufficiently high and
	 * manageability is sufficiently low.
	 */
	public static ButtonWidget createAutoFire(WidgetId wid, Action action) {
		return begin(wid).action(action).autoFire().finish();
	}

	public static ButtonWidget create(WidgetId wid,
			final ActionListener actionListener) {
		return begin(wid).actionListener(actionListener).finish();
	}

	private ButtonWidget(WidgetId wid, Action action) {
		super(wid);

		button = new JButton(action);
		button.setName(wid.id);
		// Not focusable, so clicking the button does not take keyboard focus from other
		// components.
		button.setFocusable(false);

		// Records the button's current enablement as its intrinsic value and applies the widget's
		// enabled and visible state to it.
		registerComponent(button);

		this.actionProperty = new DefaultProperty<Action>("action", Action.class, action) ;
		// Each change notification installs the property's current action on the button, replacing
		// the previous one.
		actionProperty.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				//Action is obviously not immutable that we can just do this.
				button.setAction(actionProperty.getValue());
			}
		});
	}

	@Override
	public JComponent getComponent() {
		return button;
	}

	@Override
	public Property<Action> getActionProperty() {
		return actionProperty;
	}

	public static Builder begin(WidgetId wid) {
		return new Builder(wid);
	}

	/**
	 * Action wrapper that reports enabled only when both the handler and the delegate agree. It
	 * forwards handler notifications to listeners as "enabled" property changes.
	 */
	private static class EnableCheckingAction extends DelegatingAction
			implements WidgetEnabledHandler.WidgetEnabledHandlerListener {

		private final WidgetEnabledHandler enabledHandler;
		private final SwingPropertyChangeSupport changeSupport;

		public EnableCheckingAction(Action delegate, WidgetEnabledHandler enabledHandler) {
			super(delegate);
			this.enabledHandler = enabledHandler;
			// A separate change support lets this wrapper fire its own "enabled" events; listeners
			// are registered with both it and the superclass.
			this.changeSupport = new SwingPropertyChangeSupport(this);
			
			this.enabledHandler.addListener(this);
		}

		@Override
		public boolean isEnabled() {
			return enabledHandler.isEnabled() && delegate.isEnabled();
		}

		@Override
		public void addPropertyChangeListener(PropertyChangeListener listener) {
			super.addPropertyChangeListener(listener);
			changeSupport.addPropertyChangeListener(listener);
		}

		@Override
		public void removePropertyChangeListener(PropertyChangeListener listener) {
			changeSupport.removePropertyChangeListener(listener);
			super.removePropertyChangeListener(listener);
		}

		/**
		 * Fires an "enabled" change when the combined enablement of the handler
		 * and the delegate changes.
		 */
		@Override
		public void onEnabledChanged() {
			// The old handler state is taken as the opposite of the current one. For example,
			// handler true and delegate true gives old false and new true, so an event fires. With
			// delegate false, both values are false and nothing fires.
			boolean byEnabledHandler = enabledHandler.isEnabled();
			boolean oldByEnabledHandler = !byEnabledHandler;
			boolean delegateEnabled = delegate.isEnabled();
			boolean oldValue = oldByEnabledHandler && delegateEnabled;
			boolean newValue = byEnabledHandler && delegateEnabled;
			if (oldValue != newValue) {
				changeSupport.firePropertyChange(
						"enabled",
						oldValue,
						newValue);
			}
		}
	}

	public static class Builder {

		private final WidgetId wid;
		private Action action;
		private boolean autoFire = false;
		private WidgetEnabledHandler enabledHandler = null;

		private Builder(WidgetId wid) {
			this.wid = wid;
		}

		public Builder action(Action action) {
			this.action = action;
			return this;
		}

		/**
		 * Wraps a plain listener in an action whose name and tooltip come from the widget id.
		 */
		public Builder actionListener(final ActionListener actionListener) {
			Action action = new AbstractAction() {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					actionListener.actionPerformed(e);
				}
			};
			action.putValue(Action.NAME, wid.name);
			action.putValue(Action.SHORT_DESCRIPTION, wid.description);
			return action(action);
		}

		/**
		 * In case of pressing and holding the button we would like the action
		 * to be executed several times
		 */
		public Builder autoFire() {
			this.autoFire = true;
			return this;
		}

		/**
		 * Sometimes enablement of a widget depends on more than the presence of
		 * an appropriate action. In this case a enabledHandler can be supplied.
		 */
		public Builder enabledHandler(WidgetEnabledHandler enabledHandler) {
			this.enabledHandler = enabledHandler;
			return this;
		}

		public ButtonWidget finish() {
			// A builder without an action or listener cannot produce a button.
			if (action == null) {
				throw new IllegalStateException("An action must be set");
			}
			final Action actualAction;
			if (enabledHandler != null) {
				actualAction = new EnableCheckingAction(action, enabledHandler);
			} else {
				actualAction = action;
			}
			// Auto-fire is attached after construction, because it needs the widget's button.
			ButtonWidget widget = new ButtonWidget(wid, actualAction);
			if (autoFire) {
				enableAutoFire(widget);
			}
			return widget;
		}

		private void enableAutoFire(final ButtonWidget widget) {

			// After the mouse has been held for 300 ms, the builder's own action fires every 75 ms
			// while it reports enabled. The wrapped action used by the button is not consulted
			// here.
			final Timer timer = new Timer(75, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					//Our action should be checked even if it is not bound...
					if(Builder.this.action.isEnabled()){
						Builder.this.action.actionPerformed(e);
					}
				}
			});
			timer.setInitialDelay(300);
			timer.setRepeats(true);

			// Releasing the mouse or moving the pointer off the button stops the repeats; pressing
			// starts them again from the initial delay.
			widget.button.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					timer.start();
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					timer.stop();
				}

				@Override
				public void mouseExited(MouseEvent e) {
					timer.stop();
				}
			});

		}
	}
}
