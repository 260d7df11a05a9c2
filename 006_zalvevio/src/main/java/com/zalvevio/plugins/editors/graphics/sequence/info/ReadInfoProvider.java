/*
 * Adds a "Colors" chooser to a sequence plot that shows stacked read counts, and keeps that
 * chooser and the plot's enabled state in step with a ReadInfoProviderModel. Choices made in the
 * combo box are written to the model as a color index. When the model reloads, the selection is
 * read back and the panels are enabled only if read data was found.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.gui.framework.ParameterPair;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractSequencePlotInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequenceGraphNodeProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequenceGraphNodeProviderModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

/** Lets you graphically display elements (N, A, G, etc) on a line on a small strip above the sequence. */
public class ReadInfoProvider extends AbstractSequencePlotInfoProvider<ReadInfoProviderModel> implements SequenceGraphNodeProvider {

  private JComboBox<String> colorBox;
  /**
   * Reads the model's current color index before the action listener is attached, so this first
   * selection does not write back to the model.
   */
  ReadInfoProvider(WorkbenchManager manager, ReadInfoProviderModel infoProviderModel) {
    super(manager, infoProviderModel);
    // Runs whenever the model reloads its settings, so the combo box and enabled state follow
    // loaded or reset values.
    infoProviderModel.addReloadModelListener(() -> reloadFromInfoProviderModel());
    colorBox = new JComboBox<String>(ReadInfoProviderModel.COLOR_DISPLAY_NAMES);
    colorBox.setSelectedIndex(infoProviderModel.getColorIndex());
    colorBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The combo box positions match ReadInfoProviderModel.COLOR_DISPLAY_NAMES, so the selected
        // position is stored directly as the color index.
        infoProviderModel.setColorIndex(colorBox.getSelectedIndex());
      }
    });
    graphPanel.addPair(new ParameterPair("Colors", colorBox));
  }

  private void reloadFromInfoProviderModel() {
    colorBox.setSelectedIndex(infoProviderModel.getColorIndex());
    setEnabled(infoProviderModel.isReadInfoPresent());
  }

  /**
   * Greys out the color panels and the graph together when the edited sequences carry no read
   * counts.
   */
  private void setEnabled(boolean enabled) {
    bgColorPanel.setEnabled(enabled);
    fgColorPanel.setEnabled(enabled);
    getGraphComponent().setEnabled(enabled);
  }

  public InfoProvider createClone(SequenceTypeCanvasRendererContext canvasRendererContext) {
    // The cloned model checks the new editor's sequences for read data again, and it starts from
    // the default color index rather than copying this one.
    ReadInfoProviderModel modelClone = infoProviderModel.createClone(canvasRendererContext.getEditorModel());
    return new ReadInfoProvider(getManager(), modelClone);
  }

  public String getId() {
    return infoProviderModel.getId();
  }

  public String getName() {
    return infoProviderModel.getName();
  }

  public String getGraphLabel() {
    return "Stacked read count";
  }

  public SequenceGraphNodeProviderModel getNodeProviderModel() {
    return infoProviderModel;
  }

}
