/*
 * Builds a side-panel form for branch settings the first time it is needed: branch length font,
 * line color, line width, curvature, minimum added length and a show-lengths toggle. Each control
 * is bound to the branch layout model through a synchronizer. Every synchronizer goes into one
 * list, and updateUI pushes the current model values into all of them. The constructor registers a
 * listener on the tree layout model that calls updateUI on each change. getComponent and updateUI
 * both call createUI, which does nothing once the panel exists.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import com.zalvevio.api.clc.gui.framework.ParameterPair;
import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.api.free.gui.components.ColorPickerLabel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class BranchLayoutView extends SidePanelView {

    /**
     * Every control reads its value from this model and writes edits back to it.
     */
    private final BranchLayoutModel branchLayoutModel;
    private final TreeLayoutModel treeModel;
    private final TreeEditorIF treeEditor;
    /**
     * Holds each control and wrapper in the order createUI adds them; updateUI calls modelChanged
     * on each, so anything left out of this list is never refreshed.
     */
    private final List<SidePanelModelViewSynchronizer> modelSynchronizers = new ArrayList<SidePanelModelViewSynchronizer>();
    /**
     * Null until the first createUI call; createUI uses it as its built-once flag.
     */
    private ParameterPanel panel = null;
    private static final long serialVersionUID = -6750202605020485341L;

    /**
     * The superclass gets the branch model, while the extra listener on the tree model keeps the
     * controls, including their enabled state, in step with tree layout changes.
     */
    public BranchLayoutView( WorkbenchManager workbenchManager, final BranchLayoutModel branchLayoutModel, final TreeLayoutModel treeModel, final TreeEditorIF treeEditor ) {
        super( branchLayoutModel );
        this.branchLayoutModel = branchLayoutModel;
        treeModel.addSidePanelListener( new SidePanelListener() {
            @Override
            public void modelChanged( SidePanelModel model, SidePanelEvent e ) {
                // updateUI ignores its argument and refreshes every synchronizer regardless of
                // which model changed.
                updateUI( treeModel );
            }
        }, true );
        this.treeModel = treeModel;
        this.treeEditor = treeEditor;
    }

    @Override
    public JComponent getComponent() {
        // Repeated calls return the same panel instance rather than building a new one.
        createUI();

        return panel;
    }

    private void createUI() {
        if( panel == null ) {
            panel = new ParameterPanel();

            // The same font model is passed as both of the first two arguments.
            SidePanelModelViewSynchronizer.FontSelector branchLengthFontSelectorPanel = new SidePanelModelViewSynchronizer.FontSelector( branchLayoutModel.getBranchLengthFontModel(), branchLayoutModel.getBranchLengthFontModel(), "Branch length font settings" );
            modelSynchronizers.add( branchLengthFontSelectorPanel );
            panel.addPair( branchLengthFontSelectorPanel );

            // color
            SidePanelModelViewSynchronizer.ColorPicker primaryColorReferenceComponent
                    = new SidePanelModelViewSynchronizer.ColorPicker("Choose the line color") {

                private static final long serialVersionUID = 1L;
                // Like every control below, modelChanged copies the model value into the control
                // and componentChanged writes the control's value back to the model.
                @Override
                public void modelChanged() {
                    setColor( branchLayoutModel.getLineColor() );
                }
                @Override
                public void componentChanged() {
                    branchLayoutModel.setLineColor( getColor() );
                }
            };
            // The picker is registered on its own as well as through its wrapper below, so both
            // are refreshed.
            modelSynchronizers.add( primaryColorReferenceComponent );
            // The color row is wrapped in a shadower that reports shadowing whenever the metadata
            // layout model has a branch color category set.
            NodeSettingsView.MetadataShadower labelledColor =
                    new NodeSettingsView.MetadataShadower( createColorComponent( primaryColorReferenceComponent,
                            "Line color" ) ) {
                        private static final long serialVersionUID = 1L;
                        @Override
                        public boolean metadataIsShadowing() {
                            return treeEditor.getMetadataLayoutModel().getBranchColorCategory() != null;
                        }
                    };
            modelSynchronizers.add( labelledColor );
            panel.addPair( labelledColor );

            // width
            SidePanelModelViewSynchronizer.ComboBox lineWidth =
             new SidePanelModelViewSynchronizer.ComboBox( BranchLayoutModel.POSSIBLE_LINE_WIDTHS ) {
                private static final long serialVersionUID = 1L;
                @Override
                public void modelChanged() {
                    // The model stores a position in POSSIBLE_LINE_WIDTHS, not a width, so the
                    // combo box items must stay in that array's order.
                    setSelectedIndex( branchLayoutModel.getLineWidthIndex() );
                }
                @Override
                public void componentChanged() {
                    branchLayoutModel.setLineWidthIndex( getSelectedIndex() );
                }
            };
            modelSynchronizers.add( lineWidth );
            panel.addPair( getLabelled( lineWidth, new JLabel( "Line width" ) ) );

            // Curvature
            SidePanelModelViewSynchronizer.Slider curvature = new SidePanelModelViewSynchronizer.Slider( 0,100,50 ) {
                private static final long serialVersionUID = 1L;

                @Override
                public void modelChanged() {
                   setValue( branchLayoutModel.getCurveRadius() );
                }

                @Override
                public void componentChanged() {
                    branchLayoutModel.setCurveRadius( getValue() );
                }
            };
            modelSynchronizers.add( curvature );
            final ParameterPair curvaturePair = new ParameterPair( "Curvature ", curvature );
            // Registered as a synchronizer so every updateUI re-asks the current layout strategy;
            // it disables the whole pair, label and slider, when curvature is unused.
            modelSynchronizers.add( new SidePanelModelViewSynchronizer.JComponentDisabler( curvaturePair ) {
                private static final long serialVersionUID = 1L;

                @Override
                public boolean shouldDisable() {
                    return !treeModel.getLayoutStrategy().usesCurvature();
                }
            } );
            // Fixes the slider's preferred size at 150 by 20 pixels so the row keeps a steady
            // width.
            curvature.setPreferredSize( new Dimension( 150, 20 ) );
            panel.addPair( curvaturePair );

            // Minimum branch length
            SidePanelModelViewSynchronizer.Slider minLength = new SidePanelModelViewSynchronizer.Slider( 0, 100, 50 ) {
                private static final long serialVersionUID = 1L;

                @Override
                public void modelChanged() {
                    setValue( branchLayoutModel.getAddLineLength() );
                }

                @Override
                public void componentChanged() {
                    branchLayoutModel.setAddLineLength( getValue() );
                }
            };
            modelSynchronizers.add( minLength );
            final ParameterPair minLengthPair = new ParameterPair( "Min. length ", minLength );
            // Same pattern as curvature, keyed to whether the layout strategy can add line length.
            modelSynchronizers.add( new SidePanelModelViewSynchronizer.JComponentDisabler( minLengthPair ) {
                private static final long serialVersionUID = 1L;

                @Override
                public boolean shouldDisable() {
                    return !treeModel.getLayoutStrategy().canAddLineLength();
                }
            } );
            minLength.setPreferredSize( new Dimension( 150, 20 ) );
            panel.addPair( minLengthPair );

            // show branch lengths
            SidePanelModelViewSynchronizer.CheckBox showBranchLength = new SidePanelModelViewSynchronizer.CheckBox( "Show branch lengths" ) {
                private static final long serialVersionUID = 1L;

                @Override
                public void modelChanged() {
                    setSelected( branchLayoutModel.showBranchLengths() );
                }

                @Override
                public void componentChanged() {
                    branchLayoutModel.setShowBranchLengths( isSelected() );
                }
            };
            modelSynchronizers.add( showBranchLength );
            panel.addPair( showBranchLength );
        }
    }
    /**
     * Lays out a fixed-size color swatch in column 0 and the title label in column 1; the picker's
     * own text is cleared so only the title shows.
     */
    private JPanel createColorComponent(ColorPickerLabel picker, String title) {
        JPanel colorBox = new JPanel();
        GridBagConstraints gridBagConstraints =
                new GridBagConstraints( 0, 0, 1, 1, 0d, 1d,
                                                                                      GridBagConstraints.WEST,
                                                                                      GridBagConstraints.HORIZONTAL,
                                                                                      new Insets( 0, 0, 0, 5 ), 0,
                                                                                      0 );
        picker.setText( "" );
        picker.setPreferredSize( new Dimension( 25, 15 ) );
        colorBox.setLayout( new GridBagLayout() );
        // The constructor values are partly overwritten here: weightx 0 and fill NONE keep the
        // 25x15 swatch from stretching, and the right inset of 5 leaves a gap before the label.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.weightx = 0d;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        colorBox.add( picker, gridBagConstraints );
        // The label takes all extra width and is placed with no insets.
        gridBagConstraints.gridx = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1d;
        gridBagConstraints.insets = new Insets( 0, 0, 0, 0 );
        colorBox.add( new JLabel( title ), gridBagConstraints );
        return colorBox;
    }

    /**
     * Puts the label and the component on one row; both have weightx 1, so spare width is split
     * between them, and REMAINDER ends the row after the component. The local panel shadows the
     * field of the same name.
     */
    private JPanel getLabelled( JComponent temp, JLabel label ) {
        final JPanel panel = new JPanel();
        final GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1;
        panel.setLayout( new GridBagLayout() );
        panel.add( label, constraints );
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        panel.add( temp, constraints );
        return panel;
    }

    /**
     * Builds the panel if needed, then refreshes each synchronizer in registration order, so a
     * disabler runs after the control it wraps.
     */
    public void updateUI( SidePanelModel model ) {
        createUI();
        for( SidePanelModelViewSynchronizer modelSynchronizer: modelSynchronizers ) {
            modelSynchronizer.modelChanged();
        }
    }
}
