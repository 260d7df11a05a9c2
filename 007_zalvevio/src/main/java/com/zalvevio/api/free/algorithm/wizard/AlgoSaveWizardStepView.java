/*
 * Swing panel for the result-handling step: radio buttons for the three SaveAction values plus a
 * hidden fourth button in the same ButtonGroup, a subfolders-per-batch checkbox and a create-log
 * checkbox. Listeners push each user choice into AlgoSaveWizardStepModel setters, and updateUI
 * pulls model state back into the controls, so the model is the single place the choice is stored.
 * When the model reports save options disabled, updateUI disables the controls and selects the
 * hidden button, so none of the visible choices shows as selected.
 */
package com.zalvevio.api.free.algorithm.wizard;

import com.zalvevio.api.free.algorithm.wizard.AlgoSaveWizardStepModel.SaveAction;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepLayout;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Shows the choices about handling results, with a 4th hidden button that can show 'nothing' selected.
 */
public class AlgoSaveWizardStepView extends ClcWizardStepView {
  /**
   * The button shows the longer label only while saving in the input folder is enabled, both at
   * construction and in updateUI.
   */
  private static final String SAVE_IN_NEW_LOCATION_TEXT = "Save in specified location";
  private static final String SAVE_TEXT = "Save";

  protected ClcWizardStepLayout panel;
  protected StandardLayout resultPanel;
  protected JRadioButton openButton;
  protected JRadioButton saveInputFolderButton;
  protected JRadioButton saveNewLocationButton;
  protected JPanel separateFoldersPanel;
  
  
  /**
   * Never added to a panel; selecting it deselects the others, since a ButtonGroup offers no other
   * way to show no selection.
   */
  private JRadioButton hiddenButton;
  protected JCheckBox separateFoldersBox;
  private JLabel warningLabel;
  private JCheckBox makeLogBox;
  
  public AlgoSaveWizardStepView(AlgoSaveWizardStepModel model) {
    super(model);
    init();
  }
  
  protected void init() {
    separateFoldersBox = new JCheckBox("Create subfolders per batch unit");
    separateFoldersBox.setName("create.subfolders");
    separateFoldersBox.setToolTipText("Create subfolders in the selected location for each batch unit");
    openButton = new JRadioButton("Open");
    openButton.setName("Open");
    openButton.setToolTipText("Open the results");
    openButton.setMnemonic('O');
    openButton.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        // Reacts only to SELECTED; the deselection event of the previous button is ignored.
        if (e.getStateChange() == ItemEvent.SELECTED)
          getSaveModel().setSaveAction(SaveAction.OPEN);
      }
    });
    
    saveInputFolderButton = new JRadioButton("Save in input folder");
    saveInputFolderButton.setName("save.inputfolder");
    saveInputFolderButton.setToolTipText("Save the results in the input folder");
    
    saveInputFolderButton.addItemListener(e-> {
      if (e.getStateChange() == ItemEvent.SELECTED)
        getSaveModel().setSaveAction(SaveAction.SAVE_INPUT_FOLDER);
    });
    
    // The label is picked from the model at construction and recomputed by updateUI.
    saveNewLocationButton = new JRadioButton(getSaveModel().saveInInputFolderEnabled() ? SAVE_IN_NEW_LOCATION_TEXT : SAVE_TEXT);
    saveNewLocationButton.setName("save.newlocation");
    saveNewLocationButton.setToolTipText("Save the results in a new location");
    saveNewLocationButton.setMnemonic('S');
    
    // Unlike the other buttons, this one also handles deselection, so the subfolder box is
    // disabled when another action is chosen.
    saveNewLocationButton.addItemListener(e -> {
      boolean saveNewLocationSelected = e.getStateChange() == ItemEvent.SELECTED;
      onSaveNewLocationSelected(saveNewLocationSelected);
    });
    
    separateFoldersBox.addItemListener(e -> {
      // The model ignores this unless the action is SAVE_NEW_LOCATION.
      getSaveModel().setUseSeparateFolders(separateFoldersBox.isSelected());
    });
    //hidden button to have 'none' option
    hiddenButton = new JRadioButton();
    ButtonGroup bg = new ButtonGroup();
    bg.add(openButton);
    bg.add(saveInputFolderButton);
    bg.add(saveNewLocationButton);
    bg.add(hiddenButton);
    
    panel = new ClcWizardStepLayout(); 
    panel.setName("save.panel");
    warningLabel = new JLabel("");
    
    // The widest preferred width is applied to all three buttons so they line up.
    int width = Math.max(Math.max(openButton.getPreferredSize().width, saveInputFolderButton.getPreferredSize().width), saveNewLocationButton.getPreferredSize().width);
    openButton.setPreferredSize(new Dimension(width, openButton.getPreferredSize().height));
    saveInputFolderButton.setPreferredSize(new Dimension(width, saveInputFolderButton.getPreferredSize().height));
    saveNewLocationButton.setPreferredSize(new Dimension(width, saveNewLocationButton.getPreferredSize().height));

    resultPanel = new StandardLayout();
    resultPanel.addComps(openButton, warningLabel);
    resultPanel.addComp(saveInputFolderButton);
    resultPanel.addComp(saveNewLocationButton);
    JPanel indentedSeparateFoldersPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    // The strut indents the subfolder checkbox by 6 pixels under the radio buttons.
    indentedSeparateFoldersPanel.add(Box.createHorizontalStrut(6));
    separateFoldersPanel = new JPanel();
    separateFoldersPanel.setLayout(new BoxLayout(separateFoldersPanel, BoxLayout.Y_AXIS));
    separateFoldersPanel.add(separateFoldersBox);
    indentedSeparateFoldersPanel.add(separateFoldersPanel);
    resultPanel.addComp(indentedSeparateFoldersPanel);

    panel.addComponentGroup("Result handling", resultPanel);

    makeLogBox = new JCheckBox("Create log");
    makeLogBox.setName("create.log");
    makeLogBox.setMnemonic('l');
    makeLogBox.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        final boolean b = e.getStateChange() == ItemEvent.SELECTED;
        getSaveModel().setMakeLog(b);
      }
    });

    StandardLayout logPanel = new StandardLayout();
    logPanel.addComp(makeLogBox);
    panel.addComponentGroup("Log handling", logPanel);
 
  }
  
  /**
   * Protected hook, so subclasses can add reactions to the new-location choice.
   */
  protected void onSaveNewLocationSelected(boolean saveNewLocationSelected) {
    if (saveNewLocationSelected){
      getSaveModel().setSaveAction(SaveAction.SAVE_NEW_LOCATION);
    }
    separateFoldersBox.setEnabled(saveNewLocationSelected);
  }  
  
  private AlgoSaveWizardStepModel getSaveModel() {
    return (AlgoSaveWizardStepModel) getModel();
  }
  
  public boolean commit() {
    return true;
  }
  
  @Override
  public void updateUI() {
    // The checkbox is set from the model only while the option is offered; a hidden box keeps its
    // old selection.
    boolean useSeparateFoldersOption = getSaveModel().useSeparateFoldersOption();
    separateFoldersBox.setVisible(useSeparateFoldersOption);
    saveInputFolderButton.setVisible(getSaveModel().saveInInputFolderEnabled());
    saveNewLocationButton.setText(getSaveModel().saveInInputFolderEnabled() ? SAVE_IN_NEW_LOCATION_TEXT : SAVE_TEXT);
    if (useSeparateFoldersOption) {
      separateFoldersBox.setSelected(getSaveModel().useSeparateFolders());
    }
    SaveAction saveAction = getSaveModel().getSaveAction();

    // setSelected fires the item listeners, which call setSaveAction with the value already
    // stored, a no-op in the model.
    openButton.setSelected(saveAction == SaveAction.OPEN);
    saveInputFolderButton.setSelected(saveAction == SaveAction.SAVE_INPUT_FOLDER);
    saveNewLocationButton.setSelected(saveAction == SaveAction.SAVE_NEW_LOCATION);
    // Editable only for a new location and only when subfolders are not forced.
    separateFoldersBox.setEnabled(saveAction == SaveAction.SAVE_NEW_LOCATION && !getSaveModel().isForceSubfolderCreationPerBatch());
    makeLogBox.setSelected(getSaveModel().makeLog());
    
    // Runs last so it overrides the settings above. Clearing the log box fires its listener, which
    // also sets makeLog false in the model.
    if (getSaveModel().areSaveOptionsDisabled()) {
      openButton.setEnabled(false);
      saveInputFolderButton.setVisible(false);
      saveNewLocationButton.setEnabled(false);
      saveNewLocationButton.setText(SAVE_TEXT);
      hiddenButton.setSelected(true);
      makeLogBox.setEnabled(false);
      makeLogBox.setSelected(false);
    }
  }
  
  public JComponent getUI() {
    return panel;
  }

  public void showWarning(String message) {
    // The red colour stays set for any later message.
    warningLabel.setForeground(Color.red);
    warningLabel.setText(message);
  }

  /*
   * Disables the option to open results.
   */
  public void setSaveOnly(boolean saveOnly) {
    // Selection is not changed here; the model's setSaveOnly moves the action away from OPEN.
    openButton.setEnabled(!saveOnly);
  }
  
  public void disableLogOption(boolean disable) {
    makeLogBox.setEnabled(!disable);
    if (disable) {
      // Checking the box fires its listener, which sets makeLog true in the model.
      makeLogBox.setSelected(true);
    }
  }
}
