package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.gui.framework.ParameterPair;
import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLinearSequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.GraphInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.api.free.gui.components.ClcPopupMenu;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.editors.graphics.sequence.SequenceClickHandler;
import com.zalvevio.plugins.editors.graphics.sequence.SymbolGlyphPainter;
import com.zalvevio.plugins.editors.graphics.sequence.actions.ExtractConsensusSequenceAction;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;

/**
 * Info provider for creating consensus sequences from multisequence editors.
 */
public class ConsensusInfoProvider extends AbstractInfoProvider implements GraphInfoProvider, SequenceNodeFactory,
        SequenceClickHandler {

    /**
     * Renders a consensus row computed from all sequences of a multisequence editor.
     */
    public static final String ID = "ConsensusInfoProvider";
    /**
     * Indexed in step with the limit labels. Index 0 (Majority) is 0 and selects the majority
     * rule. Index 7 (IUPAC) is never read as a threshold, because getConsensusSymbol tests the
     * IUPAC label first.
     */
    private float[] thresholds = {0, 0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f, 0.0f};
    private static final String[] limitLabels = {"Majority", "50%", "60%", "70%", "80%", "90%", "100%"};
    private static final String[] limitLabelsWithIupac = {"Majority", "50%", "60%", "70%", "80%", "90%", "100%", "IUPAC"};
    private String[] activeLimitLabels;
    /**
     * Slot 0 is replaced per clone with the alphabet's most ambiguous symbol. Each instance gets
     * its own array from this initializer, so clones do not share that choice.
     */
    private String[] ambiguousSymbols = {null, "*", ".", "-", "?"};

    private ParameterPanel panel = null;
    private JComboBox<String> limitCombo;
    private JCheckBox noGapsCheckBox;
    private JComboBox<String> ambiguousCombo;
    private JLabel ambiguousLabel;
    private GlyphVector symbolGlyphs;
    private float symbolOffset;
    private SequenceTypeEditor editor;

    public ConsensusInfoProvider(WorkbenchManager wbm) {
        super(wbm);
    }

    /**
     * Show or hide a graph that has been added in this provider
     *
     * @param show whether to show or hide.
     */
    public void showGraphChanged(boolean show) {
    }

    public InfoProvider createClone(final SequenceTypeEditor editor) {
        final ConsensusInfoProvider clone = new ConsensusInfoProvider(getManager());
        clone.editor = editor;
        Alphabet alpha = null;
        if (editor.getLayoutModel().isNucleotide()) {
            alpha = AlphabetTools.getDnaAlphabet();
            // IUPAC consensus is offered only for nucleotides. Protein editors get the seven
            // limits without it.
            clone.activeLimitLabels = limitLabelsWithIupac;
        } else {
            alpha = AlphabetTools.getProteinAlphabet();
            clone.activeLimitLabels = limitLabels;
        }
        editor.getTextLayoutModel().addSidePanelListener(new SidePanelListener() {
            public void modelChanged(SidePanelModel model, SidePanelEvent e) {
                // Side panel changes, such as a font change, invalidate the cached symbol glyphs.
                clone.clearGlyphCache();
            }
        }, true);
        // The first ambiguous symbol choice is the alphabet's most ambiguous symbol
        clone.ambiguousSymbols[0] = "" + (alpha.getSymbol(alpha.getMostAmbiguousSymbolIndex()).getCharName());
        // Make sure we get a component first, this also ensures panel is created.
        clone.getGraphComponent();
        clone.clearGlyphCache();
        return clone;

    }

    /**
     * @return the name of the info provider.
     */
    public String getName() {
        return "Consensus";
    }

    /**
     * Create a root node for a specific editor.
     *
     * @param scale        The position info for the whole model.
     * @param bpp
     * @param editor       Rendering context for the node.
     * @param multiIndexer The indexer from which the consensus is made.
     * @return a drawing node based on glyph painting.
     */
    public SequentialChildNode createNode(PositionProvider scale, PositionProvider bpp, AbstractLinearSequenceTypeEditor editor, MultiIndexer multiIndexer) {
        return new SymbolGlyphPainter(scale, bpp, editor, this, multiIndexer);
    }

    /**
     * Create a description of the node.
     *
     * @param scale
     * @param bpp
     * @param editor       context, typically the graph of this should be inserted in.
     * @param multiIndexer collection of sequences that will be used to compute this.
     * @return the name of this info provider
     */
    public String describe(PositionProvider scale, PositionProvider bpp, AbstractLinearSequenceTypeEditor editor, MultiIndexer multiIndexer) {
        return getName();
    }

    /**
     * Return a component that defines a graphical view of this info
     *
     * @return a component for configuring this info provider. This view
     *         is only responsible for setting state, whereas {@link #createNode} defines code to
     *         actually show something.
     */
    public Component getGraphComponent() {
        if (panel == null) {
            limitCombo = new JComboBox<String>(activeLimitLabels);
            limitCombo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // With IUPAC the gap and ambiguous-symbol settings are ignored by
                    // getConsensusSymbol, so their controls are disabled.
                    boolean enableMods = !(limitCombo.getSelectedItem().equals("IUPAC"));
                    noGapsCheckBox.setEnabled(enableMods);
                    ambiguousCombo.setEnabled(enableMods);
                    ambiguousLabel.setEnabled(enableMods);
                    fireGraphChange();
                }
            });
            noGapsCheckBox = new JCheckBox("No gaps");
            noGapsCheckBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    fireGraphChange();
                }
            });
            ambiguousCombo = new JComboBox<String>(ambiguousSymbols);
            ambiguousCombo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The ambiguous symbol is what the glyph cache holds, so it must be rebuilt.
                    clearGlyphCache();
                    fireGraphChange();
                }
            });
            panel = new ParameterPanel();
            panel.addPair(new ParameterPair("Limit ", limitCombo));
            panel.addPair(noGapsCheckBox);
            ambiguousLabel = new JLabel("Ambiguous symbol:");
            panel.addPair(ambiguousLabel);
            panel.addPair(ambiguousCombo);
        }
        return panel;
    }

    private boolean isNoGaps() {
        return noGapsCheckBox.isSelected();
    }

    private float selectedThreshold() {
        int limitIndex = limitCombo.getSelectedIndex();
        // The combo index maps straight into thresholds, so both arrays must keep the same order.
        return thresholds[limitIndex];
    }

    public void loadModel(State s) {
        Integer limit = (Integer) s.get("limit", Integer.class);
        if (limit != null) {
            int ind = limit.intValue();
            // Saved values are combo indices, so reordering labels changes what old states mean.
            // Out-of-range indices are ignored. For example, IUPAC at index 7, saved from a
            // nucleotide editor, leaves a 7-entry protein combo unchanged.
            if (0 <= ind && ind < limitCombo.getItemCount()) {
                limitCombo.setSelectedIndex(ind);
            }
        }
        Integer ambiguous = (Integer) s.get("ambiguous", Integer.class);
        if (ambiguous != null) {
            int ind = ambiguous.intValue();
            if (0 <= ind && ind < ambiguousCombo.getItemCount()) {
                ambiguousCombo.setSelectedIndex(ind);
            }
        }
        Boolean noGaps = (Boolean) s.get("gap", Boolean.class);
        if (noGaps != null) {
            noGapsCheckBox.setSelected(noGaps.booleanValue());
        }
    }

    public State saveModel() {
        State s = new State();
        // Without a panel nothing is written, and loading then keeps the defaults.
        if (panel != null) {
            s.put("limit", limitCombo.getSelectedIndex());
            s.put("gap", noGapsCheckBox.isSelected());
            s.put("ambiguous", ambiguousCombo.getSelectedIndex());
        }
        return s;
    }

    protected void setToFactoryInternal() {
        limitCombo.setSelectedIndex(0);
        noGapsCheckBox.setSelected(false);
        ambiguousCombo.setSelectedIndex(0);
        clearGlyphCache();
    }

    public String getId() {
        return ID;
    }

    /**
     * Computes the consensus symbol at a position.
     *
     * @param indexer     the sequences and gaps on which this is computed.
     * @param position    the index in the sequences
     * @return the chosen symbol index, or -1 if there are no sequences
     */
    public byte getConsensusSymbol(MultiIndexer indexer, int position) {
        // With no sequences there is nothing to vote on. -1 marks no symbol.
        if (indexer.getSequenceCount(false, true) == 0) {
            return -1;
        }
        float limit = selectedThreshold();
        byte sym = -1;
        // Compares by label because the IUPAC entry has no meaningful threshold.
        if (limitCombo.getSelectedItem().equals("IUPAC")) {
            sym = AlignmentTools.getConsensusSymbolIndex(indexer, position);
        } else if (limit == 0) {
            if (isNoGaps()) {
                sym = AlignmentTools.getConsensusSymbolIndexNoAmbiguousMajorityRuleIgnoreGaps(indexer, position);
            } else {
                sym = AlignmentTools.getConsensusSymbolIndexNoAmbiguousMajorityRule(indexer, position);
            }
        } else {
            if (isNoGaps()) {
                sym = AlignmentTools.getConsensusSymbolIndexNoAmbiguousLimitIgnoreGaps(indexer, position, limit);
            } else {
                sym = AlignmentTools.getConsensusSymbolIndexNoAmbiguousLimit(indexer, position, limit);
            }
        }
        return sym;
    }

    public void handleClick(SequenceTypeEditor editor, MultiIndexer parts, MouseEvent m) {
        // Clicking the consensus row offers extraction of the consensus as a sequence, at the
        // mouse position.
        ExtractConsensusSequenceAction ca = new ExtractConsensusSequenceAction(parts, this);
        ca.init(editor.getManager());
        JPopupMenu menu = new ClcPopupMenu();
        menu.add(ca);
        menu.show(m.getComponent(), m.getX(), m.getY());
    }

    private void clearGlyphCache() {
        symbolGlyphs = null;
    }

    public GlyphVector getGlyphVector(FontRenderContext frc) {
        if (symbolGlyphs == null) {
            // Built lazily for the current font and render context, then reused until
            // clearGlyphCache.
            symbolGlyphs = editor.getTextLayoutModel().getFont().createGlyphVector(frc, (String) ambiguousCombo.getSelectedItem());
            // Negative half width, so adding it to a column center draws the symbol centered.
            symbolOffset = -(float) symbolGlyphs.getLogicalBounds().getCenterX();
        }
        return symbolGlyphs;
    }

    public float getGlyphOffset() {
        return symbolOffset;
    }

}
