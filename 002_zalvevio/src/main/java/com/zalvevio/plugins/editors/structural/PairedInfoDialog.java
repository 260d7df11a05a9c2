/*
 * Modal dialog for editing paired-sequence settings: a paired flag, minimum and maximum distance,
 * and read orientation. The given PairedInfo is copied into a PairedInfoProperties holder of
 * bindable properties, the widgets are bound to those properties, and every property change reruns
 * validate and then notifies the holder's listeners. The error listener shows the current message
 * and enables OK only when there is no error and the edited values differ from the original info.
 * After the user confirms, getResult builds a new PairedInfo from the properties; PairedInfo
 * itself is immutable.
 */
package com.zalvevio.plugins.editors.structural;

import com.zalvevio.api.base.math.misc.SingleBool;
import com.zalvevio.api.clc.gui.binding.Binder;
import com.zalvevio.api.clc.gui.binding.CheckBoxSelectionWidget;
import com.zalvevio.api.clc.gui.binding.ComboBoxSelectionWidget;
import com.zalvevio.api.clc.gui.binding.DefaultProperty;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.gui.binding.SelectionWidget;
import com.zalvevio.api.clc.gui.binding.WidgetId;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.gui.components.inputvalidation.ClcPositiveIntegerInputField;
import com.zalvevio.api.free.gui.dialog.ClcDialog;

import java.awt.Color;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

public class PairedInfoDialog extends ClcDialog {

	private static final long serialVersionUID = 1L;
	private final PairedInfo info;
	private final PairedInfoProperties properties;

	/**
	 * Creates a dialog to edit the given paired info. This constructor does not modify the provided info, and the user must call
	 * {@link #getResult()} to retrieve the modified info.
	 *
	 * @param parent this dialog's parent
	 * @param info the info to edit
	 */
	public PairedInfoDialog(Frame parent, PairedInfo info, Color backgroundColor) {
		super(parent, "OK", "Cancel", null);

		this.info = info;
		// The edits go into this copy, and the original info is kept in the field above to decide
		// whether anything changed.
		this.properties = PairedInfoProperties.fromInfo(info);

		JPanel content = new JPanel();
		// Four columns per row (label, field, label, field) with both field columns filling and
		// growing; gaps are 5 pixels inside a pair and 10 between pairs.
		content.setLayout(new MigLayout("wrap 4", "[]5[fill, grow]10[]5[fill, grow]", ""));

		SelectionWidget pairedWidget = CheckBoxSelectionWidget.createWithLabel(WidgetId.of("paired", "Paired sequences"));
		Binder.bind(pairedWidget.getSelectedItemProperty(), properties.pairedProperty);

		// One constraint object is reused, and its spanX is set before each add that needs it: 4
		// for the checkbox, 3 for the combo box, 4 for the error label.
		CC cc = new CC();

		cc.setSpanX(4);
		content.add(pairedWidget.getComponent(), cc);

		// The orientation combo box is left out of this list because its enabled state is bound
		// one-way to pairedProperty below.
		final List<JComponent> componentsToEnableDisable = new ArrayList<JComponent>();

		BoundIntegerField minDistField = new BoundIntegerField(properties.minDistanceProperty);
		minDistField.setColumns(7);
		JLabel minDistanceLabel = new JLabel("Minimum distance");


		BoundIntegerField maxDistField = new BoundIntegerField(properties.maxDistanceProperty);
		maxDistField.setColumns(7);
		JLabel maxDistanceLabel = new JLabel("Maximum distance");

		// Added without constraints, so these four fill one wrapped row of four cells.
		content.add(minDistanceLabel);
		content.add(minDistField);
		content.add(maxDistanceLabel);
		content.add(maxDistField);
		String distanceTooltip = "<html>Paired distance is the total span of the aligned read pair, counted in reference sequence residues.<br>"
			+ "The distance thus includes both of the aligned reads as well as the gap between them.</html>";
		minDistanceLabel.setToolTipText(distanceTooltip);
		maxDistanceLabel.setToolTipText(distanceTooltip);
		minDistField.setToolTipText(distanceTooltip);
		maxDistField.setToolTipText(distanceTooltip);
		
		String orientationToolTip = "<html>Read orientation specifies how paired reads are meant to be aligned relative to each other:"
			+ "<br><b>Forward Forward</b>: <tt>5' -- left fwd -- right fwd -- 3'</tt>"
			+ "<br><b>Forward Reverse</b>: <tt>5' -- left fwd -- right rev -- 3'</tt>"
			+ "<br><b>Reverse Forward</b>: <tt>5' -- left rev -- right fwd -- 3'</tt>"
			+ "<br><b>Reverse Reverse</b>: <tt>5' -- left rev -- right rev -- 3'</tt>"
			+ "<br></html>";
		JLabel orientationLabel = new JLabel("Orientation");
		orientationLabel.setToolTipText(orientationToolTip);
		content.add(orientationLabel);
		// The combo box offers only the orientations returned by getValidReadOrientations.
		SelectionWidget readOrientationCombo = ComboBoxSelectionWidget.createForList(WidgetId.of("readOrientation", "Orientation", orientationToolTip), PairedSequenceListTools.ReadOrientation.class, Arrays.asList(PairedSequenceListTools.getValidReadOrientations()));
		Binder.bind(readOrientationCombo.getSelectedItemProperty(), properties.readOrientationProperty);
		Binder.bindOneWay(readOrientationCombo.getEnabledProperty(), properties.pairedProperty);

		// The orientation label takes one cell and the combo box spans the remaining three cells
		// of that row.
		cc.setSpanX(3);
		content.add(readOrientationCombo.getComponent(), cc);
		componentsToEnableDisable.add(minDistField);
		componentsToEnableDisable.add(minDistanceLabel);
		componentsToEnableDisable.add(maxDistField);
		componentsToEnableDisable.add(maxDistanceLabel);
		componentsToEnableDisable.add(orientationLabel);
	
		ChangeListener pairedListener = new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				for (JComponent component : componentsToEnableDisable) {
					component.setEnabled(properties.pairedProperty.getValue());
				}
			}
		};

		//init state
		properties.pairedProperty.addChangeListener(pairedListener);
		// Called once directly so the distance fields and labels start in the state matching the
		// initial paired value.
		pairedListener.stateChanged(null);

		final JLabel errorLabel = new JLabel();
		errorLabel.setForeground(Color.RED);
		cc.setSpanX(4);
		content.add(errorLabel, cc);
		ChangeListener errorListener = new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				String errorMessage = properties.errorProperty.getValue();
				errorLabel.setText(errorMessage == null ? " " : errorMessage);
				// When toInfo returns null because a paired field is empty, matches gives false;
				// OK still stays disabled because validate has set an error for that case.
				boolean infoModified = !PairedInfoDialog.this.info.matches(PairedInfoDialog.this.properties.toInfo());
				// For example, if the user changes the maximum from 500 to 600 and no error is
				// set, OK is enabled; restoring 500 disables it again.
				getConfirmButton().setEnabled(errorMessage == null && infoModified);
			}
		};

		properties.errorProperty.addChangeListener(errorListener);
		// Also registered on the holder's own listeners, which fire after validate on every edit,
		// so the modified check reruns even when errorProperty does not notify.
		properties.addListener(errorListener);


		// Initial run: toInfo reproduces the original settings when the original has an
		// orientation, so matches is true and OK starts disabled.
		errorListener.stateChanged(null);
		setComponent(content);
		setTitle("Edit Paired Information");
		setModal(true);
		setLocationRelativeTo(parent);
		pack();
	}

	@Override
	protected void confirmPressed() {
		super.confirmPressed();
	}

	/**
	 * Gets the edited paired info. May only be called after the user confirmed the dialog.
	 *
	 * @return an info to use for these paired sequence list models
	 * @throws IllegalStateException if the user did not confirm the dialog
	 */
	public PairedInfo getResult() {
		try {
			// OK is enabled only when errorProperty is null, which for a paired setting requires
			// both distances to be set.
			if (getLastUserResponse() != USER_CONFIRMED) {
				throw new IllegalStateException("Cannot return result when user did not confirm");
			}
		} catch (IllegalStateException ex) {
			throw ex;
		}

		return properties.toInfo();
	}

	private static class BoundIntegerField extends ClcPositiveIntegerInputField {

		private static final long serialVersionUID = 1L;

		/**
		 * Keeps the text field and integerProperty in sync in both directions; the shared
		 * suppressEvents flag stops the text-to-property update from echoing back into the text,
		 * and the property-to-text update from echoing back into the property.
		 */
		public BoundIntegerField(final Property<Integer> integerProperty) {
			{
				Integer value = integerProperty.getValue();
				// A null property value shows an empty field.
				getTextFieldComponent().setText(value == null ? null : Integer.toString(value));
			}
			// A mutable holder is used because the anonymous listeners can only capture
			// effectively final locals but must flip this flag.
			final SingleBool suppressEvents = new SingleBool(false);
			integerProperty.addChangeListener(new ChangeListener() {

				@Override
				public void stateChanged(ChangeEvent e) {
					if (suppressEvents.b) {
						return;
					}
					suppressEvents.b = true;
					Integer value = integerProperty.getValue();
					getTextFieldComponent().setText(value == null ? null : Integer.toString(value));
					suppressEvents.b = false;
				}
			});
			getTextFieldComponent().getDocument().addDocumentListener(new DocumentListener() {

				@Override
				public void removeUpdate(DocumentEvent e) {
					update();
				}

				@Override
				public void insertUpdate(DocumentEvent e) {
					update();
				}

				@Override
				public void changedUpdate(DocumentEvent e) {
					update();
				}

				private void update() {
					if (suppressEvents.b) {
						return;
					}
					suppressEvents.b = true;
					// When getValidatedNumber yields null, the property becomes null, and validate
					// reports that as a missing distance.
					Number number = BoundIntegerField.this.getValidatedNumber();
					integerProperty.setValue(number == null ? null : number.intValue());
					suppressEvents.b = false;
				}
			});
		}
	}

	/**
	 * Holds the dialog's editable values as properties; every change to the four inputs reruns
	 * validate and then notifies the listeners added through addListener.
	 */
	private static class PairedInfoProperties {

		Property<Boolean> pairedProperty = new DefaultProperty<Boolean>("paired", Boolean.class);
		Property<Integer> minDistanceProperty = new DefaultProperty<Integer>("minDistance", Integer.class);
		Property<Integer> maxDistanceProperty = new DefaultProperty<Integer>("maxDistance", Integer.class);
		Property<PairedSequenceListTools.ReadOrientation> readOrientationProperty = new DefaultProperty<PairedSequenceListTools.ReadOrientation>("readOrientation", PairedSequenceListTools.ReadOrientation.class);
		Property<String> errorProperty = new DefaultProperty<String>("error", String.class);
		/**
		 * One event instance is reused for every notification.
		 */
		private final ChangeEvent changeEvent = new ChangeEvent(this);
		/**
		 * A copy-on-write list lets a listener be added during a notification without a
		 * ConcurrentModificationException.
		 */
		private final java.util.List<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();

		/**
		 * The values are set before the shared listener is registered, so construction does not
		 * run validate; errorProperty keeps its initial value until the first edit.
		 */
		private PairedInfoProperties(final boolean enabled, final int minDist, final int maxDist, final PairedSequenceListTools.ReadOrientation orientation) {
			pairedProperty.setValue(enabled);
			minDistanceProperty.setValue(minDist);
			maxDistanceProperty.setValue(maxDist);
			readOrientationProperty.setValue(orientation);
			ChangeListener listener = new ChangeListener() {

				@Override
				public void stateChanged(ChangeEvent e) {
					// Validation runs first so listeners notified by fireChanged read the updated
					// errorProperty.
					validate();
					fireChanged();
				}
			};
			pairedProperty.addChangeListener(listener);
			minDistanceProperty.addChangeListener(listener);
			maxDistanceProperty.addChangeListener(listener);
			readOrientationProperty.addChangeListener(listener);
		}

		protected final void fireChanged() {
			for (ChangeListener changeListener : listeners) {
				changeListener.stateChanged(changeEvent);
			}
		}

		private void validate() {
			Integer minDistance = minDistanceProperty.getValue();
			Integer maxDistance = maxDistanceProperty.getValue();

			String errorMessage = null;
			// An unpaired setting never produces an error, whatever the distance fields hold.
			if (pairedProperty.getValue()) {
				if (minDistance == null) {
					errorMessage = "Minimum distance must be a positive number";
				} else {
					if (maxDistance == null) {
						errorMessage = "Maximum distance must be a positive number";
					} else {
						// Minimum 500 with maximum 200 fails; equal values such as 300 and 300
						// pass.
						if (maxDistance < minDistance) {
							errorMessage = "Maximum distance must be bigger than minimum distance";
						}
					}
				}
			}

			errorProperty.setValue(errorMessage);
		}

		static PairedInfoProperties fromInfo(PairedInfo info) {
			return new PairedInfoProperties(info.isEnabled(), info.getMinDistance(), info.getMaxDistance(), info.getReadOrientation());
		}

		PairedInfo toInfo() {
			Boolean paired = pairedProperty.getValue();
			Integer minDist = minDistanceProperty.getValue();
			Integer maxDist = maxDistanceProperty.getValue();
			PairedSequenceListTools.ReadOrientation orientation = readOrientationProperty.getValue();

			// For an unpaired setting the edited distances and orientation are dropped in favour
			// of the createDisabled defaults.
			if (!paired) {
				return PairedInfo.createDisabled();
			} else {
				if (minDist == null || maxDist == null || orientation == null) {
					// null signals an incomplete paired setting.
					return null;
				} else {
					return new PairedInfo(paired, minDist, maxDist, orientation);
				}
			}
		}

		void addListener(ChangeListener changeListener) {
			listeners.add(changeListener);
		}
	}

	/**
	 * Simple POJO for holding the paired sequence settings edited in this dialog.
	 */
	public static class PairedInfo {

		private final boolean enabled;
		private final int minDistance;
		private final int maxDistance;
		private final PairedSequenceListTools.ReadOrientation readOrientation;

		private PairedInfo(boolean enabled, int minDistance, int maxDistance, PairedSequenceListTools.ReadOrientation orientation) {
			this.enabled = enabled;
			this.minDistance = minDistance;
			this.maxDistance = maxDistance;
			this.readOrientation = orientation;
		}

		public static PairedInfo createDisabled() {
			// Defaults: unpaired, distances 1 to 1000, and PairedSequenceListTools.ORIENTATION as
			// the orientation.
			return new PairedInfo(false, 1, 1000, PairedSequenceListTools.ORIENTATION);
		}

		public static PairedInfo createEnabled(int minDistance, int maxDistance, PairedSequenceListTools.ReadOrientation readOrientation) {
			return new PairedInfo(true, minDistance, maxDistance, readOrientation);
		}

		/**
		 * Two disabled infos match even with different distances, for example 1–1000 against
		 * 50–300; an enabled info matches only an enabled one with equal distances and
		 * orientation.
		 */
		private boolean matches(PairedInfo other) {
			if (other == null) {
				return false;
			} else if (!other.isEnabled()) {
				return !isEnabled();
			} else {
				return isEnabled() == other.isEnabled()
					&& minDistance == other.minDistance
					&& getMaxDistance() == other.getMaxDistance()
					&& getReadOrientation() == other.getReadOrientation();
			}
		}

		public int getMinDistance() {
			return minDistance;
		}

		public int getMaxDistance() {
			return maxDistance;
		}

		public PairedSequenceListTools.ReadOrientation getReadOrientation() {
			return readOrientation;
		}

		public boolean isEnabled() {
			return enabled;
		}
	}
}
