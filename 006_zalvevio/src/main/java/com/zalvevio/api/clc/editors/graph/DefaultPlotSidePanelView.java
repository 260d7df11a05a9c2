/*
 * Side panel where the user sets the tick style, the tick lines and the horizontal and vertical
 * axis ranges of a plot. The two combo boxes write their selected index straight into the model,
 * except while isUpdatingViewFromModel is set. Each axis has a min field, a max field and a status
 * label, all watched by one RangeClcValidationManager. That manager checks that min is not above
 * max, reports the outcome in the label and, on success, hands an AxisRange to the model.
 * updateViewInternal copies the model back into the widgets, and it switches both range managers
 * inactive while it writes the four field values.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.AxisScaleType;
import com.zalvevio.api.clc.gui.framework.ParameterPair;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.gui.components.inputvalidation.ClcDoubleInputField;
import com.zalvevio.api.free.gui.components.inputvalidation.ClcPositiveDoubleInputField;
import com.zalvevio.api.free.gui.components.inputvalidation.ClcValidatedInputField;
import com.zalvevio.api.free.gui.components.inputvalidation.ClcValidationManager;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;

public class DefaultPlotSidePanelView extends AbstractPlotSidePanelView{
	private static final long serialVersionUID = -4790280054666827329L;

	/**
	 * The selected index is the tick type stored in the model: 0 is "Outside" and 1 is "Inside".
	 * updateViewInternal selects by the same index, so the item order here must match the model's
	 * values.
	 */
	private final JComboBox<String> tickTypeBox;
	private final JComboBox<String> tickLinesBox;

	private final ClcDoubleInputField horMaxField;
	private final ClcDoubleInputField horMinField;
	private final ClcDoubleInputField verMaxField;
	private final ClcDoubleInputField verMinField;

	private final RangeClcValidationManager horRangeValidationManager;
	private final RangeClcValidationManager verRangeValidationManager;

	public DefaultPlotSidePanelView(final DefaultPlotSidePanelModel model){
		super(model);

		tickTypeBox=new JComboBox<>(new String[]{"Outside","Inside"});
		tickTypeBox.addItemListener(new ItemListener(){
			@Override
			public void itemStateChanged(final ItemEvent e){
				// Selection changes made while the view is being refreshed from the model are not
				// forwarded, so a refresh does not write the same value back into the model.
				if(isUpdatingViewFromModel){
					return;
				}
				model.setTickType(tickTypeBox.getSelectedIndex());
			}
		});

		view.addPair(new ParameterPair("Tick type",tickTypeBox));

		// As with the tick type, the index is the stored value: 0 is "None" and 1 is "Major
		// ticks".
		tickLinesBox=new JComboBox<>(new String[]{"None","Major ticks"});
		tickLinesBox.addItemListener(new ItemListener(){
			@Override
			public void itemStateChanged(final ItemEvent e){
				if(isUpdatingViewFromModel){
					return;
				}
				model.setTickLines(tickLinesBox.getSelectedIndex());
			}
		});

		view.addPair(new ParameterPair("Tick lines at",tickLinesBox));

		// The scale types are read once, here, so the kind of each min field is fixed for the life
		// of the view. A log axis gets a min field that accepts only positive numbers.
		final AxisScaleType horScaleType=model.getHorScaleType();
		horMinField=createMinField(horScaleType);
		horMaxField=createMaxField(horScaleType);

		final AxisScaleType verScaleType=model.getVerScaleType();
		verMinField=createMinField(verScaleType);
		verMaxField=createMaxField(verScaleType);

		final JLabel horRangeValidationLabel=new JLabel();
		final JLabel verRangeValidationLabel=new JLabel();

		// labelChanged lays out and repaints the whole panel because a new status text can change
		// the label's size. commitToModel is the only point where a checked horizontal range
		// reaches the model.
		horRangeValidationManager=new RangeClcValidationManager(horMinField,horMaxField,horRangeValidationLabel){
			@Override
			protected void labelChanged(){
				DefaultPlotSidePanelView.this.revalidate();
				DefaultPlotSidePanelView.this.repaint();
			}
			@Override
			protected void commitToModel(final AxisRange range){
				model.setHorRange(range);
			}
		};

		horRangeValidationManager.setEnabled(true);

		verRangeValidationManager=new RangeClcValidationManager(verMinField,verMaxField,verRangeValidationLabel){
			@Override
			protected void labelChanged(){
				DefaultPlotSidePanelView.this.revalidate();
				DefaultPlotSidePanelView.this.repaint();
			}
			@Override
			protected void commitToModel(final AxisRange range){
				model.setVerRange(range);
			}
		};

		verRangeValidationManager.setEnabled(true);

		// Fields and managers for both axes exist in every case, but a pair and its status label
		// are added to the panel only when the model allows that range to be changed.
		if(model.isHorRangeModifiable()){
			horMinField.setColumns(8);
			horMaxField.setColumns(8);

			horMinField.setToolTipText("Smallest value on horizontal axis.");
			horMaxField.setToolTipText("Largest value on horizontal axis.");

			view.addPair(new JLabel("Horizontal axis range"));
			view.addPair(new ParameterPair("Min",horMinField),1);
			view.addPair(new ParameterPair("Max",horMaxField),1);
			view.addPair(new ParameterPair("",horRangeValidationLabel));
		}

		if(model.isYRangeModifiable()){
			verMinField.setColumns(8);
			verMaxField.setColumns(8);

			verMinField.setToolTipText("Smallest value on vertical axis.");
			verMaxField.setToolTipText("Largest value on vertical axis.");

			view.addPair(new JLabel("Vertical axis range"));
			view.addPair(new ParameterPair("Min",verMinField),1);
			view.addPair(new ParameterPair("Max",verMaxField),1);
			view.addPair(new ParameterPair("",verRangeValidationLabel));
		}
	}


	/**
	 * LINEAR gives a field that takes any double and LOG gives a positive-only field. Any other
	 * scale type throws IllegalArgumentException while the view is being built.
	 */
	private static ClcDoubleInputField createMinField(final AxisScaleType scaleType){
		switch(scaleType){
			case LINEAR:
				return new ClcDoubleInputField();
			case LOG:
				return new ClcPositiveDoubleInputField();
			default:
				throw new IllegalArgumentException("Unsupported scale-type");
		}
	}


	/**
	 * scaleType is not used: the max field is a plain double field on every scale.
	 */
	private static ClcDoubleInputField createMaxField(final AxisScaleType scaleType){
		return new ClcDoubleInputField();
	}


	@Override
	protected void updateViewInternal(final SidePanelModel model){
		super.updateViewInternal(model);

		// The cast assumes this view is only ever refreshed from a DefaultPlotSidePanelModel; any
		// other model throws ClassCastException.
		final DefaultPlotSidePanelModel dpspm=(DefaultPlotSidePanelModel) model;

		// The selection is set only when it differs from the model.
		if(dpspm.getTickType()!=tickTypeBox.getSelectedIndex()){
			tickTypeBox.setSelectedIndex(dpspm.getTickType());
		}

		if(dpspm.getTickLines()!=tickLinesBox.getSelectedIndex()){
			tickLinesBox.setSelectedIndex(dpspm.getTickLines());
		}

		// The four values are written one at a time, so a pair can briefly mix old and new bounds.
		// For example, when the range goes from 0..10 to 20..30, writing min=20 while max is still
		// 10 gives min > max. The managers are switched inactive before the writes and active
		// again only after all four.
		horRangeValidationManager.setActive(false);
		verRangeValidationManager.setActive(false);

		horMinField.setValue(dpspm.getHorRange().getMin());
		horMaxField.setValue(dpspm.getHorRange().getMax());
		verMinField.setValue(dpspm.getVerRange().getMin());
		verMaxField.setValue(dpspm.getVerRange().getMax());

		horRangeValidationManager.setActive(true);
		verRangeValidationManager.setActive(true);
	}

	/**
	 * Validation manager for one min/max pair that shows its state in statusLabel. Subclasses
	 * supply the relayout step (labelChanged) and the destination of a valid range
	 * (commitToModel).
	 */
	private abstract static class RangeClcValidationManager extends ClcValidationManager{
		private final ClcDoubleInputField minField;
		private final ClcDoubleInputField maxField;
		private final JLabel statusLabel;

		public RangeClcValidationManager(final ClcDoubleInputField minField,final ClcDoubleInputField maxField,final JLabel statusLabel){
			super();
			this.minField=minField;
			this.maxField=maxField;
			this.statusLabel=statusLabel;

			enlistField(minField);
			enlistField(maxField);
		}

		/**
		 * Minimum should be less than or equal to maximum
		 */
	@Override
	protected boolean canValidate(final List<ClcValidatedInputField> fields){
			// Equal bounds pass; for example, min 5 and max 5 are accepted.
			return minField.getValue()<=maxField.getValue();
		}

		@Override
		protected void activated(){
			// A non-breaking space rather than empty text keeps the label one line tall, so the
			// layout does not jump when a message appears.
			statusLabel.setText("<html>&nbsp;</html>");
			labelChanged();
		}

		@Override
		protected void errorFound(final ClcValidatedInputField invalidField){
			// invalidField == null => min > max
			statusLabel.setForeground(Color.RED);
			if(invalidField==null){
				statusLabel.setText("maximum cannot be less than minimum");
			}else{
				// An error in a single field shows that field's label text followed by the reason
				// it gives.
				statusLabel.setText(invalidField.getLabel().getText()+": "+invalidField.getIllegalReason());
			}
			labelChanged();
		}

		@Override
		protected void suspended(){
			statusLabel.setForeground(Color.BLACK);
			statusLabel.setText("<html><i>Awaiting input...</i></html>");
			labelChanged();
		}

		@Override
		protected void validated(){
			// "Updating view..." is shown before the commit and cleared after it, with a relayout
			// at each step, so the text is visible while the model update runs.
			statusLabel.setForeground(Color.BLACK);
			statusLabel.setText("<html><i>Updating view...</i></html>");
			labelChanged();
			commitToModel(AxisRange.createNonEmptyRange(minField.getValue(),maxField.getValue()));
			statusLabel.setText("<html>&nbsp;</html>");
			labelChanged();
		}

		protected abstract void labelChanged();

		protected abstract void commitToModel(AxisRange range);
	}
}
