/*
 * Presents the consensus track of an alignment editor in the interactive workbench. It owns the
 * Swing controls for the consensus settings and the right-click menu, while the settings and the
 * consensus calculation live in the shared ConsensusInfoProviderModel. Control changes are written
 * into the model, and model reloads are pushed back into the controls, so the two stay in step.
 * Mouse handling reaches popup through the interactive factory that the constructor installs on
 * the model.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.gui.framework.ParameterPair;
import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.AlignmentPopupListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.GraphInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.gui.components.ClcPopupMenu;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.editors.graphics.sequence.actions.ExtractConsensusSequenceAction;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;

/**
 * A node provider that provides a consensus for the alignment. The selected "limit"
 * affects how large the fraction of a symbol must be to be included in the consensus.
 */
public class ConsensusInfoProvider extends AbstractInfoProvider<ConsensusInfoProviderModel> implements GraphInfoProvider,
        AlignmentGraphNodeProvider, AlignmentPopupListener {
  /**
   * Built lazily by getGraphComponent; the combo boxes, check box and label below are created
   * together with it and stay null until then.
   */
  private ParameterPanel graphPanel = null;
  private JComboBox<String> limitBox;
  private JCheckBox gapBox;
  private JComboBox<String> ambiguousBox;
  private JLabel ambiguousLabel;

  public ConsensusInfoProvider(WorkbenchManager manager, ConsensusInfoProviderModel infoProviderModel) {
    super(manager, infoProviderModel);
    // Copies the model's stored values into the widgets whenever the model is reloaded;
    // reloadFromInfoProviderModel dereferences the widgets without a check, so they must exist by
    // then.
    infoProviderModel.addReloadModelListener(() -> reloadFromInfoProviderModel());
    // Installs the factory that makes mouse listeners calling back into this provider's popup;
    // getConsensusInfoProviderFactory throws until some factory is set.
    infoProviderModel.setConsensusInfoProviderFactory(new ConsensusInfoProviderInteractiveFactory(this));
  }

  private void reloadFromInfoProviderModel() {
    // Setting the selection fires the combo box action listeners, which write the index back into
    // the model and refresh the enabled state of the other controls.
    limitBox.setSelectedIndex(infoProviderModel.getLimitIndex());
    ambiguousBox.setSelectedIndex(infoProviderModel.getAmbiguousGlyphsIndex());
    gapBox.setSelected(infoProviderModel.disallowConsensusGaps());
  }

  @Override
  public InfoProvider createClone(SequenceTypeCanvasRendererContext canvasRendererContext) {
    ConsensusInfoProviderModel modelClone = infoProviderModel.createClone(canvasRendererContext.getEditorModel());
    ConsensusInfoProvider clone = new ConsensusInfoProvider(getManager(), modelClone);
    // Creating the widgets here means a later model reload on the clone finds them in place rather
    // than null.
    clone.getGraphComponent(); // build the graph panel components
    return clone;
  }

  @Override
  public String getName() {
    return infoProviderModel.getName();
  }


  @Override
  public Component getGraphComponent() {
    if (graphPanel == null) {
      // Limit
      limitBox = new JComboBox<>(infoProviderModel.getLimitNames());
      limitBox.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          infoProviderModel.setLimitIndex(limitBox.getSelectedIndex());
          // The IUPAC branch of the model's getSymbol never reads the gap flag, so the gap and
          // ambiguous-symbol controls are greyed out while IUPAC is selected.
          boolean enabled = !(limitBox.getSelectedItem().equals(ConsensusInfoProviderModel.IUPAC_STRING));
          gapBox.setEnabled(enabled);
          ambiguousBox.setEnabled(enabled);
          ambiguousLabel.setEnabled(enabled);
        }
      });
      gapBox = new JCheckBox("No gaps");
      gapBox.addActionListener(new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
          infoProviderModel.setDisallowConsensusGaps(gapBox.isSelected());
        }
      });
      // Option 0 is the alphabet's most ambiguous symbol, filled in by the model's createClone;
      // the remaining options are fixed marker strings.
      ambiguousBox = new JComboBox<>(infoProviderModel.getAmbiguousGlyphs());
      ambiguousBox.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          infoProviderModel.setAmbiguousGlyphsIndex(ambiguousBox.getSelectedIndex());
        }
      });
      graphPanel = new ParameterPanel();
      graphPanel.addPair(new ParameterPair("Limit ", limitBox));
      graphPanel.addPair(gapBox);
      ambiguousLabel = new JLabel("Ambiguous symbol:");
      graphPanel.addPair(ambiguousLabel);
      graphPanel.addPair(ambiguousBox);
    }
    return graphPanel;
  }


  @Override
  public String getId() {
    return infoProviderModel.getId();
  }

  @Override
  public void popup(SequenceTypeCanvasRendererContext canvasRendererContext, MultiIndexer multiIndexer, MouseEvent event) {
    // Get menu from action
    SequenceTypeEditor editor = (SequenceTypeEditor)canvasRendererContext;
    // The context must be a SequenceTypeEditor, or the cast above throws ClassCastException; the
    // action is given the clicked indexer and this provider's model.
    ExtractConsensusSequenceAction action = new ExtractConsensusSequenceAction(multiIndexer, getInfoProviderModel());
    action.init(editor.getManager());
    JPopupMenu menu = new ClcPopupMenu();
    menu.add(action);
    menu.show(event.getComponent(), event.getX(), event.getY());
  }

  @Override
  public AlignmentGraphNodeProviderModel getNodeProviderModel() {
    // The same model object serves both as the info provider model and as the alignment graph node
    // provider model.
    return infoProviderModel;
  }

}
