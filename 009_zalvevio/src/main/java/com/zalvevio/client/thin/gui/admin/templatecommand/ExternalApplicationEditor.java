/*
 * Builds an admin form for one command-line template command: a name field, a command-line text
 * area, one argument editor per user parameter, and groups of sub-editors that can be expanded or
 * collapsed. All of these sub-editors edit the same CommandLineExecuterParameters taken from the
 * installed template command. Each key release in the command line reparses it for user
 * parameters, adds or removes argument editors, and stores a cleaned copy of the command. The save
 * and create-new buttons copy the argument values into the parameters and then pass the template
 * command to the owning TemplateCommandsEditor. The constructor must create every widget before
 * populate, updateUserParameters and setEnabled run, because those methods read the fields it
 * fills.
 */
package com.zalvevio.client.thin.gui.admin.templatecommand;

import com.zalvevio.client.thin.gui.admin.templatecommand.subeditors.Controllable;
import com.zalvevio.client.thin.gui.admin.templatecommand.subeditors.DoPostProcessEditor;
import com.zalvevio.client.thin.gui.admin.templatecommand.subeditors.EndUserUISettings;
import com.zalvevio.client.thin.gui.admin.templatecommand.subeditors.EnvironmentVariables;
import com.zalvevio.client.thin.gui.admin.templatecommand.subeditors.ExecuteAsMasterProcess;
import com.zalvevio.client.thin.gui.admin.templatecommand.subeditors.StdErrorImporter;
import com.zalvevio.client.thin.gui.admin.templatecommand.subeditors.StdOutImporter;
import com.zalvevio.client.thin.gui.admin.templatecommand.subeditors.TempDirEditor;
import com.zalvevio.client.thin.gui.admin.templatecommand.subeditors.UserArgChangeListener;
import com.zalvevio.client.thin.gui.admin.templatecommand.subeditors.UserArgumentEditor;
import com.zalvevio.client.thin.gui.admin.templatecommand.subeditors.UserInputErrorException;
import com.zalvevio.client.thin.gui.admin.templatecommand.subeditors.UserParamsForPostProcessingEditor;
import com.zalvevio.client.thin.gui.dialogs.ConfirmationDialog;
import com.zalvevio.client.thin.gui.dialogs.DialogCallBack;
import com.zalvevio.client.thin.gui.editors.TextBoxWithLabel;
import com.zalvevio.client.thin.helper.ThinExceptionHelper;
import com.zalvevio.client.thin.helper.useragent.UserAgent;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.InstalledTemplateCommand;
import com.zalvevio.client.thin.model.command.clexe.CommandLineExecuterParameters;
import com.zalvevio.client.thin.model.command.clexe.types.UserClArg;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.ChangeListener;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.DisclosurePanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.KeyboardListener;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * This class allow a user to edit an External Application.
 * 
 */
public class ExternalApplicationEditor extends VerticalPanel implements Controllable, UserArgChangeListener {

    /**
     * Model shared by every sub-editor built in the constructor; edits in this form change this
     * object directly instead of a copy.
     */
    private CommandLineExecuterParameters clexeparams;
    private TextBox commandNameTxt;
    private TextArea commandLine;
    private VerticalPanel userParamEditorPanel;
    /**
     * Keyed by user parameter name as found in the command line; updateUserParameters keeps the
     * keys equal to the parsed set, and each value is also a child of userParamEditorPanel.
     */
    private HashMap<String, UserArgumentEditor> userParamEditors;
    private Button saveBut;
    private Button createNewBut;
    private Button cancel;
    private Grid commandGrid;
    private InstalledTemplateCommand templateCommandRef;
    private HorizontalPanel butPanel;

    /**
     * Name the command had when the editor opened; the typed name is compared with it to enable
     * create-new and to decide whether focusing the name field selects its text.
     */
    private String orgName;
    private EndUserUISettings endUserUISettings;
    private TemplateCommandsEditor superEditor;
    private StdOutImporter stdOutImporter;
    private EnvironmentVariables environmentVariables;
    private DoPostProcessEditor doPostProcess;
    private UserParamsForPostProcessingEditor userParamsForPostProcessingEditor;
    private StdErrorImporter stdErrorImporter;
    private ExecuteAsMasterProcess asMasterProcess;
    private TempDirEditor tempDirEditor;
    /**
     * Chooses cancel over create-new, the scroll-panel layout, and addNewToConfAndSave over
     * saveEditedConfiguration when saving.
     */
    private boolean asDialog;
    private ParameterChart paramterChartPanel;

    // Texts of the editor, kept XOR-encoded and decoded once when the class is loaded.
    private static final String[] TEXTS = {
            decodeText("", 2, 9, 110, 42, 63),
            decodeText("", 2, 9, 110, 42, 63),
            decodeText("", 2, 9, 110, 42, 63),
            decodeText("", 2, 9, 110, 42, 63),
            decodeText("", 2, 9, 110, 42, 63),
            decodeText("", 2, 9, 110, 42, 63),
            decodeText("", 2, 9, 110, 42, 63),
            decodeText("", 2, 9, 110, 42, 63),
            decodeText("", 2, 9, 110, 42, 63),
            decodeText("", 2, 9, 110, 42, 63),
            decodeText("", 2, 9, 110, 42, 63),
            decodeText("", 2, 9, 110, 42, 63),
            decodeText("", 2, 9, 110, 42, 63),
            decodeText("", 2, 9, 110, 42, 63),
            decodeText("", 2, 9, 110, 42, 63),
            decodeText("", 2, 9, 110, 42, 63),
            decodeText("", 2, 9, 110, 42, 63),
            decodeText("", 2, 9, 110, 42, 63),
            decodeText("", 2, 9, 110, 42, 63),
            decodeText("", 2, 9, 110, 42, 63),
            decodeText("", 2, 9, 110, 42, 63),
            decodeText("", 2, 9, 110, 42, 63),
            decodeText("", 2, 9, 110, 42, 63),
            decodeText("", 2, 9, 110, 42, 63),
            decodeText("", 2, 9, 110, 42, 63) };

    // what appears in dialogs when different buttons are clicked of the topmost panel in the editor
    private static final String[] BUTTON_TEXTS = {
            decodeText("", 111, 78, 110, 84, 64),
            decodeText("", 111, 78, 110, 84, 64),
            decodeText("", 111, 78, 110, 84, 64),
            decodeText("", 111, 78, 110, 84, 64),
            decodeText("", 111, 78, 110, 84, 64),
            decodeText("", 111, 78, 110, 84, 64),
            decodeText("", 111, 78, 110, 84, 64),
            decodeText("", 111, 78, 110, 84, 64),
            decodeText("", 111, 78, 110, 84, 64) };

    /** XORs every character with the five key values in turn. */
    private static String decodeText(String encoded, int k0, int k1, int k2, int k3, int k4) {
        // The key cycles by position modulo 5: characters 0, 5, 10 use k0, and character 7 uses
        // k2. Because XOR undoes itself, the same routine also encodes.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = k0;
                    break;
                case 1:
                    key = k1;
                    break;
                case 2:
                    key = k2;
                    break;
                case 3:
                    key = k3;
                    break;
                default:
                    key = k4;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded texts share one String instance.
        return new String(chars).intern();
    }

    /**
     * Constructor.
     * 
     * 
     * @param installedTemplateCommand
     * @param superEditor
     * @param readOnly
     * @param asDialog
     *            : True if the Editor is shown in a Dialog.
     */
    public ExternalApplicationEditor(InstalledTemplateCommand installedTemplateCommand, TemplateCommandsEditor superEditor, boolean readOnly,
            boolean asDialog) {
        super();
        this.asDialog = asDialog;
        this.templateCommandRef = installedTemplateCommand;
        this.orgName = this.templateCommandRef.getNewTemplateCommand().getName(); // Keep a copy of the orgName.
        // The command parameters must be a CommandLineExecuterParameters, otherwise this cast
        // throws ClassCastException.
        this.clexeparams = (CommandLineExecuterParameters) this.templateCommandRef.getNewTemplateCommand().getCommandParameters();
        // Each sub-editor gets the same clexeparams instance, so their changes all land in one
        // model.
        this.stdOutImporter = new StdOutImporter(clexeparams);
        this.endUserUISettings = new EndUserUISettings(clexeparams);
        this.stdErrorImporter = new StdErrorImporter(clexeparams);
        this.asMasterProcess = new ExecuteAsMasterProcess(clexeparams);
        this.paramterChartPanel = new ParameterChart(clexeparams);
        this.superEditor = superEditor;
        this.commandNameTxt = new TextBoxWithLabel(TEXTS[9]);
        this.commandNameTxt.setTitle(TEXTS[10]);
        this.commandNameTxt.setWidth(TEXTS[4]);
        this.butPanel = new HorizontalPanel();
        this.butPanel.setStyleName(TEXTS[5]);
        // Built before doPostProcess because that editor takes it as a constructor argument.
        this.userParamsForPostProcessingEditor = new UserParamsForPostProcessingEditor(clexeparams, this);
        this.doPostProcess = new DoPostProcessEditor(clexeparams, userParamsForPostProcessingEditor, this);
        userParamEditorPanel = new VerticalPanel();
        userParamEditorPanel.add(new Label(TEXTS[7]));
        userParamEditorPanel.setTitle(TEXTS[14]);
        tempDirEditor = new TempDirEditor(clexeparams);
        userParamEditors = new HashMap<String, UserArgumentEditor>();

        commandLine = new TextArea();
        commandLine.setStyleName(TEXTS[6]);
        commandLine.setTitle(TEXTS[11]);
        saveBut = new Button(TEXTS[12]);
        cancel = new Button(TEXTS[18]);
        createNewBut = new Button(TEXTS[15]);
        // Platform-dependent button order: on Windows save comes first; elsewhere it comes last.
        // The other button is cancel in dialog mode and create-new otherwise.
        if (UserAgent.isWindows()) {
            butPanel.add(saveBut);
        }
        if (asDialog) {
            butPanel.add(cancel);
        } else {
            butPanel.add(createNewBut);
        }
        if (!UserAgent.isWindows()) {
            butPanel.add(saveBut);
        }

        // Create-new starts disabled; updateCreateNewButState, reached through populate, enables
        // it once the name differs from orgName.
        createNewBut.setEnabled(false);
        saveBut.setEnabled(true);
        cancel.setEnabled(true);
        // One listener serves all three buttons and branches on the sender.
        ClickListener butL = createButListener();
        this.environmentVariables = new EnvironmentVariables(clexeparams.getEnvironmentVariables());
        saveBut.addClickListener(butL);
        cancel.addClickListener(butL);
        createNewBut.addClickListener(butL);
        // The key-up listener updates the model name, the enclosing header and the create-new
        // state on every key release.
        commandNameTxt.addKeyboardListener(createChL());
        commandNameTxt.addFocusHandler(createFHandler());
        // Four rows in one column: a label, the name field, a label, the command line.
        commandGrid = new Grid(4, 1);
        commandGrid.setWidget(0, 0, new Label(TEXTS[8]));
        commandGrid.setWidget(1, 0, commandNameTxt);
        commandGrid.setWidget(2, 0, new Label(TEXTS[13]));
        commandGrid.setWidget(3, 0, commandLine);
        // In dialog mode the editable parts go into a fixed-size scroll panel, so the buttons
        // added afterwards stay outside the scrolled area.
        if (asDialog) {

            VerticalPanel panel = new VerticalPanel();
            addEditableComponentsTo(panel);
            ScrollPanel scrollPanel = new ScrollPanel(panel);
            scrollPanel.setHeight(TEXTS[3]);
            scrollPanel.setWidth(TEXTS[17]);
            add(scrollPanel);
        } else {
            addEditableComponentsTo(this);
        }
        // The button panel is added last so it sits below all editable parts.
        VerticalPanel temp = new VerticalPanel();
        temp.addStyleName(TEXTS[16]);
        temp.add(butPanel);
        add(temp);

        // Also writes the name to the model on a change event, covering edits that produce no key
        // release, such as a paste by mouse.
        commandNameTxt.addChangeListener(new ChangeListener() {

            @Override
            public void onChange(Widget sender) {
                templateCommandRef.getNewTemplateCommand().setName(commandNameTxt.getText());
            }
        });
        commandLine.addKeyboardListener(createCmdListener());
        // populate must run first: updateUserParameters reads the command text that populate puts
        // into the text area, and builds editors for parameters already in the command.
        populate();
        updateUserParameters();
        // Runs after the argument editors exist, so in read-only mode they are disabled as well.
        setEnabled(!readOnly);

    }

    /**
     * Gives each sub-editor the same style, then adds the grid, the parameter panel and five
     * collapsible groups in a fixed top-to-bottom order.
     */
    private void addEditableComponentsTo(Panel panel) {
        userParamEditorPanel.addStyleName(TEXTS[19]);
        userParamsForPostProcessingEditor.addStyleName(TEXTS[19]);
        doPostProcess.addStyleName(TEXTS[19]);
        stdOutImporter.addStyleName(TEXTS[19]);
        stdErrorImporter.addStyleName(TEXTS[19]);
        environmentVariables.addStyleName(TEXTS[19]);
        tempDirEditor.addStyleName(TEXTS[19]);
        asMasterProcess.addStyleName(TEXTS[19]);
        endUserUISettings.addStyleName(TEXTS[19]);
        panel.add(commandGrid);
        panel.add(userParamEditorPanel);
        panel.add(createDisclosurePanel(TEXTS[21], userParamsForPostProcessingEditor,
                doPostProcess));
        panel.add(createDisclosurePanel(TEXTS[24], stdOutImporter, stdErrorImporter));
        panel.add(createDisclosurePanel(TEXTS[23], environmentVariables, tempDirEditor, asMasterProcess));
        panel.add(createDisclosurePanel(TEXTS[20], paramterChartPanel));
        panel.add(createDisclosurePanel(TEXTS[22], endUserUISettings));
    }

    /**
     * Each group's content is an image placed beside a vertical stack of the given panels, kept in
     * argument order; the image path is relative to the module base URL.
     */
    private DisclosurePanel createDisclosurePanel(String title, Panel... panels) {
        DisclosurePanel disclosurePanel = new DisclosurePanel(title);
        disclosurePanel.setAnimationEnabled(true);
        VerticalPanel vPanel = new VerticalPanel();
        HorizontalPanel hPanel = new HorizontalPanel();
        hPanel.add(new Image(GWT.getModuleBaseURL() + TEXTS[2]));
        hPanel.add(vPanel);
        disclosurePanel.setContent(hPanel);
        for (int i = 0; i < panels.length; i++) {
            vPanel.add(panels[i]);
        }
        return disclosurePanel;
    }

    // When the Command name text field is focused, the whole fields is marked to allow rapid replacement. Thus, the users are not required to delete the old name
    // before writing new one.
    private FocusHandler createFHandler() {
        return new FocusHandler() {

            @Override
            public void onFocus(FocusEvent event) {

                // Text is selected only while the name still equals the original name; after a
                // rename, focusing leaves the cursor where the user puts it.
                if (commandNameTxt.getText().equals(orgName)) {
                    Timer timer = new Timer() {

                        @Override
                        public void run() {
                            commandNameTxt.selectAll();

                        }
                    };
                    // The selectAll call runs from a timer 100 ms after the focus event instead of
                    // inside the handler.
                    timer.schedule(100);
                }

            }
        };
    }

    /**
     * Disabling covers the buttons and every argument editor. Enabling also calls populate, which
     * reloads the name and command line from the model and recomputes the create-new state.
     */
    @Override
    public void setEnabled(boolean enabled) {
        userParamsForPostProcessingEditor.setEnabled(enabled);
        doPostProcess.setEnabled(enabled);
        commandNameTxt.setEnabled(enabled);
        commandLine.setEnabled(enabled);
        saveBut.setEnabled(enabled);
        cancel.setEnabled(enabled);
        createNewBut.setEnabled(enabled);
        stdOutImporter.setEnabled(enabled);
        stdErrorImporter.setEnabled(enabled);
        environmentVariables.setEnabled(enabled);
        tempDirEditor.setEnabled(enabled);
        asMasterProcess.setEnabled(enabled);
        for (UserArgumentEditor userArgumentEditor : userParamEditors.values()) {
            userArgumentEditor.setEnabled(enabled);
        }
        if (enabled) {
            this.populate();
        }
    }

    /** The keyboard listener of the Command name field. */
    private KeyboardListener createChL() {
        return new KeyboardListener() {

            @Override
            public void onKeyUp(Widget sender, char keyCode, int modifiers) {
                templateCommandRef.getNewTemplateCommand().setName(commandNameTxt.getText());
                // Walks up three ancestor levels; the header is renamed only if that ancestor is a
                // DisclosurePanel, and its header widget must implement HasText for the cast
                // below.
                Widget parent = ExternalApplicationEditor.this.getParent().getParent().getParent();

                if (parent instanceof DisclosurePanel) {
                    DisclosurePanel panel = (DisclosurePanel) parent;
                    HasText headerText = (HasText) panel.getHeader();
                    headerText.setText(templateCommandRef.getNewTemplateCommand().getName());
                }
                updateCreateNewButState();

            }

            @Override
            public void onKeyPress(Widget sender, char keyCode, int modifiers) {
            }

            @Override
            public void onKeyDown(Widget sender, char keyCode, int modifiers) {
            }
        };
    }

    private ClickListener createButListener() {

        return new ClickListener() {

            @Override
            public void onClick(Widget sender) {
                // Create-new and save both count as saving, so both require a command name.
                boolean save = sender == createNewBut || sender == saveBut ? true : false;
                // check for command name errors
                if (save) {
                    // A null or empty name shows an information dialog, and the click does nothing
                    // more.
                    if (missingCmdName()) {
                        new ConfirmationDialog().showInformationDialog(null, saveBut, BUTTON_TEXTS[7], BUTTON_TEXTS[5], BUTTON_TEXTS[2]);
                        return;
                    }
                }

                // Create new
                if (sender == createNewBut) {
                    // Create-new only asks for confirmation here; the copy and save happen in the
                    // callback from createNewCmdCallBack.
                    new ConfirmationDialog().showConfirmationDialog(createNewCmdCallBack(),
                            null, BUTTON_TEXTS[0],
                            BUTTON_TEXTS[4] + orgName + BUTTON_TEXTS[8],
                            BUTTON_TEXTS[1],
                            BUTTON_TEXTS[6] + templateCommandRef.getNewTemplateCommand().getName() + BUTTON_TEXTS[3]);

                } else if (sender == saveBut) // save
                {
                    try {
                        // Argument values go into the model before the form is disabled and saved.
                        // If an argument editor throws UserInputErrorException, setEnabled and
                        // save are skipped and the form stays editable.
                        updateWithUserArgValues();
                        setEnabled(false);
                        save();
                    } catch (UserInputErrorException e) {

                    }
                } else if (sender == cancel) {
                    // Cancel leaves all handling to the owning editor.
                    superEditor.editedCancel();
                }
            }

            // True for a null or empty model name; whitespace-only names pass.
            private boolean missingCmdName() {
                // check for command name errors.
                String cmdName = templateCommandRef.getNewTemplateCommand().getName();
                return (cmdName == null || cmdName.isEmpty());
            }

            /** Return a callback for the create new command dialog */
            private DialogCallBack createNewCmdCallBack() {
                return new DialogCallBack() {

                    @Override
                    public void dialogConfirmed(boolean confirmed, String response) {
                        // Only a confirmed dialog acts; it follows the same order as save, then
                        // asks the owner to create a new command from this one and save it.
                        if (confirmed) {
                            try {
                                updateWithUserArgValues();
                                setEnabled(false);
                                superEditor.createNewFromAndSave(templateCommandRef);
                            } catch (UserInputErrorException e) {

                            }
                        }
                    }
                };
            }
        };

    }

    /**
     * In dialog mode the command is added to the configuration as new; otherwise the edited
     * configuration is saved.
     */
    private void save() {
        if (asDialog) {
            superEditor.addNewToConfAndSave(templateCommandRef);
        } else {
            superEditor.saveEditedConfiguration();
        }

    }

    // Get the user argument values added from the dialog back to the clexeparam setValue.
    private void updateWithUserArgValues() throws UserInputErrorException {
        // The list is rebuilt from the editors, so the model holds exactly one argument per
        // current editor, ordered by HashMap iteration rather than by position in the command. If
        // an editor throws, the list keeps only the arguments added before it and the three
        // notifications are skipped.
        clexeparams.getUserArguments().clear();

        for (UserArgumentEditor editor : userParamEditors.values()) {
            UserClArg userArg = editor.getUserArg();
            clexeparams.getUserArguments().add(userArg);
        }
        // Dependents are notified only after the argument list is complete.
        paramterChartPanel.modelChanged();
        userParamsForPostProcessingEditor.modelChanged();
        doPostProcess.modelChanged();

    }

    private void updateCreateNewButState() {
        // Example: with orgName "build", the text "build" disables create-new, while "build2"
        // enables it, each with its own tooltip.
        if (commandNameTxt.getText().equals(orgName)) {
            createNewBut.setEnabled(false);
            createNewBut.setTitle(TEXTS[0]);
        } else {
            createNewBut.setTitle(TEXTS[1]);
            this.createNewBut.setEnabled(true);
        }
    }

    /**
     * Creates a keyboard listener to the Command line Text Area field
     * 
     * 
     */
    private KeyboardListener createCmdListener() {
        return new KeyboardListener() {

            @Override
            public void onKeyUp(Widget sender, char keyCode, int modifiers) {
                // Argument values are copied only when editors were added or removed. Other key
                // releases just store the command through updateUserParameters.
                if (updateUserParameters()) {
                    try {
                        updateWithUserArgValues();
                    } catch (UserInputErrorException e) {
                    }
                }
            }

            @Override
            public void onKeyPress(Widget sender, char keyCode, int modifiers) {
            }

            @Override
            public void onKeyDown(Widget sender, char keyCode, int modifiers) {
            }
        };

    }

    private boolean updateUserParameters() {
        String command = commandLine.getText();
        boolean update = false;
        // The names returned by the parse are the source of truth; editors are added and removed
        // to match them.
        Set<String> findUserParams = clexeparams.parseForUserParams(command);
        for (String s : findUserParams) {
            // A new parameter gets an editor prefilled from the model argument with the same id,
            // or from null if there is none.
            if (!userParamEditors.containsKey(s)) {
                UserClArg predefinedValue = getPredefinedValue(s, clexeparams.getUserArguments());
                UserArgumentEditor e = new UserArgumentEditor(s, predefinedValue, 2, this, clexeparams);
                userParamEditors.put(s, e);
                userParamEditorPanel.add(e);
                update = true;
            }
        }

        // compare the model with the ui.
        Set<String> keys = this.userParamEditors.keySet();

        // Names are collected first and removed afterwards, because removing from the map while
        // iterating its keySet would throw ConcurrentModificationException.
        List<String> toDelete = new ArrayList<String>();
        for (String s : keys) {
            if (!findUserParams.contains(s)) {
                toDelete.add(s);
                update = true;
            }
        }

        if (toDelete.size() > 0) {
            for (String s : toDelete) {
                UserArgumentEditor editorToDelete = userParamEditors.remove(s);
                userParamEditorPanel.remove(editorToDelete);
            }
        }
        // Only the stored command is cleaned; the text area keeps what the user typed. Example:
        // "run\r\n-x" is stored as "run-x".
        command = ThinExceptionHelper.stripNonValidXMLCharacters(command);// remove non valid XML characters
        command = command.replaceAll("\n", "");// avoid newline symbols
        command = command.replaceAll("\r", "");// avoid newline symbols

        this.clexeparams.setCommand(command);
        // True when any editor was added or removed, which tells callers the argument list needs
        // rebuilding.
        return update;
    }

    /**
     * Returns the first argument whose id equals s, or null when no argument matches or the list
     * is empty.
     */
    private UserClArg getPredefinedValue(String s, List<UserClArg> arguments) {

        for (UserClArg userClArg : arguments) {
            if (userClArg.getId().equals(s)) {
                return userClArg;
            }
        }
        return null;
    }

    private void populate() {
        Widget parent = this.getParent();
        // The header is renamed only when the direct parent is a DisclosurePanel. An editor that
        // is not yet attached has a null parent, so the check fails and this step is skipped.
        if (parent instanceof DisclosurePanel) {
            DisclosurePanel panel = (DisclosurePanel) this.getParent();

            HasText text = (HasText) panel.getHeader();
            String name = templateCommandRef.getNewTemplateCommand().getName();
            text.setText(name);
        }
        commandNameTxt.setText(templateCommandRef.getNewTemplateCommand().getName());
        // Sets the text area from the stored command, which already lacks line breaks and
        // characters that are invalid in XML.
        commandLine.setText(clexeparams.getCommand());
        // Recomputes create-new against orgName, since the name field was just reset from the
        // model.
        this.updateCreateNewButState();
    }

    /**
     * Called back by the sub-editors that received this editor; it copies the argument editors'
     * values into the model again, and an input error stops the sync without further action.
     */
    @Override
    public void modelChanged() {
        try {
            this.updateWithUserArgValues();
        } catch (UserInputErrorException e) {
            // Do Nothing
        }

    }
}
