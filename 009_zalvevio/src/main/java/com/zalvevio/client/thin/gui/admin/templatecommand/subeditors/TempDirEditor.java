/*
 * Edits whether a command runs in the default temporary directory or in a shared safe-file
 * directory, writing the choice into the given CommandLineExecuterParameters. Two radio buttons
 * share a group, and a SafeFilesListBox holds the shared directories. Every click, key-up or blur
 * on either radio calls radioHandler. That refreshes the list, writes the radio choice to the
 * model, then redraws the radios from the model, so the model's shared-dir value stays the single
 * source of truth. When the server list first loads, a callback checks that the directory stored
 * at construction is still offered; if not, it clears the model and shows a notice.
 */
package com.zalvevio.client.thin.gui.admin.templatecommand.subeditors;

import com.zalvevio.client.thin.helper.grid.Callable;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles.SafeFileDirectory;
import com.zalvevio.client.thin.model.command.clexe.CommandLineExecuterParameters;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RadioButton;
import com.google.gwt.user.client.ui.VerticalPanel;

/**
 * Implements ChangeHandler because this editor is passed to its own list box, and onChange stores
 * the list's current selection in the model.
 */
public class TempDirEditor extends VerticalPanel implements ChangeHandler {

    /**
     * Shared model; a null shared work dir means "default temp", any non-null value means "shared"
     * with that directory.
     */
    private CommandLineExecuterParameters clexeparams;

    private RadioButton defaultTemp;

    private RadioButton sharedTemp;

    private SafeFilesListBox safeFileListBox;

    /**
     * Shared dir stored in the model when the editor was built; it is kept so that the load
     * callback can check it is still listed after the model may have changed.
     */
    private SafeFileDirectory presetWorkDir;

    public TempDirEditor(final CommandLineExecuterParameters clexeparams) {
        this.clexeparams = clexeparams;
        presetWorkDir = clexeparams.getUserSetSharedWorkDir();
        BlurHandler handler = createHandler();
        KeyUpHandler handler1 = createKuHandler();
        ClickHandler handler2 = creatH();
        // The group name starts with the current time in milliseconds, so the two buttons of this
        // editor form their own group, apart from the buttons of another editor built at a
        // different moment.
        String radioGroupId = System.currentTimeMillis() + uiStrings[1];
        defaultTemp = new RadioButton(radioGroupId, uiStrings[2]);
        sharedTemp = new RadioButton(radioGroupId, uiStrings[5]);
        safeFileListBox = new SafeFilesListBox(false, this);

        // The list is seeded with the stored dir, and the callback's done() runs once the server's
        // safe-file list has been set.
        safeFileListBox.populateFromServer(clexeparams.getUserSetSharedWorkDir(), createListBoxPopListsner());
        // The same three handlers go on both radios, so a click, key release or focus loss on
        // either one triggers the same refresh-write-redraw sequence.
        sharedTemp.addBlurHandler(handler);
        sharedTemp.addKeyUpHandler(handler1);
        sharedTemp.addClickHandler(handler2);

        defaultTemp.addBlurHandler(handler);
        defaultTemp.addKeyUpHandler(handler1);
        defaultTemp.addClickHandler(handler2);

        HorizontalPanel hp = new HorizontalPanel();
        hp.add(sharedTemp);
        hp.add(safeFileListBox);

        this.add(new Label(uiStrings[4]));
        this.add(defaultTemp);
        this.add(hp);

        defaultTemp.setTitle(uiStrings[6]);
        sharedTemp.setTitle(uiStrings[3]);
        // Radio values are set only after both buttons exist, so that a stored shared dir selects
        // "shared" and enables the list from the start.
        this.setTitle(uiStrings[0]);
        updateRadioState();
    }

    /**
     * called when listbox is set with safefiles from server
     */
    private Callable createListBoxPopListsner() {
        // Callback fired after the list box is filled from the server; it checks that the
        // directory stored at construction is still the one selected.
        return new Callable() {

            // Two texts that are placed before and after the missing directory's path in the
            // notice label.
            private static final String[] uiStrings;

            static {
                String[] result = new String[2];
                String[] target = result;
                int index = 0;
                String encoded = "";
                int nextCase = -1;
                decode: while (true) {
                    int currentCase = nextCase;
                    char[] chars = encoded.toCharArray();
                    int length = chars.length;
                    int pos = 0;
                    int end = length;
                    char[] buffer = chars;
                    int state;
                    if (length <= 1) {
                        state = 0;
                    } else {
                        state = 1;
                    }
                    while (true) {
                        if (state == 0) {
                            char[] work = buffer;
                            int at = pos;
                            while (true) {
                                char c = work[at];
                                int key;
                                switch (pos % 5) {
                                    case 0:
                                        key = 62;
                                        break;
                                    case 1:
                                        key = 21;
                                        break;
                                    case 2:
                                        key = 98;
                                        break;
                                    case 3:
                                        key = 24;
                                        break;
                                    default:
                                        key = 87;
                                        break;
                                }
                                work[at] = (char) (c ^ key);
                                pos++;
                                if ((end = end) != 0) {
                                    break;
                                }
                                work = buffer;
                                at = end;
                            }
                            state = 1;
                            continue;
                        }
                        if ((end = end) <= pos) {
                            String decoded = new String(buffer).intern();
                            int at = end;
                            switch (currentCase) {
                                case 0:
                                    target[index] = decoded;
                                    uiStrings = result;
                                    break decode;
                                default:
                                    target[index] = decoded;
                                    target = result;
                                    index = 1;
                                    encoded = "";
                                    nextCase = 0;
                                    continue decode;
                            }
                        }
                        state = 0;
                    }
                }
            }

            @Override
            public void done() {
                // A null preset means "default temp" was stored, so there is no directory to
                // check.
                if (presetWorkDir != null) {
                    SafeFileDirectory selectedDir = safeFileListBox.getSelectedDir();
                    // A different selection, null included, means the stored directory was not
                    // found among the loaded entries.
                    if (!presetWorkDir.equals(selectedDir)) {
                        // this no longer exists:
                        clexeparams.setUserSetSharedWorkDir(null);
                        updateRadioState();
                        // The notice is appended under the existing widgets and names the
                        // configured path of the directory that vanished.
                        add(new Label(uiStrings[0] + presetWorkDir.getConfiguredSafeDirectoryPath() + uiStrings[1]));
                    }
                }
            }
        };
    }

    private KeyUpHandler createKuHandler() {
        return new KeyUpHandler() {

            public void onKeyUp(KeyUpEvent event) {
                radioHandler();
            }

        };
    }

    /**
     * Order matters: writeModel reads the radios, and only then does updateRadioState redraw them
     * from the model. If the steps were reversed, a fresh click would be overwritten by the old
     * model value. If "shared" is picked while getSelectedDir returns null, the model stores null
     * and the redraw flips back to "default".
     */
    private void radioHandler() {
        safeFileListBox.populateFromServer();
        writeModel();
        updateRadioState();
    }

    private ClickHandler creatH() {
        return new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                radioHandler();
            }
        };
    }

    private BlurHandler createHandler() {
        return new BlurHandler() {

            public void onBlur(BlurEvent event) {
                radioHandler();
            }
        };
    }

    /**
     * Derives both radio values from the model, and enables the list only while "shared" is
     * checked. Example: a stored dir gives default=false, shared=true, list enabled.
     */
    private void updateRadioState() {
        SafeFileDirectory dir = clexeparams.getUserSetSharedWorkDir();
        defaultTemp.setValue(dir == null);
        sharedTemp.setValue(dir != null);
        safeFileListBox.setEnabled(sharedTemp.getValue());
    }

    /**
     * Disabling turns off all three widgets. Enabling also re-syncs from the model, so the list
     * stays disabled while "default" is checked instead of being left on by the blanket enable.
     */
    public void setEnabled(boolean value) {
        defaultTemp.setEnabled(value);
        sharedTemp.setEnabled(value);
        safeFileListBox.setEnabled(value);
        if (value) {
            updateRadioState();
        }
    }

    @Override
    public void onChange(ChangeEvent event) {
        writeModel();
    }

    /**
     * The "default" radio wins. Otherwise whatever the list reports as selected is stored, even if
     * that is null.
     */
    private void writeModel() {
        if (defaultTemp.getValue()) {
            clexeparams.setUserSetSharedWorkDir(null);
        } else {
            clexeparams.setUserSetSharedWorkDir(safeFileListBox.getSelectedDir());
        }
    }

    /**
     * Label, title and group-name texts, read by index 0 to 6 throughout the class; the static
     * block below assigns them once.
     */
    private static final String[] uiStrings;

    static {
        String[] result = new String[7];
        String[] target = result;
        int index = 0;
        String encoded = "";
        int nextCase = -1;
        decode: while (true) {
            int currentCase = nextCase;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int end = length;
            char[] buffer = chars;
            int state;
            if (length <= 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char c = work[at];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 23;
                                break;
                            case 1:
                                key = 110;
                                break;
                            case 2:
                                key = 23;
                                break;
                            case 3:
                                key = 87;
                                break;
                            default:
                                key = 96;
                                break;
                        }
                        work[at] = (char) (c ^ key);
                        pos++;
                        if ((end = end) != 0) {
                            break;
                        }
                        work = buffer;
                        at = end;
                    }
                    state = 1;
                    continue;
                }
                if ((end = end) <= pos) {
                    String decoded = new String(buffer).intern();
                    int at = end;
                    switch (currentCase) {
                        case 0:
                            target[index] = decoded;
                            target = result;
                            index = 2;
                            encoded = "";
                            nextCase = 1;
                            continue decode;
                        case 1:
                            target[index] = decoded;
                            target = result;
                            index = 3;
                            encoded = "";
                            nextCase = 2;
                            continue decode;
                        case 2:
                            target[index] = decoded;
                            target = result;
                            index = 4;
                            encoded = "";
                            nextCase = 3;
                            continue decode;
                        case 3:
                            target[index] = decoded;
                            target = result;
                            index = 5;
                            encoded = "";
                            nextCase = 4;
                            continue decode;
                        case 4:
                            target[index] = decoded;
                            target = result;
                            index = 6;
                            encoded = "";
                            nextCase = 5;
                            continue decode;
                        case 5:
                            target[index] = decoded;
                            uiStrings = result;
                            break decode;
                        default:
                            target[index] = decoded;
                            target = result;
                            index = 1;
                            encoded = "";
                            nextCase = 0;
                            continue decode;
                    }
                }
                state = 0;
            }
        }
    }

}
