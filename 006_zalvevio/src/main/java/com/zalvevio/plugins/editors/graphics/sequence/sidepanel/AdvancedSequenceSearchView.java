/*
 * Builds a collapsible side-panel section of search options and synchronizes it with an
 * AdvancedSequenceSearchModel. The section holds a negative-strand checkbox and two checkboxes for
 * treating ambiguous residues as wildcards. Checkbox states move only on explicit calls:
 * updateModelFromView writes them to the model and updateViewFromModel reads them back. The
 * expanded state is also written to the model whenever the section opens or closes. Whether the
 * alphabet is complementable decides both whether the strand checkbox exists and which tooltip
 * examples are shown.
 */
package com.zalvevio.plugins.editors.graphics.sequence.sidepanel;

import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.AdvancedSequenceSearchModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.components.FlippingTitleComponent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public final class AdvancedSequenceSearchView {

    private final AdvancedSequenceSearchModel model;
    private final FlippingTitleComponent flippingTitleComponent;
    private final JLabel ambiguityTreatmentLabel;
    /**
     * Null for alphabets that are not complementable; every method checks for null before use.
     */
    private final JCheckBox includeNegativeBox;
    private final JCheckBox includeLessAmbiguousSymbolsBox;
    private final JCheckBox includeMoreAmbiguousSymbolsBox;
    /**
     * HTML list items for the tooltips. The LESS sets go with the search-term checkbox and the
     * MORE sets with the sequence checkbox, using DNA examples for complementable alphabets and
     * protein examples otherwise.
     */
    private static final String DNA_LESS_EXAMPLES = "<li>Search term residue <b>N</b> matches all sequence residues."+
            "<li>Search term residue <b>R</b> matches sequence residues <b>A</b>, " +
            "<b>G</b>, and <b>R</b>." +
            "<li>Search term residue <b>A</b> matches sequence residue <b>A</b>.";
    private static final String DNA_MORE_EXAMPLES = "<li>Search term residue <b>N</b> matches sequence residue <b>N</b>." +
            "<li>Search term residue <b>R</b> matches sequence residues <b>R</b>, " +
            "<b>D</b>, <b>V</b>, and <b>N</b>." +
            "<li>Search term residue <b>A</b> matches sequence residues <b>A</b>, " +
            "<b>R</b>, <b>M</b>, <b>W</b>, <b>D</b>, <b>H</b>, <b>V</b>, and " +
            "<b>N</b>.";
    private static final String PROTEIN_LESS_EXAMPLES = "<li>Search term residue <b>X</b> matches all sequence residues." +
            "<li>Search term residue <b>B</b> matches sequence residues <b>D</b>, " +
            "<b>N</b>, and <b>B</b>." +
            "<li>Search term residue <b>D</b> matches sequence residue <b>D</b>.";
    private static final String PROTEIN_MORE_EXAMPLES = "<li>Search term residue <b>X</b> matches sequence residue <b>X</b>." +
            "<li>Search term residue <b>B</b> matches sequence residues <b>B</b> and " +
            "<b>X</b>." +
            "<li>Search term residue <b>D</b> matches sequence residues <b>D</b>, " +
            "<b>B</b>, and <b>X</b>.";

    public AdvancedSequenceSearchView(AdvancedSequenceSearchModel model, Alphabet alphabet) {
        this.model = model;
        boolean isComplementable = alphabet.isComplementable();

        if (isComplementable) {
            includeNegativeBox = new JCheckBox("Include negative strand");
            includeNegativeBox.setFocusable(false);
        } else {
            includeNegativeBox = null;
        }
        ambiguityTreatmentLabel = new JLabel("Treat ambiguous residues as wildcards");
        includeLessAmbiguousSymbolsBox = new JCheckBox("in search term");
        includeLessAmbiguousSymbolsBox.setFocusable(false);
        includeLessAmbiguousSymbolsBox.setToolTipText("<html>Match sequence residues that are included in the search term " +
                "residues:<ul>" + (isComplementable ? DNA_LESS_EXAMPLES : PROTEIN_LESS_EXAMPLES) + "</ul></html>");
        includeMoreAmbiguousSymbolsBox = new JCheckBox("in sequence");
        includeMoreAmbiguousSymbolsBox.setFocusable(false);
        includeMoreAmbiguousSymbolsBox.setToolTipText("<html>Match sequence residues that include the search term " +
                "residues:<ul>" + (isComplementable ? DNA_MORE_EXAMPLES : PROTEIN_MORE_EXAMPLES) + "</ul></html>");
        // The order is the strand box when present, then the label, then the two wildcard boxes
        // indented one level beneath the label.
        StandardLayout panel = new StandardLayout();
        if (includeNegativeBox != null) {
            panel.addComp(includeNegativeBox);
        }
        panel.addComp(ambiguityTreatmentLabel);
        panel.addCompWithIndent(includeLessAmbiguousSymbolsBox, 1);
        panel.addCompWithIndent(includeMoreAmbiguousSymbolsBox, 1);
        flippingTitleComponent = new FlippingTitleComponent(model.getTitle(), panel, 0);
        flippingTitleComponent.setFocusable(false);
        // Only the open state is pushed to the model at once; the cast expects the property's new
        // value to be a Boolean.
        flippingTitleComponent.addPropertyChangeListener("open", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                model.setExpanded(((Boolean) evt.getNewValue()).booleanValue());
            }
        });
    }

    public JComponent getComponent() {
        return flippingTitleComponent;
    }

    public void setEnabled(boolean enabled) {
        flippingTitleComponent.setEnabled(enabled);
        ambiguityTreatmentLabel.setEnabled(enabled);
        includeMoreAmbiguousSymbolsBox.setEnabled(enabled);
        includeLessAmbiguousSymbolsBox.setEnabled(enabled);
        if (includeNegativeBox != null) {
            includeNegativeBox.setEnabled(enabled);
        }
    }

    public void updateModelFromView() {
        // Without a strand box the third argument is false. For example, a protein alphabet with
        // both wildcard boxes ticked sends set(true, true, false).
        model.set(includeLessAmbiguousSymbolsBox.isSelected(), includeMoreAmbiguousSymbolsBox.isSelected(),
                (includeNegativeBox != null && includeNegativeBox.isSelected()));
    }

    public void updateViewFromModel() {
        // The expanded state is restored along with the selections; without a strand box the
        // model's negative-strand value is not shown anywhere.
        flippingTitleComponent.setOpen(model.getExpanded());
        includeLessAmbiguousSymbolsBox.setSelected(model.includeLessAmbiguousSymbols());
        includeMoreAmbiguousSymbolsBox.setSelected(model.includeMoreAmbiguousSymbols());
        if (includeNegativeBox != null) {
            includeNegativeBox.setSelected(model.includeNegativeStrand());
        }
    }
}
