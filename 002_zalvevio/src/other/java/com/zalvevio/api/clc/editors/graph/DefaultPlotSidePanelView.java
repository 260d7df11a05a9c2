/*
 * Builds the side panel controls for a plot. Two combo boxes write their selected index straight
 * into the model's tick type and tick lines. Min and max fields for each axis commit a range only
 * after validation. Each axis has a validation manager that checks its pair of fields, reports the
 * outcome in a status label and calls back into the panel to relayout. updateViewInternal copies
 * model values back into all widgets and mutes the managers while it sets the range fields.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.gui.framework.ParameterPair;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.gui.components.inputvalidation.ClcDoubleInputField;
import com.zalvevio.api.free.gui.components.inputvalidation.ClcValidatedInputField;
import com.zalvevio.api.free.gui.components.inputvalidation.ClcValidationManager;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;

/** Side panel view for the tick settings and axis ranges of a plot. */
public class DefaultPlotSidePanelView extends AbstractPlotSidePanelView
{

    private static final long serialVersionUID = -4790280054666827329L;

    /** Possible locations of ticks */
    private final JComboBox<String> tickTypeBox=new JComboBox<>(new String[]{
        "Outside","Inside"
    });
    
    /** Lines related to ticks */
    private final JComboBox<String> tickLinesBox;
    
    private final ClcDoubleInputField horMaxField;
    private final ClcDoubleInputField horMinField;
    private final ClcDoubleInputField verMaxField;
    private final ClcDoubleInputField verMinField;
    
    private final RangeClcValidationManager horRangeValidationManager;
    private final RangeClcValidationManager verRangeValidationManager;

    public DefaultPlotSidePanelView(final DefaultPlotSidePanelModel model)
    {
        super(model);

        // Tick box
        tickTypeBox.addItemListener(new ItemListener(){
            public void itemStateChanged(ItemEvent e)
            {
                // Returns early while isUpdatingViewFromModel is set, so a selection changed
                // during that time is not written back to the model; index 0 is Outside and 1 is
                // Inside.
                if (isUpdatingViewFromModel)
                {
                    return;
                }
                model.setTickType(tickTypeBox.getSelectedIndex());
            }

        });
        view.addPair(new ParameterPair("Tick type",tickTypeBox));

        // Tick lines
        tickLinesBox = new JComboBox<>(new String[]{"None", "Major ticks"});
        tickLinesBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (isUpdatingViewFromModel)
                {
                    return;
                }
                // Index 0 stores None and 1 stores Major ticks, and the discrete axis node draws
                // grid lines only when this value is 1.
                model.setTickLines(tickLinesBox.getSelectedIndex());
            }
        });
        view.addPair(new ParameterPair("Tick lines at", tickLinesBox));
        
        horMinField=new ClcDoubleInputField();
        horMaxField=new ClcDoubleInputField();
        verMinField=new ClcDoubleInputField();
        verMaxField=new ClcDoubleInputField();
        final JLabel horStatusLabel=new JLabel();
        final JLabel verStatusLabel=new JLabel();
        // Ties the generic validation to the horizontal axis: a valid pair becomes the model's
        // horizontal range, and each status text change triggers revalidate and repaint so the
        // panel layout follows the label's new size.
        horRangeValidationManager=new RangeClcValidationManager(horMinField,horMaxField,horStatusLabel){
            @Override
            protected void commitToModel(AxisRange range)
            {
                model.setHorRange(range);
            }
            
            @Override
            protected void labelChanged()
            {
                DefaultPlotSidePanelView.this.revalidate();
                DefaultPlotSidePanelView.this.repaint();
            }
        };
        horRangeValidationManager.setEnabled(true);
        verRangeValidationManager=new RangeClcValidationManager(verMinField,verMaxField,verStatusLabel){
            @Override
            protected void commitToModel(AxisRange range)
            {
                model.setVerRange(range);
            }
            
            @Override
            protected void labelChanged()
            {
                DefaultPlotSidePanelView.this.revalidate();
                DefaultPlotSidePanelView.this.repaint();
            }
        };
        verRangeValidationManager.setEnabled(true);
            
        // Both managers exist and are enabled either way, but an axis's fields and status label
        // join the panel only when the model allows that range to change.
        if(model.isHorRangeModifiable()){
            horMinField.setColumns(8);
            horMaxField.setColumns(8);
            horMinField.setToolTipText("Smallest value on horizontal axis.");
            horMaxField.setToolTipText("Largest value on horizontal axis.");
            view.addPair(new JLabel("Horizontal axis range"));
            view.addPair(new ParameterPair("Min", horMinField),1);
            view.addPair(new ParameterPair("Max", horMaxField),1);
            view.addPair(new ParameterPair("",horStatusLabel));
        }
        if (model.isYRangeModifiable()){
            verMinField.setColumns(8);
            verMaxField.setColumns(8);
            verMinField.setToolTipText("Smallest value on vertical axis.");
            verMaxField.setToolTipText("Largest value on vertical axis.");
            view.addPair(new JLabel("Vertical axis range"));
            view.addPair(new ParameterPair("Min", verMinField),1);
            view.addPair(new ParameterPair("Max", verMaxField),1);
            view.addPair(new ParameterPair("",verStatusLabel));
        }
    }

    protected void updateViewInternal(SidePanelModel m)
    {
        super.updateViewInternal(m);

        final DefaultPlotSidePanelModel model=(DefaultPlotSidePanelModel)m;
        if (model.getTickType()!=tickTypeBox.getSelectedIndex())
        {
            tickTypeBox.setSelectedIndex(model.getTickType());
        }
        if (model.getTickLines() != tickLinesBox.getSelectedIndex()) {
            tickLinesBox.setSelectedIndex(model.getTickLines());
        }
        // Both managers are set inactive around these four writes, because the fields change one
        // at a time: going from 0..10 to 20..30, the pair passes through 20..10, which fails
        // canValidate.
        horRangeValidationManager.setActive(false);
        verRangeValidationManager.setActive(false);
        horMinField.setValue(model.getHorRange().getMin());
        horMaxField.setValue(model.getHorRange().getMax());
        verMinField.setValue(model.getVerRange().getMin());
        verMaxField.setValue(model.getVerRange().getMax());
        horRangeValidationManager.setActive(true);
        verRangeValidationManager.setActive(true);
    }

    /**
     * Validates one axis's min and max fields together, with canValidate requiring min <= max. The
     * callback hooks turn each outcome into status label text. Subclasses supply where a valid
     * range goes and how the panel reacts to label changes.
     */
    private static abstract class RangeClcValidationManager extends ClcValidationManager
    {

        private final ClcDoubleInputField minField;
        private final ClcDoubleInputField maxField;
        private final JLabel statusLabel;

        public RangeClcValidationManager(ClcDoubleInputField minField,ClcDoubleInputField maxField,JLabel statusLabel)
        {
            this.minField=minField;
            this.maxField=maxField;
            this.statusLabel=statusLabel;
            enlistField(minField);
            enlistField(maxField);
        }
        
        @Override
        protected boolean canValidate(List<ClcValidatedInputField> fields)
        {
            return minField.getValue()<=maxField.getValue();
        }

        @Override
        protected void activated()
        {
            // The HTML non-breaking space keeps the label one text line tall instead of empty when
            // there is nothing to report.
            statusLabel.setText("<html>&nbsp;</html>");
            labelChanged();
        }

        @Override
        protected void errorFound(ClcValidatedInputField field) {
            statusLabel.setForeground(Color.RED);
            // A null field is reported as the min/max order error; otherwise the field's own label
            // text and reason are shown.
            if(field==null){
                statusLabel.setText("maximum cannot be less than minimum");
            }else{
                statusLabel.setText(field.getLabel().getText()+": "+field.getIllegalReason());
            }
            labelChanged();
        }

        @Override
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
            // The status reads Updating view while the range is committed, then blanks again, and
            // labelChanged runs after each text change so the panel relays out.
            commitToModel(AxisRange.createNonEmptyRange(minField.getValue(), maxField.getValue()));
            statusLabel.setText("<html>&nbsp;</html>");
            labelChanged();
        }

        protected abstract void commitToModel(AxisRange range);

        protected abstract void labelChanged();

    }

}
