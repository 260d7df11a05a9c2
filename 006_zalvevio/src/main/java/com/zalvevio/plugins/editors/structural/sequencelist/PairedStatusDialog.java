/*
 * Shows a modal dialog for editing whether a sequence list is paired and, if it is, its minimum
 * and maximum pair distance and its read orientation. The starting PairedStatus is copied into a
 * PairedStatusModel of properties. The checkbox, the two integer fields and the orientation combo
 * box write into those properties. Each property change makes the model recompute its error text
 * and notify its listeners, which then refresh the red error label and the OK button. After the
 * user confirms, getResult turns the model back into an immutable PairedStatus.
 */
package com.zalvevio.plugins.editors.structural.sequencelist;

import com.zalvevio.api.base.math.misc.SingleBool;
import com.zalvevio.api.clc.gui.binding.Binder;
import com.zalvevio.api.clc.gui.binding.CheckBoxSelectionWidget;
import com.zalvevio.api.clc.gui.binding.ComboBoxSelectionWidget;
import com.zalvevio.api.clc.gui.binding.DefaultProperty;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.gui.binding.SelectionWidget;
import com.zalvevio.api.clc.gui.binding.WidgetId;
import com.zalvevio.api.clc.gui.components.WarningLabel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools.ReadOrientation;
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

public class PairedStatusDialog extends ClcDialog {

	/**
	 * Width, in character columns, given to both distance fields.
	 */
	protected static final int TEXT_FIELD_COLUMNS = 7;

	public static final String PAIRED_CHECKBOX_LABEL = "Paired sequences";

	private static final long serialVersionUID = 1L;
	/**
	 * The status the dialog opened with; canConfirm compares against it, so an unchanged status
	 * can be confirmed even while an error is shown.
	 */
	private final PairedStatus oldStatus;
	// The model holds the current state of the properties in the dialog
	private final PairedStatusModel status;
	protected final JPanel panel;

	/**
	 * Value object for a list's paired settings, built only through the private constructor and
	 * the two factories; the distances and orientation are stored even when paired is false.
	 */
	public static class PairedStatus {
			/** Is the list paired */
		private final boolean paired;
			/** The minimum (biological) distance between the ends of a pair */
		private final int minDistance;
			/** The maximum (biological) distance between the ends of a pair */
		private final int maxDistance;
			/** The read orientation */
		private final PairedSequenceListTools.ReadOrientation readOrientation;

		/* Instances are generally immutable */
		private PairedStatus(boolean paired, int minDistance, int maxDistance, PairedSequenceListTools.ReadOrientation readOrientation) {
			this.paired = paired;
			this.minDistance = minDistance;
			this.maxDistance = maxDistance;
			this.readOrientation = readOrientation;
		}

		public static PairedStatus createNotPaired() {
			// A not-paired status still carries distances 1 and 1000 and the default orientation,
			// so the fields have starting values if the user ticks the paired box.
			return new PairedStatus(false, 1, 1000, PairedSequenceListTools.ORIENTATION);
		}

		public static PairedStatus createPaired(int minDistance, int maxDistance, PairedSequenceListTools.ReadOrientation readOrientation) {
			return new PairedStatus(true, minDistance, maxDistance, readOrientation);
		}

			/** Equality according to
			 * all non-read related data: (paired, minDistance, maxDistance, orientation)
			 */
		private boolean sameAs(PairedStatus other) {
			// A null argument, which asPairedStatus returns for incomplete paired input, never
			// matches.
			if (other == null) {
				return false;
			}
			// Two unpaired statuses match whatever distances they hold; for example, not-paired
			// 1..1000 and not-paired 5..50 are equal, so switching between unpaired states is
			// never a change.
			if (!other.isPaired()) {
				return !isPaired();
			}
			// Can only be equal if both are paired:
			return (isPaired() == other.isPaired() &&
                    this.minDistance == other.minDistance &&
                    this.getMaxDistance() == other.getMaxDistance() &&
                    this.getReadOrientation() == other.getReadOrientation());
		}

			/** Getters */

		public int getMinDistance() {
			return minDistance;
		}

		public int getMaxDistance() {
			return maxDistance;
		}

		public PairedSequenceListTools.ReadOrientation getReadOrientation() {
			return readOrientation;
		}

		public boolean isPaired() {
			return paired;
		}
	}

	/**
	 * Editable properties of the dialog, with validation of their combined state.
	 */
	private static class PairedStatusModel {

		/**
		 * The enclosing dialog binds its widgets directly to these fields.
		 */
		Property<Boolean> pairedProperty = new DefaultProperty<>("paired", Boolean.class);
		Property<Integer> minDistanceProperty = new DefaultProperty<>("minDistance", Integer.class);
		Property<Integer> maxDistanceProperty = new DefaultProperty<>("maxDistance", Integer.class);
		Property<ReadOrientation> readOrientationProperty = new DefaultProperty<>("readOrientation", ReadOrientation.class);
		/**
		 * Holds the message from updateError, or null when the current values pass its checks.
		 */
		Property<String> errorProperty = new DefaultProperty<>("error", String.class);

		/**
		 * A single event instance, with the model as its source, is reused for every notification.
		 */
		private final ChangeEvent event = new ChangeEvent(this);
		/**
		 * Copy-on-write lets a listener be added while fireChangeEvent is iterating, without a
		 * ConcurrentModificationException.
		 */
		private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();

		private PairedStatusModel(boolean paired, int minDistance, int maxDistance, ReadOrientation readOrientation) {
			// The values are set before the shared listener is attached, so these assignments
			// neither run updateError nor notify anyone.
			pairedProperty.setValue(paired);
			minDistanceProperty.setValue(minDistance);
			maxDistanceProperty.setValue(maxDistance);
			readOrientationProperty.setValue(readOrientation);

			// The error is recomputed before firing, so model listeners read an up-to-date
			// errorProperty.
			ChangeListener cl = new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					updateError();
					fireChangeEvent();
				}
			};

			pairedProperty.addChangeListener(cl);
			minDistanceProperty.addChangeListener(cl);
			maxDistanceProperty.addChangeListener(cl);
			readOrientationProperty.addChangeListener(cl);
		}

		protected final void fireChangeEvent() {
			for (ChangeListener listener : listeners) {
				listener.stateChanged(event);
			}
		}

		/**
		 * Checks run only while paired and stop at the first failure: min missing, then max
		 * missing, then max below min. For example, min 500 and max 200 gives the third message,
		 * while min 300 and max 300 passes because equal bounds are not flagged.
		 */
		private void updateError() {
			final Integer minDistance = minDistanceProperty.getValue();
			final Integer maxDistance = maxDistanceProperty.getValue();
			String newErrorProperty = null;
			if (pairedProperty.getValue()) {
				if (minDistance == null) {
					newErrorProperty = "Minimum distance must be a positive number";
				} else if (maxDistance == null) {
					newErrorProperty = "Maximum distance must be a positive number";
				} else if (maxDistance < minDistance) {
					newErrorProperty = "Maximum distance must be bigger than minimum distance";
				}
			}
			// Storing null clears any earlier error.
			errorProperty.setValue(newErrorProperty);
		}

		static PairedStatusModel fromPairedStatus(PairedStatus pairedStatus) {
			return new PairedStatusModel(pairedStatus.isPaired(), pairedStatus.getMinDistance(), pairedStatus.getMaxDistance(), pairedStatus.getReadOrientation());
		}

		/**
		 * When paired is false, the entered distances and orientation are dropped in favour of the
		 * createNotPaired defaults.
		 */
		PairedStatus asPairedStatus() {
			final Boolean paired = pairedProperty.getValue();
			final Integer minDistance = minDistanceProperty.getValue();
			final Integer maxDistance = maxDistanceProperty.getValue();
			final ReadOrientation readOrientation = readOrientationProperty.getValue();
			if (!paired) {
				// nulls are acceptable for minDistance, etc, in this case
				return PairedStatus.createNotPaired();
			}
			// not null everywhere
			if ((minDistance == null || maxDistance == null) || (readOrientation == null)) {
				// Incomplete paired input yields null instead of a status, and sameAs treats null
				// as different from any status.
				return null;
			}
			return new PairedStatus(paired, minDistance, maxDistance, readOrientation);
		}

		void addChangeListener(ChangeListener cl) {
			listeners.add(cl);
		}
	}

	protected final WarningLabel errorLabel = WarningLabel.create();


	public PairedStatusDialog(Frame owner, PairedStatus pairedListInfo, Color background) {
		super(owner, "OK", "Cancel", null);
		this.oldStatus = pairedListInfo;
		this.status = PairedStatusModel.fromPairedStatus(pairedListInfo);

		panel = new JPanel();
		// Four columns (label, growing field, label, growing field) with gaps of 5, 10 and 5
		// pixels; "wrap 4" starts a new row after every fourth cell.
		panel.setLayout(new MigLayout("wrap 4", "[]5[fill, grow]10[]5[fill, grow]", ""));

		final SelectionWidget<Boolean> pairedWidget = CheckBoxSelectionWidget.createWithLabel(WidgetId.of("paired", PAIRED_CHECKBOX_LABEL));
		// Connects the checkbox to pairedProperty, so ticking it starts the model's
		// error-and-notify chain.
		Binder.bind(pairedWidget.getSelectedItemProperty(), status.pairedProperty);
		// One CC is reused with different spans: 4 for the checkbox row here, 3 for the
		// orientation combo after its label, and 4 again for the error label.
		CC cc = new CC();
		cc.setSpanX(4);
		panel.add(pairedWidget.getComponent(), cc);

		List<JComponent> componentsToEnableDisable = new ArrayList<>();

		// Each field ties itself to its model property in its constructor, so typing updates the
		// property and, through it, the error.
		final PositiveIntegerInputField minDistance = new PositiveIntegerInputField(status.minDistanceProperty);
		minDistance.setColumns(TEXT_FIELD_COLUMNS);
		JLabel minDistanceLabel = new JLabel("Minimum distance");
		final PositiveIntegerInputField maxDistance = new PositiveIntegerInputField(status.maxDistanceProperty);
		maxDistance.setColumns(TEXT_FIELD_COLUMNS);
		JLabel maxDistanceLabel = new JLabel("Maximum distance");
		panel.add(minDistanceLabel);
		panel.add(minDistance);
		panel.add(maxDistanceLabel);
		panel.add(maxDistance);

		final String distanceTip = "<html>Paired distance is the total span of the aligned read pair, counted in reference sequence residues.<br>" +
				"The distance thus includes both of the aligned reads as well as the gap between them.</html>";
		minDistanceLabel.setToolTipText(distanceTip);
		maxDistanceLabel.setToolTipText(distanceTip);
		minDistance.setToolTipText(distanceTip);
		maxDistance.setToolTipText(distanceTip);

		final String orientationTip =
				"<html>Read orientation specifies how paired reads are meant to be aligned relative to each other:<br>" +
						"<b>Forward Forward</b>: <tt>5' -- left fwd -- right fwd -- 3'</tt><br>" +
						"<b>Forward Reverse</b>: <tt>5' -- left fwd -- right rev -- 3'</tt><br>" +
						"<b>Reverse Forward</b>: <tt>5' -- left rev -- right fwd -- 3'</tt><br>" +
						"<b>Reverse Reverse</b>: <tt>5' -- left rev -- right rev -- 3'</tt><br>" +
						"</html>";
		JLabel orientationLabel = new JLabel("Orientation");
		orientationLabel.setToolTipText(orientationTip);
		panel.add(orientationLabel);
		final WidgetId id = WidgetId.of("readOrientation", "Orientation", orientationTip);
		// The choices are limited to the orientations that PairedSequenceListTools reports as
		// valid.
		SelectionWidget<ReadOrientation> readOrientationWidget = ComboBoxSelectionWidget.createForList(id, ReadOrientation.class, Arrays.asList(PairedSequenceListTools.getValidReadOrientations()));
		Binder.bind(readOrientationWidget.getSelectedItemProperty(), status.readOrientationProperty);
		// The combo box takes its enabled state from this binding, so it is not in the list
		// toggled below, though its label is.
		Binder.bindOneWay(readOrientationWidget.getEnabledProperty(), status.pairedProperty);
		cc.setSpanX(3);
		panel.add(readOrientationWidget.getComponent(), cc);
		componentsToEnableDisable.add(minDistance);
		componentsToEnableDisable.add(minDistanceLabel);
		componentsToEnableDisable.add(maxDistance);
		componentsToEnableDisable.add(maxDistanceLabel);
		componentsToEnableDisable.add(orientationLabel);

		// Enables the distance fields, their labels and the orientation label only while paired is
		// true.
		ChangeListener cl =  new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				for (JComponent c : componentsToEnableDisable) {
					c.setEnabled(status.pairedProperty.getValue());
				}
			}
		};
		status.pairedProperty.addChangeListener(cl);
		// Called once by hand because the listener only runs on later changes; null is passed
		// because the event is never read.
		cl.stateChanged(null); //initial update

		errorLabel.setForeground(Color.RED);
		cc.setSpanX(4);
		panel.add(errorLabel, cc);

		// Registered on both errorProperty and the model, so OK is re-evaluated on every property
		// change and not only when the error text changes; canConfirm depends on the values as
		// well as on the error.
		ChangeListener errorAndChangeListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				checkValidationErrors();
			}
		};
		status.errorProperty.addChangeListener(errorAndChangeListener);
		status.addChangeListener(errorAndChangeListener);
		// This first call sets the label and the button for the starting state.
		errorAndChangeListener.stateChanged(null);

		setComponent(panel);
		setTitle("Edit Paired Information");
		setModal(true);
		setLocationRelativeTo(owner);
		pack();
	}

	/**
	 * Shows the current error in the label, or clears the label when the error is null, and
	 * enables OK according to canConfirm.
	 */
	protected void checkValidationErrors() {
		String errorMessage = this.getValidationErrorOrNull();
		errorLabel.setOrClearMessage(errorMessage);
		getConfirmButton().setEnabled(this.canConfirm());
	}

	protected String getValidationErrorOrNull() {
		return status.errorProperty.getValue();
	}

	protected boolean canConfirm() {
		String errorString = status.errorProperty.getValue();
		// OK is allowed when there is no error, or when the edited values match the starting ones.
		// For example, a list opened as paired with min 500 and max 200 shows an error but can
		// still be confirmed unchanged.
		return errorString == null || oldStatus.sameAs(status.asPairedStatus());
	}

	@Override
	protected void confirmPressed() {
		super.confirmPressed();
	}

	protected PairedStatus getPairedStatus() {
		return status.asPairedStatus();
	}

	public PairedStatus getResult() {
		// A result can only be read after the user pressed OK; any other last response leads to
		// IllegalStateException.
		if (this.getLastUserResponse() != USER_CONFIRMED) {
			throw new IllegalStateException("Cannot return result when user did not confirm");
		}
		return getPairedStatus();
	}


	/**
	 * Positive integer input field kept in sync with an integer property.
	 *
	 */
	private static class PositiveIntegerInputField extends ClcPositiveIntegerInputField {
		private static final long serialVersionUID = 1L;

		public PositiveIntegerInputField(Property<Integer> integerProperty) {
			Integer value = integerProperty.getValue();
			// The text starts from the property's value; a null value leaves the field empty.
			getTextFieldComponent().setText(value == null ? null : Integer.toString(value));
			// use a boolean to prevent that the two listeners start an infinite loop of events:
			SingleBool suppressEvents = new SingleBool(false);
			ChangeListener cl = new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					// Skips the update when the change came from this field's own typing. Swing
					// forbids changing a document from inside its own DocumentListener
					// notification, and the typed text would otherwise be rewritten with its
					// parsed value.
					if (suppressEvents.b) {
						return;
					}
					suppressEvents.b = true;
					final Integer value = integerProperty.getValue();
					getTextFieldComponent().setText(value == null ? null : Integer.toString(value));
					suppressEvents.b = false;
				}
			};
			integerProperty.addChangeListener(cl);
			// Inserts, removals and attribute changes all lead to the same update.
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
					Number validatedNumber = getValidatedNumber();
					// When getValidatedNumber yields null, the property becomes null, which
					// updateError reports as a missing distance while paired.
					integerProperty.setValue(validatedNumber == null ? null : validatedNumber.intValue());
					suppressEvents.b = false;
				}
			});

		}

	} // PositiveIntegerInputField


}
