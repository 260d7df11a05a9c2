/*
 * Shows a modal dialog that lists the named view settings available to one editor. The user can
 * delete a setting, mark one as the default, and export or import settings files. getSettingNames
 * builds the list from three sources in order: per-type settings held by the SidePanelContext,
 * per-object settings stored on the first element being edited, and one factory-default entry.
 * Each entry is a Setting subclass whose remove targets its own store. Every change ends in
 * updateSettingsList, which rebuilds the ViewSettingsList table, and the table's selection
 * listener enables buttons by the selected entry's SaveState.
 */
package com.zalvevio.api.free.editors.framework.sidepanel;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.ObjectViewState;
import com.zalvevio.api.free.framework.help.HelpFetcher;
import com.zalvevio.api.free.gui.components.FileChooserFactory;
import com.zalvevio.api.free.gui.dialog.BusyWindow;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.help.HelpBroker;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;

/**
 * A dialog for managing available view settings. For each view setting given by
 * its name, a table shows how it is saved and whether it shall be automatically
 * applied for an element.
 */
public final class ViewSettingsDialog extends ClcDialog {

  private static final int DEFAULT_BUTTON_HEIGHT = 24;

  static final String HELP_REFERENCE = HelpFetcher.fetchHelpReference("ViewSettingsDialog");

  static final HelpBroker HELP_BROKER = HelpFetcher.fetchHelpBrooker("ZalveVioHelp");

  private static final Insets EMPTY_INSETS = new Insets(0, 0, 0, 0);

  private static final long serialVersionUID = 1L;

  private static final Insets INDENT = new Insets(0, 15, 5, 5);

  private static final Insets HEADER = new Insets(5, 0, 5, 0);

  /**
   * Both file choosers use this filter, and the export path gets the VSF suffix appended so the
   * filter can list the file later.
   */
  private static final ClcFileFilter FILTER = new ClcFileFilter(new String[]{"vsf"}, "View settings file (.vsf)");

  private static final String VSF = ".vsf";

  /**
   * Child key inside a setting's State that holds the editor's extra view state, read back in
   * Setting.apply.
   */
  static final String ADDITIONAL_VIEW_SETTINGS_KEY = "additionalViewSettings";

  private final SidePanelContext context;

  private final Editor editor;

  private final List<SidePanelView> views;

  private final Dimension defaultButtonSize;

  // container
  private final JPanel comp;

  /**
   * Built once in the constructor and appended to every rebuilt list, so the same instance is the
   * last row each time.
   */
  private final Setting factoryDefaultSetting;

  private final ViewSettingsList viewSettingsList;

  public ViewSettingsDialog(final SidePanelContext context, final Editor editor, final List<SidePanelView> views) {
    super(context.getFrame(), "Close", null, "Help");
    this.context = context;
    this.editor = editor;
    this.views = views;
    defaultButtonSize = new Dimension(120, DEFAULT_BUTTON_HEIGHT);
    // Must be assigned before updateSettingsList runs below, because getSettingNames appends this
    // entry to the list.
    factoryDefaultSetting = createFactoryDefaultSetting();
    setTitle("Manage View Settings");

    // setup container
    comp = new JPanel(new GridBagLayout());

    String editorName = StringUtils.uncapitalize(editor.getName());
    final JLabel settingsListLabel = new JLabel(String.format("View settings for %s", SaveViewSettingsDialog.pluralizeEditorName(editorName)));

    final JButton removeButton = createButton(new RemoveAction());
    // Starts disabled because no row is selected yet; the selection listener turns it on once the
    // user picks a row.
    removeButton.setEnabled(false);
    final JButton setAsDefaultButton = createButton(new SetAsDefaultAction());
    setAsDefaultButton.setEnabled(false);
    // Import and export get a wider size than the 120-pixel default used by the other two buttons.
    JButton importButton = createButton(getImportAction(), new Dimension(185, DEFAULT_BUTTON_HEIGHT));
    JButton exportButton = createButton(getExportAction(), new Dimension(185, DEFAULT_BUTTON_HEIGHT));

    viewSettingsList = new ViewSettingsList();
    viewSettingsList.getSelectionModel().addListSelectionListener(e -> {
      Optional<Setting> selection = viewSettingsList.getSelectedSetting();
      // No selection is treated as NONE, which disables both buttons.
      SaveState saveState = selection.isPresent() ? selection.get().getSaveState() : SaveState.NONE;
      // Only per-type and per-object entries can be deleted; the factory entry cannot.
      boolean removeEnabled = (saveState == SaveState.TYPE || saveState == SaveState.OBJECT);
      removeButton.setEnabled(removeEnabled);
      boolean setAsDefaultEnabled = (saveState == SaveState.TYPE) || (saveState == SaveState.FACTORY);
      setAsDefaultButton.setEnabled(setAsDefaultEnabled);
    });

    final JScrollPane scrollableViewSettingsList = new JScrollPane(viewSettingsList);
    // Fills the table while the dialog is built, so an editor with no open element makes
    // getCurrentObject throw IllegalStateException out of this constructor.
    updateSettingsList();

    final Dimension prefSize = new Dimension(500, 150);
    scrollableViewSettingsList.setPreferredSize(prefSize);
    scrollableViewSettingsList.setMinimumSize(prefSize);

    // Rows are placed by advancing c.gridy: header at row 0, list and buttons at rows 1 and 2, a
    // strut at row 3, then export and import at rows 4 and 5 in column 1.
    GridBagConstraints c = new GridBagConstraints();
    c.weightx = 0.5;
    c.weighty = 0.5;
    c.anchor = GridBagConstraints.LINE_START;
    c.fill = GridBagConstraints.NONE;
    c.gridwidth = 2;
    c.gridheight = 1;
    c.gridx = 0;
    c.gridy = 0;
    addHeader(settingsListLabel, c);
    addViewSettings(scrollableViewSettingsList, removeButton, setAsDefaultButton, c);
    // The strut still carries the HEADER insets that addHeader left on c.
    comp.add(Box.createVerticalStrut(5), c);
    c.gridy++;
    addAction(exportButton, c);
    addAction(importButton, c);

    setComponent(comp);
    setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
    pack();
    setLocationRelativeTo(editor.getModelView());
    getConfirmButton().requestFocusInWindow();

    // register help topic
    HELP_BROKER.enableHelpOnButton(getHelpButton(), HELP_REFERENCE, HELP_BROKER.getHelpSet());
  }

  /**
   * Adds one full-width row with header insets and moves the shared row counter down by one.
   */
  private void addHeader(final JLabel header, final GridBagConstraints c) {
    c.insets = HEADER;
    comp.add(header, c);
    c.gridy++;
  }

  /**
   * Uses its own constraints so the list can fill horizontally without changing c. It takes two
   * rows, the list and then a right-aligned button panel, and advances c.gridy by 2 to match.
   */
  private void addViewSettings(final JComponent comp, final JButton removeButton, final JButton setAsDefaultButton,
                               final GridBagConstraints c) {
    GridBagConstraints con = new GridBagConstraints();
    con.weightx = c.weightx;
    con.weighty = c.weighty;
    con.gridwidth = GridBagConstraints.REMAINDER;
    con.gridheight = 1;
    con.gridy = c.gridy;
    con.fill = GridBagConstraints.HORIZONTAL;
    con.anchor = GridBagConstraints.LINE_START;
    con.insets = INDENT;
    this.comp.add(comp, con);

    con.gridy++;
    con.fill = GridBagConstraints.NONE;
    con.anchor = GridBagConstraints.LINE_END;
    con.gridwidth = GridBagConstraints.REMAINDER;

    final JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 5));
    buttonPanel.add(removeButton);
    buttonPanel.add(Box.createHorizontalStrut(5), con);
    buttonPanel.add(setAsDefaultButton);
    this.comp.add(buttonPanel, con);
    c.gridy += 2;
  }

  /**
   * Puts one button in column 1, under the list's indent, and advances the shared row counter by
   * one.
   */
  private void addAction(final JButton button, final GridBagConstraints c) {
    GridBagConstraints con = new GridBagConstraints();
    con.weightx = c.weightx;
    con.weighty = c.weighty;
    con.gridheight = 1;
    con.gridy = c.gridy;
    con.gridx = 1;
    con.fill = GridBagConstraints.NONE;
    con.anchor = GridBagConstraints.LINE_START;
    con.insets = INDENT;
    this.comp.add(button, con);
    c.gridy++;
  }

  final class RemoveAction extends DefaultClcAction {

    private static final long serialVersionUID = 1L;

    @Override
    public String getClassKey() {
      return "remove_view_action";
    }

    @Override
    public String getName() {
      return "Delete";
    }

    @Override
    protected void execute(final ActionEvent e) throws Exception {
      Optional<Setting> setting = viewSettingsList.getSelectedSetting();
      if (setting.isPresent()) {
        // Deletion goes ahead only when showConfirm returns 3; any other result leaves the setting
        // in place.
        if (ClcMessages.showConfirm(comp, "Are you sure you want to delete the view setting " + setting.get().getName()
                                          + "?", "Delete view setting", 0) != 3) {
          return;
        }
        setting.get().remove();
        // Clearing the default here keeps the context from naming a setting that no longer exists.
        if (setting.get().name.equals(context.getDefaultSettingsName())) {
          context.clearDefaultSettingsName();
        }
        updateSettingsList();
      }
    }
  }

  final class SetAsDefaultAction extends DefaultClcAction {

    private static final long serialVersionUID = 1L;

    @Override
    public String getClassKey() {
      return "set_as_default_action";
    }

    @Override
    public String getName() {
      return "Set as Default";
    }

    @Override
    protected void execute(final ActionEvent e) throws Exception {
      Optional<Setting> setting = viewSettingsList.getSelectedSetting();
      SaveState saveState = setting.isPresent() ? setting.get().getSaveState() : SaveState.NONE;
      if (saveState == SaveState.TYPE || saveState == SaveState.FACTORY) {
        // Choosing the factory entry clears the stored name instead of saving one; the table then
        // marks the factory row because the default name is null.
        if (saveState == SaveState.FACTORY) {
          context.clearDefaultSettingsName();
        } else {
          context.setDefaultSettingsName(setting.get().getName());
        }
        updateSettingsList();
      }
    }

  }

  /**
   * Rereads the default name and all settings on every call, so the table matches the stores after
   * any delete, default change or import.
   */
  private void updateSettingsList() {
    viewSettingsList.setSettings(context.getDefaultSettingsName(), getSettingNames());
    revalidate();
    repaint();
  }


  private ClcAction getExportAction() {
    return new DefaultClcAction() {

      private static final long serialVersionUID = 1L;

      @Override
      public String getClassKey() {
        return "export_view_action";
      }

      @Override
      public String getName() {
        return "Export View Settings…";
      }

      @Override
      protected void execute(final ActionEvent e) throws Exception {
        // Stops before any file dialog when the export dialog returns null; the returned State is
        // captured for the background runnable.
        State newState = ExportViewSettings.showExportDialog(CreateList.of(editor), editor.getManager());
        if (newState == null)
          return;
        // Creating the file chooser
        JFileChooser chooser = new FileChooserFactory.JFileChooserBuilder().done();
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        chooser.setMultiSelectionEnabled(false);
        chooser.addChoosableFileFilter(FILTER);

        // Showing the file chooser
        int option = chooser.showDialog(comp, "Export");

        File file = chooser.getSelectedFile();
        if ((file != null) && (option == JFileChooser.APPROVE_OPTION)) {
          String path = file.getAbsolutePath();
          // Appends the suffix only when it is missing, so a chosen path of /tmp/mine becomes
          // /tmp/mine.vsf while /tmp/mine.vsf stays unchanged.
          if (!path.endsWith(VSF)) {
            path = path + VSF;
          }
          final File newFile = new File(path);
          // The write runs inside a BusyWindow; the cast relies on this dialog's window being a
          // JDialog.
          BusyWindow.showBusyMessage("Exporting", (JDialog) SwingUtilities.windowForComponent(comp), new Runnable() {
            @Override
            public void run() {
              try {
                OutputStream stream = new FileOutputStream(newFile);
                XMLEncoder encoder = new XMLEncoder(stream);
                // Writes the serializable form of the state, which the import action decodes back
                // and accepts only as a HashMap.
                encoder.writeObject(newState.asSerializable());
                encoder.close();
              } catch (FileNotFoundException error) {
                ClcLogger.UserInterface.error("Problem exporting editor settings", error);
                ClcMessages.createWarning(editor.getComponent(), "Export failed. File not found.", "Error");
              }
            }

          });
        }
      }
    };
  }

  private ClcAction getImportAction() {
    return new DefaultClcAction() {

      private static final long serialVersionUID = 1L;

      @Override
      public String getClassKey() {
        return "import_view_action";
      }

      @Override
      public String getName() {
        return "Import View Settings…";
      }

      @Override
      protected void execute(final ActionEvent e) throws Exception {
        // Creating the file chooser
        JFileChooser chooser = new FileChooserFactory.JFileChooserBuilder().setReadOnly(true).done();
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        chooser.setMultiSelectionEnabled(false);
        chooser.setApproveButtonText("Import");
        chooser.addChoosableFileFilter(FILTER);
        chooser.setFileFilter(FILTER);

        // Showing the file chooser
        int option = chooser.showOpenDialog(comp);

        File file = chooser.getSelectedFile();
        if ((file != null) && (option == JFileChooser.APPROVE_OPTION)) {
          BusyWindow.showBusyMessage("Importing", (JDialog) SwingUtilities.windowForComponent(comp), new Runnable() {
            @Override
            public void run() {
              try {
                InputStream stream = new FileInputStream(file);
                XMLDecoder decoder = new XMLDecoder(stream);

                // Only the first object in the file is read.
                Object o = decoder.readObject();
                decoder.close();
                // A decoded value that is not a HashMap is ignored without any message.
                if (o instanceof HashMap) {
                  State state = State.fromSerializable((Serializable) o);
                  // Merges the imported maps into the editor manager. The table is refreshed
                  // afterwards so that newly merged per-type settings appear.
                  editor.getManager().getEditorManager().mergeViewSheetMaps(state, false);
                  updateSettingsList();
                }
              } catch (FileNotFoundException error) {
                ClcLogger.UserInterface.error("Problem importing editor settings", error);
                ClcMessages.createWarning(editor.getComponent(), "Import failed. File not found.", "Error");
              }
            }
          });
        }
      }
    };
  }

  /**
   * Maps a setting's save state to an icon path for per-object and per-type entries; every other
   * state falls through to the default icon.
   */
  static ClcIcon getSettingsIcon(final Setting setting) {
    SaveState state = setting.getSaveState();
    String path;
    switch (state) {
    case OBJECT:
      path = "actions/savesettings_onfile";
      break;
    case TYPE:
      path = "actions/savesettings_all";
      break;
    // FACTORY, NONE and SEPARATOR all share this icon.
    default:
      path = "actions/savesettings_apply_clc";
      break;
    }
    ClcIcon icon = new DefaultClcIcon(path);
    return icon;
  }

  private JButton createButton(final ClcAction action) {
    return createButton(action, defaultButtonSize);
  }

  private JButton createButton(final ClcAction action, final Dimension buttonSize) {
    JButton button = new JButton(action);
    button.setMinimumSize(buttonSize);
    button.setPreferredSize(buttonSize);
    button.setMargin(EMPTY_INSETS);
    return button;
  }

  private Setting[] getSettingNames() {
    return getSettingNames(true);
  }

  /**
   * @param withFactoryDefaultSetting whether the factory default should be included
   */
  private Setting[] getSettingNames(final boolean withFactoryDefaultSetting) {
    List<Setting> settings = new ArrayList<>();
    State setting = context.getAllSettings();
    setting.keySet().stream().sorted().forEach(name -> settings.add(createTypeSpecificSetting(name, setting.getChild(name))));
    ClcObject object = getCurrentObject();
    Set<String> viewStateNames = ObjectViewState.getViewStateNames(object, editor.getClassKey());
    viewStateNames
                  .stream()
                  .sorted()
                  .forEach(name -> settings.add(createObjectSpecificSetting(name, ObjectViewState.loadViewState(getCurrentObject(), editor.getClassKey(), name))));
    if (withFactoryDefaultSetting) {
      settings.add(factoryDefaultSetting);
    }

    return settings.toArray(new Setting[0]);
  }

  /**
   * With several elements open, only the first one's per-object settings are listed and removed.
   */
  private ClcObject getCurrentObject() {
    ClcObject[] editingObjects = editor.getEditingObjects(false);
    if (!Null.isEmpty(editingObjects)) { // exclude all but the first element when multiple elements are open.
      return editingObjects[0];
    }
    throw new IllegalStateException("Not currently editing an object.");
  }

  /**
   * A view setting.
   */
  static class Setting {

    private final Editor editor;

    private final List<SidePanelView> views;

    private final String name;

    private final State state;

    private final SaveState save;

    public Setting(final Editor editor, final List<SidePanelView> views, final String name, final State state, final SaveState save) {
      this.editor = editor;
      this.views = views;
      this.name = name;
      this.state = state;
      this.save = save;
    }

    public String getName() {
      return name;
    }

    public SaveState getSaveState() {
      return save;
    }

    /**
     * Apply this setting.
     */
    public void apply() {
      // Each top-level key is matched against a panel model id; keys with no matching model, such
      // as the extra-view key, are skipped.
      Set<String> keys = state.keySet();
      for (String key : keys) {
        SidePanelModel panelModel = findModel(key);
        if (panelModel != null) {
          State childState = state.getChild(key);
          panelModel.load(childState);
        }
      }
      // Editors that keep extra view state get the child stored under
      // ADDITIONAL_VIEW_SETTINGS_KEY.
      if (editor instanceof AdditionalViewSettingsEditor) {
        State additionalViewState = state.getChild(ADDITIONAL_VIEW_SETTINGS_KEY);
        ((AdditionalViewSettingsEditor) editor).loadAdditionalViewState(additionalViewState);
      }
    }

    /**
     * Linear search over the views; returns the first model whose id equals the key, or null when
     * none matches.
     */
    private SidePanelModel findModel(final String key) {
      for (SidePanelView view : views) {
        SidePanelModel model = view.getModel();
        if (model.getId().equals(key)) {
          return model;
        }
      }
      return null;
    }

    /**
     * Remove this setting.
     */
    public void remove() {
      // the default implementation is a no op to be overridden in subclasses.
    }

    @Override
    public String toString() {
      return name;
    }
  }

  /**
   * Per-type entry whose removal deletes the named entry from the context's settings for this
   * editor type.
   */
  private Setting createTypeSpecificSetting(final String name, final State state) {
    return new Setting(editor, views, name, state, SaveState.TYPE) {
      @Override
      public void remove() {
        context.removeSettings(name);
      }
    };
  }

  /**
   * Per-object entry whose removal deletes the named view state from the element open at the time
   * of removal.
   */
  private Setting createObjectSpecificSetting(final String name, final State state) {
    return new Setting(editor, views, name, state, SaveState.OBJECT) {
      @Override
      public void remove() {
        ObjectViewState.removeViewState(getCurrentObject(), editor.getClassKey(), getName(), editor.getManager());
      }
    };
  }

  private Setting createFactoryDefaultSetting() {
    // Its state is null but never read, because apply is overridden to reset the editor and the
    // inherited remove does nothing.
    return new Setting(editor, views, "CLC Standard Settings", null, SaveState.FACTORY) {
      @Override
      public void apply() {
        editor.applyFactorySidePanelSettings();
      }

    };
  }

  /**
   * Possible ways to save this settings.
   */
  public enum SaveState {

    /** May not be saved. */
    NONE("None"),

    /** To be associated with the given object. */
    OBJECT("This element only"),

    /** To be associated with the given object type. */
    TYPE("Any element of this type"),

    /** To be associated with the given object type. */
    FACTORY("Any element of this type"),

    /** A separator entry. */
    SEPARATOR("Separator");

    private final String displayName;

    /**
     * Create a new save state with the given display name.
     */
    SaveState(final String displayName) {
      this.displayName = displayName;
    }

    public String getDisplayName() {
      return displayName;
    }

  }
}
