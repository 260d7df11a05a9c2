/*
 * Shows a modal dialog that saves the current view state under a name, either for the current
 * element only or for every element of the editor's type. The OK button is enabled only while the
 * name field holds non-blank text. On confirm, the trimmed name is checked, and an existing
 * setting with the same name is replaced only if the user agrees. The state is then stored through
 * ObjectViewState or through the context. If the save succeeded and the default checkbox is
 * enabled and ticked, the name becomes the default. The layout is built in the constructor, so
 * setDefaults can run right after construction.
 */
package com.zalvevio.api.free.editors.framework.sidepanel;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.ObjectViewState;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.dialog.ClcMessages;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;
import java.util.Optional;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class SaveViewSettingsDialog extends ClcDialog {
  /**
   * The left inset of 15 indents every control below the header label.
   */
  private static final Insets INDENT = new Insets(0, 15, 5, 5);
  private static final Insets HEADER = new Insets(5, 0, 5, 0);
  private static final long serialVersionUID = 1L;
  private final SidePanelContext context;
  private final Editor editor;
  private final State viewState;
  /**
   * Existing named settings, searched by exact name to find a duplicate before saving.
   */
  private final List<ViewSettingsDialog.Setting> settings;
  private final ClcObject currentObject;
    private JPanel comp;
    private JCheckBox defaultViewCheckBox;
    private JTextField nameField;
    private JRadioButton saveLocalButton;
    private JRadioButton saveAllButton;

    SaveViewSettingsDialog(SidePanelContext context, Editor editor, State viewState, List<ViewSettingsDialog.Setting> settings, ClcObject currentObject) {
    super(context.getFrame(), "OK", "Cancel", "Help");
    this.context = context;
    this.editor = editor;
    this.viewState = viewState;
    this.settings = settings;
    this.currentObject = currentObject;
    initDialog();
  }

    private void initDialog() {
    ViewSettingsDialog.HELP_BROKER.enableHelpOnButton(getHelpButton(), ViewSettingsDialog.HELP_REFERENCE, ViewSettingsDialog.HELP_BROKER.getHelpSet());

    setTitle("Save View Settings");

    comp = new JPanel(new GridBagLayout());

    // The plural form is used in both the checkbox text and the shared-scope radio text.
    String editorName = pluralizeEditorName(editor.getName());

    JLabel saveHeaderLabel = new JLabel("View settings name");
    nameField = new JTextField();
    defaultViewCheckBox = new JCheckBox("Use as default view setting for " + editorName);
    defaultViewCheckBox.setSelected(false);
    saveAllButton = new JRadioButton("Save for use by " + editorName);
    saveAllButton.setSelected(true);
    saveLocalButton = new JRadioButton("Save for this element only");
    ButtonGroup orientationGroup = new ButtonGroup();
    orientationGroup.add(saveAllButton);
    orientationGroup.add(saveLocalButton);

    GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.LINE_START;
    c.fill = GridBagConstraints.NONE;
    c.gridx = 0;
    c.gridy = 0;
    c.insets = HEADER;
    comp.add(saveHeaderLabel, c);

    c.gridy++;
    c.insets = INDENT;
    c.fill = GridBagConstraints.HORIZONTAL;
    comp.add(nameField, c);

    c.gridy++;
    comp.add(defaultViewCheckBox, c);

    c.gridy++;
    comp.add(saveAllButton, c);

    c.gridy++;
    comp.add(saveLocalButton, c);

    setComponent(comp);
    setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
    pack();
    setLocationRelativeTo(editor.getModelView());
    nameField.requestFocusInWindow();

    // The field starts empty, so OK starts disabled until the document listener below sees text.
    getConfirmButton().setEnabled(false);

    // Keeps the default checkbox usable only while the shared scope is chosen, because a
    // per-element setting cannot be a default.
    saveAllButton.addChangeListener((e) -> {
      defaultViewCheckBox.setEnabled(saveAllButton.isSelected());
    });

    // Runs on every insert, removal or attribute change, so a name made only of spaces keeps OK
    // disabled.
    nameField.getDocument().addDocumentListener(new AnyChangeDocumentListener(() -> {
      getConfirmButton().setEnabled(!nameField.getText().isBlank());
    }));
  }

    /**
     * Lowercases first, so "Analysis" gives "analyses" and "Tracks" is returned as "tracks". Any
     * other name goes to StringTools.getCountedForm with a count of 2.
     */
    static String pluralizeEditorName(String editorName) {
    String lowerCaseName = editorName.toLowerCase();
    if ("analysis".equals(lowerCaseName)) {
      return "analyses";
    }

    if (lowerCaseName.endsWith("s")) {
      return lowerCaseName;
    }

    return StringTools.getCountedForm(2L, lowerCaseName);
  }

    /**
     * Setting the radio fires the change listener, but the setEnabled call that follows overrides
     * it. So defaultView alone decides whether the checkbox is enabled; it never ticks the
     * checkbox.
     */
    void setDefaults(String name, boolean saveAll, boolean defaultView) {
    nameField.setText(name);
    if (saveAll) {
      saveAllButton.setSelected(true);
    } else {
      saveLocalButton.setSelected(true);
    }
    defaultViewCheckBox.setEnabled(defaultView);
  }

    @Override
  protected void confirmPressed() {
    // Trimming means " Compact " is saved and compared as "Compact".
    String name = nameField.getText().trim();
    boolean settingSaved = saveSetting(name, saveAllButton.isSelected());
    // The default is recorded only after a successful save, and only while the checkbox is both
    // enabled and ticked.
    if (settingSaved && defaultViewCheckBox.isEnabled() && defaultViewCheckBox.isSelected()) {
      context.setDefaultSettingsName(name);
    }
    // Runs after the save attempt whatever its result.
    super.confirmPressed();
  }

    /**
     * Returns true only once the state has been stored. A null name fails silently, while an empty
     * or reserved name shows a warning first.
     */
    private boolean saveSetting(String settingName, boolean allElements) {
    if (settingName == null) {
      return false;
    }
    if (settingName.equals("")) {
      ClcMessages.showWarning(this.comp, "Can't save view with empty name", "Invalid Name");
      return false;
    }
    if (settingName.equals("CLC Standard Settings")) {
      ClcMessages.showWarning(this.comp, "Can't save view with name " + settingName, "Invalid Name");
      return false;
    }
    // The comparison is case-sensitive, so "compact" does not match an existing "Compact".
    Optional<ViewSettingsDialog.Setting> prevSetting = settings.stream().filter((s) -> s.getName().equals(settingName)).findAny();
    if (prevSetting.isPresent()) {
      ViewSettingsDialog.Setting existingSetting = prevSetting.get();
      // A result of 2 leaves everything untouched. Any other result removes the old setting before
      // the new one is written.
      if (ClcMessages.showConfirm(
          this.comp,
          "A view setting with this name already exists. Would you like to overwrite it?",
          "Name already exists",
          0) == 2) {
        return false;
      }
      existingSetting.remove();
    }
    // The per-element path stores the state keyed by the current object, the editor's class key
    // and the name. The shared path hands it to the context.
    if (!allElements) {
      String classKey = editor.getClassKey();
      ObjectViewState.saveViewState(currentObject, classKey, settingName, viewState, context.getManager());
    } else {
      context.updateSettings(settingName, viewState);
    }
    // Saving over the current default name clears the default. For example, re-saving "Compact"
    // without the checkbox leaves no default, whereas with the checkbox ticked confirmPressed sets
    // it again straight away.
    if (settingName.equals(context.getDefaultSettingsName())) {
      context.clearDefaultSettingsName();
    }
    return true;
  }

    /**
     * Routes all three DocumentListener callbacks to one Runnable, so any text change re-runs the
     * same check.
     */
    final class AnyChangeDocumentListener implements DocumentListener {
    private final Runnable updateListener;

    AnyChangeDocumentListener(Runnable updateListener) {
      this.updateListener = updateListener;
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
      updateListener.run();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
      updateListener.run();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
      updateListener.run();
    }
  }
}
