/*
 * Builds the box-plot side-panel controls: three checkboxes for median line, mean line and
 * outliers, plus integer and decimal fields for the box percentile and whisker factor. Checkbox
 * changes go straight to the BoxPlotSidePanelModel setters. Field values pass through a validation
 * manager that checks the range, shows status text in a label below the field, and commits only
 * valid input. When the view is refreshed from the model, checkbox events are ignored and the
 * validation managers are deactivated. This keeps values written into the controls from being sent
 * back to the model.
 */
package com.zalvevio.api.clc.editors.graph.boxplot;

import com.zalvevio.api.clc.editors.graph.DefaultPlotSidePanelView;
import com.zalvevio.api.clc.gui.framework.ParameterPair;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.gui.components.inputvalidation.ClcDoubleInputField;
import com.zalvevio.api.free.gui.components.inputvalidation.ClcIntegerInputField;
import com.zalvevio.api.free.gui.components.inputvalidation.ClcValidatedInputField;
import com.zalvevio.api.free.gui.components.inputvalidation.ClcValidationManager;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

/**
 * 
 * Visual components for the side-panel for box plots. Right now, this is kept as simple as can be, by simply adding components (checkboxes and two
 * input fields) to the view.
 * 
 */
public class BoxPlotSidePanelView extends DefaultPlotSidePanelView {

	private static final long serialVersionUID = 6434225743802271541L;

	private final JCheckBox showOutliersBox;

	private final JCheckBox showMedianLineBox = new JCheckBox("Draw median line");

	private final JCheckBox showMeanLineBox;

	private final ClcIntegerInputField boxWidthPercentileField;

	private final ClcDoubleInputField whiskersRangeField;

	private final PercentileClcValidationManager percentileValidationManager;

	private final DoubleClcValidationManager whiskersRangeValidationManager;

	public BoxPlotSidePanelView(final BoxPlotSidePanelModel model) {
		super(model);

		showMedianLineBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// isUpdatingViewFromModel is set while the view copies model values into the
				// controls; returning here keeps that copy from calling the setter again.
				if (isUpdatingViewFromModel)
					return;
				model.setShowMedianLine(showMedianLineBox.isSelected());
			}
		});
		view.addPair(showMedianLineBox);

		showMeanLineBox = new JCheckBox("Draw mean line");
		showMeanLineBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (isUpdatingViewFromModel)
					return;
				model.setShowMeanLine(showMeanLineBox.isSelected());
			}
		});
		view.addPair(showMeanLineBox);

		showOutliersBox = new JCheckBox("Show outliers");
		showOutliersBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (isUpdatingViewFromModel)
					return;
				model.setShowOutliers(showOutliersBox.isSelected());
			}
		});
		view.addPair(showOutliersBox);

		boxWidthPercentileField = new ClcIntegerInputField();
		JLabel percentileValidationLabel = new JLabel();
		// The anonymous subclass supplies where a valid value goes and how the panel reacts when
		// the status label text changes.
		percentileValidationManager = new PercentileClcValidationManager(boxWidthPercentileField, percentileValidationLabel) {
			protected void commitToModel(Integer percentile) {
				model.setBoxWidthPercentile(percentile);
			}

			protected void labelChanged() {
				// The label's text, and so its size, changes, so the layout is redone and the
				// panel repainted.
				BoxPlotSidePanelView.this.revalidate();
				BoxPlotSidePanelView.this.repaint();
			}
		};
		// Enabling the manager attaches its checks to the field enlisted in its constructor.
		percentileValidationManager.setEnabled(true);

		whiskersRangeField = new ClcDoubleInputField();
		JLabel whiskersRangeValidationLabel = new JLabel();
		whiskersRangeValidationManager = new DoubleClcValidationManager(whiskersRangeField, whiskersRangeValidationLabel) {
			protected void commitToModel(Double whiskersRange) {
				model.setWhiskersRangeFactor(whiskersRange);
			}

			protected void labelChanged() {
				BoxPlotSidePanelView.this.revalidate();
				BoxPlotSidePanelView.this.repaint();
			}
		};
		whiskersRangeValidationManager.setEnabled(true);

		boxWidthPercentileField.setColumns(3);
		boxWidthPercentileField
				.setToolTipText("Integer, p, specifying the height of the box. The box extends from the p'th to the (100-p)'th percentile of the data values.");
		view.addPair(new ParameterPair("Box borders percentile", boxWidthPercentileField), 0);
		// The status label gets its own pair with an empty caption, added right after its field's
		// pair.
		view.addPair(new ParameterPair("", percentileValidationLabel));

		whiskersRangeField.setColumns(3);
		whiskersRangeField
				.setToolTipText("Factor, r, specifying the limits of the whiskers. They extend to r times the height of the box beyond the box limits.");
		view.addPair(new ParameterPair("Whiskers range factor", whiskersRangeField), 0);
		view.addPair(new ParameterPair("", whiskersRangeValidationLabel));
	}

	@Override
	protected void updateViewInternal(SidePanelModel model) {
		super.updateViewInternal(model);
		BoxPlotSidePanelModel bpspm = (BoxPlotSidePanelModel) model;
		// Deactivating both managers before setValue stops the programmatic values from being
		// validated and committed back to the model; they are reactivated at the end.
		percentileValidationManager.setActive(false);
		whiskersRangeValidationManager.setActive(false);
		boxWidthPercentileField.setValue(bpspm.getBoxWidthPercentile());
		whiskersRangeField.setValue(bpspm.getWhiskersRangeFactor());
		showMedianLineBox.setSelected(bpspm.getShowMedianLine());
		showMeanLineBox.setSelected(bpspm.getShowMeanLine());
		showOutliersBox.setSelected(bpspm.getShowOutliers());
		percentileValidationManager.setActive(true);
		whiskersRangeValidationManager.setActive(true);
	}

	/**
	 * Validates the box percentile field and, on success, passes the value to commitToModel;
	 * subclasses decide what commitToModel and labelChanged do.
	 */
	private static abstract class PercentileClcValidationManager extends ClcValidationManager {

		private final ClcIntegerInputField percentileField;
		private final JLabel statusLabel;

		public PercentileClcValidationManager(ClcIntegerInputField percentileField, JLabel statusLabel) {
			this.percentileField = percentileField;
			this.statusLabel = statusLabel;
			enlistField(percentileField);
		}

		protected boolean canValidate(List<ClcValidatedInputField> fields) {
			// Accepts 1 to 49 only: 25 gives a box from the 25th to the 75th percentile, while 50
			// or more would make the lower bound meet or pass the upper one.
			return percentileField.getValue() > 0 && percentileField.getValue() < 50;
		}

		protected void activated() {
			statusLabel.setText(" ");
			labelChanged();
		}

		protected void errorFound(ClcValidatedInputField invalidField) {
			statusLabel.setForeground(Color.RED);
			// A null field gets the range message; otherwise the field's own label and reason are
			// shown.
			if (invalidField == null) {
				statusLabel.setText("Input must be between 1 and 49");
			} else {
				statusLabel.setText(invalidField.getLabel().getText() + ": " + invalidField.getIllegalReason());
			}
			labelChanged();
		}

		protected void suspended() {
			statusLabel.setForeground(Color.BLACK);
			statusLabel.setText("<html><i>Awaiting input...</i></html>");
			labelChanged();
		}

		@Override
		protected void validated() {
			statusLabel.setForeground(Color.BLACK);
			// The status reads "Updating view..." while the model updates and redraws, then is
			// blanked once commitToModel returns.
			statusLabel.setText("<html><i>Updating view...</i></html>");
			labelChanged();
			commitToModel(percentileField.getValue());
			statusLabel.setText(" ");
			labelChanged();
		}

		protected abstract void commitToModel(Integer percentile);

		protected abstract void labelChanged();

	}

	/**
	 * Same flow as the percentile manager, but for the decimal whisker factor, with only a lower
	 * bound.
	 */
	private static abstract class DoubleClcValidationManager extends ClcValidationManager {

		private final ClcDoubleInputField whiskersRangeField;
		private final JLabel statusLabel;

		public DoubleClcValidationManager(ClcDoubleInputField whiskersRangeField, JLabel statusLabel) {
			this.whiskersRangeField = whiskersRangeField;
			this.statusLabel = statusLabel;
			enlistField(whiskersRangeField);
		}

		protected boolean canValidate(List<ClcValidatedInputField> fields) {
			// Any positive factor passes; for example 1.5 lets the whiskers reach 1.5 box heights
			// past each box edge, while 0 or a negative value is rejected.
			return whiskersRangeField.getValue() > 0;
		}

		protected void activated() {
			statusLabel.setText(" ");
			labelChanged();
		}

		protected void errorFound(ClcValidatedInputField invalidField) {
			statusLabel.setForeground(Color.RED);
			if (invalidField == null) {
				statusLabel.setText("Input must be > 0");
			} else {
				statusLabel.setText(invalidField.getLabel().getText() + ": " + invalidField.getIllegalReason());
			}
			labelChanged();
		}

		protected void suspended() {
			statusLabel.setForeground(Color.BLACK);
			statusLabel.setText("<html><i>Awaiting input...</i></html>");
			labelChanged();
		}

		@Override
		protected void validated() {
			statusLabel.setForeground(Color.BLACK);
			statusLabel.setText("<html><i>Updating view...</i></html>");
			labelChanged();
			// The field value is handed to the model only after canValidate has passed.
			commitToModel(whiskersRangeField.getValue());
			statusLabel.setText(" ");
			labelChanged();
		}

		protected abstract void commitToModel(Double whiskersRange);

		protected abstract void labelChanged();

	}

}
